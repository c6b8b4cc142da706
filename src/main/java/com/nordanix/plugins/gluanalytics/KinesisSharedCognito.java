/*
 * Builds the AWS region and Cognito credentials provider that the Kinesis streams share. The
 * constructor switches AWS SDK logging off for the whole process. It then tries a caching provider
 * and falls back to a plain one if that constructor throws.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KinesisSharedCognito
{
    private final YLogger mLog;

    private AWSCredentialsProvider mCognitoCredentialsProvider;
    private Regions mRegion;

    public KinesisSharedCognito(Context context, AwsProperties config)
    {
        // Turns off both java.util.logging output for the com.amazonaws package and the SDK's own
        // LogFactory output.
        Logger.getLogger("com.amazonaws").setLevel(Level.OFF);
        LogFactory.setLevel(LogFactory.Level.OFF);

        mLog = YLogger.create("SharedCognito");

        // Sits outside the try, so an unknown region name throws out of the constructor instead of
        // reaching the fallback.
        mRegion = Regions.fromName(config.region);

        try
        {
            mCognitoCredentialsProvider = new CognitoCachingCredentialsProvider(
                context, config.accountId,
                config.identityPoolId, config.unauthenticatedRoleArn, config.authenticatedRoleArn,
                mRegion);
        }
        catch(Exception e)
        {
            // Any exception from the caching provider is logged, and a provider with the same ids
            // but no Context is built instead.
            mLog.e("INIT.ERROR", "e", e);

            mCognitoCredentialsProvider = new CognitoCredentialsProvider(
                config.accountId,
                config.identityPoolId, config.unauthenticatedRoleArn, config.authenticatedRoleArn,
                mRegion);
        }
    }

    public AWSCredentialsProvider getAWSCredentialsProvider()
    {
        return mCognitoCredentialsProvider;
    }

    public Regions getRegion()
    {
        return mRegion;
    }
}
