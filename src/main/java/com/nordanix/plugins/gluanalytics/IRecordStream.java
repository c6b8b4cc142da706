package com.nordanix.plugins.gluanalytics;

/**
 * A stream of records kept on the device until flush sends them.
 */
public interface IRecordStream {
    void flush();

    void saveRecord(String streamName, String record);

    void setMaxStorageSize(long maxStorageSize);
}
