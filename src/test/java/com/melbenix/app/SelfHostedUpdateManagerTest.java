/*
 * Tests the update manager against a local HTTPS MockWebServer on port 443, using a generated
 * certificate for the update server's host name that is installed as the default HTTPS trust. Each
 * test queues server responses first, then starts a check or download. It then calls
 * awaitMainLooper, which waits for the worker to post its result and runs it on the main looper.
 * The helpers check and download collect callback results into lists and return the first one. The
 * last test drives MainActivity through the same server and looper helpers.
 */
package com.melbenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the update jobs against a local HTTPS server that answers as vendor.example. */
@RunWith(RobolectricTestRunner.class)
public class SelfHostedUpdateManagerTest {

    /**
     * The download body served by the mock server; SHA256 is its lowercase hex digest, used both
     * in manifests and as the expected hash.
     */
    private static final ByteString APK = ByteString.encodeUtf8("verified apk bytes");
    private static final String SHA256 = APK.sha256().hex();

    /**
     * JUnit builds a new test instance per test, so each test gets a fresh server and an empty
     * response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private SelfHostedUpdateManager manager;

    @Before
    public void setUp() throws Exception {
        // The subject alternative name must match the host in the update URLs, or hostname
        // verification would fail the connection.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("vendor.example").build();
        // The second argument false means the server does not act as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate)
                .build().sslSocketFactory(), false);
        // Replaces the JVM-wide default, so every HttpsURLConnection trusts just this one
        // certificate, built without the platform roots.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Port 443 lets URLs with no explicit port reach this server.
        server.start(443);
        manager = new SelfHostedUpdateManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // closeRejectsLaterCalls has already closed the manager by this point, so close is
        // expected to tolerate a second call.
        manager.close();
        server.shutdown();
    }

    @Test
    public void checkOffersNewerValidUpdate() throws Exception {
        SelfHostedUpdateManager.Update update = check("1.0.0", manifest("1.0.1"));
        assertEquals("1.0.1", update.version);
        assertEquals(url("1.0.1"), update.downloadUrl);
        assertEquals(APK.size(), update.sizeBytes);
    }

    @Test
    public void versionComparison() throws Exception {
        // Expects the suffix after the numbers to be ignored and parts to be compared as numbers:
        // 10 beats 9, an equal version is not offered, and 1.3 is newer than 1.2.10 because 3 > 2.
        assertEquals("1.2.10", check("1.2.9-debug", manifest("1.2.10")).version);
        assertNull(check("1.2.10", manifest("1.2.10")));
        assertNull(check("1.3", manifest("1.2.10")));
    }

    @Test
    public void invalidManifestsOfferNothing() throws Exception {
        // Each manifest breaks one rule: a two-character hash, a different host, a different path,
        // a file version (2.1) that does not match the version field, size 0, and a size one byte
        // over 200 MiB (209715201).
        String[] manifests = {
            manifest("2.0", url("2.0"), "ab", APK.size()),
            manifest("2.0", "https://evil.example/apps_download.php?file=melbenix-android-2.0.apk",
                    SHA256, APK.size()),
            manifest("2.0", "https://vendor.example/download.php?file=melbenix-android-2.0.apk",
                    SHA256, APK.size()),
            manifest("2.0", url("2.1"), SHA256, APK.size()),
            manifest("2.0", url("2.0"), SHA256, 0),
            manifest("2.0", url("2.0"), SHA256, 200L * 1024 * 1024 + 1),
        };
        for (String manifest : manifests) {
            // The manifest is the assertion message, so a failure shows which case was offered.
            assertNull(manifest, check("1.0.0", manifest));
        }
    }

    @Test
    public void failedCheckOffersNothing() throws Exception {
        // A 500 status with a valid manifest body must still offer nothing; null tells check to
        // queue no response of its own.
        server.enqueue(new MockResponse().setResponseCode(500).setBody(manifest("2.0")));
        assertNull(check("1.0.0", null));
    }

    @Test
    public void secondCheckWhileOneRunsIsIgnored() throws Exception {
        List<SelfHostedUpdateManager.Update> offered = new ArrayList<>();
        server.enqueue(new MockResponse().setBody(manifest("2.0")));
        // The second call starts before the first has finished. The test expects a single request
        // and a single offer, meaning the second call is dropped rather than queued.
        manager.checkForUpdate("1.0.0", offered::add);
        manager.checkForUpdate("1.0.0", offered::add);
        awaitMainLooper();
        assertEquals(1, offered.size());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadDeliversVerifiedFile() throws Exception {
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        // The file name is expected to come from the URL's file parameter, inside an "updates"
        // folder.
        File file = (File) download(SHA256, APK.size());
        assertEquals("melbenix-android-2.0.apk", file.getName());
        assertEquals("updates", file.getParentFile().getName());
        assertArrayEquals(APK.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadsReportIntegrityOrNetwork() throws Exception {
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        // Each download consumes the next queued response. A wrong hash and a size one byte too
        // large both report integrity failure (true), while a 404 reports false.
        assertEquals(true, download(ByteString.encodeUtf8("other").sha256().hex(), APK.size()));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        assertEquals(true, download(SHA256, APK.size() + 1));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals(false, download(SHA256, APK.size()));
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        String[] left = directory.list();
        // Failed downloads must leave no file behind; the folder may be missing or empty.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void closeRejectsLaterCalls() {
        manager.close();
        // The exception is expected to reach the caller directly, not through a callback.
        assertThrows(RejectedExecutionException.class,
                () -> manager.checkForUpdate("1.0.0", update -> { }));
    }

    @Test
    public void mainActivityShowsVerifiedDownload() throws Exception {
        // The responses are served in queue order: the manifest answers the check, then the APK
        // bytes answer the download.
        server.enqueue(new MockResponse().setBody(manifest("1.0.1")));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        String[] lines = RunApp.runUntilOutcome(controller).getText().toString().split("\n");
        // The lines must appear in order: the installed version, the offer, then the verified path
        // that is read back and compared with the served bytes.
        assertEquals("Installed version: 1.0.0", lines[0]);
        assertEquals("Update offered: 1.0.1", lines[1]);
        String path = lines[2].substring("Downloaded and verified: ".length());
        assertArrayEquals(APK.toByteArray(), Files.readAllBytes(new File(path).toPath()));
        controller.destroy();
    }

    private SelfHostedUpdateManager.Update check(String installed, String manifest)
            throws InterruptedException {
        // A null manifest queues nothing, for tests that have already queued their own response.
        if (manifest != null) {
            server.enqueue(new MockResponse().setBody(manifest));
        }
        List<SelfHostedUpdateManager.Update> offered = new ArrayList<>();
        manager.checkForUpdate(installed, offered::add);
        awaitMainLooper();
        // Returns null when no offer was posted within the wait.
        return offered.isEmpty() ? null : offered.get(0);
    }

    /** Returns the verified file, or whether the failure was an integrity failure. */
    private Object download(String sha256, long size) throws InterruptedException {
        List<Object> outcome = new ArrayList<>();
        manager.download(new SelfHostedUpdateManager.Update("2.0", url("2.0"), sha256, size),
                new SelfHostedUpdateManager.DownloadListener() {
                    @Override
                    public void onDownloadReady(File verifiedFile) {
                        outcome.add(verifiedFile);
                    }

                    @Override
                    public void onDownloadFailed(boolean integrityFailure) {
                        outcome.add(integrityFailure);
                    }
                });
        awaitMainLooper();
        // If no callback arrived within the wait, get(0) throws IndexOutOfBoundsException and
        // fails the test.
        return outcome.get(0);
    }

    /** Waits until the worker thread posts its result, then runs it on the main looper. */
    private static void awaitMainLooper() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls every 10 ms while nothing has been posted, giving up after 20000 ms. idle then
        // runs whatever was posted, which may be nothing.
        for (int waited = 0; looper.isIdle() && waited < 20000; waited += 10) {
            Thread.sleep(10);
        }
        looper.idle();
    }

    private static String url(String version) {
        return "https://vendor.example/apps_download.php?file=melbenix-android-" + version + ".apk";
    }

    private static String manifest(String version) {
        return manifest(version, url(version), SHA256, APK.size());
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so values must not contain quotes;
     * size is written as a number.
     */
    private static String manifest(String version, String url, String sha256, long size) {
        return "{\"version\":\"" + version + "\",\"download_url\":\"" + url
                + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size + "}";
    }
}
