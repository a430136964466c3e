// Stands in for the social network's API at https://api.vk.com/method/<name>: POST (or GET) with
// v and access_token in the query and the parameters as a form; answers {"response": ...} or
// {"error": {"error_code", "error_msg", "request_params"}} computed from a VkStore.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers method calls from a VkStore. handle passes upload and long-poll paths to their own
 * classes and otherwise merges the query and form parameters. call then checks the token, the
 * method name and v, in that order, and runs the method from the methods table while holding the
 * store's lock. An ApiError becomes the {"error": ...} object, still sent with status 200.
 */
public final class VkApiServer {
    /** One API method: computes the "response" value or throws ApiError. */
    interface Method {
        Object call(Call c);
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its parameters and the token's user. */
    static final class Call {
        public final Map<String, String> params;
        public final long userId;
        public final Map<String, Object> token;

        Call(Map<String, String> params, long userId, Map<String, Object> token) {
            this.params = params;
            this.userId = userId;
            this.token = token;
        }

        public String opt(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public String req(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty())
                throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " is undefined");
            return v;
        }
    }

    private final VkStore store;
    private final HttpServer server;
    private final Map<String, Method> methods = new HashMap<>();

    public VkApiServer(VkStore store) throws IOException {
        this.store = store;
        methods.put("users.get", this::usersGet);
        methods.put("account.getAppPermissions", c -> VkStore.num(c.token.get("scope")));
        methods.put("storage.get", this::storageGet);
        methods.put("storage.set", this::storageSet);
        methods.put("execute.saveAddedIds", c -> saveLists(c, "list%d", "added_list_", 0, "added_list_timestamp"));
        // start_from is the batch number: list_1..list_10 of batch n are slots 10n+1..10n+10
        methods.put("execute.saveFavourites", c -> saveLists(c, "list_%d", "fave_list_", 10 * VkStore.num(c.opt("start_from", "0")), "fave_list_timestamp"));
        methods.put("execute.saveFavouritesCustom", c -> saveLists(c, "list_%d", "fave_list_c_", 10 * VkStore.num(c.opt("start_from", "0")), null));
        methods.put("docs.getById", this::docsGetById);
        methods.put("groups.getById", this::groupsGetById);
        methods.put("utils.getServerTime", c -> VkStore.now());
        ApiUploads.register(methods, store);
        ApiFriendsGroups.register(methods, store);
        ApiWall.register(methods, store);
        ApiDocsPhotos.register(methods, store);
        ApiMessages.register(methods, store);
        ApiFeed.register(methods, store);
        server = StubServers.serve(this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        StubServers.stop(server);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/upload/")) {
            ApiUploads.handle(ex, path.substring(8));
            return;
        }
        if (path.startsWith("/longpoll/")) {
            ApiMessages.longPoll(ex, store, path.substring(10));
            return;
        }
        String name = path.startsWith("/method/") ? path.substring(8) : "";
        Map<String, String> params = StubServers.params(ex.getRequestURI().getRawQuery());
        params.putAll(StubServers.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object answer;
        try {
            answer = Map.of("response", call(name, params));
        } catch (ApiError e) {
            List<Object> rp = new ArrayList<>();
            rp.add(keyValue("method", name));
            rp.add(keyValue("oauth", "1"));
            params.forEach((k, v) -> {
                if (!k.equals("access_token")) rp.add(keyValue(k, v));
            });
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error_code", e.code);
            err.put("error_msg", e.getMessage());
            err.put("request_params", rp);
            answer = Map.of("error", err);
        }
        StubServers.reply(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    private Object call(String name, Map<String, String> params) {
        String t = params.get("access_token");
        if (t == null || t.isEmpty())
            throw new ApiError(5, "User authorization failed: no access_token passed.");
        Map<String, Object> token = store.token(t);
        if (token == null)
            throw new ApiError(5, "User authorization failed: invalid access_token (4).");
        Method m = methods.get(name);
        if (m == null)
            throw new ApiError(3, "Unknown method passed");
        if (!params.containsKey("v"))
            throw new ApiError(8, "Invalid request: v is required");
        synchronized (store) {
            return m.call(new Call(params, VkStore.num(token.get("user_id")), token));
        }
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split(","))
            if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** {count, items} of the items from the request's offset, at most its count of them (def when it names none). */
    static Map<String, Object> page(Call c, List<?> all, long def) {
        long offset = Math.min(all.size(), Math.max(0, VkStore.num(c.opt("offset", "0"))));
        // Count is clamped only to the list's size here, with none of the per-method maximum that
        // the real API's methods set.
        long end = Math.min(all.size(), offset + Math.max(0, VkStore.num(c.opt("count", String.valueOf(def)))));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", all.size());
        r.put("items", new ArrayList<>(all.subList((int) offset, (int) end)));
        return r;
    }

    static Map<String, Object> keyValue(String key, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("value", value);
        return m;
    }

    private Object usersGet(Call c) {
        List<String> ids = split(c.opt("user_ids", ""));
        if (ids.isEmpty()) ids.add(String.valueOf(c.userId));
        List<String> fields = split(c.opt("fields", ""));
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> u = null;
            for (Map<String, Object> x : store.list("users"))
                if (id.equals(String.valueOf(x.get("id"))) || id.equals(x.get("screen_name"))) u = x;
            if (u == null)
                throw new ApiError(113, "Invalid user id");
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : new String[]{"id", "first_name", "last_name", "deactivated"})
                if (u.containsKey(f)) r.put(f, u.get(f));
            r.put("can_access_closed", u.getOrDefault("can_access_closed", true));
            r.put("is_closed", u.getOrDefault("is_closed", false));
            for (String f : fields)
                if (u.containsKey(f)) r.put(f, u.get(f));
                // the stored picture (photo_100) answers each asked size that isn't stored
                else if (f.matches("photo_(50|100|200)") && u.containsKey("photo_100")) r.put(f, u.get("photo_100"));
            out.add(r);
        }
        return out;
    }

    // The stored fields of each group that fields names, with the caller's own relation to it:
    // is_admin and admin_level from the group's "admins" (user id -> level 1..3), is_member from
    // its "members" (user ids), which members_count then counts.
    @SuppressWarnings("unchecked")
    private Object groupsGetById(Call c) {
        List<String> ids = split(c.opt("group_ids", c.opt("group_id", "")));
        if (ids.isEmpty())
            throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
        List<String> fields = split(c.opt("fields", ""));
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> g = store.group(id.startsWith("-") ? id.substring(1) : id);
            if (g == null)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : new String[]{"id", "name", "screen_name", "is_closed", "type", "photo_50", "photo_100", "photo_200"})
                if (g.containsKey(f)) r.put(f, g.get(f));
            Map<String, Object> admins = (Map<String, Object>) g.getOrDefault("admins", Map.of());
            long level = VkStore.num(admins.get(String.valueOf(c.userId)));
            r.put("is_admin", level > 0 ? 1 : 0);
            if (level > 0) r.put("admin_level", level);
            r.put("is_member", ((List<Object>) g.getOrDefault("members", List.of())).stream()
                    .anyMatch(m -> VkStore.num(m) == c.userId) ? 1 : 0);
            for (String f : fields)
                if (g.containsKey(f) && !f.equals("admins") && !f.equals("members")) r.put(f, g.get(f));
            if (fields.contains("members_count") && g.containsKey("members"))
                r.put("members_count", ((List<Object>) g.get("members")).size());
            out.add(r);
        }
        return out;
    }

    private Object storageGet(Call c) {
        String keys = c.opt("keys", "");
        if (keys.isEmpty())
            return store.storageGet(c.userId, c.req("key"));
        List<Object> out = new ArrayList<>();
        for (String k : split(keys))
            out.add(keyValue(k, store.storageGet(c.userId, k)));
        return out;
    }

    private Object storageSet(Call c) {
        String key = c.req("key");
        String value = c.opt("value", "");
        if (!key.matches("[a-zA-Z0-9_\\-]{1,100}"))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: key is invalid");
        if (value.getBytes(StandardCharsets.UTF_8).length > 4096)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: value is too long");
        store.storageSet(c.userId, key, value);
        return 1;
    }

    // The app's stored procedures: each list parameter present goes to storage slot prefix+(offset+i).
    private Object saveLists(Call c, String param, String prefix, long offset, String tsKey) {
        for (int i = 1; i <= 10; i++) {
            String v = c.params.get(String.format(param, i));
            if (v != null) store.storageSet(c.userId, prefix + (offset + i), v);
        }
        if (tsKey != null && c.params.containsKey(tsKey))
            store.storageSet(c.userId, tsKey, c.params.get(tsKey));
        return 1;
    }

    private Object docsGetById(Call c) {
        List<Object> out = new ArrayList<>();
        for (String ref : split(c.req("docs"))) {
            String[] p = ref.split("_", 3);
            if (p.length < 2) continue;
            long owner = VkStore.num(p[0]), id = VkStore.num(p[1]);
            String key = p.length > 2 ? p[2] : "";
            for (Map<String, Object> d : store.list("docs")) {
                if (VkStore.num(d.get("owner_id")) != owner || VkStore.num(d.get("id")) != id) continue;
                String ak = String.valueOf(d.getOrDefault("access_key", ""));
                // another user's private document needs its access key
                if (ak.isEmpty() || owner == c.userId || ak.equals(key)) out.add(new LinkedHashMap<>(d));
            }
        }
        return out;
    }
}
