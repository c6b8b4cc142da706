/*
 * Fans every tracking call out to a map of tracker handlers, so callers can treat many trackers as
 * one. The constructor stores the handlers, the privacy-status actions and the activity. init()
 * must then run: it hands the internal callback to each handler and registers lifecycle callbacks
 * that route application and activity resume or pause events into the same fan-out methods.
 * Privacy status never reaches the handlers directly; it goes to a separate list of actions, and
 * setCustomProperties can build one from its flags. destroy() tears down the handlers, notifies
 * the callback and drops the lifecycle hook and activity.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import com.nordanix.plugins.gluanalytics.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {

    /**
     * Only the values are ever iterated, so the keys serve just to hold one handler per name.
     */
    private final Map<String, IGluAppTracking> mHandlers = CollectionUtil.createMap();
    /**
     * When true, setCustomProperties only forwards properties and never builds a PrivacyStatus
     * from them.
     */
    private final boolean mDisableCustomPrivacyFlags;
    /**
     * Kept by reference, not copied; null entries are tolerated and skipped in
     * internal_updatePrivacyStatus.
     */
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;

    public AppTrackingImpl(Activity activity, Map<String, IGluAppTracking> handlers, List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers, boolean disableCustomPrivacyFlags) {
        mHandlers.putAll(handlers);
        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mActivity = activity;
        mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
    }

    /**
     * Stays null until init runs, which is why destroy checks it before calling onDestroy.
     */
    private IAppTrackingInternalCallback mCallback;
    private Activity mActivity;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

    @Override
    public void destroy() {
        // Handlers are destroyed before the map is cleared; after clearing, every fan-out method
        // on this object loops over nothing.
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.destroy();
        }
        mHandlers.clear();
        if (null != mCallback) {
            mCallback.onDestroy();
        }
        if (null != mActivityLifeCycleCallbacks) {
            mActivityLifeCycleCallbacks.destroy();
        }
        // Nulling mActivity makes any late activity event fail the null check in the lifecycle
        // listener, so nothing is forwarded after destroy.
        mActivityLifeCycleCallbacks = null;
        mActivity = null;
    }

    public void init(final IAppTrackingInternalCallback callback) {
        // Every handler must also implement IGluAppTrackingInternal, or this cast throws
        // ClassCastException. Handlers get the callback before it is stored here.
        for (IGluAppTracking tracker: mHandlers.values()) {
            ((IGluAppTrackingInternal) tracker).init(callback);
        }
        mCallback = callback;
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
            @Override
            public void apply(String method, Activity activity) {
                // Application-level resume and pause are forwarded unconditionally. Activity-level
                // events are forwarded only for the activity given to the constructor, and other
                // activities are ignored.
                if (GluActivityLifecycleCallbacks.APPLICATION_RESUME.equals(method)) {
                    onResume();
                } else if (GluActivityLifecycleCallbacks.APPLICATION_PAUSE.equals(method)) {
                    onPause();
                } else if (GluActivityLifecycleCallbacks.ACTIVITY_RESUME.equals(method)) {
                    if (null != mActivity && mActivity.equals(activity)) {
                        onActivityResume();
                    }
                } else if (GluActivityLifecycleCallbacks.ACTIVITY_PAUSE.equals(method)) {
                    if (null != mActivity && mActivity.equals(activity)) {
                        onActivityPause();
                    }
                }
            }
        });
    }

    @Override
    public void internal_SetRevID(String revId) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.internal_SetRevID(revId);
        }
    }

    @Override
    public void internal_SetUserID(String userId) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.internal_SetUserID(userId);
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(double usdPrice) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.internal_logAdRevenueInUSD(usdPrice);
        }
    }

    @Override
    public void internal_trackRevenue(String productId, String currency, double quantity, double price, Map<String, Object> extraData) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.internal_trackRevenue(productId, currency, quantity, price, extraData);
        }
    }

    /**
     * Notifies only the privacy actions, in list order, and not the tracker handlers.
     */
    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
        for (IAction1<PrivacyStatus> handler: mPrivacyStatusUpdateHandlers) {
            if (null != handler) {
                handler.apply(privacyStatus);
            }
        }
    }

    @Override
    public void logEvent(String eventName) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.logEvent(eventName);
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> jsonObject) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.logEvent(eventName, jsonObject);
        }
    }

    @Override
    public void onActivityPause() {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.onActivityResume();
        }

    }

    @Override
    public void onPause() {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.onResume();
        }
    }

    @Override
    public void setAppTrackingListener(IAppTrackingListener listener) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.setAppTrackingListener(listener);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.setCustomProperties(properties);
        }
        // Handlers always receive the properties first. A status is derived only afterwards, and
        // only when the flag is not disabled.
        if (!mDisableCustomPrivacyFlags) {
            // The privacy status is only updated when every privacy flag is present.
            String[] requiredFields = { "gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen", "eaTargetedMarketing" };
            boolean hasRequiredFields = true;
            for (String field: requiredFields) {
                // Presence is checked by key alone, so a key mapped to null still counts. For
                // example, a map holding six of the seven flags breaks out here and no status
                // update is sent.
                if (!properties.containsKey(field)) {
                    hasRequiredFields = false;
                    break;
                }
            }
            if (hasRequiredFields) {
                // Each flag is read with false passed as the fallback, then all seven are passed
                // to PrivacyStatus in the same order as requiredFields.
                Boolean gdprApplies = ConfigUtil.getBoolean(properties, "gdprApplies", false);
                Boolean hasConsent = ConfigUtil.getBoolean(properties, "hasConsent", false);
                Boolean ccpaApplies = ConfigUtil.getBoolean(properties, "ccpaApplies", false);
                Boolean ccpaOptOut = ConfigUtil.getBoolean(properties, "ccpaOptOut", false);
                Boolean underAgeUser = ConfigUtil.getBoolean(properties, "underAgeUser", false);
                Boolean teen = ConfigUtil.getBoolean(properties, "teen", false);
                Boolean eaTargetedMarketing = ConfigUtil.getBoolean(properties, "eaTargetedMarketing", false);
                internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teen, eaTargetedMarketing));
            }
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overWrite) {
        // A null or empty key is dropped before any handler sees it; the value may be empty or
        // null and is still forwarded.
        if (TextUtils.isEmpty(key)) {
            return ;
        }
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.setGlobalProperty(key, value, overWrite);
        }
    }

    @Override
    public void setPushToken(String token) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.setPushToken(token);
        }
    }

    @Override
    public void setUserID(String userID) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.setUserID(userID);
        }
    }

    /**
     * Like the other trackRevenue overloads, this passes its arguments through unchanged; no
     * currency conversion happens here.
     */
    @Override
    public void trackRevenue(String productId, double price, Map<String, Object> extraData) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.trackRevenue(productId, price, extraData);
        }
    }

    @Override
    public void trackRevenue(String productId, String currency, Map<String, Object> extraData) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.trackRevenue(productId, currency, extraData);
        }
    }

    @Override
    public void trackRevenueInUsd(String productId, double usdPrice, Map<String, Object> extraData) {
        for (IGluAppTracking tracker: mHandlers.values()) {
            tracker.trackRevenueInUsd(productId, usdPrice, extraData);
        }
    }
}
