/*
 * Stand-in for the SDK's own analytics backend, which can't be reached here: one small HTTP server
 * on 127.0.0.1 serving the session-id service, the geo service and the cache service's putData.
 * It keeps every request body it gets, so a run can read what reached it. Point the config's
 * endpoint.sessionID, endpoint.geoPublish and endpoint.cacheService at url(SESSION_PATH) and the
 * others.
 */
package backendstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsBackendStandIn {
    public static final String SESSION_PATH = "/session";
    public static final String GEO_PATH = "/geo";
    public static final String CACHE_PATH = "/api/v1/putData";

    private static final Pattern COUNTRY = Pattern.compile("\"localeCountryCode\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer mServer;
    private final List<String> mReceived = new ArrayList<String>();

    /**
     * port 0 picks a free one.
     */
    public AnalyticsBackendStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Each request as its path, a space and its body, in arrival order.
     */
    public synchronized List<String> received() {
        return new ArrayList<String>(mReceived);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            mReceived.add(path + " " + body);
        }
        final String answer;
        if (path.equals(SESSION_PATH)) {
            answer = "{\"sessionID\":\"" + UUID.randomUUID() + "\"}";
        } else if (path.equals(GEO_PATH)) {
            // The location is the country of the device's locale.
            final Matcher country = COUNTRY.matcher(body);
            answer = "{\"countryCode\":\"" + (country.find() ? country.group(1) : "") + "\"}";
        } else if (path.equals(CACHE_PATH)) {
            answer = "{\"status\":\"ok\"}";
        } else {
            answer = null;
        }
        final byte[] bytes = (answer != null ? answer : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
