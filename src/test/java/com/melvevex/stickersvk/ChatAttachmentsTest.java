/*
 * Tests that send a photo, an image as a sticker and a document from the chat with Мария, then
 * check what the stub server stored and what the chat shows. attach opens the attach menu and
 * picks a kind by its label. sentAttachments waits until the stub holds n messages to Мария and
 * returns the newest one's attachments. Store counts are taken before each upload, so the new
 * entry can be found by index.
 */
package com.melvevex.stickersvk;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat's attachments: a photo, an image sent as a sticker and a document, uploaded or picked, sent and shown. */
public class ChatAttachmentsTest extends StubbedAppTest {

    /** Opens the chat with Мария, with the storage permission that picking a file asks for. */
    private static ActivityDialog openChat() throws Exception {
        // The permission is granted before the chat opens, so picking a file goes straight on
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return ChatTest.openMariaChat();
    }

    /** Chooses the attachment kind from the attach button's menu. */
    private static void attach(ActivityDialog chat, int kind) {
        view(chat, R.id.btnShowAttachments).performClick();
        // The menu is a list in the topmost window, which clickRow from AccountsTest searches.
        AccountsTest.clickRow(chat.getString(kind));
    }

    /** The attachments of the newest stored message from 101 to Мария, once there are n such messages. */
    private static List<?> sentAttachments(int n) {
        await("the stored message", () -> ChatTest.sentToMaria().size() == n);
        // get(n - 1) is the newest message only after the wait has seen exactly n messages.
        return (List<?>) ChatTest.sentToMaria().get(n - 1).get("attachments");
    }

    @Test
    public void aPhotoIsUploadedAndArrivesInTheStoresMessageAndInTheList() throws Exception {
        ActivityDialog chat = openChat();
        // The photo count taken before the upload is the index of the new photo afterwards.
        int photos = StubServers.store().list("photos").size();
        attach(chat, R.string.action_title_photo);
        pickImage(chat, "vk.com/doc/101_5001.png");
        ViewGroup attached = view(chat, R.id.layerScrollMsgAttaches);
        // The upload is done when its single preview hides the percent label.
        await("the uploaded photo", () -> attached.getChildCount() == 1
                && attached.getChildAt(0).findViewById(R.id.tvPercentUpload).getVisibility() == View.INVISIBLE);
        ChatTest.send(chat, "Смотри");

        Map<?, ?> photo = (Map<?, ?>) ((Map<?, ?>) sentAttachments(2).get(0)).get("photo");
        assertEquals(photos + 1, StubServers.store().list("photos").size());
        // The new photo is the one at the old count's index.
        Map<String, Object> uploaded = StubServers.store().list("photos").get(photos);
        assertEquals(uploaded.get("id"), photo.get("id"));
        assertEquals(-14L, ((Number) uploaded.get("album_id")).longValue());
        // Sending clears the strip of attachments.
        assertEquals(0, attached.getChildCount());
        // fromServer waits for a message from the server that matches, so this checks the chat's
        // copy, not only the store's.
        VKMessage shown = MessageActionsTest.fromServer(chat, m -> "Смотри".equals(m.getText()) && m.attachments != null && !m.attachments.images.isEmpty());
        assertEquals(String.valueOf(photo.get("id")), shown.attachments.images.get(0).id);
    }

    @Test
    public void grantingTheStoragePermissionThatAnImageStickerAsksForKeepsTheDownloadedStickersAndTheAppsFiles() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        // One file in the stickers folder and one in the app's files folder; both must survive the
        // grant.
        File sticker = new File(CommonUtils.getStickersDir(), "1/1.png"), kept = new File(chat.getFilesDir(), "kept.txt");
        sticker.getParentFile().mkdirs();
        Files.write(sticker.toPath(), new byte[]{1});
        Files.write(kept.toPath(), new byte[]{1});
        attach(chat, R.string.menu_send_image_as_sticker);
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no system prompt, so the result is passed to the activity's callback
        // directly, with the request it made.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sticker.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void anImageSentAsAStickerAndADocumentFromTheDocumentsPickerArriveInTheStoresMessagesAndAReceivedFileShowsItsSize() throws Exception {
        ActivityDialog chat = openChat();
        int docs = StubServers.store().list("docs").size();
        attach(chat, R.string.menu_send_image_as_sticker);
        pickImage(chat, "vk.com/doc/101_5002.png");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<?, ?> graffiti = (Map<?, ?>) ((Map<?, ?>) sentAttachments(2).get(0)).get("graffiti");
        assertEquals(StubServers.store().list("docs").get(docs).get("id"), graffiti.get("id"));
        // The chat shows the message once a message with graffiti arrives from the server.
        MessageActionsTest.fromServer(chat, Attachment::hasGraffiti);
        // the image sticker joins the user's saved stickers
        assertTrue(DBHelper.getInstance().getAddedStickers(0, 10).stream().anyMatch(g -> String.valueOf(graffiti.get("id")).equals(g.id)));

        attach(chat, R.string.action_title_document);
        Fragment[] picker = new Fragment[1];
        // The one-slot array lets the lambda keep the fragment it found; the wait also needs the
        // file name to appear in its view.
        await("the documents", () -> (picker[0] = chat.getSupportFragmentManager().findFragmentByTag("docs")) != null
                && picker[0].getView() != null && findText(picker[0].getView(), "circle.png") != null);
        View row = findText(picker[0].getView(), "circle.png");
        // Climbs to the RecyclerView's direct child, the view that takes the tap.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        await("the attached document", () -> ((ViewGroup) view(chat, R.id.layerScrollMsgAttaches)).getChildCount() == 1);
        ChatTest.send(chat, "Документ");
        Map<?, ?> doc = (Map<?, ?>) ((Map<?, ?>) sentAttachments(3).get(0)).get("doc");
        assertEquals(5001L, doc.get("id"));
        assertEquals("circle.png", doc.get("title"));
        // The chat lists the sent document among the message's gifs.
        MessageActionsTest.fromServer(chat, m -> "Документ".equals(m.getText()) && m.attachments != null && !m.attachments.gifs.isEmpty());

        // a received document that is not an image shows its title and its size
        DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "64", "message", "Заметки", "attachment", "doc102_5102");
        View notes = MessageActionsTest.rowOf(chat, MessageActionsTest.fromServer(chat, "Заметки"));
        // The row shows the size through attach_file_size, formatted here as "52 B".
        assertNotNull(findText(notes, chat.getString(R.string.attach_file_size, "52 B")));
    }
}
