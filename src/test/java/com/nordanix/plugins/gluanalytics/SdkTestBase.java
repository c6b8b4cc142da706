package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import backendstandin.AnalyticsBackendStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host app's part for the tests: the backend stand-in, a config pointing at it, the factory,
 * a listener on the SDK's reply channels and what reached the Kinesis and Firebase stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public abstract class SdkTestBase {
    protected static final String STREAM = "glu_mobile_kinesis_qa";
    protected static final String PPS_STREAM = "revtech_pps_update_qa";
    // Held, so that the logger the handler is added to is the one the stand-in logs on.
    private static final Logger FIREBASE_LOG = Logger.getLogger("FirebaseAnalytics");
    private static AnalyticsBackendStandIn sBackend;

    protected Application app;
    protected AnalyticsBackendStandIn backend;
    protected final List<GluEventBus.Event> published = Collections.synchronizedList(new ArrayList<GluEventBus.Event>());
    protected final List<String> firebaseCalls = Collections.synchronizedList(new ArrayList<String>());
    private final List<Analytics> mCreated = new ArrayList<Analytics>();
    private Object mListenerToken;
    private final Handler mFirebaseLog = new Handler() {
        @Override
        public void publish(LogRecord record) {
            firebaseCalls.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GluPerformance's frame callback posts itself again on every frame: frames come only
        // when the test moves the clock, so that idling the main looper ends.
        ShadowChoreographer.setPaused(true);
        if (sBackend == null) {
            sBackend = new AnalyticsBackendStandIn(0);
        }
        backend = sBackend;
        mListenerToken = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test",
                Arrays.asList("#csdk.gluAnalytics.evt", "#sdk.evt"),
                new GluEventBus.IEventHandler() {
                    @Override
                    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event event) {
                        published.add(event);
                    }
                });
        FIREBASE_LOG.addHandler(mFirebaseLog);
    }

    @After
    public void tearDownHost() throws Exception {
        for (Analytics analytics : mCreated) {
            analytics.destroy();
        }
        // What the SDK still has queued runs now, not in the next test.
        drain();
        GluEventBus.SHARED.unsubscribe(mListenerToken);
        FIREBASE_LOG.removeHandler(mFirebaseLog);
        idleMain();
    }

    /**
     * QA, the backend stand-in's endpoints, no config handshake, no performance sampling and the
     * player-profile service on.
     */
    protected JSONObject config() throws Exception {
        final JSONObject config = new JSONObject();
        set(config, "csdk.gluAnalytics.gluAnalytics.applicationName", "game");
        set(config, "csdk.gluAnalytics.gluAnalytics.environment", "QA");
        set(config, "csdk.gluAnalytics.gluAnalytics.criticalEvents", new JSONArray().put("purchase"));
        set(config, "csdk.gluAnalytics.endpoint.sessionID", backend.url(AnalyticsBackendStandIn.SESSION_PATH));
        set(config, "csdk.gluAnalytics.endpoint.geoPublish", backend.url(AnalyticsBackendStandIn.GEO_PATH));
        set(config, "csdk.gluAnalytics.playerProfileService.applicationId", "pps-app");
        set(config, "csdk.gluAnalytics.disabled.configUpdate", true);
        set(config, "csdk.gluAnalytics.disabled.performance", true);
        set(config, "csdk.gluAnalytics.firebase.skipInit", false);
        return config;
    }

    /**
     * Sets a dotted path, making the objects on the way.
     */
    protected static JSONObject set(JSONObject root, String path, Object value) throws Exception {
        final String[] keys = path.split("\\.");
        JSONObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!node.has(keys[i])) {
                node.put(keys[i], new JSONObject());
            }
            node = node.getJSONObject(keys[i]);
        }
        node.put(keys[keys.length - 1], value);
        return root;
    }

    protected Analytics create(JSONObject config) {
        return create(config, null);
    }

    protected Analytics create(JSONObject config, java.util.Map<String, Object> initParams) {
        final Analytics analytics = new AnalyticsFactory(app).createAnalytics(config.toString(), initParams);
        mCreated.add(analytics);
        return analytics;
    }

    /**
     * Creates and waits until init's identifiers are out.
     */
    protected Analytics createStarted(JSONObject config) throws Exception {
        final Analytics analytics = create(config);
        await("session id", () -> {
            final GluEventBus.Event session = event("sessionID");
            return session != null && analytics.getSessionIdentifier().equals(session.data.get("id"));
        });
        return analytics;
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the SDK's looper has run what was posted to it, and what that posted in turn.
     */
    protected static void drain() throws Exception {
        final Field field = AnalyticsFactory.class.getDeclaredField("sSharedLooper");
        field.setAccessible(true);
        final android.os.Handler handler = new android.os.Handler((Looper) field.get(null));
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            handler.post(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idleMain();
            Thread.sleep(10);
        }
    }

    protected GluEventBus.Event awaitEvent(final String action) throws Exception {
        await(action, () -> event(action) != null);
        return event(action);
    }

    /**
     * The last event published with this action, or null.
     */
    protected GluEventBus.Event event(String action) {
        synchronized (published) {
            for (int i = published.size() - 1; i >= 0; i--) {
                if (published.get(i).action.equals(action)) {
                    return published.get(i);
                }
            }
        }
        return null;
    }

    protected static void publish(String channel, String action, Object... data) {
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN,
                new GluEventBus.Event(channel, action, null, com.nordanix.plugins.gluanalytics.util.CollectionUtil.<String, Object>createMap(data)));
    }

    /**
     * The records that reached the Kinesis stand-in on a stream.
     */
    protected List<JSONObject> records(String directory, String stream) throws Exception {
        final File file = new File(app.getDir(directory, Context.MODE_PRIVATE), stream);
        final List<JSONObject> records = new ArrayList<JSONObject>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                records.add(new JSONObject(line));
            }
        }
        return records;
    }

    protected List<JSONObject> records() throws Exception {
        return records("glukinesis", STREAM);
    }

    /**
     * The first record named n that reached the analytics stream, waiting for it.
     */
    protected JSONObject awaitRecord(final String n) throws Exception {
        await("record " + n, () -> record(n) != null);
        return record(n);
    }

    protected JSONObject record(String n) throws Exception {
        for (JSONObject record : records()) {
            if (n.equals(record.optString("n"))) {
                return record;
            }
        }
        return null;
    }
}
