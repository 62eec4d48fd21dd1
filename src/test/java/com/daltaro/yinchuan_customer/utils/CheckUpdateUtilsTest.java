/*
 * Checks the update prompt end to end: offer() fetches the server's version JSON, setAppVersion
 * rewrites the installed versionCode relative to that offer, and then the activity is launched.
 * One test sets the code one below the offer and expects a dialog whose text and download button
 * match the offer; the other sets it equal and expects no dialog. The version must be set before
 * launch, because the dialog is looked for right after launch with no further step.
 */
package com.daltaro.yinchuan_customer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.daltaro.yinchuan_customer.AndroidPart;
import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.activity.MainActivity;
import com.daltaro.yinchuan_customer.service.DownloadService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Needs stubs/UpdateServer.java running (stubs/servers starts it). */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateUtilsTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own instance.
     */
    private final AndroidPart device = new AndroidPart(null);

    /** What the update server stand-in offers. */
    static JSONObject offer() throws Exception {
        // The whole body is read and only its result object is returned; the tests read version,
        // description and apk_file from it.
        try (InputStream in = new URL("https://app.update-server.example:9801/get/version?cid=41&type=android")
                .openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
        }
    }

    private void setAppVersion(int versionCode) {
        // Writes versionCode into the shadow package manager's own package info, so later package
        // lookups see this value.
        shadowOf(device.app.getPackageManager())
                .getInternalMutablePackageInfo(device.app.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void newerVersionAsksAndStartsDownload() throws Exception {
        JSONObject offer = offer();
        // For an offered version of 12 the app reports 11, which must count as older and bring up
        // the dialog.
        setAppVersion(offer.getInt("version") - 1);
        MainActivity activity = device.launch(null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity; unwrapping one level checks that the dialog
        // belongs to the launched activity.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("检测到更新", ((TextView) dialog.findViewById(R.id.title_ios_dialog)).getText().toString());
        assertEquals(offer.getString("description"),
                ((TextView) dialog.findViewById(R.id.tv_ios_dialog)).getText().toString());

        // The positive button must start DownloadService, passing the offered APK address under
        // the url extra.
        dialog.findViewById(R.id.positive_ios_dialog).performClick();
        Intent started = shadowOf(device.app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(offer.getString("apk_file"), started.getStringExtra("url"));
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        // Equal codes must count as up to date, so no dialog is shown at all.
        setAppVersion(offer().getInt("version"));
        device.launch(null);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
