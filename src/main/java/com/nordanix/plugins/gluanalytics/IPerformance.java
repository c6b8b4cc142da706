/*
 * GluAnalytics forwards lifecycle and sampling calls here. At init it passes itself through
 * internal_SetAnalytics just before calling internal_LogLaunchOverhead.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * Performance sampling as GluAnalytics drives it.
 */
public interface IPerformance {
    void perfSampleStart(String placement, int type, Map<String, ?> userData);

    void perfSampleEnd(String placement, Map<String, ?> userData);

    boolean perfSampleAction(String placement, int actionId);

    PerfMeasure perfGetValues();

    void onPause();

    void onResume();

    void destroy();

    void internal_SetAnalytics(IAnalytics analytics);

    void internal_LogLaunchOverhead();
}
