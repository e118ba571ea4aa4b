// Stand-in for the maker's backend (registration, support, announcements, invitations,
// diagnostics, app updates and the tunnel probe paths), not to be had: a small working server on
// loopback (JDK HttpServer) that holds its state in memory. The operator's part (a staff reply, an
// announcement, an invitation code, a release) is set through its public methods.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static final int ATTEMPTS = 5;
    private static final long COOLDOWN_SECONDS = 600;
    private static final long TOKEN_SECONDS = 24 * 3600;

    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> invitationCodes = new HashMap<>();
    private final List<JSONObject> announcements = new ArrayList<>();
    /** Every request's method and path, in order, for whoever runs the stand-in. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private JSONObject release;
    private byte[] releaseFile;
    private long sequence;
    private HttpServer server;

    private static final class Account {
        final String subject;
        final String activationCode;
        long expirySeconds;
        String supportToken;
        String billingToken;
        String invitationToken;
        final List<JSONObject> messages = new ArrayList<>();
        final List<String> diagnostics = new ArrayList<>();
        int attemptsRemaining = ATTEMPTS;
        long cooldownUntilMs;
        String usedCode;
        int grantedMinutes;

        Account(String subject, String activationCode, long expirySeconds) {
            this.subject = subject;
            this.activationCode = activationCode;
            this.expirySeconds = expirySeconds;
        }
    }

    public synchronized Backend start() throws IOException {
        random.nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        notifyAll();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /* The operator's part. */

    public synchronized void staffReply(String activationCode, String text) {
        Account account = byCode(activationCode);
        addMessage(account, "staff", text);
    }

    public synchronized void announce(String title, String text) {
        announcements.add(0, new JSONObject(Map.of("title", title, "text", text, "at", Instant.now().toString())));
    }

    public synchronized void addInvitationCode(String code, int minutes) {
        invitationCodes.put(code, minutes);
    }

    public synchronized void publishRelease(long versionCode, String versionName, String notes, byte[] file) {
        release = new JSONObject(Map.of("version_code", versionCode, "version_name", versionName,
                "notes", notes, "file_name", "outsideworld-" + versionName + ".apk"));
        releaseFile = file.clone();
    }

    /** What the customer's diagnostics uploads held, oldest first. */
    public synchronized List<String> diagnostics(String activationCode) {
        return new ArrayList<>(byCode(activationCode).diagnostics);
    }

    /** The account's messages as the backend holds them. */
    public synchronized List<JSONObject> messages(String activationCode) {
        return new ArrayList<>(byCode(activationCode).messages);
    }

    private Account byCode(String activationCode) {
        for (Account account : accounts.values()) {
            if (account.activationCode.equals(activationCode)) return account;
        }
        throw new IllegalArgumentException("no account " + activationCode);
    }

    /* HTTP. */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/cdn-cgi/trace")) {
                reply(exchange, 200, "text/plain", "fl=loopback\nip=127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/generate_204")) {
                reply(exchange, 204, "text/plain", null);
            } else if (path.equals("/v1/register") && method.equals("POST")) {
                register(exchange, new JSONObject(body));
            } else if (path.equals("/v1/invitation/redeem") && method.equals("POST")) {
                redeem(exchange, new JSONObject(body));
            } else if (path.equals("/v1/android/release")) {
                release(exchange);
            } else if (path.equals("/v1/android/release/file")) {
                byte[] file;
                synchronized (this) { file = releaseFile; }
                if (file == null) reply(exchange, 404, "text/plain", null);
                else reply(exchange, 200, "application/vnd.android.package-archive", file);
            } else if (path.startsWith("/v1/support/") || path.equals("/v1/announcements")) {
                Account account = authorised(exchange);
                if (account == null) reply(exchange, 401, "text/plain", null);
                else support(exchange, account, path, method, body);
            } else {
                reply(exchange, 404, "text/plain", null);
            }
        } catch (Exception error) {
            reply(exchange, 400, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void register(HttpExchange exchange, JSONObject request) throws Exception {
        String identity = request.getString("device_identity");
        JSONObject registration;
        long sequenceNow;
        synchronized (this) {
            Account account = accounts.get(identity);
            if (account == null) {
                // A new account has no time left: time comes from an invitation code or a recharge.
                account = new Account("acct-" + hex(8), String.valueOf(100000 + random.nextInt(900000)),
                        Instant.now().getEpochSecond());
                accounts.put(identity, account);
            }
            account.supportToken = sign(account);
            account.billingToken = hex(24);
            account.invitationToken = hex(24);
            registration = registration(account);
            sequenceNow = ++sequence;
        }
        exchange.getResponseHeaders().add("X-Directory-Source", "loopback-backend");
        exchange.getResponseHeaders().add("X-Directory-Sequence", String.valueOf(sequenceNow));
        json(exchange, 200, registration);
    }

    private JSONObject registration(Account account) throws Exception {
        JSONObject value = new JSONObject()
                .put("activation_code", account.activationCode)
                .put("expiry_time", account.expirySeconds)
                .put("support_service_url", url())
                .put("support_token", account.supportToken)
                .put("billing_service_url", "https://billing.example")
                .put("billing_token", account.billingToken)
                .put("invitation", invitation(account))
                .put("invitation_token", account.invitationToken);
        // The expiry check: an account with no time left gets no connection config.
        if (account.expirySeconds > Instant.now().getEpochSecond()) value.put("config", config());
        return value;
    }

    private static JSONObject config() throws Exception {
        JSONObject tun = new JSONObject()
                .put("type", "tun").put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                .put("mtu", 9000).put("auto_route", true)
                .put("route_address", new JSONArray().put("0.0.0.0/0").put("::/0"))
                .put("route_exclude_address", new JSONArray().put("192.168.0.0/16").put("fc00::/7"));
        return new JSONObject()
                .put("inbounds", new JSONArray().put(tun))
                .put("outbounds", new JSONArray().put(new JSONObject().put("type", "direct").put("tag", "direct")));
    }

    private JSONObject invitation(Account account) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject value = new JSONObject().put("serverTimeMs", now);
        if (account.usedCode != null) {
            return value.put("state", "redeemed").put("usedCode", account.usedCode)
                    .put("grantedMinutes", account.grantedMinutes);
        }
        if (account.cooldownUntilMs > now) {
            return value.put("state", "cooldown").put("retryAfterSeconds", (account.cooldownUntilMs - now + 999) / 1000);
        }
        if (account.cooldownUntilMs > 0) {
            account.cooldownUntilMs = 0;
            account.attemptsRemaining = ATTEMPTS;
        }
        return value.put("state", "eligible").put("attemptsRemaining", account.attemptsRemaining);
    }

    private void redeem(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject answer;
        synchronized (this) {
            Account account = null;
            for (Account candidate : accounts.values()) {
                if (candidate.invitationToken != null && candidate.invitationToken.equals(request.optString("token"))) {
                    account = candidate;
                }
            }
            if (account == null) {
                reply(exchange, 401, "text/plain", null);
                return;
            }
            answer = invitation(account);
            if ("eligible".equals(answer.getString("state"))) {
                String code = request.optString("code").trim().toUpperCase(java.util.Locale.ROOT);
                Integer minutes = invitationCodes.get(code);
                if (minutes != null) {
                    account.usedCode = code;
                    account.grantedMinutes = minutes;
                    account.expirySeconds = Math.max(account.expirySeconds, Instant.now().getEpochSecond())
                            + minutes * 60L;
                    answer = invitation(account);
                } else if (--account.attemptsRemaining == 0) {
                    account.cooldownUntilMs = System.currentTimeMillis() + COOLDOWN_SECONDS * 1000;
                    answer = invitation(account);
                } else {
                    answer.put("state", "invalid_code").put("attemptsRemaining", account.attemptsRemaining);
                }
            }
        }
        json(exchange, 200, answer);
    }

    private void release(HttpExchange exchange) throws Exception {
        long current = Long.parseLong(query(exchange, "version_code", "0"));
        JSONObject answer;
        synchronized (this) {
            answer = release == null ? new JSONObject() : new JSONObject(release.toString());
        }
        answer.put("available", answer.optLong("version_code") > current);
        json(exchange, 200, answer);
    }

    private void support(HttpExchange exchange, Account account, String path, String method, String body)
            throws Exception {
        if (path.equals("/v1/announcements")) {
            synchronized (this) {
                json(exchange, 200, new JSONObject().put("announcements", new JSONArray(announcements)));
            }
        } else if (path.equals("/v1/support/messages") && method.equals("POST")) {
            JSONObject message;
            synchronized (this) {
                message = addMessage(account, "customer", new JSONObject(body).getString("text"));
            }
            json(exchange, 200, new JSONObject().put("message", message));
        } else if (path.equals("/v1/support/messages")) {
            long after = Long.parseLong(query(exchange, "after", "0"));
            long deadline = System.currentTimeMillis() + Math.min(60, Long.parseLong(query(exchange, "wait", "0"))) * 1000;
            JSONArray found = new JSONArray();
            synchronized (this) {
                while (true) {
                    for (JSONObject message : account.messages) {
                        if (message.getLong("sequence") > after) found.put(message);
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (found.length() > 0 || left <= 0 || server == null) break;
                    wait(left);
                }
            }
            json(exchange, 200, new JSONObject().put("messages", found));
        } else if (path.equals("/v1/support/diagnostics") && method.equals("POST")) {
            int lines = body.isEmpty() ? 0 : body.split("\n").length;
            synchronized (this) {
                account.diagnostics.add(body);
            }
            json(exchange, 200, new JSONObject().put("message",
                    "日志已上传：" + lines + " 行，" + body.getBytes(StandardCharsets.UTF_8).length + " 字节"));
        } else {
            reply(exchange, 404, "text/plain", null);
        }
    }

    private JSONObject addMessage(Account account, String author, String text) {
        JSONObject message = new JSONObject(Map.of("sequence", account.messages.size() + 1L, "author", author, "text", text,
                "at", Instant.now().toString()));
        account.messages.add(message);
        notifyAll();
        return message;
    }

    /* Support tokens: base64url(payload).base64url(HMAC-SHA512), valid a day; only the newest counts. */

    private String sign(Account account) throws Exception {
        long now = Instant.now().getEpochSecond();
        JSONObject payload = new JSONObject().put("v", 1).put("sub", account.subject)
                .put("code", account.activationCode).put("iat", now).put("exp", now + TOKEN_SECONDS)
                .put("jti", hex(8));
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return encoded + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac(encoded));
    }

    private synchronized Account authorised(HttpExchange exchange) {
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header == null ? "" : header.replaceFirst("^Bearer ", "");
            String[] parts = token.split("\\.", -1);
            if (parts.length != 2 || !java.security.MessageDigest.isEqual(mac(parts[0]),
                    Base64.getUrlDecoder().decode(parts[1]))) return null;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (payload.getLong("exp") <= Instant.now().getEpochSecond()) return null;
            for (Account account : accounts.values()) {
                if (token.equals(account.supportToken)) return account;
            }
            return null;
        } catch (Exception error) {
            return null;
        }
    }

    private byte[] mac(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item));
        return text.toString();
    }

    private static String query(HttpExchange exchange, String name, String fallback) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) return parts[1];
            }
        }
        return fallback;
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || status == 204 ? -1 : body.length);
        if (body != null && status != 204) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }
}
