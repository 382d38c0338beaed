/*
 * Base activity that the app's screens extend. Between onStart and onStop it listens for seven
 * push broadcasts and answers each with an alert dialog whose buttons open the matching order,
 * message, login or agreement screen. It also offers shared helpers: a reusable loading HUD, a
 * snack message, a private preferences file, a translucent status bar, and a runtime-permission
 * check with a rationale flow. onCreate adds the activity to AppManager and onDestroy removes it.
 * The shared alertDialog field lets the order receivers dismiss the previous dialog before showing
 * a new one.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.hhhtqsclient.R;
import com.taltanix.daijia.consumer.hhhtqsclient.adapter.AppManager;
import com.taltanix.daijia.consumer.hhhtqsclient.app.Api;
import com.taltanix.daijia.consumer.hhhtqsclient.app.App;
import com.taltanix.daijia.consumer.hhhtqsclient.app.Application;
import com.taltanix.daijia.consumer.hhhtqsclient.data.ShenBuOrder;
import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.hhhtqsclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.hhhtqsclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.hhhtqsclient.utils.Utils;
import com.taltanix.daijia.consumer.hhhtqsclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.hhhtqsclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Implements BaseViewInterface so callers can drive loading, toasts and finishing through the
 * interface. It implements the snack click listener so snackBarShow can pass itself as the
 * handler.
 */
