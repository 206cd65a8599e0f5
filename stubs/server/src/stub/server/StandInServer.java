package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A small stand-in for the app's backend, for tests and tries on this machine: REST under /api/,
 * GraphQL at /graphql and the web pages that the app opens, on 127.0.0.1, over an in-memory
 * store loaded from a seed file (stubs/server/seed.json unless another is given). Each part of
 * the app registers the routes and GraphQL fields that its code calls (see Parts).
 *
 * Run: java ... stub.server.StandInServer [port] [seed file]
 */
public final class StandInServer {
    public static final Path DEFAULT_SEED = Paths.get("stubs/server/seed.json");

    private final HttpServer http;
    private final Store store;
    private final Graph graph;
    private final List<Route> routes = new ArrayList<>();

    private StandInServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.graph = new Graph(store);
        Parts.register(this);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static StandInServer start(int port, Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, Store.load(seed));
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        StandInServer server = start(port, seed);
        System.out.println("Stand-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public Store store() {
        return store;
    }

    public Graph graph() {
        return graph;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a REST route; the pattern is the path under /api/, with {name} parts. */
    public void route(String method, String pattern, Function<Request, Object> handler) {
        routes.add(new Route(method, pattern.replaceAll("^/|/$", "").split("/"), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Map<String, Object> user = store.userForToken(headers.get("access_token"));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object result;
        try {
            if (path.equals("/graphql") && !body.isBlank()) {
                result = graph.execute(body, user);
            } else if (path.startsWith("/api/") || path.equals("/graphql")) {
                // A /graphql call without a document goes to the route "graphql" (an invoice by its access token).
                Map<String, String> form = headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")
                        ? Request.parseForm(body) : new HashMap<>();
                Request request = new Request(exchange.getRequestMethod(), path.substring(path.startsWith("/api/") ? 5 : 1),
                        Request.parseForm(exchange.getRequestURI().getRawQuery()), form, headers, body, user);
                result = dispatch(request);
            } else {
                // A web page that the app opens (rows of the pages table: path and html)
                Map<String, Object> page = store.find("pages", "path", path);
                if (page == null) throw new ApiError(404, "Not found: " + path);
                result = page.get("html");
            }
        } catch (ApiError e) {
            status = e.status;
            result = error(e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
            status = 500;
            result = error(String.valueOf(e));
        }
        // Bytes are an image (a feed photo).
        byte[] bytes = result instanceof byte[] ? (byte[]) result
                : (result instanceof String ? (String) result : Store.GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "image/jpeg" : result instanceof String && ((String) result).startsWith("<")
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object dispatch(Request request) {
        String[] parts = request.path.replaceAll("^/|/$", "").split("/");
        for (Route route : routes) {
            if (route.method.equals(request.method) && route.matches(parts, request)) {
                // A handler that answers null leaves the call to the next route of the same path
                // (a part serving one scope of a shared path, e.g. venues/get/{id}/?scope=plans).
                Object result = route.handler.apply(request);
                if (result != null) return result;
            }
        }
        throw new ApiError(404, "No route for " + request.method + " " + request.path);
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", false);
        body.put("message", message);
        return body;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Function<Request, Object> handler;

        Route(String method, String[] pattern, Function<Request, Object> handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }

        boolean matches(String[] parts, Request request) {
            if (parts.length != pattern.length) return false;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith("{")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                } else if (!pattern[i].equals(parts[i])) {
                    return false;
                }
            }
            request.pathParams.putAll(params);
            return true;
        }
    }
}
