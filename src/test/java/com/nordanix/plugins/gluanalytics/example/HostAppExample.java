package com.nordanix.plugins.gluanalytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import backendstandin.AnalyticsBackendStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the app: it starts the SDK against the backend
 * stand-in, talks to it over the bus and a local broadcast, pauses, and prints what reached the
 * stand-ins. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private static final String SDK = "#csdk.gluAnalytics";

    /**
     * Prints the command, then publishes it; data holds keys and values in turn, the way
     * CollectionUtil.createMap is called throughout these files.
     */
    private static void send(String channel, String action, Object... data) {
        System.out.println("-> " + channel + " " + action);
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, null, CollectionUtil.<String, Object>createMap(data)));
    }

    private static String file(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void run() throws Exception {
        // Setting the root logger to WARNING keeps lower-level java.util.logging output out of the
        // printed trace.
        Logger.getLogger("").setLevel(Level.WARNING);
        final Application app = RuntimeEnvironment.getApplication();
        final AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn(0);

        // The SDK's options, nested by hand, end up at the same csdk.gluAnalytics paths that
        // SdkTestBase sets by dotted name; here the cache service is on, performance sampling is
        // off and the config handshake is left on.
        final JSONObject sdk = new JSONObject()
                .put("gluAnalytics", new JSONObject().put("applicationName", "example-game").put("environment", "QA")
                        .put("criticalEvents", new JSONArray().put("purchase")))
                .put("endpoint", new JSONObject().put("sessionID", backend.url(AnalyticsBackendStandIn.SESSION_PATH))
                        .put("geoPublish", backend.url(AnalyticsBackendStandIn.GEO_PATH))
                        .put("cacheService", backend.url(AnalyticsBackendStandIn.CACHE_PATH)))
                .put("disabled", new JSONObject().put("cacheService", false).put("performance", true))
                .put("sharedPreferencesAnalytics", new JSONObject().put("enabled", true))
                .put("playerProfileService", new JSONObject().put("applicationId", "example-pps"));
        // Wraps the options in the csdk object, giving the same shape the factory gets in the
        // tests.
        final String config = new JSONObject().put("csdk", new JSONObject().put("gluAnalytics", sdk)).toString();

        // A one-element array lets the anonymous listener store the id while this thread polls it.
        final String[] sessionId = new String[1];
        final Object listener = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@example",
                Arrays.asList(SDK + ".evt", "#sdk.evt"), new GluEventBus.IEventHandler() {
                    @Override
                    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event event) {
                        System.out.println("<- " + event.channel + " " + event.action + " " + event.data);
                        if ("configRequested".equals(event.action)) {
                            // Answers the SDK's config request with the very config it sent, so
                            // the handshake ends at once instead of the SDK falling back after its
                            // wait.
                            send(SDK, "reconfigure", "jsonConfig", event.data.get("jsonConfig"), "source", "example");
                        } else if ("sessionID".equals(event.action)) {
                            sessionId[0] = (String) event.data.get("id");
                        }
                    }
                });

        final Map<String, Object> initParams = CollectionUtil.createMap("applicationVersion", "1.0");
        final Analytics analytics = new AnalyticsFactory(app).createAnalytics(config, initParams);
        // Waits at most 100 × 50 ms, about 5 seconds, for the first session id; the loop ends
        // early once it is set, and the run carries on without it if it never comes.
        for (int i = 0; i < 100 && sessionId[0] == null; i++) {
            Thread.sleep(50);
        }

        send("#sdk", "setUserID", "id", "player-1");
        send(SDK, "logEvent", "n", "level_started", "st1", "forest", "v", 1L);
        send(SDK, "getSessionID");
        send(SDK, "logCurrencySink", "amount", 50L, "currency", "gold", "item", "sword");
        // Adds 50 to the player's coins field; the PPS stream is later polled for "coins".
        send(SDK, "updatePPSValue", "userID", "player-1", "field", "coins", "type", "long", "val", "50", "agg", "sum", "requestId", "r1");
        System.out.println("-> LOG_EVENT broadcast");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "purchase").putExtra("st1", "gems"));
        // Runs what the broadcast and the commands left on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("-> an activity starts and stops: the app pauses");
        // An activity that is set up, then paused and stopped, moves the app to the background, as
        // in the tests.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        final File analyticsStream = new File(app.getDir("glukinesis", Context.MODE_PRIVATE), "glu_mobile_kinesis_qa");
        final File ppsStream = new File(app.getDir("glukinesis-pps", Context.MODE_PRIVATE), "revtech_pps_update_qa");
        // Polls for about 5 seconds at most until both streams hold the expected records, then
        // prints whatever is there either way.
        for (int i = 0; i < 100 && !(file(analyticsStream).contains("level_started") && file(ppsStream).contains("coins")); i++) {
            Thread.sleep(50);
        }
        System.out.println("Kinesis stand-in, analytics stream:\n" + file(analyticsStream));
        System.out.println("Kinesis stand-in, PPS stream:\n" + file(ppsStream));
        System.out.println("Backend stand-in received:");
        for (String request : backend.received()) {
            System.out.println("  " + request);
        }

        analytics.destroy();
        GluEventBus.SHARED.unsubscribe(listener);
        backend.stop();
    }
}
