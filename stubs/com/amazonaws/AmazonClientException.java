/*
 * Stand-in for the AWS SDK's client exception (the Kinesis recorder is not served here): only what
 * this project calls.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
