/*
 * Drives the chat screen against the stub servers as user 101 talking to user 102, checking each
 * action both on screen and in the stub store. shown and shownTexts read the chat list's adapter,
 * and sentToMaria reads the store's messages from 101 to 102 under the store's lock, so each
 * assertion compares what the screen shows with what the server holds. Other users' actions are
 * sent through DialogsTest.api, and the tests wait for the app's long poll to bring them to the
 * open chat. The sticker test syncs, favourites and downloads a sticker set before the chat opens,
 * so that the keyboard can offer it.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.fragments.FragmentStickerSetKeyboard;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKSendMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chat (ActivityDialog) opened from the dialogs section: history, sending text and stickers, long poll. */
public class ChatTest extends StubbedAppTest {

    /** The messages that the chat's list holds, oldest first. */
    static List<VKMessage> shown(ActivityDialog chat) {
        // The loop starts after the header rows because the adapter counts them first. Casting a
        // header's item to VKMessage would not be valid.
        ListView list = view(chat, R.id.listViewChat);
        List<VKMessage> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            out.add((VKMessage) list.getAdapter().getItem(i));
        return out;
    }

    /**
     * A pending VKSendMessage gives its text here too, so a message shown both while sending and
     * as the server's copy would appear twice in this list.
     */
    static List<String> shownTexts(ActivityDialog chat) {
        List<String> out = new ArrayList<>();
        for (VKMessage m : shown(chat))
            out.add(m.getText());
        return out;
    }

    /** The chat with Мария, its history loaded. */
    static ActivityDialog openMariaChat() throws Exception {
        // openDialogs signs in user 101 and waits for the four conversations. The await then holds
        // until the seeded history's newest text is listed, so every test starts from a fully
        // loaded chat.
        ActivityDialog chat = DialogsTest.openChat(DialogsTest.openDialogs().get(), "Мария Друг");
        await("the history", () -> shownTexts(chat).contains("Посмотри мой новый набор"));
        return chat;
    }

    /** The store's messages from 101 to 102, oldest first. */
    static List<Map<String, Object>> sentToMaria() {
        // The store is read under its lock because the stub servers change it from their own
        // threads. Ids are matched as Long values, and the seeded history already holds one
        // message from 101 to 102.
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (StubServers.store()) {
            for (Map<String, Object> m : StubServers.store().list("messages"))
                if (Long.valueOf(101).equals(m.get("from_id")) && Long.valueOf(102).equals(m.get("peer_id")))
                    out.add(m);
        }
        return out;
    }

    /**
     * The click comes right after setText, so the send handler reads the text just set.
     */
    static void send(ActivityDialog chat, String text) {
        ((EditText) view(chat, R.id.editMsg)).setText(text);
        view(chat, R.id.btnSendMsg).performClick();
    }

    @Test
    public void sendingATextAddsItToTheStoreAndShowsItOnce() throws Exception {
        // The store starts with one message from 101 to 102, so a single send makes two and puts
        // the new one at index 1.
        ActivityDialog chat = openMariaChat();
        send(chat, "Сейчас посмотрю");
        await("the stored message", () -> sentToMaria().size() == 2);
        assertEquals("Сейчас посмотрю", sentToMaria().get(1).get("text"));
        // the long poll's copy of the sent message takes the place of the one shown while sending
        await("the server's copy", () -> shown(chat).stream().anyMatch(m -> !(m instanceof VKSendMessage) && "Сейчас посмотрю".equals(m.getText())));
        // Counting the text, rather than only checking that it is present, catches the pending
        // copy staying next to the server's copy.
        assertEquals(1, shownTexts(chat).stream().filter("Сейчас посмотрю"::equals).count());
    }

