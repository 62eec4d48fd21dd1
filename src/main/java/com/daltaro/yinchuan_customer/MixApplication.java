/*
 * Keeps a static reference to the running Application, the id of the thread that ran onCreate, and
 * a Handler on the main looper for posting work to the main thread.
 */
package com.daltaro.yinchuan_customer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class MixApplication extends Application {

	private static MixApplication application;
	private static long uiThreadId;

	// 其他线程通过它在主线程执行
	public Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// onCreate runs on the main thread, so this id is the UI thread's; getApplication returns
		// null until this method has run.
		uiThreadId = Thread.currentThread().getId();
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static MixApplication getApplication() {
		return application;
	}

	public long getUiThreadId() {
		return uiThreadId;
	}
}
