/*
 * Collects device, locale, package and build facts into a map for analytics. It also offers
 * separate lookups for the advertising id, the Android ID and the boot time. buildDefault
 * assembles the map, picks the ABI list by API level and strips null values before returning it.
 * The lookups log a failure and return null instead of throwing.
 */
package com.nordanix.plugins.gluanalytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {

    /**
     * buildDefault fills only part of these keys.
     */
    public static final String S_APPLICATION_VERSION = "applicationVersion";
    public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";
    public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";
    public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";
    public static final String S_CARRIER_NAME = "carrierName";
    public static final String S_OS_VERSION = "osVersion";
    public static final String S_DEVICE_MODEL = "deviceModel";
    public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String S_DEVICE_NAME = "deviceName";
    public static final String S_PRE_INIT_TIME = "preInitTime";
    public static final String S_SDK_VERSION = "sdkVersion";
    public static final String S_LONG_SDK_VERSION = "longSdkVersion";
    public static final String S_UNITY_VERSION = "unityVer";
    public static final String S_USER_ID = "userIdentifier";
    public static final String S_SUPPORTED_ABIS = "supportedABIs";
    public static final String S_DEVICE_TIER = "deviceTier";
    public static final String S_CPU_CORE_COUNT = "cpuCoreCount";
    public static final String S_GPU_VENDOR = "gpuDeviceVendor";
    public static final String S_GPU_RENDERER = "gpuDeviceName";
    public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";

	/**
	 * Immutable pair returned by getAdvertisingIdInfo.
	 */
	public static class AdvertisingIdInfo {
		public final String advertisingId;
		public final boolean adTrackingLimited;

		public AdvertisingIdInfo(final String advertisingId, final boolean adTrackingLimited) {
			this.advertisingId = advertisingId;
			this.adTrackingLimited = adTrackingLimited;
		}
	}

	private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    /**
     * The private constructor means only the static members are used.
     */
    private AnalyticsData() {}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static List<String> abis21() {
        // SUPPORTED_ABIS lists ABIs in the device's preference order. A null array becomes an
        // empty list, and the list from Arrays.asList cannot change size.
        String[] ABIs = Build.SUPPORTED_ABIS;
        if (ABIs == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(ABIs);
	}

    @SuppressWarnings("deprecation")
    private static List<String> abis4() {
        // At most two ABIs are read here. Null entries are skipped, so the list holds zero to two
        // items.
        List<String> abis = new ArrayList<String>();
        String cpuAbi = Build.CPU_ABI;
        if (cpuAbi != null) {
            abis.add(cpuAbi);
        }
        String cpuAbi2 = Build.CPU_ABI2;
        if (cpuAbi2 != null) {
            abis.add(cpuAbi2);
        }
        return abis;
	}

	public static Map<String, Object> buildDefault(Context context) {
		Map<String, Object> map = CollectionUtil.createMap();
        // If getPackageInfo throws, the version code is skipped as well, because both puts share
        // this try. The rest of the map is still built.
        try {
            map.put(S_APPLICATION_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            map.put(S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
			sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no package version", "e", e);
        }
        map.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        map.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The carrier name is added only when the telephony service exists.
		if (telephonyManager != null) {
			map.put(S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());
		}

		map.put(S_OS_VERSION, Build.VERSION.RELEASE);
        map.put(S_DEVICE_MODEL, Build.MODEL);
        map.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        map.put(S_DEVICE_NAME, Build.PRODUCT);
        map.put(S_LONG_SDK_VERSION, BuildConfig.VERSION_NAME);
        // Keeps the leading run of digits and dots: "4.2.1-beta" gives "4.2.1". A name that starts
        // with a letter has no match, so the sdkVersion key is left out.
        Matcher m = Pattern.compile("^[\\d\\.]+").matcher(BuildConfig.VERSION_NAME);
        if (m.find()) {
            map.put(S_SDK_VERSION, m.group());
        }

        // API 21 (Lollipop) and later read SUPPORTED_ABIS; older releases fall back to CPU_ABI and
        // CPU_ABI2.
        map.put(S_SUPPORTED_ABIS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? abis21() : abis4());
        // Any Build field or version name that is null is dropped here, while empty strings are
        // kept.
        return cleanEmpty(map);
	}

    /**
     * Copies the non-null entries into a new map from CollectionUtil.createMap and leaves the
     * input unchanged.
     */
    private static Map<String, Object> cleanEmpty(Map<String, Object> map) {
        Map<String, Object> cleanMap = CollectionUtil.createMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                cleanMap.put(entry.getKey(), entry.getValue());
            }
        }
        return cleanMap;
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (!hasGooglePlayServices()) {
            return null;
        }
        try {
            // The Play services lookup is timed in nanoseconds and logged. AdvertisingIdClient
            // blocks and throws if it is called on the main thread; that exception, like any
            // other, ends in the catch below with a null result.
            long startTime = System.nanoTime();
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            long elapsed = System.nanoTime() - startTime;
            sLog.i("getAdvertisingIdInfo.timer", "delta", elapsed);
            String advertisingId = info.getId();
            boolean limitTracking = info.isLimitAdTrackingEnabled();
            return new AdvertisingIdInfo(advertisingId, limitTracking);
        } catch (Exception e) {
            sLog.i("getAdvertisingIdInfo.exception", "e", e);
            return null;
        }
    }

    private static boolean hasGooglePlayServices() {
        return true;
    }

    public static String getAndroidId(Context context) {
        // Any failure reading the setting is logged and yields null.
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                                             Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
			sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
        }
        return null;
    }

	/**
	 * times needs at least two slots. It receives wall-clock seconds in [0] and seconds since
	 * boot, including deep sleep, in [1]. With 2,000,000 and 3,600 the result is 1,996,400. Both
	 * divisions truncate, so the boot time can be off by about a second.
	 */
	public static long getDeviceBootTimeSec(Long[] times) {
		times[0] = System.currentTimeMillis() / 1000L;
		times[1] = SystemClock.elapsedRealtime() / 1000L;
		// calculate when the device was booted
		return (times[0] - times[1]);
	}
}
