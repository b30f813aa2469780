// Stand-in for the management center's web server (mc.server.url), on 127.0.0.1 only: answers
// /api/login.do with a fresh access token and every other path with the data it was given for it.
package kd.bos.mc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.util.JSONUtils;

public class MCStubServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger logins = new AtomicInteger();

    private MCStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static MCStubServer start() throws IOException {
        return new MCStubServer();
    }

    /**
     * The value for mc.server.url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets the data answered for an api path, e.g. "/api/getTenants.do".
     */
    public void setData(String api, Object value) {
        data.put(api, value);
    }

    /**
     * Every token issued so far expires: a request carrying one is answered with errorCode 401.
     */
    public void expireTokens() {
        tokens.clear();
    }

    public int getLoginCount() {
        return logins.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        Map<String, Object> resp = new HashMap<>();
        if ("/api/login.do".equals(path)) {
            String newToken = UUID.randomUUID().toString();
            tokens.add(newToken);
            logins.incrementAndGet();
            resp.put("errorcode", 100);
            resp.put("data", Map.of("access_token", newToken));
        } else if (token != null && !tokens.contains(token)) {
            resp.put("errorcode", 401);
            resp.put("errorCode", "401");
            resp.put("description", "access token expired");
        } else if (data.containsKey(path)) {
            resp.put("errorcode", 100);
            resp.put("data", data.get(path));
        } else {
            resp.put("errorcode", 404);
            resp.put("description", "no data for " + path);
        }
        byte[] body = JSONUtils.toString(resp).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
