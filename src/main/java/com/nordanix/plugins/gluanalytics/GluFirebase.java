/*
 * Forwards analytics calls to Firebase Analytics: events with their extras, an
 * allow_personalized_ads user property, and a user id. Until initialize() sets
 * mFirebaseInitialized, logEvent and allowPersonalizedAds wrap their calls in IAction objects on
 * mQueue. initialize() reads its switches from the config map, may create the default FirebaseApp,
 * gets the FirebaseAnalytics instance, sets the flag under the instance lock and replays the queue
 * in order. The internal_ methods do the sending and return early when Firebase is disabled or no
 * FirebaseAnalytics instance was obtained.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class GluFirebase {

	private final YLogger mLog = YLogger.create(getClass());
	private Context mContext;
	private boolean mFirebaseEnabled;
	/**
	 * Written only under the instance lock in initialize(); while false, logEvent and
	 * allowPersonalizedAds queue their calls instead of sending them.
	 */
	private boolean mFirebaseInitialized;
	private boolean mDisableTrackRevenue;
	private boolean mSendRevID;
	private FirebaseAnalytics mFirebaseAnalytics;
	private IAnalyticsCallback mAnalyticsCallback;
	private final Queue<IAction> mQueue;
	/**
	 * When true, internal_logEvent drops every event and internal_SetRevID sends an empty user id
	 * in place of the rev id.
	 */
	private boolean mUnderAgeUser;

	/**
	 * Static, so the default FirebaseApp is built from config at most once per process; it is set
	 * only after initializeApp returns without throwing.
	 */
	private static boolean FIRAppHasBeenConfigured;
	private static final String FIREBASE_PATH_PREFIX = "csdk.gluAnalytics.firebase.";

	public GluFirebase(Context context) {
		mContext = context;
		mFirebaseInitialized = false;
		mFirebaseEnabled = false;
		mDisableTrackRevenue = false;
		mUnderAgeUser = false;
		mQueue = new ArrayDeque<IAction>();
	}

	/**
	 * FirebaseApp.getInstance() throws when no default app exists, and the catch only logs it. On
	 * success the token arrives later on the listener, which passes it to the callback stored by
	 * initialize().
	 */
	private void fetchDeviceToken() {
		try {
		    FirebaseApp firebaseApp = FirebaseApp.getInstance();
		    if (null != firebaseApp) {
			    FirebaseMessaging.getInstance().getToken()
			            .addOnCompleteListener(new OnCompleteListener<String>() {
			                @Override
			                public void onComplete(Task<String> task) {
			                    if (!task.isSuccessful()) {
				                    mLog.i("FirebaseApp", "Fetching FCM registration token failed", task.getException().getMessage());
			                        return;
			                    }

			                    // Get new FCM registration token
			                    String token = task.getResult();

			                    mAnalyticsCallback.setPushToken(token);
			                }
			            });
		    }
		}
	    catch (Exception t) {
		    mLog.i("FirebaseApp", "Throwable", t.getMessage());
	    }

	}

	private void flushCachedQueue() {
		// the head action is only removed after it has been applied
		boolean doNotPoll = true;
		// Each action runs with the lock released; the lock covers only removing the previous head
		// and reading the next. With [A, B]: pass one applies A, pass two removes A and applies B,
		// pass three removes B and returns on the empty queue.
		while (true) {
			IAction action;
			synchronized (this) {
				if (!doNotPoll) {
					mQueue.poll();
				}
				if (!mQueue.isEmpty()) {
					action = mQueue.peek();
				} else {
					return;
				}
			}

			action.apply();
			doNotPoll = false;
		}
	}

	/**
	 * Copies extra into a Bundle, leaving out the entry whose key equals skippedKey, where a null
	 * key matches a null skippedKey. Only String, Long, Double and Boolean values are kept; an
	 * Integer, a null value or any other type is logged and dropped. A null map yields an empty
	 * Bundle.
	 */
	private Bundle getEventExtrasSkipKey(Map<String, Object> extra, String skippedKey) {
		Bundle bundle = new Bundle();
		if (null != extra) {
			for (Map.Entry<String, Object> entry : extra.entrySet()) {
				String key = entry.getKey();
				if (key == skippedKey || (key != null && key.equals(skippedKey))) {
					continue;
				}
				Object value = entry.getValue();
				if (value instanceof String) {
					bundle.putString(key, (String) value);
				} else if (value instanceof Long) {
					bundle.putLong(key, (Long) value);
				} else if (value instanceof Double) {
					bundle.putDouble(key, (Double) value);
				} else if (value instanceof Boolean) {
					bundle.putBoolean(key, (Boolean) value);
				} else {
					mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
				}
			}
		}
		return bundle;
	}

	public void allowPersonalizedAds(final boolean allowPersonalizedAds) {
		// Until initialize() sets the flag, the call is kept and replayed by flushCachedQueue(). The
		// flag is checked under the lock that initialize() sets it under, so nothing is queued
		// after the flush.
		synchronized (this) {
			if (!mFirebaseInitialized) {
				mQueue.add(new IAction() {
					public void apply() {
						internal_allowPersonalizedAds(allowPersonalizedAds);
					}
				});
				return;
			}
		}
		internal_allowPersonalizedAds(allowPersonalizedAds);
	}

	/**
	 * Only stores the flag and is never queued; it takes effect on the next internal_logEvent or
	 * internal_SetRevID call.
	 */
	public void updateUnderAgeUserStatus(boolean underAge) {
		mUnderAgeUser = underAge;
	}

	public void initialize(Map<String, Object> config, IAnalyticsCallback callback) {

		mAnalyticsCallback = callback;
		// The key is a disable switch, so Firebase is enabled when it is absent.
		mFirebaseEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.firebase", false);
        mLog.i("FirebaseApp", "Enabled", mFirebaseEnabled);

		// Defaults to true: the default FirebaseApp is expected to exist already, and this block
		// only logs its name, or the exception when there is none.
		boolean skipInit = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "skipInit", true);
		mDisableTrackRevenue = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "disableTrackRevenueEvent",
				true);
		mSendRevID =  ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "sendRevID", true);

		if (mFirebaseEnabled && skipInit) {
			try {
				mLog.i("FirebaseApp", "initializeApp", FirebaseApp.getInstance().getName(), "m", "Firebase initialized outside GluAnalytics SDK");
			    }
			catch (Throwable t) {
				mLog.i("FirebaseApp", "Throwable", t.getMessage());
			}
		}

		// Each option is null when its key is absent; an exception from build() or initializeApp
		// is logged and leaves the static flag false, so a later initialize() tries again.
		if (mFirebaseEnabled && !FIRAppHasBeenConfigured && !skipInit) {
			try {
				FirebaseOptions.Builder firebaseOptionsBuilder = new FirebaseOptions.Builder();
				firebaseOptionsBuilder.setApplicationId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "googleAppID", null));
				firebaseOptionsBuilder.setApiKey(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "APIKey", null));
				firebaseOptionsBuilder.setDatabaseUrl(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "databaseURL", null));
				firebaseOptionsBuilder.setStorageBucket(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "storageBucket", null));
				firebaseOptionsBuilder.setGcmSenderId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "GCMSenderID", null));
				firebaseOptionsBuilder.setProjectId(ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "projectID", null));
				FirebaseApp.initializeApp(mContext, firebaseOptionsBuilder.build());
				FIRAppHasBeenConfigured = true;

                mLog.i("FirebaseApp", "initializeApp", FirebaseApp.getInstance().getName());
			} catch (Throwable t) {
				mLog.i("FirebaseApp", "Throwable", t.getMessage());
			}
		}

		// When no default app exists, getInstance() throws and mFirebaseAnalytics keeps its
		// previous value, null on a first call, so the internal_ methods then send nothing.
		try {
		    FirebaseApp firebaseApp = FirebaseApp.getInstance();
		    if (null != firebaseApp) {
			    mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		    }
		    else {
			    mFirebaseAnalytics = null;
		    }
		} catch (Throwable t) {
			mLog.i("FirebaseApp", "Throwable", t.getMessage());
		}

		synchronized (this) {
			mFirebaseInitialized = true;
		}

		// now that Firebase has been initialized let's see if we have any custom actions
		// that we must process before continuing
		flushCachedQueue();

		if (mFirebaseEnabled) {
			fetchDeviceToken();
		}
	}

	/**
	 * Not queued: called before initialize() it finds mFirebaseAnalytics null and does nothing.
	 * With mSendRevID on, an under-age user gets an empty user id instead of revId.
	 */
	public void internal_SetRevID(String revId) {
		if (mFirebaseEnabled && mSendRevID && null != mFirebaseAnalytics) {
			if(!mUnderAgeUser) {
				mFirebaseAnalytics.setUserId(revId);
				mLog.i("internalsetrevid", "revid", revId);
			} else {
				mFirebaseAnalytics.setUserId("");
			}
		}
	}

	public void internal_allowPersonalizedAds(boolean allowPersonalizedAds) {
		if (!mFirebaseEnabled || null == mFirebaseAnalytics) {
			return;
		}

		String state = allowPersonalizedAds ? "true" : "false";

		mFirebaseAnalytics.setUserProperty("allow_personalized_ads", state);
		mLog.i("allowPersonalizedAds", "state", state);
	}

	public void internal_logEvent(String eventName, Map<String, Object> extra) {

		// Checks run in order: disabled or missing analytics, then an under-age user, then the
		// trackRevenue switch; eventName must be non-null for the equals call below.
		if (!mFirebaseEnabled || null == mFirebaseAnalytics || mUnderAgeUser) {
            return;
        }

		if (mDisableTrackRevenue && eventName.equals("trackRevenue")) {
			return;
		}

		// The event name doubles as the skipped key, so an extra whose key equals the event name
		// is left out of the parameters.
		Bundle bundle = getEventExtrasSkipKey(extra, eventName);
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public void logEvent(final String eventName, Map<String, Object> extra) {
		synchronized (this) {
			if (!mFirebaseInitialized) {
				// The queued action holds this copy rather than the caller's map, and runs later
				// on the thread that calls initialize().
				final Map<String, Object> extraCopy = CollectionUtil.shallowClone(extra);
				mQueue.add(new IAction() {
					public void apply() {
						internal_logEvent(eventName, extraCopy);
					}
				});
				return;
			}
		}
		internal_logEvent(eventName, extra);
	}
}
