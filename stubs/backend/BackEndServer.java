package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the PELDEVO back end, for the tests and the example: an HTTP server on loopback that
 * knows one app id and key, checks each request's sign, keeps every accepted request and answers
 * with its own clock. For "attribute" it keeps the first attribution each deviceid reports and
 * answers that one.
 */
public class BackEndServer {

    /** One accepted request. */
    public static class Request {
        public final String event;
        public final JSONObject body;

        Request(String event, JSONObject body) {
            this.event = event;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final Map<String, JSONObject> attributions = new ConcurrentHashMap<>();
    private final String appId;
    private final String appKey;
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public BackEndServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String event = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(event, body, exchange.getRequestHeaders()).put("time", System.currentTimeMillis()).toString();
        } catch (Exception e) {
            // an unknown signway or a body that is no JSON
            answer = "{\"code\":1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + ",\"time\":" + System.currentTimeMillis() + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String event, String body, Headers headers) throws Exception {
        byte[] hash = MessageDigest.getInstance(headers.getFirst("signway"))
                .digest((body + appKey).getBytes(StandardCharsets.UTF_8));
        if (!appId.equals(headers.getFirst("appid"))
                || !new BigInteger(1, hash).equals(new BigInteger(headers.getFirst("sign"), 16))) {
            return new JSONObject().put("code", 1).put("msg", "bad sign");
        }
        JSONObject request = new JSONObject(body);
        requests.add(new Request(event, request));
        System.out.println("back end <- " + event + " " + body);
        JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok");
        if (event.equals("attribute")) {
            String deviceId = request.getJSONObject("common").getJSONObject("device").getString("deviceid");
            attributions.putIfAbsent(deviceId, request.getJSONObject("data"));
            answer.put("attribution", attributions.get(deviceId));
        }
        return answer;
    }
}
