/*
 * Keeps lifetime counters in SharedPreferences: the first-run timestamp, the total run count, a
 * run count per app version, the total foreground seconds, and the lifetime revenue in cents. Only
 * init, onResume, onPause and internal_trackRevenueInUsd change state. The other interface methods
 * do nothing or return fixed values. init records the install, bumps the run counts and starts the
 * session clock. Each onPause adds the seconds elapsed since the latest onResume. Every update
 * reads a value, writes value plus delta, and commits with apply.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.Map;

public class SharedPreferencesAnalytics implements IAnalytics
{
    private final YLogger mLog = YLogger.create(getClass());
    private final SharedPreferences mPreferences;
    private final long mVersionCode;
    /**
     * Session start in epoch seconds, set by onResume and read by onPause.
     */
    private long mStartTime;

    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * Prefix for per-version keys: version code 42 gives the key "run-count-42".
     */
    private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";

    public SharedPreferencesAnalytics(Context context, SharedPreferences sharedPreferences)
    {
        mPreferences = sharedPreferences;
        mVersionCode = Common.packageVersionCode(context);
    }

    /**
     * Bumps both counters in one editor, so they are written together. Absent keys start from 0,
     * so the first run stores 1.
     */
    private void incrementRunCounts(long appVersionCode)
    {
        int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
        int runCountVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + appVersionCode, 0);
        mPreferences.edit()
                    .putInt(PROP_RUN_COUNT, runCount + 1)
                    .putInt(PROP_RUN_COUNT_VERSION_X + appVersionCode, runCountVersion + 1)
                    .apply();
    }

    private void incrementSessionDuration(long secondsElapsed)
    {
        long total = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);
        mPreferences.edit()
                    .putLong(PROP_TOTAL_SESSION_DURATION, total + secondsElapsed)
                    .apply();
    }

    /**
     * Epoch time in whole seconds; all stored times and durations use this unit.
     */
    private static long timestamp()
    {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A stored 0 means no install time was recorded yet, so only the first init writes one; later
     * calls keep the original.
     */
    private void trackInstall()
    {
        long timestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
        if (timestamp == 0)
        {
            timestamp = timestamp();
            mLog.i("LIFECYCLE.INSTALL.TIMESTAMP", "v", timestamp);
            mPreferences.edit()
                        .putLong(PROP_INSTALL_TIMESTAMP, timestamp)
                        .apply();
        }
    }

    ////////////////////////////////////////////////////////////////
    // IAnalytics
    ////////////////////////////////////////////////////////////////

    @Override
    public void internal_perfEvent(String eventCategory,
                                   String eventTag1,
                                   String category,
                                   String categoryTag,
                                   String eventTag2,
                                   Map<String,Object> params)
    {
    }

    @Override
    public PerfMeasure perfGetValues() {
        // Returns a fresh PerfMeasure, since no perf data is kept here.
        return new PerfMeasure();
    }

    @Override
    public boolean perfSampleAction(String perfTag, int sampleRate)
    {
        // Always false, so no perf sample is ever taken by this implementation.
        return false;
    }

    @Override
    public void perfSampleEnd(String perfTag, Map<String, ?> metricValues)
    {
    }

    @Override
    public void perfSampleStart(String perfTag, int sampleRate, Map<String, ?> metricValues)
    {
    }

    @Override
    public void internal_trackRevenueInUsd(double usdPrice,
                                           String productId,
                                           String productCategory,
                                           String paymentMethod,
                                           Map<String, ?> attributes)
    {
        // Converted to cents and summed as a long; e.g. two purchases of 0.99 add 99 each, giving
        // 198.
        long cents = Conversion.usdToCents(usdPrice);
        long lifetimeCents = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
        mPreferences.edit()
                    .putLong(PROP_LIFETIME_VALUE_CENTS, lifetimeCents + cents)
                    .apply();
    }

    @Override
    public GeoLocation getGeoLocation()
    {
        return null;
    }

    @Override
    public void setEATargetedMarketing(boolean enabled)
    {
    }

    @Override
    public void internal_updatePSValue(String userId,
                                       boolean isDps,
                                       String field,
                                       String mapKey,
                                       String type,
                                       String value,
                                       String agg,
                                       String requestId)
    {
    }

    @Override
    public void internal_logEvent(String eventId,
                                  String eventTag,
                                  String areaTag,
                                  String categoryTag,
                                  Long facets,
                                  Long level,
                                  Map<String, ?> eventValues)
    {
    }

    @Override
    public void logEvent(String eventId,
                         String eventTag,
                         String areaTag,
                         String categoryTag,
                         Long facets,
                         Long level,
                         Map<String, ?> eventValues)
    {
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> params)
    {
    }

    @Override
    public void internal_logEvent_adImpression(String productId,
                                               String adNetwork,
                                               String adPlacement,
                                               String adFormat,
                                               BigDecimal eCPMUSD,
                                               Long absoluteLevel,
                                               Map<String, ?> productAttributes)
    {
    }

    @Override
    public void internal_setRevID(String revId,
                                  String platform,
                                  boolean synced)
    {
    }

    @Override
    public void internal_pinpointAttribute(String eventId,
                                           String label,
                                           String category,
                                           Map<String,Object> params)
    {
    }

    @Override
    public void onPause()
    {
        // Resume at 1000 and pause at 1090 adds 90. If the clock went backwards, the negative gap
        // is clamped to 0.
        incrementSessionDuration(Math.max(0, timestamp() - mStartTime));
    }

    @Override
    public void onResume()
    {
        // Each resume resets the start, so the time between a pause and the next resume is not
        // counted.
        mStartTime = timestamp();
    }

    @Override
    public void setUserIdentifier(String userId)
    {
    }

    @Override
    public void init(IAnalyticsCallback callback)
    {
        // Install is tracked before the run counts. The final onResume starts timing the first
        // session, since init itself stands in for the first resume.
        trackInstall();
        incrementRunCounts(mVersionCode);
        onResume();
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties)
    {
    }

    @Override
    public Map<String, Object> getCustomProperties()
    {
        return null;
    }

    @Override
    public void userAgedUp()
    {
    }

    @Override
    public void shortcircuitEATargetedMarketingOff()
    {
    }

    @Override
    public void destroy()
    {
    }
}
