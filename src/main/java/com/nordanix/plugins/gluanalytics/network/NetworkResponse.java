package com.nordanix.plugins.gluanalytics.network;

/**
 * The outcome of one request: the HTTP status and body, or the throwable that ended it.
 */
public class NetworkResponse {
    public final int code;
    public final byte[] body;
    /**
     * null when the exchange worked.
     */
    public final Throwable throwable;

    public NetworkResponse(int code, byte[] body, Throwable throwable) {
        this.code = code;
        this.body = body;
        this.throwable = throwable;
    }
}
