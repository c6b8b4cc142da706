package com.nordanix.plugins.gluanalytics.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The in-process bus over which the host app and the SDK talk. Each subscription gets a token of
 * its own; an event goes at once, on the publishing thread, to every handler subscribed to its
 * channel.
 */
public class GluEventBus {

    public interface IEventHandler {
        /**
         * token and id are the receiving subscription's own.
         */
        void handleEvent(GluEventBus bus, Object token, String id, Event event);
    }

    public static class Event {
        public final String channel;
        public final String action;
        public final Map<String, Object> data;

        public Event(String channel, String action, Object sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.data = data;
        }
    }

    /**
     * The scope of SDK-wide subscriptions.
     */
    public static final Object GLOBAL_TOKEN = new Object();
    public static final GluEventBus SHARED = new GluEventBus(true);
    /**
     * Takes every call and delivers nothing.
     */
    public static final GluEventBus DISCONNECTED = new GluEventBus(false);

    private static class Subscription {
        final String id;
        final List<String> channels;
        final IEventHandler handler;

        Subscription(String id, List<String> channels, IEventHandler handler) {
            this.id = id;
            this.channels = new ArrayList<String>(channels);
            this.handler = handler;
        }
    }

    private final boolean mConnected;
    private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();

    private GluEventBus(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns the new subscription, which is its token.
     */
    public Object subscribe(Object scope, String id, List<String> channels, IEventHandler handler) {
        final Subscription token = new Subscription(id, channels, handler);
        if (mConnected) {
            synchronized (mSubscriptions) {
                mSubscriptions.add(token);
            }
        }
        return token;
    }

    public void unsubscribe(Object token) {
        synchronized (mSubscriptions) {
            mSubscriptions.remove(token);
        }
    }

    /**
     * Delivers over a copy of the subscriptions, so a handler may unsubscribe while it handles.
     */
    public void publish(Object token, Event event) {
        final List<Subscription> subscriptions;
        synchronized (mSubscriptions) {
            subscriptions = new ArrayList<Subscription>(mSubscriptions);
        }
        for (Subscription subscription : subscriptions) {
            if (subscription.channels.contains(event.channel)) {
                subscription.handler.handleEvent(this, subscription, subscription.id, event);
            }
        }
    }
}
