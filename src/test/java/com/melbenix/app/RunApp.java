package com.melbenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Android host's part for stubs/run-app, outside the test suite: trusts the update
 * server's certificate, starts MainActivity, runs the main looper until the screen shows the
 * download's outcome or 10 seconds pass, prints the screen, keeps a copy of a verified file in
 * target/ and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        char[] password = System.getProperty("vendor.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("vendor.keystore"))) {
            keyStore.load(input, password);
        }
        TrustManagerFactory trust =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        String text = runUntilOutcome(controller).getText().toString();
        System.out.print(text);
        // Robolectric removes the app's data folder when the run ends, so keep a copy to check.
        Matcher verified = Pattern.compile("verified: (.*)").matcher(text);
        if (verified.find()) {
            Path kept = Path.of("target", Path.of(verified.group(1)).getFileName().toString());
            Files.copy(Path.of(verified.group(1)), kept, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Copy of the verified file: " + kept);
        }
        controller.destroy();
    }

    /** Runs the main looper until the screen shows the download's outcome or 10 seconds pass. */
    static TextView runUntilOutcome(ActivityController<MainActivity> controller)
            throws InterruptedException {
        TextView screen = (TextView) ((ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        for (int waited = 0; !screen.getText().toString().contains("Download")
                && waited < 10000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }
}
