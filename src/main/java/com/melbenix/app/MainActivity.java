/*
 * Shows the installed version, asks the manager for an update and, only after one is offered,
 * starts its download, so the download listener is nested inside the check callback. Every step
 * appends one line to the same text view. The manager is created in onCreate and closed in
 * onDestroy, so each activity instance owns exactly one manager.
 */
package com.melbenix.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * Launcher activity: checks the update server with the installed version, downloads an offered
 * update and shows each step on one text view.
 */
public final class MainActivity extends Activity {

    /**
     * Kept as a field so onDestroy closes the same manager instance that onCreate started jobs on.
     */
    private SelfHostedUpdateManager updateManager;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        updateManager = new SelfHostedUpdateManager(this);
        String installedVersion;
        try {
            installedVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // A missing entry for the app's own package is rethrown unchecked, so onCreate fails
            // instead of checking with no version to compare.
            throw new IllegalStateException(exception);
        }
        show("Installed version: " + installedVersion);
        // When nothing newer is offered, this callback never runs and the screen keeps only the
        // installed-version line.
        updateManager.checkForUpdate(installedVersion, update -> {
            show("Update offered: " + update.version);
            updateManager.download(update,
                    new SelfHostedUpdateManager.DownloadListener() {
                        @Override
                        public void onDownloadReady(File verifiedFile) {
                            // Both outcome lines contain "Download" and the offer line does not;
                            // the run loop in the tests waits for that word, so it must not appear
                            // in earlier lines.
                            show("Downloaded and verified: " + verifiedFile.getPath());
                        }

                        @Override
                        public void onDownloadFailed(boolean integrityFailure) {
                            // The tests report true for a wrong hash or size and false for an HTTP
                            // error such as 404.
                            show(integrityFailure
                                    ? "Download failed: integrity check"
                                    : "Download failed: network or storage error");
                        }
                    });
        });
    }

    @Override
    protected void onDestroy() {
        updateManager.close();
        super.onDestroy();
    }

    private void show(String line) {
        statusView.append(line + "\n");
    }
}
