/*
 * Shared helpers: turning checked exceptions into unchecked ones, posting work to the main thread
 * through one Handler, starting background Loopers, checking arguments and handling small values.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class Common {

	/**
	 * Bound to the main Looper when the class loads, so runnables posted from any thread run on
	 * the main thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static <T> T call(Callable<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw propagate(e);
		}
	}

	public static Looper createLooper() {
		return createLooper("looper");
	}

	/**
	 * getLooper waits until the new thread has prepared its Looper. The thread keeps running until
	 * the caller quits that Looper.
	 */
	public static Looper createLooper(String name) {
		HandlerThread t = new HandlerThread(name);
		t.start();
		return t.getLooper();
	}

	public static String emptyToNull(String v) {
		return (v != null && v.length() <= 0) ? null : v;
	}

	public static <T> T or(T t1, T t2) {
		return (t1 == null) ? t2 : t1;
	}

	@SuppressWarnings("deprecation")
	public static long packageVersionCode(Context context) {
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// should not reach here!
			throw new RuntimeException(e);
		}

		if (Build.VERSION.SDK_INT >= 28) {
			return packageInfo.getLongVersionCode();
		} else {
			return packageInfo.versionCode;
		}
	}

	/**
	 * Covers start up to but not including end, with two lowercase hex digits per byte, so the
	 * bytes 0x0a and 0xff give "0aff".
	 */
	public static String printBytes(byte[] buffer, int start, int end) {
		StringBuilder sb = new StringBuilder();

		while (start < end) {
			sb.append(String.format("%02x", buffer[start]));
			++start;
		}

		return sb.toString();
	}

	/**
	 * Never returns. The return type only lets callers write throw propagate(e), so the compiler
	 * sees that branch end.
	 */
	public static RuntimeException propagate(Throwable t) {
		if (t instanceof Error) {
			throw (Error)t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException)t;
		} else {
			throw new RuntimeException(t);
		}
	}

	public static void require(boolean valid) {
		require(valid, null);
	}

	public static void require(boolean valid, String message) {
		if (!valid) {
			throw (null != message) ? new IllegalArgumentException(message) : new IllegalArgumentException();
		}
	}

	public static void runOnUIThread(Runnable r) {
		require(r != null, "runnable == null");

		// post returns false when the main Looper is quitting.
		if (!mainHandler.post(r)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}

	public static void runOnUIThreadDelayed(Runnable r, long delay) {
		require(r != null, "runnable == null");

		if (!mainHandler.postDelayed(r, delay)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}

	/**
	 * Follows the cause chain and returns the first UnknownHostException, or null if there is
	 * none.
	 */
	public static UnknownHostException unknownHostCause(Throwable t) {
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return (UnknownHostException)t;
			}

			t = t.getCause();
		}

		return null;
	}
}
