package com.nordanix.plugins.gluanalytics;

/**
 * The stream used when the player-profile service is off: it keeps nothing.
 */
public class DummyRecorderStream implements IRecordStream {
    @Override
    public void flush() {
    }

    @Override
    public void saveRecord(String streamName, String record) {
    }

    @Override
    public void setMaxStorageSize(long maxStorageSize) {
    }
}