    @Test
    public void anEmptyTextIsNotSentAndAnUnsentTextStaysAsTheConversationsDraft() throws Exception {
        ActivityDialog chat = openMariaChat();
        // Whitespace only counts as empty. The toast appears, and the store still holds just the
        // seeded message.
        send(chat, "   ");
        await("the toast", () -> chat.getString(R.string.toast_message_is_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sentToMaria().size());

        ((EditText) view(chat, R.id.editMsg)).setText("Черновик");
        // Leaving the chat with text in the field and relaunching the main activity checks that
        // the draft outlives the chat screen.
        chat.onBackPressed();
        Activity main = AppRunner.launch().get();
        main.findViewById(R.id.navigation_dialogs).performClick();
        await("the conversations", () -> DialogsTest.rows(main).size() == 4);
        // The other conversation's field is empty, so the draft belongs to its own conversation
        // and is not shared.
        assertEquals("", ((EditText) view(DialogsTest.openChat(main, "Борис Приятель"), R.id.editMsg)).getText().toString());
        assertEquals("Черновик", ((EditText) view(DialogsTest.openChat(main, "Мария Друг"), R.id.editMsg)).getText().toString());
    }

    @Test
    public void typingAndAMessageTheStoreReceivesWhileTheChatIsOpenShowThroughLongPollAndTheMessageIsMarkedRead() throws Exception {
        ActivityDialog chat = openMariaChat();
        TextView typing = view(chat, R.id.tvTypingStatus);
        // The typing event is sent with user 102's token, so it can reach user 101's chat only
        // through the long poll.
        DialogsTest.api("token-user-102", "messages.setActivity", "peer_id", "101", "type", "typing");
        await("the typing status", () -> typing.getVisibility() == View.VISIBLE
                && chat.getString(R.string.user_action_typing_pm).contentEquals(typing.getText()));
        // The messages.send response is the new message's id, kept so it can be compared with the
        // read mark later.
        Object id = DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "9", "message", "Ты тут?");
        await("the new message", () -> shownTexts(chat).contains("Ты тут?"));
        // Once the new message arrives, the typing status is hidden again.
        assertEquals(View.GONE, typing.getVisibility());
        // User 101's in_read for conversation 102 reaching the new id shows that the open chat
        // marked the message read.
        await("the read mark", () -> id.equals(DialogsTest.state(102, "in_read")));
    }

    @Test
    public void aFailedSendShowsAsFailedAndItsMenuSendsItAgain() throws Exception {
        ActivityDialog chat = openMariaChat();
        // while the server does not know Мария, it refuses the send
        Map<String, Object> maria = StubServers.store().user(102);
        synchronized (StubServers.store()) {
            // The same user map is removed here and added back under the lock once the failure
            // shows, so the retry finds the user again.
            StubServers.store().list("users").remove(maria);
        }
        send(chat, "Ещё раз");
        // The last item has to be the pending VKSendMessage in ERROR state, not a server copy.
        await("the failed send", () -> shown(chat).get(shown(chat).size() - 1) instanceof VKSendMessage
                && ((VKSendMessage) shown(chat).get(shown(chat).size() - 1)).send_state == VKSendMessage.SEND_STATE.ERROR);
        synchronized (StubServers.store()) {
            StubServers.store().list("users").add(maria);
        }

        // a tap on a message opens its menu
        ListView list = view(chat, R.id.listViewChat);
        View row = list.getChildAt(list.getChildCount() - 1);
        // performItemClick needs the row's adapter position, which is looked up from the last
        // child view of the list.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Picks the retry item by its text from the menu that opened.
        AccountsTest.clickRow(chat.getString(R.string.toast_msg_error_retry));
        await("the stored message", () -> sentToMaria().size() == 2 && "Ещё раз".equals(sentToMaria().get(1).get("text")));
        // After the retry, the last item is the server's copy and no longer the pending
        // VKSendMessage.
        await("the server's copy", () -> !(shown(chat).get(shown(chat).size() - 1) instanceof VKSendMessage));
        assertEquals(1, shownTexts(chat).stream().filter("Ещё раз"::equals).count());
    }

