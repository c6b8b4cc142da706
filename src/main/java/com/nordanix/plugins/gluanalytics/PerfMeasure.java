package com.nordanix.plugins.gluanalytics;

/**
 * The values of the APP_PERFORMANCE sample; -1 where there is no value.
 */
public class PerfMeasure {
    public double averageFPS;
    public double lastFPS;
    public double minFPS;
    public double maxFPS;
    public double startMem;
    public double maxMem;
    public double currentMem;
    public double time;
}
