// Stands in for the social network's news feed (newsfeed.get), the feedback list of what the user commented on
// (newsfeed.getComments), videos (video.get), community discussions (board.getTopics) and the comments on photos,
// videos, products and topics (photos|video|market|board .getComments, .createComment, .deleteComment,
// .restoreComment), over ApiWall's store and shapes. Store keys:
// "photos" {id, owner_id, album_id, date, text, access_key, sizes},
// "videos" {id, owner_id, title, description, date, duration, image, player, access_key},
// "products" {id, owner_id, title, description, price, thumb_photo, date},
// "topics" {id, owner_id (minus the community id), title, created, created_by, is_fixed, is_closed};
// their comments are ApiWall's "comments" with type photo, video, market or topic. A topic's comment count, first and
// last comment and update time are computed from its comments, like every counter here.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.VkStore.flag;
import static stubserver.VkStore.now;
import static stubserver.VkStore.num;

final class ApiFeed {
    /** One kind of commented object: its methods' prefix, its comments' type, its store list and its id parameter. */
    private static final class Kind {
        final String prefix, type, list, param;

        Kind(String prefix, String type, String list, String param) {
            this.prefix = prefix;
            this.type = type;
            this.list = list;
            this.param = param;
        }
    }

    private static final List<Kind> KINDS = List.of(new Kind("photos", "photo", "photos", "photo_id"),
            new Kind("video", "video", "videos", "video_id"), new Kind("market", "market", "products", "item_id"),
            new Kind("board", "topic", "topics", "topic_id"));
    /** The store list of each commented type. */
    private static final Map<String, String> LISTS = Map.of("post", "posts", "photo", "photos", "video", "videos",
            "market", "products", "topic", "topics");

    private final VkStore store;
    private final ApiWall wall;

    private ApiFeed(VkStore store, ApiWall wall) {
        this.store = store;
        this.wall = wall;
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        ApiFeed f = new ApiFeed(store, new ApiWall(methods, store));
        methods.put("newsfeed.get", f::newsfeed);
        methods.put("newsfeed.getComments", f::feedback);
        methods.put("video.get", f::videos);
        methods.put("board.getTopics", f::topics);
        for (Kind k : KINDS) {
            methods.put(k.prefix + ".getComments", c -> f.getComments(c, k));
            methods.put(k.prefix + ".createComment", c -> f.createComment(c, k));
            methods.put(k.prefix + ".deleteComment", c -> f.deleteComment(c, k, true));
            methods.put(k.prefix + ".restoreComment", c -> f.deleteComment(c, k, false));
        }
    }

    private static VkApiServer.ApiError invalid(String what) {
        return new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    /** The object of a store list by owner and id, or null when it is missing or deleted. */
    private Map<String, Object> find(String list, long owner, long id) {
        for (Map<String, Object> x : store.list(list))
            if (num(x.get("owner_id")) == owner && num(x.get("id")) == id && !flag(x.get("deleted"))) return x;
        return null;
    }

    /** The commented object's owner: the board methods name the community by its positive group_id. */
    private static long owner(VkApiServer.Call c, Kind k) {
        return k.type.equals("topic") ? -num(c.req("group_id")) : num(c.opt("owner_id", String.valueOf(c.userId)));
    }

    private Map<String, Object> object(VkApiServer.Call c, Kind k) {
        Map<String, Object> x = find(k.list, owner(c, k), num(c.req(k.param)));
        if (x == null)
            throw invalid(k.param + " is incorrect");
        return x;
    }

    /** The comments on one object, oldest first, without the deleted ones. */
    private List<Map<String, Object>> comments(String type, long owner, long id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : store.list("comments"))
            if (type.equals(x.get("type")) && num(x.get("owner_id")) == owner && num(x.get("item_id")) == id && !flag(x.get("deleted")))
                out.add(x);
        out.sort(Comparator.comparing(x -> num(x.get("id"))));
        return out;
    }

    /** A copy of the object with its likes as the caller sees them. */
    private Map<String, Object> liked(Map<String, Object> x, String type, long user) {
        long owner = num(x.get("owner_id")), id = num(x.get("id"));
        Map<String, Object> r = new LinkedHashMap<>(x);
        // can_like is always 1 in this stub, whereas the social network's API gives 0 when the
        // caller may not like the object.
        r.put("likes", Map.of("count", ApiWall.count(store, "likes", type, owner, id, null),
                "user_likes", ApiWall.count(store, "likes", type, owner, id, user) > 0 ? 1 : 0, "can_like", 1));
        return r;
    }

