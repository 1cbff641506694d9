/*
 * Checks a fixed HTTPS manifest for a newer app version, downloads the announced APK into
 * app-private storage, and checks its size and SHA-256 hash before handing the file over.
 * checkForUpdate runs fetchUpdate and download runs downloadAndVerify, both on one shared
 * background thread, so a download requested during a check waits for it. Each posts its outcome
 * back to the main thread, where the in-progress flag is cleared and the listener is called. The
 * Update returned by a check carries the manifest's version, URL, hash and size into the later
 * verification. Both requests refuse redirects and any URL rejected by isTrustedMelbenixUrl.
 */
package com.melbenix.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class SelfHostedUpdateManager {

    /**
     * Holds the values read from the manifest. The hash is lowercased here so it can be compared
     * with toHex output, which is always lowercase.
     */
    static final class Update {
        final String version;
        final String downloadUrl;
        final String sha256;
        final long sizeBytes;

        Update(String version, String downloadUrl, String sha256, long sizeBytes) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256.toLowerCase(Locale.ROOT);
            this.sizeBytes = sizeBytes;
        }
    }

    interface UpdateCheckListener {
        void onUpdateAvailable(Update update);
    }

    interface DownloadListener {
        void onDownloadReady(File verifiedFile);

        /**
         * integrityFailure is true when the size limit, the advertised length, the byte count or
         * the hash does not match, and false for any other I/O error.
         */
        void onDownloadFailed(boolean integrityFailure);
    }

    private static final int NETWORK_TIMEOUT_MS = 20000;
    /**
     * 200 MiB, or 209,715,200 bytes. It caps both the size announced in the manifest and the
     * number of bytes actually streamed.
     */
    private static final long MAX_UPDATE_SIZE_BYTES = 200L * 1024L * 1024L;
    private static final String UPDATE_MANIFEST_URL =
            "https://vendor.example/apps_update.php";
    private static final String MELBENIX_HOST = "vendor.example";
    private static final String MELBENIX_WWW_HOST = "www.vendor.example";

    private final Context appContext;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both flags are cleared only in the runnable posted to the main thread. A repeat call made
     * before the listener fires therefore returns without any callback.
     */
    private boolean checkInProgress;
    private boolean downloadInProgress;

    SelfHostedUpdateManager(Context context) {
        appContext = context.getApplicationContext();
    }

    void checkForUpdate(String installedVersion, UpdateCheckListener listener) {
        if (checkInProgress) {
            return;
        }
        checkInProgress = true;
        executor.execute(() -> {
            Update update = null;
            try {
                update = fetchUpdate(installedVersion);
            } catch (IOException | JSONException | IllegalArgumentException ignoredException) {
                // A failed check is silently ignored; no update is reported.
            }
            // The result is copied into an effectively final local so the posted lambda can
            // capture it.
            Update result = update;
            mainHandler.post(() -> {
                checkInProgress = false;
                if (result != null) {
                    listener.onUpdateAvailable(result);
                }
            });
        });
    }

    void download(Update update, DownloadListener listener) {
        if (downloadInProgress) {
            return;
        }
        downloadInProgress = true;
        executor.execute(() -> {
            File verifiedFile = null;
            boolean integrityFailure = false;
            try {
                verifiedFile = downloadAndVerify(update);
            } catch (IntegrityException ignoredException) {
                integrityFailure = true;
            } catch (IOException ignoredException) {
                integrityFailure = false;
            }
            File result = verifiedFile;
            boolean failedIntegrityCheck = integrityFailure;
            mainHandler.post(() -> {
                downloadInProgress = false;
                if (result != null) {
                    listener.onDownloadReady(result);
                } else {
                    listener.onDownloadFailed(failedIntegrityCheck);
                }
            });
        });
    }

    /**
     * Discards queued work and interrupts the running task. Results that are already posted can
     * still reach listeners.
     */
    void close() {
        executor.shutdownNow();
    }

    private Update fetchUpdate(String installedVersion)
            throws IOException, JSONException {
        // The manifest URL is a constant, but it goes through the same scheme and host check as
        // download URLs.
        if (!isTrustedMelbenixUrl(Uri.parse(UPDATE_MANIFEST_URL))) {
            throw new IOException("Untrusted update manifest URL");
        }
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(UPDATE_MANIFEST_URL)
                .openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
        connection.setReadTimeout(NETWORK_TIMEOUT_MS);
        // Redirects are not followed because the host check only sees the requested URL. A 3xx
        // reply fails the status check below instead.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent",
                "MelbenixAppAndroid/" + installedVersion);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update manifest request failed");
            }
            String payload = readUtf8(connection.getInputStream());
            JSONObject manifest = new JSONObject(payload);
            // optString yields an empty string for a missing field, and a missing size becomes -1.
            // isValidUpdate then rejects both.
            Update update = new Update(manifest.optString("version"),
                    manifest.optString("download_url"),
                    manifest.optString("sha256"),
                    manifest.optLong("size", -1L));
            if (!isValidUpdate(update)) {
                return null;
            }
            // The update is reported only when it is strictly newer. An equal version returns
            // null, just like an invalid manifest.
            return isVersionNewer(update.version, installedVersion) ? update : null;
        } finally {
            connection.disconnect();
        }
    }

    private File downloadAndVerify(Update update)
            throws IOException, IntegrityException {
        if (!isTrustedMelbenixUrl(Uri.parse(update.downloadUrl))) {
            throw new IOException("Untrusted update download URL");
        }
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(update.downloadUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
        connection.setReadTimeout(NETWORK_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept",
                "application/vnd.android.package-archive");
        File partial = null;
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update download failed");
            }
            // The length is -1 when the server sends none, and then only the streamed checks below
            // apply. Example: a header of 5,000,000 against a manifest size of 4,999,999 fails
            // before any file is created.
            long advertisedSize = connection.getContentLengthLong();
            if (advertisedSize > MAX_UPDATE_SIZE_BYTES
                    || (advertisedSize >= 0L && advertisedSize != update.sizeBytes)) {
                throw new IntegrityException();
            }
            File directory = new File(appContext.getFilesDir(), "updates");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create update directory");
            }
            File target = new File(directory, "melbenix-android-"
                    + update.version + ".apk");
            // Bytes go to a .part file first, so the target name only ever refers to a fully
            // checked file.
            partial = new File(directory, target.getName() + ".part");
            if (partial.exists() && !partial.delete()) {
                throw new IOException("Unable to replace incomplete update");
            }

            MessageDigest digest = newSha256Digest();
            long total = 0L;
            byte[] buffer = new byte[16384];
            try (InputStream input = new BufferedInputStream(
                    connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(partial)) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // The limit is tested before each write, so the partial file never grows
                    // beyond MAX_UPDATE_SIZE_BYTES.
                    if (total > MAX_UPDATE_SIZE_BYTES) {
                        throw new IntegrityException();
                    }
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }
            }

            String calculated = toHex(digest.digest());
            // Both the exact byte count and the hash must match the manifest. A truncated stream
            // fails here even when the server sent no length header.
            if (total != update.sizeBytes || !update.sha256.equals(calculated)) {
                throw new IntegrityException();
            }
            // An earlier file for the same version is deleted first, because renameTo may fail
            // when the destination exists.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace previous update");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to finalize update");
            }
            return target;
        } finally {
            connection.disconnect();
            // After a successful rename the .part file no longer exists, so this only removes
            // leftovers from failed or interrupted downloads.
            if (partial != null && partial.exists()) {
                partial.delete();
            }
        }
    }

    private static boolean isValidUpdate(Update update) {
        // Requires a well-formed version, a size in the range 1 to MAX_UPDATE_SIZE_BYTES, and
        // exactly 64 hex digits of hash.
        if (!isVersionString(update.version) || update.sizeBytes <= 0L
                || update.sizeBytes > MAX_UPDATE_SIZE_BYTES
                || !update.sha256.matches("[0-9a-fA-F]{64}")) {
            return false;
        }

        Uri uri = Uri.parse(update.downloadUrl);
        String path = uri.getPath();
        String fileName = uri.getQueryParameter("file");
        // The download URL must use an allowed host, have one of the two listed paths, and carry a
        // file query parameter equal to the name downloadAndVerify saves under. For version 2.4.1,
        // that is the prefix followed by 2.4.1.apk.
        return isTrustedMelbenixUrl(uri)
                && ("/apps_download".equals(path)
                || "/apps_download.php".equals(path))
                && (("melbenix-android-" + update.version + ".apk")
                .equals(fileName));
    }

    /**
     * A null URI, a non-https scheme, or a host other than the two constants is rejected. Host
     * comparison ignores case.
     */
    private static boolean isTrustedMelbenixUrl(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        return MELBENIX_HOST.equalsIgnoreCase(host)
                || MELBENIX_WWW_HOST.equalsIgnoreCase(host);
    }

    /**
     * Compares dotted parts numerically and pads the shorter side with zeros. Example: candidate
     * 1.2.10 against installed 1.2.9-beta splits into [1,2,10] and [1,2,9,beta]. At index 2, 10 >
     * 9, so the result is true. Candidate 1.2 against installed 1.2.0 is equal throughout and
     * gives false.
     */
    private static boolean isVersionNewer(String candidate, String installed) {
        String[] candidateParts = candidate.split("\\.");
        // Installed versions are also split on hyphens, into at most five pieces. Non-numeric
        // pieces such as a suffix count as 0.
        String[] installedParts = installed.split("[-.]", 5);
        int count = Math.max(candidateParts.length, installedParts.length);
        for (int index = 0; index < count; index++) {
            try {
                long candidateValue = index < candidateParts.length
                        ? Long.parseLong(candidateParts[index]) : 0L;
                long installedValue = index < installedParts.length
                    && installedParts[index].matches("\\d+")
                    ? Long.parseLong(installedParts[index]) : 0L;
                if (candidateValue != installedValue) {
                    return candidateValue > installedValue;
                }
            } catch (NumberFormatException ignoredException) {
                // The candidate already passed isVersionString, so this is reached only when a
                // part is too large for a long.
                return false;
            }
        }
        return false;
    }

    private static boolean isVersionString(String version) {
        return version != null && version.matches("[0-9]+(?:\\.[0-9]+){1,3}");
    }

    private static MessageDigest newSha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Reads the whole body into memory as UTF-8 and closes the stream when done.
     */
    private static String readUtf8(InputStream input) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            StringBuilder text = new StringBuilder();
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }
    }

    /**
     * Masking with 0xff turns a negative byte such as -1 into 255, giving two hex digits, ff,
     * rather than a sign-extended value.
     */
    private static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte item : value) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * Marks size or hash mismatches, so download can report them separately from plain I/O
     * failures.
     */
    private static final class IntegrityException extends IOException {}
}
