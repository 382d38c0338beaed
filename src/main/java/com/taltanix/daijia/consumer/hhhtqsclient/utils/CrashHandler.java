/*
 * Appends the stack trace of every uncaught exception to crash.log in the app's files directory,
 * then hands the exception to the default handler that was set before this one replaced it.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 未捕获异常写入files/crash.log, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // 每个页面都会创建一个, 替换而不串联, 崩溃只记录一次
        previous = handler instanceof CrashHandler ? ((CrashHandler) handler).previous : handler;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("CrashHandler", "crash.log", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
