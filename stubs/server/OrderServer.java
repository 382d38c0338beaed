/*
 * Stand-in for the app's server http://app.example, which can't be had here: a small order server
 * (JDK HttpServer on 127.0.0.1) that keeps in memory the orders it is given. The app reaches it through
 * the JVM settings http.proxyHost/http.proxyPort, which start() points at it. Tests and the start only.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class OrderServer {
    // the findOne paths of BaseActivity.findOneOrder, and MyOrderActivity's list
    private static final List<String> FIND_ONE = Arrays.asList("/api/daijia/findOne", "/api/zhuanche/findOne",
            "/api/freight/findByOrderId", "/api/errand/v2/orders/findOne");
    private static final String LIST = "/api/orders/findByServiceType";

    private final Map<String, JsonObject> orders = new ConcurrentSkipListMap<>();
    private HttpServer server;

    public static OrderServer start() throws IOException {
        OrderServer orderServer = new OrderServer();
        orderServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        orderServer.server.createContext("/", orderServer::handle);
        orderServer.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(orderServer.server.getAddress().getPort()));
        return orderServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** Takes an order: {"id": …, "serviceType": …, and what the app shows}. */
    public void add(long id, String serviceType, String startAddress, String endAddress) {
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("serviceType", serviceType);
        order.addProperty("startAddress", startAddress);
        order.addProperty("endAddress", endAddress);
        orders.put(String.valueOf(id), order);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String value = query == null ? "" : query.substring(query.indexOf('=') + 1);
        JsonObject order = FIND_ONE.contains(path) ? orders.get(value) : null;
        JsonObject answer = new JsonObject();
        if (order != null) {
            answer.addProperty("success", true);
            answer.add("data", order);
        } else if (path.equals(LIST)) {
            JsonArray list = new JsonArray();
            for (JsonObject each : orders.values()) {
                if (each.get("serviceType").getAsString().equals(value)) list.add(each);
            }
            answer.addProperty("success", true);
            answer.add("data", list);
        } else {
            answer.addProperty("success", false);
            answer.addProperty("message", FIND_ONE.contains(path) ? "订单不存在" : "接口不存在");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
