/*
 * Firebase calls made before reconfigure are queued and replayed in call order once it arrives,
 * with some filtered out; later, the under-age flag stops further events.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Firebase bridge through Analytics, with the config handshake on so that Firebase starts
 * when the host app answers.
 */
public class GluFirebaseTest extends SdkTestBase {

    @Test
    public void callsBeforeInitialiseAreReplayedInOrderAndFiltered() throws Exception {
        // With configUpdate on, nothing reaches Firebase until the reconfigure event.
        final Analytics analytics = create(set(config(), "csdk.gluAnalytics.disabled.configUpdate", false));
        // A parameter named like the event itself is stripped, so only k=v is logged.
        analytics.internal_logFirebaseEvent("first", CollectionUtil.<String, Object>createMap("first", "own name", "k", "v"));
        analytics.internal_firebaseAllowPersonalizedAds(true);
        // A trackRevenue event is not replayed to Firebase.
        analytics.internal_logFirebaseEvent("trackRevenue", null);
        analytics.internal_logFirebaseEvent("second", null);
        assertTrue(firebaseCalls.isEmpty());

        publish("#csdk.gluAnalytics", "reconfigure");
        assertEquals(Arrays.asList("logEvent first {k=v}", "setUserProperty allow_personalized_ads true", "logEvent second {}"), firebaseCalls);
        // Starting Firebase also publishes a non-empty push token.
        final String token = (String) event("publishPushToken").data.get("pushToken");
        assertTrue(token != null && !token.isEmpty());

        firebaseCalls.clear();
        // Once the user is under age, the next event is not logged, and setRevID only clears the
        // Firebase user ID.
        analytics.internal_firebaseUpdateUnderAgeUserStatus(true);
        analytics.internal_logFirebaseEvent("third", null);
        analytics.internal_setRevID("rev-9", null, true);
        assertEquals(Arrays.asList("setUserId "), firebaseCalls);
    }
}
