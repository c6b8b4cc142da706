package com.nordanix.plugins.gluanalytics;

/**
 * What the geo service answered for this device.
 */
public class GeoLocation {
    public final String countryCode;

    public GeoLocation(String countryCode) {
        this.countryCode = countryCode;
    }
}
