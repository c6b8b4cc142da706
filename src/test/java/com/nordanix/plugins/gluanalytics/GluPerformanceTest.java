/*
 * Runs performance sampling with performance switched on, checking named samples and their pause,
 * resume and discard actions, the APP_PERFORMANCE sample across pause and resume, FPS from
 * choreographer frames, launch overhead, and the launch interval of a production build.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Performance samples through Analytics as the factory builds it.
 */
public class GluPerformanceTest extends SdkTestBase {
    private static final String APP_PERFORMANCE = "APP_PERFORMANCE";

    /**
     * Performance on and a development build; every test but the last starts from this config.
     */
    private JSONObject development() throws Exception {
        final JSONObject config = set(config(), "csdk.gluAnalytics.disabled.performance", false);
        return set(config, "build.development", true);
    }

    @Test
    public void samplePauseResumeDiscardAndEnd() throws Exception {
        final Analytics analytics = createStarted(development());
        analytics.perfSampleStart("load", 1, null);
        // Action 0 pauses, 1 resumes and 2 discards; each returns false when the sample is not in
        // the state it needs.
        assertTrue(analytics.perfSampleAction("load", 0));
        assertFalse("already paused", analytics.perfSampleAction("load", 0));
        assertTrue(analytics.perfSampleAction("load", 1));
        assertFalse("not paused", analytics.perfSampleAction("load", 1));
        assertTrue(analytics.perfSampleAction("load", 2));
        // After a discard the sample is gone, so actions fail and its end sends no record.
        assertFalse("discarded", analytics.perfSampleAction("load", 0));
        analytics.perfSampleEnd("load", null);

        // The map passed at start lands in the record's data beside time_ms.
        analytics.perfSampleStart("level", 1, CollectionUtil.createMap("k", "x"));
        analytics.perfSampleEnd("level", null);
        analytics.onPause();
        final JSONObject level = awaitRecord("PERFORMANCE");
        assertEquals("level", level.getString("st1"));
        assertEquals("x", level.getJSONObject("data").getString("k"));
        assertTrue(level.getJSONObject("data").has("time_ms"));
        for (JSONObject record : records()) {
            assertFalse("a discarded sample is not sent", "load".equals(record.optString("st1")));
        }
    }

    @Test
    public void appPerformanceEndsAtPauseAndRestartsAtResume() throws Exception {
        final Analytics analytics = createStarted(development());
        assertEquals(200, analytics.perfGetValues().startMem, 0);
        assertTrue(analytics.perfSampleAction(APP_PERFORMANCE, 3));
        // Pausing ends APP_PERFORMANCE: its values read -1, actions on it fail, and its record
        // with avg_mem is sent.
        analytics.onPause();
        assertEquals(-1, analytics.perfGetValues().averageFPS, 0);
        assertEquals(-1, analytics.perfGetValues().currentMem, 0);
        assertFalse(analytics.perfSampleAction(APP_PERFORMANCE, 3));
        await("app performance record", () -> {
            for (JSONObject record : records()) {
                if (APP_PERFORMANCE.equals(record.optString("st1"))) {
                    return record.getJSONObject("data").has("avg_mem");
                }
            }
            return false;
        });
        // Resume starts APP_PERFORMANCE again, so actions on it work once more.
        analytics.onResume();
        assertTrue(analytics.perfSampleAction(APP_PERFORMANCE, 3));
    }

    @Test
    public void theFirstResumeCountsEachFrameOnce() throws Exception {
        // The target of 1000 sits far above the frame rate here, so lastFPS dropping below it
        // shows that a measured value has arrived.
        final Analytics analytics = createStarted(set(development(), "csdk.gluAnalytics.performance.targetFrameRate", 1000));
        analytics.onResume();
        // A frame every 10 ms for a second: 100 FPS.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        // 100 frames 10 ms apart make one second, so 100 FPS; counting each frame twice after the
        // extra resume would read about 200 and fail the 100 ± 10 check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        await("an fps sample", () -> analytics.perfGetValues().lastFPS < 1000);
        assertEquals(100, analytics.perfGetValues().lastFPS, 10);
    }

    @Test
    public void launchOverheadIsSent() throws Exception {
        // preInitTime 1.25 becomes time_ms 1250 in a LAUNCH_OVERHEAD sample.
        final Analytics analytics = create(development(), CollectionUtil.<String, Object>createMap("preInitTime", 1.25));
        analytics.onPause();
        final JSONObject launch = awaitRecord("PERFORMANCE");
        assertEquals("LAUNCH_OVERHEAD", launch.getString("st1"));
        assertEquals(1250, launch.getJSONObject("data").getDouble("time_ms"), 0);
    }

    @Test
    public void productionSamplesOneLaunchInIntervalPlusOne() throws Exception {
        // A production build with an interval of 1 samples one launch in every 2: the first and
        // third, not the second and fourth.
        final JSONObject config = set(config(), "csdk.gluAnalytics.disabled.performance", false);
        set(config, "csdk.gluAnalytics.performance.intervalByAppLaunchProdOnly", 1);
        final boolean[] sampled = new boolean[4];
        for (int i = 0; i < sampled.length; i++) {
            final Analytics analytics = create(config);
            sampled[i] = analytics.perfSampleAction(APP_PERFORMANCE, 3);
            // Each instance is destroyed before the next create, so every loop pass is a launch of
            // its own.
            analytics.destroy();
        }
        assertTrue(sampled[0]);
        assertFalse(sampled[1]);
        assertTrue(sampled[2]);
        assertFalse(sampled[3]);
    }
}
