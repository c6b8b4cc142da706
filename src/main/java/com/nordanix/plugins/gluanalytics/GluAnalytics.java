/*
 * Turns each IAnalytics call into a task on one handler. record stamps an event with the current
 * ids, session, user and custom properties, and internal_updatePSValue writes to a second stream.
 * Pinpoint attributes go to an event bus once one is set. init has to come first: it stores the
 * callback that later calls use without a null check, and it queues the task that fills the device
 * id, revenue id, session id and country. Those ids are written on the handler's thread and read
 * from others.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The analytics backend: every event becomes one JSON record on the Kinesis stream. All network
 * and stream work runs on a handler over the given looper, in posting order, so the identifiers
 * that init's task finds are set before any later record is written.
 */
public class GluAnalytics implements IAnalytics, IAnalyticsParametersGetter {
    /**
     * Bus channel on which internal_pinpointAttribute publishes.
     */
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    /**
     * Shared-preference keys under which keptId stores the generated device id and the revenue id.
     */
    private static final String SPKEY_DEVICE_ID = "analyticsDeviceId";
    private static final String SPKEY_REVENUE_ID = "revenueId";

    private final YLogger mLog = YLogger.create(getClass());
    private final Context mContext;
    /**
     * One queue for all network and stream work; tasks run one at a time, in posting order, on the
     * given looper's thread.
     */
    private final Handler mHandler;
    private final String mApplicationName;
    private final String mEnvironment;
    private final String mBuildId;
    /**
     * Sent twice: as the JSON body of the geo request and as the data of the sessionStart record.
     */
    private final Map<String, Object> mInitParams;
    private final URL mGeoEndpoint;
    private final String mSessionIdServiceUrl;
    private final SharedPreferences mSharedPreferences;
    /**
     * Main event stream, written by record and flushed by flushStreams or by a critical event.
     */
    private final IRecordStream mKinesisStream;
    private final String mKinesisStreamName;
    /**
     * Stream for the player-state updates from internal_updatePSValue.
     */
    private final IRecordStream mPpsKinesisStream;
    private final String mPpsKinesisStreamName;
    private final String mPpsApplicationId;
    private final String mPpsMarketplace;
    private final String mPpsEnvironment;
    private final IPerformance mPerformance;
    // Kept as configured; nothing in the SDK gives these a use yet.
    private final long mSessionLimitOrphanEvent;
    private final boolean mEnableNetworkInformation;
    private final boolean mSendPenguinMTU;
    private final boolean mCoreMetricsLite;
    private final boolean mSendDeviceInfo;
    /**
     * Read by internal_setRevID: when false, every revenue id given there is ignored.
     */
    private final boolean mSendRevID;
    /**
     * Read by init's task: when false, no advertising id is looked up and the device id is the
     * generated one.
     */
    private final boolean mAdvertisingInfoEnabled;
    /**
     * Matched with List.contains against the event name, so an entry flushes the stream only if it
     * equals that String.
     */
    private final List<Object> mCriticalEvents;
    /**
     * May be null; each use checks it first.
     */
    private final CacheService mCacheService;

    /**
     * Null until init stores it, and the methods that report through it do not test for null.
     */
    private IAnalyticsCallback mCallback;
    /**
     * Null until enablePinpoint is called; while it is null, pinpoint attributes are dropped.
     */
    private GluEventBus mEventBus;
    /**
     * Set by init's task on the handler thread and read from caller threads, hence volatile. It is
     * null until that task runs.
     */
    private volatile String mDeviceId;
    private volatile String mRevenueId;
    /**
     * Stays null until the session service first answers with a non-empty id.
     */
    private volatile String mSessionId;
    private volatile String mUserId;
    private volatile GeoLocation mGeoLocation;
    private volatile Map<String, Object> mCustomProperties;
    /**
     * Set by onPause and cleared by onResume. It only decides whether a resume asks for a new
     * session.
     */
    private boolean mPaused;
    /**
     * Targeting is effectively on only when wanted and not forced off, so the defaults make it on.
     */
    private boolean mTargetedMarketingWanted = true;
    private boolean mTargetedMarketingForcedOff;

