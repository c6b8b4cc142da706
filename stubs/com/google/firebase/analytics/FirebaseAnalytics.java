/*
 * Stand-in for Firebase Analytics (Firebase is not served here): it logs each call it gets, event
 * name with its parameters, user id and user property, on the "FirebaseAnalytics" logger, so a run
 * can read what reached Firebase.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.TreeMap;
import java.util.logging.Logger;

public class FirebaseAnalytics {
    private static final Logger sLog = Logger.getLogger("FirebaseAnalytics");
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        final TreeMap<String, Object> values = new TreeMap<String, Object>();
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        sLog.info("logEvent " + name + " " + values);
    }

    public void setUserId(String id) {
        sLog.info("setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        sLog.info("setUserProperty " + name + " " + value);
    }
}
