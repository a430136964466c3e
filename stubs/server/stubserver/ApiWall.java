// Stands in for the social network's walls: pages by screen name, posts (wall.*), their comments, likes, polls and
// favourites, answered in the API's shapes for the token's user. Store keys:
// "posts" (post objects, "deleted": true once deleted; a poll attachment names a poll of "polls"),
// "comments" (comment objects with "type" and "item_id" naming the commented object, e.g. "post" and the post id,
// and "owner_id" its owner; "deleted": true once deleted),
// "likes" ({type, owner_id, item_id, user_id} for any object type: post, comment, photo, ...),
// "polls" (poll objects with "voters": {user id: [answer ids]}), "fave_posts" ({user_id, owner_id, post_id}).
// Counters (likes, comments, reposts, poll votes) and the caller's own marks are computed at each answer.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.VkStore.flag;
import static stubserver.VkStore.now;
import static stubserver.VkStore.num;

/**
 * Wraps the users.get and groups.getById handlers already in the method map so that they add
 * can_post when asked, so register needs both of them registered first; extended() also calls them
 * to fill profiles and groups. Helpers built on the store's friends lists and each group's admins,
 * members and wall setting decide who may post, manage and delete, and which posts a caller sees.
 * Deleting and restoring only set or clear a deleted flag. postView, commentView and pollView
 * answer with copies of the stored maps plus computed fields, so stored posts and comments keep no
 * counters. A reply's parents_stack holds only its top-level comment, which gives two-level
 * threads.
 */
final class ApiWall {
    private final VkStore store;
    private final Map<String, VkApiServer.Method> methods;

    ApiWall(Map<String, VkApiServer.Method> methods, VkStore store) {
        this.methods = methods;
        this.store = store;
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        ApiWall w = new ApiWall(methods, store);
        VkApiServer.Method users = methods.get("users.get"), groups = methods.get("groups.getById");
        methods.put("users.get", c -> w.withCanPost(users.call(c), c, 1));
        methods.put("groups.getById", c -> w.withCanPost(groups.call(c), c, -1));
        methods.put("utils.resolveScreenName", w::resolveScreenName);
        methods.put("wall.get", w::get);
        methods.put("wall.getById", w::getById);
        methods.put("wall.post", w::post);
        methods.put("wall.repost", w::repost);
        methods.put("wall.delete", c -> w.deletePost(c, true));
        methods.put("wall.restore", c -> w.deletePost(c, false));
        methods.put("wall.getComments", w::getComments);
        methods.put("wall.getComment", w::getComment);
        methods.put("wall.createComment", w::createComment);
        methods.put("wall.deleteComment", c -> w.deleteComment(c, true));
        methods.put("wall.restoreComment", c -> w.deleteComment(c, false));
        methods.put("likes.add", c -> w.like(c, true));
        methods.put("likes.delete", c -> w.like(c, false));
        methods.put("fave.addPost", c -> w.fave(c, true));
        methods.put("fave.removePost", c -> w.fave(c, false));
        methods.put("polls.addVote", w::addVote);
        methods.put("polls.deleteVote", w::deleteVote);
    }

    // ---- who may do what

    @SuppressWarnings("unchecked")
    private boolean friends(long a, long b) {
        Object list = store.map("friends").get(String.valueOf(a));
        return list instanceof List && ((List<Object>) list).stream().anyMatch(x -> num(x) == b);
    }

    @SuppressWarnings("unchecked")
    long adminLevel(long groupId, long userId) {
        Map<String, Object> g = store.group(String.valueOf(groupId));
        return g == null ? 0 : num(((Map<String, Object>) g.getOrDefault("admins", Map.of())).get(String.valueOf(userId)));
    }

    /** The page of owner (user id, or -group id) exists. */
    private boolean exists(long owner) {
        return owner > 0 ? store.user(owner) != null : store.group(String.valueOf(-owner)) != null;
    }

    /** May post on the wall: own or a friend's page; a community's admin, or its "wall" is open (1) or limited (2) to members. */
    @SuppressWarnings("unchecked")
    private boolean canPost(long owner, long user) {
        if (owner > 0) return owner == user || friends(owner, user);
        Map<String, Object> g = store.group(String.valueOf(-owner));
        if (g == null) return false;
        long wall = num(g.get("wall"));
        return adminLevel(-owner, user) > 0 || wall == 1
                || wall == 2 && ((List<Object>) g.getOrDefault("members", List.of())).stream().anyMatch(m -> num(m) == user);
    }

