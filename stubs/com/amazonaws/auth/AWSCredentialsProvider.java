/*
 * Stand-in for the AWS SDK's credentials provider type. Cognito is a sign-in service and is not
 * rebuilt here: nothing signs in, and the recorder stand-in needs no credentials.
 */
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
