/*
 * Stand-in for the AWS SDK's Kinesis recorder, which is not served here. It does the recorder's
 * work on disk: saveRecord keeps each record in a file of pending records in its directory, within
 * the max storage size; submitAllRecords hands them, in order, to a stand-in for the Kinesis
 * service, which appends each record as a line to a file named after its stream in the same
 * directory and logs it. A run reads there what reached the service.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Logger;

public abstract class AbstractKinesisRecorder {
    private static final Logger sServiceLog = Logger.getLogger("KinesisServiceStandIn");
    private final File mDirectory;
    private final File mPending;
    private final KinesisRecorderConfig mConfig = new KinesisRecorderConfig();

    protected AbstractKinesisRecorder(File directory) {
        mDirectory = directory;
        mPending = new File(directory, "pending_records");
    }

    public KinesisRecorderConfig getKinesisRecorderConfig() {
        return mConfig;
    }

    /**
     * A pending record is one line: the stream name, a tab, and the record in Base64. A record
     * that would take the pending file past the max storage size is refused.
     */
    public synchronized void saveRecord(byte[] data, String streamName) {
        final byte[] line = (streamName + "\t" + Base64.getEncoder().encodeToString(data) + "\n").getBytes(StandardCharsets.UTF_8);
        if (mPending.length() + line.length > mConfig.getMaxStorageSize()) {
            throw new AmazonClientException("Error saving record: no room left in " + mDirectory);
        }
        append(mPending, line);
    }

    public synchronized void submitAllRecords() {
        if (!mPending.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(mPending.toPath(), StandardCharsets.UTF_8)) {
                final int tab = line.indexOf('\t');
                putRecord(line.substring(0, tab), Base64.getDecoder().decode(line.substring(tab + 1)));
            }
        } catch (IOException e) {
            throw new AmazonClientException("Error reading pending records", e);
        }
        mPending.delete();
    }

    /**
     * The Kinesis service stand-in.
     */
    private void putRecord(String streamName, byte[] data) {
        final String record = new String(data, StandardCharsets.UTF_8);
        append(new File(mDirectory, streamName), (record + "\n").getBytes(StandardCharsets.UTF_8));
        sServiceLog.info("PutRecord " + streamName + " " + record);
    }

    private static void append(File file, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AmazonClientException("Error writing " + file, e);
        }
    }
}
