package com.nordanix.plugins.gluanalytics.kvstore;

import java.util.EnumMap;
import java.util.Map;

/**
 * The process-wide store of string values that the SDK fills for the rest of the app. Values are
 * kept only while the store is open, from init to destroy.
 */
public class StringStore {

    public enum Key {
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        ANALYTICS_ID,
        REV_ID,
        SESSION_ID
    }

    private static Map<Key, String> sValues;

    public static synchronized void init() {
        if (sValues == null) {
            sValues = new EnumMap<Key, String>(Key.class);
        }
    }

    public static synchronized void destroy() {
        sValues = null;
    }

    public static synchronized void set(Key key, String value) {
        if (sValues != null) {
            sValues.put(key, value);
        }
    }

    /**
     * null when the store is closed or holds no value for the key.
     */
    public static synchronized String get(Key key) {
        return sValues != null ? sValues.get(key) : null;
    }
}
