// Stands in for the social network's data behind api.vk.com: an in-memory JSON tree loaded from a
// file the run or test gives. Top-level keys: "users", "groups", "docs" (lists of objects), "friends"
// (user id -> friend ids), "tokens" (access_token -> {user_id, scope}), "storage" (user id -> key ->
// value). Later content (messages, posts, photos, ...) goes in further top-level lists.
package stubserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VkStore {
    private final Map<String, Object> data;

    public VkStore(Map<String, Object> data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public static VkStore load(Path file) throws IOException {
        return new VkStore((Map<String, Object>) Json.read(file));
    }

    /** The whole tree; change it only while holding the store's lock (synchronized (store)). */
    public Map<String, Object> data() {
        return data;
    }

    /** A top-level list such as "users" or "docs", created when absent. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A top-level object such as "tokens" or "storage", created when absent. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> map(String name) {
        return (Map<String, Object>) data.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public synchronized Map<String, Object> user(long id) {
        for (Map<String, Object> u : list("users"))
            if (num(u.get("id")) == id) return u;
        return null;
    }

    /** The group by its id or screen name, or null. */
    public synchronized Map<String, Object> group(String idOrScreenName) {
        for (Map<String, Object> g : list("groups"))
            if (idOrScreenName.equals(String.valueOf(g.get("id"))) || idOrScreenName.equals(g.get("screen_name"))) return g;
        return null;
    }

    /** The next free id of a top-level list's objects (one more than the largest "id"). */
    public synchronized long nextId(String listName) {
        long max = 0;
        for (Map<String, Object> x : list(listName))
            max = Math.max(max, num(x.get("id")));
        return max + 1;
    }

    /** The token's {user_id, scope}, or null for an unknown token. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> token(String accessToken) {
        return (Map<String, Object>) map("tokens").get(accessToken);
    }

    /** The user's storage value, "" when unset (as storage.get answers). */
    @SuppressWarnings("unchecked")
    public synchronized String storageGet(long userId, String key) {
        Map<String, Object> s = (Map<String, Object>) map("storage").get(String.valueOf(userId));
        Object v = s == null ? null : s.get(key);
        return v == null ? "" : v.toString();
    }

    /** Sets a storage value; an empty value removes the key, as storage.set does. */
    @SuppressWarnings("unchecked")
    public synchronized void storageSet(long userId, String key, String value) {
        Map<String, Object> s = (Map<String, Object>) map("storage").computeIfAbsent(String.valueOf(userId), k -> new LinkedHashMap<>());
        if (value.isEmpty()) s.remove(key);
        else s.put(key, value);
    }

    /** The time now in seconds, as the API's dates give it. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A JSON true or 1. */
    public static boolean flag(Object v) {
        return Boolean.TRUE.equals(v) || num(v) == 1;
    }

    /** A JSON number or numeric string as a long; 0 for anything else. */
    public static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
