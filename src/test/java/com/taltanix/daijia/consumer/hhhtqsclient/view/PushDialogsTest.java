/*
 * Checks how every screen reacts to order and notice pushes. tap sends a broadcast to a screen and
 * pumps the main looper so the screen shows its AlertDialog. It then presses one button and
 * returns the next Activity the screen started, or null. Each test asserts which screen a push
 * opens from which screen, with which extras, and whether the current screen finishes.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.hhhtqsclient.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.OrderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push broadcast shows a dialog on the screen, and its buttons open the next screen. */
@RunWith(RobolectricTestRunner.class)
public class PushDialogsTest {

    static <T extends BaseActivity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Sends the push to the screen and taps the dialog's button; gives the screen it started, or null. */
    static Intent tap(BaseActivity screen, String action, int button) {
        // The message extra carries the action name, so the dialog text proves which push was
        // shown; orderId 7 and orderType 1 are what assertOrderScreen expects to be passed on.
        screen.sendBroadcast(new Intent(action).putExtra("title", "订单").putExtra("message", action)
                .putExtra("orderId", 7L).putExtra("orderType", 1).putExtra("serviceType", "daijia"));
        // The broadcast is delivered, and the dialog created, only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(action, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the click handling; whatever the button did, the dialog must be gone afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity consumes the intent, so repeated taps on one screen each see only
        // their own start.
        return shadowOf(screen).getNextStartedActivity();
    }

    static Intent ok(BaseActivity screen, String action) {
        return tap(screen, action, DialogInterface.BUTTON_POSITIVE);
    }

    static void assertOrderScreen(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertEquals(7L, started.getLongExtra("orderId", 0));
        assertEquals(1, started.getIntExtra("orderType", 0));
    }

    @Test
    public void noticeAndActivityOpenAgreementLoginOrMessages() {
        for (String action : new String[]{BaseActivity.NEW_NOTICE_ARRIVED, BaseActivity.NEW_ACTIVITY_ARRIVED}) {
            BaseActivity screen = open(PostPaid.class);
            // With cleared preferences the push leads to the agreement screen; setting "isAgreed",
            // then "login", moves it to login, then to the message screen.
            screen.getPreferencesEditor().clear().commit();
            assertEquals(AgreementActivity.class.getName(), ok(screen, action).getComponent().getClassName());
            screen.getPreferencesEditor().putBoolean("isAgreed", true).commit();
            assertEquals(LoginActivity.class.getName(), ok(screen, action).getComponent().getClassName());
            screen.getPreferencesEditor().putBoolean("login", true).commit();
            Intent messages = ok(screen, action);
            assertEquals(MessageNotifiActionActivity.class.getName(), messages.getComponent().getClassName());
            // The "message" extra is true for the notice push and false for the activity push.
            assertEquals(action.equals(BaseActivity.NEW_NOTICE_ARRIVED), messages.getBooleanExtra("message", false));
        }
    }

    @Test
    public void pushFromAnotherAppIsIgnored() throws Exception {
        BaseActivity screen = open(PostPaid.class);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(screen.getPackageManager()).installPackage(other);
        // Sent from another package's context, the push must show no dialog.
        screen.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BaseActivity.NEW_NOTICE_ARRIVED).putExtra("title", "订单"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * From other screens, accept and arrive open OrderDetailRunning and keep the current screen;
     * on OrderDetailRunning they open a new one with the same extras and finish the old one.
     */
    @Test
    public void acceptAndArriveOpenRunningOrderAndReopenIt() {
        for (String action : new String[]{BaseActivity.ORDER_ACCEPT, BaseActivity.ORDER_ARRIVE}) {
            BaseActivity screen = open(LoginActivity.class);
            assertOrderScreen(OrderDetailRunning.class, ok(screen, action));
            assertFalse(screen.isFinishing());
            BaseActivity running = open(OrderDetailRunning.class);
            assertOrderScreen(OrderDetailRunning.class, ok(running, action));
            assertTrue(running.isFinishing());
        }
    }

    /**
     * On the running screen the confirm dialog is not cancelable. Its negative button starts
     * nothing but still finishes the screen; its positive button opens PostPaid and finishes it.
     * On PostPaid, confirm starts nothing and keeps the screen.
     */
    @Test
    public void confirmOpensPostPaidAndLeavesRunningOrder() {
        BaseActivity running = open(OrderDetailRunning.class);
        assertNull(tap(running, BaseActivity.ORDER_CONFIRM, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertTrue(running.isFinishing());

        running = open(OrderDetailRunning.class);
        assertOrderScreen(PostPaid.class, ok(running, BaseActivity.ORDER_CONFIRM));
        assertTrue(running.isFinishing());

        BaseActivity postPaid = open(PostPaid.class);
        assertNull(ok(postPaid, BaseActivity.ORDER_CONFIRM));
        assertFalse(postPaid.isFinishing());
    }

    @Test
    public void cancelOpensOrderListOrReloadsIt() throws Exception {
        // MyOrderActivity requests its list as soon as it is created, so a server must be running;
        // finally stops it.
        OrderServer server = OrderServer.start();
        try {
            Intent list = ok(open(PostPaid.class), BaseActivity.ORDER_CANCEL);
            assertEquals(MyOrderActivity.class.getName(), list.getComponent().getClassName());
            assertEquals("daijia", list.getStringExtra("serviceType"));

            final MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class, list).setup().get();
            // Every answer hides the loading dialog, so this waits for the first load; the server
            // has no orders yet, so the list is empty.
            StartTest.await(() -> !orders.dialog.isShowing());
            assertEquals(0, orders.adapter.getCount());
            server.add(7, "daijia", "火车站", "白塔机场");
            // On the list screen, cancel starts nothing and reloads instead, now finding order 7.
            assertNull(ok(orders, BaseActivity.ORDER_CANCEL));
            StartTest.await(() -> orders.adapter.getCount() == 1);
        } finally {
            server.stop();
        }
    }

    /**
     * ORDER_FINISHED opens the review screen, except on the review screen itself or on PostPaid.
     */
    @Test
    public void finishedOpensReviewUnlessOnReviewOrPostPaid() {
        assertOrderScreen(OrderDetailReview.class, ok(open(LoginActivity.class), BaseActivity.ORDER_FINISHED));
        assertNull(ok(open(OrderDetailReview.class), BaseActivity.ORDER_FINISHED));
        assertNull(ok(open(PostPaid.class), BaseActivity.ORDER_FINISHED));
    }
}
