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
  private static final String ADVERTISING_ID_SERVICE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  /**
   * Any failure from binding or querying the service is swallowed, so callers get null instead of
   * an exception.
   */
  private static AnalyticsData.AdvertisingIdInfo getAdvertisingIDByBackupMethod(Context paramContext)
  {
    try
    {
      AnalyticsData.AdvertisingIdInfo localAdvertisingIdInfo = queryAdvertisingIDFromService(paramContext);
      return localAdvertisingIdInfo;
    }
    catch (Throwable localThrowable)
    {
    }
    return null;
  }

  public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(Context paramContext)
  {
    AnalyticsData.AdvertisingIdInfo localAdvertisingIdInfo = AnalyticsData.getAdvertisingIdInfo(paramContext);
    // The null check is needed separately because isAdvertisingIDEmpty returns false for null;
    // either a missing result or an empty id falls back to querying the service directly.
    if ((localAdvertisingIdInfo == null) || (isAdvertisingIDEmpty(localAdvertisingIdInfo)))
      localAdvertisingIdInfo = getAdvertisingIDByBackupMethod(paramContext);
    return localAdvertisingIdInfo;
  }

  private static boolean isAdvertisingIDEmpty(AnalyticsData.AdvertisingIdInfo paramAdvertisingIdInfo)
  {
    return (paramAdvertisingIdInfo != null) && (TextUtils.isEmpty(paramAdvertisingIdInfo.advertisingId));
  }

  // Binds the Play services advertising id service directly and queries it over the binder.
  private static AnalyticsData.AdvertisingIdInfo queryAdvertisingIDFromService(Context paramContext)
  {
    GoogleAdvertisingServiceConnection localGoogleAdvertisingServiceConnection = new GoogleAdvertisingServiceConnection();
    Intent localIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
    localIntent.setPackage("com.google.android.gms");
    boolean bound = false;
    try
    {
      // Flag 1 is Context.BIND_AUTO_CREATE. A false result or a throw means nothing was bound, so
      // there is nothing to unbind.
      bound = paramContext.bindService(localIntent, localGoogleAdvertisingServiceConnection, 1);
    }
    catch (Throwable localThrowable)
    {
    }
    if (!bound)
      return null;
    AnalyticsData.AdvertisingIdInfo localAdvertisingIdInfo;
    try
    {
      // This waits until onServiceConnected delivers the binder. That callback runs on the main
      // thread, so this method must be called from another thread.
      GoogleAdvertisingInfo localGoogleAdvertisingInfo = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.create(localGoogleAdvertisingServiceConnection.getBinder());
      // getEnabled is passed true as its argument.
      localAdvertisingIdInfo = new AnalyticsData.AdvertisingIdInfo(localGoogleAdvertisingInfo.getId(), localGoogleAdvertisingInfo.getEnabled(true));
    }
    catch (Throwable localThrowable)
    {
      // The service is unbound on both the failure path and the success path once binding has
      // succeeded.
      paramContext.unbindService(localGoogleAdvertisingServiceConnection);
      return null;
    }
    paramContext.unbindService(localGoogleAdvertisingServiceConnection);
    return localAdvertisingIdInfo;
  }

  private static class GoogleAdvertisingServiceConnection
    implements ServiceConnection
  {
    /**
     * The queue hands the binder from the connection callback to the thread blocked in getBinder.
     */
    private final BlockingQueue<IBinder> mBinderQueue = new LinkedBlockingQueue<>();
    boolean mConsumed = false;

    // Blocks until the service is connected; may only be called once.
    IBinder getBinder()
      throws InterruptedException
    {
      // The connection delivers one binder, so a second take would block forever; a repeat call
      // throws instead.
      if (this.mConsumed)
        throw new IllegalStateException();
      this.mConsumed = true;
      return this.mBinderQueue.take();
    }

    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      try
      {
        this.mBinderQueue.put(paramIBinder);
      }
      catch (Throwable localThrowable)
      {
      }
    }

    /**
     * A disconnect after the binder was taken is ignored, and later calls on the binder then fail
     * remotely.
     */
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
  }

  private static abstract interface GoogleAdvertisingInfo extends IInterface
  {
    public abstract boolean getEnabled(boolean paramBoolean)
      throws RemoteException;

    public abstract String getId()
      throws RemoteException;

    public static abstract class GoogleAdvertisingInfoBinder extends Binder
      implements GoogleAdvertisingIDUtil.GoogleAdvertisingInfo
    {
      public static GoogleAdvertisingInfo create(IBinder paramIBinder)
      {
        if (paramIBinder == null)
          return null;
        // An in-process service object is used directly; any other binder is wrapped in a proxy
        // that marshals each call.
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if ((localIInterface != null) && ((localIInterface instanceof GoogleAdvertisingInfo)))
          return (GoogleAdvertisingInfo)localIInterface;
        return new GoogleAdvertisingInfoImplementation(paramIBinder);
      }

      // Transaction 1 returns the id, transaction 2 the enabled flag.
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
      {
        switch (code)
        {
        case 1:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          String str = getId();
          reply.writeNoException();
          reply.writeString(str);
          return true;
        case 2:
          data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
          // Any nonzero int is read as true.
          boolean enabled = getEnabled(data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt(enabled ? 1 : 0);
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
        }
      }

      private static class GoogleAdvertisingInfoImplementation
        implements GoogleAdvertisingIDUtil.GoogleAdvertisingInfo
      {
        private final IBinder mBinder;

        GoogleAdvertisingInfoImplementation(IBinder paramIBinder)
        {
          this.mBinder = paramIBinder;
        }

        public IBinder asBinder()
        {
          return this.mBinder;
        }

        public boolean getEnabled(boolean paramBoolean)
          throws RemoteException
        {
          Parcel localParcel1 = Parcel.obtain();
          Parcel localParcel2 = Parcel.obtain();
          try
          {
            // The interface token must match the descriptor that the service enforces. Codes 1 and
            // 2 must match the codes handled in onTransact.
            localParcel1.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            int i = 0;
            if (paramBoolean)
              i = 1;
            localParcel1.writeInt(i);
            this.mBinder.transact(2, localParcel1, localParcel2, 0);
            // This rethrows an exception reported by the service before the result is read.
            localParcel2.readException();
            return localParcel2.readInt() != 0;
          }
          finally
          {
            // Both parcels come from the shared pool and go back to it even when transact throws.
            localParcel2.recycle();
            localParcel1.recycle();
          }
        }

        public String getId()
          throws RemoteException
        {
          Parcel localParcel1 = Parcel.obtain();
          Parcel localParcel2 = Parcel.obtain();
          try
          {
            localParcel1.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            this.mBinder.transact(1, localParcel1, localParcel2, 0);
            localParcel2.readException();
            String str = localParcel2.readString();
            return str;
          }
          finally
          {
            localParcel2.recycle();
            localParcel1.recycle();
          }
        }
      }
    }
  }
}
