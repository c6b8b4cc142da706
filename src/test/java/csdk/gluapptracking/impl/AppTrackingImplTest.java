/*
 * Tests AppTrackingImpl with two dynamic-proxy trackers that record the name of every method
 * called on them, so the checks compare call lists. setUp builds it on an activity that is built
 * but not yet created, with a privacy-status handler and a destroy callback. It then clears what
 * init sent, so each test starts from empty lists. The tests cover fan-out of calls, when custom
 * properties yield a privacy status, which activity's lifecycle reaches the trackers, and silence
 * after destroy.
 */
package csdk.gluapptracking.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.IAction1;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * AppTrackingImpl with two trackers of the caller's own, each noting the calls it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTrackingImplTest {
    /**
     * Method names that the tracker "one" received, in order; second does the same for "two".
     */
    private final List<String> first = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> second = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Statuses passed to the handler built in setUp; callbacks records the internal destroy
     * callback.
     */
    private final List<PrivacyStatus> statuses = new ArrayList<PrivacyStatus>();
    private final List<String> callbacks = new ArrayList<String>();
    private ActivityController<Activity> own;
    private AppTrackingImpl tracking;

    /**
     * The proxy implements both the public and the internal tracker interface and returns null
     * from each call after noting its name.
     */
    private static IGluAppTracking tracker(final List<String> calls) {
        return (IGluAppTracking) Proxy.newProxyInstance(AppTrackingImplTest.class.getClassLoader(),
                new Class<?>[] {IGluAppTracking.class, IGluAppTrackingInternal.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }

    @Before
    public void setUp() {
        own = Robolectric.buildActivity(Activity.class);
        // Two trackers named "one" and "two"; the handler list holds a null entry next to the one
        // that collects statuses.
        final Map<String, IGluAppTracking> trackers = CollectionUtil.createMap("one", tracker(first), "two", tracker(second));
        final IAction1<PrivacyStatus> handler = statuses::add;
        tracking = new AppTrackingImpl(own.get(), trackers, Arrays.asList(handler, null), false);
        tracking.init(new IAppTrackingInternalCallback() {
            @Override
            public void onDestroy() {
                callbacks.add("onDestroy");
            }
        });
        // init may already call the trackers; clearing makes the tests count only their own calls.
        first.clear();
        second.clear();
    }

    @Test
    public void callsReachEveryTracker() {
        tracking.logEvent("e");
        tracking.trackRevenueInUsd("sku", 1.0, null);
        // An empty key reaches no tracker: the expected list holds only the first two calls.
        tracking.setGlobalProperty("", "v", true);
        assertEquals(Arrays.asList("logEvent", "trackRevenueInUsd"), first);
        assertEquals(first, second);
    }

    @Test
    public void privacyStatusNeedsAllSevenFlags() {
        // ccpaApplies is given as the string "true" and still reads as true in the status.
        final Map<String, Object> properties = CollectionUtil.createMap("gdprApplies", true, "hasConsent", false, "ccpaApplies", "true",
                "ccpaOptOut", false, "underAgeUser", false, "teen", true, "eaTargetedMarketing", false);
        tracking.setCustomProperties(properties);
        assertEquals(1, statuses.size());
        final PrivacyStatus status = statuses.get(0);
        assertTrue(status.gdprApplies && !status.hasConsent && status.ccpaApplies && !status.ccpaOptOut
                && !status.underAgeUser && status.teen && !status.eaTargetedMarketing);

        // Without "teen" no new status is made, yet the trackers still get setCustomProperties
        // both times.
        properties.remove("teen");
        tracking.setCustomProperties(properties);
        assertEquals(1, statuses.size());
        assertEquals(Arrays.asList("setCustomProperties", "setCustomProperties"), first);
    }

    @Test
    public void lifecycleOfTheAppAndOfItsOwnActivity() {
        // The implementation's own activity resuming gives each tracker onResume, then
        // onActivityResume.
        own.create().start().resume();
        assertEquals(Arrays.asList("onResume", "onActivityResume"), first);
        // Another activity's pause and stop add nothing; only the own activity's events count.
        final ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.pause().stop();
        assertEquals("another activity's events reach nobody", 2, first.size());
        // Pausing and stopping it gives onActivityPause, then onPause, the reverse of the resume
        // pair.
        own.pause().stop();
        assertEquals(Arrays.asList("onResume", "onActivityResume", "onActivityPause", "onPause"), first);
        assertEquals(first, second);
    }

    @Test
    public void destroyReachesTrackersAndCallbackThenNothingDoes() {
        tracking.destroy();
        // Idling runs anything destroy left on the main looper, so the lists are checked after it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("destroy"), first);
        assertEquals(Arrays.asList("onDestroy"), callbacks);
        // After destroy neither a late logEvent nor the own activity's lifecycle reaches a
        // tracker.
        tracking.logEvent("late");
        own.create().start().resume();
        assertEquals(Arrays.asList("destroy"), second);
    }
}
