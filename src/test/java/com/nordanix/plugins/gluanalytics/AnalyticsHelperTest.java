/*
 * Each test publishes or logs events, calls onPause so the queued records go out, and awaits each
 * record by name before checking where every argument landed: the tags st1 to st3, the numbers v
 * and l, or the nested data map.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The typed game events, sent on the bus as the host app sends them.
 */
public class AnalyticsHelperTest extends SdkTestBase {
    /**
     * The channel that every publish in these tests targets.
     */
    private static final String SDK = "#csdk.gluAnalytics";

    @Test
    public void currencySinkIsRecordedAndSpentInFirebaseOnlyWithBothNames() throws Exception {
        final Analytics analytics = createStarted(config());
        // The full sink: currency goes to st1, item to st2, itemCategory to st3, amount to v and
        // hc to l, while missionID, sc and cumulativeSeconds go into data as sponsoredResource,
        // absoluteAmount and absoluteLevel.
        publish(SDK, "logCurrencySink", "amount", 10L, "currency", "gold", "item", "sword", "itemCategory", "weapons",
                "missionID", "m1", "hc", 90L, "sc", 100L, "cumulativeSeconds", 7L);
        // This sink has a currency but no item, so it gets a record of its own but no Firebase
        // spend event.
        publish(SDK, "logCurrencySink", "amount", 3L, "currency", "gold");
        analytics.onPause();
        final JSONObject sink = awaitRecord("CurrencySink");
        assertEquals("gold", sink.getString("st1"));
        assertEquals("sword", sink.getString("st2"));
        assertEquals("weapons", sink.getString("st3"));
        assertEquals(10, sink.getInt("v"));
        assertEquals(90, sink.getInt("l"));
        assertEquals("m1", sink.getJSONObject("data").getString("sponsoredResource"));
        assertEquals(100, sink.getJSONObject("data").getInt("absoluteAmount"));
        assertEquals(7, sink.getJSONObject("data").getInt("absoluteLevel"));
        // Exactly one spend event, from the first sink, the only one naming both currency and
        // item.
        assertEquals(firebaseCalls.toString(), 1, firebaseCalls.stream().filter(c -> c.startsWith("logEvent spend_virtual_currency")).count());
        // Firebase receives only the item name, the amount and the currency; the other fields stay
        // out.
        assertTrue(firebaseCalls.contains("logEvent spend_virtual_currency {item_name=sword, value=10, virtual_currency_name=gold}"));
    }

    @Test
    public void missionStartedCompletedAndFailed() throws Exception {
        final Analytics analytics = createStarted(config());
        // A start puts missionID in st1, missionTier in st3, hc in v, and cumulativeSeconds in
        // data as secondaryCost.
        publish(SDK, "logMissionStarted", "missionID", "m1", "missionType", "boss", "missionTier", "hard", "hc", 4L, "sc", 5L, "cumulativeSeconds", 6L);
        // With no failure given, a finish is recorded as MissionCompleted.
        publish(SDK, "logMissionFinished", "missionID", "m1", "missionType", "boss");
        // With a failure the record is MissionFailed and the fields shift: failure goes to st1,
        // missionID to st2, and missionTier lands in data under the key missionType.
        publish(SDK, "logMissionFinished", "failure", "timeout", "missionID", "m2", "missionType", "boss", "missionTier", "hard");
        analytics.onPause();
        final JSONObject started = awaitRecord("MissionStarted");
        assertEquals("m1", started.getString("st1"));
        assertEquals("hard", started.getString("st3"));
        assertEquals(4, started.getInt("v"));
        assertEquals(6, started.getJSONObject("data").getInt("secondaryCost"));
        assertEquals("boss", awaitRecord("MissionCompleted").getString("st2"));
        final JSONObject failed = awaitRecord("MissionFailed");
        assertEquals("timeout", failed.getString("st1"));
        assertEquals("m2", failed.getString("st2"));
        assertEquals("hard", failed.getJSONObject("data").getString("missionType"));
    }

    @Test
    public void advertisementShownCarriesPubRev() throws Exception {
        final Analytics analytics = createStarted(config());
        // game_placement goes to st1, ad_type to st3 and pub_rev into data as pubRev; no count is
        // given, so the record has no v.
        publish(SDK, "logAdvertisementShown", "game_placement", "level_end", "network", "net", "ad_type", "video", "pub_rev", 0.02);
        analytics.onPause();
        final JSONObject shown = awaitRecord("AdvertisementShown");
        assertEquals("level_end", shown.getString("st1"));
        assertEquals("video", shown.getString("st3"));
        assertEquals(0.02, shown.getJSONObject("data").getDouble("pubRev"), 0);
        assertFalse(shown.has("v"));
    }

    @Test
    public void inAppPurchaseInUsd() throws Exception {
        final Analytics analytics = createStarted(config());
        // The price stays a dollar amount in data, the two longs 100 and 200 fill v and l, and the
        // environment argument goes to data as envAttrs.
        analytics.logInAppPurchaseInUsd(4.99, "gems", "currency", "play", "env", 100L, 200L, 3L, null);
        analytics.onPause();
        final JSONObject purchase = awaitRecord("InAppPurchaseInUsd");
        assertEquals("gems", purchase.getString("st1"));
        assertEquals("play", purchase.getString("st3"));
        assertEquals(100, purchase.getInt("v"));
        assertEquals(200, purchase.getInt("l"));
        assertEquals(4.99, purchase.getJSONObject("data").getDouble("price"), 0);
        assertEquals("env", purchase.getJSONObject("data").getString("envAttrs"));
        // A USD purchase writes no record under the cents event name.
        assertNull(record("InAppPurchaseInCents"));
    }
}
