/*
 * Passes intents between parts of one app through LocalBroadcastManager, behind the EventBus
 * interface, as a lazily created process-wide singleton. Each subscriber is registered under a
 * UUID. subscribe first drops any earlier registration for that key, then wraps the subscriber in
 * a receiver that holds it weakly and registers that receiver for every filter. The
 * key-to-receiver map is guarded by this object's lock, while the LocalBroadcastManager calls run
 * outside the lock. A receiver whose subscriber has been collected unregisters itself on its next
 * broadcast.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LocalBroadcastManagerEventBus
  implements EventBus
{
  /**
   * volatile lets the double-checked creation in getInstance publish a fully built instance to
   * other threads.
   */
  private static volatile EventBus sInstance;
  private final LocalBroadcastManager mLbm;
  private final Map<UUID, BroadcastReceiver> mReceivers;

  private LocalBroadcastManagerEventBus(Context context)
  {
    mLbm = LocalBroadcastManager.getInstance(context);
    mReceivers = new HashMap<UUID, BroadcastReceiver>();
  }

  public static EventBus getInstance(Context context)
  {
    Common.require(context != null, "context can't be null.");
    // Only the first call's context is used. Later calls return the same bus whatever context they
    // pass.
    if (sInstance == null)
    {
      synchronized (LocalBroadcastManagerEventBus.class)
      {
        if (sInstance == null)
          sInstance = new LocalBroadcastManagerEventBus(context);
      }
    }
    return sInstance;
  }

  public static boolean isSupported()
  {
    return true;
  }

  public void publish(Intent intent)
  {
    Common.require(intent != null, "intent can't be null.");
    mLbm.sendBroadcast(intent);
  }

  public void subscribe(UUID key, Subscriber subscriber, Iterable<IntentFilter> filters)
  {
    Common.require(key != null, "key can't be null.");
    Common.require(subscriber != null, "weakSubscriber can't be null.");
    Common.require(filters != null, "filters can't be null.");
    // A key maps to one receiver at a time, so subscribing again with the same key replaces the
    // old receiver rather than adding a second delivery.
    unsubscribe(key);
    SubscriberAdapter adapter = new SubscriberAdapter(key, subscriber);
    synchronized (this)
    {
      mReceivers.put(key, adapter);
    }
    // One receiver is registered for each filter. unregisterReceiver in unsubscribe removes it
    // from all of them at once.
    for (IntentFilter filter : filters)
      mLbm.registerReceiver(adapter, filter);
  }

  public void unsubscribe(UUID key)
  {
    Common.require(key != null, "key can't be null.");
    BroadcastReceiver receiver;
    synchronized (this)
    {
      receiver = mReceivers.remove(key);
    }
    // An unknown key does nothing.
    if (receiver != null)
      mLbm.unregisterReceiver(receiver);
  }

  // Holds the subscriber weakly and unsubscribes once it has been collected.
  private class SubscriberAdapter extends BroadcastReceiver
  {
    private final UUID mKey;
    private final Reference<Subscriber> mSubscriber;

    public SubscriberAdapter(UUID key, Subscriber subscriber)
    {
      mKey = key;
      mSubscriber = new WeakReference<Subscriber>(subscriber);
    }

    public void onReceive(Context context, Intent intent)
    {
      // The bus does not keep the subscriber alive, so callers must hold their own reference for
      // as long as they want events.
      Subscriber subscriber = mSubscriber.get();
      if (subscriber != null)
      {
        subscriber.onReceive(LocalBroadcastManagerEventBus.this, intent);
        return;
      }
      LocalBroadcastManagerEventBus.this.unsubscribe(mKey);
    }
  }
}
