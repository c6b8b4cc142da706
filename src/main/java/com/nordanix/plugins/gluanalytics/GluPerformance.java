/*
 * Measures named placements for elapsed time, process memory and frame rate, and reports each
 * finished one through mAnalytics.internal_perfEvent, so internal_SetAnalytics must come before
 * any report. FrameTask, a Choreographer callback, counts frames and recomputes mLatestFPS;
 * SampleTask runs on a one-thread scheduled executor every mSampleInterval seconds and adds the
 * current memory and capped FPS to every unpaused sample in mPerfSamples, which is guarded by
 * lock. perfSampleStart adds a sample and perfSampleEnd removes and reports it. The constructor
 * starts an APP_PERFORMANCE sample that onPause ends and onResume restarts.
 */
package com.nordanix.plugins.gluanalytics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.view.Choreographer;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluPerformance implements IPerformance {
private IAnalytics mAnalytics;
private final Object lock = new Object();
private final YLogger mLog = YLogger.create(getClass());
final String LOG_NAME_PERFORMANCE = "PERFORMANCE";
final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
final String APP_PERFORMANCE = "APP_PERFORMANCE";

/**
 * In seconds: the executor period is this times 1000 ms, and doFrame recomputes FPS once at least
 * this many seconds of frames have passed.
 */
private double mSampleInterval;
private double mTargetFrameRate;

private ActivityManager mActivityManager;
private ScheduledThreadPoolExecutor mExecutor;

/**
 * Uptime in ms stored by perfSampleLogLaunchOverhead, which can run before any instance exists; 0
 * means it was never called.
 */
private static long preSDKLoadStartTimeStamp ;

PerfSample mPreInitSample;
private HashMap<String, PerfSample> mPerfSamples;
/**
 * Written by doFrame and read by SampleTask; it starts at the target rate, so ticks before the
 * first FPS computation record the target.
 */
private double mLatestFPS;
private int mFrameCount ;
private long mLastFrameTime;
private boolean mDevBuild ;
private boolean mIsFirstLaunch;
private boolean mHasVersionChanged;
/**
 * True while APP_PERFORMANCE is being measured: cleared by onPause and destroy, set again by
 * onResume; SampleTask does nothing while it is false.
 */
private boolean mRunning;

private FrameTask mFrameTask;

// 单个测量数据的结构
// type 位标志：1 = 耗时，2 = 内存，4 = FPS
private class PerfSample{
	String 		    placement 		;
	int 		    type 			;
	Map<String, ?> 	userData 		;
	double			pausedTimeTotal ;
	double 			maxMemory			;			// 最大内存
	double		    totalMemory			;			// 累计内存
	double 			startMemory			;			// 起始内存
	double 			endMemory			;			// 末尾内存
	double 			minFPS				;			// 最低帧率
	double 			maxFPS				;			// 最高帧率
	double 			totalFPS			;			// 累计帧率
	double 			lastFPS				;			// 最后一次帧率（根据时间换算出来的）
	double  		startTimeStamp		;			// 起始时间戳
	double 			startPausedTimeStamp;			// pause start
	long 			sampleCount			;			// 采样次数
	boolean			isPaused      		;			// 中途暂停
	boolean		 	isSuspended			;			// 是否被暂停
	/**
	 * Launch duration in ms; when above zero, flush reports it as time_ms in place of the measured
	 * elapsed time.
	 */
	double 			preInitTime 		;
}

public GluPerformance ( Context appContext, double sampleInterval, double targetFrameRate, boolean isDebuggable, double launchExtHandling, boolean isFirstLaunch, boolean hasVersionChanged ) {
	mSampleInterval 	= sampleInterval;
	mTargetFrameRate 	= targetFrameRate;
	mPerfSamples 		= new HashMap<String, PerfSample>();
	mDevBuild 			= isDebuggable;
	mIsFirstLaunch 		= isFirstLaunch;
	mHasVersionChanged 	= hasVersionChanged;

	mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

	// FPS: 初始化
	mFrameCount 		= 0 ;
	mLastFrameTime 		= 0 ;
	mLatestFPS			= targetFrameRate;
	mFrameTask			= new FrameTask();

	// 采样任务
	mExecutor   = new ScheduledThreadPoolExecutor(1);
	// The cast truncates, so mSampleInterval must be at least 0.001 s: 0.0005 gives a 0 ms period,
	// which scheduleAtFixedRate rejects with IllegalArgumentException.
	mExecutor.scheduleAtFixedRate(new SampleTask(), 0, (long)(mSampleInterval * 1000), TimeUnit.MILLISECONDS);
	mRunning    = true;

	// 启动（预启动）耗时
	mPreInitSample = null;
	logPreBootSample( launchExtHandling );

	// 7 = 耗时 | 内存 | FPS
	perfSampleStart( APP_PERFORMANCE, 7, null);
}

/**
 * Reports pf from a copy of its userData, leaving the stored map unchanged. Memory uses sampled
 * values after at least one tick; with none, dev builds estimate from the ends, e.g. start 100 MB
 * and end 140 MB give max_mem 140 and avg_mem 120, and release builds add no memory keys.
 */
private void flush(PerfSample pf) {
	if (null == pf) return;
	Map<String, Object> userData = pf.userData == null ? new HashMap<String, Object>() : new HashMap<String, Object>(pf.userData);
	if (mIsFirstLaunch) {
		userData.put("isFirstLaunch", "true");
	}
	if (mHasVersionChanged) {
		userData.put("wasVersionUpdated", "true");
	}
	if (( pf.type & 2 ) != 0 ) {
		if ( mDevBuild ) {
			userData.put("start_mem", pf.startMemory);
			userData.put("end_mem", pf.endMemory);
		}
		// 如果已经完成采样，那么取平均值；否则，平均值就=起始值和结束值的平均值
		if ( 0 != pf.sampleCount ) {
			userData.put("max_mem", pf.maxMemory);
			double avg = pf.totalMemory / pf.sampleCount ;
			userData.put("avg_mem", avg);
		} else if (mDevBuild) {
			userData.put("max_mem", Math.max(pf.startMemory, pf.endMemory));
			double avg = 0.5 * (pf.startMemory + pf.endMemory );
			userData.put("avg_mem", avg);
		}
	}
	if (( pf.type & 4 ) != 0 && 0 != pf.sampleCount ) {						// 不记录最后一次帧率、最高帧率
		userData.put("min_fps", pf.minFPS);
		userData.put("avg_fps", pf.totalFPS / pf.sampleCount);
		userData.put("target_fps", mTargetFrameRate);
	}
	if (( pf.type & 1 ) != 0 ) {
		double elapsed = pf.preInitTime ;
		if ( elapsed > 0 ) {
			userData.put("time_ms", elapsed);
		} else {
			double pausedElapsed = pf.pausedTimeTotal;

			// Started at 5000 ms and flushed at 9000 ms with 1000 ms paused gives time_ms 3000. A
			// LAUNCH_OVERHEAD sample built from the timestamp measures from
			// perfSampleLogLaunchOverhead to this flush.
			elapsed = SystemClock.uptimeMillis() - pf.startTimeStamp ;
			elapsed -= pausedElapsed;
			userData.put("time_ms", elapsed);
		}
		if ( pf.isSuspended ) {
			userData.put("is_suspended", true);
		}
	}
	mAnalytics.internal_perfEvent(pf.placement, LOG_NAME_PERFORMANCE, String.valueOf(pf.type),null , LOG_EVENT_SOURCE_SDK, userData );
}
public static void perfSampleLogLaunchOverhead() {
	preSDKLoadStartTimeStamp = SystemClock.uptimeMillis();
}

public void logPreBootSample(double launchExtHandling ) {
	// No sample is made when neither a timestamp nor a positive external duration exists; a
	// positive launchExtHandling, in seconds, wins, e.g. 1.5 becomes 1500 ms.
	if ( 0 == preSDKLoadStartTimeStamp && !( launchExtHandling > 0 ) ) return;
	PerfSample pf 	= new PerfSample();
	mPreInitSample 			= pf;
	pf.placement 			= "LAUNCH_OVERHEAD";
	pf.userData 			= null;
	pf.type					= 1;
	if ( launchExtHandling > 0 ) {
		pf.preInitTime 		= launchExtHandling * 1000;
	} else {
		pf.startTimeStamp 	= preSDKLoadStartTimeStamp;
	}
	pf.isSuspended			= false;
}
public void internal_LogLaunchOverhead() {
	if (null != mPreInitSample) {
		flush(mPreInitSample);
		mPreInitSample = null;
	}
}

public void internal_SetAnalytics(IAnalytics analytics) {
	mAnalytics = analytics;
}
// 周期性的进行采样
class SampleTask implements Runnable{
	/**
	 * Memory and FPS are read once, outside the lock, then applied to every unpaused sample; the
	 * FPS is capped at the target, e.g. 72 with a target of 60 records 60.
	 */
	public void run() {
		synchronized (lock) {
			if(0 == mPerfSamples.size() || !mRunning) return;
		}
		// 当前内存 / FPS
		double curUsedMem		= getUsedMemory();
		double fps				= Math.min(mLatestFPS, mTargetFrameRate);

		synchronized (lock) {
			for ( PerfSample pf : mPerfSamples.values() ) {
				if (pf.isPaused) continue;

				// 累计采样次数
				pf.sampleCount += 1;
				int type = pf.type ;
				if ( ( type & 2 ) != 0 ) {
					// 累计最大内存和内存
					pf.totalMemory += curUsedMem ;
					if ( pf.maxMemory < curUsedMem ) {
						pf.maxMemory = curUsedMem ;
					}
				}
				if ( ( type & 4 ) != 0 ) {
					// 累计FPS值，最小和最大
					pf.totalFPS += fps;
					pf.lastFPS	= fps;
					if (pf.minFPS > fps)	pf.minFPS = fps;
					if (pf.maxFPS < fps)	pf.maxFPS = fps;
				}
			}
		}
	}
}

// 获取当前进程的内存占用（PSS，单位MB）
private double getUsedMemory() {
	double rc;
	final int pid[] = new int[1];
	pid[0] = android.os.Process.myPid();
	Debug.MemoryInfo[] miList = mActivityManager.getProcessMemoryInfo(pid);

	rc = miList[0].getTotalPss();
	rc /= 1024;
	return rc;
}

// 结束APP_PERFORMANCE测量
public void destroy() {
	if ( mRunning ) {
		perfSampleEnd( APP_PERFORMANCE, null );
		mRunning = false;
	}
	mFrameTask.end();
	mExecutor.shutdownNow();
}

// to update mLastFrameTime, mFrameCount, mLatestFPS
class FrameTask implements Choreographer.FrameCallback {
	private Choreographer choreographer;

	@TargetApi(16)
	public FrameTask() {
		try {
			choreographer = Choreographer.getInstance();
			start();
		} catch (Exception e) {
			mLog.e("PerfSample", "m", "GluPerformance is created in a thread without looper!");
			Common.runOnUIThread(new Runnable(){
				public void run() {
					choreographer = Choreographer.getInstance();
					start();
				}
			});
		}
	}

	@TargetApi(16)
	public void doFrame(long frameTimeNanos) {
		// frameTimeNanos is in nanoseconds
	    if (mLastFrameTime == 0) {
		    mLastFrameTime = frameTimeNanos;
			} else {
				mFrameCount += 1;
				double frameTimeDiff = (frameTimeNanos - mLastFrameTime) * 1.0e-9;
		    
				if (frameTimeDiff >= mSampleInterval) {
					mLastFrameTime = frameTimeNanos;
					mLatestFPS = mFrameCount / frameTimeDiff;
					mFrameCount = 0;
				}
			}
			
			// register the next frame
			choreographer.postFrameCallback(this);
	}
	
	public void end() {
		if (choreographer != null) {
			choreographer.removeFrameCallback(this);
		}
	}
	
	public void start() {
		if (choreographer != null) {
			// A callback still posted (as at the first resume) is taken off first, so each frame counts once.
			choreographer.removeFrameCallback(this);
			choreographer.postFrameCallback(this);
		}
	}
}

//注意同步; 重复启动时会报错并忽略
public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
	synchronized (lock) {
		if (mPerfSamples.containsKey(placement)) {
			mLog.e("PerfSampleStart", "m", "placement has already exist, ignored.", "placement", placement);
			return;
		}
	}
	PerfSample pf 		= new PerfSample();
	pf.placement 		= placement;
	pf.type 			= type;
	pf.userData 		= userData;
	pf.maxMemory		= 0;
	pf.totalMemory 		= 0;
	pf.startMemory 		= mDevBuild ? getUsedMemory() : 0;
	pf.endMemory		= 0;
	pf.minFPS 			= mTargetFrameRate;
	pf.maxFPS 			= 0;
	pf.totalFPS 		= 0;
	pf.lastFPS			= 0;							// 启动的时候没有关键帧、该值=0；
	pf.sampleCount 		= 0;
	pf.startTimeStamp 	= SystemClock.uptimeMillis();
	pf.isSuspended		= false;

	pf.isPaused			= false;
	pf.startPausedTimeStamp = 0;
	pf.pausedTimeTotal	= 0;
	pf.preInitTime 		= 0;

	synchronized (lock) {
		mPerfSamples.put(placement, pf);
	}
}
/**
 * The sample leaves the map under the lock before it is flushed, so SampleTask no longer touches
 * it. A non-empty userData replaces the one given at start rather than merging; null or empty
 * keeps the original.
 */
