/*
 * Stand-in for the AWS SDK's Kinesis recorder: the recorder work is in AbstractKinesisRecorder;
 * region and credentials are taken and not used, as no service is reached.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisRecorder extends AbstractKinesisRecorder {
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory);
    }
}
