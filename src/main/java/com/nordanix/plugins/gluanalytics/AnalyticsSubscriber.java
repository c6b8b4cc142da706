/*
 * Forwards two broadcast actions from an EventBus to an IAnalytics. LOG_EVENT becomes
 * internal_logEvent and TRACK_REVENUE becomes internal_trackRevenueInUsd, with values read from
 * intent extras under short keys. subscribe registers one instance with a single filter covering
 * both actions under the given token, and onReceive chooses the handler by action. Any other
 * action is only logged.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.Collections;
import java.util.UUID;

public class AnalyticsSubscriber implements Subscriber {
    /**
     * Senders must broadcast exactly these action strings. subscribe adds both to the filter, and
     * onReceive compares against them.
     */
    private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
    private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

    private final YLogger mLog = YLogger.create(getClass());
    private final IAnalytics mAnalytics;

    private AnalyticsSubscriber(IAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * Returns the value under key cast to Number, or defaultValue when the key is absent or maps
     * to null. A non-numeric value under the key makes the cast throw ClassCastException.
     */
    private static Number getNumber(Bundle bundle, String key, Number defaultValue) {
        final Object value = bundle.get(key);

        if (value != null) {
            return (Number) value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Only "n" is treated as mandatory, but nothing here checks it, so a missing name is passed on
     * as null.
     */
    private void logEvent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // mandatory
        final String eventName = intent.getStringExtra("n");
        // optional
        final String eventStringValue1 = intent.getStringExtra("st1");
        final String eventStringValue2 = intent.getStringExtra("st2");
        final String eventStringValue3 = intent.getStringExtra("st3");
        // optional
        final Number eventIntValue = getNumber(extras, "v", null);
        final Number eventIntValue2 = getNumber(extras, "l", null);

        final Long intValue = eventIntValue != null ? eventIntValue.longValue() : null;
        final Long intValue2 = eventIntValue2 != null ? eventIntValue2.longValue() : null;

        // optional data
        final Bundle data = intent.getBundleExtra("data");

        // The optional "data" bundle is turned into a map by CollectionUtil.toMap and passed on as
        // event properties.
        mAnalytics.internal_logEvent(
                /* eventName */ eventName,
                /* eventStringValue1 */ eventStringValue1,
                /* eventStringValue2 */ eventStringValue2,
                /* eventStringValue3 */ eventStringValue3,
                /* eventIntValue */ intValue,
                /* eventIntValue2 */ intValue2,
                /* eventProperties */ CollectionUtil.toMap(data));

    }

    /**
     * Every instance is built here, and this method registers it on the bus. The returned
     * Subscriber is the same object that was registered.
     */
    public static Subscriber subscribe(EventBus eventBus, UUID token, IAnalytics analytics) {
        final IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_LOG_EVENT);
        filter.addAction(ACTION_TRACK_REVENUE);

        final AnalyticsSubscriber subscriber = new AnalyticsSubscriber(analytics);
        eventBus.subscribe(token, subscriber, Collections.<IntentFilter>singleton(filter));
        return subscriber;
    }

    /**
     * "price-usd" defaults to 0.0 when absent. The generic keys st1, st2 and st3 carry the
     * currency ISO code, item id and payment processor here, not free-form strings as in logEvent.
     */
    private void trackRevenue(Intent intent) {
        final Bundle extras = intent.getExtras();
        // mandatory
        final double priceUsd = getNumber(extras, "price-usd", 0.0).doubleValue();
        // optional
        final String currencyIsoCode = intent.getStringExtra("st1");
        final String itemId = intent.getStringExtra("st2");
        final String eventStringValue3 = intent.getStringExtra("st3");
        // optional data
        final Bundle data = intent.getBundleExtra("data");

        mAnalytics.internal_trackRevenueInUsd(/* rawRevenue */ priceUsd,
                                              /* currencyIsoCode */ currencyIsoCode,
                                              /* itemId */ itemId,
                                              /* paymentProcessor */ eventStringValue3,
                                              /* eventProperties */ CollectionUtil.toMap(data));
    }

    @Override
    public void onReceive(EventBus eventBus, Intent intent) {
        final String action = intent.getAction();

        // equals is called on the constant, so a null action goes to the logging branch instead of
        // throwing.
        if (ACTION_LOG_EVENT.equals(action)) {
            logEvent(intent);
        } else if (ACTION_TRACK_REVENUE.equals(action)) {
            trackRevenue(intent);
        } else {
            mLog.i("ANALYTICS.BROADCAST.ERROR",
                    "m", "unsupported-action",
                    "v", action);
        }
    }
}
