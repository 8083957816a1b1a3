// Stand-in for the app's backend server (not available): a local HTTP server on 127.0.0.1 that
// answers the app's API paths from an in-memory Store seeded from /server/seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * The backend stand-in. start() binds a free port on 127.0.0.1; the app reaches it through the
 * bases baseUrl()+"api/" (api, service and admin) and baseUrl()+"community/api/" (community).
 * A POST to any ".../api/&lt;path&gt;" is routed on &lt;path&gt; case-insensitively to the Api
 * registered for it (a handler answering bytes sends them as audio/mpeg); GET /img/&lt;name&gt;[/size suffix]
 * answers a small solid-colour PNG, and a path named in the seed's Config "Pages" answers that HTML page.
 * Areas register their paths in registerAreas(), one line per area file.
 */
public class BackendServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final Map<String, Api> routes = new HashMap<String, Api>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Object lock = new Object();

    /** Starts a stand-in on a free port of 127.0.0.1, seeded and with every area registered. */
    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    private BackendServer() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store.setBaseUrl(baseUrl());
        store.load("/server/seed.json");
        registerAreas();
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    /** One line per area file. */
    private void registerAreas() {
        StartApi.register(this);
        AccountApi.register(this);
        AudioApi.register(this);
        WalletApi.register(this);
        FamilyApi.register(this);
        ClubApi.register(this);
        PackageApi.register(this);
        BookApi.register(this);
        ShelfApi.register(this);
    }

    /**
     * Registers a handler for a path after "api/", e.g. "User/Login" (matched ignoring case).
     * A path ending in "/*" takes every path under it; the handler reads the tail from r.rest().
     */
    public void route(String path, Api api) {
        routes.put(path.toLowerCase(), api);
    }

    public Store store() {
        return store;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- serving ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", png(path.substring(5)));
            return;
        }
        JsonElement page = store.config().has("Pages") ? store.config().getAsJsonObject("Pages").get(path) : null;
        if (page != null) {
            send(exchange, 200, "text/html; charset=utf-8", page.getAsString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        int at = path.indexOf("/api/");
        String apiPath = at < 0 ? "" : trimSlashes(path.substring(at + 5));
        String key = apiPath.toLowerCase();
        Api api = routes.get(key);
        String rest = "";
        if (api == null) {
            String best = null;
            for (String route : routes.keySet()) {
                if (route.endsWith("/*") && key.startsWith(route.substring(0, route.length() - 1))
                        && (best == null || route.length() > best.length())) {
                    best = route;
                }
            }
            if (best != null) {
                api = routes.get(best);
                rest = apiPath.substring(best.length() - 1);
            }
        }
        if (api == null) {
            System.err.println("[backend stand-in] no handler for " + exchange.getRequestMethod() + " " + path);
            sendJson(exchange, 404, answer("NotFound", "没有这个接口: " + apiPath, JsonNull.INSTANCE));
            return;
        }

        Request r = new Request(apiPath, store);
        r.rest = rest;
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) r.putHeader(h.getKey(), h.getValue().get(0));
        }
        r.parseQuery(exchange.getRequestURI().getRawQuery());
        r.parseBody(exchange.getRequestHeaders().getFirst("Content-Type"), Request.readAll(exchange.getRequestBody()));

        JsonObject body;
        int status = 200;
        try {
            Object result;
            synchronized (lock) {
                result = api.handle(r);
            }
            if (result instanceof byte[]) {
                send(exchange, 200, "audio/mpeg", (byte[]) result);
                return;
            }
            body = answer("OK", "执行成功", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
        } catch (ApiException e) {
            status = e.status;
            body = answer(e.code, e.getMessage(), JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            System.err.println("[backend stand-in] " + apiPath + " failed");
            e.printStackTrace();
            status = 500;
            body = answer("Error", String.valueOf(e), JsonNull.INSTANCE);
        }
        sendJson(exchange, status, body);
    }

    private static JsonObject answer(String code, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Message", message);
        o.add("Result", result == null ? JsonNull.INSTANCE : result);
        return o;
    }

    private static String trimSlashes(String s) {
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** A 64x64 PNG in one colour picked from the image name (size suffixes such as "/lwh_h200" ignored). */
    private static byte[] png(String name) throws IOException {
        int slash = name.indexOf('/');
        String base = slash < 0 ? name : name.substring(0, slash);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((base.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Starts a stand-in and prints its base URL; it runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
