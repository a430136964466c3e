/*
 * Tests of the chat toolbar's actions: the members dialog of a group chat, allowing a community's
 * messages and the typing switch. Each test acts through the UI or onOptionsItemSelected, then
 * reads the stub server's store to see what the app sent. Reads of the store lock on it, the same
 * object the store helpers synchronize on while the servers run.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivityDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chat's toolbar: the members of a group chat, a community's messages, the typing status. */
public class ChatOptionsTest extends StubbedAppTest {

    /** The user ids of a top-level store object's list, e.g. ("messages_from_groups", "201"). */
    private static Set<Long> ids(Object list) {
        // A missing list gives an empty set. Each number becomes a long, whatever type the store
        // holds it as.
        Set<Long> out = new HashSet<>();
        // Holds the store's lock while copying, so no server thread changes the list during the
        // loop.
        synchronized (StubServers.store()) {
            for (Object id : list == null ? List.of() : (List<?>) list)
                out.add(((Number) id).longValue());
        }
        return out;
    }

    private static Set<Long> chatUsers(int chat) {
        synchronized (StubServers.store()) {
            // chat - 1 turns a chat id into a list index, so chat 2 is entry 1.
            return ids(StubServers.store().list("chats").get(chat - 1).get("users"));
        }
    }

    /** The row of the members dialog at position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling binds the row's holder; if it is still unbound after 2000 ms, the next line
        // throws.
        list.scrollToPosition(position);
        AppRunner.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names that the members dialog shows, with whether each has a kick button. */
    private static Map<String, Boolean> members(RecyclerView list) {
        // A TreeMap compares equal to Map.of with the same entries, so the order of the rows does
        // not matter.
        Map<String, Boolean> out = new java.util.TreeMap<>();
        // Position 0 is skipped, so only the rows from 1 on are counted as members.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            out.put(((TextView) row.findViewById(R.id.tvUserName)).getText().toString(), row.findViewById(R.id.imgBtnKick).getVisibility() == View.VISIBLE);
        }
        return out;
    }

    /** The members dialog's row that shows name. */
    private static View member(RecyclerView list, String name) {
        for (int i = 1; i < list.getAdapter().getItemCount(); i++)
            if (findText(row(list, i), name) != null)
                return row(list, i);
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theAdminSeesTheChatsMembersRemovesThemThereAndFromAMessageAndATappedMemberIsMentioned() throws Exception {
        Activity main = DialogsTest.openDialogs().get();
        // the chat's owner comes back to it from another device
        DialogsTest.api("token-user-101", "messages.joinChatByInviteLink", "link", "https://vk.me/join/WorkshopOwner2");
        await("the chat in the list", () -> findText(view(main, R.id.rvDialogs), "Мастерская стикеров") != null);
        ActivityDialog chat = DialogsTest.openChat(main, "Мастерская стикеров");
        MessageActionsTest.fromServer(chat, "Покажу свои наброски");

        view(chat, R.id.layerChatInfo).performClick();
        await("the members dialog", () -> chat.getSupportFragmentManager().findFragmentByTag("users") != null
                && chat.getSupportFragmentManager().findFragmentByTag("users").getView() != null);
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("users");
        RecyclerView list = dialog.getView().findViewById(R.id.rvUsers);
        await("the members", () -> members(list).size() == 4);
        // The admin's own row has no kick button; every other member's row has one.
        assertEquals(Map.of("Алекс Тестов", false, "Мария Друг", true, "Олег Стикеров", true, "Полина Рисующая", true), members(list));
        member(list, "Мария Друг").findViewById(R.id.imgBtnKick).performClick();
        confirm();
        // The wait needs Мария gone from both the server's chat and the dialog's list.
        await("Мария removed", () -> !chatUsers(2).contains(102L) && !members(list).containsKey("Мария Друг"));

        member(list, "Полина Рисующая").performClick();
        // Tapping a member puts a mention in the form "[id181|name], " into the message box.
        await("the mention", () -> "[id181|Полина Рисующая], ".equals(((EditText) view(chat, R.id.editMsg)).getText().toString()));
        // The dialog has closed after the tap.
        assertFalse(dialog.isAdded());

        // the admin removes a message's sender from the message's menu
        MessageActionsTest.menu(chat, MessageActionsTest.fromServer(chat, "Покажу свои наброски"), R.string.title_kick_chat_member);
        confirm();
        // Олег is removed through the message menu, leaving 101 and 181.
        await("Олег removed", () -> chatUsers(2).equals(Set.of(101L, 181L)));
        String told = chat.getString(R.string.text_conversaton_user_kicked, "Алекс Тестов", "Олег Стикеров");
        await("the service message", () -> findText(view(chat, R.id.listViewChat), told) != null);
    }

    @Test
    public void aCommunityDialogAllowsAndThenDeniesTheCommunitysMessages() throws Exception {
        ActivityDialog chat = DialogsTest.openChat(DialogsTest.openDialogs().get(), "Любители стикеров");
        Toolbar toolbar = view(chat, R.id.toolbar);
        String allow = chat.getString(R.string.title_action_allow_group_msg), deny = chat.getString(R.string.title_action_deny_group_msg);
        // the server tells that the user does not allow them yet
        await("the allow item", () -> {
            // The menu is rebuilt on each poll, since the allow state arrives from the server
            // after the chat opens. The item keeps the same id in both states and only its title
            // changes.
            chat.invalidateOptionsMenu();
            AppRunner.waitFor(() -> false, 50);
            return allow.contentEquals(toolbar.getMenu().findItem(R.string.title_action_deny_group_msg).getTitle());
        });
        // Selected while titled "allow", the item allows the community's messages.
        chat.onOptionsItemSelected(toolbar.getMenu().findItem(R.string.title_action_deny_group_msg));
        // The store keeps allowed users under the community id "201".
        await("allowed", () -> ids(StubServers.store().map("messages_from_groups").get("201")).contains(101L));
        chat.invalidateOptionsMenu();
        AppRunner.waitFor(() -> false, 100);
        assertEquals(deny, toolbar.getMenu().findItem(R.string.title_action_deny_group_msg).getTitle().toString());

        chat.onOptionsItemSelected(toolbar.getMenu().findItem(R.string.title_action_deny_group_msg));
        await("denied", () -> !ids(StubServers.store().map("messages_from_groups").get("201")).contains(101L));
    }

    /** The typing updates that user 102's long poll was given. */
    private static long typingFor102() {
        synchronized (StubServers.store()) {
            // Counts the long poll events for viewer 102 whose update starts with 61.
            return ((List<?>) StubServers.store().map("longpoll").getOrDefault("events", List.of())).stream()
                    .map(e -> (Map<?, ?>) e)
                    .filter(e -> ((Number) e.get("viewer")).longValue() == 102 && ((List<?>) e.get("update")).get(0).equals(61))
                    .count();
        }
    }

    @Test
    public void theTypingItemTurnsTheTypingStatusOnAndOff() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        EditText text = view(chat, R.id.editMsg);
        MenuItem typing = ((Toolbar) view(chat, R.id.toolbar)).getMenu().findItem(R.string.title_send_typing);
        // Typing starts switched off.
        assertFalse(typing.isChecked());
        chat.onOptionsItemSelected(typing);
        assertTrue(typing.isChecked());
        text.setText("П");
        // Typing one letter with the switch on gives Мария's long poll one typing update.
        await("the typing status", () -> typingFor102() == 1);

        chat.onOptionsItemSelected(typing);
        // Turning the item off stores dlg.typing as false.
        assertFalse(Sets.getBoolean("dlg.typing", true));
        // past the pause between two typing statuses
        AppRunner.waitFor(() -> false, 5200);
        text.setText("Пр");
        AppRunner.waitFor(() -> false, 1000);
        // Still one update: text typed with the switch off sends no typing status.
        assertEquals(1, typingFor102());
    }
}