    // ---- comments

    private Object getComments(VkApiServer.Call c, Kind k) {
        Map<String, Object> obj = object(c, k);
        List<Map<String, Object>> list = comments(k.type, num(obj.get("owner_id")), num(obj.get("id")));
        if ("desc".equals(c.opt("sort", "asc"))) Collections.reverse(list);
        int from = 0;
        if (!c.opt("start_comment_id", "").isEmpty())
            while (from < list.size() && num(list.get(from).get("id")) != num(c.opt("start_comment_id", ""))) from++;
        from += (int) Math.max(0, num(c.opt("offset", "0")));
        int count = (int) Math.min(100, num(c.opt("count", "20")));
        boolean likes = "1".equals(c.opt("need_likes", "0"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = from; i < list.size() && items.size() < count; i++)
            items.add(wall.commentView(list.get(i), c.userId, likes));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", list.size());
        r.put("items", items);
        return wall.isExtended(c) ? wall.extended(r, items, c) : r;
    }

    private Object createComment(VkApiServer.Call c, Kind k) {
        Map<String, Object> obj = object(c, k);
        long owner = num(obj.get("owner_id")), id = num(obj.get("id"));
        if (flag(obj.get("is_closed")))
            throw new VkApiServer.ApiError(15, "Access denied: the topic is closed");
        String text = c.opt("message", "").trim();
        List<Object> atts = wall.attachments(c);
        if (text.isEmpty() && atts.isEmpty())
            throw invalid("message is empty");
        // from_group: on behalf of the object's community, for its admins
        boolean asGroup = num(c.opt("from_group", "0")) != 0;
        if (asGroup && (owner > 0 || wall.adminLevel(-owner, c.userId) == 0))
            throw new VkApiServer.ApiError(15, "Access denied: you are not an admin of this community");
        Map<String, Object> cm = new LinkedHashMap<>();
        long commentId = store.nextId("comments");
        cm.put("id", commentId);
        cm.put("type", k.type);
        cm.put("owner_id", owner);
        cm.put("item_id", id);
        cm.put("from_id", asGroup ? owner : c.userId);
        cm.put("date", now());
        cm.put("text", text);
        // a board comment answers by a mention in its text; it has no reply_to_comment
        if (!k.type.equals("topic") && !c.opt("reply_to_comment", "").isEmpty()) {
            Map<String, Object> to = wall.findComment(owner, num(c.opt("reply_to_comment", "")));
            if (to == null || !k.type.equals(to.get("type")) || num(to.get("item_id")) != id || flag(to.get("deleted")))
                throw invalid("reply_to_comment is incorrect");
            cm.put("reply_to_user", to.get("from_id"));
            cm.put("reply_to_comment", to.get("id"));
        }
        if (!atts.isEmpty()) cm.put("attachments", atts);
        store.list("comments").add(cm);
        return commentId;
    }

    /** Deletes or restores a comment of this kind, with the rights that ApiWall's wall comments have. */
    private Object deleteComment(VkApiServer.Call c, Kind k, boolean delete) {
        long owner = owner(c, k);
        Map<String, Object> cm = wall.findComment(owner, num(c.req("comment_id")));
        if (cm == null || !k.type.equals(cm.get("type")) || k.type.equals("topic") && num(cm.get("item_id")) != num(c.req("topic_id")))
            throw invalid("comment_id is incorrect");
        Map<String, String> params = new HashMap<>(c.params);
        params.put("owner_id", String.valueOf(owner));
        return wall.deleteComment(new VkApiServer.Call(params, c.userId, c.token), delete);
    }

    // ---- video.get, board.getTopics

    private Object videos(VkApiServer.Call c) {
        List<Object> items = new ArrayList<>();
        // The videos parameter is required in this stub; in the social network's API it is
        // optional, and without it video.get lists the owner's videos.
        for (String ref : VkApiServer.split(c.req("videos"))) {
            String[] p = ref.split("_", 3);
            Map<String, Object> v = p.length < 2 ? null : find("videos", num(p[0]), num(p[1]));
            // another user's private video needs its access key
            String key = v == null ? "" : String.valueOf(v.getOrDefault("access_key", ""));
            if (v != null && (key.isEmpty() || num(p[0]) == c.userId || p.length > 2 && key.equals(p[2])))
                items.add(liked(v, "video", c.userId));
        }
        return Map.of("count", items.size(), "items", items);
    }

    /** The topic as board.getTopics gives it: preview 1 adds the first comment, 2 the last, 3 both. */
    private Map<String, Object> topicView(Map<String, Object> t, long preview, long length) {
        List<Map<String, Object>> list = comments("topic", num(t.get("owner_id")), num(t.get("id")));
        Map<String, Object> last = list.isEmpty() ? null : list.get(list.size() - 1);
        Map<String, Object> r = new LinkedHashMap<>(t);
        r.remove("owner_id");
        r.put("comments", list.size());
        r.put("updated", last == null ? t.get("created") : last.get("date"));
        r.put("updated_by", last == null ? t.get("created_by") : last.get("from_id"));
        String first = list.isEmpty() ? "" : String.valueOf(list.get(0).get("text")), lastText = last == null ? "" : String.valueOf(last.get("text"));
        // preview_length 0 gives the whole text
        if ((preview & 1) != 0) r.put("first_comment", length > 0 && first.length() > length ? first.substring(0, (int) length) : first);
        if ((preview & 2) != 0) r.put("last_comment", length > 0 && lastText.length() > length ? lastText.substring(0, (int) length) : lastText);
        return r;
    }

    private Object topics(VkApiServer.Call c) {
        long owner = -num(c.req("group_id"));
        if (store.group(String.valueOf(-owner)) == null)
            throw invalid("group_id is incorrect");
        List<String> ids = VkApiServer.split(c.opt("topic_ids", ""));
        List<Map<String, Object>> topics = new ArrayList<>();
        for (Map<String, Object> t : store.list("topics"))
            if (num(t.get("owner_id")) == owner && (ids.isEmpty() || ids.contains(String.valueOf(num(t.get("id"))))))
                topics.add(topicView(t, num(c.opt("preview", "0")), num(c.opt("preview_length", "90"))));
        // pinned topics first; order 1 / -1 by update time, 2 / -2 by creation, descending / ascending
        long order = num(c.opt("order", "0"));
        String key = Math.abs(order) == 2 ? "created" : "updated";
        topics.sort(Comparator.comparing((Map<String, Object> t) -> !flag(t.get("is_fixed")))
                .thenComparing(t -> -Long.signum(order) * num(t.get(key))));
        int offset = (int) Math.min(topics.size(), Math.max(0, num(c.opt("offset", "0"))));
        List<Map<String, Object>> items = topics.subList(offset, (int) Math.min(topics.size(), offset + Math.min(100, num(c.opt("count", "40")))));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", topics.size());
        r.put("items", items);
        // default_order is always 1 in this stub, whereas the social network's API reports the
        // default order that the community has set for its board.
        r.put("default_order", 1);
        if (!wall.isExtended(c)) return r;
        List<Map<String, Object>> authors = new ArrayList<>();
        for (Map<String, Object> t : items) {
            authors.add(Map.of("from_id", t.get("created_by")));
            authors.add(Map.of("from_id", t.get("updated_by")));
        }
        return wall.extended(r, authors, c);
    }

    // ---- newsfeed.get, newsfeed.getComments

    /** The news of the user's own page, friends and communities: their own posts, newest first; start_from is an offset. */
    @SuppressWarnings("unchecked")
    private Object newsfeed(VkApiServer.Call c) {
        Set<Long> sources = new HashSet<>();
        sources.add(c.userId);
        for (Object f : (List<Object>) store.map("friends").getOrDefault(String.valueOf(c.userId), List.of()))
            sources.add(num(f));
        for (Map<String, Object> g : store.list("groups"))
            if (((List<Object>) g.getOrDefault("members", List.of())).stream().anyMatch(m -> num(m) == c.userId))
                sources.add(-num(g.get("id")));
        long start = num(c.opt("start_time", "0")), end = c.params.containsKey("end_time") ? num(c.opt("end_time", "0")) : Long.MAX_VALUE;
        List<Map<String, Object>> posts = new ArrayList<>();
        // Only the post filter yields items in this stub; the social network's API also returns
        // other kinds of news, such as photos, new friends and videos, when filters names them.
        if (VkApiServer.split(c.opt("filters", "post")).contains("post"))
            for (Map<String, Object> p : store.list("posts")) {
                long owner = num(p.get("owner_id")), date = num(p.get("date"));
                if (sources.contains(owner) && num(p.get("from_id")) == owner && "post".equals(p.get("post_type"))
                        && wall.visible(p, c.userId) && date >= start && date <= end) posts.add(p);
            }
        posts.sort(Comparator.comparing((Map<String, Object> p) -> -num(p.get("date"))).thenComparing(p -> -num(p.get("id"))));
        int offset = (int) Math.max(0, num(c.opt("start_from", "0"))), count = (int) Math.min(100, num(c.opt("count", "50")));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = offset; i < posts.size() && items.size() < count; i++)
            items.add(wall.postView(posts.get(i), c.userId));
        Map<String, Object> r = wall.extended(new LinkedHashMap<>(), items, c);
        for (Map<String, Object> p : items) {
            p.put("type", "post");
            p.put("source_id", p.remove("owner_id"));
            p.put("post_id", p.remove("id"));
        }
        r.put("items", items);
        r.put("next_from", offset + items.size() < posts.size() ? String.valueOf(offset + items.size()) : "");
        return r;
    }

