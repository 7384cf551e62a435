// Stand-in server for the app's API (replaces app.service.example): HTTP front, routing on m/a, the {errno, errstr, data} envelope.
package com.zenvivik.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Answers {@code /?apptype=android&versionum=..&m=<module>&a=<action>&cookie=<token>} (GET, or POST with a form
 * body) from the in-memory {@link Store}, and {@code /img/<name>} with the images the replies name.
 * An endpoint is one {@link Handler} added with {@link #route}; the endpoint classes add theirs in {@link #start}.
 */
public class ApiServer {

    /** One endpoint: returns the whole reply (usually {@link #ok}); may throw {@link Fail}. */
    public interface Handler {
        Map<String, Object> handle(Call call);
    }

    /** Ends a handler with the reply {errno, errstr}. */
    public static class Fail extends RuntimeException {
        final int errno;

        public Fail(int errno, String errstr) {
            super(errstr);
            this.errno = errno;
        }
    }

    /** One request: its parameters (query and form, form wins unless empty), the state, the server's own address. */
    public static class Call {
        public final Store store;
        final Map<String, String> params;
        final String base;

        Call(Store store, Map<String, String> params, String base) {
            this.store = store;
            this.params = params;
            this.base = base;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The user the cookie token names (a membership past its end ended), or errno 101. */
        public Store.User me() {
            Store.User user = store.byToken(get("cookie"));
            if (user == null) {
                throw new Fail(101, "请先登录");
            }
            store.vip(user);
            return user;
        }

        /** Absolute URL of an image this server serves. */
        public String img(String name) {
            return base + "/img/" + name;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Handler> routes = new HashMap<>();
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ApiServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::api);
        http.createContext("/img/", this::image);
        http.setExecutor(pool);
    }

    /** Starts a server on port (0: a free one) with the state seeded from seed.json. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            server = new ApiServer(port, GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class));
        }
        StartApi.routes(server);
        AccountApi.routes(server);
        CardApi.routes(server);
        TeamApi.routes(server);
        TeamPostApi.routes(server);
        ProfileApi.routes(server);
        HomeApi.routes(server);
        ForumApi.routes(server);
        MessageApi.routes(server);
        MineApi.routes(server);
        PosterApi.routes(server);
        WalletApi.routes(server);
        PostApi.routes(server);
        ReplyApi.routes(server);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at http://127.0.0.1:" + server.port() + "/ (apiUrl http://127.0.0.1:" + server.port() + "/?apptype=android&)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The state, for a test's own changes (e.g. a newer app version). */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void route(String m, String a, Handler handler) {
        routes.put(m + "/" + a, handler);
    }

    /** A web page at path, made from the request's query (cookie and all) under the state's lock. */
    public void page(String path, Function<Call, String> page) {
        http.createContext(path, exchange -> {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String html;
            synchronized (store) {
                html = page.apply(new Call(store, params, "http://" + exchange.getRequestHeaders().getFirst("Host")));
            }
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Files under path, made from the name after it under the state's lock (null: not found). */
    public void file(String path, BiFunction<Store, String, byte[]> files) {
        http.createContext(path, exchange -> {
            byte[] bytes;
            synchronized (store) {
                bytes = files.apply(store, exchange.getRequestURI().getPath().substring(path.length()));
            }
            send(exchange, bytes == null ? 404 : 200, "application/octet-stream", bytes == null ? new byte[0] : bytes);
        });
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** errno and errstr alone: the base of the flat replies. */
    public static Map<String, Object> reply(int errno, String errstr) {
        return map("errno", errno, "errstr", errstr);
    }

    public static Map<String, Object> ok(String errstr, Object data) {
        Map<String, Object> reply = reply(0, errstr);
        reply.put("data", data);
        return reply;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String key = params.get("m") + "/" + params.get("a");
        Handler handler = routes.get(key);
        Map<String, Object> reply;
        if (handler == null) {
            reply = ok("no such endpoint: " + key, List.of());
            reply.put("errno", 404);
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            Call call = new Call(store, params, "http://" + (host != null ? host : "127.0.0.1:" + port()));
            try {
                synchronized (store) {
                    reply = handler.handle(call);
                }
            } catch (Fail fail) {
                reply = ok(fail.getMessage(), List.of());
                reply.put("errno", fail.errno);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = ok("请求有误: " + e, List.of());
                reply.put("errno", 1);
            }
        }
        System.out.println("API " + exchange.getRequestMethod() + " " + key + " -> errno " + reply.get("errno"));
        send(exchange, handler == null ? 404 : 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        byte[] bytes;
        synchronized (store) {
            bytes = store.image(name);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png", bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** a=1&b=2 into params; a later non-empty value replaces an earlier one (the form's cookie over the query's). */
    private static void parse(String text, Map<String, String> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.merge(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)), (old, now) -> now.isEmpty() ? old : now);
            }
        }
    }

    // Some app URLs carry values (keywords) that were never encoded: keep those as they came.
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
