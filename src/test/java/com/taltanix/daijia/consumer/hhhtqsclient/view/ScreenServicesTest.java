/*
 * Checks the services BaseActivity gives every screen: the loading dialog, toasts and snackbars,
 * the runtime-permission flow, preferences, the status bar, finishing, AppManager registration and
 * crash logging. Shows and hides of the snackbars are posted or animated on the main looper, so
 * the tests idle it or advance its clock before looking.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.view;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltanix.daijia.consumer.hhhtqsclient.R;
import com.taltanix.daijia.consumer.hhhtqsclient.adapter.AppManager;
import com.taltanix.daijia.consumer.hhhtqsclient.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What BaseActivity gives every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenServicesTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own newly set-up
     * LoginActivity.
     */
    private final BaseActivity screen = PushDialogsTest.open(LoginActivity.class);

    @Test
    public void loadingShowsPleaseWaitAndHides() {
        // dialog is the field showLoading fills; it must be the dialog shown last and carry the
        // "请稍候…" text.
        screen.showLoading(screen);
        assertSame(screen.dialog, ShadowDialog.getLatestDialog());
        assertTrue(screen.dialog.isShowing());
        assertEquals("请稍候…", ((TextView) screen.dialog.findViewById(R.id.message)).getText().toString());
        screen.hideLoading(screen);
        assertFalse(screen.dialog.isShowing());
        // A second showLoading after hiding must show a dialog again.
        screen.showLoading(screen);
        assertTrue(screen.dialog.isShowing());
    }

    @Test
    public void messageToastsAndSnackBarHidesOnClick() {
        screen.showMessage(screen, "已取消");
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        // snackBarShow uses the mrengineer13 snackbar view; its show is posted, hence the idle
        // before the lookup.
        screen.snackBarShow("司机已接单");
        shadowOf(Looper.getMainLooper()).idle();
        View bar = screen.findViewById(com.github.mrengineer13.snackbar.R.id.snackContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("司机已接单", ((TextView) bar.findViewById(com.github.mrengineer13.snackbar.R.id.snackMessage)).getText().toString());
        // The hide is animated, so one second of looper time lets the view reach GONE.
        screen.onMessageClick(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Clicks the action of the design Snackbar that the screen shows with the text. */
    private void tapSnackbar(String text) {
        // The design Snackbar's action button sits beside its text in the same parent; five
        // seconds of looper time cover its dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = screen.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(text, message.getText().toString());
        ((View) message.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void permissionsRequestOnceThenOpenSettingsOrExplainOrAccept() {
        String[] camera = {Manifest.permission.CAMERA};
        View root = screen.findViewById(android.R.id.content);
        final List<String> accepted = new ArrayList<>();
        BaseActivity.PermissionCallback callback = () -> accepted.add("accepted");

        // Not granted and not asked before: the permission is requested directly with code 5, and
        // "notFirstLocPer5" is recorded in App's preferences, one flag per request code.
        screen.myCheckPermission(camera, "拍照需要相机", "请在设置中打开相机", 5, root, callback);
        assertEquals(5, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(App.me().getSharedPreferences().getBoolean("notFirstLocPer5", false));

        // Same code again, without rationale: the settings text is shown, and its action opens
        // this app's details in system settings.
        screen.myCheckPermission(camera, "拍照需要相机", "请在设置中打开相机", 5, root, callback);
        tapSnackbar("请在设置中打开相机");
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // When a rationale is required, code 6 shows the explaining text, whose action requests
        // again with code 6; the callback is still not called.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
        screen.myCheckPermission(camera, "拍照需要相机", "请在设置中打开相机", 6, root, callback);
        tapSnackbar("拍照需要相机");
        assertEquals(6, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(accepted.isEmpty());

        // Once granted, the callback runs at once, exactly once.
        shadowOf(screen.getApplication()).grantPermissions(camera);
        screen.myCheckPermission(camera, "拍照需要相机", "请在设置中打开相机", 7, root, callback);
        assertEquals(1, accepted.size());
    }

    @Test
    public void preferencesStateBarAndFinishing() {
        screen.getPreferencesEditor().putString("phone", "13800000000").commit();
        assertEquals("13800000000", screen.getMyPreferences().getString("phone", null));
        // setStateBar must set FLAG_TRANSLUCENT_STATUS; backAction and finishActivity must each
        // finish their screen.
        screen.setStateBar();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        screen.backAction(null);
        assertTrue(screen.isFinishing());
        BaseActivity other = PushDialogsTest.open(PostPaid.class);
        other.finishActivity();
        assertTrue(other.isFinishing());
    }

    @Test
    public void screensJoinAppManagerAndCrashIsLoggedOnce() throws Exception {
        final List<Throwable> before = new ArrayList<>();
        // Installed before any screen, so the crash handlers the screens install forward to this
        // collector.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> before.add(ex));
        BaseActivity first = PushDialogsTest.open(PostPaid.class);
        ActivityController<OrderDetailReview> second = Robolectric.buildActivity(OrderDetailReview.class).setup();
        // The newest screen is the top of AppManager; destroying it brings back the one below.
        assertSame(second.get(), AppManager.getAppManager().currentActivity());
        second.destroy();
        assertSame(first, AppManager.getAppManager().currentActivity());

        IllegalStateException crash = new IllegalStateException("崩溃");
        // Called directly rather than thrown, so the handler logs and forwards without ending the
        // test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        String log = new String(Files.readAllBytes(new File(App.me().getFilesDir(), "crash.log").toPath()), "UTF-8");
        // The trace appears exactly once in the log, and the collector gets exactly one call,
        // because the handlers replace each other rather than chain.
        assertEquals(log.indexOf(crash.toString()), log.lastIndexOf(crash.toString()));
        assertTrue(log.contains(crash.toString()));
        assertEquals(1, before.size());
    }
}