    public GluAnalytics(Context context,
                        Looper queue,
                        String applicationName,
                        String environment,
                        String buildId,
                        Map<String, Object> initParams,
                        URL geoEndpoint,
                        String sessionIdServiceUrl,
                        SharedPreferences sharedPreferences,
                        IRecordStream kinesisStream,
                        String kinesisStreamName,
                        IRecordStream ppsKinesisStream,
                        String ppsKinesisStreamName,
                        String ppsApplicationId,
                        String ppsMarketplace,
                        String ppsEnvironment,
                        IPerformance performance,
                        long sessionLimitOrphanEvent,
                        boolean sendRevID,
                        boolean advertisingInfoEnabled,
                        boolean enableNetworkInformation,
                        boolean sendPenguinMTU,
                        List<Object> criticalEvents,
                        CacheService cacheService,
                        boolean coreMetricsLite,
                        boolean sendDeviceInfo) {
        mContext = context;
        // Tasks posted through this handler run on the thread of queue, not on the caller's
        // thread.
        mHandler = new Handler(queue);
        mApplicationName = applicationName;
        mEnvironment = environment;
        mBuildId = buildId;
        mInitParams = initParams;
        mGeoEndpoint = geoEndpoint;
        mSessionIdServiceUrl = sessionIdServiceUrl;
        mSharedPreferences = sharedPreferences;
        mKinesisStream = kinesisStream;
        mKinesisStreamName = kinesisStreamName;
        mPpsKinesisStream = ppsKinesisStream;
        mPpsKinesisStreamName = ppsKinesisStreamName;
        mPpsApplicationId = ppsApplicationId;
        mPpsMarketplace = ppsMarketplace;
        mPpsEnvironment = ppsEnvironment;
        mPerformance = performance;
        mSessionLimitOrphanEvent = sessionLimitOrphanEvent;
        mSendRevID = sendRevID;
        mAdvertisingInfoEnabled = advertisingInfoEnabled;
        mEnableNetworkInformation = enableNetworkInformation;
        mSendPenguinMTU = sendPenguinMTU;
        // A null list becomes an empty one, so the contains check in record needs no null test.
        mCriticalEvents = criticalEvents != null ? criticalEvents : Collections.emptyList();
        mCacheService = cacheService;
        mCoreMetricsLite = coreMetricsLite;
        mSendDeviceInfo = sendDeviceInfo;
    }

    /**
     * Until this is called, internal_pinpointAttribute publishes nothing.
     */
    public void enablePinpoint(GluEventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * The id kept under key in the shared preferences, made on first use.
     */
    private String keptId(String key) {
        String id = mSharedPreferences.getString(key, null);
        // An empty stored value counts as absent. The new UUID is saved with apply, which updates
        // the in-memory preferences at once and writes to disk in the background, so later calls
        // read the same id.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            mSharedPreferences.edit().putString(key, id).apply();
        }
        return id;
    }

    /**
     * The value under key in the JSON of a 200 answer; null, and logged, when there is none.
     */
    private String answerValue(String error, NetworkResponse response, String key) {
        try {
            // Only a 200 reached without a throwable is parsed. Its body is read as UTF-8 JSON,
            // and key is looked up with ConfigUtil.
            if (response.throwable == null && response.code == 200) {
                return ConfigUtil.getString(CollectionUtil.parseJsonObject(new String(response.body, "UTF-8")), key);
            }
            // Any other code, or a failed request, is logged under error with the code and
            // throwable.
            mLog.i(error, "code", response.code, "e", response.throwable);
        } catch (Exception e) {
            // Decoding and parsing failures are caught here too, so a bad answer is logged and
            // gives null, never an exception.
            mLog.i(error, "e", e);
        }
        return null;
    }

    /**
     * Asks the session-id service for a new session. Runs on the handler.
     */
    private void updateSessionId() {
        URL url = null;
        try {
            url = new URL(mSessionIdServiceUrl);
        } catch (MalformedURLException e) {
            // NetworkUtils answers a null url with the failure.
        }
        final String sessionId = answerValue("SESSION.ERROR", NetworkUtils.sendRequest("GET", url, null, null, 0), "sessionID");
        // A null or empty answer keeps the old session id and tells the callback nothing.
        if (!TextUtils.isEmpty(sessionId)) {
            mSessionId = sessionId;
            mCallback.onUpdateSessionId();
        }
    }

