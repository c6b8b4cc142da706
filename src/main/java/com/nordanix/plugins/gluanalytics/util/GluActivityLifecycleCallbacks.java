/*
 * Registers itself with the Application when constructed and forwards lifecycle events to one
 * IAction2 callback as a name constant plus the activity. This continues until destroy unregisters
 * it on the main thread.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts started activities. The first start reports APPLICATION_RESUME, and the stop that empties
 * the set reports APPLICATION_PAUSE. Every activity's resume and pause are reported as well. The set ignores an activity already present, so repeated
 * callbacks are not counted twice.
 */
public class GluActivityLifecycleCallbacks
		implements Application.ActivityLifecycleCallbacks {


	public static final String APPLICATION_PAUSE = "onApplicationPaused";
	public static final String APPLICATION_RESUME = "onApplicationResumed";
	public static final String ACTIVITY_PAUSE = "onActivityPaused";
	public static final String ACTIVITY_RESUME = "onActivityResumed";

	/**
	 * All three fields stay null when construction finds no Application, and destroy clears them.
	 * A null callback turns every handler into a no-op.
	 */
	private IAction2<String, Activity> mOnActivityCallback;
	private Application mApplication;
	private Set<Activity> mActivities;

	/**
	 * A null context, or one whose application context is not an Application, registers nothing,
	 * and isRunning then reports false.
	 */
	public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> onActivityCallback) {
		final Context applicationContext = context != null ? context.getApplicationContext() : null;
		if (applicationContext instanceof Application) {
			mOnActivityCallback = onActivityCallback;
			mActivities = new HashSet<Activity>();
			mApplication = (Application) applicationContext;
			mApplication.registerActivityLifecycleCallbacks(this);
		}
	}

	/**
	 * Set.add returns false for an activity already present, which is how onActivityStarted spots
	 * a first start.
	 */
	private boolean addActivity(Activity activity) {
		if (mActivities != null) {
			return mActivities.add(activity);
		} else {
			return false;
		}
	}

	/**
	 * Teardown is posted to the main thread, so isRunning stays true and events are still
	 * delivered until the posted runnable runs.
	 */
	public void destroy() {
		final GluActivityLifecycleCallbacks callbacks = this;
		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (mApplication != null) {
					mApplication.unregisterActivityLifecycleCallbacks(callbacks);
				}

				mApplication = null;
				mOnActivityCallback = null;
				mActivities = null;
			}
		});
	}

	public boolean isRunning() {
		return mApplication != null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {
		// Pause also records the activity, so a later stop finds it in the set even if its start
		// was not seen.
		addActivity(activity);
		if (mOnActivityCallback != null) {
			mOnActivityCallback.apply(ACTIVITY_PAUSE, activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (mOnActivityCallback != null) {
			mOnActivityCallback.apply(ACTIVITY_RESUME, activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

	@Override
	public void onActivityStarted(Activity activity) {
		// A size of 1 right after a successful add means the set was empty before this start.
		if ((mOnActivityCallback != null) && addActivity(activity)) {
			final int count = mActivities.size();
			if (count == 1) {
				mOnActivityCallback.apply(APPLICATION_RESUME, activity);
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// remove returns false for an activity that is not in the set, so such a stop reports
		// nothing.
		if ((mOnActivityCallback != null) && mActivities.remove(activity)) {
			final int count = mActivities.size();
			if (count == 0) {
				mOnActivityCallback.apply(APPLICATION_PAUSE, activity);
			}
		}
	}

}
