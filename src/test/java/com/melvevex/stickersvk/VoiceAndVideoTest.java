/*
 * Checks voice and video attachments in a chat against the stub servers. Each test opens a chat
 * and sends a message with an attachment through the stub API, as another device would. It then
 * waits for the message to arrive, finds the attachment's view by its tag and clicks it. The voice
 * test follows playback from the player dialog into a notification whose action stops it, then
 * edits the transcript and checks both places where the store keeps it. The video test follows two
 * started activities to the player's view intent.
 */
package com.melvevex.stickersvk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.helpers.VoiceOpenHelper;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Voice messages (VoiceOpenHelper, its notification and transcript) and videos (VideoOpenHelper) in the chat. */
public class VoiceAndVideoTest extends StubbedAppTest {

    /** The view under root whose tag is tag. */
    private static View tagged(View root, Object tag) {
        // Tags are compared by identity, so only a view tagged with this very attachment object
        // matches, not an equal copy; the search is depth-first and returns the first match.
        if (root.getTag() == tag)
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), tag);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A missing or unreadable file gives an empty string, so waits on the file's content keep
     * polling instead of throwing.
     */
    private static String content(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static Notification voiceNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null once no notification with this id is posted, which is what the stop check
        // waits for.
        return shadowOf(manager).getNotification(414);
    }

    @Test
    public void aVoiceMessagePlaysItsMp3WhenOpusCannotItsNotificationStopsItAndItsTranscriptEditReachesTheStore() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        // the user's voice message, sent a moment ago from another device
        DialogsTest.api("token-user-101", "messages.send", "peer_id", "102", "random_id", "61", "attachment", "doc101_1200");
        VKMessage message = MessageActionsTest.fromServer(chat, m -> m.attachments != null && !m.attachments.voices.isEmpty());
        Attachment.Voice voice = message.attachments.voices.get(0);
        String cached = VoiceOpenHelper.getVoiceCache(chat) + "/voice_101_1200.voice";
        // ShadowMediaPlayer must have media info for a data source before it can prepare it; here
        // the cached file gets a duration of 60000 ms and no preparation delay, which the player
        // shows as 1:00.0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(60000, 0));

        tagged(MessageActionsTest.rowOf(chat, message), voice).performClick();
        // The cache file holds the stub's mp3 content once the download is done, and only then
        // does playback start.
        await("the mp3 in the cache", () -> "ID3 voice placeholder".equals(content(cached)));
        android.app.Dialog player = ShadowDialog.getLatestDialog();
        TextView status = player.findViewById(R.id.tvVoiceStatus);
        // The status ends with the formatted duration only once the voice is playing.
        await("the playing voice", () -> status.getText().toString().endsWith(" - 1:00.0"));
        player.findViewById(R.id.btnMinimize).performClick();
        assertNotNull(voiceNotification());
        // Sending the notification's first action stops playback, and the notification being
        // removed is the sign of that.
        voiceNotification().actions[0].actionIntent.send();
        await("the stopped voice", () -> voiceNotification() == null);

        View transcript = MessageActionsTest.rowOf(chat, message).findViewById(R.id.idVoiceTranscript);
        assertEquals("Привет, это проверка голоса", ((TextView) transcript).getText().toString());
        transcript.performLongClick();
        AccountsTest.clickRow(chat.getString(R.string.title_edit_message));
        MessageActionsTest.answer("Привет, это проверка");
        // The store's monitor is held while its maps are read; the new transcript must appear both
        // in the message's attachment and in the first audio_messages record.
        await("the stored transcript", () -> {
            synchronized (StubServers.store()) {
                Map<?, ?> stored = MessageActionsTest.stored(message.id);
                Map<?, ?> a = (Map<?, ?>) ((Map<?, ?>) ((List<?>) stored.get("attachments")).get(0)).get("audio_message");
                return "Привет, это проверка".equals(a.get("transcript"))
                        && "Привет, это проверка".equals(StubServers.store().list("audio_messages").get(0).get("transcript"));
            }
        });
    }

    @Test
    public void aVideoInAMessageOpensItsPageWhosePreviewOpensThePlayerPage() throws Exception {
        ActivityDialog chat = ChatTest.openMariaChat();
        DialogsTest.api("token-user-102", "messages.send", "peer_id", "101", "random_id", "62", "message", "Видео", "attachment", "video102_1300_v1300");
        VKMessage message = MessageActionsTest.fromServer(chat, m -> m.attachments != null && !m.attachments.videos.isEmpty());
        tagged(MessageActionsTest.rowOf(chat, message), message.attachments.videos.get(0)).performClick();
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityFragment.class.getName(), page.getComponent().getClassName());
        // Robolectric only records the intent, so the video page is built from it here.
        ActivityFragment videoPage = Robolectric.buildActivity(ActivityFragment.class, page).setup().get();
        await("the video's preview", () -> videoPage.findViewById(R.id.id_video_item) != null);
        videoPage.findViewById(R.id.id_video_item).performClick();
        // The array lets the lambda keep the intent it polls, since getNextStartedActivity takes
        // the intent out of the queue when it returns it.
        Intent[] player = new Intent[1];
        await("the player page", () -> (player[0] = shadowOf(videoPage).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, player[0].getAction());
        // The player is opened with a view intent that carries the video's external player
        // address, built from its owner, id and hash.
        assertEquals("https://vk.com/video_ext.php?oid=102&id=1300&hash=5a1b3c", player[0].getDataString());
    }
}
