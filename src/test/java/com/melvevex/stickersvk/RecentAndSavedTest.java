/*
 * Seeds stickers through DBHelper, opens the section in MainActivity, and checks what the adapter
 * shows against the database and the stub server's stores. openSection launches the activity and
 * picks a tab, shown reads the grid's adapter, and chooseFromMenu plus confirm drive an options
 * item and its confirmation dialog. sentTo and graffitiOf read what the server stored for a send.
 * share builds the ACTION_SEND intent another app would send. Each test signs in as user 101
 * first, and sentTo filters on that sender.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivitySelectDialogForSend;
import com.melvevex.stickersvk.adapters.AdapterStickerRecent;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.vk.entities.Attachment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recent and saved stickers section of MainActivity (FragmentRecentAndSaved), sending a sticker from there to a
 * conversation chosen in ActivitySelectDialogForSend, and an image shared into the app.
 */
public class RecentAndSavedTest extends StubbedAppTest {

    /**
     * url and preview_url share one path built from owner and id. Callers may pass a null key.
     */
    private static Attachment.Graffiti graffiti(String ownerId, String id, String key) {
        Attachment.Graffiti g = new Attachment.Graffiti();
        g.owner_id = ownerId;
        g.id = id;
        g.acc_key = key;
        g.url = g.preview_url = "https://vk.com/doc/" + ownerId + "_" + id + ".png";
        return g;
    }

    /** Shows the recent and saved section on its saved or recent tab. */
    private static Activity openSection(boolean saved) throws Exception {
        Activity main = AppRunner.launch().get();
        main.findViewById(R.id.navigation_recent).performClick();
        // Waiting for btnSaved makes sure the section's views exist before a tab is clicked.
        await("the section", () -> view(main, R.id.btnSaved) != null);
        view(main, saved ? R.id.btnSaved : R.id.btnRecent).performClick();
        await("the list", () -> grid(main) != null);
        AppRunner.settle(main, 500, 5000);
        return main;
    }

    private static RecyclerView grid(Activity main) {
        return view(main, R.id.rvGridStickers);
    }

    /** The stickers that the shown tab holds, as owner_id + "_" + id. */
    private static List<String> shown(Activity main) {
        List<String> ids = new ArrayList<>();
        // With no grid on screen, the list is empty instead of failing.
        if (grid(main) != null)
            for (Attachment.Graffiti g : ((AdapterStickerRecent) grid(main).getAdapter()).list)
                ids.add(g.owner_id + "_" + g.id);
        return ids;
    }

