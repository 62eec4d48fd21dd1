/*
 * An overlay that shows a looping spinner while content loads and an error panel with a reload
 * control when loading fails, and hides itself once loading finishes. setState drives all
 * visibility changes. Tapping reload reloads the WebView given to bind and puts the overlay back
 * into the loading state, so bind must be called before any reload tap.
 */
package com.daltaro.yinchuan_customer.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.utils.L;

public class LoadStateView extends FrameLayout implements View.OnClickListener {

    /**
     * LOADING and ERR each show one of these two panels and hide the other.
     */
    private RelativeLayout mLoad;
    private ScrollView mErr;
    private WebView mWebView;

    public enum NETSTATE {
        LOADING, ERR, FINISH
    }

    /**
     * Null until setState is first called, so getState returns null before then.
     */
    private NETSTATE state;


    public LoadStateView(Context context) {
        super(context);
        init();
    }

    public LoadStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_load_state, this);
        mLoad = findViewById(R.id.load);
        ImageView loadIv = findViewById(R.id.load_iv);
        // The cast requires the image's background to be an animation drawable; the spinner starts
        // once here and nothing in this class stops it.
        AnimationDrawable spinner = (AnimationDrawable) loadIv.getBackground();
        spinner.start();
        mErr = findViewById(R.id.err);
        TextView reload = findViewById(R.id.reload);
        reload.setOnClickListener(this);
    }

    public NETSTATE getState() {
        return state;
    }

    public void bind(WebView web) {
        mWebView = web;
    }

    public void setState(NETSTATE state) {
        this.state = state;
        switch (state) {
            case LOADING:
                L.d(LoadStateView.class.getSimpleName(), "加载中");
                this.setVisibility(VISIBLE);
                mErr.setVisibility(GONE);
                mLoad.setVisibility(VISIBLE);
                break;
            case ERR:
                L.d(LoadStateView.class.getSimpleName(), "加载失败");
                this.setVisibility(VISIBLE);
                mLoad.setVisibility(GONE);
                mErr.setVisibility(VISIBLE);
                break;
            case FINISH:
                L.d(LoadStateView.class.getSimpleName(), "加载完成");
                // FINISH hides only the overlay, leaving the panels as they were; a later LOADING
                // or ERR call sets both again.
                this.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload:
                // Reloads first, then switches to LOADING so the spinner replaces the error panel
                // while the page reloads.
                mWebView.reload();
                setState(NETSTATE.LOADING);
                break;
        }
    }
}
