/*
 * Posts a JSON record of device id, game name, user id, revenue id, session id and bundle id to a
 * URL on one background thread. putData queues new values. A repeating task, first run one minute
 * after construction and then each minute, resends the last accepted values. A post goes out only
 * if no post has succeeded since the values last changed, or if the timeout in seconds has passed
 * since the last success. All mLast* fields and mLastSentTime are read and written only by tasks
 * on mExecutor, so they need no locking.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CacheService {
    /**
     * A single thread runs both putData tasks and the periodic task, so they never overlap.
     */
    private final ScheduledExecutorService mExecutor;
    private String mBundleId;
    private URL mUrl;
    private Map<String, String> mHeaders;

    /**
     * The last accepted non-empty values. The periodic task resends these.
     */
    private String mLastDeviceId;
    private String mLastGameName;
    private String mLastUid;
    private String mLastRevId;
    private String mLastSessId;
    /**
     * Seconds since boot at the last successful post. -1 means no success since the values last
     * changed.
     */
    private long mLastSentTime;
    private long mCacheServiceTimeout;

    private final YLogger mLog = YLogger.create(getClass());

    /**
     * A URL that cannot be parsed is only logged, and mUrl stays unset. The repeating task is
     * scheduled here, so it runs from construction until destroy.
     */
    public CacheService(String bundleId, String url, long cacheServiceTimeout) {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mBundleId = bundleId;

        try {
            mUrl = new URL(url);
        } catch (Exception e) {
            mLog.i("CacheService", "URL", e.getMessage());
        }

        mHeaders = CollectionUtil.createMap();
        mHeaders.put("Content-Type", "application/json");

        mLastSentTime = -1;
        mCacheServiceTimeout = cacheServiceTimeout;

        scheduleUpdate();
    }

    /**
     * shutdownNow stops the periodic task. A later putData is rejected by the executor, and that
     * exception is caught and logged there.
     */
    public void destroy() {
        mExecutor.shutdownNow();
    }

    /**
     * All five values must be non-empty, otherwise only a log line is written. Before the first
     * putData the mLast* fields are null, so early periodic runs just log. When the values differ
     * from the stored ones, including when the stored ones are null, they are stored and
     * mLastSentTime is reset so the next post is not held back by the timeout.
     */
    private void doPutData(String deviceId, String game_name, String uid, String rev_id, String sess_id) {
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(game_name) &&
                !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(rev_id) &&
                !TextUtils.isEmpty(sess_id)) {
            // reset lastSentTime if any of non-changing properties changed.
            if (!deviceId.equals(mLastDeviceId) ||
                    !game_name.equals(mLastGameName) ||
                    !uid.equals(mLastUid) ||
                    !rev_id.equals(mLastRevId) ||
                    !sess_id.equals(mLastSessId)) {
                mLastDeviceId = deviceId;
                mLastGameName = game_name;
                mLastUid = uid;
                mLastRevId = rev_id;
                mLastSessId = sess_id;
                mLastSentTime = -1;
            }

            // Whether a post is made is still decided by the expiry check in sendPutRequest.
            sendPutRequest(deviceId, game_name, uid, rev_id, sess_id);
        } else {
            mLog.i("CacheService", "Ignore",
                    String.format("s=%s, game_name=%s, uid=%s, rev_id=%s, sess_id=%s, bundle_id=%s",
                            deviceId, game_name, uid, rev_id, sess_id, mBundleId));
        }
    }

    private void scheduleUpdate() {
        try {
            mExecutor.scheduleAtFixedRate(new Runnable() {
                                              @Override
                                              public void run() {
                                                  doPutData(mLastDeviceId, mLastGameName, mLastUid, mLastRevId, mLastSessId);
                                              }
                                          },
                    1, 1, TimeUnit.MINUTES);
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }

    private void sendPutRequest(String deviceId, String game_name, String uid, String rev_id, String sess_id) {
        // Uses seconds since boot, which is unaffected by wall-clock changes. Integer division
        // drops the fraction.
        long now = SystemClock.elapsedRealtime() / 1000;
        boolean expired;

        if (mLastSentTime < 0) {
            expired = true;
        } else {
            // With a timeout of 1500 and a last success at 1000 s, unchanged values are posted
            // again once now ≥ 2500. Earlier periodic runs just log "Not expired".
            expired = now - mLastSentTime >= mCacheServiceTimeout;
        }

        if (expired) {
            // JSONObject.quote escapes each value and wraps it in quotes. The bundle id is the one
            // given to the constructor.
            final String data = String.format(
                    "{\"s\":%s,\"game_name\":%s,\"uid\":%s,\"rev_id\":%s,\"sess_id\":%s,\"bundle_id\":%s}",
                    JSONObject.quote(deviceId), JSONObject.quote(game_name), JSONObject.quote(uid),
                    JSONObject.quote(rev_id), JSONObject.quote(sess_id), JSONObject.quote(mBundleId));

            mLog.i("CacheService", "Data", data);

            final NetworkResponse result = NetworkUtils.sendRequest("POST", mUrl, mHeaders, data, 0);

            // Any response without a throwable counts as success whatever its HTTP code, and only
            // that updates mLastSentTime. After a failure the next periodic run tries again.
            if (null == result.throwable) {
                String ret;
                if (result.body != null) {
                    ret = new String(result.body);
                } else {
                    ret = "null";
                }
                // Whitespace is stripped from the body only for the log line.
                mLog.i("CacheService", "SendRequest", result.code, "Body", ret.replaceAll("\\s", ""));
                mLastSentTime = now;
            } else {
                mLog.i("CacheService", "SendRequest", result.throwable.getMessage());
            }
        } else {
            mLog.i("CacheService", "Ignore", "Not expired");
        }
    }

    /**
     * Queues the work on the executor thread, so the caller does no network I/O. The values are
     * checked and compared there, not on the caller's thread.
     */
    public void putData(final String deviceId, final String game_name, final String uid, final String rev_id, final String sess_id, final String bundle_id) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    doPutData(deviceId, game_name, uid, rev_id, sess_id);
                }
            });
        } catch (Exception e) {
            mLog.i("CacheService", "Exception", e.getMessage());
        }
    }
}