    /** Chooses an item that the shown tab adds to the activity's options menu. */
    private static void chooseFromMenu(Activity main, int itemId) {
        // A fresh menu is filled through onCreatePanelMenu, so it holds only the items the shown
        // tab adds at that moment.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    private static void confirm() {
        // The condition never holds, so the call just waits its 200 ms and lets the dialog appear.
        // The latest dialog is then taken to be an androidx AlertDialog.
        AppRunner.waitFor(() -> false, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The store's messages from 101 to peer, oldest first. */
    private static List<Map<String, Object>> sentTo(long peer) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (StubServers.store()) {
            // Matches through Long.equals, so from_id and peer_id must be stored as Long values.
            for (Map<String, Object> m : StubServers.store().list("messages"))
                if (Long.valueOf(101).equals(m.get("from_id")) && Long.valueOf(peer).equals(m.get("peer_id")))
                    out.add(m);
        }
        return out;
    }

    /** The graffiti that a stored message holds as its only attachment. */
    private static Map<?, ?> graffitiOf(Map<String, Object> message) {
        List<?> attachments = (List<?>) message.get("attachments");
        // Fails unless the message has exactly one attachment.
        assertEquals(1, attachments.size());
        return (Map<?, ?>) ((Map<?, ?>) attachments.get(0)).get("graffiti");
    }

    /** Chooses the friend on the picker's friends page and confirms the send. */
    private static void sendToFriend(ActivitySelectDialogForSend picker, String name) {
        ((ViewPager) view(picker, R.id.pager)).setCurrentItem(1);
        // The friends list is the pager's page 1. The wait ends only once all five friends are
        // listed.
        await("the friends", () -> view(picker, R.id.lvFriends) != null && FriendsTest.names(view(picker, R.id.lvFriends)).size() == 5);
        FriendsTest.clickRow(view(picker, R.id.lvFriends), name);
        confirm();
    }

    /** The image shared into the app from another app, as Android starts the activity that takes it. */
    private ActivitySelectDialogForSend share(String file) throws Exception {
        // Files.copy throws if the target already exists, so each file name can be shared only
        // once per test.
        Path image = Files.copy(web("vk.com/doc/" + file), data.resolve(file));
        // StickerSetTest.start takes the intent, and the cast requires the activity it yields to
        // be the picker.
        return (ActivitySelectDialogForSend) StickerSetTest.start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.toFile())));
    }

    @Test
    public void aRecentStickerSentToAFriendFromThePickerReachesTheConversationAndTheChatOpens() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // saveStickerIdentifier is how a sticker gets into the recent list here.
        DBHelper.getInstance().saveStickerIdentifier("vk_orange_suns", "001.png", graffiti("101", "16001", "k16001"));
        Activity main = openSection(false);
        await("the recent sticker", () -> shown(main).equals(List.of("101_16001")));

        ChatTest.touchFirstSticker((View) grid(main).getParent(), 0, () -> {});
        ActivitySelectDialogForSend picker = FriendsTest.next(main, ActivitySelectDialogForSend.class);
        sendToFriend(picker, "Глеб Сетевой");
        // sentTo(111) counts the sender's messages to the friend's peer id, the same id the chat
        // intent carries below.
        await("the sent sticker", () -> sentTo(111).size() == 1);
        Map<?, ?> graffiti = graffitiOf(sentTo(111).get(0));
        assertEquals(16001L, graffiti.get("id"));
        assertEquals(101L, graffiti.get("owner_id"));

        await("the chat", () -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), chat.getComponent().getClassName());
        assertEquals("111", chat.getStringExtra("id"));
        // After sending, the picker starts the chat with the peer's id and finishes itself.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theRecentAndTheSavedListsClearAndASavedStickerIsRemovedFromItsMenu() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        DBHelper.getInstance().saveStickerIdentifier("vk_orange_suns", "001.png", graffiti("101", "16001", "k16001"));
        DBHelper.getInstance().addExternalSticker(graffiti("101", "5001", null));
        // The saved tab lists these two newest first: 102_5101, then 101_5001.
        DBHelper.getInstance().addExternalSticker(graffiti("102", "5101", "k5101"));
        Activity main = openSection(false);
        chooseFromMenu(main, 101);
        confirm();
        await("the empty recent list", () -> shown(main).isEmpty()
                && main.getString(R.string.text_recent_stickers_empty).contentEquals(((TextView) view(main, R.id.tvTextStatus)).getText()));
        // Clearing the list empties the database for user 101 as well, not only the view.
        assertTrue(DBHelper.getInstance().getRecentStickers(10, "101").isEmpty());

        view(main, R.id.btnSaved).performClick();
        await("the saved stickers", () -> shown(main).equals(List.of("102_5101", "101_5001")));
        AppRunner.settle(main, 500, 5000);
        // The item at layout position 1 turns out to be 102_5101, since 101_5001 is the one left
        // in both the view and the database.
        grid(main).getLayoutManager().findViewByPosition(1).performLongClick();
        AccountsTest.clickRow(main.getString(R.string.menupopup_remove_added_sticker));
        assertEquals(List.of("101_5001"), shown(main));
        assertEquals(1, DBHelper.getInstance().getAddedStickersCount());
        assertEquals("101_5001", DBHelper.getInstance().getAddedStickers(0, 10).get(0).getID());

        chooseFromMenu(main, 201);
        confirm();
        await("the empty saved list", () -> shown(main).isEmpty());
        assertEquals(0, DBHelper.getInstance().getAddedStickersCount());
    }

    @Test
    public void aSharedImageIsSentToTheChosenConversationListedOnceAndSavedOnlyWithTheSettingOn() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // Taking the count first means the shared image's new doc sits at index docs.
        int docs = StubServers.store().list("docs").size();
        ActivitySelectDialogForSend picker = share("101_5002.png");
        await("the conversations", () -> DialogsTest.rows(picker).size() == 4);
        DialogsTest.clickConversation(picker, "Стикерный клуб");
        confirm();
        await("the sent sticker", () -> sentTo(2000000001).size() == 1);
        Map<String, Object> doc = StubServers.store().list("docs").get(docs);
        // The upload is stored as a doc flagged graffiti, and the sent message's graffiti carries
        // that doc's id.
        assertEquals(true, doc.get("graffiti"));
        assertEquals(doc.get("id"), graffitiOf(sentTo(2000000001).get(0)).get("id"));
        await("the chat", () -> shadowOf(picker).peekNextStartedActivity() != null);
        assertEquals("2000000001", shadowOf(picker).getNextStartedActivity().getStringExtra("id"));

        // Setting AUTOADD_IMAGESTICKER_TO_SAVED to false means the second share must not be saved.
        Sets.set(Const.AUTOADD_IMAGESTICKER_TO_SAVED, false);
        ActivitySelectDialogForSend again = share("101_5001.png");
        // the cached conversations and the server's both reach the main thread before it runs: each shows once
        Thread.sleep(1500);
        AppRunner.settle(again, 500, 10000);
        // Four rows, the same as the server's list, with none doubled.
        assertEquals(4, ((RecyclerView) view(again, R.id.rvDialogs)).getAdapter().getItemCount());
        sendToFriend(again, "Глеб Сетевой");
        await("the second sticker", () -> sentTo(111).size() == 1);
        // Both shares uploaded a doc, whatever the setting.
        assertEquals(docs + 2, StubServers.store().list("docs").size());

        Activity main = openSection(true);
        // The saved tab holds only the first share's doc, which shows the second was not saved.
        await("the saved sticker", () -> shown(main).equals(List.of("101_" + doc.get("id"))));
    }

    @Test
    public void aSavedStickerRemovedFromTheFirstPageLeavesNoneOutOfTheNextPage() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // 51 stickers, ids 20001 to 20051. One fills a second page beyond the 50 on the first.
        for (int i = 1; i <= 51; i++)
            DBHelper.getInstance().addExternalSticker(graffiti("101", String.valueOf(20000 + i), null));
        Activity main = openSection(true);
        await("the first page", () -> shown(main).size() == 50);
        grid(main).getLayoutManager().findViewByPosition(1).performLongClick();
        AccountsTest.clickRow(main.getString(R.string.menupopup_remove_added_sticker));

        grid(main).scrollToPosition(49);
        // 20001 was added first, so with newest first it is the one on the next page. If the next
        // page's offset still counted the removed sticker, 20001 would be skipped and the list
        // would stop at 49.
        await("the next page", () -> shown(main).contains("101_20001"));
        assertEquals(50, shown(main).size());
    }
}
