package com.nordanix.plugins.gluanalytics.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nordanix.plugins.gluanalytics.CacheService;
import com.nordanix.plugins.gluanalytics.SdkTestBase;

import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import backendstandin.AnalyticsBackendStandIn;
import org.junit.Test;

/**
 * CacheService against the backend stand-in.
 */
public class CacheServiceTest extends SdkTestBase {

    /**
     * The requests recorded on the cache path that contain this uid, in arrival order; each entry
     * is the path, a space and the body.
     */
    private List<String> bodies(String uid) {
        return backend.received().stream()
                .filter(r -> r.startsWith(AnalyticsBackendStandIn.CACHE_PATH) && r.contains(uid))
                .collect(Collectors.toList());
    }

    @Test
    public void sendsOnlyCompleteNewValuesBeforeTheTimeout() throws Exception {
        final CacheService cache = new CacheService("com.example.game", backend.url(AnalyticsBackendStandIn.CACHE_PATH), 1500);
        // An empty revision id keeps the first call from sending, so only the second is sent; its
        // last argument is not in the body, and bundle_id comes from the constructor.
        cache.putData("dev", "game", "uid-c", "", "sess", "ignored");
        cache.putData("dev", "game", "uid-c", "rev", "sess", "ignored");
        await("first body", () -> bodies("uid-c").size() == 1);
        assertEquals(AnalyticsBackendStandIn.CACHE_PATH
                + " {\"s\":\"dev\",\"game_name\":\"game\",\"uid\":\"uid-c\",\"rev_id\":\"rev\",\"sess_id\":\"sess\",\"bundle_id\":\"com.example.game\"}",
                bodies("uid-c").get(0));

        // The same values again add no request, while the changed session id adds one.
        cache.putData("dev", "game", "uid-c", "rev", "sess", "ignored");
        cache.putData("dev", "game", "uid-c", "rev", "sess-2", "ignored");
        await("changed body", () -> bodies("uid-c").size() >= 2);
        assertTrue(bodies("uid-c").get(1).contains("\"sess_id\":\"sess-2\""));
        assertEquals("the same values again send nothing", 2, bodies("uid-c").size());
        cache.destroy();
    }

    @Test
    public void failuresComeBackInThrowable() throws Exception {
        final int port;
        // Opening and closing a socket on a free port leaves a port that nothing is listening on,
        // so the request below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final NetworkResponse refused = NetworkUtils.sendRequest("GET", new URL("http://127.0.0.1:" + port + "/"), null, null, 1000);
        assertNotNull(refused.throwable);
        // A null URL also comes back as a response with its throwable set.
        assertNotNull(NetworkUtils.sendRequest("POST", null, null, "{}", 0).throwable);
    }
}
