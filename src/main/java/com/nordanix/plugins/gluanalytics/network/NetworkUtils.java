package com.nordanix.plugins.gluanalytics.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkUtils {

    /**
     * One request, never retried. It never throws: any failure, a null url included, comes back in
     * the response's throwable. timeout is in ms for both connecting and reading; 0 is the
     * connection's own default.
     */
    public static NetworkResponse sendRequest(String method, URL url, Map<String, String> headers, String body, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            final int code = connection.getResponseCode();
            // An error status has its body on the error stream, which may be absent.
            final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    final byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        answer.write(buffer, 0, n);
                    }
                }
            }
            return new NetworkResponse(code, answer.toByteArray(), null);
        } catch (Throwable t) {
            return new NetworkResponse(0, null, t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
