// Stand-in for the native half of androidbridge (the maker's Go client library, not to be had):
// a small working client under Robolectric. It finds the backend through the system property
// outsideworld.backend (the bootstrap address), talks HTTP with JSON to it and writes the
// diagnostic log on disk.
package standin;

import androidbridge.AndroidDownloadResult;
import androidbridge.AndroidUpdateResult;
import androidbridge.Androidbridge;
import androidbridge.RegistrationResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Androidbridge.class, isInAndroidSdk = false)
public class ShadowAndroidbridge {
    public static final String BOOTSTRAP = "outsideworld.backend";
    private static final AtomicInteger REFNUMS = new AtomicInteger(1);

    static int nextRefnum() {
        return REFNUMS.getAndIncrement();
    }

    /**
     * The body is empty, so none of the native side's start-up work runs under Robolectric.
     */
    @Implementation protected static void _init() {}

    @Implementation
    protected static RegistrationResult register(String deviceIdentity, String deviceName, String manufacturer,
            String statePath, boolean firstLaunch) throws Exception {
        String backend = System.getProperty(BOOTSTRAP, "").replaceAll("/+$", "");
        if (backend.isEmpty()) throw new Exception("all bootstrap mirrors failed: no bootstrap address is set");
        JSONObject request = new JSONObject().put("device_identity", deviceIdentity)
                .put("device_name", deviceName).put("manufacturer", manufacturer).put("first_launch", firstLaunch);
        HttpURLConnection connection;
        try {
            connection = send("POST", backend + "/v1/register", null, request.toString(), 15);
            int status = connection.getResponseCode();
            // A server fault may pass; a refusal (4xx) stands.
            if (status >= 500) throw new Exception("registration request failed: HTTP " + status);
            if (status / 100 != 2) throw new Exception("register refused: HTTP " + status);
        } catch (IOException error) {
            throw new Exception("all bootstrap mirrors failed: " + error, error);
        }
        String json = read(connection);
        File state = new File(statePath);
        state.mkdirs();
        Files.write(new File(state, "backend.url").toPath(), backend.getBytes(StandardCharsets.UTF_8));
        RegistrationResult result = new RegistrationResult();
        result.setJSON(json);
        result.setSource(connection.getHeaderField("X-Directory-Source"));
        result.setSequence(Long.parseLong(connection.getHeaderField("X-Directory-Sequence")));
        result.setLastGood(true);
        return result;
    }

    @Implementation
    protected static String supportMessages(String serviceUrl, String token, String trustDirectory,
            long after, long waitSeconds) throws Exception {
        return support("GET", serviceUrl + "/v1/support/messages?after=" + after + "&wait=" + waitSeconds,
                token, null, (int) waitSeconds + 15);
    }

    @Implementation
    protected static String supportSend(String serviceUrl, String token, String trustDirectory, String text)
            throws Exception {
        return support("POST", serviceUrl + "/v1/support/messages", token,
                new JSONObject().put("text", text).toString(), 15);
    }

    @Implementation
    protected static String announcements(String serviceUrl, String token, String trustDirectory) throws Exception {
        return support("GET", serviceUrl + "/v1/announcements", token, null, 15);
    }

    /** Sends every file of the diagnostics folder; returns the backend's answer for the person. */
    @Implementation
    protected static String supportUploadDiagnostics(String serviceUrl, String token, String trustDirectory,
            String directory) throws Exception {
        StringBuilder logs = new StringBuilder();
        File[] files = new File(directory).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                logs.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        String answer = support("POST", serviceUrl + "/v1/support/diagnostics", token, logs.toString(), 30);
        return new JSONObject(answer).getString("message");
    }

    @Implementation
    protected static synchronized void recordDiagnosticLog(String directory, String category, String message) {
        try {
            File folder = new File(directory);
            folder.mkdirs();
            String line = Instant.now() + " [" + category + "] " + message.replace("\n", "\\n") + "\n";
            Files.write(new File(folder, "client.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static String redeemInvitation(String invitationToken, String code, String trustDirectory)
            throws Exception {
        JSONObject request = new JSONObject().put("token", invitationToken).put("code", code);
        return call("POST", backend(trustDirectory) + "/v1/invitation/redeem", null, request.toString(), "invitation");
    }

    @Implementation
    protected static AndroidUpdateResult checkAndroidUpdate(long currentVersionCode, String trustDirectory,
            String updatesDirectory) throws Exception {
        String backend = backend(trustDirectory);
        JSONObject release = new JSONObject(call("GET", backend + "/v1/android/release?version_code="
                + currentVersionCode, null, null, "update"));
        AndroidUpdateResult result = new AndroidUpdateResult();
        result.setAvailable(release.optBoolean("available"));
        result.setVersionCode(release.optLong("version_code"));
        result.setVersionName(release.optString("version_name"));
        result.setReleaseNotes(release.optString("notes"));
        result.setFileName(release.optString("file_name"));
        result.setTargetPath(new File(updatesDirectory, release.optString("file_name")).getAbsolutePath());
        result.setSource(backend);
        return result;
    }

    @Implementation
    protected static AndroidDownloadResult downloadAndroidUpdate(String trustDirectory, String targetPath)
            throws Exception {
        String backend = backend(trustDirectory);
        HttpURLConnection connection = send("GET", backend + "/v1/android/release/file", null, null, 60);
        if (connection.getResponseCode() / 100 != 2) {
            throw new Exception("update returned HTTP " + connection.getResponseCode());
        }
        File target = new File(targetPath);
        target.getParentFile().mkdirs();
        long size;
        try (InputStream input = connection.getInputStream()) {
            size = Files.copy(input, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        AndroidDownloadResult result = new AndroidDownloadResult();
        result.setSize(size);
        result.setSource(backend);
        return result;
    }

    /** The backend's address that register kept in the state folder. */
    private static String backend(String trustDirectory) throws Exception {
        File saved = new File(trustDirectory, "backend.url");
        if (!saved.isFile()) throw new Exception("no backend is known yet: register first");
        return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String support(String method, String url, String token, String body, int readSeconds)
            throws Exception {
        HttpURLConnection connection = send(method, url, token, body, readSeconds);
        int status = connection.getResponseCode();
        if (status / 100 != 2) throw new Exception("support returned HTTP " + status);
        return read(connection);
    }

    private static String call(String method, String url, String token, String body, String kind) throws Exception {
        HttpURLConnection connection = send(method, url, token, body, 15);
        int status = connection.getResponseCode();
        if (status / 100 != 2) throw new Exception(kind + " returned HTTP " + status);
        return read(connection);
    }

    private static HttpURLConnection send(String method, String url, String token, String body, int readSeconds)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(readSeconds * 1_000);
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
