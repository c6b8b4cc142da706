/*
 * Stand-in for Firebase's app options (Firebase is not served here): the values GluFirebase sets,
 * kept by name.
 */
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters store values by name; build copies them, so later setter calls leave built options
 * unchanged.
 */
public class FirebaseOptions {
    private final Map<String, String> mValues;

    private FirebaseOptions(Map<String, String> values) {
        mValues = values;
    }

    public static class Builder {
        private final Map<String, String> mValues = new HashMap<String, String>();

        private Builder set(String name, String value) {
            mValues.put(name, value);
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return set("applicationId", applicationId);
        }

        public Builder setApiKey(String apiKey) {
            return set("apiKey", apiKey);
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return set("databaseUrl", databaseUrl);
        }

        public Builder setStorageBucket(String storageBucket) {
            return set("storageBucket", storageBucket);
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return set("gcmSenderId", gcmSenderId);
        }

        public Builder setProjectId(String projectId) {
            return set("projectId", projectId);
        }

        /**
         * Unlike Firebase, this build accepts a missing application id.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(new HashMap<String, String>(mValues));
        }
    }
}
