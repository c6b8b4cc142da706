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
  private static volatile EventBus sInstance;
  private final LocalBroadcastManager mLbm;
  private final Map<UUID, BroadcastReceiver> mReceivers;

  private LocalBroadcastManagerEventBus(Context paramContext)
  {
    // mLbm is fixed by the first context passed in.
    this.mLbm = LocalBroadcastManager.getInstance(paramContext);
    this.mReceivers = new HashMap();
  }

  public static EventBus getInstance(Context paramContext)
  {
    Common.require(paramContext != null, "context can't be null.");
    // This is double-checked locking on a volatile field. The first caller's context wins, and
    // later contexts are ignored.
    if (sInstance == null)
    {
      synchronized (LocalBroadcastManagerEventBus.class)
      {
        if (sInstance == null)
          sInstance = new LocalBroadcastManagerEventBus(paramContext);
      }
    }
    return sInstance;
  }

  public static boolean isSupported()
  {
    return true;
  }

  public void publish(Intent paramIntent)
  {
    Common.require(paramIntent != null, "intent can't be null.");
    this.mLbm.sendBroadcast(paramIntent);
  }

  public void subscribe(UUID paramUUID, Subscriber paramSubscriber, Iterable<IntentFilter> paramIterable)
  {
    Common.require(paramUUID != null, "key can't be null.");
    Common.require(paramSubscriber != null, "weakSubscriber can't be null.");
    Common.require(paramIterable != null, "filters can't be null.");
    // Subscribing again under the same key removes the old receiver first, so one key never holds
    // two receivers.
    unsubscribe(paramUUID);
    SubscriberAdapter localSubscriberAdapter = new SubscriberAdapter(paramUUID, paramSubscriber);
    synchronized (this)
    {
      this.mReceivers.put(paramUUID, localSubscriberAdapter);
    }
    for (IntentFilter localIntentFilter : paramIterable)
      this.mLbm.registerReceiver(localSubscriberAdapter, localIntentFilter);
  }

  public void unsubscribe(UUID paramUUID)
  {
    Common.require(paramUUID != null, "key can't be null.");
    BroadcastReceiver localBroadcastReceiver;
    synchronized (this)
    {
      localBroadcastReceiver = this.mReceivers.remove(paramUUID);
    }
    // Unregistering happens outside the lock, after the map entry is gone.
    if (localBroadcastReceiver != null)
      this.mLbm.unregisterReceiver(localBroadcastReceiver);
  }

  // Holds the subscriber weakly and unsubscribes once it has been collected.
  private class SubscriberAdapter extends BroadcastReceiver
  {
    private final UUID mKey;
    private final Reference<Subscriber> mSubscriber;

    public SubscriberAdapter(UUID paramUUID, Subscriber paramSubscriber)
    {
      this.mKey = paramUUID;
      // The bus never keeps the subscriber alive, so the caller must hold a strong reference or
      // deliveries stop.
      this.mSubscriber = new WeakReference(paramSubscriber);
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
      Subscriber localSubscriber = this.mSubscriber.get();
      if (localSubscriber != null)
      {
        localSubscriber.onReceive(LocalBroadcastManagerEventBus.this, paramIntent);
        return;
      }
      // A collected subscriber stays registered until the next matching broadcast arrives here.
      LocalBroadcastManagerEventBus.this.unsubscribe(this.mKey);
    }
  }
}
