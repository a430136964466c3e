// Stands in for the form endpoints of the app's own servers on the data hosts: the statistics API's "stat"
// (host_api + "stat", field stat_data: a JSON array of events, answered {"ok":true}) and the crash report
// receiver (crash_report_host, ACRA's key=value form). The DataServer hands it every POST; the fields of the
// query and the form go as one JSON line into <web root>/<host>/<path>.posts, where a test reads what arrived.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FormPosts {
    private FormPosts() {
    }

    static synchronized void receive(Path root, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> fields = StubServers.params(ex.getRequestURI().getRawQuery());
        fields.putAll(StubServers.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Path file = root.resolve(path.substring(1) + ".posts").normalize();
        if (!file.startsWith(root) || root.relativize(file).getNameCount() < 2) {
            StubServers.reply(ex, 404, "text/plain", "Not Found");
            return;
        }
        if (path.endsWith("/stat")) {
            Object items;
            try {
                items = Json.parse(fields.getOrDefault("stat_data", ""));
            } catch (RuntimeException e) {
                items = null;
            }
            if (!(items instanceof List)) {
                StubServers.reply(ex, 400, "application/json", "{\"ok\":false,\"error\":\"stat_data is not a JSON array\"}");
                return;
            }
        }
        Files.createDirectories(file.getParent());
        Files.write(file, (Json.write(fields) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        StubServers.reply(ex, 200, "application/json", "{\"ok\":true}");
    }

    /** The fields of each POST that reached https://hostPath (e.g. "api-host.example/stat"), oldest first. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> received(String hostPath) {
        List<Map<String, Object>> posts = new ArrayList<>();
        Path file = StubServers.webRoot().resolve(hostPath + ".posts");
        try {
            if (Files.isRegularFile(file))
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    posts.add((Map<String, Object>) Json.parse(line));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return posts;
    }
}
