package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * A bus of intents: subscribers receive the published intents that match their filters.
 */
public interface EventBus {
    void publish(Intent intent);

    void subscribe(UUID key, Subscriber subscriber, Iterable<IntentFilter> filters);

    void unsubscribe(UUID key);
}
