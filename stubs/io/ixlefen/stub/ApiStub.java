/*
 * Stand-in for the Ixlefen API server, which can't be reached from here. It serves the two
 * endpoints the SDK calls, POST /v1/verify and POST /v1/verify/check, checks the request
 * signature against one API key, and "delivers" each code by printing it. Tests start it
 * in-process; alone it runs as: java stubs/io/ixlefen/stub/ApiStub.java <port> <part>:<part>:<secret>
 */
package io.ixlefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiStub {

    private final HttpServer server;
    private final String authorization;
    private final String secret;
    private final SecureRandom random = new SecureRandom();
    /** request id -> {number, code, what was delivered} */
    private final Map<String, String[]> requests = new ConcurrentHashMap<>();

    public ApiStub(int port, String apiKey) throws IOException {
        String[] parts = apiKey.split(":");
        authorization = parts[0] + ":" + parts[1];
        secret = parts[2];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/verify", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Ixlefen API stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The SMS text or the caller number that carried the request's code. */
    public String getDelivered(String requestId) {
        return requests.get(requestId)[2];
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        if (!isSigned(exchange, path, body)) {
            reply(exchange, 401, error(1, "Authorization required"));
        } else if (path.equals("/v1/verify")) {
            verify(exchange, form);
        } else if (path.equals("/v1/verify/check")) {
            check(exchange, form);
        } else {
            reply(exchange, 404, error(10, "Invalid request"));
        }
    }

    private boolean isSigned(HttpExchange exchange, String path, String body) {
        String auth = exchange.getRequestHeaders().getFirst("x-authorization");
        String algorithm = exchange.getRequestHeaders().getFirst("x-authorization-algorithm");
        String timestamp = exchange.getRequestHeaders().getFirst("x-authorization-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-authorization-signature");
        if (!authorization.equals(auth) || signature == null) {
            return false;
        }
        String forSign = exchange.getRequestMethod() + "\n" + path + "\n"
                + "x-authorization:" + auth + "\n"
                + "x-authorization-algorithm:" + algorithm + "\n"
                + "x-authorization-timestamp:" + timestamp + "\n"
                + body;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(forSign.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature));
        } catch (Exception ex) {
            return false;
        }
    }

    private void verify(HttpExchange exchange, Map<String, String> form) throws IOException {
        String number = form.getOrDefault("number", "");
        String method = form.get("method");
        if (!number.matches("\\+?\\d+")) {
            reply(exchange, 400, error(11, "Invalid number"));
            return;
        }
        if (!"sms".equals(method) && !"voice".equals(method) && !"call".equals(method)) {
            reply(exchange, 400, error(12, "Invalid verification method"));
            return;
        }
        String id = UUID.randomUUID().toString();
        String code = String.format("%04d", random.nextInt(10000));
        String delivered = method.equals("call") ? "+1555000" + code : "Your code: " + code;
        requests.put(id, new String[]{number, code, delivered});
        System.out.println(method + " to " + number + ": " + delivered);
        reply(exchange, 200, "{\"requestId\":\"" + id + "\",\"number\":\"" + number
                + "\",\"method\":\"" + method + "\"}");
    }

    private void check(HttpExchange exchange, Map<String, String> form) throws IOException {
        String[] request = requests.get(form.getOrDefault("requestId", ""));
        if (request == null) {
            reply(exchange, 404, error(20, "Request not found"));
        } else if (!request[1].equals(form.get("code"))) {
            reply(exchange, 400, error(21, "Invalid code"));
        } else {
            reply(exchange, 200, "{\"number\":\"" + request[0] + "\"}");
        }
    }

    private static String error(int code, String reason) {
        return "{\"errorCode\":" + code + ",\"errorReason\":\"" + reason + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
