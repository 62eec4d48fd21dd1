/*
 * Tests MainActivity's page loading and its LoadStateView states: the url extra is loaded, the
 * home page is loaded when there is none, and a load error stays shown until reload. The WebView
 * loads nothing here, so each test calls the activity's WebViewClient itself in the order a real
 * engine would.
 */
package com.daltaro.yinchuan_customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltaro.yinchuan_customer.AndroidPart;
import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.view.LoadStateView;
import com.daltaro.yinchuan_customer.view.LoadStateView.NETSTATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "http://app.update-server.example/order/42";

    /**
     * A null ANDROID_ID is set for the device. The launch also starts the push login, which these
     * tests do not check.
     */
    private MainActivity launch(String url) {
        Intent extras = new Intent();
        // Without a url the extras stay empty, so the activity falls back to home_url.
        if (url != null) {
            extras.putExtra("url", url);
        }
        return new AndroidPart(null).launch(extras);
    }

    @Test
    public void loadsUrlExtraWithSpinnerThenHidesIt() {
        MainActivity activity = launch(URL);
        WebView web = activity.findViewById(R.id.web);
        LoadStateView lsv = activity.findViewById(R.id.lsv);
        ShadowWebView shadow = shadowOf(web);

        assertEquals(URL, shadow.getLastLoadedUrl());
        // onCreate sets LOADING before any engine callback.
        assertEquals(NETSTATE.LOADING, lsv.getState());
        // The spinner is visible while the state is LOADING.
        assertEquals(View.VISIBLE, lsv.findViewById(R.id.load).getVisibility());

        WebViewClient client = shadow.getWebViewClient();
        // The callbacks a real WebView would make for a successful load.
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        assertEquals(NETSTATE.FINISH, lsv.getState());
        // FINISH hides the whole state view, uncovering the page.
        assertEquals(View.GONE, lsv.getVisibility());
    }

    @Test
    public void opensHomePageWithoutUrl() {
        MainActivity activity = launch(null);
        assertEquals(activity.getString(R.string.home_url),
                shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void loadErrorStaysAfterPageFinishedAndReloadShowsLoading() {
        MainActivity activity = launch(URL);
        WebView web = activity.findViewById(R.id.web);
        LoadStateView lsv = activity.findViewById(R.id.lsv);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageStarted(web, URL, null);
        // The error comes between started and finished, as the engine reports it.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL);
        // onPageFinished follows the error but must not replace ERR with FINISH.
        client.onPageFinished(web, URL);
        assertEquals(NETSTATE.ERR, lsv.getState());
        assertEquals(View.VISIBLE, lsv.getVisibility());
        // The error panel replaces the spinner, and the state view stays visible over the page.
        assertEquals(View.VISIBLE, lsv.findViewById(R.id.err).getVisibility());
        assertEquals(View.GONE, lsv.findViewById(R.id.load).getVisibility());

        // The reload button calls WebView.reload once and sets LOADING again, swapping the error
        // panel back for the spinner.
        lsv.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(NETSTATE.LOADING, lsv.getState());
        assertEquals(View.VISIBLE, lsv.findViewById(R.id.load).getVisibility());
        assertEquals(View.GONE, lsv.findViewById(R.id.err).getVisibility());
    }
}
