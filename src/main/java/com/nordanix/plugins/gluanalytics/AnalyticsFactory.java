/*
 * Builds the Analytics object the app talks to, from a JSON config string plus init parameters. If
 * the config turns analytics off, createAnalytics returns an Analytics with no delegates and a
 * callback that does nothing. Otherwise it merges default init parameters with the caller's.
 * createGluAnalyticsImpl then builds the main delegate from settings under "csdk.gluAnalytics":
 * two record streams, launch-based performance sampling and an optional cache service. An optional
 * shared-preferences delegate may be added. Finally it subscribes an event handler, calls init and
 * then initializes either at once with the local config or after asking the event bus for an
 * updated one.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.JsonUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory {
    /**
     * Both loopers are static, so they are created once when the class loads and are shared by
     * every factory instance. The analytics recorder and GluAnalytics both run on sSharedLooper,
     * while the PPS recorder gets its own looper. A random UUID makes each looper name distinct.
     */
    private static final Looper sSharedLooper = Common.createLooper("glu-analytics-" + UUID.randomUUID());
    private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-" + UUID.randomUUID());
    /**
     * Key in the analytics SharedPreferences that counts app launches since the last production
     * performance sample.
     */
    private static final String SPKEY_APP_LAUNCH_TICK = "AppLaunchSampleTick";
    private final Context mApplicationContext;
    private final YLogger mLog = YLogger.create(getClass());

    /**
     * Rejects a null context through Common.require, then keeps the application context, which
     * lives as long as the process, instead of the context passed in.
     */
    public AnalyticsFactory(Context context) {
        Common.require(context != null, "context == null");
        mApplicationContext = context.getApplicationContext();

        mLog.i("SDK.VERSION", "n", "GluAnalytics", "v", BuildConfig.VERSION_NAME);
    }

    /**
     * Returns null for every parameter. Used when analytics are disabled, or when the main
     * delegate does not itself implement IAnalyticsParametersGetter.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }

        @Override
        public Map<String, Object> getCustomProperties() {
            return null;
        }

        @Override
        public String getRevenueIdentifier() {
            return null;
        }

        @Override
        public String getSessionIdentifier() {
            return null;
        }
    }

    /**
     * Most settings are read from the "csdk.gluAnalytics" sub-map with relative keys. The on/off
     * flags use full dotted paths from configRoot, such as
     * "csdk.gluAnalytics.disabled.performance". Throws IllegalArgumentException for an environment
     * other than PROD or QA, or for a geo URL that cannot be parsed.
     */
    private IAnalytics createGluAnalyticsImpl(
            Map<String, Object> configRoot,
            Map<String, Object> initParams,
            GluEventBus eventBus) {
        // Keys such as "gluAnalytics.applicationName" below are looked up inside this sub-map, not
        // in configRoot.
        final Map<String, Object> config = ConfigUtil.getMap(configRoot, "csdk.gluAnalytics");
        final String applicationName = ConfigUtil.getString(config, "gluAnalytics.applicationName");

        Common.require(!TextUtils.isEmpty(applicationName), "GluAnalytics applicationName can't be empty.");

        // Defaults to 3 when the key is absent.
        final long sessionLimitOrphanEvent = ConfigUtil.getLong(config, "gluAnalytics.sessionLimitOrphanEvent", 3);
        final List<Object> criticalEvents = ConfigUtil.getList(config, "gluAnalytics.criticalEvents", null);

        final AwsProperties awsProperties = new AwsProperties(
                ConfigUtil.getString(config, "amazonAws.cognito.accountId", "000000000000"),
                ConfigUtil.getString(config, "amazonAws.cognito.identityPoolId", "us-east-1:00000000-0000-0000-0000-000000000000"),
                ConfigUtil.getString(config, "amazonAws.cognito.unauthRoleArn", "arn:aws:iam::000000000000:role/EXAMPLE_UNAUTH_ROLE"),
                ConfigUtil.getString(config, "amazonAws.cognito.authRoleArn", null),
                ConfigUtil.getString(config, "amazonAws.cognito.region", "us-east-1"));

        // validate aws properties
        Common.require(!TextUtils.isEmpty(awsProperties.accountId)
                        && !TextUtils.isEmpty(awsProperties.identityPoolId)
                        && !TextUtils.isEmpty(awsProperties.unauthenticatedRoleArn)
                        && !TextUtils.isEmpty(awsProperties.region),
                "Some AWS properties are missing");

        // The environment defaults to "QA" in development builds and "PROD" otherwise. For
        // example, build.development true with no gluAnalytics.environment gives "QA", so the
        // default stream names become glu_mobile_kinesis_qa and revtech_pps_update_qa.
        final boolean development = ConfigUtil.getBoolean(configRoot, "build.development");
        final String environment = ConfigUtil.getString(config, "gluAnalytics.environment", development ? "QA" : "PROD");

        final String defaultAnalyticsKinesisStreamName;
        final String defaultPpsKinesisStreamName;

        // TextUtils.equals handles null and compares case-sensitively, so "prod" or a null
        // environment reaches the throw below.
        if (TextUtils.equals(environment, "PROD")) {
            defaultAnalyticsKinesisStreamName = "glu_mobile_kinesis_prod";
            defaultPpsKinesisStreamName = "revtech_pps_update_prod";
        } else if (TextUtils.equals(environment, "QA")) {
            defaultAnalyticsKinesisStreamName = "glu_mobile_kinesis_qa";
            defaultPpsKinesisStreamName = "revtech_pps_update_qa";
        } else {
            throw new IllegalArgumentException("unsupported environment: " + environment);
        }

        // The geo URL is parsed before any recorder is built, so a malformed value fails before
        // anything is created on disk or on a looper.
        final String geoUrl = ConfigUtil.getString(config, "endpoint.geoPublish", "https://geo.analytics.example/geoservice/v2/publishdetailed");
        final String kinesisStreamName = ConfigUtil.getString(config, "amazonAws.kinesis.streamName", defaultAnalyticsKinesisStreamName);
        final String sharedPreferencesName = ConfigUtil.getString(config, "gluAnalytics.sharedPreferencesName", "glu-analytics");
        final String analyticsDirectory = ConfigUtil.getString(config, "amazonAws.kinesis.directory", "glukinesis");
        final long maxStorageSizeInMB = ConfigUtil.getLong(config, "amazonAws.kinesis.maxStorageSizeInMB", 5);
        final String sessionIdServiceUrl = ConfigUtil.getString(config, "endpoint.sessionID", "https://session.analytics.example");

        // playerProfileService
        final String ppsKinesisStreamName = ConfigUtil.getString(config, "playerProfileService.kinesisStreamName", defaultPpsKinesisStreamName);
        final String ppsApplicationId = ConfigUtil.getString(config, "playerProfileService.applicationId", null);
        final String ppsMarketplace = ConfigUtil.getString(config, "playerProfileService.marketplace", "GooglePlay");
        final String ppsKinesisDirectory = ConfigUtil.getString(config, "playerProfileService.kinesisDirectory", "glukinesis-pps");
        final String ppsEnvironment = ConfigUtil.getString(config, "playerProfileService.environment", "PROD");
        final String buildTag = ConfigUtil.getString(configRoot, "build.buildTag");

        final URL url;
        try {
            url = new URL(geoUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        // One credentials provider is shared by the analytics recorder and the PPS recorder.
        final KinesisSharedCognito kinesisProvider = new KinesisSharedCognito(mApplicationContext, awsProperties);
        // Each recorder keeps its storage under its own directory. This check runs before either
        // recorder is created, so equal directory names fail early.
        Common.require(!TextUtils.equals(analyticsDirectory, ppsKinesisDirectory), "Kinesis directories must be different");
        final IRecordStream analyticsKinesis = KinesisRecorderStream.create(mApplicationContext, "analytics", sSharedLooper, kinesisProvider, analyticsDirectory);
        final IRecordStream ppsKinesisRecorder = KinesisRecorderStream.create(mApplicationContext, "pps", sSharedLooperPps, kinesisProvider, ppsKinesisDirectory);
        // The default of 5 gives 5 * 1024 * 1024 = 5,242,880 bytes. Only the analytics stream gets
        // this limit here.
        analyticsKinesis.setMaxStorageSize(maxStorageSizeInMB * 1024 * 1024);
        final IRecordStream ppsKinesis;

        // PPS is off when its "disabled" flag is true or when no
        // playerProfileService.applicationId is configured. In that case GluAnalytics is given a
        // DummyRecorderStream in place of the PPS recorder.
        final boolean disabledPlayerProfileService = ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.playerProfileService", false)
                || TextUtils.isEmpty(ppsApplicationId);

        if (disabledPlayerProfileService) {
            ppsKinesis = new DummyRecorderStream();
        } else {
            ppsKinesis = ppsKinesisRecorder;
        }

        // These flags are stored as "disabled" keys, so they are negated. With the default false,
        // both sending the MTU and sending the revenue id are on.
        final boolean sendPenguinMTU = !ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.sendPenguinMTU", false);
        final boolean sendRevID = !ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.revID", false);
        final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        // This method only reads "appinstalled", so the launch counts as the first one until
        // something else stores true under that key.
        final boolean isFirstLaunch = !sharedPreferences.getBoolean("appinstalled", false);
        final String previousVersion = sharedPreferences.getString("previousVersion", "");
        final String applicationVersion = ConfigUtil.getString(initParams, "applicationVersion");
        // True only when both versions are non-empty and differ. Stored "1.2" and current "1.3"
        // give true. On a first run the stored value is "", which gives false.
        final boolean appVersionUpgrade = !TextUtils.isEmpty(previousVersion)
                        && !TextUtils.isEmpty(applicationVersion)
                        && !applicationVersion.equals(previousVersion);
        // Stores the current version right after the comparison, so the next launch compares
        // against this one. apply writes asynchronously.
        sharedPreferences.edit().putString("previousVersion", applicationVersion).apply();
        final double preInitTime = ConfigUtil.getDouble(initParams, "preInitTime", 0.0);
        // Stays a no-op object unless performance sampling is enabled and this launch is chosen
        // for sampling below.
        IPerformance performance = new GluPerformanceDummy();

        final boolean disabledPerformance = ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.performance", false);

        if (!disabledPerformance) {
            // The sample interval defaults to 1/30 ≈ 0.033 in development and 1.0 otherwise. The
            // frame-rate target defaults to 30.
            final double sampleInterval = ConfigUtil.getDouble(configRoot, "csdk.gluAnalytics.performance.sampleInterval", development ? (1 / 30.0) : 1.0);
            final double targetFrameRate = ConfigUtil.getDouble(configRoot, "csdk.gluAnalytics.performance.targetFrameRate", 30.0);
            final long performanceSampleLaunchInterval = ConfigUtil.getLong(configRoot, "csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 10);
            if (development) {
                // always sampling for development
                performance = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate, true, preInitTime, isFirstLaunch, appVersionUpgrade);
            } else {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // In production only some launches are sampled. A stored tick of 0 or a tick above
                // the interval samples this launch and stores 1. Any other tick is incremented.
                // With the default 10, launch 1 samples and stores 1, launches 2 to 11 store 2 to
                // 11, and launch 12 reads 11 > 10 and samples again. So one launch in every 11 is
                // sampled.
                int tick = sharedPreferences.getInt(SPKEY_APP_LAUNCH_TICK, 0);

                if (0 == tick || tick > performanceSampleLaunchInterval) {
                    performance = new GluPerformance(mApplicationContext, sampleInterval, targetFrameRate, false, preInitTime, isFirstLaunch, appVersionUpgrade);
                    tick = 1; //reset tick
                } else {
                    tick += 1;
                }

                editor.putInt(SPKEY_APP_LAUNCH_TICK, tick);
                editor.apply();
            }
        }

        // The default for this "disabled" key is true, so advertising info stays off unless the
        // key is explicitly false.
        final boolean advertisingInfoEnabled = !ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.setUIDFromRTConf", true);
        // CacheService
        CacheService cacheService = null;
        {
            // Read relative to the gluAnalytics sub-map and true by default, so no CacheService is
            // created unless this key is set to false.
            final boolean disabledCacheService = ConfigUtil.getBoolean(config, "disabled.cacheService", true);

            if (!disabledCacheService) {
                final String cacheServiceUrl = ConfigUtil.getString(config, "endpoint.cacheService", "https://cache.analytics.example/api/v1/putData");
                // The timeout is in seconds (1500 s = 25 min). CacheService compares elapsed
                // seconds since boot against it.
                final long cacheServiceTimeout = ConfigUtil.getLong(config, "cacheService.timeoutInSec", 1500); // 25 minutes
                cacheService = new CacheService(mApplicationContext.getPackageName(), cacheServiceUrl, cacheServiceTimeout);
            }
        }
        // Pull network information
        final boolean enableNetworkInformation = !ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.tomography", true);
        // GluAnalytics is queued on the same shared looper as the analytics recorder. Network
        // information is collected only when "csdk.gluAnalytics.disabled.tomography" is explicitly
        // false. sendDeviceInfo is always true, and coreMetricsLite comes from the build
        // constants.
        final GluAnalytics impl = new GluAnalytics(
                /* context */ mApplicationContext,
                /* queue */ sSharedLooper,
                /* applicationName */ applicationName,
                /* environment */ environment,
                /* buildId */ buildTag,
                /* initParams */ initParams,
                /* geoEndpoint */ url,
                /* sessionIdServiceUrl */ sessionIdServiceUrl,
                /* sharedPreferences */ sharedPreferences,
                /* kinesisStream */ analyticsKinesis,
                /* kinesisStreamName */ kinesisStreamName,
                /* ppsKinesisStream */ ppsKinesis,
                /* ppsKinesisStreamName */ ppsKinesisStreamName,
                /* ppsApplicationId */ ppsApplicationId,
                /* ppsMarketplace */ ppsMarketplace,
                /* ppsEnvironment */ ppsEnvironment,
                /* performance */ performance,
                /* sessionLimitOrphanEvent */  sessionLimitOrphanEvent,
                /* sendRevID */ sendRevID,
                /* advertisingInfoEnabled */ advertisingInfoEnabled,
                /* enableNetworkInformation */ enableNetworkInformation,
                /* sendPenguinMTU */ sendPenguinMTU,
                /* criticalEvents */ criticalEvents,
                /* cacheService */ cacheService,
                /* coreMetricsLite */ BuildConfig.CORE_METRICS_LITE,
                /* sendDeviceInfo */ true
        );
        // Receives the bus chosen in createAnalytics, which is the disconnected bus when the
        // event-bus flag is set.
        impl.enablePinpoint(eventBus);
        return impl;
    }

    /**
     * Reads revSDKVersion from the revsdk.properties asset. Any exception, such as a missing asset
     * or a read error, gives "". A file without that key gives null from getProperty. The stream
     * is closed in finally even if load throws.
     */
    private static String getRevSDKVersion(final Context context) {
        try {
            final AssetManager assetManager = context.getAssets();
            final Properties properties = new Properties();
            final InputStream in = assetManager.open("revsdk.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            return properties.getProperty("revSDKVersion");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throws when configJson is null, and rethrows a JSON parse failure through Common.propagate.
     * The normalized JSON is the parsed map written back out, and it is what the config request
     * below is sent with.
     */
    public Analytics createAnalytics(final String configJson, final Map<String, Object> initParams) {
        Common.require(configJson != null, "jsonConfig can't be null.");
        final Map<String, Object> configRoot;
        final String normalizedConfigJson;
        try {
            configRoot = CollectionUtil.parseJsonObject(configJson);
            // normalise JSON
            normalizedConfigJson = JsonUtil.toJson(configRoot);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // When this flag is set, the method returns before StringStore.init, before any
        // preferences are opened and before any delegate or stream is created.
        final boolean disabled = ConfigUtil.getBoolean(configRoot, "csdk.disabled.gluAnalytics");

        if (disabled) {
            // With no delegates, a null bus and a null context, this Analytics has nothing to
            // forward calls to.
            final Analytics analytics = new Analytics(
                    /* delegates */ Collections.<IAnalytics>emptyList(),
                    /* analyticsParametersGetter */
                    new DummyAnalyticsParametersGetters(),
                    /* eventBus */ null,
                    /* context */ null);
            analytics.init(new IAnalyticsCallback() {

                @Override
                public void internalTargetedAdsChanged(boolean enabled) {
                }

                @Override
                public void onDestroy() {

                }

                @Override
                public void onInit(String applicationName, String deviceIdentifier, String customProperties, String environment, String sessionIdentifier, String revenueIdentifier) {

                }

                @Override
                public void onUpdateSessionId() {

                }

                @Override
                public void onUserIdChanged(String userId, String revenueId) {

                }

                @Override
                public void recordAnalyticsRequest(String pageId, String methodType, String sendingEvent, String sentEvent, String url, String techDisplay,
                                                   String medDisplay) {

                }

                @Override
                public void setPushToken(String token) {

                }
            });
            // First time... no event handler
            analytics.internal_firebaseInitialize(null, /* gluAnalyticsEventHandler */null);
            return analytics;
        }

        // Runs only on the enabled path and before any delegate is built.
        StringStore.init();

        final GluEventBus eventBus;

        // This choice also decides, through isConnected() further down, whether a config update is
        // requested or the local config is used at once.
        if (ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.eventBus", false)) {
            eventBus = GluEventBus.DISCONNECTED;
        } else {
            eventBus = GluEventBus.SHARED;
        }

        // Starts from defaults built from the application context and merges the caller's
        // initParams into that map. The merged map is what GluAnalytics receives.
        final Map<String, Object> defaultInitParams = AnalyticsData.buildDefault(mApplicationContext);
        CollectionUtil.putAll(defaultInitParams, initParams);
        final List<IAnalytics> delegates = new ArrayList<IAnalytics>();

        final IAnalytics gluAnalytics = createGluAnalyticsImpl(
                configRoot,
                defaultInitParams,
                eventBus);
        delegates.add(gluAnalytics);
        // The second delegate records into the "glushared" preferences file and is added only when
        // this key is true.
        final boolean isSharedPreferencesEnabled = ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled");
        if (isSharedPreferencesEnabled) {
            final String sharedPreferencesName = "glushared";
            final SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            delegates.add(new SharedPreferencesAnalytics(mApplicationContext, sharedPreferences));
        }

        // The GluAnalytics delegate supplies the parameters when it implements the interface.
        // Otherwise every value is null.
        final IAnalyticsParametersGetter analyticsParametersGetter =
                gluAnalytics instanceof IAnalyticsParametersGetter ? (IAnalyticsParametersGetter) gluAnalytics : new DummyAnalyticsParametersGetters();
        // Uses the local broadcast bus when it is supported, otherwise a bus that does nothing.
        final EventBus broadcastEventBus = LocalBroadcastManagerEventBus.isSupported()
                ? LocalBroadcastManagerEventBus.getInstance(mApplicationContext)
                : DummyEventBus.INSTANCE;
        final Analytics ret = new Analytics(delegates, analyticsParametersGetter, broadcastEventBus, mApplicationContext);
        // Subscribes under the global token with the Analytics being built and the revenue SDK
        // version read from assets. The same handler is passed to init and to every
        // internal_firebaseInitialize call below.
        final GluAnalyticsEventHandler eh =
                GluAnalyticsEventHandler.subscribe(
                        eventBus,
                        GluEventBus.GLOBAL_TOKEN,
                        ret,
                        getRevSDKVersion(mApplicationContext));

        // first time init
        ret.init(eh);

        final boolean disabledConfigUpdate = ConfigUtil.getBoolean(configRoot, "csdk.gluAnalytics.disabled.configUpdate", false);
        final double configTimeoutInSec = ConfigUtil.getDouble(configRoot, "csdk.gluAnalytics.configUpdate.timeoutInSec", 3.0);
        // Converts seconds to milliseconds, with the cast truncating. The default 3.0 gives 3000
        // ms, and 2.5 gives 2500 ms.
        final long configTimeout = (long) (configTimeoutInSec * 1000);

        // With no connected bus, or with config updates disabled, initialization uses the local
        // config at once.
        if (!eventBus.isConnected() || disabledConfigUpdate) {
            mLog.i("CONFIG.RECONFIGURE",
                    "sdk", "GluAnalytics",
                    "source", "APP-NO-EB"
            );

            ret.internal_firebaseInitialize(configRoot, /* gluAnalyticsEventHandler */eh);
        } else {
            // Sends the normalized local config and waits for an updated config for up to
            // configTimeout ms. The callback runs once a config is delivered, together with its
            // source, and calls internal_firebaseInitialize.
            ConfigGetterEventHandler.subscribe(
                            eventBus,
                            GluEventBus.GLOBAL_TOKEN,
                            new IAction2<String, String>() {// on config loaded
                                @Override
                                public void apply(String updatedConfigJson, String source) {
                                    mLog.i("CONFIG.RECONFIGURE",
                                            "sdk", "GluAnalytics",
                                            "source", source != null ? source.toUpperCase(Locale.US) : null
                                    );

                                    final Map<String, Object> updatedConfig;
                                    try {
                                        // A parse failure inside the callback is rethrown through
                                        // Common.propagate on whichever thread delivers the
                                        // config.
                                        updatedConfig = CollectionUtil.parseJsonObject(updatedConfigJson);
                                    } catch (JSONException e) {
                                        throw Common.propagate(e);
                                    }

                                    // dispatch on gluanalytics received config event
                                    if (null != updatedConfig) {
                                        // A non-null parsed update replaces the config. If parsing
                                        // returns null, the original configRoot is used instead.
                                        ret.internal_firebaseInitialize(
                                                /* config */ updatedConfig,
                                                /* gluAnalyticsEventHandler */eh);
                                    } else {
                                        ret.internal_firebaseInitialize(
                                                /* config */ configRoot,
                                                /* gluAnalyticsEventHandler */eh);
                                    }
                                }
                            },
                            normalizedConfigJson)
                    .requestConfig(configTimeout);
        }
        return ret;
    }
}
