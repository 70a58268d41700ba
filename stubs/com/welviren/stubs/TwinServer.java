/*
 * Stand-in for the device-twin server that Globals.TWIN_POLLING_URL names. That server commands
 * devices and can't be had here. This one runs on the JDK's com.sun.net.httpserver, bound to
 * loopback only: it holds the twin of each device registered with it, keyed by serial and uuid
 * together with that device's auth hash, answers GET ?rpi_serial=..&uuid=.. with the twin as JSON
 * when the Authorization header holds that auth hash, and refuses a wrong one or an unknown device.
 */
package com.welviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TwinServer implements AutoCloseable {
    private static final String PATH = "/app/device";

    private final HttpServer server;
    /** serial + "/" + uuid -> { auth hash, twin } */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public TwinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    public void register(String serial, String uuid, String authHash, String twinJson) {
        devices.put(serial + "/" + uuid, new String[] {authHash, twinJson});
    }

    /** How many polls reached the server. */
    public int requests() {
        return requests.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String[] device = devices.get(query.get("rpi_serial") + "/" + query.get("uuid"));
        boolean allowed = "GET".equals(exchange.getRequestMethod()) && device != null
                && device[0].equals(exchange.getRequestHeaders().getFirst("Authorization"));

        byte[] body = (allowed ? device[1] : "{\"error\":\"unauthorized\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
