/*
 * Sends each analytics call to an ordered list of IAnalytics backends. Identity values come from a
 * single IAnalyticsParametersGetter, and Firebase-specific calls go only to a GluFirebase helper.
 * The expected sequence is the constructor, then init, then destroy. init starts the event-bus
 * subscription and registers activity callbacks that turn application resume and pause into
 * onResume and onPause; destroy tears these down and empties the backend list. Many public methods
 * loop over the backends in list order, passing some string arguments through Common.emptyToNull
 * first, while the perf getters consult only the first GluAnalytics backend.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.GluActivityLifecycleCallbacks;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Analytics implements IAnalytics, IAnalyticsParametersGetter {
    /**
     * Filled once in the constructor from the given iterable, in its order. Every broadcast
     * follows this order, and destroy clears the list, so calls made after destroy reach no
     * backend.
     */
    private final Collection<IAnalytics> mAnalytics;
    private final IAnalyticsParametersGetter mGetter;
    private final EventBus mEventBus;
    /**
     * Random per instance. init subscribes under this key and destroy unsubscribes with the same
     * one.
     */
    private final UUID mSubscriberKey;
    private Subscriber mSubscriber;
    private final YLogger mLog = YLogger.create(getClass());
    /**
     * Created in init. destroy calls it without a null check, so init must have run before
     * destroy.
     */
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    private Application mContext;
    private GluFirebase mGluFirebase;

    public Analytics(Iterable<IAnalytics> analytics, IAnalyticsParametersGetter getter, EventBus eventBus, Context context) {
        mEventBus = eventBus;
        // The cast requires an Application context; any other Context throws ClassCastException
        // here.
        mContext = (Application) context;
        mAnalytics = new ArrayList<IAnalytics>();
        for (IAnalytics analytic : analytics) {
            mAnalytics.add(analytic);
        }
        mGetter = getter;
        mSubscriberKey = UUID.randomUUID();
        // GluFirebase is built here rather than in init, so the Firebase methods below do not
        // depend on init having run.
        mGluFirebase = new GluFirebase(context);
    }

    private void doLogCpuEvent(Map<String, ?> params) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logCpuEvent(params);
        }
    }

    /**
     * Overload resolution picks this method when the fifth argument is a Long. logEvent lands here
     * and calls each backend's logEvent, with the three tag strings passed through
     * Common.emptyToNull.
     */
    private void doLogEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.logEvent(eventId, Common.emptyToNull(eventTag), Common.emptyToNull(areaTag), Common.emptyToNull(categoryTag), facets, level, eventValues);
        }
    }

    /**
     * A BigDecimal fifth argument selects this overload. internal_logEvent_adImpression uses it,
     * so adNetwork, adPlacement and adFormat fill the tag slots and are normalized the same way.
     */
    private void doLogEvent(String productId, String eventTag, String areaTag, String categoryTag, BigDecimal usdPrice, Long level, Map<String, ?> eventValues) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logEvent_adImpression(productId, Common.emptyToNull(eventTag), Common.emptyToNull(areaTag), Common.emptyToNull(categoryTag), usdPrice, level, eventValues);
        }
    }

    private static void doPause(Iterable<IAnalytics> analytics) {
        for (IAnalytics analytic : analytics) {
            analytic.onPause();
        }
    }

    /**
     * Returns the first backend that is a GluAnalytics, or null when there is none. perfGetValues
     * and perfSampleAction dereference the result, so they need such a backend.
     */
    private IAnalytics getGluAnalytics() {
        IAnalytics gluAnalytics = null;
        for (IAnalytics analytic : mAnalytics) {
            if (analytic instanceof GluAnalytics) {
                gluAnalytics = analytic;
                break;
            }
        }
        return gluAnalytics;
    }

    /**
     * Same normalization as doLogEvent, but calls each backend's internal_logEvent rather than
     * logEvent.
     */
    private void internal_doLogEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_logEvent(eventId, Common.emptyToNull(eventTag), Common.emptyToNull(areaTag), Common.emptyToNull(categoryTag), facets, level, eventValues);
        }
    }

    @Override
    public void destroy() {
        // Unsubscribing first stops bus events from arriving while the teardown below runs.
        if (mEventBus != null) {
            mEventBus.unsubscribe(mSubscriberKey);
        }
        // Every backend is paused before any is destroyed, because doPause walks the whole list
        // first.
        doPause(mAnalytics);
        for (IAnalytics analytic : mAnalytics) {
            analytic.destroy();
        }
        // Clearing the list turns every later broadcast into a no-op instead of reaching destroyed
        // backends.
        mAnalytics.clear();
        StringStore.destroy();
        mActivityLifeCycleCallbacks.destroy();
        mContext = null;
    }

    @Override
    public String getAnalyticsApplicationName() {
        String name = mGetter.getAnalyticsApplicationName();
        // A null from the getter becomes an empty string, here and in the other identifier
        // getters, so callers never see null. getCustomProperties is the exception and returns the
        // getter's value unchanged.
        return name == null ? "" : name;
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        String identifier = mGetter.getAnalyticsDeviceIdentifier();
        return identifier == null ? "" : identifier;
    }

    @Override
    public String getAnalyticsEnvironment() {
        String environment = mGetter.getAnalyticsEnvironment();
        return environment == null ? "" : environment;
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return mGetter.getCustomProperties();
    }

    @Override
    public GeoLocation getGeoLocation() {
        GeoLocation location = null;
        // The first backend, in list order, that reports a non-null location wins. The result is
        // null only when none does.
        for (IAnalytics analytic : mAnalytics) {
            GeoLocation temp = analytic.getGeoLocation();
            if (temp != null) {
                location = temp;
                break;
            }
        }
        return location;
    }

    @Override
    public String getRevenueIdentifier() {
        String identifier = mGetter.getRevenueIdentifier();
        return identifier == null ? "" : identifier;
    }

    @Override
    public String getSessionIdentifier() {
        String identifier = mGetter.getSessionIdentifier();
        return identifier == null ? "" : identifier;
    }

    @Override
    public void init(IAnalyticsCallback callback) {
        // Every backend is initialized with the same callback before the bus subscription starts.
        for (IAnalytics analytic : mAnalytics) {
            analytic.init(callback);
        }
        if (mEventBus != null) {
            mSubscriber = AnalyticsSubscriber.subscribe(mEventBus, mSubscriberKey, this);
        }

        // These callbacks drive this object's own onResume and onPause, which reach every backend.
        // Any other event name is only logged.
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {

            @Override
            public void apply(String event, Activity activity) {
                mLog.i("ACTIVITY", "event", event);
                if (GluActivityLifecycleCallbacks.APPLICATION_RESUME.equals(event)) {
                    onResume();
                } else if (GluActivityLifecycleCallbacks.APPLICATION_PAUSE.equals(event)) {
                    onPause();
                }
            }
        });
    }

    /**
     * The Firebase methods go only to GluFirebase and never to the backends.
     */
    public void internal_firebaseAllowPersonalizedAds(boolean allowed) {
        mGluFirebase.allowPersonalizedAds(allowed);
    }

    public void internal_firebaseInitialize(Map<String, Object> params, IAnalyticsCallback callback) {
        mGluFirebase.initialize(params, callback);
    }

    public void internal_firebaseUpdateUnderAgeUserStatus(boolean userUnderAge) {
        mGluFirebase.updateUnderAgeUserStatus(userUnderAge);
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> params) {
        doLogCpuEvent(params);
    }

    @Override
    public void internal_logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        internal_doLogEvent(eventId, eventTag, areaTag, categoryTag, facets, level, eventValues);
    }

    @Override
    public void internal_logEvent_adImpression(String productId, String adNetwork, String adPlacement, String adFormat, BigDecimal eCPMUSD, Long absoluteLevel, Map<String, ?> productAttributes) {
        doLogEvent(productId, adNetwork, adPlacement, adFormat, eCPMUSD, absoluteLevel, productAttributes);
    }

    public void internal_logFirebaseEvent(String eventId, Map<String, Object> params) {
        mGluFirebase.logEvent(eventId, params);
    }

    @Override
    public void internal_perfEvent(String eventCategory, String eventTag1, String category, String categoryTag, String eventTag2, Map<String, Object> params) {
        // Perf, pinpoint and PS-value calls pass every argument to each backend unchanged, with no
        // emptyToNull step.
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_perfEvent(eventCategory, eventTag1, category, categoryTag, eventTag2, params);
        }
    }

    @Override
    public void internal_pinpointAttribute(String eventId, String label, String category, Map<String, Object> params) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_pinpointAttribute(eventId, label, category, params);
        }
    }

    @Override
    public void internal_setRevID(String revId, String platform, boolean synced) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_setRevID(revId, platform, synced);
        }
        // Firebase receives only the revenue id, while the backends also get the platform and the
        // synced flag.
        mGluFirebase.internal_SetRevID(revId);
    }

    @Override
    public void internal_trackRevenueInUsd(double usdPrice, String productId, String productCategory, String paymentMethod, Map<String, ?> attributes) {
        // Product id, category and payment method are normalized with Common.emptyToNull; the
        // price and the attributes map pass through unchanged.
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_trackRevenueInUsd(usdPrice, Common.emptyToNull(productId), Common.emptyToNull(productCategory), Common.emptyToNull(paymentMethod), attributes);
        }
    }

    @Override
    public void internal_updatePSValue(String source, boolean origin, String field, String old, String current, String expires, String md5offset, String md5range) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.internal_updatePSValue(source, origin, field, old, current, expires, md5offset, md5range);
        }
    }

    /**
     * The helper methods receive this whole object rather than a single backend.
     */
    public void logAdvertisementOpportunity(String adNetwork, String adPlacement, long availMask, boolean attribute, Map<String, ?> additionalValues) {
        AnalyticsHelper.logAdvertisementOpportunity(this, adNetwork, adPlacement, availMask, attribute, additionalValues);
    }

    public void logCurrencySink(long sinkedAmount, String currencyName, String itemName, String itemCategory, String sponsoredResource, String executionUUID, String sinkIdentifier, long availAfterSinkAmount, long absoluteAmount, long absoluteLevel, Map<String, ?> additionalValues) {
        AnalyticsHelper.logCurrencySink(this, sinkedAmount, currencyName, itemName, itemCategory, sponsoredResource, executionUUID, sinkIdentifier, availAfterSinkAmount, absoluteAmount, absoluteLevel, additionalValues);
        // The Firebase spend event is sent only when both currencyName and itemName are non-empty,
        // since TextUtils.isEmpty is true for null and "". For currencyName "gold" and itemName
        // "", the helper still runs but Firebase gets nothing.
        if (!TextUtils.isEmpty(currencyName) && !TextUtils.isEmpty(itemName)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("virtual_currency_name", currencyName);
            params.put("item_name", itemName);
            params.put("value", sinkedAmount);
            internal_logFirebaseEvent("spend_virtual_currency", params);
        }
    }

    public void logCurrencySource(long sourcedAmount, String currencyName, String itemName, String itemCategory, String sponsoredResource, String executionUUID, String sourceIdentifier, long availAfterSourceAmount, long absoluteAmount, long absoluteLevel, Map<String, ?> additionalValues) {
        AnalyticsHelper.logCurrencySource(this, sourcedAmount, currencyName, itemName, itemCategory, sponsoredResource, executionUUID, sourceIdentifier, availAfterSourceAmount, absoluteAmount, absoluteLevel, additionalValues);
        // Only currencyName is required here, and the Firebase earn event carries no item name.
        if (!TextUtils.isEmpty(currencyName)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("virtual_currency_name", currencyName);
            params.put("value", sourcedAmount);
            internal_logFirebaseEvent("earn_virtual_currency", params);
        }
    }

    @Override
    public void logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        // This resolves to the Long overload of doLogEvent, so backends receive logEvent, not
        // internal_logEvent.
        doLogEvent(eventId, eventTag, areaTag, categoryTag, facets, level, eventValues);
    }

    public void logInAppPurchaseInCents(long amount, String currency, String productId, String productCategory, String paymentGatewayIdentifier, long absoluteAmount, long availAfterPurchaseAmount, long absoluteLevel, Map<String, ?> params) {
        AnalyticsHelper.logInAppPurchaseInCents(this, amount, currency, productId, productCategory, paymentGatewayIdentifier, absoluteAmount, availAfterPurchaseAmount, absoluteLevel, params);
    }

    public void logInAppPurchaseInUsd(double price, String productId, String productCategory, String paymentGatewayIdentifier, String envAttrs, long absoluteAmount, long availAfterPurchaseAmount, long absoluteLevel, Map<String, ?> params) {
        AnalyticsHelper.logInAppPurchaseInUsd(this, price, productId, productCategory, paymentGatewayIdentifier, envAttrs, absoluteAmount, availAfterPurchaseAmount, absoluteLevel, params);
    }

    public void logMissionCompleted(String missionId, String missionOutcome, String missionType, long currentLevel, long operationCost, long secondaryLevel, Map<String, ?> params) {
        AnalyticsHelper.logMissionCompleted(this, missionId, missionOutcome, missionType, currentLevel, operationCost, secondaryLevel, params);
    }

    public void logMissionFailed(String missionId, String missionOutcome, String errorCode, String missionType, long currentLevel, long operationCost, long secondaryCost, Map<String, ?> params) {
        AnalyticsHelper.logMissionFailed(this, missionId, missionOutcome, errorCode, missionType, currentLevel, operationCost, secondaryCost, params);
    }

    public void logMissionStarted(String missionId, String missionJson, String missionType, long currentLevel, long operationCost, long secondaryCost, Map<String, ?> params) {
        AnalyticsHelper.logMissionStarted(this, missionId, missionJson, missionType, currentLevel, operationCost, secondaryCost, params);
    }

    public void logTutorialStepCompleted(String sequenceName, long level, String budgetTrace, long secondaryLevel, Map<String, ?> params) {
        AnalyticsHelper.logTutorialStepCompleted(this, sequenceName, level, budgetTrace, secondaryLevel, params);
    }

    @Override
    public void onPause() {
        // Uses the same helper that destroy runs before it destroys the backends.
        doPause(mAnalytics);
    }

    @Override
    public void onResume() {
        for (IAnalytics analytic : mAnalytics) {
            analytic.onResume();
        }
    }

    @Override
    public PerfMeasure perfGetValues() {
        // Only the GluAnalytics backend answers; without one, this throws NullPointerException.
        return getGluAnalytics().perfGetValues();
    }

    @Override
    public boolean perfSampleAction(String perfTag, int sampleRate) {
        return getGluAnalytics().perfSampleAction(perfTag, sampleRate);
    }

    @Override
    public void perfSampleEnd(String perfTag, Map<String, ?> metricValues) {
        // The start and end of a sample go to every backend, although only GluAnalytics is asked
        // for values.
        for (IAnalytics analytics : mAnalytics) {
            analytics.perfSampleEnd(perfTag, metricValues);
        }
    }

    @Override
    public void perfSampleStart(String perfTag, int sampleRate, Map<String, ?> metricValues) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.perfSampleStart(perfTag, sampleRate, metricValues);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        // Properties are pushed to the backends only. getCustomProperties reads from mGetter, not
        // from what was set here.
        for (IAnalytics analytics : mAnalytics) {
            analytics.setCustomProperties(properties);
        }
    }

    @Override
    public void setEATargetedMarketing(boolean enable) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.setEATargetedMarketing(enable);
        }
    }

    @Override
    public void setUserIdentifier(String userId) {
        for (IAnalytics analytics : mAnalytics) {
            analytics.setUserIdentifier(userId);
        }
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
        for (IAnalytics analytics : mAnalytics) {
            analytics.shortcircuitEATargetedMarketingOff();
        }
    }

    @Override
    public void userAgedUp() {
        for (IAnalytics analytics : mAnalytics) {
            analytics.userAgedUp();
        }
    }
}
