/*
 * Runs the app for a set time and prints what changes on its screen: load state, each new page
 * url, each dialog and each notification. A loop pumps the started services and the main looper
 * every 200 ms. For each newly loaded url it fetches the url itself and drives the app's
 * WebViewClient, because Robolectric's WebView loads nothing. Dialogs and notifications already
 * printed are kept in one set so each is printed once.
 */
package com.daltaro.yinchuan_customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.daltaro.yinchuan_customer.activity.MainActivity;
import com.daltaro.yinchuan_customer.view.LoadStateView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and prints what its screen shows; an example, not a test. Android's part
 * is done here: the launcher start, the services (AndroidPart) and the WebView engine, which fetches each
 * page. Run it with the README's start command; -Dseconds sets how long it runs, -DandroidId the device's id.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // device-1 unless -DandroidId is given; the same string is the push topic.
        String androidId = System.getProperty("androidId", "device-1");
        // Long.getLong reads the seconds property and defaults to 60; e.g. -Dseconds=5 gives 1000
        // * 5 = 5000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        AndroidPart device = new AndroidPart(androidId);
        MainActivity activity = device.launch(null);
        System.out.println("MainActivity started; push topic (ANDROID_ID): " + androidId);

        WebView web = activity.findViewById(R.id.web);
        LoadStateView lsv = activity.findViewById(R.id.lsv);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Object> shown = new HashSet<>();
        String page = null;
        // Starts null so the first state read is printed.
        LoadStateView.NETSTATE state = null;
        while (System.currentTimeMillis() < end) {
            device.pump();
            // Printed only on change, so a steady state prints once.
            if (lsv.getState() != state) {
                state = lsv.getState();
                System.out.println("load state: " + state);
            }
            // The shadow only records loadUrl calls. A url that differs from the last one handled
            // is fetched, so loading the same url again is not fetched again.
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(page)) {
                page = url;
                System.out.println("page: " + url);
                load(web, url);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Set.add returns false for a dialog already seen, so each is printed once while it
            // stays shown.
            if (dialog != null && dialog.isShowing() && shown.add(dialog)) {
                System.out.println("dialog: " + text(dialog, R.id.title_ios_dialog) + " / " + text(dialog, R.id.tv_ios_dialog));
            }
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // Notifications without EXTRA_TEXT are not printed.
                if (text != null && shown.add(n)) {
                    System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + text);
                }
            }
            Thread.sleep(200);
        }
    }

    /** The WebView engine's part: fetches the page and reports to the app's WebViewClient. */
    private static void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Same order as the real engine: started, then an error if any, then always finished.
        client.onPageStarted(web, url, null);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Only the status is checked and the body is not read; a status of 400 or more counts
            // as failure, e.g. 404 becomes IOException HTTP 404.
            if (conn.getResponseCode() >= 400) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            System.out.println("page failed: " + e);
            // ERROR_CONNECT is reported for every failure, whatever its cause.
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Called after an error too, as the engine does; MainActivity's client then keeps ERR.
        client.onPageFinished(web, url);
    }

    private static CharSequence text(Dialog dialog, int id) {
        // The cast requires the view with that id in the dialog to be a TextView.
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
