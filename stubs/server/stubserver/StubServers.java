// Stands in for the whole network the app talks to: starts the local data server and API server
// and routes the app's hosts to them. Layout of a data root: api.json (the VkStore) and web/<host>/...
// (files served for vk.com, m.vk.com and every *.example host).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class StubServers {
    private static final String[] DATA_HOSTS = {"vk.com", "m.vk.com", "*.example"};
    private static DataServer data;
    private static VkApiServer api;
    private static VkStore store;

    private StubServers() {
    }

    /** Starts both servers on dataRoot (replacing running ones) and routes the app's hosts to them. */
    public static synchronized void start(Path dataRoot) throws IOException {
        stop();
        Hosts.install();
        store = VkStore.load(dataRoot.resolve("api.json"));
        data = new DataServer(dataRoot.resolve("web"));
        api = new VkApiServer(store);
        Hosts.route("api.vk.com", "http://127.0.0.1:" + api.port());
        for (String h : DATA_HOSTS)
            Hosts.route(h, "http://127.0.0.1:" + data.port() + "/{host}");
    }

    /** A temporary copy of a data root, for servers whose writes are to leave the tracked one unchanged. */
    public static Path copy(Path from) throws IOException {
        Path to = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        return to;
    }

    /** Stops the servers; the hosts then fail like unknown hosts. */
    public static synchronized void stop() {
        if (api == null) return;
        Hosts.unroute("api.vk.com");
        for (String h : DATA_HOSTS)
            Hosts.unroute(h);
        api.stop();
        data.stop();
        api = null;
        data = null;
    }

    /** The API server's data: what the app wrote (storage values, ...) and what a test sets. */
    public static synchronized VkStore store() {
        return store;
    }

    /** The folder served as web/<host>/...; a test may add or change files in it. */
    public static synchronized Path webRoot() {
        return data.root();
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Parses a query string or form body (k=v&k2=v2, percent-encoded) in order. */
    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }
}
