/*
 * Runs a chat invite link end to end against the stub servers. Another user sends a message
 * holding the link, and the test taps the link's clickable span and waits for the join preview
 * fragment. It then presses join and checks the stored member list, the chat that opens and its
 * history. tapLink and nextChat are the shared steps. nextChat polls because the chat activity
 * starts only after asynchronous work. A second tap on the same link must start the same chat
 * again.
 */
package com.melvevex.stickersvk;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A chat invite link in a message (LinkParser): FragmentJoinChatDialog shows the chat and joins it. */
public class InviteLinkTest extends StubbedAppTest {

    private static void tapLink(ActivityDialog chat, VKMessage msg) {
        TextView body = MessageActionsTest.rowOf(chat, msg).findViewById(R.id.tvMessageBody);
        Spanned text = (Spanned) body.getText();
        // Only the first clickable span in the body is tapped, so the invite link must be the
        // message's first span; onClick gets the body view, as a real tap would pass.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(body);
    }

    private static Intent nextChat(ActivityDialog chat) {
        // A one-element array lets the polling lambda hand back the intent; getNextStartedActivity
        // consumes what it returns, so the first non-null result has to be kept right there.
        Intent[] next = new Intent[1];
        await("the chat that opens", () -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void anInviteLinkShowsTheChatJoiningAddsTheUserAndOpensTheChatAndTheLinkThenOpensItAtOnce() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "51", "message", "Заходи https://vk.me/join/SwapStickers3");
        VKMessage invite = MessageActionsTest.fromServer(chat, "Заходи https://vk.me/join/SwapStickers3");
        tapLink(chat, invite);
        Fragment[] join = new Fragment[1];
        // The wait covers the fragment, its view and the chat title, because the preview fills in
        // only after the app loads the chat's details.
        await("the chat's preview", () -> (join[0] = chat.getSupportFragmentManager().findFragmentByTag("joinchat")) != null
                && join[0].getView() != null && findText(join[0].getView(), "Обмен стикерами") != null);
        assertEquals("3 members", ((TextView) join[0].getView().findViewById(R.id.tvChatMembersCount)).getText().toString());

        join[0].getView().findViewById(R.id.btnJoin).performClick();
        Intent opened = nextChat(chat);
        // The opened chat's id is the peer of the store's third chat, which is the one checked
        // just below.
        assertEquals("2000000003", opened.getStringExtra("id"));
        // The stub servers change the store from their own threads, so it is read under its lock;
        // the joining user 101 is appended after the three existing members.
        synchronized (StubServers.store()) {
            assertEquals(List.of(180L, 181L, 182L, 101L), StubServers.store().list("chats").get(2).get("users"));
        }
        ActivityDialog joined = Robolectric.buildActivity(ActivityDialog.class, opened).setup().get();
        // The service line is built from the joined activity's own string resource, so it matches
        // whatever text that resource holds.
        String told = "Алекс Тестов " + joined.getString(R.string.text_user_joined_by_link);
        await("the chat's history", () -> findText(view(joined, R.id.listViewChat), "Кто хочет меняться?") != null
                && findText(view(joined, R.id.listViewChat), told) != null);

        tapLink(chat, invite);
        assertEquals("2000000003", nextChat(chat).getStringExtra("id"));
    }
}
