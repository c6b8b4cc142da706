package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * The values a backend can report about itself: names, identifiers and custom properties.
 */
public interface IAnalyticsParametersGetter {
    String getAnalyticsApplicationName();

    String getAnalyticsDeviceIdentifier();

    String getAnalyticsEnvironment();

    Map<String, Object> getCustomProperties();

    String getRevenueIdentifier();

    String getSessionIdentifier();
}
