package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * The performance object of a build with performance disabled, or a launch that is not sampled:
 * it samples nothing.
 */
public class GluPerformanceDummy implements IPerformance {
    @Override
    public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
    }

    @Override
    public void perfSampleEnd(String placement, Map<String, ?> userData) {
    }

    @Override
    public boolean perfSampleAction(String placement, int actionId) {
        return false;
    }

    /**
     * Every value is -1, as GluPerformance gives for an absent sample.
     */
    @Override
    public PerfMeasure perfGetValues() {
        PerfMeasure pm = new PerfMeasure();
        pm.averageFPS = -1;
        pm.lastFPS = -1;
        pm.minFPS = -1;
        pm.maxFPS = -1;
        pm.startMem = -1;
        pm.maxMem = -1;
        pm.currentMem = -1;
        pm.time = -1;
        return pm;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void internal_SetAnalytics(IAnalytics analytics) {
    }

    @Override
    public void internal_LogLaunchOverhead() {
    }
}
