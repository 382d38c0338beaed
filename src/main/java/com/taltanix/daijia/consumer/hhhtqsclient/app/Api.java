/*
 * Fetches a JSON object over HTTP on a new background thread and reports it to an ApiCallbackJson1
 * on the main thread. The posted runnable picks exactly one callback: connErr when reading or
 * parsing failed, doSuccess with "data" when "success" is true, otherwise doError with "message".
 * Callers such as MyOrderActivity can therefore touch views inside the callbacks.
 */
package com.taltanix.daijia.consumer.hhhtqsclient.app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class Api {
    private static final Api instance = new Api();
    /**
     * Bound to the main looper when the class loads, so every callback runs there, whatever thread
     * started the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Api getInstance() {
        return instance;
    }

    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }

    /**
     * urlHost must already end in "?" or "&": a path ending "findByOrderId?" with orderId 3
     * becomes "findByOrderId?orderId=3".
     */
    public void findOne(String urlHost, long orderId, ApiCallbackJson1 callback) {
        get(urlHost + "orderId=" + orderId, callback);
    }

    // 按服务类型查询我的订单
    public void findOrders(String serviceType, ApiCallbackJson1 callback) {
        get("http://app.example/api/orders/findByServiceType?serviceType=" + serviceType, callback);
    }

    // 子线程请求, 主线程回调
    private void get(final String url, final ApiCallbackJson1 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject answer = null;
                try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                    answer = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
                // answer is reassigned inside the try, so this final copy is what the posted
                // runnable can capture.
                final JsonObject json = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json == null) {
                            callback.connErr();
                        } else if (json.get("success").getAsBoolean()) {
                            callback.doSuccess(json.get("data"));
                        } else {
                            callback.doError(json.get("message").getAsString());
                        }
                    }
                });
            }
        }).start();
    }
}
