/*
 * The launch screen shows the app's web pages in a WebView and, when it starts, checks for updates
 * and logs in to the push server in the background. A LoadStateView bound to the WebView follows
 * each page load. The WebViewClient sets LOADING when a page starts, ERR on an error and FINISH on
 * completion, unless an error came first. The page loaded is the intent's url extra if it has one,
 * otherwise the home_url string. The activity registers with APPManager in onCreate and leaves it
 * in onDestroy.
 */
package com.daltaro.yinchuan_customer.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltaro.mqtttest.netdata.Client;
import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.utils.APPManager;
import com.daltaro.yinchuan_customer.utils.CheckUpdateUtils;
import com.daltaro.yinchuan_customer.utils.L;
import com.daltaro.yinchuan_customer.view.LoadStateView;

public class MainActivity extends Activity {

    private WebView web;
    private LoadStateView lsv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        APPManager.getInstance().addActivity(this);
        web = findViewById(R.id.web);
        lsv = findViewById(R.id.lsv);
        lsv.bind(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                lsv.setState(LoadStateView.NETSTATE.LOADING);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                lsv.setState(LoadStateView.NETSTATE.ERR);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 出错后WebView也会调用onPageFinished，保持错误页
                if (lsv.getState() != LoadStateView.NETSTATE.ERR) {
                    lsv.setState(LoadStateView.NETSTATE.FINISH);
                }
            }
        });
        // 推送通知带来的url，否则打开首页
        String url = getIntent().getStringExtra("url");
        // Set before loadUrl so the spinner shows at once, before the WebView reports
        // onPageStarted.
        lsv.setState(LoadStateView.NETSTATE.LOADING);
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as absent, so
        // both open the home page.
        web.loadUrl(TextUtils.isEmpty(url) ? getString(R.string.home_url) : url);

        CheckUpdateUtils.checkAppUpdate();
        // Returns at once; the login itself runs on its own thread.
        loginPush();
    }

    /**
     * 在子线程登录推送服务器，以设备的ANDROID_ID作为客户端id并订阅它
     */
    private void loginPush() {
        // Read on the main thread and captured as final for the worker. The same value is both
        // client id and subscribed topic, e.g. an id abc subscribes topic abc.
        final String clientId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Login and subscribe wait on the network, which must stay off the main
                    // thread. A non-numeric push_port string makes parseInt throw, and the catch
                    // logs that like any other failure.
                    Client.getInstance().Login(MainActivity.this, getString(R.string.push_host),
                            Integer.parseInt(getString(R.string.push_port)), clientId,
                            getString(R.string.push_user), getString(R.string.push_password));
                    // Reached only if Login returned without throwing, so a failed login skips the
                    // subscription.
                    Client.getInstance().subSession(clientId);
                } catch (Exception e) {
                    L.e("推送登录失败: " + e);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so that currentActivity no longer returns this destroyed
        // activity.
        APPManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
