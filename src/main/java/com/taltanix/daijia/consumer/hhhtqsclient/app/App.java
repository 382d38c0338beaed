/*
 * App.me() casts the instance that Application.onCreate stored, so it is null before onCreate and
 * needs App as the manifest's application class.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.app;

import android.content.SharedPreferences;

public class App extends Application {

    public static App me() {
        return (App) getContext();
    }

    // 与BaseActivity.getMyPreferences()相同的"em"配置
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("em", MODE_PRIVATE);
    }
}
