/*
 * Keeps one process-wide stack of open Activity objects, so code that holds no screen reference,
 * such as Utils.getCurrentActivityName, can reach the one most recently added and not yet removed.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开的Activity栈
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Stack.remove drops only the first matching entry and keeps the others in order, so
        // removing a screen below the top leaves currentActivity unchanged.
        activityStack.remove(activity);
    }

    // 栈顶即当前显示的Activity, 栈空时为null
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }
}
