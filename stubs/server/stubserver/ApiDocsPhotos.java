// Stands in for the social network's documents, photo albums and photos: docs.get / search /
// add / edit / delete over the store's "docs", photos.getAlbums / get / getById / copy / delete /
// restore over "albums" and "photos", with the likes and comments counts from ApiWall's "likes" ({type, owner_id, item_id,
// user_id}; likes.add / delete are ApiWall's). A document or photo with an access_key is private: another user needs the key. A
// deleted photo keeps "deleted": true until photos.restore and is hidden meanwhile.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApiDocsPhotos {
    /** The system albums: id -> title. */
    private static final Map<Long, String> SYSTEM_ALBUMS = Map.of(-6L, "Фотографии со страницы",
            -7L, "Фотографии на стене", -15L, "Сохранённые фотографии");

    private ApiDocsPhotos() {
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        methods.put("docs.get", c -> docsGet(c, store));
        methods.put("docs.search", c -> docsSearch(c, store));
        methods.put("docs.add", c -> docsAdd(c, store));
        methods.put("docs.edit", c -> {
            String title = c.opt("title", "").trim();
            if (title.isEmpty())
                throw new VkApiServer.ApiError(1152, "Invalid document title");
            ownDoc(c, store).put("title", title);
            return 1;
        });
        methods.put("docs.delete", c -> {
            store.list("docs").remove(ownDoc(c, store));
            return 1;
        });
        methods.put("photos.getAlbums", c -> photosGetAlbums(c, store));
        methods.put("photos.get", c -> photosGet(c, store));
        methods.put("photos.getById", c -> photosGetById(c, store));
        methods.put("photos.copy", c -> photosCopy(c, store));
        methods.put("photos.delete", c -> {
            ownPhoto(c, store, false).put("deleted", true);
            return 1;
        });
        methods.put("photos.restore", c -> {
            ownPhoto(c, store, true).remove("deleted");
            return 1;
        });
    }

    private static long owner(VkApiServer.Call c) {
        return VkStore.num(c.opt("owner_id", String.valueOf(c.userId)));
    }

    /** The caller may change what owner has: the own things, and a community's that it manages. */
    @SuppressWarnings("unchecked")
    private static boolean manages(VkApiServer.Call c, VkStore store, long owner) {
        if (owner == c.userId) return true;
        Map<String, Object> g = owner < 0 ? store.group(String.valueOf(-owner)) : null;
        return g != null && VkStore.num(((Map<String, Object>) g.getOrDefault("admins", Map.of())).get(String.valueOf(c.userId))) > 0;
    }

    private static final Comparator<Map<String, Object>> NEWEST_FIRST =
            Comparator.comparingLong((Map<String, Object> x) -> VkStore.num(x.get("date"))).thenComparingLong(x -> VkStore.num(x.get("id"))).reversed();

    // ---- documents

    private static Object docsGet(VkApiServer.Call c, VkStore store) {
        long owner = owner(c);
        if (!manages(c, store, owner))
            throw new VkApiServer.ApiError(15, "Access denied");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : store.list("docs"))
            if (VkStore.num(d.get("owner_id")) == owner && !Boolean.TRUE.equals(d.get("graffiti")))
                out.add(new LinkedHashMap<>(d));
        out.sort(NEWEST_FIRST);
        return VkApiServer.page(c, out, 2000);
    }

    /** Public documents whose title holds q; with search_own=1 the caller's own private ones too. */
    private static Object docsSearch(VkApiServer.Call c, VkStore store) {
        String q = c.req("q").toLowerCase();
        boolean own = "1".equals(c.opt("search_own", "0"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : store.list("docs")) {
            boolean visible = !d.containsKey("access_key") || own && VkStore.num(d.get("owner_id")) == c.userId;
            if (visible && !Boolean.TRUE.equals(d.get("graffiti")) && String.valueOf(d.get("title")).toLowerCase().contains(q))
                out.add(new LinkedHashMap<>(d));
        }
        out.sort(NEWEST_FIRST);
        return VkApiServer.page(c, out, 20);
    }

    private static Map<String, Object> findDoc(VkStore store, long owner, long id) {
        for (Map<String, Object> d : store.list("docs"))
            if (VkStore.num(d.get("owner_id")) == owner && VkStore.num(d.get("id")) == id) return d;
        return null;
    }

    /** The document that owner_id and doc_id name, when the caller may change it. */
    private static Map<String, Object> ownDoc(VkApiServer.Call c, VkStore store) {
        long owner = VkStore.num(c.req("owner_id"));
        Map<String, Object> d = findDoc(store, owner, VkStore.num(c.req("doc_id")));
        if (d == null)
            throw new VkApiServer.ApiError(1150, "Invalid document id");
        if (!manages(c, store, owner))
            throw new VkApiServer.ApiError(15, "Access denied");
        return d;
    }

    /** Copies a document into the caller's own (the file stays where it is); answers the new id. */
    private static Object docsAdd(VkApiServer.Call c, VkStore store) {
        Map<String, Object> d = findDoc(store, VkStore.num(c.req("owner_id")), VkStore.num(c.req("doc_id")));
        if (d == null || d.containsKey("access_key") && VkStore.num(d.get("owner_id")) != c.userId
                && !d.get("access_key").equals(c.opt("access_key", "")))
            throw new VkApiServer.ApiError(1150, "Invalid document id");
        for (Map<String, Object> mine : store.list("docs"))
            if (VkStore.num(mine.get("owner_id")) == c.userId && mine.get("url").equals(d.get("url")))
                throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: this document already added");
        Map<String, Object> copy = new LinkedHashMap<>(d);
        long id = store.nextId("docs");
        copy.put("id", id);
        copy.put("owner_id", c.userId);
        copy.put("date", VkStore.now());
        copy.remove("access_key");
        copy.remove("graffiti");
        store.list("docs").add(copy);
        return id;
    }

    // ---- photos and albums

    private static long albumId(String s) {
        switch (s) {
            case "wall": return -7;
            case "profile": return -6;
            case "saved": return -15;
            default: return VkStore.num(s);
        }
    }

    /** The shown photos of an owner's album, oldest first. */
    private static List<Map<String, Object>> albumPhotos(VkStore store, long owner, long album) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : store.list("photos"))
            if (VkStore.num(p.get("owner_id")) == owner && VkStore.num(p.get("album_id")) == album && !p.containsKey("deleted"))
                out.add(p);
        out.sort(NEWEST_FIRST.reversed());
        return out;
    }

    /**
     * The owner's own albums, newest first; album_ids keeps only the positive ids it names and adds
     * the system albums (negative ids) it names, which need_system=1 adds all of. They come first.
     */
    private static Object photosGetAlbums(VkApiServer.Call c, VkStore store) {
        long owner = owner(c);
        List<Long> ids = new ArrayList<>();
        for (String s : VkApiServer.split(c.opt("album_ids", "")))
            ids.add(VkStore.num(s));
        List<Map<String, Object>> out = new ArrayList<>();
        for (long sys : new long[]{-6, -7, -15})
            if (ids.contains(sys) || "1".equals(c.opt("need_system", "0")))
                out.add(album(store, owner, Map.of("id", sys, "title", SYSTEM_ALBUMS.get(sys), "description", ""), c));
        boolean some = ids.stream().anyMatch(id -> id > 0);
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> a : store.list("albums"))
            if (VkStore.num(a.get("owner_id")) == owner && (!some || ids.contains(VkStore.num(a.get("id")))))
                own.add(a);
        own.sort(Comparator.comparingLong((Map<String, Object> a) -> VkStore.num(a.get("created"))).reversed());
        for (Map<String, Object> a : own)
            out.add(album(store, owner, a, c));
        return VkApiServer.page(c, out, Integer.MAX_VALUE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> album(VkStore store, long owner, Map<String, Object> stored, VkApiServer.Call c) {
        Map<String, Object> a = new LinkedHashMap<>(stored);
        List<Map<String, Object>> photos = albumPhotos(store, owner, VkStore.num(stored.get("id")));
        a.put("owner_id", owner);
        a.put("size", photos.size());
        if (!a.containsKey("updated"))
            a.put("updated", photos.isEmpty() ? 0 : photos.get(photos.size() - 1).get("date"));
        if ("1".equals(c.opt("need_covers", "0"))) {
            Map<String, Object> cover = photos.isEmpty() ? null : photos.get(photos.size() - 1);
            for (Map<String, Object> p : photos)
                if (VkStore.num(p.get("id")) == VkStore.num(stored.get("thumb_id"))) cover = p;
            List<Map<String, Object>> sizes = cover == null ? List.of() : (List<Map<String, Object>>) cover.get("sizes");
            a.put("thumb_src", sizes.isEmpty() ? "https://vk.com/images/m_noalbum.png" : sizes.get(0).get("url"));
            if ("1".equals(c.opt("photo_sizes", "0"))) a.put("sizes", sizes);
        }
        return a;
    }

    private static Object photosGet(VkApiServer.Call c, VkStore store) {
        // No album privacy is checked in this stub, so any caller gets the photos of any owner's
        // album, whereas the social network refuses an album the caller may not see.
        List<Map<String, Object>> photos = albumPhotos(store, owner(c), albumId(c.req("album_id")));
        if ("1".equals(c.opt("rev", "0"))) photos.sort(NEWEST_FIRST);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : photos)
            out.add(shown(c, store, p));
        return VkApiServer.page(c, out, 50);
    }

    private static Object photosGetById(VkApiServer.Call c, VkStore store) {
        List<Object> out = new ArrayList<>();
        for (String ref : VkApiServer.split(c.req("photos"))) {
            String[] p = ref.split("_", 3);
            Map<String, Object> photo = p.length < 2 ? null : findPhoto(store, VkStore.num(p[0]), VkStore.num(p[1]));
            if (photo != null && !photo.containsKey("deleted") && visible(c, photo, p.length > 2 ? p[2] : "")) {
                Map<String, Object> r = shown(c, store, photo);
                // With extended=1, this stub gives can_comment as 1 for every photo, whereas the
                // social network sets it from whether the caller may comment on that photo.
                if ("1".equals(c.opt("extended", "0"))) r.put("can_comment", 1);
                out.add(r);
            }
        }
        return out;
    }

    private static boolean visible(VkApiServer.Call c, Map<String, Object> photo, String key) {
        return !photo.containsKey("access_key") || VkStore.num(photo.get("owner_id")) == c.userId || photo.get("access_key").equals(key);
    }

    /** A photo as the API answers it; extended=1 adds the likes (with the caller's own) and comments counts. */
    private static Map<String, Object> shown(VkApiServer.Call c, VkStore store, Map<String, Object> photo) {
        Map<String, Object> r = new LinkedHashMap<>(photo);
        r.remove("likes");
        if ("1".equals(c.opt("extended", "0"))) {
            long owner = VkStore.num(photo.get("owner_id")), id = VkStore.num(photo.get("id"));
            r.put("likes", Map.of("count", ApiWall.count(store, "likes", "photo", owner, id, null),
                    "user_likes", ApiWall.count(store, "likes", "photo", owner, id, c.userId) > 0 ? 1 : 0));
            r.put("comments", Map.of("count", ApiWall.count(store, "comments", "photo", owner, id, null)));
        }
        return r;
    }

    private static Map<String, Object> findPhoto(VkStore store, long owner, long id) {
        for (Map<String, Object> p : store.list("photos"))
            if (VkStore.num(p.get("owner_id")) == owner && VkStore.num(p.get("id")) == id) return p;
        return null;
    }

    /** The photo that owner_id and photo_id name, deleted or not as wanted, when the caller may change it. */
    private static Map<String, Object> ownPhoto(VkApiServer.Call c, VkStore store, boolean deleted) {
        long owner = VkStore.num(c.req("owner_id"));
        Map<String, Object> p = findPhoto(store, owner, VkStore.num(c.req("photo_id")));
        if (p == null || p.containsKey("deleted") != deleted)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: photo_id is invalid");
        if (!manages(c, store, owner))
            throw new VkApiServer.ApiError(15, "Access denied");
        return p;
    }

    /** Copies a photo into the caller's saved photos (album -15), the file shared; answers the new id. */
    private static Object photosCopy(VkApiServer.Call c, VkStore store) {
        Map<String, Object> p = findPhoto(store, VkStore.num(c.req("owner_id")), VkStore.num(c.req("photo_id")));
        if (p == null || p.containsKey("deleted") || !visible(c, p, c.opt("access_key", "")))
            throw new VkApiServer.ApiError(200, "Access denied");
        Map<String, Object> copy = new LinkedHashMap<>(p);
        long id = store.nextId("photos");
        copy.put("id", id);
        copy.put("owner_id", c.userId);
        copy.put("album_id", -15);
        copy.put("user_id", c.userId);
        copy.put("date", VkStore.now());
        // The copy's access_key is built from its new id in this stub, whereas the social network
        // issues its own key for a private photo.
        copy.put("access_key", "k" + id);
        store.list("photos").add(copy);
        return id;
    }
}