    @Test
    public void olderHistoryLoadsWhenTheListIsScrolledToTheTop() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // Twenty messages from 102 on top of the three seeded ones make 23 in the conversation.
        for (int i = 1; i <= 20; i++)
            DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", String.valueOf(i), "message", "Сообщение " + i);
        ActivityDialog chat = DialogsTest.openChat(DialogsTest.openDialogs().get(), "Мария Друг");
        // The first page holds 15 messages, so it begins at the sixth of the twenty: 23 - 15 = 8
        // older ones, the 3 seeded and 5 new, are left for the next load.
        await("the first page", () -> shown(chat).size() == 15);
        assertEquals("Сообщение 6", shownTexts(chat).get(0));
        // a moment after the first page, as a reader would scroll
        AppRunner.waitFor(() -> false, 1000);
        // up to the top of what is loaded
        for (int i = 0; i < 20; i++)
            ((ListView) view(chat, R.id.listViewChat)).scrollListBy(-200);
        await("the older messages", () -> shown(chat).size() == 23);
        // The expected order is the three seeded messages first, then the twenty in the order they
        // were sent.
        List<String> all = new ArrayList<>(Arrays.asList("Привет!", "Привет, Мария", "Посмотри мой новый набор"));
        for (int i = 1; i <= 20; i++)
            all.add("Сообщение " + i);
        assertEquals(all, shownTexts(chat));
    }

    /** Touches the first sticker of the keyboard's set page for holdMs. */
    private static void touchFirstSticker(ActivityDialog chat, long holdMs, Runnable whileHeld) {
        // Takes the view of the last FragmentStickerSetKeyboard the fragment manager holds; the
        // overload then searches that page.
        View page = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentStickerSetKeyboard) page = f.getView();
        touchFirstSticker(page, holdMs, whileHeld);
    }

    /** Touches the first sticker of a sticker grid page for holdMs, a while after the touch before (no double tap). */
    static void touchFirstSticker(View page, long holdMs, Runnable whileHeld) {
        long start = SystemClock.uptimeMillis();
        // Waits past the double-tap timeout plus 100 ms from entry, so two calls in a row are not
        // read as a double tap.
        AppRunner.waitFor(() -> SystemClock.uptimeMillis() - start > ViewConfiguration.getDoubleTapTimeout() + 100, 20000);
        RecyclerView grid = page.findViewById(R.id.rvGridStickers);
        View cell = null;
        // Only children tagged with id_position are taken as sticker cells, and the first such
        // child is used.
        for (int i = 0; cell == null && i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getTag(R.id.id_position) != null) cell = grid.getChildAt(i);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View wrapper = page.findViewById(R.id.gridTouchWrapper);
        // The events go to the touch wrapper rather than to the cell, so the wrapper's own
        // handling decides between a tap and a hold.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With holdMs 0 the wait ends at once. With 800 ms the press lasts long enough for the
        // large preview.
        AppRunner.waitFor(() -> SystemClock.uptimeMillis() - t >= holdMs, 20000);
        // whileHeld runs between the down and up events, so it can check state while the finger is
        // still down.
        whileHeld.run();
        // The up event shares the down event's downTime t, so the two form one gesture.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aStickerChosenInTheKeyboardIsUploadedOnceAndSentAndItsSecondSendReusesTheDocument() throws Exception {
        // The set is synced, made a favourite and downloaded before the chat opens, so the
        // keyboard lists it.
        new Firebase().sync().syncStickers(true);
        DBHelper.getInstance().addStickerSetToFavourite("vk_orange_suns");
        StickerSetTest.download("vk_orange_suns");
        ActivityDialog chat = openMariaChat();
        // The document count before sending, used to prove that exactly one upload happens.
        int docs = StubServers.store().list("docs").size();

        view(chat, R.id.btnShowStickersKbrd).performClick();
        RecyclerView tabs = view(chat, R.id.tabsList);
        // The favourite set's tab is expected as the fourth of four tabs.
        await("the set's tab", () -> tabs.getChildCount() == 4);
        tabs.getChildAt(3).findViewById(R.id.ivIcon).performClick();
        // A keyboard page with more than one grid child means the set's stickers are laid out and
        // can be touched.
        await("the set's stickers", () -> {
            for (Fragment f : chat.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentStickerSetKeyboard && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.rvGridStickers)).getChildCount() > 1)
                    return true;
            return false;
        });
        touchFirstSticker(chat, 0, () -> {});
        await("the sent sticker", () -> sentToMaria().size() == 2);
        // One upload adds one document, found at the old count's index, and the message's first
        // attachment carries its id as graffiti.
        assertEquals(docs + 1, StubServers.store().list("docs").size());
        Map<?, ?> doc = StubServers.store().list("docs").get(docs);
        Map<?, ?> graffiti = (Map<?, ?>) ((Map<?, ?>) ((List<?>) sentToMaria().get(1).get("attachments")).get(0)).get("graffiti");
        assertEquals(doc.get("id"), graffiti.get("id"));
        // The account's recent stickers record the uploaded document's id as a string.
        assertEquals(doc.get("id").toString(), DBHelper.getInstance().getRecentStickers(10, "101").get(0).id);

        touchFirstSticker(chat, 0, () -> {});
        await("the second sticker", () -> sentToMaria().size() == 3);
        // The second send adds no document and sends the same graffiti map again.
        assertEquals(docs + 1, StubServers.store().list("docs").size());
        assertEquals(graffiti, ((Map<?, ?>) ((List<?>) sentToMaria().get(2).get("attachments")).get(0)).get("graffiti"));
        assertTrue(shown(chat).get(shown(chat).size() - 1).attachments.graffiti != null);

        // held, the sticker shows large and is not sent
        touchFirstSticker(chat, 800, () -> assertTrue(ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, sentToMaria().size());
    }
}