public void perfSampleEnd(String placement, Map<String, ?> userData) {
	PerfSample pf;
	synchronized (lock) {
		if (!mPerfSamples.containsKey(placement)) {
			mLog.e("PerfSampleEnd", "m", "placement is not exist, ignored.", "placement", placement);
			return;
		}
		pf = mPerfSamples.get(placement);
		mPerfSamples.remove(placement);
	}
	if ( null != userData && 0 != userData.size() ) {
		pf.userData 	= userData;
	}

	pf.endMemory 		= mDevBuild ? getUsedMemory() : 0;
	flush(pf);
}

/**
 * Action 0 pauses, 1 resumes and 2 discards the sample without reporting it; any other id changes
 * nothing but still returns true. False means an unknown placement or a pause or resume that does
 * not change state.
 */
public boolean perfSampleAction(String placement, int actionId ) {

	if ( ! mPerfSamples.containsKey( placement ) ) return false ;
	PerfSample pf = mPerfSamples.get( placement );
	switch ( actionId ) {
	case 0: {
		// pause; if already paused, return
		if ( pf.isPaused ) return false;
		// 暂停，并标记时间戳
		pf.isPaused			 	= true;
		pf.startPausedTimeStamp = SystemClock.uptimeMillis();
	}
	break;
	case 1: {
		// resume; if not paused, return
		if ( !pf.isPaused ) return false;
		// 继续，并累计此段时间
		pf.isPaused  	   		 = false;
		// Paused at 10000 ms and resumed at 12500 ms adds 2500 ms.
		pf.pausedTimeTotal 		+= SystemClock.uptimeMillis() - pf.startPausedTimeStamp ;
	}
	break ;
	case 2: {
		// clear
		synchronized (lock){
			mPerfSamples.remove(placement);
		}
	}
	break ;
	}
	return true;
}
/**
 * APP_PERFORMANCE is reported with its time so far. Every sample still open is marked suspended,
 * so its report carries is_suspended when it has the time bit, and samples whose userData has an
 * autoPause key, whatever its value, are paused.
 */
