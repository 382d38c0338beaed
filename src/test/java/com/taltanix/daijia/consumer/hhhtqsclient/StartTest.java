/*
 * Runs the app under Robolectric against OrderServer, a local HTTP server that each test fills
 * with orders and stops afterwards. start launches the manifest's launcher screen and checks its
 * list. findOneAnswersOnMainThread checks that Api picks the right callback for found, missing and
 * unreachable orders. Both use await, because Api posts its answers to the main looper.
 */
package com.taltanix.daijia.consumer.hhhtqsclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.taltanix.daijia.consumer.hhhtqsclient.app.Api;
import com.taltanix.daijia.consumer.hhhtqsclient.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.OrderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (README: mvn test -Dtest=StartTest#start) and Api.findOne against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private OrderServer server;

    @Before
    public void startServer() throws Exception {
        // start points the JVM's http.proxyHost and http.proxyPort at this server, so requests to
        // the app's host name are answered here.
        server = OrderServer.start();
        server.add(1, "daijia", "火车站", "白塔机场");
        server.add(2, "daijia", "新华广场", "大召寺");
        // Two daijia orders and one freight order, so a daijia list has two rows.
        server.add(3, "freight", "金桥开发区", "如意开发区");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the server's answer has been handled. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; the sleep gives the request thread
        // time, and idle runs the callback it posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the order server", done.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The screen's own view is the content frame's first child, and the test needs it to be a
        // ListView, as MyOrderActivity sets.
        final ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows: MyOrderActivity's default type is "daijia", and two of the three orders have
        // it.
        await(() -> list.getCount() == 2);
        assertSame(App.me(), screen.getApplication());
        System.out.println(screen.getTitle());
        // Each row prints through ShenBuOrder.toString.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }

    /**
     * Each request is awaited before the next, so answers keep this order. Order 3 exists, so
     * doSuccess runs. Order 9 does not, so doError gets the server's "订单不存在". Loopback is among
     * the JDK's default non-proxy hosts, so port 1 is dialled directly and the refused connection
     * gives connErr.
     */
    @Test
    public void findOneAnswersOnMainThread() throws Exception {
        final List<String> answers = new ArrayList<>();
        Api.ApiCallbackJson1 callback = new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                answer("success " + data.getAsJsonObject().get("startAddress").getAsString());
            }

            @Override
            public void doError(String message) {
                answer("error " + message);
            }

            @Override
            public void connErr() {
                answer("connErr");
            }

            private void answer(String answer) {
                // A callback off the main thread fails the test here.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                answers.add(answer);
            }
        };
        Api.getInstance().findOne("http://app.example/api/freight/findByOrderId?", 3, callback);
        await(() -> answers.size() == 1);
        Api.getInstance().findOne("http://app.example/api/daijia/findOne?", 9, callback);
        await(() -> answers.size() == 2);
        Api.getInstance().findOne("http://127.0.0.1:1/api/daijia/findOne?", 1, callback);
        await(() -> answers.size() == 3);
        assertEquals(Arrays.asList("success 金桥开发区", "error 订单不存在", "connErr"), answers);
    }
}
