/*
 * Modal loading dialog themed with R.style.ProgressHUD. show builds, fills and displays it in one
 * call and returns it; the caller keeps that instance to dismiss it later.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltanix.daijia.consumer.hhhtqsclient.R;

/**
 * 加载中对话框: 转圈和提示文字
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        // The layout has to be set first; until then findViewById cannot find the spinner and
        // message views.
        dialog.setContentView(R.layout.progress_hud);
        ((ProgressBar) dialog.findViewById(R.id.spinner)).setIndeterminate(indeterminate);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        // Android calls this listener on cancel only when cancelable is true.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
