/*
 * The calls one tracker takes: lifecycle hooks for pause, resume and destroy, event and revenue
 * logging, user, push token and property settings, and privacy updates handed over as a
 * PrivacyStatus. The three trackRevenue overloads differ in whether they carry a price, a currency
 * or a USD price, while internal_trackRevenue takes currency, quantity and price together. The
 * listener is handed over through its own setter.
 */
package csdk.gluapptracking;

import java.util.Map;

/**
 * One app tracker; AppTrackingImpl fans each call out to every tracker it was given.
 */
public interface IGluAppTracking {
    void destroy();

    void internal_SetRevID(String revId);

    void internal_SetUserID(String userId);

    void internal_logAdRevenueInUSD(double usdPrice);

    void internal_trackRevenue(String productId, String currency, double quantity, double price, Map<String, Object> extraData);

    void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

    void logEvent(String eventName);

    void logEvent(String eventName, Map<String, Object> jsonObject);

    void onActivityPause();

    void onActivityResume();

    void onPause();

    void onResume();

    void setAppTrackingListener(IAppTrackingListener listener);

    void setCustomProperties(Map<String, Object> properties);

    void setGlobalProperty(String key, String value, boolean overWrite);

    void setPushToken(String token);

    void setUserID(String userID);

    void trackRevenue(String productId, double price, Map<String, Object> extraData);

    void trackRevenue(String productId, String currency, Map<String, Object> extraData);

    void trackRevenueInUsd(String productId, double usdPrice, Map<String, Object> extraData);
}
