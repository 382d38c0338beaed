/*
 * Gives the full class name of the top Activity in AppManager's stack, or "" when the stack is
 * empty, so callers need no null check.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.utils;

import android.app.Activity;
import android.content.Context;

import com.taltanix.daijia.consumer.hhhtqsclient.adapter.AppManager;

public class Utils {

    // 当前显示的Activity的类名, 没有时为""
    public static String getCurrentActivityName(Context context) {
        Activity activity = AppManager.getAppManager().currentActivity();
        return activity == null ? "" : activity.getClass().getName();
    }
}
