/*
 * An EventBus whose publish, subscribe and unsubscribe each return at once with no effect, so a
 * subscriber never receives an intent.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * A bus that takes every call and delivers nothing.
 */
public class DummyEventBus implements EventBus {
    /**
     * The only instance, since the constructor is private.
     */
    public static final EventBus INSTANCE = new DummyEventBus();

    private DummyEventBus() {}

    @Override
    public void publish(Intent intent) {
    }

    @Override
    public void subscribe(UUID key, Subscriber subscriber, Iterable<IntentFilter> filters) {
    }

    @Override
    public void unsubscribe(UUID key) {
    }
}
