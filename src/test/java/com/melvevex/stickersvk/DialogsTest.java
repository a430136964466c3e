/*
 * Tests the main activity's conversation list and provides the helpers the other test classes
 * build on. api posts a form as another user, so messages, typing and sends reach user 101 only
 * through the app's own syncing. openDialogs, rows, openChat and clickConversation drive the
 * screen and read it. state reads user 101's per-conversation record straight from the store under
 * its lock, which lets a test check read marks and pins without going through the UI. Expected row
 * lists are compared in on-screen order against the four seeded conversations.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.Json;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs section of MainActivity (FragmentDialogs): the conversations, search, and a conversation opening the chat. */
public class DialogsTest extends StubbedAppTest {

    /** Another user's call to the API, as their own app would make it; the answer's "response". */
    @SuppressWarnings("unchecked")
    static Object api(String token, String method, String... keyValues) throws Exception {
        // The form starts with the API version and the token, then appends keyValues in pairs.
        // Only the values are URL-encoded, and an odd number of arguments throws when reading the
        // last value.
        StringBuilder form = new StringBuilder("v=5.130&access_token=" + token);
        for (int i = 0; i < keyValues.length; i += 2)
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.vk.com/method/" + method).openConnection();
        // setDoOutput makes the request a POST, and the form is its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the answer's "response" is returned, so an answer without that key gives null.
        return ((Map<String, Object>) Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))).get("response");
    }

    /** Signs in user 101 and shows the dialogs section once its list is loaded. */
    static ActivityController<Activity> openDialogs() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        ActivityController<Activity> app = AppRunner.launch();
        app.get().findViewById(R.id.navigation_dialogs).performClick();
        // The await holds until all four seeded conversations are laid out as rows.
        await("the conversations", () -> rows(app.get()).size() == 4);
        return app;
    }

    /** Each shown conversation as "title (unread count)" or "title", top to bottom. */
    static List<String> rows(Activity main) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = view(main, R.id.rvDialogs);
        // A null list gives an empty result instead of an exception, so an await keeps polling
        // until the section has shown.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView unread = row.findViewById(R.id.tvUnreadCount);
            String title = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
            // The unread count is appended only while its badge is visible. For example, a title
            // with two unread shows as "Стикерный клуб (2)".
            rows.add(unread.getVisibility() == View.VISIBLE ? title + " (" + unread.getText() + ")" : title);
        }
        return rows;
    }

    /** Taps the conversation titled title and starts the chat that it asks for. */
    static ActivityDialog openChat(Activity main, String title) {
        clickConversation(main, title);
        // Robolectric records the intent instead of starting the activity, so the chat is built
        // and set up from that recorded intent.
        return Robolectric.buildActivity(ActivityDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void clickConversation(Activity activity, String title) {
        View row = findText(view(activity, R.id.rvDialogs), title);
        // findText gives the matching text view, so the loop climbs to the direct child of the
        // RecyclerView, the row itself, before clicking it.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
    }

    /** User 101's own state of the conversation with peer in the store (in_read, major_id). */
    static long state(long peer, String key) {
        synchronized (StubServers.store()) {
            Object own = ((Map<?, ?>) StubServers.store().map("conversations").get("101")).get(String.valueOf(peer));
            // Store keys are strings, and a missing conversation or key counts as 0.
            return own == null || ((Map<?, ?>) own).get(key) == null ? 0 : ((Number) ((Map<?, ?>) own).get(key)).longValue();
        }
    }

    @Test
    public void conversationsShowNewestFirstWithUnreadCountsAndANewMessageMovesItsConversationUp() throws Exception {
        Activity main = openDialogs().get();
        // The seeded order, newest first, with unread counts where there are any.
        assertEquals(Arrays.asList("Стикерный клуб (2)", "Мария Друг (1)", "Любители стикеров", "Борис Приятель"), rows(main));

        api("token-user-102", "messages.send", "peer_id", "101", "random_id", "5", "message", "Смотри, новый набор!");
        // A message from 102 raises that conversation's unread from 1 to 2 and moves it to the
        // top, with its text as the preview.
        await("the conversation with the new message on top", () -> rows(main).equals(
                Arrays.asList("Мария Друг (2)", "Стикерный клуб (2)", "Любители стикеров", "Борис Приятель"))
                && findText(view(main, R.id.rvDialogs), "Смотри, новый набор!") != null);
    }

    @Test
    public void searchFindsAConversationByItsTitle() throws Exception {
        Activity main = openDialogs().get();
        view(main, R.id.imageButtonSearch).performClick();
        ((EditText) view(main, R.id.etSearchText)).setText("клуб");
        view(main, R.id.imageButtonGoSearch).performClick();
        await("the found conversation", () -> rows(main).equals(Arrays.asList("Стикерный клуб")));
    }

    @Test
    public void aConversationOpensItsHistoryAndAGroupChatItsTitleAndInfoLine() throws Exception {
        Activity main = openDialogs().get();
        ActivityDialog chat;
        // while the server holds its answers, the chat shows what the list handed over
        synchronized (StubServers.store()) {
            chat = openChat(main, "Стикерный клуб");
            assertEquals("Стикерный клуб", ((TextView) view(chat, R.id.tvDialogTitle)).getText().toString());
            // Both values are checked while the store lock is held, so they can come only from
            // what the list passed to the chat.
            assertEquals("3 members", ((TextView) view(chat, R.id.tvChatShortInfo)).getText().toString());
        }
        await("the history", () -> findText(view(chat, R.id.listViewChat), "Кто пришлёт стикер?") != null
                && findText(view(chat, R.id.listViewChat), "Всем привет") != null);
        // the history read up to its newest message marks the conversation read
        await("the read mark", () -> state(2000000001, "in_read") == 10);
    }

    @Test
    public void theChatsPinItemPinsAndUnpinsItsConversationAndAPinnedOneLeadsTheList() throws Exception {
        ActivityController<Activity> app = openDialogs();
        ActivityDialog chat = openChat(app.get(), "Борис Приятель");
        // The same item toggles each time: a positive major_id means pinned, and 0 means not
        // pinned.
        MenuItem pin = shadowOf(chat).getOptionsMenu().findItem(R.string.title_pinChat);
        chat.onOptionsItemSelected(pin);
        await("the pin", () -> state(103, "major_id") > 0);
        chat.onOptionsItemSelected(pin);
        await("the unpin", () -> state(103, "major_id") == 0);
        chat.onOptionsItemSelected(pin);
        await("the pin", () -> state(103, "major_id") > 0);

        chat.onBackPressed();
        // Pausing and resuming the main activity makes the list show again with the pinned
        // conversation leading it.
        app.pause().resume();
        await("the pinned conversation on top", () -> rows(app.get()).equals(
                Arrays.asList("Борис Приятель", "Стикерный клуб (2)", "Мария Друг (1)", "Любители стикеров")));
    }
}
