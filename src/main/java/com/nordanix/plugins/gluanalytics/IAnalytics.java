/*
 * Declares the calls a backend receives: lifecycle, event logging, player-state updates, identity
 * and targeted-marketing switches, custom properties and performance sampling. GluAnalytics needs
 * init first, because it stores the callback that the other calls report to.
 */
package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One analytics backend. Analytics sends every call to each of its backends.
 */
public interface IAnalytics {
    void destroy();

    Map<String, Object> getCustomProperties();

    GeoLocation getGeoLocation();

    /**
     * The callback passed here receives the backend's reports from then on.
     */
    void init(IAnalyticsCallback callback);

    void internal_logCpuEvent(Map<String, ?> params);

    /**
     * Same parameters as logEvent; GluAnalytics sends both down one path, with facets as v and
     * level as l.
     */
    void internal_logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues);

    void internal_logEvent_adImpression(String productId, String adNetwork, String adPlacement, String adFormat, BigDecimal eCPMUSD, Long absoluteLevel, Map<String, ?> productAttributes);

    void internal_perfEvent(String eventCategory, String eventTag1, String category, String categoryTag, String eventTag2, Map<String, Object> params);

    void internal_pinpointAttribute(String eventId, String label, String category, Map<String, Object> params);

    void internal_setRevID(String revId, String platform, boolean synced);

    void internal_trackRevenueInUsd(double usdPrice, String productId, String productCategory, String paymentMethod, Map<String, ?> attributes);

    /**
     * isDps picks the DPS association over PPS for the stored update.
     */
    void internal_updatePSValue(String userId, boolean isDps, String field, String mapKey, String type, String value, String agg, String requestId);

    void logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues);

    void onPause();

    void onResume();

    PerfMeasure perfGetValues();

    boolean perfSampleAction(String perfTag, int sampleRate);

    void perfSampleEnd(String perfTag, Map<String, ?> metricValues);

    void perfSampleStart(String perfTag, int sampleRate, Map<String, ?> metricValues);

    void setCustomProperties(Map<String, Object> properties);

    void setEATargetedMarketing(boolean enable);

    void setUserIdentifier(String userId);

    /**
     * Forces targeted marketing off until userAgedUp, whatever setEATargetedMarketing asks.
     */
    void shortcircuitEATargetedMarketingOff();

    void userAgedUp();
}
