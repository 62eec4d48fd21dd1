/*
 * Runs DownloadService through AndroidPart against a local update server over HTTPS. A good url
 * must save the exact served file and start the installer on it. A missing file must show a toast
 * and start no activity.
 */
package com.daltaro.yinchuan_customer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daltaro.yinchuan_customer.AndroidPart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Needs stubs/UpdateServer.java running with stubs/update.apk (stubs/servers starts it). */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Services started in a test are run by this object's pump while waitFor polls.
     */
    private final AndroidPart device = new AndroidPart(null);

    private void download(String url) {
        device.app.startService(new Intent(device.app, DownloadService.class).putExtra("url", url));
    }

    @Test
    public void downloadsAndHandsTheFileToTheInstaller() throws Exception {
        download("https://app.update-server.example:9801/apk/update.apk");
        // peek leaves the intent in place for getNextStartedActivity below.
        device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null);

        Intent install = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/update.apk")),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void failedDownloadToastsAndInstallsNothing() {
        // A path the server does not have; HttpURLConnection.getInputStream throws on an error
        // status, which takes the service into its failure branch.
        download("https://app.update-server.example:9801/apk/missing.apk");
        device.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Lets the service thread finish after the toast, so a late install intent would still be
        // caught.
        device.settle();
        // null means no activity was started.
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }
}
