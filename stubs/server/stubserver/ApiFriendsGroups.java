// Stands in for the social network's friends, followers and communities: friends.get, friends.search,
// users.search, users.getFollowers, groups.get, groups.getMembers and search.getHints, computed from the
// store's "friends" and "followers" (user id -> user ids) and each group's "members" [user ids] and
// "admins" {user id: level 1..3}. The user and community objects are those users.get and groups.getById give.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ApiFriendsGroups {
    private ApiFriendsGroups() {
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        VkApiServer.Method usersGet = methods.get("users.get"), groupsGetById = methods.get("groups.getById");
        // These always return users.get objects, while the social network's friends.get,
        // users.getFollowers and groups.getMembers give plain user ids when fields is empty.
        methods.put("friends.get", c -> VkApiServer.page(c, users(c, usersGet, ids(store, "friends", owner(c)), ""), 5000));
        methods.put("friends.search", c -> VkApiServer.page(c, users(c, usersGet, ids(store, "friends", owner(c)), c.opt("q", "")), 20));
        methods.put("users.getFollowers", c -> VkApiServer.page(c, users(c, usersGet, ids(store, "followers", owner(c)), ""), 100));
        methods.put("users.search", c -> {
            List<Object> ids = new ArrayList<>();
            if (c.params.containsKey("group_id")) ids.addAll(members(group(store, c)));
            else for (Map<String, Object> u : store.list("users")) ids.add(u.get("id"));
            return VkApiServer.page(c, users(c, usersGet, ids, c.opt("q", "")), 20);
        });
        methods.put("groups.getMembers", c -> {
            List<Object> ids = members(group(store, c));
            List<Object> friends = ids(store, "friends", c.userId);
            // filter=friends: the members who are the caller's friends
            if (c.opt("filter", "").equals("friends"))
                ids.removeIf(id -> friends.stream().noneMatch(f -> VkStore.num(f) == VkStore.num(id)));
            return VkApiServer.page(c, users(c, usersGet, ids, ""), 1000);
        });
        methods.put("groups.get", c -> groupsGet(c, store, groupsGetById));
        methods.put("search.getHints", c -> hints(c, store, groupsGetById));
    }

    private static long owner(VkApiServer.Call c) {
        String id = c.opt("user_id", "");
        return id.isEmpty() ? c.userId : VkStore.num(id);
    }

    /** The user ids that a top-level map such as "friends" holds for a user. */
    @SuppressWarnings("unchecked")
    private static List<Object> ids(VkStore store, String map, long userId) {
        return new ArrayList<>((List<Object>) store.map(map).getOrDefault(String.valueOf(userId), List.of()));
    }

    private static Map<String, Object> group(VkStore store, VkApiServer.Call c) {
        String id = c.req("group_id");
        Map<String, Object> g = store.group(id.startsWith("-") ? id.substring(1) : id);
        if (g == null)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
        return g;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> members(Map<String, Object> group) {
        return new ArrayList<>((List<Object>) group.getOrDefault("members", List.of()));
    }

    /** The user's level in the group's "admins": 0 none, 1 moderator, 2 editor, 3 administrator. */
    @SuppressWarnings("unchecked")
    private static long level(Map<String, Object> group, long user) {
        return VkStore.num(((Map<String, Object>) group.getOrDefault("admins", Map.of())).get(String.valueOf(user)));
    }

    /** A member or a manager of the group. */
    private static boolean inGroup(Map<String, Object> group, long user) {
        return level(group, user) > 0 || members(group).stream().anyMatch(m -> VkStore.num(m) == user);
    }

    /** The users.get objects of the ids (with the request's fields) whose name matches q. */
    @SuppressWarnings("unchecked")
    private static List<Object> users(VkApiServer.Call c, VkApiServer.Method usersGet, List<Object> ids, String q) {
        List<Object> out = new ArrayList<>();
        if (ids.isEmpty()) return out;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("user_ids", csv(ids));
        p.put("fields", c.opt("fields", ""));
        for (Object u : (List<Object>) usersGet.call(new VkApiServer.Call(p, c.userId, c.token))) {
            Map<String, Object> m = (Map<String, Object>) u;
            if (matches(m.get("first_name") + " " + m.get("last_name"), q)) out.add(u);
        }
        return out;
    }

    private static String csv(List<Object> ids) {
        StringBuilder csv = new StringBuilder();
        for (Object id : ids) csv.append(csv.length() > 0 ? "," : "").append(VkStore.num(id));
        return csv.toString();
    }

    /** Each word of q begins a word of the name, case aside; an empty q matches all. */
    private static boolean matches(String name, String q) {
        List<String> words = Arrays.asList(name.toLowerCase(Locale.ROOT).split("\\s+"));
        for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!w.isEmpty() && words.stream().noneMatch(n -> n.startsWith(w))) return false;
        return true;
    }

    // The user's communities (a member or a manager of each), with filter admin, editor or moder for those
    // where the user's level is at least 3, 2 or 1; extended=1 gives the groups.getById objects, else ids.
    @SuppressWarnings("unchecked")
    private static Object groupsGet(VkApiServer.Call c, VkStore store, VkApiServer.Method groupsGetById) {
        long user = owner(c);
        String filter = c.opt("filter", "");
        int minLevel = filter.contains("moder") ? 1 : filter.contains("editor") ? 2 : filter.contains("admin") ? 3 : 0;
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> g : store.list("groups"))
            if (inGroup(g, user) && level(g, user) >= minLevel) ids.add(g.get("id"));
        Map<String, Object> r = VkApiServer.page(c, ids, 1000);
        if (c.opt("extended", "0").equals("1"))
            r.put("items", groupObjects(c, groupsGetById, (List<Object>) r.get("items")));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> groupObjects(VkApiServer.Call c, VkApiServer.Method groupsGetById, List<Object> ids) {
        if (ids.isEmpty()) return new ArrayList<>();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("group_ids", csv(ids));
        p.put("fields", c.opt("fields", ""));
        return (List<Object>) groupsGetById.call(new VkApiServer.Call(p, c.userId, c.token));
    }

    // Communities whose name matches q, each as {type: group, group, section, description, global};
    // filters (publics, groups, events) names the kinds, search_global=0 keeps the user's own communities.
    @SuppressWarnings("unchecked")
    private static Object hints(VkApiServer.Call c, VkStore store, VkApiServer.Method groupsGetById) {
        List<String> filters = VkApiServer.split(c.opt("filters", "publics,groups,events"));
        boolean global = !c.opt("search_global", "1").equals("0");
        String q = c.opt("q", "");
        List<Object> ids = new ArrayList<>();
        List<Object> globals = new ArrayList<>();
        for (Map<String, Object> g : store.list("groups")) {
            boolean own = inGroup(g, c.userId);
            if (!filters.contains(section(g)) || !matches(String.valueOf(g.get("name")), q) || !(own || global))
                continue;
            ids.add(g.get("id"));
            if (!own) globals.add(g.get("id"));
        }
        int limit = (int) Math.min(200, VkStore.num(c.opt("limit", "9")));
        List<Object> items = new ArrayList<>();
        for (Object g : groupObjects(c, groupsGetById, ids.subList(0, Math.min(limit, ids.size())))) {
            Map<String, Object> group = (Map<String, Object>) g;
            Map<String, Object> hint = new LinkedHashMap<>();
            hint.put("type", "group");
            hint.put("group", group);
            hint.put("section", section(store.group(String.valueOf(group.get("id")))));
            // The description is always empty here, while the social network's search.getHints
            // fills in a short description of each community.
            hint.put("description", "");
            hint.put("global", globals.contains(group.get("id")) ? 1 : 0);
            items.add(hint);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", items.size());
        r.put("items", items);
        return r;
    }

    /** The hint section of a community's type: page -> publics, event -> events, group -> groups. */
    private static String section(Map<String, Object> g) {
        String type = String.valueOf(g.getOrDefault("type", "group"));
        return type.equals("page") ? "publics" : type + "s";
    }
}
