/*
 * Drives the SDK through GluEventBus.SHARED the way a host app does, sending commands on
 * "#csdk.gluAnalytics" or "#eb.lifecycle". Answers are read from what SdkTestBase's listener
 * collected on the evt channels. The tests cover get requests, an unknown action, events that
 * become Kinesis records, and Firebase calls seen through the logger handler. They also cover
 * lifecycle and destroy, and how the config request at startup decides when Firebase is
 * initialised.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.SdkTestBase;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The bus commands as the host app sends them on GluEventBus.SHARED.
 */
public class GluAnalyticsEventHandlerTest extends SdkTestBase {
    /**
     * The command channel; answers come back on this name plus ".evt", which SdkTestBase listens
     * on.
     */
    private static final String SDK = "#csdk.gluAnalytics";

    @Test
    public void getRequestsAreAnsweredOnTheEvtChannel() throws Exception {
        final Analytics analytics = createStarted(config());
        // Clearing first means each event() lookup below sees only these answers; they are read
        // straight after publish without waiting, so each answer must be published during the
        // publish call.
        published.clear();
        publish(SDK, "getConfig");
        assertEquals("game", event("config").data.get("appName"));
        assertEquals("QA", event("config").data.get("env"));
        assertEquals("game", StringStore.get(StringStore.Key.ANALYTICS_APP_NAME));
        publish(SDK, "getRevenueID");
        assertEquals(analytics.getRevenueIdentifier(), event("revenueID").data.get("id"));
        publish(SDK, "getSessionID");
        assertEquals(analytics.getSessionIdentifier(), event("sessionID").data.get("id"));
        publish(SDK, "getAnalyticsDeviceID");
        assertEquals(analytics.getAnalyticsDeviceIdentifier(), event("analyticsDeviceID").data.get("id"));
        assertFalse(event("analyticsDeviceID").data.containsKey("source"));
    }

    /**
     * Passes only if the exception thrown for the unknown action comes back out of the publish
     * call in the test.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void unknownActionIsRefused() throws Exception {
        create(config());
        publish(SDK, "noSuchAction");
    }

    @Test
    public void logEventAndCpuEventBecomeRecords() throws Exception {
        createStarted(config());
        // v is sent as the string "5" and checked as the int 5, and the data map comes back as a
        // JSON object.
        publish(SDK, "logEvent", "n", "level", "st1", "forest", "v", "5", "data", CollectionUtil.createMap("k", "x"));
        // The argument map of logCpuEvent becomes the record's data, so "load" 0.5 is read back as
        // data.load.
        publish(SDK, "logCpuEvent", "load", 0.5);
        publish("#eb.lifecycle", "pause");
        final JSONObject level = awaitRecord("level");
        assertEquals("forest", level.getString("st1"));
        assertEquals(5, level.getInt("v"));
        assertEquals("x", level.getJSONObject("data").getString("k"));
        assertEquals(0.5, awaitRecord("cpuEvent").getJSONObject("data").getDouble("load"), 0);
    }

    @Test
    public void firebaseEventAndConsentReachFirebase() throws Exception {
        createStarted(config());
        publish(SDK, "logFirebaseEvent", "eventName", "level_up", "score", 5L);
        assertTrue(firebaseCalls.toString(), firebaseCalls.contains("logEvent level_up {eventName=level_up, score=5}"));
        publish(SDK, "updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", false);
        // GDPR applying without consent is expected to turn allow_personalized_ads off.
        assertTrue(firebaseCalls.contains("setUserProperty allow_personalized_ads false"));
    }

    @Test
    public void lifecycleAndDestroy() throws Exception {
        final Analytics analytics = createStarted(config());
        final String session = analytics.getSessionIdentifier();
        analytics.logEvent("level", null, null, null, null, null, null);
        publish("#eb.lifecycle", "pause");
        awaitRecord("level");
        published.clear();
        publish("#eb.lifecycle", "resume");
        // A resume after a pause has to start a new session, so the awaited id must differ from
        // the first one.
        assertTrue(!session.equals(awaitEvent("sessionID").data.get("id")));
        publish("#eb.lifecycle", "destroy");
        // Read without waiting, so the destroyed answer and the cleared SESSION_ID must both be in
        // place by the time publish returns.
        assertEquals("GluAnalytics", event("destroyed").data.get("name"));
        assertNull(StringStore.get(StringStore.Key.SESSION_ID));
    }

    @Test
    public void reconfigureAnswerInitialisesFirebaseOnceWithThatConfig() throws Exception {
        // With configUpdate on, startup publishes configRequested carrying the config it was
        // created with, and Firebase stays off because that config disables it.
        final JSONObject config = set(config(), "csdk.gluAnalytics.disabled.configUpdate", false);
        set(config, "csdk.gluAnalytics.disabled.firebase", true);
        create(config);
        final Object requested = event("configRequested").data.get("jsonConfig");
        assertEquals(CollectionUtil.parseJsonObject(config.toString()), CollectionUtil.parseJsonObject((String) requested));
        // In these tests publishPushToken is the sign that Firebase was initialised.
        assertNull(event("publishPushToken"));

        // The answer is a copy of the startup config with Firebase enabled again.
        final JSONObject answer = set(new JSONObject(config.toString()), "csdk.gluAnalytics.disabled.firebase", false);
        publish(SDK, "reconfigure", "jsonConfig", answer.toString(), "source", "remote");
        assertNotNull("firebase enabled by the answer", event("publishPushToken"));
        published.clear();
        // A second, identical answer must not initialise Firebase again.
        publish(SDK, "reconfigure", "jsonConfig", answer.toString(), "source", "remote");
        assertNull("only once", event("publishPushToken"));
    }

    @Test
    public void timeoutInitialisesFirebaseWithTheStartupConfig() throws Exception {
        // Nobody answers configRequested here: there is no publishPushToken after plain idling,
        // but there is one once the main looper's clock has moved 3 seconds, so the SDK falls back
        // to its startup config.
        create(set(config(), "csdk.gluAnalytics.disabled.configUpdate", false));
        idleMain();
        assertNull(event("publishPushToken"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(event("publishPushToken"));
    }
}