public class BaseActivity extends FragmentActivity implements
        BaseViewInterface, SnackBar.OnMessageClickListener {
    /**
     * Holds the last dialog shown by the accept, arrive, confirm and pay receivers. Each of them
     * dismisses it before replacing it, so a burst of pushes leaves only the newest dialog on
     * screen. The cancel and notice receivers neither set nor dismiss it.
     */
    AlertDialog alertDialog;
    /**
     * The snack most recently built by snackBarShow; onMessageClick clears and hides it.
     */
    SnackBar snackBar;
    String message = "";

    /**
     * Broadcast actions the receivers filter on. A sender must use these exact strings and hold
     * PUSH_PERMISSION, or nothing is delivered.
     */
    public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.NEW_NOTICE_ARRIVED";
    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.NEW_ACTIVITY_ARRIVED";
    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.ORDER_ACCEPT";
    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.ORDER_ARRIVE";
    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.ORDER_CONFIRM";
    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.ORDER_CANCEL";
    public static final String ORDER_FINISHED = "com.taltanix.daijia.consumer.hhhtqsclient.view.activity.ORDER_FINISHED";
    /** Only senders holding this signature permission (this app) reach the push receivers. */
    public static final String PUSH_PERMISSION = "com.taltanix.daijia.consumer.hhhtqsclient.permission.PUSH";
    /**
     * Assigned in onCreate, so it is null until super.onCreate has run in a subclass.
     */
    protected Application mApp;

    /**
     * A fresh instance is created on every onStart and kept here so onStop can unregister the same
     * object. Any receiver added here needs both the registration and the matching
     * unregisterReceiver call.
     */
    protected NewNoticeBroadcastReceiver newNoticeReceiver;
    protected NewActivityBroadcastReceiver newActivityReceiver;
    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
    protected OrderArriveBroadcastReceiver orderArriveReceiver;
    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    protected OrderPayCompleteReceiver orderPayCompleteReceiver;

    private ShenBuOrder mOrder;

    /**
     * Builds and shows a 2000 ms default-style snack with this activity as click listener, so a
     * tap reaches onMessageClick. The result is stored so the tap handler can hide it.
     */
    public void snackBarShow(String message) {
        this.snackBar = new SnackBar.Builder(this).withOnClickListener(this)
                .withMessage(message).withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd).withDuration((short) 2000).show();
    }

    // 5.0及以上版本状态栏透明化
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStateBar() {
        // This runtime check is what keeps older devices off this path; @TargetApi only silences
        // lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 设置状态栏透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 设置根布局的参数
            ViewGroup rootView = this.findViewById(android.R.id.content);
            // The first child of the content frame is the layout root passed to setContentView. It
            // is null if no layout is set yet, so call this after setContentView or it only sets
            // the window flag.
            View mChildView = rootView.getChildAt(0);
            if (mChildView != null) {
                // Fitting system windows pads the root so content does not sit under the now
                // translucent status bar.
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }

        }
    }

    /**
     * Registers the activity with AppManager before anything else, so the manager tracks every
     * screen built on this class until onDestroy removes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将Activity加入管理器中
        AppManager.getAppManager().addActivity(this);

        // The cast relies on Application.getContext returning this app's Application subclass; any
        // other object throws ClassCastException here.
        mApp = (Application) Application.getContext();
        new CrashHandler(mApp);
    }

    /**
     * Receivers are registered in onStart and removed in onStop, so only started activities react
     * to pushes and a screen in the back stack shows no dialogs. Passing PUSH_PERMISSION as the
     * broadcast permission limits delivery to senders holding it. The null scheduler runs
     * onReceive on the main thread, which is why the receivers can build dialogs directly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        IntentFilter newNoticeFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
        registerReceiver(newNoticeReceiver, newNoticeFilter, PUSH_PERMISSION, null);

        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newActivityFilter = new IntentFilter(NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newActivityFilter, PUSH_PERMISSION, null);

        //接单广播
        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFilter = new IntentFilter(ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFilter, PUSH_PERMISSION, null);

        //到达广播
        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter orderArriveFilter = new IntentFilter(ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, orderArriveFilter, PUSH_PERMISSION, null);

        //上车(确认)广播
        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFilter = new IntentFilter(ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFilter, PUSH_PERMISSION, null);

        //取消广播
        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFilter = new IntentFilter(ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFilter, PUSH_PERMISSION, null);

        //支付完成广播
        orderPayCompleteReceiver = new OrderPayCompleteReceiver();
        IntentFilter orderPayFilter = new IntentFilter(ORDER_FINISHED);
        registerReceiver(orderPayCompleteReceiver, orderPayFilter, PUSH_PERMISSION, null);
    }

    private void findOneOrder(long orderID, int type) {
        // 按订单类型选择查询接口
        if (type == 0) findOne("http://app.example/api/daijia/findOne?", orderID, type);
        else if (type == 1) findOne("http://app.example/api/zhuanche/findOne?", orderID, type);
        else if (type == 2) findOne("http://app.example/api/freight/findByOrderId?", orderID, type);
        else if (type == 3) findOne("http://app.example/api/errand/v2/orders/findOne?", orderID, type);
    }

    private void findOne(String urlHost, long orderId, int type) {
        showLoading(this);
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                Gson gson = new Gson();
                mOrder = gson.fromJson(data, ShenBuOrder.class);
                mOrder.setType(type);
            }

            @Override
            public void doError(String message) {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = message;
            }

            @Override
            public void connErr() {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = getResources().getString(R.string.conn_error);
            }
        });
    }

    /**
     * Private preferences file named "em". The notice receivers read its "login" and "isAgreed"
     * flags. It is a different store from App.me().getSharedPreferences(), which myCheckPermission
     * uses.
     */
    public SharedPreferences getMyPreferences() {
        return getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on every call; the caller must apply or commit it, and the annotation
     * only suppresses the lint warning about that.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor() {
        return getMyPreferences().edit();
    }

    /**
     * A single loading HUD per activity. showLoading creates it lazily and later reuses it;
     * hideLoading dismisses it but keeps the instance.
     */
    ProgressHUD dialog;

    @Override
    public void showLoading(Context context) {
        // Skipping a finishing activity avoids adding a window to one that is being torn down.
        if (!this.isFinishing()) {
            // The first call creates and shows the HUD with the please_wait text through
            // ProgressHUD.show, using the given context. Later calls only re-show the stored
            // instance, so a different context passed later has no effect.
            if (this.dialog == null) {
                this.dialog = ProgressHUD.show(context, this
                        .getResources().getString(R.string.please_wait), false, true, null);
            } else if (!this.dialog.isShowing()) {
                this.dialog.show();
            }
        }

    }

    @Override
    public void hideLoading(Context context) {
        // Dismisses only a showing HUD on a live activity, so calling this twice or before
        // showLoading is harmless.
        if (this.dialog != null && this.dialog.isShowing() && !this.isFinishing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void showMessage(Context context, String msg) {
        // Delegates to ToastUtil with the caller's context rather than this activity.
        ToastUtil.showMessage(context, msg);

    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    /**
     * The parcelable token is ignored; any tap on the snack clears its queue and hides it.
     */
    @Override
    public void onMessageClick(Parcelable parcelable) {
        if (snackBar != null) {
            snackBar.clear();
            snackBar.hide();
        }

    }

    /**
     * Mirrors onStart one for one. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so the two lists must stay in step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
        unregisterReceiver(orderPayCompleteReceiver);
    }

    @Override
    protected void onDestroy() {
        // 把Activity从管理器中删除
        AppManager.getAppManager().removeActivity(this);
        // The activity leaves AppManager before super.onDestroy runs.
        super.onDestroy();
    }

    /**
     * Has the single View-argument signature that a layout onClick attribute needs, so a back
     * button can call it straight from XML.
     */
    public void backAction(View view) {
        finish();
    }

    /**
     * 订单取消
     */
    class OrderCancelBroadcastReceiver extends BroadcastReceiver {
        /**
         * Reads title, message and serviceType extras; any that are absent come back null. It
         * builds a non-cancelable dialog that is not stored in alertDialog, so it neither replaces
         * nor is replaced by the order dialogs.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final String serviceType = intent.getStringExtra("serviceType");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The name from Utils.getCurrentActivityName is compared against full
                    // class-name strings below, so renaming or moving those activities silently
                    // changes this routing.
                    String currentName = Utils.getCurrentActivityName(context);
                    // 返回到订单列表页面
                    if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent cancelIntent = new Intent(context, MyOrderActivity.class);
                        cancelIntent.putExtra("serviceType", serviceType);
                        startActivity(cancelIntent);
                    } else {
                        ((MyOrderActivity) BaseActivity.this).onRefresh();
                    }

                    // After routing, this activity finishes only when the foreground name is
                    // OrderDetailRunning, so a running-order screen does not stay behind a
                    // cancelled order.
                    if (currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * 支付完成
     */
    class OrderPayCompleteReceiver extends BroadcastReceiver {
        /**
         * Dismisses any earlier order dialog first. This dialog is cancelable and has only a
         * positive button, so back or an outside tap just closes it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            // A missing orderId reads as 0 and a missing orderType as 0; both are forwarded
            // unchanged to the next screen.
            final Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Opens OrderDetailReview unless the foreground is already OrderDetailReview
                    // or PostPaid. For example, a pay push that arrives on PostPaid only dismisses
                    // the dialog.
                    if (!currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailReview") &&
                            !currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.PostPaid")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailReview.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        BaseActivity.this.startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 确认(上车)广播
     */
    class OrderConfirmBroadcastReceiver extends BroadcastReceiver {
        /**
         * Shown as a non-cancelable dialog so the user must pick a button. Both buttons finish
         * this activity when the foreground is OrderDetailRunning, so that screen closes whichever
         * is chosen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            // Defaults to 0 for both extras when the push omits them.
            final long orderId = intent.getLongExtra("orderId", 0);
            final int orderType = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // 跳转到PostPaid页面
                    if (!currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.PostPaid")) {
                        Intent postPaidIntent = new Intent(context, PostPaid.class);
                        postPaidIntent.putExtra("orderId", orderId);
                        postPaidIntent.putExtra("orderType", orderType);
                        startActivity(postPaidIntent);
                    }

                    if (currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });

            // The cancel button opens nothing; it still closes a foreground OrderDetailRunning, so
            // the running screen does not outlive the confirmation.
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    if (currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 到达广播
     */
    class OrderArriveBroadcastReceiver extends BroadcastReceiver {
        /**
         * Behaves the same as the accept receiver. It replaces any earlier order dialog and on
         * ensure shows OrderDetailRunning for the pushed order.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            final Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // From any other screen, OrderDetailRunning is started on top.
                    if (!currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        // When OrderDetailRunning is already in front, this activity finishes and
                        // a new one starts with the pushed id and type. The screen then reloads
                        // for this order instead of leaving two copies on the stack.
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 接单广播
     */
    class OrderAcceptBroadcastReceiver extends BroadcastReceiver {
        /**
         * Dismisses the previous order dialog, then offers a single ensure button that routes to
         * OrderDetailRunning.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            // orderId falls back to 0 and orderType to 0 when the extras are missing; the value is
            // boxed to Long before being put back into the new intent.
            final Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // The same two branches as the arrive receiver: start the running screen, or
                    // finish and restart it when it is already in front.
                    if (!currentName.equals("com.taltanix.daijia.consumer.hhhtqsclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 新活动广播
     */
    class NewActivityBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only title and message are read. The dialog is neither stored in alertDialog nor made
         * non-cancelable.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Routing is gated by two flags that default to false. Without "isAgreed" the
                    // user goes to AgreementActivity; agreed but without "login" goes to
                    // LoginActivity; with both set MessageNotifiActionActivity opens. On a fresh
                    // install both flags are absent, so the agreement screen comes first.
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            final Intent noticeIntent = new Intent();
                            noticeIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            // false here, against true in the notice receiver, is the only
                            // difference between the two receivers' routing.
                            noticeIntent.putExtra("message", false);
                            startActivity(noticeIntent);
                        } else {
                            Intent loginIntent = new Intent();
                            loginIntent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    } else {
                        final Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * 新通知广播
     */
    class NewNoticeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same flow as the activity receiver, shown for notice pushes.
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            final Intent noticeIntent = new Intent();
                            noticeIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            // Passes true for the "message" extra, where the activity receiver
                            // passes false, so the target screen can tell the two pushes apart.
                            noticeIntent.putExtra("message", true);
                            startActivity(noticeIntent);
                        } else {
                            Intent loginIntent = new Intent();
                            loginIntent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    } else {
                        final Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * perAccept is called synchronously from myCheckPermission only when every requested
     * permission is already granted. Grants made through the system dialog arrive through
     * onRequestPermissionsResult instead.
     */
    public interface PermissionCallback {
        //权限已全部授予时回调
        void perAccept();
    }

    /**
     * 权限判断
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr, String refuseStr, final int requestCode, View rootView, final PermissionCallback callback) {
        // 判断是否已有全部权限
        int[] permissionInt = new int[permissions.length];
        // canNext ends true only if every entry is granted. An empty array leaves it true, so the
        // callback runs at once and permissions[0] is never touched.
        boolean canNext = true;
        for (int i = 0; i < permissions.length; i++) {
            permissionInt[i] = ContextCompat.checkSelfPermission(BaseActivity.this, permissions[i]);
            canNext &= permissionInt[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (canNext) {
            callback.perAccept();
        } else {
            // The rationale check uses only the first permission. It is true after an earlier
            // plain denial, and false both before the first request and after "don't ask again".
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, permissions[0]);
            Log.e("shouldShow", shouldShow + "");
            // After an earlier denial, shouldShowStr is shown on a long Snackbar, and its ensure
            // action re-requests the whole set with the same requestCode.
            if (shouldShow) {
                // 弹窗解释为什么需要此权限
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ensure, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 请求授予一组权限
                                ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                            }
                        })
                        .show();
            } else {
                // The rationale flag alone cannot tell "never asked" from "permanently denied", so
                // a per-requestCode flag in the App preferences records whether the request was
                // made. Example: requestCode 1 uses the key "notFirstLocPer1".
                SharedPreferences preferences = App.me().getSharedPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                boolean notFirstShow = preferences.getBoolean("notFirstLocPer" + requestCode, false);
                // The flag is set and no rationale is due, so the code treats the permission as
                // permanently denied. It shows refuseStr with an action that opens this app's
                // system settings page.
                if (notFirstShow) {
                    Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ensure, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PackageManager packageManager = getPackageManager();
                                    // Stays empty if the lookup of this app's own package info
                                    // fails; the settings intent is still sent with that value.
                                    String packageName = "";
                                    try {
                                        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                        packageName = packageInfo.packageName;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // The "package:" scheme URI tells
                                    // ACTION_APPLICATION_DETAILS_SETTINGS which app's details page
                                    // to open.
                                    Uri packageURI = Uri.parse("package:" + packageName);
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    // On the first denied check it asks the system through the Activity API (hence
                    // @TargetApi(M)) and then sets the flag. Example: a first call with
                    // requestCode 1 shows the system dialog and writes "notFirstLocPer1" = true,
                    // so later calls take the branch above once no rationale is due.
                    requestPermissions(permissions, requestCode);
                    editor.putBoolean("notFirstLocPer" + requestCode, true);
                    editor.apply();
                }
            }
        }
    }

}
