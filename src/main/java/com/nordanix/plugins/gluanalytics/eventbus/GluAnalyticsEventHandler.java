/*
 * Bridges an event bus and an Analytics instance in both directions. Events arriving on three
 * subscribed channels go through handleEvent, which pulls typed fields out of each event's data
 * map with ConfigUtil and forwards them to Analytics or AnalyticsHelper. A few actions reply by
 * publishing on the outgoing ".evt" channel. In the other direction, Analytics calls the
 * IAnalyticsCallback methods, which pack values into maps and publish them under the token that
 * only subscribe stores. Published revenue, session and device ids are also written to
 * StringStore, and the last published session id is kept so repeats are skipped.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.BuildConfig;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * One object serves as both bus handler and analytics callback, so incoming requests and outgoing
 * notifications share the same Analytics instance and subscription token.
 */
public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {

    /**
     * Subscriber id passed to the bus together with the channel list in subscribe.
     */
    private static final String ID_HANDLER = "@csdk.gluAnalytics";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    /**
     * Outgoing replies and notifications go here; it is not in the subscribed list, so the handler
     * never receives its own output.
     */
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    /**
     * Incoming "setUserID" is accepted here as well as on CHANNEL_SDK, and this name plus ".evt"
     * carries the "initialized" and "destroyed" notices.
     */
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    /**
     * Stays null until subscribe assigns it; every callback-driven publish passes it as the scope.
     */
    private Object mToken;
    /**
     * Starts as "" so the first non-empty session id reported through onUpdateSessionId is always
     * published.
     */
    private String mPreviousSessionID;
    /**
     * Read only by onInit, which reports it in the "initialized" payload.
     */
    private String mRevSDKVersion;

    /**
     * Does not subscribe, so an instance built here directly has no token; subscribe is the path
     * that sets one.
     */
    public GluAnalyticsEventHandler(final GluEventBus eventBus, final Analytics analytics, final String revSDKVersion) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mPreviousSessionID = "";
        mRevSDKVersion = revSDKVersion;
    }

    /**
     * Builds the handler, registers it for the SDK, lifecycle and global channels, and keeps the
     * returned token for later publishing and for unsubscribe in onDestroy.
     */
    public static GluAnalyticsEventHandler subscribe(
            final GluEventBus eventBus,
            final Object scope,
            final Analytics analytics,
            final String revSDKVersion) {
        final GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics, revSDKVersion);
        // The token is assigned after construction, so nothing run by the constructor can publish
        // with it.
        handler.mToken = eventBus.subscribe(
                scope,
                ID_HANDLER,
                Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK),
                handler);
        return handler;
    }

    /**
     * Dispatches on the channel first and then on the action string; only the SDK channel rejects
     * unknown actions, while the other two ignore them.
     */
    @Override
    public void handleEvent(
            final GluEventBus eventBus, final Object scope, final String id,
            final GluEventBus.Event event) {
        // Each case reads its own keys from this map, and several cases send the whole map on
        // unchanged.
        final Map<String, Object> data = event.data;

        if (CHANNEL_SDK.equals(event.channel)) {
            switch (event.action) {
                // "success" defaults to true, so a load event without the flag is logged as a
                // success.
                case "logAdvertisementLoaded":
                    AnalyticsHelper.logAdvertisementLoaded(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getBoolean(data, "success", true),
                            ConfigUtil.getString(data, "ad_type"),
                            ConfigUtil.getString(data, "errorCode"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementClicked":
                    AnalyticsHelper.logAdvertisementClicked(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementDismissed":
                    AnalyticsHelper.logAdvertisementDismissed(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                // Unlike the other ad events, this one takes reward fields and a "missed" flag
                // instead of network and ad type.
                case "logAdvertisementOpportunity":
                    AnalyticsHelper.logAdvertisementOpportunity(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "reward_item"),
                            ConfigUtil.getLong(data, "reward_amount"),
                            ConfigUtil.getBoolean(data, "missed"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementShown":
                    AnalyticsHelper.logAdvertisementShown(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"),
                            ConfigUtil.getDouble(data, "pub_rev"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementShowAttempt":
                    AnalyticsHelper.logAdvertisementShowAttempt(
                            mAnalytics,
                            ConfigUtil.getString(data, "game_placement"),
                            ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logCrossPromoShown":
                    AnalyticsHelper.logCrossPromoShown(
                            mAnalytics,
                            ConfigUtil.getString(data, "placementName"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logCrossPromoClicked":
                    AnalyticsHelper.logCrossPromoClicked(
                            mAnalytics,
                            ConfigUtil.getString(data, "placementName"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                // This case reads "placement", "adType" and "extra", not the
                // "placementName"/"data" keys the other cross-promo cases use.
                case "logCrossPromoBlocked":
                    AnalyticsHelper.logCrossPromoBlocked(
                            mAnalytics,
                            ConfigUtil.getString(data, "placement"),
                            ConfigUtil.getString(data, "adType"),
                            ConfigUtil.getMap(data, "extra"));
                    break;
                case "logInAppPurchaseEvent":
                    AnalyticsHelper.logInAppPurchaseEvent(
                            mAnalytics,
                            ConfigUtil.getString(data, "name"),
                            ConfigUtil.getMap(data, "event"));
                    break;
                case "logInAppPurchaseInUSD":
                    // Goes straight to Analytics rather than through AnalyticsHelper; the price is
                    // read as a double and the counters as longs.
                    mAnalytics.logInAppPurchaseInUsd(
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logTutorialStepCompleted":
                    // The third argument is always null here, whatever the event carries.
                    mAnalytics.logTutorialStepCompleted(
                            ConfigUtil.getString(data, "stepName"),
                            ConfigUtil.getLong(data, "stepNumber"),
                            null,
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logMissionFinished":
                    // Case bodies without braces share one scope, so locals such as failure,
                    // eventName or revId must keep distinct names across cases.
                    final String failure = ConfigUtil.getString(data, "failure");
                    // A null or empty failure reason counts as a completed mission. For example
                    // "failure":"timeout" logs a failed mission, while no key or "" logs a
                    // completed one.
                    if (!TextUtils.isEmpty(failure)) {
                        mAnalytics.logMissionFailed(
                                failure,
                                ConfigUtil.getString(data, "missionID"),
                                ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"),
                                ConfigUtil.getLong(data, "hc"),
                                ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"),
                                ConfigUtil.getMap(data, "data"));
                    } else {
                        mAnalytics.logMissionCompleted(
                                ConfigUtil.getString(data, "missionID"),
                                ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"),
                                ConfigUtil.getLong(data, "hc"),
                                ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"),
                                ConfigUtil.getMap(data, "data"));
                    }
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(
                            ConfigUtil.getLong(data, "amount"),
                            ConfigUtil.getString(data, "currency"),
                            ConfigUtil.getString(data, "source"),
                            ConfigUtil.getString(data, "sourceType"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logCurrencySink":
                    mAnalytics.logCurrencySink(
                            ConfigUtil.getLong(data, "amount"),
                            ConfigUtil.getString(data, "currency"),
                            ConfigUtil.getString(data, "item"),
                            ConfigUtil.getString(data, "itemCategory"),
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                // Same handling as the global channel's "setUserID", so either channel can set the
                // id.
                case "setUserID":
                    setUserIdentifier(data);
                    break;
                // Replies with the current revenue id on the ".evt" channel and also stores it.
                case "getRevenueID":
                    publishRevenueId(mAnalytics.getRevenueIdentifier());
                    break;
                // Publishes even an empty or unchanged id, unlike onUpdateSessionId, and updates
                // mPreviousSessionID.
                case "getSessionID":
                    publishSessionId(mAnalytics.getSessionIdentifier());
                    break;
                // The braces keep appName, env and responseData local to this case.
                case "getConfig": {
                    final String appName = mAnalytics.getAnalyticsApplicationName();
                    final String env = mAnalytics.getAnalyticsEnvironment();
                    final Map<String, Object> responseData = CollectionUtil.createMap(
                            "appName", appName,
                            "env", env
                    );
                    // The reply uses the incoming scope argument, not mToken as the other replies
                    // do.
                    eventBus.publish(scope,
                            new GluEventBus.Event(CHANNEL_SDK_EVT,
                                    "config",
                                    null,
                                    responseData
                            ));
                    // Both values are persisted only after the reply has been published.
                    StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
                    StringStore.set(StringStore.Key.ANALYTICS_ENV, env);
                    break;
                }
                case "getAnalyticsDeviceID":
                    // The source is null, so publishAnalyticsDeviceId leaves the "source" key out
                    // of the reply.
                    publishAnalyticsDeviceId(mAnalytics.getAnalyticsDeviceIdentifier(), null);
                    break;
                case "logEvent":
                    // Absent "v" and "l" values are passed as null through getNullableLong's null
                    // default.
                    mAnalytics.internal_logEvent(
                            ConfigUtil.getString(data, "n"),
                            ConfigUtil.getString(data, "st1"),
                            ConfigUtil.getString(data, "st2"),
                            ConfigUtil.getString(data, "st3"),
                            ConfigUtil.getNullableLong(data, "v", null),
                            ConfigUtil.getNullableLong(data, "l", null),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logCpuEvent":
                    // The raw data map is handed over whole, with no field extraction.
                    mAnalytics.internal_logCpuEvent(data);
                    break;
                case "logFirebaseEvent":
                    // The name is extracted, but the full map, including "eventName" itself, is
                    // still passed along.
                    String eventName = ConfigUtil.getString(data, "eventName");
                    mAnalytics.internal_logFirebaseEvent(eventName, data);
                    break;
                // Both actions share one body; isDpsUpdate is the only thing that tells them apart
                // downstream.
                case "updateDPSValue":
                case "updatePPSValue":
                    // Reads event.action rather than a field in data.
                    boolean isDpsUpdate = event.action.equals("updateDPSValue");
                    String field = ConfigUtil.getString(data, "field");
                    String mapKey = ConfigUtil.getString(data, "mapKey");
                    String type = ConfigUtil.getString(data, "type");
                    String val = ConfigUtil.getString(data, "val");
                    String agg = ConfigUtil.getString(data, "agg");
                    String requestId = ConfigUtil.getString(data, "requestId");
                    String userId = ConfigUtil.getString(data, "userID");
                    // The user id comes from the event's "userID" key, not from the id set through
                    // setUserID.
                    mAnalytics.internal_updatePSValue(userId, isDpsUpdate, field, mapKey, type, val, agg, requestId);
                    break;
                case "setUserConsentAttributes":
                    // Turn EA targeted marketing off for teen or under-age users.
                    String teenStr = ConfigUtil.getString(data, "teen", "false");
                    // Missing keys default to "false", so a missing attribute never triggers the
                    // switch-off.
                    String underAgeStr = ConfigUtil.getString(data, "underAge", "false");
                    // Only the exact lowercase string "true" counts; "TRUE" or "1" is treated as
                    // false.
                    boolean teen = teenStr.equals("true");
                    boolean underAgeUser = underAgeStr.equals("true");
                    // This path can only turn targeted marketing off and never turns it back on;
                    // re-enabling goes through "setEATargetedMarketing".
                    if (teen || underAgeUser) {
                        mAnalytics.shortcircuitEATargetedMarketingOff();
                    }
                    break;
                case "setEATargetedMarketing":
                    // Defaults to "true", so an event without the key enables targeted marketing,
                    // and only the exact string "true" counts as true.
                    String targetedMarketingStr = ConfigUtil.getString(data, "eaTargetedMarketing", "true");
                    boolean targetedMarketing = targetedMarketingStr.equals("true");
                    mAnalytics.setEATargetedMarketing(targetedMarketing);
                    break;
                case "userAgedUp":
                    mAnalytics.userAgedUp();
                    break;
                case "updateFirebaseAdsConsentStatus":
                    boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies");
                    boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent");
                    // Only the under-age flag has an explicit default here, which is false.
                    boolean underAge = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    //Allow personalized ads when GDPR does not apply or when the user gave consent.
                    boolean allowPersonalizedAds = !gdprApplies || hasConsent;
                    // Firebase API manages the under age user AND user personalized ads states separately
                    mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(underAge);
                    // With gdprApplies true and hasConsent false this passes false; with
                    // gdprApplies false it passes true whatever hasConsent holds.
                    mAnalytics.internal_firebaseAllowPersonalizedAds(allowPersonalizedAds);
                    break;
                case "setRevID":
                    String revId = ConfigUtil.getString(data, "revID");
                    String platform = ConfigUtil.getString(data, "initialPlatform");
                    // "synced" defaults to true when absent.
                    boolean revSynced = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(revId, platform, revSynced);
                    break;
                case "destroy":
                    // Same call as the lifecycle channel's "destroy".
                    mAnalytics.destroy();
                    break;
                case "reconfigure":
                    // The config answer on this channel is ConfigGetterEventHandler's.
                    break;
                // Any action not listed for this channel throws, so a new SDK action must get its
                // own case before it is sent.
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            // Unknown lifecycle actions fall through silently, with no default case.
            switch (event.action) {
                case "destroy":
                    mAnalytics.destroy();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "resume":
                    mAnalytics.onResume();
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
            // Only "setUserID" is handled here; other global actions are ignored.
            switch (event.action) {
                case "setUserID":
                    setUserIdentifier(data);
                    break;
            }
        }
    }

    /**
     * Used both for the "getAnalyticsDeviceID" reply, where source is null, and from onInit with a
     * real source.
     */
    private void publishAnalyticsDeviceId(String id, String source) {
        final Map<String, Object> responseData = CollectionUtil.createMap();
        // Empty values are left out of the map, so with both id and source empty the reply carries
        // an empty map.
        CollectionUtil.putIfNotEmpty(responseData, "id", id);
        CollectionUtil.putIfNotEmpty(responseData, "source", source);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "analyticsDeviceID",
                null,
                responseData));
        // The id is stored even when it was too empty to be put in the reply map.
        StringStore.set(StringStore.Key.ANALYTICS_ID, id);
    }

    /**
     * singletonMap keeps the "id" key even when its value is null, and the resulting map cannot be
     * changed.
     */
    private void publishAndroidId(String id) {
        final Map<String, Object> responseData = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "androidID",
                null,
                responseData
        ));
    }
    private void publishAppSetId(String id) {
        final Map<String, Object> responseData = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "appSetId",
                null,
                responseData
        ));
    }

    private void publishGAID(final String id) {
        final Map<String, Object> responseData = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "advertisingID",
                null,
                responseData
        ));
    }

    /**
     * Uses put rather than putIfNotEmpty, so the "pushToken" key is present even for a null or
     * empty token.
     */
    private void publishPushToken(final String pushToken) {
        final Map<String, Object> responseData = CollectionUtil.createMap();
        responseData.put("pushToken", pushToken);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "publishPushToken",
                null,
                responseData));
    }

    /**
     * Serves both the "getRevenueID" reply and onInit, and stores the id after publishing.
     */
    private void publishRevenueId(final String id) {
        final Map<String, Object> responseData = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "revenueID",
                null,
                responseData
        ));
        StringStore.set(StringStore.Key.REV_ID, id);
    }

    /**
     * The only writer of mPreviousSessionID, which keeps the dedup check in onUpdateSessionId in
     * step with what was last published.
     */
    private void publishSessionId(final String id) {
        final Map<String, Object> responseData = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "sessionID",
                null,
                responseData
        ));
        StringStore.set(StringStore.Key.SESSION_ID, id);
        mPreviousSessionID = id;
    }

    /**
     * Reads the "id" key, the same key on both channels that route here.
     */
    private void setUserIdentifier(Map<String, Object> data) {
        mAnalytics.setUserIdentifier(ConfigUtil.getString(data, "id"));
    }

    /**
     * Renames the arguments into the event's field names, for example requestType becomes
     * "association" and agg becomes "writeOperation", then publishes them as one
     * "recordAnalyticsRequest" event.
     */
    @Override
    public void recordAnalyticsRequest(String requestType, String field, String mapKey, String
            type, String value, String agg, String requestId) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("association", requestType);
        data.put("fieldName", field);
        data.put("fieldType", type);
        data.put("fieldValue", value);
        data.put("mapKeyName", mapKey);
        data.put("writeOperation", agg);
        data.put("requestId", requestId);
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                "recordAnalyticsRequest",
                null,
                data
        ));
    }

    /**
     * Forwards straight to publishPushToken.
     */
    @Override
    public void setPushToken(String pushToken) {
        publishPushToken(pushToken);
    }

    /**
     * Announces the SDK first and then publishes each identifier as its own ".evt" event, in this
     * order: analytics device id, revenue id, advertising id, Android id, app set id.
     */
    @Override
    public void onInit(String analyticsDeviceId, String source, String revenueId,
                       String googleAdvertisingId, String androidId, String appSetId) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        data.put("version", BuildConfig.VERSION_NAME);
        data.put("RevSDKVersion", mRevSDKVersion);

        // Goes on the global SDK ".evt" channel, not on CHANNEL_SDK_EVT like the per-id events
        // that follow.
        mEventBus.publish(mToken,
                new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "initialized", null, data));
        // This call and publishRevenueId also write their ids to StringStore; the last three only
        // publish.
        publishAnalyticsDeviceId(analyticsDeviceId, source);
        publishRevenueId(revenueId);
        publishGAID(googleAdvertisingId);
        publishAndroidId(androidId);
        publishAppSetId(appSetId);
    }

    /**
     * Publishes "destroyed" while still subscribed and then unsubscribes with the same token, so
     * the notice goes out before the token is released.
     */
    @Override
    public void onDestroy() {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        mEventBus.publish(mToken,
                new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt",
                        "destroyed",
                        null,
                        data));
        mEventBus.unsubscribe(mToken);
    }

    /**
     * Publishes both ids in one event, and either one may be null since plain put is used.
     */
    @Override
    public void onUserIdChanged(String userID, String revID) {
        final Map<String, Object> data = CollectionUtil.createMap();
        data.put("userID" , userID);
        data.put("revID", revID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT,
                "userIDChanged",
                null,
                data));
    }

    /**
     * Publishes only when the current session id is non-empty and differs from the last one
     * published.
     */
    @Override
    public void onUpdateSessionId() {
        final String sessionID = mAnalytics.getSessionIdentifier();
        // A null or empty id is dropped without touching mPreviousSessionID.
        if (null == sessionID || sessionID.length() <= 0) {
            return;
        }
        // For example, if "abc" was published before and the id is still "abc", nothing is sent.
        if (sessionID.equals(mPreviousSessionID)) {
            return;
        }
        // The id is read from Analytics a second time here rather than reusing sessionID.
        publishSessionId(mAnalytics.getSessionIdentifier());
    }

    /**
     * The new state is carried only by the action name; the payload map stays empty.
     */
    @Override
    public void internalTargetedAdsChanged(boolean isInternalAdsOn) {
        final Map<String, Object> data = CollectionUtil.createMap();
        mEventBus.publish(mToken,
                new GluEventBus.Event(
                        CHANNEL_SDK_EVT,
                        (isInternalAdsOn? "internalTargetedAdsOn" : "internalTargetedAdsOff"),
                        null,
                        data
                )
        );
    }
}
