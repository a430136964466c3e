// Stands in for the app's own data servers (the Firebase Realtime Database REST API behind
// stickers-data.example and the other *.example hosts) and for static files on vk.com / m.vk.com.
// A folder is the web root of every routed host: https://HOST/PATH is served from <root>/HOST/PATH.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Serves paths ending in .json as Firebase-style database reads, built from folders and NAME.json
 * files under the root and filtered by query parameters, and serves any other path as a plain file
 * from the same root. It only reads: Firebase's REST API also takes PUT, PATCH and DELETE writes,
 * which get 405 here.
 */
public final class DataServer {
    private final Path root;
    private final HttpServer server;

    public DataServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = StubServers.serve(this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Path root() {
        return root;
    }

    public void stop() {
        StubServers.stop(server);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // Firebase's REST API answers a POST by adding a child under a generated key; here
        // FormPosts appends the form fields to a .posts file, and no database node changes.
        if (method.equals("POST")) {
            FormPosts.receive(root, ex);
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            StubServers.reply(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".json")) {
            Object node;
            try {
                node = query(node(path.substring(0, path.length() - 5)), StubServers.params(ex.getRequestURI().getRawQuery()));
            } catch (IllegalArgumentException e) {
                StubServers.reply(ex, 400, "application/json", Json.write(Map.of("error", e.getMessage())));
                return;
            }
            StubServers.reply(ex, 200, "application/json; charset=utf-8", Json.write(node));
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            StubServers.reply(ex, 404, "text/plain", "Not Found");
            return;
        }
        StubServers.reply(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    /** The node at a slash path: folders, then a NAME.json file, then the JSON inside it; null when absent. */
    Object node(String path) throws IOException {
        Path at = root;
        Object json = null;
        boolean inFile = false;
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (inFile) {
                json = child(json, seg);
                if (json == null) return null;
            } else if (seg.equals("..") || seg.equals(".")) {
                return null;
            } else {
                Path dir = at.resolve(seg), file = at.resolve(seg + ".json");
                boolean isDir = Files.isDirectory(dir);
                if (!Files.isRegularFile(file)) {
                    if (!isDir) return null;
                    at = dir;
                    continue;
                }
                json = isDir ? merge(Json.read(file), tree(dir)) : Json.read(file);
                inFile = true;
            }
        }
        return inFile ? json : tree(at);
    }

    // A folder as one JSON object: sub-folders and NAME.json files are its children.
    private static Object tree(Path dir) throws IOException {
        Map<String, Object> m = new TreeMap<>();
        List<Path> list;
        try (Stream<Path> s = Files.list(dir)) {
            list = s.toList();
        }
        for (Path p : list) {
            String name = p.getFileName().toString();
            Object v = Files.isDirectory(p) ? tree(p) : name.endsWith(".json") ? Json.read(p) : null;
            String key = Files.isDirectory(p) ? name : name.substring(0, name.length() - 5);
            if (v != null) m.put(key, merge(m.get(key), v));
        }
        return m.isEmpty() ? null : new LinkedHashMap<>(m);
    }

    // NAME.json and a folder NAME both hold children of node NAME.
    @SuppressWarnings("unchecked")
    private static Object merge(Object a, Object b) {
        if (a == null) return b;
        if (!(a instanceof Map) || !(b instanceof Map)) return a;
        Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) a);
        m.putAll((Map<String, Object>) b);
        return m;
    }

    private static Object child(Object node, String key) {
        if (node instanceof Map) return ((Map<?, ?>) node).get(key);
        if (node instanceof List && key.matches("\\d{1,9}")) {
            List<?> l = (List<?>) node;
            int i = Integer.parseInt(key);
            return i < l.size() ? l.get(i) : null;
        }
        return null;
    }

    /** Applies orderBy, startAt, endAt, limitToFirst and limitToLast as Firebase's REST API does. */
    static Object query(Object node, Map<String, String> q) {
        // Only orderBy, startAt, endAt, limitToFirst and limitToLast are read; equalTo and
        // shallow, which Firebase also accepts, are ignored here, so they neither filter the
        // result nor trigger the orderBy check.
        String orderBy = q.get("orderBy");
        boolean limited = q.containsKey("limitToFirst") || q.containsKey("limitToLast");
        if (orderBy == null) {
            if (limited || q.containsKey("startAt") || q.containsKey("endAt"))
                throw new IllegalArgumentException("orderBy must be defined when other query parameters are defined");
            return node;
        }
        if (!(Json.parse(orderBy) instanceof String))
            throw new IllegalArgumentException("orderBy must be a valid JSON encoded path");
        if (q.containsKey("limitToFirst") && q.containsKey("limitToLast"))
            throw new IllegalArgumentException("limitToFirst and limitToLast cannot both be set");
        String by = (String) Json.parse(orderBy);
        boolean byKey = by.equals("$key");

        List<Map.Entry<String, Object>> items = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                items.add(Map.entry(e.getKey().toString(), e.getValue()));
        } else if (node instanceof List) {
            List<?> l = (List<?>) node;
            for (int i = 0; i < l.size(); i++)
                if (l.get(i) != null) items.add(Map.entry(String.valueOf(i), l.get(i)));
        } else {
            return node;
        }
        Comparator<Map.Entry<String, Object>> order = byKey
                ? (a, b) -> compareKeys(a.getKey(), b.getKey())
                : Comparator.<Map.Entry<String, Object>, Object>comparing(e -> orderValue(e.getValue(), by), DataServer::compareValues)
                        .thenComparing((a, b) -> compareKeys(a.getKey(), b.getKey()));
        items.sort(order);

        for (String bound : new String[]{"startAt", "endAt"}) {
            if (!q.containsKey(bound)) continue;
            Object v = Json.parse(q.get(bound));
            if (byKey && !(v instanceof String))
                throw new IllegalArgumentException("When using orderBy \"$key\", the value of " + bound + " must be a string");
            int sign = bound.equals("startAt") ? 1 : -1;
            items.removeIf(e -> sign * (byKey ? compareKeys(e.getKey(), (String) v)
                    : compareValues(orderValue(e.getValue(), by), v)) < 0);
        }
        if (q.containsKey("limitToFirst"))
            items = items.subList(0, Math.min(items.size(), limit(q.get("limitToFirst"))));
        if (q.containsKey("limitToLast"))
            items = items.subList(Math.max(0, items.size() - limit(q.get("limitToLast"))), items.size());

        // Entries go out in the sorted order, while Firebase's REST API promises no order for a
        // filtered result.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : items) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static int limit(String s) {
        try {
            int n = Integer.parseInt(s.trim());
            if (n > 0) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("limit must be a positive integer");
    }

    private static Object orderValue(Object v, String by) {
        if (by.equals("$value")) return v;
        // No priorities are kept: a ".priority" member in the data is not read, so orderBy
        // "$priority" falls back to key order alone, where Firebase sorts by the stored
        // priorities.
        if (by.equals("$priority")) return null;
        for (String seg : by.split("/"))
            if (!seg.isEmpty()) v = child(v, seg);
        return v;
    }

    // Firebase order of values: null, false, true, numbers, strings, then objects.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    // Firebase order of keys: keys that are 32-bit integers first, numerically, then the rest as text.
    private static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9]\\d{0,9})")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "zip": return "application/zip";
            case "txt": return "text/plain; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }
}
