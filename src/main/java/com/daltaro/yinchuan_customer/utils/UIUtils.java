/*
 * Provides static shortcuts that reach the application object through
 * MixApplication.getApplication for toasts, resources, shared preferences and package data.
 * runOnUiThread runs a task at once when the caller is on the thread the application reports as
 * its UI thread. Otherwise it posts the task to the application's mHandler. The 4OtherThread toast
 * variants rely on this, so they can be called from any thread. Resource-id overloads resolve the
 * string first and delegate to the String forms.
 */
package com.daltaro.yinchuan_customer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.daltaro.yinchuan_customer.MixApplication;

public class UIUtils {

	public static MixApplication getApplication() {
		return MixApplication.getApplication();
	}
	
	public static void showToastShort(String msg) {
		Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastShort(int resId) {
		showToastShort(getString(resId));
	}
	
	public static void showToastLong(String msg) {
		Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG).show();
	}
	
	public static void showToastLong(int resId) {
		showToastLong(getString(resId));
	}
	
	/**
	 * Captures msg in the Runnable so the toast can be shown later on the UI thread.
	 */
	public static void showToastShort4OtherThread(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToastShort(msg);
			}
		});
	}
	
	public static void showToastShort4OtherThread(int resId) {
		showToastShort4OtherThread(getString(resId));
	}
	
	public static void showToastLong4OtherThread(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToastLong(msg);
			}
		});
	}
	
	public static void showToastLong4OtherThread(int resId) {
		showToastLong4OtherThread(getString(resId));
	}
	
	public static String getString(int resId) {
		return getApplication().getString(resId);
	}

	public static String[] getStringArray(int resId) {
		return getResources().getStringArray(resId);
	}

	public static Resources getResources() {
		return getApplication().getResources();
	}

	public static Drawable getDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	public static int getColor(int resId) {
		return getResources().getColor(resId);
	}

	public static void runOnUiThread(Runnable runnable) {
		// Running inline keeps the caller's ordering. When the runnable is posted instead, it runs
		// later, so the caller cannot assume it has finished.
		if (isRunOnUiThread()) {
			runnable.run();
		} else {
			getApplication().mHandler.post(runnable);
		}
	}

	public static boolean isRunOnUiThread() {
		// Compares the current thread's id with the id the application reports for its UI thread.
		return getApplication().getUiThreadId() == Thread.currentThread()
				.getId();
	}

	public static String getPackageName() {
		return getApplication().getPackageName();
	}

	public static SharedPreferences getSharedPreferences(int resId) {
		// The file name comes from a string resource. Both overloads open the file in private
		// mode, limited to this app.
		return getApplication().getSharedPreferences(getString(resId),
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences(String sp_name) {
		return getApplication().getSharedPreferences(sp_name,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取当前版本code
	 */
	public static int getVersionCode() {
		// CheckUpdateUtils compares this value with the server's version; a higher server value
		// triggers the update dialog.
		return getPackageInfo(getApplication()).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			// Any exception is printed and swallowed, leaving pi null. GET_CONFIGURATIONS only
			// adds configuration data and does not affect versionCode.
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	public static AssetManager getAssets() {
		return getApplication().getAssets();
	}

	/**
	 * 获取应用程序名称
	 */
	public static CharSequence getAppName() {
		// loadLabel resolves the application label through the package manager, using the current
		// locale's resources.
		return getApplication()
				.getApplicationInfo()
				.loadLabel(getApplication().getPackageManager());
	}
}
