/*
 * Static entry points that map each game event's named arguments onto the fixed slots of
 * IAnalytics.internal_logEvent, all through the private log method. A public method only picks the
 * event name, which arguments take st1 to st3, v and l, and which go in as name and value pairs.
 * log then merges those pairs over the caller's entries and makes a single call on the analytics
 * object given. Nothing is kept between calls, and unused slots are passed as null.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Map;

/**
 * The typed game events. Each one is a single internal_logEvent call named after the method less
 * its "log": the first three strings fill st1, st2 and st3, the first two whole numbers v and l,
 * and every other argument goes into the values under its own name, on a copy of the caller's map.
 */
public class AnalyticsHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AnalyticsHelper() {}

    /**
     * extras alternates name and value.
     */
    private static void log(IAnalytics analytics, String eventName, String st1, String st2, String st3, Long v, Long l, Map<String, ?> values, Object... extras) {
        // The event's values are gathered in a map made here rather than in the map the caller
        // passed.
        final Map<String, Object> eventValues = CollectionUtil.createMap();
        CollectionUtil.putAll(eventValues, values);
        // The extras are added last, and Map.putAll replaces equal keys, so an extra such as
        // missed wins over a missed entry in the caller's map.
        eventValues.putAll(CollectionUtil.<String, Object>createMap(extras));
        // The long counts arrive boxed as Long, and any slot a method leaves out is null. A method
        // with no extras sends just the caller's entries.
        analytics.internal_logEvent(eventName, st1, st2, st3, v, l, eventValues);
    }

    public static void logAdvertisementOpportunity(IAnalytics analytics, String gamePlacement, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> data) {
        // Example: placement "shop", item "gems", amount 50 and missed false give st1 shop, st2
        // gems, st3 null, v 50, l null, and missed=false among the values.
        log(analytics, "AdvertisementOpportunity", gamePlacement, rewardItem, null, rewardAmount, null, data, "missed", missed);
    }

    public static void logAdvertisementLoaded(IAnalytics analytics, String gamePlacement, String network, boolean success, String adType, String errorCode, Map<String, ?> data) {
        // The network and ad type take st2 and st3. success and errorCode have no slot, so they go
        // among the values.
        log(analytics, "AdvertisementLoaded", gamePlacement, network, adType, null, null, data, "success", success, "errorCode", errorCode);
    }

    public static void logAdvertisementClicked(IAnalytics analytics, String gamePlacement, String network, String adType, Map<String, ?> data) {
        log(analytics, "AdvertisementClicked", gamePlacement, network, adType, null, null, data);
    }

    public static void logAdvertisementDismissed(IAnalytics analytics, String gamePlacement, String network, String adType, Map<String, ?> data) {
        log(analytics, "AdvertisementDismissed", gamePlacement, network, adType, null, null, data);
    }

    public static void logAdvertisementShown(IAnalytics analytics, String gamePlacement, String network, String adType, double pubRev, Map<String, ?> data) {
        // pubRev is a double and v takes only a Long, so the revenue travels in the values under
        // pubRev.
        log(analytics, "AdvertisementShown", gamePlacement, network, adType, null, null, data, "pubRev", pubRev);
    }

    public static void logAdvertisementShowAttempt(IAnalytics analytics, String gamePlacement, String network, String adType, Map<String, ?> data) {
        log(analytics, "AdvertisementShowAttempt", gamePlacement, network, adType, null, null, data);
    }

    public static void logCrossPromoShown(IAnalytics analytics, String placementName, Map<String, ?> data) {
        log(analytics, "CrossPromoShown", placementName, null, null, null, null, data);
    }

    public static void logCrossPromoClicked(IAnalytics analytics, String placementName, Map<String, ?> data) {
        log(analytics, "CrossPromoClicked", placementName, null, null, null, null, data);
    }

    public static void logCrossPromoBlocked(IAnalytics analytics, String placement, String adType, Map<String, ?> extra) {
        // Here the ad type sits in st2, not in st3 as in the advertisement events.
        log(analytics, "CrossPromoBlocked", placement, adType, null, null, null, extra);
    }

    public static void logInAppPurchaseEvent(IAnalytics analytics, String name, Map<String, ?> event) {
        log(analytics, "InAppPurchaseEvent", name, null, null, null, null, event);
    }

    public static void logInAppPurchaseInCents(IAnalytics analytics, long amount, String currency, String productId, String productCategory, String paymentGatewayIdentifier, long absoluteAmount, long availAfterPurchaseAmount, long absoluteLevel, Map<String, ?> params) {
        // The currency leads, ahead of the product, in st1. amount is v and absoluteAmount is l,
        // while the gateway, the balance after purchase and absoluteLevel go among the values.
        log(analytics, "InAppPurchaseInCents", currency, productId, productCategory, amount, absoluteAmount, params,
                "paymentGatewayIdentifier", paymentGatewayIdentifier, "availAfterPurchaseAmount", availAfterPurchaseAmount, "absoluteLevel", absoluteLevel);
    }

    public static void logInAppPurchaseInUsd(IAnalytics analytics, double price, String productId, String productCategory, String paymentGatewayIdentifier, String envAttrs, long absoluteAmount, long availAfterPurchaseAmount, long absoluteLevel, Map<String, ?> params) {
        // Unlike the cents event, the gateway takes st3 and absoluteAmount and
        // availAfterPurchaseAmount take v and l. price is a double, so it goes among the values.
        log(analytics, "InAppPurchaseInUsd", productId, productCategory, paymentGatewayIdentifier, absoluteAmount, availAfterPurchaseAmount, params,
                "price", price, "envAttrs", envAttrs, "absoluteLevel", absoluteLevel);
    }

    public static void logMissionStarted(IAnalytics analytics, String missionId, String missionJson, String missionType, long currentLevel, long operationCost, long secondaryCost, Map<String, ?> params) {
        // The mission's JSON text rides in st2 and the type in st3; level and cost fill v and l.
        log(analytics, "MissionStarted", missionId, missionJson, missionType, currentLevel, operationCost, params, "secondaryCost", secondaryCost);
    }

    public static void logMissionCompleted(IAnalytics analytics, String missionId, String missionOutcome, String missionType, long currentLevel, long operationCost, long secondaryLevel, Map<String, ?> params) {
        log(analytics, "MissionCompleted", missionId, missionOutcome, missionType, currentLevel, operationCost, params, "secondaryLevel", secondaryLevel);
    }

    public static void logMissionFailed(IAnalytics analytics, String missionId, String missionOutcome, String errorCode, String missionType, long currentLevel, long operationCost, long secondaryCost, Map<String, ?> params) {
        // errorCode takes st3 here, so missionType, which the other mission events put in st3, is
        // moved among the values.
        log(analytics, "MissionFailed", missionId, missionOutcome, errorCode, currentLevel, operationCost, params,
                "missionType", missionType, "secondaryCost", secondaryCost);
    }

    public static void logTutorialStepCompleted(IAnalytics analytics, String sequenceName, long level, String budgetTrace, long secondaryLevel, Map<String, ?> params) {
        // budgetTrace goes to st2 even though it comes after level, and st3 stays null. level is v
        // and secondaryLevel is l.
        log(analytics, "TutorialStepCompleted", sequenceName, budgetTrace, null, level, secondaryLevel, params);
    }

    public static void logCurrencySink(IAnalytics analytics, long sinkedAmount, String currencyName, String itemName, String itemCategory, String sponsoredResource, String executionUUID, String sinkIdentifier, long availAfterSinkAmount, long absoluteAmount, long absoluteLevel, Map<String, ?> params) {
        // v is the amount spent and l the balance left. absoluteAmount and absoluteLevel are
        // values, not slots.
        log(analytics, "CurrencySink", currencyName, itemName, itemCategory, sinkedAmount, availAfterSinkAmount, params,
                "sponsoredResource", sponsoredResource, "executionUUID", executionUUID, "sinkIdentifier", sinkIdentifier,
                "absoluteAmount", absoluteAmount, "absoluteLevel", absoluteLevel);
    }

    public static void logCurrencySource(IAnalytics analytics, long sourcedAmount, String currencyName, String itemName, String itemCategory, String sponsoredResource, String executionUUID, String sourceIdentifier, long availAfterSourceAmount, long absoluteAmount, long absoluteLevel, Map<String, ?> params) {
        // Mirror of logCurrencySink for currency gained, with sourceIdentifier in place of
        // sinkIdentifier.
        log(analytics, "CurrencySource", currencyName, itemName, itemCategory, sourcedAmount, availAfterSourceAmount, params,
                "sponsoredResource", sponsoredResource, "executionUUID", executionUUID, "sourceIdentifier", sourceIdentifier,
                "absoluteAmount", absoluteAmount, "absoluteLevel", absoluteLevel);
    }
}
