/*
 * Replaces ActivityManager.getProcessMemoryInfo under Robolectric with a fixed answer, returning
 * one filled-in MemoryInfo for each requested pid instead of null.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's memory answer, which Robolectric leaves null: every process uses 200 MB of PSS.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        final Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Debug.MemoryInfo counts PSS in kilobytes, so 200 * 1024 kB is the 200 MB the class
            // comment promises.
            infos[i].dalvikPss = 200 * 1024;
        }
        return infos;
    }
}
