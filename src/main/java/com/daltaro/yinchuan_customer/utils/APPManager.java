/*
 * Keeps registered activities on a stack in the order they were added, so code without an activity
 * reference can reach the most recently added one.
 */
package com.daltaro.yinchuan_customer.utils;

import android.app.Activity;

import java.util.Stack;

public class APPManager {

	private static APPManager instance;
	private Stack<Activity> activityStack = new Stack<>();

	public static APPManager getInstance() {
		if (instance == null) {
			synchronized (APPManager.class) {
				if (instance == null) {
					instance = new APPManager();
				}
			}
		}
		return instance;
	}

	private APPManager() {
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		// Stack.remove(Object) drops the first equal element; an activity that is not held leaves
		// the stack unchanged.
		activityStack.remove(activity);
	}

	/**
	 * 当前（最后加入的）Activity
	 */
	public Activity currentActivity() {
		// Returns null on an empty stack, where lastElement would throw.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}
}
