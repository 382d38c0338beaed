/*
 * Stores the one application instance in a static field when the process starts; getContext
 * returns null until onCreate has run.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.app;

import android.content.Context;

public class Application extends android.app.Application {
    private static Application context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
