/*
 * Stand-in for the subscription service: answers /node/api/user/{phone}/package_deadline for the
 * phones in stubs/settings.properties. The app reaches it through the JVM's http.proxyHost and
 * http.proxyPort settings, so the URL in the code stays. Every phone is unpaid (its package
 * expired before the server time) unless a test's own call sets it paid.
 */
package com.melraro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscriptionStandIn {
    private static final Pattern PATH = Pattern.compile("/node/api/user/([^/]+)/package_deadline");
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final StubSettings mSettings;
    private final Map<String, String> mPhones;
    private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
    private HttpServer mServer;

    public SubscriptionStandIn(StubSettings settings) {
        mSettings = settings;
        mPhones = settings.section("phone");
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(mSettings.host(), mSettings.port("subscription")), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * For a test's own call only.
     */
    public void setPaid(String phone, boolean paid) {
        if (paid) {
            mPaid.add(phone);
        } else {
            mPaid.remove(phone);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        String body;
        int status = 200;
        if (!m.matches()) {
            status = 404;
            body = "not found";
        } else {
            String phone = m.group(1);
            String index = mPhones.get(phone);
            if (index == null) {
                body = "{\"errcode\":3,\"msg\":\"No such user: " + phone + "\"}";
            } else {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long now = System.currentTimeMillis();
                long expire = mPaid.contains(phone) ? now + 30 * DAY_MS : now - DAY_MS;
                body = String.format("{\"errcode\":0,\"index\":%s,\"expiretime\":\"%s\",\"servertime\":\"%s\"}",
                        index, f.format(new Date(expire)), f.format(new Date(now)));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
