/*
 * Called by an EventBus with each published intent matching its filters.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;

public interface Subscriber {
    void onReceive(EventBus eventBus, Intent intent);
}