public void onPause() {
	if (mRunning) {
		perfSampleEnd(APP_PERFORMANCE, null);
		mRunning = false;
	}
	mFrameTask.end();

	synchronized (lock) {
		Set<Map.Entry<String, PerfSample>> sets = mPerfSamples.entrySet();
		for(Map.Entry<String, PerfSample> entry : sets ) {
			PerfSample pf = entry.getValue();
			pf.isSuspended			 = true;

			Map<String, ?> userData = pf.userData;
			if ( null == userData || ! (userData.containsKey("autoPause")) ) continue;
			perfSampleAction(entry.getKey(), 0);
		}
	}
}

// 恢复测量
public void onResume() {
	// Zeroing the frame state makes the first frame after resuming only a timestamp, so the time
	// spent paused never enters an FPS value.
	mFrameCount 		= 0;
	mLastFrameTime 		= 0;
	mFrameTask.start();
	if (!mRunning) {
		mRunning = true;
		perfSampleStart( APP_PERFORMANCE, 7 , null );
	}

	// Only autoPause samples are resumed; their isSuspended mark stays set and still appears in
	// their reports.
	Set<String> sets = mPerfSamples.keySet();
	for(String placement : sets ) {
		PerfSample pf = mPerfSamples.get(placement);
		Map<String, ?> userData = pf.userData;
		if ( null == userData || ! (userData.containsKey("autoPause")) ) continue;
		perfSampleAction( placement, 1 );
	}

}