    /**
     * The objects that the user commented on, the latest commented first, each with its comment count and its last
     * last_comments_count comments; start_from is an offset.
     */
    private Object feedback(VkApiServer.Call c) {
        List<String> filters = VkApiServer.split(c.opt("filters", "post,photo,video,topic,market"));
        Map<String, Long> lastDate = new HashMap<>();
        Set<String> mine = new HashSet<>();
        for (Map<String, Object> cm : store.list("comments")) {
            if (flag(cm.get("deleted"))) continue;
            String key = cm.get("type") + " " + num(cm.get("owner_id")) + " " + num(cm.get("item_id"));
            lastDate.merge(key, num(cm.get("date")), Math::max);
            if (num(cm.get("from_id")) == c.userId) mine.add(key);
        }
        List<String> keys = new ArrayList<>();
        for (String key : mine) {
            String[] k = key.split(" ");
            Map<String, Object> obj = LISTS.containsKey(k[0]) ? find(LISTS.get(k[0]), num(k[1]), num(k[2])) : null;
            if (filters.contains(k[0]) && obj != null && (!k[0].equals("post") || wall.visible(obj, c.userId))) keys.add(key);
        }
        keys.sort(Comparator.comparing((String key) -> -lastDate.get(key)).thenComparing(key -> key));
        int offset = (int) Math.max(0, num(c.opt("start_from", "0"))), count = (int) Math.min(100, num(c.opt("count", "30")));
        int shown = (int) Math.min(10, num(c.opt("last_comments_count", "0")));
        List<Map<String, Object>> items = new ArrayList<>(), named = new ArrayList<>();
        for (int i = offset; i < keys.size() && items.size() < count; i++) {
            String[] k = keys.get(i).split(" ");
            String type = k[0];
            long owner = num(k[1]), id = num(k[2]);
            Map<String, Object> obj = find(LISTS.get(type), owner, id);
            named.add(obj);
            Map<String, Object> item = type.equals("post") ? wall.postView(obj, c.userId) : liked(obj, type, c.userId);
            if (type.equals("topic")) {
                item.put("date", obj.get("created"));
                item.put("text", obj.get("title"));
            } else if (type.equals("video")) {
                item.put("text", obj.getOrDefault("description", ""));
            }
            item.put("type", type);
            item.put("source_id", owner);
            item.put("post_id", id);
            List<Map<String, Object>> list = comments(type, owner, id);
            List<Object> last = new ArrayList<>();
            for (Map<String, Object> cm : list.subList(Math.max(0, list.size() - shown), list.size())) {
                last.add(wall.commentView(cm, c.userId, true));
                named.add(cm);
            }
            item.put("comments", Map.of("count", list.size(), "can_post", flag(obj.get("is_closed")) ? 0 : 1, "list", last));
            items.add(item);
        }
        Map<String, Object> r = wall.extended(new LinkedHashMap<>(), named, c);
        r.put("items", items);
        r.put("next_from", offset + items.size() < keys.size() ? String.valueOf(offset + items.size()) : "");
        return r;
    }
}
