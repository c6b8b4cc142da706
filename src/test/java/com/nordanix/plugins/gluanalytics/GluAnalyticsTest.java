/*
 * Builds Analytics from JSON configs through the factory and checks it end to end: config
 * validation, the identifier events published at start, when records are sent and what envelope
 * they carry, revenue rounding, revenue and user ID changes, privacy-driven targeted-ad events,
 * the PPS stream and session renewal. Most tests call onPause before awaiting a record, since an
 * ordinary event is held until then.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Locale;

import backendstandin.AnalyticsBackendStandIn;
import org.json.JSONObject;
import org.junit.Test;

/**
 * GluAnalytics as AnalyticsFactory builds it, against the stand-ins.
 */
public class GluAnalyticsTest extends SdkTestBase {

    /**
     * Passes only on IllegalArgumentException; any other exception escapes and fails the test, and
     * an accepted config fails it explicitly.
     */
    private void assertRefused(JSONObject config) {
        try {
            create(config);
            fail("accepted " + config);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void badConfigsAreRefused() throws Exception {
        // Each case breaks one rule: an empty application name, an environment of DEV, an endpoint
        // that is not a URL, and a kinesisDirectory of glukinesis.
        assertRefused(set(config(), "csdk.gluAnalytics.gluAnalytics.applicationName", ""));
        assertRefused(set(config(), "csdk.gluAnalytics.gluAnalytics.environment", "DEV"));
        assertRefused(set(config(), "csdk.gluAnalytics.endpoint.geoPublish", "not a url"));
        assertRefused(set(config(), "csdk.gluAnalytics.playerProfileService.kinesisDirectory", "glukinesis"));
        try {
            // A null config with a null second argument is refused with the same exception.
            new AnalyticsFactory(app).createAnalytics(null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void disabledConfigGivesAnInertAnalytics() throws Exception {
        // The disabled flag alone gives an instance whose calls have no effect: the device
        // identifier is empty and there is no geolocation.
        final Analytics analytics = create(set(new JSONObject(), "csdk.disabled.gluAnalytics", true));
        analytics.onResume();
        analytics.logEvent("ignored", null, null, null, null, null, null);
        analytics.onPause();
        assertEquals("", analytics.getAnalyticsDeviceIdentifier());
        assertNull(analytics.getGeoLocation());
    }

    @Test
    public void initPublishesTheIdentifiersAndCachesThem() throws Exception {
        final Analytics analytics = createStarted(config());
        assertEquals("GluAnalytics", event("initialized").data.get("name"));
        final GluEventBus.Event deviceId = event("analyticsDeviceID");
        // With the default config the device ID is generated rather than taken from the
        // advertising ID; see the next test for the other case.
        assertEquals("generated", deviceId.data.get("source"));
        assertEquals(analytics.getAnalyticsDeviceIdentifier(), deviceId.data.get("id"));
        assertEquals(analytics.getRevenueIdentifier(), event("revenueID").data.get("id"));
        final String sessionId = (String) event("sessionID").data.get("id");
        assertEquals(analytics.getSessionIdentifier(), sessionId);
        // Start has also sent a request on the session path to the backend.
        assertTrue(backend.received().contains(AnalyticsBackendStandIn.SESSION_PATH + " "));
        // The session and revenue IDs are written to StringStore as well, where the rest of the
        // app reads them.
        assertEquals(sessionId, StringStore.get(StringStore.Key.SESSION_ID));
        assertEquals(analytics.getRevenueIdentifier(), StringStore.get(StringStore.Key.REV_ID));
        // A first start sets the install flag in the glu-analytics preferences.
        assertTrue(app.getSharedPreferences("glu-analytics", 0).getBoolean("appinstalled", false));

        // Geolocation arrives asynchronously, so it is polled; its country must match the default
        // locale's.
        await("geo location", () -> analytics.getGeoLocation() != null);
        assertEquals(Locale.getDefault().getCountry(), analytics.getGeoLocation().countryCode);
        analytics.onPause();
        // The sessionStart record, sent at pause, carries the locale language code in its data.
        assertTrue(awaitRecord("sessionStart").getJSONObject("data").has("localeLanguageCode"));
    }

    @Test
    public void advertisingIdIsTheDeviceIdWhenEnabled() throws Exception {
        // Setting disabled.setUIDFromRTConf to false makes the advertising ID the device ID, and
        // the published source says so.
        final Analytics analytics = createStarted(set(config(), "csdk.gluAnalytics.disabled.setUIDFromRTConf", false));
        assertEquals("advertisingID", event("analyticsDeviceID").data.get("source"));
        assertEquals(analytics.getAnalyticsDeviceIdentifier(), event("advertisingID").data.get("id"));
    }

    @Test
    public void criticalEventIsSentAtOnceAndOthersAtPause() throws Exception {
        final Analytics analytics = createStarted(config());
        analytics.logEvent("level", "a", "b", "c", 3L, 4L, null);
        // Even after drain the ordinary event is still absent; only the pause sends it.
        drain();
        assertNull("ordinary event waits for the pause", record("level"));
        analytics.onPause();
        final JSONObject level = awaitRecord("level");
        assertEquals("a", level.getString("st1"));
        assertEquals(3, level.getInt("v"));
        assertEquals(4, level.getInt("l"));

        // Custom properties and the user ID set here appear in the envelope of later records.
        analytics.setCustomProperties(CollectionUtil.<String, Object>createMap("tier", "gold"));
        analytics.setUserIdentifier("player-1");
        analytics.logEvent("purchase", "sku", null, "", null, null, CollectionUtil.<String, Object>createMap("k", "v"));
        // purchase is awaited with no second onPause, so it is sent without waiting for one.
        final JSONObject purchase = awaitRecord("purchase");
        assertEquals("sku", purchase.getString("st1"));
        assertTrue("empty tags are left out", !purchase.has("st3"));
        assertEquals("v", purchase.getJSONObject("data").getString("k"));
        // Every record carries the envelope: app name game and environment QA from config, the
        // user ID, the custom properties, and the device, revenue and session IDs.
        assertEquals("game", purchase.getString("applicationName"));
        assertEquals("QA", purchase.getString("environment"));
        assertEquals("player-1", purchase.getString("userId"));
        assertEquals("gold", purchase.getJSONObject("customProperties").getString("tier"));
        assertEquals(analytics.getAnalyticsDeviceIdentifier(), purchase.getString("deviceId"));
        assertEquals(analytics.getRevenueIdentifier(), purchase.getString("revenueId"));
        assertEquals(analytics.getSessionIdentifier(), purchase.getString("sessionId"));
    }

    @Test
    public void revenueAndAdImpressionRecords() throws Exception {
        final Analytics analytics = createStarted(config());
        // 1.005 USD becomes v = 101: the decimal form is moved two places and rounded half up, so
        // binary error cannot give 100.
        analytics.internal_trackRevenueInUsd(1.005, "sku", "gems", "", null);
        // The impression record is named by the first argument; the BigDecimal 0.25 becomes v as a
        // double, the network goes to st1 and 7 to l.
        analytics.internal_logEvent_adImpression("ad", "network", "placement", "banner", new java.math.BigDecimal("0.25"), 7L, null);
        analytics.onPause();
        final JSONObject revenue = awaitRecord("trackRevenue");
        assertEquals(101, revenue.getInt("v"));
        assertEquals("sku", revenue.getString("st1"));
        final JSONObject impression = awaitRecord("ad");
        assertEquals(0.25, impression.getDouble("v"), 0);
        assertEquals("network", impression.getString("st1"));
        assertEquals(7, impression.getInt("l"));
    }

    @Test
    public void revIdAndUserIdChanges() throws Exception {
        // The cache service is switched on and pointed at the backend's cache path, so the user ID
        // change is posted there.
        final JSONObject config = set(config(), "csdk.gluAnalytics.disabled.cacheService", false);
        set(config, "csdk.gluAnalytics.endpoint.cacheService", backend.url(AnalyticsBackendStandIn.CACHE_PATH));
        final Analytics analytics = createStarted(config);
        final String previous = analytics.getRevenueIdentifier();

        // The new revenue ID is readable right after the publish returns.
        publish("#csdk.gluAnalytics", "setRevID", "revID", "rev-2", "initialPlatform", "android");
        assertEquals("rev-2", analytics.getRevenueIdentifier());
        // setUserID on the #sdk channel is answered with userIDChanged carrying the new user ID
        // and the current revenue ID.
        publish("#sdk", "setUserID", "id", "player-7");
        final GluEventBus.Event changed = awaitEvent("userIDChanged");
        assertEquals("player-7", changed.data.get("userID"));
        assertEquals("rev-2", changed.data.get("revID"));

        analytics.onPause();
        // The revIDChanged record holds the new ID in st1, initialPlatform in st2 and the previous
        // ID in st3.
        final JSONObject record = awaitRecord("revIDChanged");
        assertEquals("rev-2", record.getString("st1"));
        assertEquals("android", record.getString("st2"));
        assertEquals(previous, record.getString("st3"));
        // The cache post is asynchronous; its JSON body holds rev_id, game_name and the package
        // name.
        await("cache body", () -> backend.received().stream().anyMatch(r -> r.startsWith(AnalyticsBackendStandIn.CACHE_PATH) && r.contains("player-7")));
        final String body = backend.received().stream().filter(r -> r.contains("player-7")).findFirst().get();
        assertTrue(body, body.contains("\"rev_id\":\"rev-2\"") && body.contains("\"game_name\":\"game\"") && body.contains(app.getPackageName()));

        // the same id again changes nothing
        published.clear();
        publish("#csdk.gluAnalytics", "setRevID", "revID", "rev-2");
        publish("#sdk", "setUserID", "id", "player-7");
        assertNull(event("userIDChanged"));
    }

    @Test
    public void targetedMarketingFollowsTheWishUnlessShortCircuited() throws Exception {
        createStarted(config());
        // The string false publishes internalTargetedAdsOff at once, and true publishes
        // internalTargetedAdsOn.
        publish("#csdk.gluAnalytics", "setEATargetedMarketing", "eaTargetedMarketing", "false");
        assertNotNull(event("internalTargetedAdsOff"));
        publish("#csdk.gluAnalytics", "setEATargetedMarketing", "eaTargetedMarketing", "true");
        assertNotNull(event("internalTargetedAdsOn"));

        published.clear();
        // Marking the user a teen turns targeted ads off whatever the earlier wish was.
        publish("#csdk.gluAnalytics", "setUserConsentAttributes", "teen", "true");
        assertNotNull(event("internalTargetedAdsOff"));
        publish("#csdk.gluAnalytics", "setEATargetedMarketing");
        assertNull("still off while under age", event("internalTargetedAdsOn"));
        // userAgedUp lifts the teen restriction, and ads come back on without a new wish.
        publish("#csdk.gluAnalytics", "userAgedUp");
        assertNotNull(event("internalTargetedAdsOn"));
    }

    @Test
    public void ppsUpdateReachesThePpsStreamAndIsAnswered() throws Exception {
        final Analytics analytics = createStarted(config());
        // A DPS update is answered on the bus with recordAnalyticsRequest naming the association,
        // field, write operation and request ID.
        publish("#csdk.gluAnalytics", "updateDPSValue", "userID", "player-1", "field", "coins", "type", "long", "val", "5", "agg", "sum", "requestId", "r1");
        final GluEventBus.Event answer = awaitEvent("recordAnalyticsRequest");
        assertEquals("DPS", answer.data.get("association"));
        assertEquals("coins", answer.data.get("fieldName"));
        assertEquals("sum", answer.data.get("writeOperation"));
        assertEquals("r1", answer.data.get("requestId"));
        analytics.onPause();
        // The record lands in the PPS stream under glukinesis-pps, with environment PROD rather
        // than the QA that ordinary records carry.
        await("pps record", () -> !records("glukinesis-pps", PPS_STREAM).isEmpty());
        final JSONObject record = records("glukinesis-pps", PPS_STREAM).get(0);
        assertEquals("pps-app", record.getString("applicationId"));
        assertEquals("GooglePlay", record.getString("marketplace"));
        assertEquals("PROD", record.getString("environment"));
        assertEquals("player-1", record.getString("userId"));
        assertEquals("5", record.getString("value"));
    }

    @Test
    public void ppsOffKeepsNothing() throws Exception {
        // With the player profile service disabled, an update is still answered, with association
        // PPS, but nothing is kept.
        final Analytics analytics = createStarted(set(config(), "csdk.gluAnalytics.disabled.playerProfileService", true));
        publish("#csdk.gluAnalytics", "updatePPSValue", "field", "coins", "val", "5");
        assertEquals("PPS", awaitEvent("recordAnalyticsRequest").data.get("association"));
        // Once the barrier record arrives, the pause's sending has happened, so the empty PPS
        // stream is not just a race.
        analytics.logEvent("barrier", null, null, null, null, null, null);
        analytics.onPause();
        awaitRecord("barrier");
        assertTrue(records("glukinesis-pps", PPS_STREAM).isEmpty());
    }

    @Test
    public void pinpointAttributeIsPublished() throws Exception {
        final Analytics analytics = createStarted(config());
        // The attribute is published on the bus at once, with eventId and category from the
        // arguments.
        analytics.internal_pinpointAttribute("e1", "label", "cat", null);
        final GluEventBus.Event event = event("pinpointAttribute");
        assertEquals("e1", event.data.get("eventId"));
        assertEquals("cat", event.data.get("category"));
    }

    @Test
    public void resumeAfterPauseStartsANewSession() throws Exception {
        final Analytics analytics = createStarted(config());
        final String first = analytics.getSessionIdentifier();
        analytics.onResume();
        analytics.onPause();
        // Clearing here makes the awaited sessionID the one published by the second resume, not by
        // start.
        published.clear();
        analytics.onResume();
        final GluEventBus.Event next = awaitEvent("sessionID");
        assertTrue(!first.equals(next.data.get("id")));
    }
}