public PerfMeasure perfGetValues() {
	PerfMeasure pm = new PerfMeasure();
	boolean isExist = mPerfSamples.containsKey( APP_PERFORMANCE );
	// 如果有此测量且未暂停，则正常显示；否则显示-1
	PerfSample pf = mPerfSamples.get( APP_PERFORMANCE );
	// Every field is -1 when APP_PERFORMANCE is absent, paused, or lacks the bit involved; the
	// average is -1 too until the first sampling tick.
	if ( isExist && 0 != ( pf.type & 4 ) && ! pf.isPaused ) {
		pm.averageFPS 	= 0 != pf.sampleCount ? pf.totalFPS / pf.sampleCount : -1 ;
		pm.lastFPS		= pf.lastFPS  ;
		pm.minFPS		= pf.minFPS   ;
		pm.maxFPS		= pf.maxFPS   ;
	} else {
		pm.averageFPS = -1;
		pm.lastFPS	  = -1;
		pm.minFPS     = -1;
		pm.maxFPS     = -1;
	}
	// 内存部分
	if ( isExist && 0 != ( pf.type & 2 ) && ! pf.isPaused ) {
		pm.startMem		= pf.startMemory ;
		pm.maxMem		= pf.maxMemory  ;
		// 临时使用当前值，以避免非生产环境值一直是起始值的情况发生
		pm.currentMem	= getUsedMemory() ;
	} else {
		pm.startMem   = -1;
		pm.maxMem     = -1;
		pm.currentMem = -1;
	}
	// The time uses the memory bit, not the time bit: started at 5000 ms with 1000 ms paused and
	// read at 9000 ms gives 3000.
	pm.time	= isExist && 0 != ( pf.type & 2 ) && ! pf.isPaused ?  SystemClock.uptimeMillis() - pf.startTimeStamp - pf.pausedTimeTotal  : -1 ;
	return pm;
}
}
