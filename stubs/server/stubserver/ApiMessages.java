// Stands in for the social network's messages: conversations, history, sending, read marks, typing,
// pinning and the long poll (messages.getLongPollServer hands out https://api.vk.com/longpoll/<viewer>,
// which VkApiServer passes to longPoll). Store keys: "messages" (API message objects as their sender
// sees them; "out" and a personal dialog's peer_id are computed for each caller), "chats" (group chats:
// {id, title, admin_id, users}, peer_id 2000000000 + id), "conversations" (user id -> peer id ->
// {in_read, major_id}: the user's own read mark and pin) and "longpoll" ({ts, events}: every change as
// the update each viewer's long poll answers). Message actions keep their state in the message
// ("deleted_for" and "important_for": user ids, "deleted_for_all", "update_time") and the chat
// ("pinned_message_id", "joined": user id -> {invited_by, join_date}, "invite_link"); a voice message
// is a doc of "audio_messages", a video one of "videos"; "messages_from_groups" holds group id -> the
// user ids who allow its messages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.VkStore.now;

final class ApiMessages {
    private static final long CHAT = 2000000000L;
    private static final Pattern ATTACHMENT = Pattern.compile("(doc|photo|video|wall)(-?\\d+)_(\\d+)(?:_(\\w+))?");

    private ApiMessages() {
    }

    static void register(Map<String, VkApiServer.Method> methods, VkStore store) {
        methods.put("messages.getConversations", c -> getConversations(c, store, methods));
        methods.put("messages.getConversationsById", c -> conversationsById(c, store, methods));
        methods.put("messages.searchConversations", c -> searchConversations(c, store, methods));
        methods.put("messages.getHistory", c -> getHistory(c, store, methods));
        methods.put("messages.getById", c -> getById(c, store, methods));
        methods.put("messages.send", c -> send(c, store));
        methods.put("messages.markAsRead", c -> markAsRead(c, store));
        methods.put("messages.setActivity", c -> setActivity(c, store));
        methods.put("messages.pinConversation", c -> pin(c, store, true));
        methods.put("messages.unpinConversation", c -> pin(c, store, false));
        methods.put("messages.edit", c -> edit(c, store));
        methods.put("messages.delete", c -> delete(c, store));
        methods.put("messages.restore", c -> restore(c, store));
        methods.put("messages.markAsImportant", c -> markAsImportant(c, store));
        methods.put("messages.pin", c -> pinMessage(c, store));
        methods.put("messages.getConversationMembers", c -> conversationMembers(c, store, methods));
        methods.put("messages.removeChatUser", c -> removeChatUser(c, store));
        methods.put("messages.getChatPreview", c -> chatPreview(c, store, methods));
        methods.put("messages.joinChatByInviteLink", c -> joinChat(c, store));
        methods.put("messages.isMessagesFromGroupAllowed", c -> Map.of("is_allowed",
                allowing(store, c.req("group_id")).contains(VkStore.num(c.req("user_id"))) ? 1 : 0));
        methods.put("messages.allowMessagesFromGroup", c -> allowFromGroup(c, store, true));
        methods.put("messages.denyMessagesFromGroup", c -> allowFromGroup(c, store, false));
        methods.put("messages.editAudioMessageTranscription", c -> editTranscription(c, store));
        methods.put("messages.getLongPollServer", c -> longPollServer(c, store));
    }

    /** Whose messages the call works on: the user's, or with group_id the community's that the user administers. */
    @SuppressWarnings("unchecked")
    private static long viewer(VkApiServer.Call c, VkStore store) {
        String group = c.opt("group_id", "");
        if (group.isEmpty()) return c.userId;
        Map<String, Object> g = store.group(VkApiServer.split(group).get(0).replace("-", ""));
        if (g == null || !((Map<String, Object>) g.getOrDefault("admins", Map.of())).containsKey(String.valueOf(c.userId)))
            throw new VkApiServer.ApiError(15, "Access denied: no access to the community's messages");
        return -VkStore.num(g.get("id"));
    }

