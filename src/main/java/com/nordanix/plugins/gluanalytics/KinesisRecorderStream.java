/*
 * Wraps a Kinesis recorder so callers on any thread can queue records, flush them, and cap local
 * storage without blocking. The create factory posts the recorder's construction to a handler.
 * Every later call is posted to the same handler, so it runs after that construction and in the
 * order the calls were made. Each task logs its latency in milliseconds, measured from when the
 * call was made to when the task started.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.AbstractKinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;

/**
 * All recorder work is posted to a handler on the given looper, so tasks run one at a time in
 * posting order.
 */
public class KinesisRecorderStream implements IRecordStream
{
    /**
     * Log tag is "Kinesis-" plus the event label, so each stream's log lines can be told apart.
     */
    private final YLogger mLog;
    /**
     * Single serial queue for every recorder operation; mKinesis is read and written only from
     * tasks run here.
     */
    private final Handler mHandler;

    /**
     * Null until the construction task posted by create has run on the handler's looper thread.
     */
    private KinesisRecorder mKinesis;

    private KinesisRecorderStream(String eventLabel, Looper looper)
    {
        mLog = YLogger.create("Kinesis-" + eventLabel);
        mHandler = new Handler(looper);
    }

    /**
     * Returns at once without building the recorder, so the disk and credential setup happens on
     * the looper's thread instead of the caller's.
     */
    public static IRecordStream create(final Context context,
                                       String eventLabel,
                                       Looper looper,
                                       final KinesisSharedCognito cognito,
                                       final String kinesisDirectory)
    {
        final KinesisRecorderStream ret = new KinesisRecorderStream(eventLabel, looper);
        ret.mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Records are kept in a private app directory named by kinesisDirectory, with the
                // region and credentials shared through the cognito object.
                ret.mKinesis = new KinesisRecorder(
                    context.getDir(kinesisDirectory, Context.MODE_PRIVATE),
                    cognito.getRegion(),
                    cognito.getAWSCredentialsProvider());
            }
        });
        return ret;
    }

    @Override
    public void flush()
    {
        // Taken on the calling thread, so t1 - t0 is how long the task waited in the handler
        // queue.
        final long t0 = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                long t1 = System.nanoTime();
                try
                {
                    mKinesis.submitAllRecords();
                    long t2 = System.nanoTime();
                    // Nanosecond gaps are divided by 1,000,000 to give whole milliseconds, e.g.
                    // 7,400,000 ns logs as 7.
                    mLog.v("RECORDER.SUBMIT.OK",
                           "dt", (t2 - t1) / 1000000,
                           "ltn", (t1 - t0) / 1000000);
                }
                catch (AmazonClientException e)
                {
                    // When Common.unknownHostCause returns a cause, only its message is logged at
                    // info level; any other client failure is logged in full as an error.
                    final Throwable cause = Common.unknownHostCause(e);
                    if (cause != null)
                    {
                        mLog.i("RECORDER.SUBMIT.ERROR", "e", cause.getMessage());
                    }
                    else
                    {
                        mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
                    }
                }
            }
        });
    }

    @Override
    public void saveRecord(final String streamName, final String record)
    {
        final long t0 = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                long t1 = System.nanoTime();
                try
                {
                    // The record string is sent as UTF-8 bytes to the named stream.
                    mKinesis.saveRecord(record.getBytes("UTF-8"), streamName);
                    mLog.v("RECORDER.SAVE.OK",
                           "str", streamName,
                           "v", record,
                           "ltn", (t1 - t0) / 1000000);
                }
                catch (UnsupportedEncodingException e)
                {
                    mLog.e("RECORDER.SAVE.ERROR",
                           "m", "utf-8-unsupported",
                           "str", streamName,
                           "v", record,
                           "e", e);
                }
                catch (RuntimeException e)
                {
                    mLog.e("RECORDER.SAVE.ERROR",
                           "m", "failed-to-save",
                           "str", streamName,
                           "v", record,
                           "e", e);
                }
            }
        });
    }

    @Override
    public void setMaxStorageSize(final long maxStorageSize)
    {
        // Posted like the rest, so it runs after the task posted by create has set mKinesis.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Null and config checks make this a silent no-op if the recorder or its config is
                // absent.
                AbstractKinesisRecorder kinesis = mKinesis;
                if (kinesis != null)
                {
                    KinesisRecorderConfig config = kinesis.getKinesisRecorderConfig();
                    if (config != null)
                    {
                        config.withMaxStorageSize(maxStorageSize);
                    }
                }
            }
        });
    }
}
