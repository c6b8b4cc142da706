package com.nordanix.plugins.gluanalytics;

/**
 * What a backend reports back to the SDK; GluAnalyticsEventHandler publishes each call on the bus.
 */
public interface IAnalyticsCallback {
    void internalTargetedAdsChanged(boolean enabled);

    void onDestroy();

    void onInit(String analyticsDeviceId, String source, String revenueId, String googleAdvertisingId, String androidId, String appSetId);

    void onUpdateSessionId();

    void onUserIdChanged(String userId, String revenueId);

    void recordAnalyticsRequest(String requestType, String field, String mapKey, String type, String value, String agg, String requestId);

    void setPushToken(String token);
}