    private static Map<String, Object> chat(VkStore store, long peer) {
        for (Map<String, Object> ch : store.list("chats"))
            if (CHAT + VkStore.num(ch.get("id")) == peer) return ch;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Long> members(VkStore store, long peer) {
        Map<String, Object> ch = chat(store, peer);
        List<Long> out = new ArrayList<>();
        if (ch != null)
            for (Object u : (List<Object>) ch.get("users")) out.add(VkStore.num(u));
        return out;
    }

    /** The other side of a message as viewer sees it: the chat, or the one it was sent to or came from. */
    private static long peerOf(Map<String, Object> m, long viewer) {
        long peer = VkStore.num(m.get("peer_id")), from = VkStore.num(m.get("from_id"));
        return peer >= CHAT || from == viewer ? peer : from;
    }

    private static boolean sees(VkStore store, Map<String, Object> m, long viewer) {
        if (Boolean.TRUE.equals(m.get("deleted_for_all")) || ids(m, "deleted_for").contains(viewer)) return false;
        long peer = VkStore.num(m.get("peer_id"));
        return peer >= CHAT ? members(store, peer).contains(viewer) : peer == viewer || VkStore.num(m.get("from_id")) == viewer;
    }

    /** The viewer's messages with peer, newest first. */
    private static List<Map<String, Object>> history(VkStore store, long viewer, long peer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.list("messages"))
            if (sees(store, m, viewer) && peerOf(m, viewer) == peer) out.add(m);
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> VkStore.num(m.get("id"))).reversed());
        return out;
    }

    /** A message as viewer receives it. */
    private static Map<String, Object> view(Map<String, Object> m, long viewer) {
        Map<String, Object> r = new LinkedHashMap<>(m);
        r.put("peer_id", peerOf(m, viewer));
        r.put("out", VkStore.num(m.get("from_id")) == viewer ? 1 : 0);
        r.put("important", ids(m, "important_for").contains(viewer));
        return r;
    }

    /** The viewer's own state of a conversation ({in_read, major_id}), created when absent. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state(VkStore store, long viewer, long peer) {
        Map<String, Object> own = (Map<String, Object>) store.map("conversations").computeIfAbsent(String.valueOf(viewer), k -> new LinkedHashMap<>());
        return (Map<String, Object>) own.computeIfAbsent(String.valueOf(peer), k -> new LinkedHashMap<>());
    }

    /** A number of the viewer's state of a conversation, 0 when unset. */
    @SuppressWarnings("unchecked")
    private static long stateOf(VkStore store, long viewer, long peer, String key) {
        Map<String, Object> own = (Map<String, Object>) store.map("conversations").getOrDefault(String.valueOf(viewer), Map.of());
        return VkStore.num(((Map<String, Object>) own.getOrDefault(String.valueOf(peer), Map.of())).get(key));
    }

    /** Who else takes part: the chat's other members, or the other side. */
    private static List<Long> others(VkStore store, long viewer, long peer) {
        List<Long> out = peer >= CHAT ? members(store, peer) : new ArrayList<>(List.of(peer));
        out.remove(Long.valueOf(viewer));
        return out;
    }

    /** The conversation object of the API, or null when the viewer has no such conversation. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> conversation(VkStore store, long viewer, long peer) {
        List<Map<String, Object>> history = history(store, viewer, peer);
        Map<String, Object> ch = chat(store, peer);
        if (history.isEmpty() && (ch == null || !members(store, peer).contains(viewer))) return null;
        long last = history.isEmpty() ? 0 : VkStore.num(history.get(0).get("id"));
        long inRead = stateOf(store, viewer, peer, "in_read"), outRead = 0;
        for (long o : others(store, viewer, peer))
            outRead = Math.max(outRead, stateOf(store, o, peer >= CHAT ? peer : viewer, "in_read"));
        int unread = 0;
        for (Map<String, Object> m : history)
            if (VkStore.num(m.get("from_id")) != viewer && VkStore.num(m.get("id")) > inRead) unread++;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("peer", Map.of("id", peer, "type", peer >= CHAT ? "chat" : peer < 0 ? "group" : "user",
                "local_id", peer >= CHAT ? peer - CHAT : Math.abs(peer)));
        r.put("last_message_id", last);
        r.put("in_read", inRead);
        r.put("out_read", outRead);
        if (unread > 0) r.put("unread_count", unread);
        r.put("sort_id", Map.of("major_id", stateOf(store, viewer, peer, "major_id"), "minor_id", last));
        r.put("can_write", deniesGroup(store, viewer, peer) ? Map.of("allowed", false, "reason", 901) : Map.of("allowed", true));
        if (ch != null) {
            List<Object> users = (List<Object>) ch.get("users");
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("owner_id", ch.get("admin_id"));
            s.put("title", ch.get("title"));
            s.put("state", "in");
            s.put("members_count", users.size());
            s.put("active_ids", users);
            s.put("acl", Map.of("can_moderate", VkStore.num(ch.get("admin_id")) == viewer, "can_invite", true));
            if (ch.containsKey("photo")) s.put("photo", ch.get("photo"));
            Map<String, Object> pinned = find(store, VkStore.num(ch.get("pinned_message_id")));
            if (pinned != null && sees(store, pinned, viewer)) s.put("pinned_message", view(pinned, viewer));
            r.put("chat_settings", s);
        }
        return r;
    }

    /** The viewer's conversations with their last message: pinned first, then the newest. */
    private static List<Map<String, Object>> conversations(VkStore store, long viewer) {
        Set<Long> peers = new LinkedHashSet<>();
        for (Map<String, Object> m : store.list("messages"))
            if (sees(store, m, viewer)) peers.add(peerOf(m, viewer));
        for (Map<String, Object> ch : store.list("chats"))
            peers.add(CHAT + VkStore.num(ch.get("id")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (long peer : peers) {
            Map<String, Object> conv = conversation(store, viewer, peer);
            if (conv == null) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("conversation", conv);
            List<Map<String, Object>> history = history(store, viewer, peer);
            if (!history.isEmpty()) item.put("last_message", view(history.get(0), viewer));
            out.add(item);
        }
        out.sort(Comparator.comparingLong((Map<String, Object> i) -> sortKey(i, "major_id"))
                .thenComparingLong(i -> sortKey(i, "minor_id")).reversed());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static long sortKey(Map<String, Object> item, String key) {
        return VkStore.num(((Map<String, Object>) ((Map<String, Object>) item.get("conversation")).get("sort_id")).get(key));
    }

    /** With extended=1, the profiles and groups that the answer names go into r. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> extend(VkApiServer.Call c, Map<String, VkApiServer.Method> methods, Map<String, Object> r,
                                              List<Object> objects) {
        if (!"1".equals(c.opt("extended", "0"))) return r;
        Set<Long> ids = new TreeSet<>();
        for (Object o : objects) {
            Map<String, Object> x = (Map<String, Object>) o;
            Map<String, Object> conv = (Map<String, Object>) x.getOrDefault("conversation", x);
            if (conv.containsKey("peer")) ids.add(VkStore.num(((Map<String, Object>) conv.get("peer")).get("id")));
            senders((Map<String, Object>) x.getOrDefault("last_message", x), ids);
        }
        return named(c, methods, r, ids);
    }

    /** A message's sender and those of the messages it forwards or answers. */
    @SuppressWarnings("unchecked")
    private static void senders(Map<String, Object> msg, Set<Long> ids) {
        if (msg.containsKey("from_id")) ids.add(VkStore.num(msg.get("from_id")));
        for (Object f : (List<Object>) msg.getOrDefault("fwd_messages", List.of())) senders((Map<String, Object>) f, ids);
        if (msg.get("reply_message") instanceof Map) senders((Map<String, Object>) msg.get("reply_message"), ids);
    }

    /** The profiles and groups of ids go into r. */
    private static Map<String, Object> named(VkApiServer.Call c, Map<String, VkApiServer.Method> methods, Map<String, Object> r, Set<Long> ids) {
        List<String> users = new ArrayList<>(), groups = new ArrayList<>();
        for (long id : ids)
            if (id < 0) groups.add(String.valueOf(-id));
            else if (id > 0 && id < CHAT) users.add(String.valueOf(id));
        String fields = "photo_50,photo_100,online,sex,screen_name," + c.opt("fields", "");
        r.put("profiles", users.isEmpty() ? List.of() : methods.get("users.get").call(new VkApiServer.Call(
                Map.of("user_ids", String.join(",", users), "fields", fields), c.userId, c.token)));
        r.put("groups", groups.isEmpty() ? List.of() : methods.get("groups.getById").call(new VkApiServer.Call(
                Map.of("group_ids", String.join(",", groups), "fields", fields), c.userId, c.token)));
        return r;
    }

    private static int count(VkApiServer.Call c, int def) {
        return (int) Math.max(0, Math.min(200, VkStore.num(c.opt("count", String.valueOf(def)))));
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, int offset, int count) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", all.size());
        r.put("items", new ArrayList<Object>(all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()))));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Object getConversations(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        List<Map<String, Object>> all = conversations(store, viewer(c, store));
        Map<String, Object> r = page(all, (int) Math.max(0, VkStore.num(c.opt("offset", "0"))), count(c, 20));
        return extend(c, methods, r, (List<Object>) r.get("items"));
    }

    private static Object conversationsById(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        long viewer = viewer(c, store);
        List<Object> items = new ArrayList<>();
        for (String id : VkApiServer.split(c.req("peer_ids"))) {
            Map<String, Object> conv = conversation(store, viewer, VkStore.num(id));
            if (conv != null) items.add(conv);
        }
        return extend(c, methods, new LinkedHashMap<>(Map.of("count", items.size(), "items", items)), items);
    }

    /** Conversations whose chat title, user's name or community's name holds q. */
    @SuppressWarnings("unchecked")
    private static Object searchConversations(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        long viewer = viewer(c, store);
        String q = c.opt("q", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : conversations(store, viewer)) {
            Map<String, Object> conv = (Map<String, Object>) item.get("conversation");
            long peer = VkStore.num(((Map<String, Object>) conv.get("peer")).get("id"));
            Map<String, Object> u = peer > 0 && peer < CHAT ? store.user(peer) : null, g = peer < 0 ? store.group(String.valueOf(-peer)) : null;
            String title = conv.containsKey("chat_settings") ? String.valueOf(((Map<String, Object>) conv.get("chat_settings")).get("title"))
                    : u != null ? u.get("first_name") + " " + u.get("last_name") : g != null ? String.valueOf(g.get("name")) : "";
            if (title.toLowerCase(Locale.ROOT).contains(q)) found.add(conv);
        }
        Map<String, Object> r = page(found, 0, count(c, 20));
        return extend(c, methods, r, (List<Object>) r.get("items"));
    }

    /** A page of the history, newest first, from start_message_id (inclusive) when given. */
    @SuppressWarnings("unchecked")
    private static Object getHistory(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        List<Map<String, Object>> all = history(store, viewer, peer);
        int from = 0;
        if (c.params.containsKey("start_message_id"))
            while (from < all.size() && VkStore.num(all.get(from).get("id")) > VkStore.num(c.params.get("start_message_id"))) from++;
        List<Map<String, Object>> views = new ArrayList<>();
        for (Map<String, Object> m : all) views.add(view(m, viewer));
        // The real messages.getHistory accepts rev=1 for oldest-first order, and a negative offset
        // together with start_message_id. This stub ignores rev and always pages newest first. It
        // clamps offset at 0, so a negative offset reads from start_message_id onward.
        Map<String, Object> r = page(views.subList(from, views.size()), (int) Math.max(0, VkStore.num(c.opt("offset", "0"))), count(c, 20));
        r.put("count", all.size());
        Map<String, Object> conv = conversation(store, viewer, peer);
        if ("1".equals(c.opt("extended", "0")) && conv != null) r.put("conversations", List.of(conv));
        List<Object> named = new ArrayList<>((List<Object>) r.get("items"));
        if (conv != null) named.add(conv);
        return extend(c, methods, r, named);
    }

    private static Object getById(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        long viewer = viewer(c, store);
        List<Object> items = new ArrayList<>();
        for (String id : VkApiServer.split(c.req("message_ids")))
            for (Map<String, Object> m : store.list("messages"))
                if (VkStore.num(m.get("id")) == VkStore.num(id) && sees(store, m, viewer)) items.add(view(m, viewer));
        return extend(c, methods, new LinkedHashMap<>(Map.of("count", items.size(), "items", items)), items);
    }

    /** The attachment objects that refs (doc<owner>_<id>[_<key>], photo..., video...) name, as the sender may attach them. */
    private static List<Object> attachments(VkStore store, String refs, long sender) {
        List<Object> out = new ArrayList<>();
        for (String ref : VkApiServer.split(refs)) {
            Matcher m = ATTACHMENT.matcher(ref);
            Map<String, Object> found = null;
            String type = "";
            if (m.matches())
                for (String list : m.group(1).equals("doc") ? List.of("docs", "audio_messages") : m.group(1).equals("wall") ? List.of("posts") : List.of(m.group(1) + "s"))
                    for (Map<String, Object> x : store.list(list))
                        if (reachable(x, m.group(2), m.group(3), m.group(4), sender)) {
                            found = x;
                            type = list.equals("audio_messages") ? "audio_message" : m.group(1);
                        }
            if (found == null)
                throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: attachment " + ref + " is invalid");
            if (Boolean.TRUE.equals(found.get("graffiti"))) type = "graffiti";
            Map<String, Object> body = new LinkedHashMap<>(found);
            // a post in a message names its wall as to_id
            if (type.equals("wall")) body.put("to_id", found.get("owner_id"));
            // a document in a message always comes with a key for its readers
            if (type.equals("doc")) body.putIfAbsent("access_key", Integer.toHexString(("doc" + found.get("owner_id") + "_" + found.get("id")).hashCode()));
            if (type.equals("graffiti")) {
                body = new LinkedHashMap<>();
                for (String f : new String[]{"id", "owner_id", "url", "access_key"}) body.put(f, found.get(f));
                body.putAll(size(found));
            }
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("type", type);
            a.put(type, body);
            out.add(a);
        }
        return out;
    }

    /** Whether x is the owner's item id that viewer may use: its own, one without access_key, or one named with its key. */
    private static boolean reachable(Map<String, Object> x, String owner, String id, String key, long viewer) {
        String own = String.valueOf(x.getOrDefault("access_key", ""));
        return VkStore.num(x.get("owner_id")) == VkStore.num(owner) && VkStore.num(x.get("id")) == VkStore.num(id)
                && (own.isEmpty() || VkStore.num(x.get("owner_id")) == viewer || own.equals(key));
    }

    /** The width and height of a doc's first preview size (0 without one). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> size(Map<String, Object> doc) {
        Object photo = ((Map<String, Object>) doc.getOrDefault("preview", Map.of())).get("photo");
        List<Object> sizes = photo instanceof Map ? (List<Object>) ((Map<String, Object>) photo).get("sizes") : List.of();
        Map<String, Object> s = sizes.isEmpty() ? Map.of() : (Map<String, Object>) sizes.get(0);
        return Map.of("width", s.getOrDefault("width", 0), "height", s.getOrDefault("height", 0));
    }

    private static Object send(VkApiServer.Call c, VkStore store) {
        // The real messages.send also accepts user_id, chat_id, domain or peer_ids, and it
        // requires random_id. This stub reads only peer_id, which it requires. It treats random_id
        // as optional: 0 turns off the repeat check below.
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id")), random = VkStore.num(c.opt("random_id", "0"));
        if (peer >= CHAT ? !members(store, peer).contains(viewer)
                : peer > 0 ? store.user(peer) == null : store.group(String.valueOf(-peer)) == null)
            throw new VkApiServer.ApiError(peer >= CHAT ? 917 : 100, peer >= CHAT ? "You don't have access to this chat"
                    : "One of the parameters specified was missing or invalid: peer_id is undefined");
        if (deniesGroup(store, viewer, peer))
            throw new VkApiServer.ApiError(901, "Can't send messages for users without permission");
        String text = c.opt("message", "");
        List<Object> attachments = attachments(store, c.opt("attachment", ""), viewer), fwd = new ArrayList<>();
        for (String id : VkApiServer.split(c.opt("forward_messages", ""))) {
            Map<String, Object> f = find(store, VkStore.num(id));
            if (f == null || !sees(store, f, viewer)) throw new VkApiServer.ApiError(921, "Can't forward these messages");
            fwd.add(quote(f));
        }
        Map<String, Object> reply = c.params.containsKey("reply_to") ? find(store, VkStore.num(c.params.get("reply_to"))) : null;
        if (c.params.containsKey("reply_to") && (reply == null || !sees(store, reply, viewer) || peerOf(reply, viewer) != peer))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: reply_to is invalid");
        if (text.trim().isEmpty() && attachments.isEmpty() && fwd.isEmpty())
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        List<Map<String, Object>> history = history(store, viewer, peer);
        for (Map<String, Object> m : history)
            if (random != 0 && VkStore.num(m.get("random_id")) == random && VkStore.num(m.get("from_id")) == viewer)
                return VkStore.num(m.get("id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", store.nextId("messages"));
        m.put("date", now());
        m.put("from_id", viewer);
        m.put("peer_id", peer);
        m.put("text", text);
        m.put("conversation_message_id", history.isEmpty() ? 1 : VkStore.num(history.get(0).get("conversation_message_id")) + 1);
        m.put("attachments", attachments);
        m.put("fwd_messages", fwd);
        if (reply != null) m.put("reply_message", quote(reply));
        m.put("important", false);
        m.put("random_id", random);
        store.list("messages").add(m);
        messageEvent(store, m, 4);
        return m.get("id");
    }

    /**
     * Logs a message's update for everyone who sees it: 4 for a new message (messages.send), 5 for an
     * edited one: [code, id, flags (1 unread, 2 out), peer, date, text, {from}, {attachN_type, attachN}, random_id].
     */
    @SuppressWarnings("unchecked")
    static void messageEvent(VkStore store, Map<String, Object> m, int code) {
        long from = VkStore.num(m.get("from_id"));
        Map<String, Object> extra = new LinkedHashMap<>(), attach = new LinkedHashMap<>();
        extra.put("from", String.valueOf(from));
        if (m.get("action") instanceof Map) {
            Map<String, Object> action = (Map<String, Object>) m.get("action");
            extra.put("source_act", action.get("type"));
            if (action.containsKey("member_id")) extra.put("source_mid", String.valueOf(action.get("member_id")));
        }
        if (!((List<Object>) m.getOrDefault("fwd_messages", List.of())).isEmpty()) attach.put("fwd", "0_0");
        if (m.get("reply_message") instanceof Map)
            attach.put("reply", Json.write(Map.of("conversation_message_id", ((Map<String, Object>) m.get("reply_message")).get("conversation_message_id"))));
        List<Object> attachments = (List<Object>) m.get("attachments");
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> a = (Map<String, Object>) attachments.get(i);
            Map<String, Object> body = (Map<String, Object>) a.get(a.get("type"));
            attach.put("attach" + (i + 1) + "_type", a.get("type").equals("photo") || a.get("type").equals("video") ? a.get("type") : "doc");
            attach.put("attach" + (i + 1), body.get("owner_id") + "_" + body.get("id"));
            if (a.get("type").equals("graffiti")) attach.put("attach" + (i + 1) + "_kind", "graffiti");
        }
        long peer = VkStore.num(m.get("peer_id"));
        List<Long> viewers = others(store, from, peer);
        viewers.add(from);
        for (long v : viewers)
            event(store, v, List.of(code, m.get("id"), 1 | (v == from ? 2 : 0), peerOf(m, v), m.get("date"),
                    html(String.valueOf(m.get("text"))), extra, attach, VkStore.num(m.get("random_id"))));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    /** Marks the viewer's messages with peer read up to start_message_id (or all), for the viewer and the other side. */
    private static Object markAsRead(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        List<Map<String, Object>> history = history(store, viewer, peer);
        if (history.isEmpty()) return 1;
        long last = VkStore.num(history.get(0).get("id"));
        long upTo = Math.min(last, VkStore.num(c.opt("start_message_id", String.valueOf(last))));
        Map<String, Object> own = state(store, viewer, peer);
        if (upTo <= VkStore.num(own.get("in_read"))) return 1;
        own.put("in_read", upTo);
        event(store, viewer, List.of(6, peer, upTo));
        for (long o : others(store, viewer, peer))
            event(store, o, List.of(7, peer >= CHAT ? peer : viewer, upTo));
        return 1;
    }

    /** "typing": the other side's long poll tells it (61 in a dialog, 62 with the chat's local id in a chat). */
    private static Object setActivity(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        // The real messages.setActivity also accepts other types, such as audiomessage for a user
        // recording a voice message. This stub accepts only typing and answers error 100 for every
        // other type.
        if (!"typing".equals(c.opt("type", "")))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: type is invalid");
        for (long o : others(store, viewer, peer))
            event(store, o, peer >= CHAT ? List.of(62, viewer, peer - CHAT) : List.of(61, viewer, 1));
        return 1;
    }

    /** A pinned conversation's major_id is above every other of the viewer's; unpinned, 0. */
    @SuppressWarnings("unchecked")
    private static Object pin(VkApiServer.Call c, VkStore store, boolean pin) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        if (conversation(store, viewer, peer) == null)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
        long major = 0;
        if (pin)
            for (Object s : ((Map<String, Object>) store.map("conversations").getOrDefault(String.valueOf(viewer), Map.of())).values())
                major = Math.max(major, VkStore.num(((Map<String, Object>) s).get("major_id")));
        state(store, viewer, peer).put("major_id", pin ? major + 16 : 0);
        return 1;
    }

    private static Map<String, Object> find(VkStore store, long id) {
        for (Map<String, Object> m : store.list("messages"))
            if (VkStore.num(m.get("id")) == id) return m;
        return null;
    }

    /** The message that viewer sees, or error 100. */
    private static Map<String, Object> seen(VkStore store, long viewer, String id) {
        Map<String, Object> m = find(store, VkStore.num(id));
        if (m == null || !sees(store, m, viewer))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        return m;
    }

    /** The numbers of a list that m holds under key (a new list; empty when absent). */
    @SuppressWarnings("unchecked")
    private static List<Long> ids(Map<String, Object> m, String key) {
        List<Long> out = new ArrayList<>();
        for (Object o : (List<Object>) m.getOrDefault(key, List.of())) out.add(VkStore.num(o));
        return out;
    }

    /** A message as another one carries it, forwarded or answered. */
    private static Map<String, Object> quote(Map<String, Object> m) {
        Map<String, Object> q = new LinkedHashMap<>();
        for (String f : new String[]{"id", "date", "from_id", "text", "attachments", "fwd_messages", "conversation_message_id"})
            if (m.containsKey(f)) q.put(f, m.get(f));
        return q;
    }

    /** A chat's service message from viewer about action ({type, member_id, ...}), logged for the long poll. */
    private static void service(VkStore store, long viewer, long peer, Map<String, Object> action) {
        long cmid = 0;
        for (Map<String, Object> x : store.list("messages"))
            if (VkStore.num(x.get("peer_id")) == peer) cmid = Math.max(cmid, VkStore.num(x.get("conversation_message_id")));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", store.nextId("messages"));
        m.put("date", now());
        m.put("from_id", viewer);
        m.put("peer_id", peer);
        m.put("text", "");
        m.put("conversation_message_id", cmid + 1);
        m.put("attachments", new ArrayList<>());
        m.put("fwd_messages", new ArrayList<>());
        m.put("random_id", 0);
        m.put("action", action);
        store.list("messages").add(m);
        messageEvent(store, m, 4);
    }

    /** The viewer's own message of the last day gets the new text, and the attachments that the call names. */
    @SuppressWarnings("unchecked")
    private static Object edit(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store);
        Map<String, Object> m = seen(store, viewer, c.req("message_id"));
        if (peerOf(m, viewer) != VkStore.num(c.req("peer_id")))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: peer_id is invalid");
        if (VkStore.num(m.get("from_id")) != viewer || m.containsKey("action"))
            throw new VkApiServer.ApiError(920, "Can't edit this kind of message");
        if (now() - VkStore.num(m.get("date")) >= 86400)
            throw new VkApiServer.ApiError(909, "Can't edit this message, because it's too old");
        String text = c.opt("message", "");
        List<Object> attachments = c.params.containsKey("attachment") ? attachments(store, c.params.get("attachment"), viewer) : (List<Object>) m.get("attachments");
        List<Object> fwd = "1".equals(c.opt("keep_forward_messages", "0")) ? (List<Object>) m.get("fwd_messages") : new ArrayList<>();
        if (text.trim().isEmpty() && attachments.isEmpty() && fwd.isEmpty())
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        m.put("text", text);
        m.put("attachments", attachments);
        m.put("fwd_messages", fwd);
        m.put("update_time", now());
        messageEvent(store, m, 5);
        return 1;
    }

    /**
     * Deletes the messages for the viewer, or with delete_for_all=1 for everyone: only the viewer's own ones (or
     * any, for the chat's admin) of the last day.
     */
    private static Object delete(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store);
        boolean forAll = "1".equals(c.opt("delete_for_all", "0"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : VkApiServer.split(c.req("message_ids"))) {
            Map<String, Object> m = seen(store, viewer, id), ch = chat(store, VkStore.num(m.get("peer_id")));
            boolean mine = VkStore.num(m.get("from_id")) == viewer || ch != null && VkStore.num(ch.get("admin_id")) == viewer;
            if (forAll && (!mine || now() - VkStore.num(m.get("date")) >= 86400))
                throw new VkApiServer.ApiError(924, "Can't delete this message for everybody");
            found.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map<String, Object> m : found) {
            List<Long> deleted = ids(m, "deleted_for");
            deleted.add(viewer);
            m.put(forAll ? "deleted_for_all" : "deleted_for", forAll ? (Object) true : deleted);
            r.put(String.valueOf(m.get("id")), 1);
        }
        return r;
    }

    /** A message that the viewer deleted for itself comes back. */
    private static Object restore(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store);
        Map<String, Object> m = find(store, VkStore.num(c.req("message_id")));
        List<Long> deleted = m == null ? new ArrayList<>() : ids(m, "deleted_for");
        if (!deleted.remove(Long.valueOf(viewer)))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        m.put("deleted_for", deleted);
        return 1;
    }

    /** Stars (important=1) or unstars the viewer's messages; the ids whose mark changed. */
    private static Object markAsImportant(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store);
        boolean important = "1".equals(c.opt("important", "0"));
        List<Object> changed = new ArrayList<>();
        for (String id : VkApiServer.split(c.req("message_ids"))) {
            Map<String, Object> m = find(store, VkStore.num(id));
            List<Long> marked = m == null ? new ArrayList<>() : ids(m, "important_for");
            if (m == null || !sees(store, m, viewer) || marked.contains(viewer) == important) continue;
            if (important) marked.add(viewer);
            else marked.remove(Long.valueOf(viewer));
            m.put("important_for", marked);
            changed.add(m.get("id"));
        }
        return changed;
    }

    /** Pins a message of a chat: the chat keeps it, and a service message tells the members. */
    private static Object pinMessage(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        Map<String, Object> m = seen(store, viewer, c.req("message_id")), ch = chat(store, peer);
        if (ch == null || peerOf(m, viewer) != peer || m.containsKey("action"))
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        ch.put("pinned_message_id", m.get("id"));
        service(store, viewer, peer, Map.of("type", "chat_pin_message", "member_id", viewer,
                "conversation_message_id", m.get("conversation_message_id"), "message", m.get("text")));
        return view(m, viewer);
    }

    /** A chat's members for one of them: who invited each and when, the owner, and whom the viewer may remove. */
    @SuppressWarnings("unchecked")
    private static Object conversationMembers(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        long viewer = viewer(c, store), peer = VkStore.num(c.req("peer_id"));
        Map<String, Object> ch = chat(store, peer);
        if (ch == null || !members(store, peer).contains(viewer))
            throw new VkApiServer.ApiError(917, "You don't have access to this chat");
        long owner = VkStore.num(ch.get("admin_id"));
        Map<String, Object> joined = (Map<String, Object>) ch.getOrDefault("joined", Map.of());
        List<Object> items = new ArrayList<>();
        Set<Long> named = new TreeSet<>();
        for (long u : members(store, peer)) {
            Map<String, Object> j = (Map<String, Object>) joined.getOrDefault(String.valueOf(u), Map.of());
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("member_id", u);
            item.put("invited_by", VkStore.num(j.getOrDefault("invited_by", owner)));
            if (j.containsKey("join_date")) item.put("join_date", j.get("join_date"));
            item.put("is_admin", u == owner);
            item.put("is_owner", u == owner);
            item.put("can_kick", viewer == owner && u != owner);
            items.add(item);
            named.add(u);
            named.add(VkStore.num(item.get("invited_by")));
        }
        return named(c, methods, new LinkedHashMap<>(Map.of("count", items.size(), "items", items)), named);
    }

    /** A member leaves the chat (user_id or member_id), or its admin removes one; a service message tells the members. */
    @SuppressWarnings("unchecked")
    private static Object removeChatUser(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store), peer = CHAT + VkStore.num(c.req("chat_id"));
        long user = VkStore.num(c.params.containsKey("member_id") ? c.req("member_id") : c.req("user_id"));
        Map<String, Object> ch = chat(store, peer);
        if (ch == null) throw new VkApiServer.ApiError(927, "Chat does not exist");
        List<Long> users = members(store, peer);
        if (!users.contains(viewer)) throw new VkApiServer.ApiError(917, "You don't have access to this chat");
        if (!users.contains(user)) throw new VkApiServer.ApiError(935, "User not found in chat");
        if (user != viewer && VkStore.num(ch.get("admin_id")) != viewer)
            throw new VkApiServer.ApiError(925, "You are not admin of this chat");
        service(store, viewer, peer, Map.of("type", "chat_kick_user", "member_id", user));
        users.remove(Long.valueOf(user));
        ch.put("users", users);
        ((Map<String, Object>) ch.getOrDefault("joined", new LinkedHashMap<>())).remove(String.valueOf(user));
        return 1;
    }

    /** The chat whose invite link ends as link does (https://vk.me/join/<code>), or error 100. */
    private static Map<String, Object> invited(VkStore store, String link) {
        String code = link.substring(link.lastIndexOf('/') + 1);
        for (Map<String, Object> ch : store.list("chats")) {
            String own = String.valueOf(ch.getOrDefault("invite_link", ""));
            if (!own.isEmpty() && own.substring(own.lastIndexOf('/') + 1).equals(code)) return ch;
        }
        throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: link is invalid");
    }

    private static Object chatPreview(VkApiServer.Call c, VkStore store, Map<String, VkApiServer.Method> methods) {
        Map<String, Object> ch = invited(store, c.req("link"));
        List<Long> users = members(store, CHAT + VkStore.num(ch.get("id")));
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("admin_id", ch.get("admin_id"));
        p.put("joined", users.contains(c.userId));
        if (users.contains(c.userId)) p.put("local_id", ch.get("id"));
        p.put("members", users);
        p.put("members_count", users.size());
        p.put("title", ch.get("title"));
        if (ch.containsKey("photo")) p.put("photo", ch.get("photo"));
        return named(c, methods, new LinkedHashMap<>(Map.of("preview", p)), new TreeSet<>(users));
    }

    /** The caller joins the chat of an invite link (a member stays one); its chat_id. */
    @SuppressWarnings("unchecked")
    private static Object joinChat(VkApiServer.Call c, VkStore store) {
        Map<String, Object> ch = invited(store, c.req("link"));
        long peer = CHAT + VkStore.num(ch.get("id"));
        List<Long> users = members(store, peer);
        if (!users.contains(c.userId)) {
            users.add(c.userId);
            ch.put("users", users);
            ((Map<String, Object>) ch.computeIfAbsent("joined", k -> new LinkedHashMap<>()))
                    .put(String.valueOf(c.userId), Map.of("invited_by", c.userId, "join_date", now()));
            service(store, c.userId, peer, Map.of("type", "chat_invite_user_by_link"));
        }
        return Map.of("chat_id", ch.get("id"));
    }

    /** The user ids who allow the group's messages. */
    private static List<Long> allowing(VkStore store, String group) {
        if (store.group(group.replace("-", "")) == null)
            throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        return ids(store.map("messages_from_groups"), group.replace("-", ""));
    }

    /** A community (negative viewer) writing to a user who does not allow its messages. */
    private static boolean deniesGroup(VkStore store, long viewer, long peer) {
        return viewer < 0 && peer > 0 && peer < CHAT && !allowing(store, String.valueOf(-viewer)).contains(peer);
    }

    private static Object allowFromGroup(VkApiServer.Call c, VkStore store, boolean allow) {
        String group = c.req("group_id").replace("-", "");
        List<Long> users = allowing(store, group);
        users.remove(Long.valueOf(c.userId));
        if (allow) users.add(c.userId);
        store.map("messages_from_groups").put(group, users);
        return 1;
    }

    /** The viewer's own voice message (by peer_id and conversation_message_id) gets the new transcript. */
    @SuppressWarnings("unchecked")
    private static Object editTranscription(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store), cmid = VkStore.num(c.req("conversation_message_id"));
        String text = c.req("transcription");
        for (Map<String, Object> m : history(store, viewer, VkStore.num(c.req("peer_id"))))
            for (Object a : VkStore.num(m.get("conversation_message_id")) == cmid ? (List<Object>) m.get("attachments") : List.of())
                if ("audio_message".equals(((Map<String, Object>) a).get("type"))) {
                    if (VkStore.num(m.get("from_id")) != viewer) throw new VkApiServer.ApiError(15, "Access denied");
                    Map<String, Object> voice = (Map<String, Object>) ((Map<String, Object>) a).get("audio_message");
                    voice.put("transcript", text);
                    for (Map<String, Object> doc : store.list("audio_messages"))
                        if (doc.get("id").equals(voice.get("id")) && doc.get("owner_id").equals(voice.get("owner_id"))) doc.put("transcript", text);
                    return 1;
                }
        throw new VkApiServer.ApiError(100, "One of the parameters specified was missing or invalid: conversation_message_id is invalid");
    }

    private static String key(long viewer) {
        return Integer.toHexString(("longpoll-" + viewer).hashCode());
    }

    private static Object longPollServer(VkApiServer.Call c, VkStore store) {
        long viewer = viewer(c, store);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("key", key(viewer));
        r.put("server", "api.vk.com/longpoll/" + viewer);
        r.put("ts", VkStore.num(store.map("longpoll").get("ts")));
        return r;
    }

    /** Logs an update for one viewer's long poll and wakes the waiting requests. */
    @SuppressWarnings("unchecked")
    private static void event(VkStore store, long viewer, List<Object> update) {
        Map<String, Object> log = store.map("longpoll");
        long ts = VkStore.num(log.get("ts")) + 1;
        log.put("ts", ts);
        ((List<Object>) log.computeIfAbsent("events", k -> new ArrayList<>())).add(Map.of("ts", ts, "viewer", viewer, "update", update));
        store.notifyAll();
    }

    /** The updates logged for viewer after ts. */
    @SuppressWarnings("unchecked")
    private static List<Object> updates(VkStore store, long viewer, long ts) {
        List<Object> out = new ArrayList<>();
        for (Object e : (List<Object>) store.map("longpoll").getOrDefault("events", List.of())) {
            Map<String, Object> ev = (Map<String, Object>) e;
            if (VkStore.num(ev.get("ts")) > ts && VkStore.num(ev.get("viewer")) == viewer) out.add(ev.get("update"));
        }
        return out;
    }

    /**
     * The a_check request of viewer's long poll: the updates logged after ts, held up to two seconds (or
     * wait) while there are none; failed 2 for a wrong key, failed 1 with the current ts for a ts ahead of it.
     */
    static void longPoll(HttpExchange ex, VkStore store, String viewerPath) throws IOException {
        Map<String, String> p = StubServers.params(ex.getRequestURI().getRawQuery());
        long viewer = VkStore.num(viewerPath), ts = VkStore.num(p.get("ts"));
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (store) {
            long now = VkStore.num(store.map("longpoll").get("ts"));
            // The key is derived only from the viewer, so a key that getLongPollServer handed out
            // stays valid for good. Failed 2 comes only from a key that was never issued for this
            // viewer, whereas the real long poll also answers it when a key expires.
            if (!key(viewer).equals(p.get("key"))) {
                answer.put("failed", 2);
            } else if (ts > now) {
                answer.put("failed", 1);
                answer.put("ts", now);
            } else {
                // The real long poll holds a request for up to wait seconds (25 when not given, up
                // to 90). This stub holds it for at most two seconds: with the default 25, end is
                // now + min(2000, 25000) = 2000 ms.
                long end = System.currentTimeMillis() + Math.min(2000, 1000 * VkStore.num(p.getOrDefault("wait", "25")));
                List<Object> updates = updates(store, viewer, ts);
                for (long left = end - System.currentTimeMillis(); updates.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                    try {
                        store.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                    updates = updates(store, viewer, ts);
                }
                answer.put("ts", VkStore.num(store.map("longpoll").get("ts")));
                answer.put("updates", updates);
            }
        }
        StubServers.reply(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }
}
