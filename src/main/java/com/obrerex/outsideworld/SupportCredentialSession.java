/*
 * Supplies support credentials and runs support requests with them. credentials returns the stored
 * credentials while their token passes reusable, and otherwise asks the Store for a refresh, at
 * most once per cooldown window. The Clock keeps two times apart: elapsed time drives the cooldown
 * and wall time drives token expiry. request runs an action with those credentials, and on an HTTP
 * 401 anywhere in the error's cause chain it fetches replacements that name the rejected token and
 * runs the action once more.
 */
package com.obrerex.outsideworld;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class SupportCredentialSession {
    static final long REFRESH_COOLDOWN_MS = 30_000L;
    static final long MIN_VALIDITY_MS = 300_000L;
    private static final long MAX_VALIDITY_MS = 25 * 3600L * 1000L;

    interface Store {
        JSONObject load();
        JSONObject refresh() throws Exception;
        void record(String message);
    }

    interface Clock {
        long elapsedMillis();
        long wallMillis();
    }

    interface Request<T> {
        T run(JSONObject credentials) throws Exception;
    }

    private final Store store;
    private final Clock clock;
    private long nextRefreshAllowed;

    SupportCredentialSession(Store store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    /**
     * Synchronized, so concurrent callers share one cooldown and one refresh. A token equal to
     * rejectedToken is never returned, even when it is still valid. The cooldown is set before
     * refresh runs, so a failed refresh also blocks retries: a refresh at elapsed 10,000 ms allows
     * the next one only from 40,000 ms.
     */
    synchronized JSONObject credentials(String rejectedToken) throws Exception {
        JSONObject cached = store.load();
        if (cached == null) throw new Exception("请先返回主页完成安全登记");
        String cachedToken = cached.optString("support_token", "");
        if (!cachedToken.equals(rejectedToken) && reusable(cached, clock.wallMillis())) return cached;
        if (clock.elapsedMillis() < nextRefreshAllowed) throw new Exception("客服身份暂时无法更新，请稍后重试");
        nextRefreshAllowed = clock.elapsedMillis() + REFRESH_COOLDOWN_MS;

        // Only the support credentials are refreshed; the VPN state is left unchanged.
        store.record("客服凭证需要刷新（不启动 VPN）");
        JSONObject fresh;
        try {
            fresh = store.refresh();
        } catch (Exception error) {
            store.record("客服凭证刷新未完成");
            throw new Exception("客服身份暂时无法更新，请检查网络后重试");
        }
        // A cached activation code must reappear in the refreshed credentials; when the cache has
        // none, any fresh identity is accepted.
        String cachedIdentity = cached.optString("activation_code", "");
        String freshIdentity = fresh == null ? "" : fresh.optString("activation_code", "");
        if (!cachedIdentity.isEmpty() && !cachedIdentity.equals(freshIdentity)) {
            throw new Exception("账户信息已变化，请返回主页后重新打开客服");
        }
        // A null fresh fails reusable first, so optString is never reached on null.
        if (!reusable(fresh, clock.wallMillis()) || fresh.optString("support_token", "").equals(rejectedToken)) {
            store.record("客服凭证刷新结果尚不可用");
            throw new Exception("客服身份暂时无法更新，请稍后重试");
        }
        store.record("客服凭证已刷新（VPN 状态未改变）");
        return fresh;
    }

    <T> T request(Request<T> action) throws Exception {
        JSONObject credentials = credentials(null);
        try {
            return action.run(credentials);
        } catch (Exception error) {
            // Only an explicit 401 triggers a single refresh and retry;
            // other failures are rethrown unchanged.
            if (!isExplicitAuthRejection(error)) throw error;
            store.record("客服请求身份验证未通过，尝试刷新一次");
            // Passing the used token forces a refresh; while the cooldown is still running this
            // throws instead of retrying.
            JSONObject replacement = credentials(credentials.optString("support_token", ""));
            return action.run(replacement);
        }
    }

    static boolean isExplicitAuthRejection(Throwable error) {
        // Walks the whole cause chain, so a 401 wrapped by other exceptions still counts; the
        // message must match exactly.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if ("support returned HTTP 401".equals(current.getMessage())) return true;
        }
        return false;
    }

    /**
     * The token must be two non-empty base64url parts, the second decoding to 64 bytes and the
     * first to JSON with v 1 and non-blank sub and code. Times are in seconds: lifetime at most
     * 90,000 (25 hours), iat no more than 300 ahead of now, and exp more than 300 after now. With
     * now at 1,000,000, exp 1,000,400 passes and exp 1,000,200 fails.
     */
    static boolean reusable(JSONObject credentials, long nowMillis) {
        if (credentials == null || credentials.optString("support_service_url", "").trim().isEmpty()) return false;
        try {
            String[] parts = credentials.optString("support_token", "").split("\\.", -1);
            if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()
                    || Base64.getUrlDecoder().decode(parts[1]).length != 64) return false;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            long issuedAt = payload.optLong("iat", 0L);
            long expiresAt = payload.optLong("exp", 0L);
            long wallSeconds = nowMillis / 1000L;
            return payload.optInt("v", 0) == 1 && !payload.optString("sub", "").trim().isEmpty()
                    && !payload.optString("code", "").trim().isEmpty() && issuedAt > 0L
                    && expiresAt > issuedAt
                    && expiresAt - issuedAt <= MAX_VALIDITY_MS / 1000L
                    && issuedAt <= wallSeconds + 300L
                    && expiresAt > wallSeconds + MIN_VALIDITY_MS / 1000L;
        } catch (Exception ignored) {
            // Any decoding or JSON failure counts as not reusable.
            return false;
        }
    }
}
