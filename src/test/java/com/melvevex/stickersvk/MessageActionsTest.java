/*
 * Exercises a message's popup menu in the chat screen against the stub servers. Each test opens a
 * chat and finds a message that came from the server. It opens the menu by tapping the message's
 * row, picks an entry by its label, then polls the stub store and the list until both show the
 * result. The static helpers here (stored, fromServer, rowOf, openMenu, menu, answer) are also
 * used by other tests. Direct reads of the store's lists are made under its lock, as the stub
 * servers change it from other threads.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKSendMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message's menu in the chat (ActivityDialog): edit, delete and restore, star, reply, forward, pin, saving a sticker, read marks. */
public class MessageActionsTest extends StubbedAppTest {

    /** The stored message with id (a copy of its fields). */
    static Map<String, Object> stored(long id) {
        // The lock keeps the list from changing during the scan; the returned copy lets callers
        // read fields after the lock is released. Null when no message has that id.
        synchronized (StubServers.store()) {
            for (Map<String, Object> m : StubServers.store().list("messages"))
                if (((Number) m.get("id")).longValue() == id)
                    return new java.util.LinkedHashMap<>(m);
        }
        return null;
    }

    /** The newest message that the chat shows as the server gave it and that matches. */
    static VKMessage fromServer(ActivityDialog chat, Predicate<VKMessage> which) {
        VKMessage[] found = new VKMessage[1];
        // The loop keeps overwriting found[0], so the last match in shown order wins.
        // VKSendMessage objects are skipped, so only the server's copy of a message counts.
        await("the message from the server", () -> {
            for (VKMessage m : ChatTest.shown(chat))
                if (!(m instanceof VKSendMessage) && which.test(m))
                    found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    static VKMessage fromServer(ActivityDialog chat, String text) {
        // text.equals is called on the expected text, so a message with null text never matches.
        return fromServer(chat, m -> text.equals(m.getText()));
    }

    /** The list's row that shows msg. */
    static View rowOf(ActivityDialog chat, VKMessage msg) {
        ListView list = view(chat, R.id.listViewChat);
        // Header views take the first list positions, so the index in the shown messages is
        // shifted by their count; if msg isn't shown, indexOf gives -1 and the position is wrong.
        int position = list.getHeaderViewsCount() + ChatTest.shown(chat).indexOf(msg);
        // setSelection scrolls the row into view. The row may appear only after a layout pass,
        // hence the wait. A ListView's children are only its visible rows, so the child index is
        // the position minus the first visible position.
        list.setSelection(position);
        await("the row", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps msg's row, which opens its menu. */
    static void openMenu(ActivityDialog chat, VKMessage msg) {
        ListView list = view(chat, R.id.listViewChat);
        View row = rowOf(chat, msg);
        // performItemClick fires the list's item click listener, which is what opens the message
        // menu.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    static void menu(ActivityDialog chat, VKMessage msg, int item) {
        openMenu(chat, msg);
        // clickRow finds the menu entry by its shown text, so item must be a string resource id of
        // a menu label.
        AccountsTest.clickRow(chat.getString(item));
    }

    /** Fills the latest dialog's input and presses its positive button. */
    static void answer(String text) {
        // Assumes the latest dialog is an AlertDialog that has an edtMessage field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtMessage)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editingAMessageChangesItInTheStoreAndInTheListAndTheOtherSidesEditShowsThroughLongPoll() throws Exception {
        // sent from another device with a photo and a post
        DialogsTest.api("token-user-101", "messages.send", "peer_id", "102", "random_id", "30", "message", "Фото и пост", "attachment", "photo101_15001,wall-215_4");
        ActivityDialog chat = ChatTest.openMariaChat();
        ChatTest.send(chat, "Опечатка");
        VKMessage sent = fromServer(chat, "Опечатка");
        menu(chat, sent, R.string.action_edit_message);
        answer("Исправлено");
        // The edit reaches the server asynchronously, so the stored text is polled; the
        // update_time key appears in the store once the message has been edited.
        await("the stored text", () -> "Исправлено".equals(stored(sent.id).get("text")));
        assertTrue(stored(sent.id).containsKey("update_time"));
        await("the edited mark", () -> rowOf(chat, sent).findViewById(R.id.tvMsgWasEdit).getVisibility() == View.VISIBLE);
        assertTrue(ChatTest.shownTexts(chat).contains("Исправлено"));
        assertFalse(ChatTest.shownTexts(chat).contains("Опечатка"));

        // messages.send returns the new message's id, which messages.edit needs as message_id.
        Object hers = DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "31", "message", "Ощибка");
        fromServer(chat, "Ощибка");
        DialogsTest.api("token-user-102", "messages.edit", "peer_id", "101", "message_id", hers.toString(), "message", "Ошибка\n\"исправлена\"");
        // Both the new text and the absence of the old one are awaited, so the row was replaced
        // rather than a second one added.
        await("her edit", () -> ChatTest.shownTexts(chat).contains("Ошибка\n\"исправлена\"") && !ChatTest.shownTexts(chat).contains("Ощибка"));

        // an edit keeps both of a message's attachments
        VKMessage both = fromServer(chat, "Фото и пост");
        menu(chat, both, R.string.action_edit_message);
        answer("Фото и пост недели");
        await("the edit with both attachments", () -> "Фото и пост недели".equals(stored(both.id).get("text")));
        // The edit must leave both attachments from the first send (a photo and a wall post) on
        // the message.
        assertEquals(2, ((List<?>) stored(both.id).get("attachments")).size());
    }

    @Test
    public void deletingAMessageMarksItDeletedAndRestoreBringsItBackAndTheUsersNewOneIsDeletedForBoth() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        VKMessage hers = fromServer(chat, "Посмотри мой новый набор");
        // someone else's message goes for the user alone, without asking
        menu(chat, hers, R.string.popup_msg_delete);
        // Deleting someone else's message only adds user 101 to deleted_for; it is not deleted for
        // the sender.
        await("the stored deletion", () -> List.of(101L).equals(stored(8).get("deleted_for")));
        await("the deleted row", () -> findText(rowOf(chat, hers), "Message deleted") != null);
        // messages.getById counts 0 for user 101 but 1 for user 102, so the deletion only hides
        // the message from the user who deleted it.
        assertEquals(0L, ((Map<?, ?>) DialogsTest.api("token-user-101", "messages.getById", "message_ids", "8")).get("count"));
        assertEquals(1L, ((Map<?, ?>) DialogsTest.api("token-user-102", "messages.getById", "message_ids", "8")).get("count"));

        menu(chat, hers, R.string.popup_msg_restore);
        // Restoring empties deleted_for again, and the row shows the original text instead of the
        // deleted marker.
        await("the stored restore", () -> ((List<?>) stored(8).get("deleted_for")).isEmpty());
        await("the restored row", () -> findText(rowOf(chat, hers), "Посмотри мой новый набор") != null);
        assertEquals(1L, ((Map<?, ?>) DialogsTest.api("token-user-101", "messages.getById", "message_ids", "8")).get("count"));

        // the user's own new message may go for both sides
        ChatTest.send(chat, "Не тому");
        VKMessage mine = fromServer(chat, "Не тому");
        menu(chat, mine, R.string.popup_msg_delete);
        // Deleting the user's own new message asks first; the checkbox in that dialog chooses
        // deletion for both sides.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.chkDeleteForAll)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the deletion for both", () -> Boolean.TRUE.equals(stored(mine.id).get("deleted_for_all")));
        // A message deleted for both leaves the shown list entirely, unlike the "Message deleted"
        // row of a per-user deletion.
        assertFalse(ChatTest.shown(chat).contains(mine));
        assertEquals(0L, ((Map<?, ?>) DialogsTest.api("token-user-102", "messages.getById", "message_ids", String.valueOf(mine.id))).get("count"));
    }

    @Test
    public void starringSetsTheMessageImportantForTheUserAndTheReopenedChatOffersToUnstarIt() throws Exception {
        Activity main = DialogsTest.openDialogs().get();
        ActivityDialog chat = DialogsTest.openChat(main, "Мария Друг");
        VKMessage hers = fromServer(chat, "Посмотри мой новый набор");
        menu(chat, hers, R.string.popup_msg_addstar);
        // The star is kept per user in important_for, so Maria's copy of the same message stays
        // not important.
        await("the stored star", () -> List.of(101L).equals(stored(8).get("important_for")));
        await("the star", () -> rowOf(chat, hers).findViewById(R.id.imgImportant).getVisibility() == View.VISIBLE);
        Map<?, ?> forMaria = (Map<?, ?>) ((List<?>) ((Map<?, ?>) DialogsTest.api("token-user-102", "messages.getById", "message_ids", "8")).get("items")).get(0);
        assertEquals(false, forMaria.get("important"));

        // Going back and opening the chat again reloads it, so the visible star proves the mark
        // was kept, and the menu now offers removing it.
        chat.onBackPressed();
        ActivityDialog again = DialogsTest.openChat(main, "Мария Друг");
        VKMessage starred = fromServer(again, "Посмотри мой новый набор");
        assertEquals(View.VISIBLE, rowOf(again, starred).findViewById(R.id.imgImportant).getVisibility());
        menu(again, starred, R.string.popup_msg_removestar);
        await("the star removed", () -> ((List<?>) stored(8).get("important_for")).isEmpty());
    }

    @Test
    public void aReplySendsTheQuotedMessageAlongAndTheListShowsTheQuote() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        menu(chat, fromServer(chat, "Посмотри мой новый набор"), R.string.popup_reply);
        assertEquals(View.VISIBLE, view(chat, R.id.viewRepliesParent).getVisibility());
        ChatTest.send(chat, "Уже смотрю");
        // Two messages to Maria once the reply is stored, so the reply is the one at index 1;
        // reply_message carries the quoted message's id and text.
        await("the stored reply", () -> ChatTest.sentToMaria().size() == 2);
        Map<?, ?> quoted = (Map<?, ?>) ChatTest.sentToMaria().get(1).get("reply_message");
        assertEquals(8L, quoted.get("id"));
        assertEquals("Посмотри мой новый набор", quoted.get("text"));
        // fwdMessages being set picks the copy with the quote; the shown quote is marked as a
        // reply.
        VKMessage reply = fromServer(chat, m -> "Уже смотрю".equals(m.getText()) && m.fwdMessages != null);
        assertTrue(reply.fwdMessages.get(0).isReplyMsg);
        assertTrue(findText(rowOf(chat, reply), "Посмотри мой новый набор") != null);
        // The reply panel is hidden once the reply has been sent.
        assertEquals(View.GONE, view(chat, R.id.viewRepliesParent).getVisibility());
    }

    @Test
    public void forwardingSendsTheMessagesToTheChosenConversationWhereTheForwardedMessagesOpenWithTheirSenders() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        menu(chat, fromServer(chat, "Посмотри мой новый набор"), R.string.action_forward_message);
        // After the forward entry, a tap on a second row adds that message as well, as the two
        // stored fwd_messages show.
        openMenu(chat, fromServer(chat, "Привет, Мария"));
        view(chat, R.id.btnSendForwards).performClick();
        Fragment[] picker = new Fragment[1];
        await("the conversations to choose from", () -> (picker[0] = chat.getSupportFragmentManager().findFragmentByTag("forward_msg")) != null
                && picker[0].getView() != null && findText(picker[0].getView(), "Борис Приятель") != null);
        View row = findText(picker[0].getView(), "Борис Приятель");
        // Climbs to the RecyclerView's direct child, the item view that takes the click.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        answer("Глянь");

        Map<String, Object>[] sent = new Map[1];
        await("the forwarding message", () -> {
            synchronized (StubServers.store()) {
                // The loop keeps the last match, so a later message to peer 103 with the same text
                // would be the one checked.
                for (Map<String, Object> m : StubServers.store().list("messages"))
                    if (Long.valueOf(103).equals(m.get("peer_id")) && "Глянь".equals(m.get("text")))
                        sent[0] = m;
            }
            return sent[0] != null;
        });
        List<Object> senders = new java.util.ArrayList<>();
        // Each forwarded entry becomes "text from_id", e.g. "Привет, Мария 101"; the comparison
        // uses sets, so their order doesn't matter.
        for (Object f : (List<?>) sent[0].get("fwd_messages"))
            senders.add(((Map<?, ?>) f).get("text") + " " + ((Map<?, ?>) f).get("from_id"));
        assertEquals(java.util.Set.of("Посмотри мой новый набор 102", "Привет, Мария 101"), new java.util.HashSet<>(senders));

        // the chat with the chosen one opens, and its message opens the forwarded messages
        Intent[] next = new Intent[1];
        await("the chosen chat", () -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null);
        // Forwarding then opens the chosen conversation, the one with peer id 103.
        assertEquals("103", next[0].getStringExtra("id"));
        ActivityDialog boris = Robolectric.buildActivity(ActivityDialog.class, next[0]).setup().get();
        menu(boris, fromServer(boris, "Глянь"), R.string.title_forwarded_messages);
        Fragment[] single = new Fragment[1];
        await("the forwarded messages", () -> (single[0] = boris.getSupportFragmentManager().findFragmentByTag("fwdmsg")) != null
                && single[0].getView() != null && findText(single[0].getView(), "Привет, Мария") != null
                && findText(single[0].getView(), "Посмотри мой новый набор") != null);
        // each row, bound again into a row that showed another message, shows its own sender: none on my own message
        ListView rows = (ListView) ((android.view.ViewGroup) single[0].getView()).getChildAt(0);
        ((android.widget.BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        // The condition is never true, so waitFor just lets the app run for 300 ms while the rows
        // are bound again.
        AppRunner.waitFor(() -> false, 300);
        // The user's own message shows no sender name, so sender returns "".
        assertEquals("", sender(single[0].getView(), "Глянь"));
        assertEquals("Алекс Тестов", sender(single[0].getView(), "Привет, Мария"));
        assertEquals("Мария Друг", sender(single[0].getView(), "Посмотри мой новый набор"));
    }

    /** The sender's name that the message row showing text shows, "" when it shows none. */
    private static String sender(View window, String text) {
        View row = findText(window, text);
        // Climbs from the text until a view holding tvUsername, the row. isShown is false when the
        // name or any parent is hidden, and that gives "".
        while (row.findViewById(R.id.tvUsername) == null)
            row = (View) row.getParent();
        android.widget.TextView name = row.findViewById(R.id.tvUsername);
        return name.isShown() ? name.getText().toString() : "";
    }

    @Test
    public void aGroupChatsMessageIsPinnedForTheMembersAndOnlyItsAdminIsOfferedToRemoveTheSender() throws Exception {
        ActivityDialog chat = DialogsTest.openChat(DialogsTest.openDialogs().get(), "Стикерный клуб");
        VKMessage question = fromServer(chat, "Кто пришлёт стикер?");
        openMenu(chat, question);
        AccountsTest.clickRow(chat.getString(R.string.popup_pin_message));
        // The kick entry must be missing from the menu still showing for this user.
        assertNull(AccountsTest.row(chat.getString(R.string.title_kick_chat_member)));
        await("the pinned message", () -> {
            synchronized (StubServers.store()) {
                // The pin is read from the store's first chat, the group chat opened here, and is
                // polled because it is saved asynchronously.
                return Long.valueOf(10).equals(StubServers.store().list("chats").get(0).get("pinned_message_id"));
            }
        });
        // The pin also adds a service message naming the user; its text comes from the app's
        // format string.
        String told = chat.getString(R.string.text_user_pined_chat_message, "Алекс Тестов");
        await("the service message", () -> findText(view(chat, R.id.listViewChat), told) != null);
    }

    @Test
    public void aReceivedGraffitiGoesToTheSavedStickersAndAnUnreadMessageIsMarkedReadFromItsMenu() throws Exception {
        // The setting is turned off before the chat opens, so the read mark checked below comes
        // from the menu entry.
        Sets.set("setting.mark_msg_readed", false);
        ActivityDialog chat = ChatTest.openMariaChat();
        menu(chat, fromServer(chat, "Посмотри мой новый набор"), R.string.action_mark_msg_as_read);
        // Peer 102's in_read reaches 8, the id of Maria's message, as stored(8) in the tests above
        // shows.
        await("the read mark", () -> DialogsTest.state(102, "in_read") == 8);

        DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "41", "attachment", "doc102_1400_k1400");
        // fromServer with Attachment::hasGraffiti waits for the received document as a graffiti
        // rather than matching by text.
        VKMessage graffiti = fromServer(chat, Attachment::hasGraffiti);
        menu(chat, graffiti, R.string.action_add_sticker);
        // The saved sticker must carry the id 1400 and owner 102 given in the attachment string
        // sent above.
        await("the saved sticker", () -> DBHelper.getInstance().getAddedStickers(0, 10).stream()
                .anyMatch(g -> "1400".equals(g.id) && "102".equals(g.owner_id)));
    }
}