    /** Manages the wall: own page, or an editor (2) or higher of the community. */
    private boolean canManage(long owner, long user) {
        return owner == user || owner < 0 && adminLevel(-owner, user) >= 2;
    }

    boolean visible(Map<String, Object> p, long user) {
        long owner = num(p.get("owner_id"));
        return !flag(p.get("deleted")) && (!"postpone".equals(p.get("post_type")) || canManage(owner, user))
                && (!flag(p.get("friends_only")) || owner == user || friends(owner, user));
    }

    // ---- users.get / groups.getById: can_post, utils.resolveScreenName

    @SuppressWarnings("unchecked")
    private Object withCanPost(Object answer, VkApiServer.Call c, int sign) {
        if (VkApiServer.split(c.opt("fields", "")).contains("can_post"))
            for (Object o : (List<Object>) answer)
                ((Map<String, Object>) o).put("can_post", canPost(sign * num(((Map<String, Object>) o).get("id")), c.userId) ? 1 : 0);
        return answer;
    }

    private Object resolveScreenName(VkApiServer.Call c) {
        String name = c.req("screen_name");
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map<String, Object> u : store.list("users"))
            if (name.equals(u.get("screen_name"))) {
                r.put("type", "user");
                r.put("object_id", u.get("id"));
                return r;
            }
        Map<String, Object> g = store.group(name);
        if (g == null || !name.equals(g.get("screen_name")))
            return List.of();
        r.put("type", g.getOrDefault("type", "group"));
        r.put("object_id", g.get("id"));
        return r;
    }

    // ---- posts

    private Map<String, Object> findPost(long owner, long id) {
        for (Map<String, Object> p : store.list("posts"))
            if (num(p.get("owner_id")) == owner && num(p.get("id")) == id) return p;
        return null;
    }

    private Map<String, Object> visiblePost(VkApiServer.Call c, long owner, long id) {
        Map<String, Object> p = findPost(owner, id);
        if (p == null || !visible(p, c.userId))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: post not found");
        return p;
    }

    /** The list's entries of one object (by type, owner and item id) that aren't deleted, only the user's when user is given. */
    static long count(VkStore store, String list, String type, long owner, long id, Long user) {
        long n = 0;
        for (Map<String, Object> x : store.list(list))
            if (type.equals(x.get("type")) && num(x.get("owner_id")) == owner && num(x.get("item_id")) == id
                    && !flag(x.get("deleted")) && (user == null || num(x.get("user_id")) == user)) n++;
        return n;
    }

    /** The post as the caller sees it: counters, own marks and the current state of its polls. */
    @SuppressWarnings("unchecked")
    Map<String, Object> postView(Map<String, Object> p, long user) {
        long owner = num(p.get("owner_id")), id = num(p.get("id"));
        Map<String, Object> r = new LinkedHashMap<>(p);
        r.remove("deleted");
        if (p.get("attachments") instanceof List) {
            List<Object> atts = new ArrayList<>();
            for (Object a : (List<Object>) p.get("attachments")) {
                Map<String, Object> att = (Map<String, Object>) a;
                Map<String, Object> poll = "poll".equals(att.get("type")) ? (Map<String, Object>) att.get("poll") : null;
                atts.add(poll == null ? att
                        : Map.of("type", "poll", "poll", pollView(findPoll(num(poll.get("owner_id")), num(poll.get("id"))), user)));
            }
            r.put("attachments", atts);
        }
        long reposts = 0, ownReposts = 0;
        for (Map<String, Object> q : store.list("posts")) {
            List<Object> history = (List<Object>) q.get("copy_history");
            if (history == null || history.isEmpty() || flag(q.get("deleted"))) continue;
            Map<String, Object> orig = (Map<String, Object>) history.get(0);
            if (num(orig.get("owner_id")) == owner && num(orig.get("id")) == id) {
                reposts++;
                if (num(q.get("from_id")) == user) ownReposts++;
            }
        }
        r.put("comments", Map.of("count", count(store, "comments", "post", owner, id, null), "can_post", 1, "groups_can_post", true));
        r.put("likes", Map.of("count", count(store, "likes", "post", owner, id, null),
                "user_likes", count(store, "likes", "post", owner, id, user) > 0 ? 1 : 0, "can_like", 1, "can_publish", 1));
        r.put("reposts", Map.of("count", reposts, "user_reposted", ownReposts > 0 ? 1 : 0));
        r.put("can_delete", num(p.get("from_id")) == user || canManage(owner, user) ? 1 : 0);
        r.put("is_favorite", store.list("fave_posts").stream().anyMatch(f -> num(f.get("user_id")) == user
                && num(f.get("owner_id")) == owner && num(f.get("post_id")) == id));
        return r;
    }

    /** The profiles and groups that items name (authors, owners, signers, reply targets), with the given fields. */
    @SuppressWarnings("unchecked")
    Map<String, Object> extended(Map<String, Object> answer, List<Map<String, Object>> items, VkApiServer.Call c) {
        Set<Long> ids = new LinkedHashSet<>();
        List<Map<String, Object>> all = new ArrayList<>(items);
        for (int i = 0; i < all.size(); i++) {
            Map<String, Object> x = all.get(i);
            for (String k : new String[]{"from_id", "owner_id", "signer_id", "reply_to_user"})
                if (num(x.get(k)) != 0) ids.add(num(x.get(k)));
            if (x.get("copy_history") instanceof List) all.addAll((List<Map<String, Object>>) x.get("copy_history"));
            if (x.get("thread") instanceof Map) all.addAll((List<Map<String, Object>>) ((Map<String, Object>) x.get("thread")).get("items"));
        }
        List<String> users = new ArrayList<>(), groups = new ArrayList<>();
        for (long id : ids)
            if (id > 0) users.add(String.valueOf(id));
            else groups.add(String.valueOf(-id));
        String fields = c.opt("fields", "");
        answer.put("profiles", users.isEmpty() ? List.of() : methods.get("users.get").call(
                new VkApiServer.Call(Map.of("user_ids", String.join(",", users), "fields", fields), c.userId, c.token)));
        answer.put("groups", groups.isEmpty() ? List.of() : methods.get("groups.getById").call(
                new VkApiServer.Call(Map.of("group_ids", String.join(",", groups), "fields", fields), c.userId, c.token)));
        return answer;
    }

    boolean isExtended(VkApiServer.Call c) {
        return "1".equals(c.opt("extended", "0"));
    }

    private Object get(VkApiServer.Call c) {
        long owner = num(c.opt("owner_id", String.valueOf(c.userId)));
        if (!exists(owner))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
        boolean postponed = "postponed".equals(c.opt("filter", "all"));
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Map<String, Object> p : store.list("posts"))
            if (num(p.get("owner_id")) == owner && visible(p, c.userId) && postponed == "postpone".equals(p.get("post_type")))
                posts.add(p);
        posts.sort(Comparator.comparing((Map<String, Object> p) -> !flag(p.get("is_pinned")))
                .thenComparing(p -> -num(p.get("date"))).thenComparing(p -> -num(p.get("id"))));
        int offset = (int) Math.max(0, num(c.opt("offset", "0"))), count = (int) Math.min(100, num(c.opt("count", "20")));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = offset; i < posts.size() && items.size() < count; i++)
            items.add(postView(posts.get(i), c.userId));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", posts.size());
        r.put("items", items);
        return isExtended(c) ? extended(r, items, c) : r;
    }

    private Object getById(VkApiServer.Call c) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String ref : VkApiServer.split(c.req("posts"))) {
            String[] p = ref.split("_");
            Map<String, Object> post = p.length == 2 ? findPost(num(p[0]), num(p[1])) : null;
            if (post != null && visible(post, c.userId)) items.add(postView(post, c.userId));
        }
        if (!isExtended(c)) return items;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("items", items);
        return extended(r, items, c);
    }

    /** The objects that an attachments parameter names (photo<owner>_<id>[_key], doc<owner>_<id>[_key]), as attachments. */
    List<Object> attachments(VkApiServer.Call c) {
        List<Object> out = new ArrayList<>();
        for (String ref : VkApiServer.split(c.opt("attachments", ""))) {
            String type = ref.startsWith("photo") ? "photo" : ref.startsWith("doc") ? "doc" : "";
            String[] p = ref.substring(type.length()).split("_", 3);
            Map<String, Object> found = null;
            for (Map<String, Object> x : store.list(type + "s"))
                if (p.length >= 2 && num(x.get("owner_id")) == num(p[0]) && num(x.get("id")) == num(p[1])) found = x;
            String key = p.length > 2 ? p[2] : "", ak = found == null ? "" : String.valueOf(found.getOrDefault("access_key", ""));
            // another user's private object needs its access key; its uploader (user_id) needs none
            if (type.isEmpty() || found == null || !(ak.isEmpty() || num(p[0]) == c.userId || num(found.get("user_id")) == c.userId || ak.equals(key)))
                throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: attachments is invalid");
            Map<String, Object> obj = new LinkedHashMap<>(found);
            obj.putIfAbsent("access_key", "");
            if (flag(found.get("graffiti"))) {
                Map<String, Object> g = new LinkedHashMap<>();
                for (String k : new String[]{"id", "owner_id", "url", "access_key"}) g.put(k, obj.get(k));
                out.add(Map.of("type", "graffiti", "graffiti", g));
            } else {
                out.add(Map.of("type", type, type, obj));
            }
        }
        return out;
    }

    private Object post(VkApiServer.Call c) {
        long owner = num(c.opt("owner_id", String.valueOf(c.userId)));
        String text = c.opt("message", "").trim();
        List<Object> atts = attachments(c);
        if (text.isEmpty() && atts.isEmpty())
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        if (!exists(owner) || !canPost(owner, c.userId))
            throw new VkApiServer.ApiError(214, "Access to adding post denied");
        boolean fromGroup = owner < 0 && "1".equals(c.opt("from_group", "0"));
        if (fromGroup && !canManage(owner, c.userId))
            throw new VkApiServer.ApiError(214, "Access to adding post denied: only editors post on behalf of the community");
        long publish = num(c.opt("publish_date", "0"));
        boolean postpone = publish > now();
        if (postpone && !canManage(owner, c.userId))
            throw new VkApiServer.ApiError(214, "Access to adding post denied: you can't schedule posts here");
        if (postpone && store.list("posts").stream().anyMatch(p -> num(p.get("owner_id")) == owner && !flag(p.get("deleted"))
                && "postpone".equals(p.get("post_type")) && num(p.get("date")) == publish))
            throw new VkApiServer.ApiError(214, "Access to adding post denied: a post is already scheduled for this time");
        Map<String, Object> p = new LinkedHashMap<>();
        long id = store.nextId("posts");
        p.put("id", id);
        p.put("owner_id", owner);
        p.put("from_id", fromGroup ? owner : c.userId);
        p.put("date", postpone ? publish : now());
        p.put("post_type", postpone ? "postpone" : "post");
        p.put("text", text);
        if (!atts.isEmpty()) p.put("attachments", atts);
        if (fromGroup && "1".equals(c.opt("signed", "0"))) p.put("signer_id", c.userId);
        if (owner == c.userId && "1".equals(c.opt("friends_only", "0"))) p.put("friends_only", 1);
        store.list("posts").add(p);
        return Map.of("post_id", id);
    }

    @SuppressWarnings("unchecked")
    private Object repost(VkApiServer.Call c) {
        String object = c.req("object");
        String[] ref = object.startsWith("wall") ? object.substring(4).split("_") : new String[0];
        Map<String, Object> orig = ref.length == 2 ? findPost(num(ref[0]), num(ref[1])) : null;
        if (orig == null || !visible(orig, c.userId))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: object is incorrect");
        long group = num(c.opt("group_id", "0")), owner = group > 0 ? -group : c.userId;
        if (!canManage(owner, c.userId))
            throw new VkApiServer.ApiError(15, "Access denied");
        List<Object> history = new ArrayList<>();
        Map<String, Object> copy = new LinkedHashMap<>(orig);
        copy.remove("copy_history");
        copy.remove("is_pinned");
        history.add(copy);
        if (orig.get("copy_history") instanceof List) history.addAll((List<Object>) orig.get("copy_history"));
        Map<String, Object> p = new LinkedHashMap<>();
        long id = store.nextId("posts");
        p.put("id", id);
        p.put("owner_id", owner);
        p.put("from_id", owner);
        p.put("date", now());
        p.put("post_type", "post");
        p.put("text", c.opt("message", ""));
        p.put("copy_history", history);
        store.list("posts").add(p);
        Map<String, Object> view = postView(orig, c.userId);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", 1);
        r.put("post_id", id);
        r.put("reposts_count", ((Map<String, Object>) view.get("reposts")).get("count"));
        r.put("likes_count", ((Map<String, Object>) view.get("likes")).get("count"));
        return r;
    }

    private Object deletePost(VkApiServer.Call c, boolean delete) {
        Map<String, Object> p = findPost(num(c.opt("owner_id", String.valueOf(c.userId))), num(c.req("post_id")));
        if (p == null || flag(p.get("deleted")) == delete)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: post_id is incorrect");
        if (num(p.get("from_id")) != c.userId && !canManage(num(p.get("owner_id")), c.userId))
            throw new VkApiServer.ApiError(15, "Access denied");
        if (delete) p.put("deleted", true);
        else p.remove("deleted");
        return 1;
    }

    // ---- comments

    Map<String, Object> findComment(long owner, long id) {
        for (Map<String, Object> x : store.list("comments"))
            if (num(x.get("owner_id")) == owner && num(x.get("id")) == id) return x;
        return null;
    }

    /** A comment in the API's shape: the commented object's id under "<type>_id" (post_id, photo_id, ...). */
    Map<String, Object> commentView(Map<String, Object> cm, long user, boolean likes) {
        Map<String, Object> r = new LinkedHashMap<>(cm);
        String type = String.valueOf(r.remove("type"));
        r.put(type + "_id", r.remove("item_id"));
        String likeType = type.equals("post") ? "comment" : type + "_comment";
        long owner = num(cm.get("owner_id")), id = num(cm.get("id"));
        if (likes)
            r.put("likes", Map.of("count", count(store, "likes", likeType, owner, id, null),
                    "user_likes", count(store, "likes", likeType, owner, id, user) > 0 ? 1 : 0, "can_like", 1));
        return r;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> level(long owner, long postId, long parent) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : store.list("comments")) {
            List<Object> stack = (List<Object>) x.getOrDefault("parents_stack", List.of());
            if ("post".equals(x.get("type")) && num(x.get("owner_id")) == owner && num(x.get("item_id")) == postId && !flag(x.get("deleted"))
                    && (parent == 0 ? stack.isEmpty() : stack.stream().anyMatch(s -> num(s) == parent))) out.add(x);
        }
        out.sort(Comparator.comparing(x -> num(x.get("id"))));
        return out;
    }

    private boolean adminsAnyGroup(long user) {
        return store.list("groups").stream().anyMatch(g -> adminLevel(num(g.get("id")), user) > 0);
    }

    private Object getComments(VkApiServer.Call c) {
        long owner = num(c.req("owner_id")), postId = num(c.req("post_id"));
        Map<String, Object> post = findPost(owner, postId);
        if (post == null || !visible(post, c.userId))
            throw new VkApiServer.ApiError(15, "Access denied: post was deleted");
        boolean likes = "1".equals(c.opt("need_likes", "0"));
        List<Map<String, Object>> list = level(owner, postId, num(c.opt("comment_id", "0")));
        if ("desc".equals(c.opt("sort", "asc"))) java.util.Collections.reverse(list);
        int from = 0;
        if (!c.opt("start_comment_id", "").isEmpty())
            while (from < list.size() && num(list.get(from).get("id")) != num(c.opt("start_comment_id", ""))) from++;
        from += (int) Math.max(0, num(c.opt("offset", "0")));
        int count = (int) Math.min(100, num(c.opt("count", "10"))), thread = (int) Math.min(10, num(c.opt("thread_items_count", "0")));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = from; i < list.size() && items.size() < count; i++) {
            Map<String, Object> v = commentView(list.get(i), c.userId, likes);
            if (thread > 0) {
                List<Map<String, Object>> replies = level(owner, postId, num(v.get("id")));
                List<Object> shown = new ArrayList<>();
                for (int j = 0; j < Math.min(thread, replies.size()); j++)
                    shown.add(commentView(replies.get(j), c.userId, likes));
                v.put("thread", Map.of("count", replies.size(), "items", shown, "can_post", true, "show_reply_button", true));
            }
            items.add(v);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", count(store, "comments", "post", owner, postId, null));
        r.put("current_level_count", list.size());
        r.put("can_post", true);
        r.put("groups_can_post", adminsAnyGroup(c.userId));
        r.put("items", items);
        return isExtended(c) ? extended(r, items, c) : r;
    }

    private Object getComment(VkApiServer.Call c) {
        Map<String, Object> cm = findComment(num(c.req("owner_id")), num(c.req("comment_id")));
        if (cm == null || flag(cm.get("deleted")))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: comment_id is incorrect");
        Map<String, Object> r = new LinkedHashMap<>();
        List<Map<String, Object>> items = List.of(commentView(cm, c.userId, true));
        r.put("items", items);
        return isExtended(c) ? extended(r, items, c) : r;
    }

    @SuppressWarnings("unchecked")
    private Object createComment(VkApiServer.Call c) {
        long owner = num(c.req("owner_id")), postId = num(c.req("post_id"));
        Map<String, Object> post = findPost(owner, postId);
        if (post == null || !visible(post, c.userId))
            throw new VkApiServer.ApiError(15, "Access denied: post was deleted");
        String text = c.opt("message", "").trim();
        List<Object> atts = attachments(c);
        if (text.isEmpty() && atts.isEmpty())
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        long group = num(c.opt("from_group", "0"));
        if (group > 0 && adminLevel(group, c.userId) == 0)
            throw new VkApiServer.ApiError(15, "Access denied: you are not an admin of this community");
        Map<String, Object> cm = new LinkedHashMap<>();
        long id = store.nextId("comments");
        cm.put("id", id);
        cm.put("type", "post");
        cm.put("owner_id", owner);
        cm.put("item_id", postId);
        cm.put("from_id", group > 0 ? -group : c.userId);
        cm.put("date", now());
        cm.put("text", text);
        List<Object> stack = new ArrayList<>();
        if (!c.opt("reply_to_comment", "").isEmpty()) {
            Map<String, Object> to = findComment(owner, num(c.opt("reply_to_comment", "")));
            if (to == null || num(to.get("item_id")) != postId || flag(to.get("deleted")))
                throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: reply_to_comment is incorrect");
            List<Object> parents = (List<Object>) to.getOrDefault("parents_stack", List.of());
            stack.add(parents.isEmpty() ? to.get("id") : parents.get(0));
            cm.put("reply_to_user", to.get("from_id"));
            cm.put("reply_to_comment", to.get("id"));
        }
        cm.put("parents_stack", stack);
        if (!atts.isEmpty()) cm.put("attachments", atts);
        store.list("comments").add(cm);
        return Map.of("comment_id", id, "parents_stack", stack);
    }

    Object deleteComment(VkApiServer.Call c, boolean delete) {
        Map<String, Object> cm = findComment(num(c.opt("owner_id", String.valueOf(c.userId))), num(c.req("comment_id")));
        if (cm == null || flag(cm.get("deleted")) == delete)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: comment_id is incorrect");
        long from = num(cm.get("from_id"));
        if (from != c.userId && !(from < 0 && adminLevel(-from, c.userId) > 0) && !canManage(num(cm.get("owner_id")), c.userId))
            throw new VkApiServer.ApiError(15, "Access denied");
        if (delete) cm.put("deleted", true);
        else cm.remove("deleted");
        return 1;
    }

    // ---- likes, favourites

    /** Likes of any object type: post, comment (wall), photo_comment, ..., photo, video, market: found in posts, comments, products or <type>s. */
    private Object like(VkApiServer.Call c, boolean add) {
        String type = c.req("type");
        long owner = num(c.opt("owner_id", String.valueOf(c.userId))), id = num(c.req("item_id"));
        String list = type.equals("post") ? "posts" : type.endsWith("comment") ? "comments" : type.equals("market") ? "products" : type + "s";
        boolean found = store.list(list).stream().anyMatch(x -> num(x.get("owner_id")) == owner && num(x.get("id")) == id
                && !flag(x.get("deleted")) && (!list.equals("posts") || visible(x, c.userId)));
        if (!found)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: object not found");
        store.list("likes").removeIf(l -> type.equals(l.get("type")) && num(l.get("owner_id")) == owner
                && num(l.get("item_id")) == id && num(l.get("user_id")) == c.userId);
        if (add) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("type", type);
            l.put("owner_id", owner);
            l.put("item_id", id);
            l.put("user_id", c.userId);
            store.list("likes").add(l);
        }
        return Map.of("likes", count(store, "likes", type, owner, id, null));
    }

    private Object fave(VkApiServer.Call c, boolean add) {
        long owner = num(c.req("owner_id")), id = num(c.req("id"));
        visiblePost(c, owner, id);
        List<Map<String, Object>> faves = store.list("fave_posts");
        faves.removeIf(f -> num(f.get("user_id")) == c.userId && num(f.get("owner_id")) == owner && num(f.get("post_id")) == id);
        if (add) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("user_id", c.userId);
            f.put("owner_id", owner);
            f.put("post_id", id);
            f.put("added_date", now());
            faves.add(f);
        }
        return 1;
    }

    // ---- polls

    private Map<String, Object> findPoll(long owner, long id) {
        for (Map<String, Object> p : store.list("polls"))
            if (num(p.get("owner_id")) == owner && num(p.get("id")) == id) return p;
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pollView(Map<String, Object> poll, long user) {
        Map<String, Object> r = new LinkedHashMap<>(poll);
        Object mine = ((Map<String, Object>) poll.getOrDefault("voters", Map.of())).get(String.valueOf(user));
        r.remove("voters");
        r.put("answer_ids", mine == null ? List.of() : mine);
        r.put("can_vote", num(poll.get("end_date")) == 0 || num(poll.get("end_date")) > now());
        return r;
    }

    private Map<String, Object> poll(VkApiServer.Call c) {
        Map<String, Object> poll = findPoll(num(c.opt("owner_id", String.valueOf(c.userId))), num(c.req("poll_id")));
        if (poll == null)
            throw new VkApiServer.ApiError(251, "Invalid poll id");
        if (!(boolean) pollView(poll, c.userId).get("can_vote"))
            throw new VkApiServer.ApiError(250, "Access to poll denied: the poll has ended");
        return poll;
    }

    /** Adds delta to the votes of each answer and one voter to the poll's total, and recomputes the rates. */
    @SuppressWarnings("unchecked")
    private static void addVotes(Map<String, Object> poll, List<Object> answerIds, int delta) {
        long total = num(poll.get("votes")) + delta;
        poll.put("votes", total);
        for (Object a : (List<Object>) poll.get("answers")) {
            Map<String, Object> answer = (Map<String, Object>) a;
            if (answerIds.stream().anyMatch(x -> num(x) == num(answer.get("id"))))
                answer.put("votes", num(answer.get("votes")) + delta);
            answer.put("rate", total == 0 ? 0 : Math.round(1000.0 * num(answer.get("votes")) / total) / 10.0);
        }
    }

    @SuppressWarnings("unchecked")
    private Object addVote(VkApiServer.Call c) {
        Map<String, Object> poll = poll(c);
        Map<String, Object> voters = (Map<String, Object>) poll.computeIfAbsent("voters", k -> new LinkedHashMap<>());
        if (voters.containsKey(String.valueOf(c.userId)))
            return 0;
        List<Object> ids = new ArrayList<>();
        for (String s : VkApiServer.split(c.req("answer_ids"))) ids.add(num(s));
        boolean valid = !ids.isEmpty() && (ids.size() == 1 || flag(poll.get("multiple"))) && ids.stream().allMatch(id ->
                ((List<Object>) poll.get("answers")).stream().anyMatch(a -> num(((Map<String, Object>) a).get("id")) == num(id)));
        if (!valid)
            throw new VkApiServer.ApiError(252, "Invalid answer id");
        voters.put(String.valueOf(c.userId), ids);
        addVotes(poll, ids, 1);
        return 1;
    }

    /** Withdraws the caller's vote, when answer_id is one of its answers. */
    @SuppressWarnings("unchecked")
    private Object deleteVote(VkApiServer.Call c) {
        Map<String, Object> poll = poll(c);
        if (flag(poll.get("disable_unvote")))
            throw new VkApiServer.ApiError(250, "Access to poll denied: the vote can't be withdrawn");
        Map<String, Object> voters = (Map<String, Object>) poll.getOrDefault("voters", Map.of());
        List<Object> mine = (List<Object>) voters.get(String.valueOf(c.userId));
        long answer = num(c.req("answer_id"));
        if (mine == null || mine.stream().noneMatch(a -> num(a) == answer))
            return 0;
        voters.remove(String.valueOf(c.userId));
        addVotes(poll, mine, -1);
        return 1;
    }
}
