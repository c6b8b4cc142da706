/*
 * Stand-in for the AWS SDK's Cognito credentials provider: Cognito is a sign-in service and is not
 * rebuilt. It signs in nowhere.
 */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider implements AWSCredentialsProvider {
    public CognitoCredentialsProvider(String accountId, String identityPoolId, String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
