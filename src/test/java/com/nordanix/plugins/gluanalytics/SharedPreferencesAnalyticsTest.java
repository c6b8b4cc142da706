package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.plugins.gluanalytics.util.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The lifetime counters of the shared-preferences backend, and the local broadcasts that reach
 * the backends.
 */
public class SharedPreferencesAnalyticsTest extends SdkTestBase {

    /**
     * The base config plus the switch that turns the counters backend on; every test here needs
     * it.
     */
    private JSONObject withCounters() throws Exception {
        return set(config(), "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled", true);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, the same file the backend's counters are read from
     * throughout.
     */
    private SharedPreferences counters() {
        return app.getSharedPreferences("glushared", 0);
    }

    @Test
    public void installTimeOnceRunCountsAndSessionSeconds() throws Exception {
        final Analytics first = create(withCounters());
        final long installed = counters().getLong("install-timestamp", 0);
        assertTrue(installed > 0);
        // Sleeps just over a second so destroy has at least one whole second of session to add;
        // the check below allows 1 or 2 seconds for rounding and scheduling.
        Thread.sleep(1100);
        first.destroy();
        final long seconds = counters().getLong("total-session-duration", 0);
        assertTrue(seconds + " s", seconds >= 1 && seconds <= 2);

        // A second SDK in the same app: the install time must stay the first one, while the run
        // counts, overall and for this version code, reach 2.
        create(withCounters());
        assertEquals(installed, counters().getLong("install-timestamp", 0));
        assertEquals(2, counters().getInt("run-count", 0));
        assertEquals(2, counters().getInt("run-count-" + Common.packageVersionCode(app), 0));
    }

    @Test
    public void broadcastsReachTheBackends() throws Exception {
        final Analytics analytics = createStarted(withCounters());
        final Bundle data = new Bundle();
        data.putString("k", "x");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT")
                .putExtra("n", "broadcast").putExtra("st1", "a").putExtra("v", 3.9).putExtra("data", data));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE")
                .putExtra("price-usd", 1.005).putExtra("st1", "sku"));
        idleMain();
        // Revenue is counted in whole cents: the broadcast's 1.005 USD gives 101 and this call's
        // 0.994 gives 99, hence 101 + 99.
        analytics.internal_trackRevenueInUsd(0.994, null, null, null, null);
        assertEquals(101 + 99, counters().getLong("lifetime-value-cents", 0));

        // Records are read only after a pause; the broadcast's double v of 3.9 is expected back as
        // 3 and its Bundle as a JSON object.
        analytics.onPause();
        final JSONObject event = awaitRecord("broadcast");
        assertEquals("a", event.getString("st1"));
        assertEquals(3, event.getInt("v"));
        assertEquals("x", event.getJSONObject("data").getString("k"));
        assertEquals(101, awaitRecord("trackRevenue").getInt("v"));
    }

    @Test
    public void activityStartAndStopResumeAndPauseEveryBackend() throws Exception {
        final Analytics analytics = createStarted(withCounters());
        final String session = analytics.getSessionIdentifier();
        analytics.logEvent("level", null, null, null, null, null, null);
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Removing the duration first means the contains check below passes only if this pause and
        // stop wrote it again.
        counters().edit().remove("total-session-duration").commit();
        activity.pause().stop();
        assertTrue(counters().contains("total-session-duration"));
        awaitRecord("level");

        published.clear();
        // Restarting the activity resumes the app, which must publish a session id unlike the one
        // before; clearing published first makes sure the awaited event is the new one.
        activity.restart();
        assertTrue(!session.equals(awaitEvent("sessionID").data.get("id")));
    }
}
