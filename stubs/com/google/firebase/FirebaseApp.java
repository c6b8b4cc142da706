/*
 * Stand-in for Firebase's app registry (Firebase is not served here): one default app, made by
 * initializeApp.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (sDefault != null) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        sDefault = new FirebaseApp();
        return sDefault;
    }

    /**
     * Throws IllegalStateException until initializeApp has made the default app.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public String getName() {
        return "[DEFAULT]";
    }
}