    /**
     * Posts the device facts to the geo service. Runs on the handler.
     */
    private void requestGeoLocation() {
        final Map<String, String> headers = Collections.singletonMap("Content-Type", "application/json");
        // The init params form the JSON body. A country code replaces mGeoLocation only when one
        // comes back; otherwise the last known location stays.
        final String countryCode = answerValue("GEO.ERROR", NetworkUtils.sendRequest("POST", mGeoEndpoint, headers, JsonUtil.toJson(mInitParams), 0), "countryCode");
        if (countryCode != null) {
            mGeoLocation = new GeoLocation(countryCode);
        }
    }

    /**
     * Hands the cache the current ids. It runs after init's task and whenever the revenue or user
     * id changes, so the cache follows both.
     */
    private void putCacheData() {
        if (mCacheService != null) {
            mCacheService.putData(mDeviceId, mApplicationName, mUserId, mRevenueId, mSessionId, mContext.getPackageName());
        }
    }

    /**
     * Writes the record on the handler; an event named in criticalEvents is sent at once.
     */
    private void record(final String name, final String st1, final String st2, final String st3, final Object v, final Long l, Map<String, ?> data) {
        // The event's values are put in a map made here, on the caller's thread, before the task
        // is posted.
        final Map<String, Object> values = CollectionUtil.createMap();
        CollectionUtil.putAll(values, data);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ids, custom properties and timestamp are read when the task runs, not when
                // record was called. An event queued behind init's task therefore carries the ids
                // that task set. Its timestamp is the time of writing, which can lag the call by
                // the network requests queued ahead of it.
                final Map<String, Object> record = CollectionUtil.createMap(
                        "applicationName", mApplicationName,
                        "environment", mEnvironment,
                        "buildId", mBuildId,
                        "deviceId", mDeviceId,
                        "revenueId", mRevenueId,
                        "sessionId", mSessionId,
                        "userId", mUserId,
                        "timestamp", System.currentTimeMillis(),
                        "customProperties", mCustomProperties,
                        "n", name, "st1", st1, "st2", st2, "st3", st3, "v", v, "l", l,
                        "data", values);
                save(mKinesisStream, mKinesisStreamName, record);
                // Example: with criticalEvents ["sessionStart"], the sessionStart record is
                // flushed at once, while other events wait for onPause or destroy.
                if (mCriticalEvents.contains(name)) {
                    mKinesisStream.flush();
                }
            }
        });
    }

    private void save(IRecordStream stream, String streamName, Map<String, Object> record) {
        try {
            final JSONStringer json = new JSONStringer();
            // Serialized through writeSanitizedMap into the JSONStringer; the resulting text is
            // what the stream stores.
            CollectionUtil.writeSanitizedMap(json, record);
            stream.saveRecord(streamName, json.toString());
        } catch (JSONException e) {
            // A record that cannot be serialized is logged under its event name and dropped, and
            // the caller sees no error.
            mLog.e("RECORD.ERROR", "n", record.get("n"), "e", e);
        }
    }

    private void flushStreams() {
        // Posted, so the flush runs after every record already queued, including those whose task
        // has not run yet.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mKinesisStream.flush();
                mPpsKinesisStream.flush();
            }
        });
    }

    private void setTargetedMarketing(boolean wanted, boolean forcedOff) {
        // Only the effective state, wanted and not forced off, is compared. Example: starting from
        // wanted and not forced, shortcircuit makes before true and after false, so the callback
        // gets false. A later setEATargetedMarketing(true) leaves it false with no call.
        // userAgedUp then makes it true, and the callback gets true.
        final boolean before = mTargetedMarketingWanted && !mTargetedMarketingForcedOff;
        mTargetedMarketingWanted = wanted;
        mTargetedMarketingForcedOff = forcedOff;
        final boolean after = wanted && !forcedOff;
        if (before != after) {
            mCallback.internalTargetedAdsChanged(after);
        }
    }

    @Override
    public void init(IAnalyticsCallback callback) {
        mCallback = callback;
        // The appinstalled flag is stored as true on every init.
        mSharedPreferences.edit().putBoolean("appinstalled", true).apply();
        // Posted first, so that every record, the launch overhead's too, carries the identifiers.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With advertising info off, the lookup is skipped and the device id falls back to
                // the kept one.
                final AnalyticsData.AdvertisingIdInfo info = mAdvertisingInfoEnabled ? GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mContext) : null;
                final String advertisingId = info != null ? info.advertisingId : null;
                final String source;
                // Example: a readable advertising id becomes the device id, with source
                // advertisingID. A null or empty one gives the id kept under analyticsDeviceId,
                // made once and reused on later launches, with source generated.
                if (!TextUtils.isEmpty(advertisingId)) {
                    mDeviceId = advertisingId;
                    source = "advertisingID";
                } else {
                    mDeviceId = keptId(SPKEY_DEVICE_ID);
                    source = "generated";
                }
                // internal_setRevID writes this same key, so a revenue id set there is the one
                // found on the next launch.
                mRevenueId = keptId(SPKEY_REVENUE_ID);
                // No app set id exists in this SDK.
                mCallback.onInit(mDeviceId, source, mRevenueId, advertisingId, AnalyticsData.getAndroidId(mContext), null);
                // The session, geo and cache steps block this queue in this order. Every record
                // posted after init waits until all three finish, and the cache receives the
                // session id just found.
                updateSessionId();
                requestGeoLocation();
                putCacheData();
            }
        });
        // The performance object gets this backend first, so any launch-overhead event it logs can
        // come back here. sessionStart is queued behind init's task and carries the init params as
        // its data.
        mPerformance.internal_SetAnalytics(this);
        mPerformance.internal_LogLaunchOverhead();
        record("sessionStart", null, null, null, null, null, mInitParams);
    }

    @Override
    public void destroy() {
        // The flush is only queued, so onDestroy below can be called before the streams are
        // flushed.
        flushStreams();
        mPerformance.destroy();
        if (mCacheService != null) {
            mCacheService.destroy();
        }
        mCallback.onDestroy();
    }

    @Override
    public void onPause() {
        // Remembered so that the next onResume asks for a fresh session.
        mPaused = true;
        mPerformance.onPause();
        flushStreams();
    }

    @Override
    public void onResume() {
        mPerformance.onResume();
        // A resume with no pause before it, such as the first one, keeps the current session.
        if (mPaused) {
            mPaused = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateSessionId();
                }
            });
        }
    }

    @Override
    public void logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        // Same path as internal_logEvent: facets becomes v and level becomes l.
        record(eventId, eventTag, areaTag, categoryTag, facets, level, eventValues);
    }

    @Override
    public void internal_logEvent(String eventId, String eventTag, String areaTag, String categoryTag, Long facets, Long level, Map<String, ?> eventValues) {
        record(eventId, eventTag, areaTag, categoryTag, facets, level, eventValues);
    }

    @Override
    public void internal_logEvent_adImpression(String productId, String adNetwork, String adPlacement, String adFormat, BigDecimal eCPMUSD, Long absoluteLevel, Map<String, ?> productAttributes) {
        // The product id becomes the event name, and the eCPM travels in v as a BigDecimal, since
        // record takes v as an Object.
        record(productId, adNetwork, adPlacement, adFormat, eCPMUSD, absoluteLevel, productAttributes);
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> params) {
        record("cpuEvent", null, null, null, null, null, params);
    }

    @Override
    public void internal_perfEvent(String eventCategory, String eventTag1, String category, String categoryTag, String eventTag2, Map<String, Object> params) {
        // eventTag1 becomes the event name, and eventTag2 is stored under source, replacing any
        // source entry from params.
        final Map<String, Object> values = CollectionUtil.shallowClone(params);
        values.put("source", eventTag2);
        record(eventTag1, eventCategory, category, categoryTag, null, null, values);
    }

    @Override
    public void internal_trackRevenueInUsd(double usdPrice, String productId, String productCategory, String paymentMethod, Map<String, ?> attributes) {
        // Recorded as trackRevenue, with the price converted to cents by Conversion and carried in
        // v.
        record("trackRevenue", productId, productCategory, paymentMethod, Conversion.usdToCents(usdPrice), null, attributes);
    }

    @Override
    public void internal_setRevID(String revId, String platform, boolean synced) {
        // Nothing happens when revenue ids are disabled, the new id is empty, or it equals the
        // current one, so a repeated call logs no second change.
        if (!mSendRevID || TextUtils.isEmpty(revId) || revId.equals(mRevenueId)) {
            return;
        }
        final String previous = mRevenueId;
        mRevenueId = revId;
        // Persisted under the same key that keptId reads. The record carries the new id in st1,
        // the platform in st2 and the replaced id in st3.
        mSharedPreferences.edit().putString(SPKEY_REVENUE_ID, revId).apply();
        record("revIDChanged", revId, platform, previous, null, null, CollectionUtil.createMap("synced", synced));
        putCacheData();
    }

    @Override
    public void setUserIdentifier(String userId) {
        // TextUtils.equals treats two nulls as equal, so only a real change reaches the callback
        // and the cache.
        if (TextUtils.equals(userId, mUserId)) {
            return;
        }
        mUserId = userId;
        mCallback.onUserIdChanged(userId, mRevenueId);
        putCacheData();
    }

    @Override
    public void internal_updatePSValue(final String userId, final boolean isDps, final String field, final String mapKey, final String type, final String value, final String agg, final String requestId) {
        final String association = isDps ? "DPS" : "PPS";
        // Unlike in record, this record and its timestamp are built on the caller's thread at call
        // time; only the save is queued.
        final Map<String, Object> record = CollectionUtil.createMap(
                "applicationId", mPpsApplicationId,
                "marketplace", mPpsMarketplace,
                "environment", mPpsEnvironment,
                "timestamp", System.currentTimeMillis(),
                "userId", userId,
                "association", association,
                "field", field, "mapKey", mapKey, "type", type, "value", value, "agg", agg,
                "requestId", requestId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                save(mPpsKinesisStream, mPpsKinesisStreamName, record);
                // The callback is told after the save even when it failed, since save only logs a
                // JSON error.
                mCallback.recordAnalyticsRequest(association, field, mapKey, type, value, agg, requestId);
            }
        });
    }

    /**
     * Published on the bus that enablePinpoint gave; nothing goes out before it.
     */
    @Override
    public void internal_pinpointAttribute(String eventId, String label, String category, Map<String, Object> params) {
        // Read once into a local, so the null check and the publish see the same bus.
        final GluEventBus eventBus = mEventBus;
        if (eventBus != null) {
            eventBus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(CHANNEL_SDK_EVT, "pinpointAttribute", null,
                    CollectionUtil.<String, Object>createMap("eventId", eventId, "label", label, "category", category, "params", params)));
        }
    }

    @Override
    public void setEATargetedMarketing(boolean enable) {
        // The forced-off flag is kept, so wanting targeting does not lift an age restriction.
        setTargetedMarketing(enable, mTargetedMarketingForcedOff);
    }

    /**
     * A teen or under-age user: targeted marketing is off whatever is wished, until userAgedUp.
     */
    @Override
    public void shortcircuitEATargetedMarketingOff() {
        setTargetedMarketing(mTargetedMarketingWanted, true);
    }

    @Override
    public void userAgedUp() {
        // The wish set earlier takes effect again: if it was on, targeting turns back on.
        setTargetedMarketing(mTargetedMarketingWanted, false);
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        // Queued records read this field when they run, so a change here also reaches events
        // already queued but not yet written.
        mCustomProperties = CollectionUtil.shallowClone(properties);
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return mCustomProperties;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return mGeoLocation;
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mApplicationName;
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        return mDeviceId;
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    @Override
    public String getRevenueIdentifier() {
        return mRevenueId;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionId;
    }

    @Override
    public PerfMeasure perfGetValues() {
        return mPerformance.perfGetValues();
    }

    @Override
    public boolean perfSampleAction(String perfTag, int sampleRate) {
        return mPerformance.perfSampleAction(perfTag, sampleRate);
    }

    @Override
    public void perfSampleEnd(String perfTag, Map<String, ?> metricValues) {
        mPerformance.perfSampleEnd(perfTag, metricValues);
    }

    @Override
    public void perfSampleStart(String perfTag, int sampleRate, Map<String, ?> metricValues) {
        mPerformance.perfSampleStart(perfTag, sampleRate, metricValues);
    }
}
