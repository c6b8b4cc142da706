/*
 * Stand-in for Firebase's app options (Firebase is not served here): the values GluFirebase sets.
 */
package com.google.firebase;

public class FirebaseOptions {
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String storageBucket;
    public final String gcmSenderId;
    public final String projectId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.mApplicationId;
        apiKey = builder.mApiKey;
        databaseUrl = builder.mDatabaseUrl;
        storageBucket = builder.mStorageBucket;
        gcmSenderId = builder.mGcmSenderId;
        projectId = builder.mProjectId;
    }

    public static class Builder {
        private String mApplicationId;
        private String mApiKey;
        private String mDatabaseUrl;
        private String mStorageBucket;
        private String mGcmSenderId;
        private String mProjectId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
