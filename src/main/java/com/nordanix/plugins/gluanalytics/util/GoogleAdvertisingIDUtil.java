/*
 * Obtains the device advertising id and its enabled flag, first from AnalyticsData and then, when
 * that gives null or an empty id, by binding the advertising id service itself. The fallback binds
 * with an intent aimed at the com.google.android.gms package. It then waits on a queue that the
 * connection callback fills with the binder, and wraps that binder in a proxy that sends
 * transaction 1 for the id and transaction 2 for the flag. Finally it unbinds. Any failure on the
 * fallback path is swallowed and becomes a null result.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.AnalyticsData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GoogleAdvertisingIDUtil
{
  /**
   * Interface descriptor used in three places: as the token on each outgoing parcel, in
   * enforceInterface checks on incoming ones, and as the key when looking up a same-process
   * implementation.
   */
  private static final String ADVERTISING_ID_SERVICE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  private static AnalyticsData.AdvertisingIdInfo getAdvertisingIDByBackupMethod(Context context)
  {
    try
    {
      // Any Throwable from the direct query becomes null here, including an interrupt while
      // waiting for the binder.
      return queryAdvertisingIDFromService(context);
    }
    catch (Throwable ignored)
    {
    }
    return null;
  }

  public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(Context context)
  {
    AnalyticsData.AdvertisingIdInfo info = AnalyticsData.getAdvertisingIdInfo(context);
    // The fallback runs when the first source returns null or an info whose id is null or empty.
    // An info with a non-empty id is returned as is, whatever its enabled flag.
    if ((info == null) || (isAdvertisingIDEmpty(info)))
      info = getAdvertisingIDByBackupMethod(context);
    return info;
  }

  private static boolean isAdvertisingIDEmpty(AnalyticsData.AdvertisingIdInfo info)
  {
    // Returns false for a null info, which is why getAdvertisingIdInfo tests for null separately.
    return (info != null) && (TextUtils.isEmpty(info.advertisingId));
  }

  // Binds the Play services advertising id service directly and queries it over the binder.
  private static AnalyticsData.AdvertisingIdInfo queryAdvertisingIDFromService(Context context)
  {
    GoogleAdvertisingServiceConnection connection = new GoogleAdvertisingServiceConnection();
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    boolean bound = false;
    try
    {
      // A false result or a throw means nothing was bound, so there is nothing to unbind.
      bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
    catch (Throwable ignored)
    {
    }
    // Returning here matters because getBinder blocks until onServiceConnected supplies a binder.
    if (!bound)
      return null;
    AnalyticsData.AdvertisingIdInfo info;
    try
    {
      // getBinder blocks until onServiceConnected runs. create returns null for a null binder, in
      // which case the next line throws and the catch below turns that into a null result.
      GoogleAdvertisingInfo advertisingInfo = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.create(connection.getBinder());
      // getEnabled(true) passes true as the default value. Both calls are binder transactions and
      // may throw RemoteException.
      info = new AnalyticsData.AdvertisingIdInfo(advertisingInfo.getId(), advertisingInfo.getEnabled(true));
    }
    catch (Throwable ignored)
    {
      // The binding is released on the failure path as well as after the values have been copied
      // on success.
      context.unbindService(connection);
      return null;
    }
    context.unbindService(connection);
    return info;
  }

  /**
   * Hands the binder from the callback to the thread waiting in getBinder through a blocking
   * queue.
   */
  private static class GoogleAdvertisingServiceConnection
    implements ServiceConnection
  {
    private final BlockingQueue<IBinder> mBinderQueue = new LinkedBlockingQueue<>();
    /**
     * Set by the first getBinder call. A second call throws IllegalStateException, so each
     * connection gives up its binder once.
     */
    boolean mConsumed = false;

    // Blocks until the service is connected; may only be called once.
    IBinder getBinder()
      throws InterruptedException
    {
      if (mConsumed)
        throw new IllegalStateException();
      mConsumed = true;
      return mBinderQueue.take();
    }

    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      try
      {
        // put on this unbounded queue returns at once and wakes the thread blocked in take.
        mBinderQueue.put(binder);
      }
      catch (Throwable ignored)
      {
      }
    }

    public void onServiceDisconnected(ComponentName name)
    {
    }
  }

  /**
   * Client-side view of the remote service: one call for the id and one for the enabled flag.
   */
  private interface GoogleAdvertisingInfo extends IInterface
  {
    boolean getEnabled(boolean defaultValue)
      throws RemoteException;

    String getId()
      throws RemoteException;

    public static abstract class GoogleAdvertisingInfoBinder extends Binder
      implements GoogleAdvertisingInfo
    {
      public static GoogleAdvertisingInfo create(IBinder binder)
      {
        if (binder == null)
          return null;
        // A binder living in this process may already implement the interface, in which case it is
        // used directly. Otherwise, calls go through the parcel-based proxy below.
        IInterface localInterface = binder.queryLocalInterface(ADVERTISING_ID_SERVICE_NAME);
        if (localInterface instanceof GoogleAdvertisingInfo)
          return (GoogleAdvertisingInfo)localInterface;
        return new GoogleAdvertisingInfoImplementation(binder);
      }

      // Transaction 1 returns the id, transaction 2 the enabled flag.
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
      {
        switch (code)
        {
        case 1:
          data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
          String id = getId();
          reply.writeNoException();
          reply.writeString(id);
          return true;
        case 2:
          data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
          // The caller's default arrives as an int, with nonzero meaning true, matching what the
          // proxy writes in getEnabled.
          boolean enabled = getEnabled(data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt(enabled ? 1 : 0);
          return true;
        default:
          // Unknown codes get Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }

      private static class GoogleAdvertisingInfoImplementation
        implements GoogleAdvertisingInfo
      {
        private final IBinder mBinder;

        GoogleAdvertisingInfoImplementation(IBinder binder)
        {
          mBinder = binder;
        }

        public IBinder asBinder()
        {
          return mBinder;
        }

        public boolean getEnabled(boolean defaultValue)
          throws RemoteException
        {
          // Both parcels come from the platform pool. They are recycled in finally, whether the
          // call succeeds or throws.
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
            data.writeInt(defaultValue ? 1 : 0);
            mBinder.transact(2, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply, before the
            // result is read.
            reply.readException();
            return reply.readInt() != 0;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }

        public String getId()
          throws RemoteException
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
            mBinder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
      }
    }
  }
}
