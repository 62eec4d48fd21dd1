/*
 * Thin logging wrappers: e logs errors under one fixed tag, and d logs debug messages under a tag
 * the caller passes.
 */
package com.daltaro.yinchuan_customer.utils;

import android.util.Log;

public class L {

	private static final String TAG = "yinchuan_customer";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
