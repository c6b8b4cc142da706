/*
 * Waits for a one-time SDK configuration on an event bus and hands it to an init callback exactly
 * once. subscribe registers the handler on the SDK channel. requestConfig publishes a request
 * carrying the default config and can schedule a timeout fallback. The first "reconfigure" event,
 * or the timeout, calls the callback through initOnce. A flag guarded by the instance lock makes
 * sure later arrivals do nothing.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler
{
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String ID_HANDLER = "@csdk.gluAnalytics.configGetter";

    private final GluEventBus mEventBus;
    private final IAction2<String, String> mInitFn;
    /**
     * Token returned by the bus at subscription; publishing and onDestroy both use it.
     */
    private Object mToken;
    /**
     * Set by the first initOnce call and never cleared.
     */
    private boolean mInitialized;
    private final String mDefaultConfig;

    private ConfigGetterEventHandler(GluEventBus eventBus,
                                     IAction2<String, String> initFn,
                                     String defaultConfig)
    {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    /**
     * Tests and sets the flag under the lock, but calls the callback outside it. If a reconfigure
     * event and the timeout race, only the first one reaches mInitFn.
     */
    private void initOnce(String jsonConfig, String source)
    {
        boolean initialized;
        synchronized (this)
        {
            initialized = mInitialized;
            mInitialized = true;
        }
        if (!initialized)
        {
            mInitFn.apply(jsonConfig, source);
        }
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus,
                                                     Object subscriber,
                                                     IAction2<String, String> initFn,
                                                     String defaultConfig)
    {
        ConfigGetterEventHandler ret = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        ret.mToken = eventBus.subscribe(subscriber,
                                        ID_HANDLER,
                                        Collections.singletonList(CHANNEL_SDK),
                                        ret);
        return ret;
    }

    @Override
    public void handleEvent(GluEventBus eventBus,
                            Object subscriber,
                            String id,
                            GluEventBus.Event evt)
    {
        // Other actions or channels are ignored and leave the subscription in place.
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) &&
            TextUtils.equals(evt.action, "reconfigure"))
        {
            // The event data carries the following fields:
            // data.get("jsonConfig") <- jsonConfig string
            // data.get("source") <- source of the config

            String jsonConfig = ConfigUtil.getString(evt.data, "jsonConfig");
            String source;
            // An empty or absent jsonConfig falls back to the default config with source "app", so
            // init still happens.
            if (!TextUtils.isEmpty(jsonConfig))
            {
                source = ConfigUtil.getString(evt.data, "source");
            }
            else
            {
                jsonConfig = mDefaultConfig;
                source = "app";
            }
            initOnce(jsonConfig, source);
            // After the first reconfigure, the subscriber is removed from the bus.
            eventBus.unsubscribe(subscriber);
        }
    }

    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    public void requestConfig(long delay)
    {
        Map props = Collections.singletonMap("jsonConfig", mDefaultConfig);
        // The request goes out on the channel name plus ".evt" with action "configRequested",
        // carrying the default config as jsonConfig.
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK + ".evt", "configRequested", null, props);
        mEventBus.publish(mToken, evt);

        // A delay of 0 or less schedules no fallback, so init then waits on a reconfigure event.
        if (delay > 0)
        {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // If a reconfigure came first, initOnce does nothing here; either way the bus
                    // subscription is then released.
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, delay);
        }
    }
}
