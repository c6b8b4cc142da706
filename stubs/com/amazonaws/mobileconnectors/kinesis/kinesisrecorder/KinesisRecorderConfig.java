/*
 * Stand-in for the AWS SDK's Kinesis recorder settings: the storage limit alone.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    private long mMaxStorageSize = 5 * 1024 * 1024;

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        mMaxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return mMaxStorageSize;
    }
}
