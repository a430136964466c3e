/*
 * Exercises walls and posts against the stub servers of the social network. Each test clicks
 * through the UI and then checks the stub store's lists, such as posts, comments, likes, polls,
 * messages and bookmarks, for what the request changed. Pages are reached as the app reaches them:
 * from the drawer's avatar, from a profile id or from parsed links. started turns each recorded
 * intent into a built activity after checking its class. post and findText find rows by their
 * visible text, so they depend on the stub data's texts. find matches store records by key and
 * value pairs compared as strings.
 */
package com.melvevex.stickersvk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityCreateWallPost;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.fragments.FragmentDialogs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.StubServers;
import stubserver.VkStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages and walls, a single post with its comments, writing a post, a post's actions and links inside the app. */
public class WallTest extends StubbedAppTest {

    private static Activity signedInMain() throws Exception {
        // Signs in as user 101 before the launch, so the app starts with that account.
        AccountsTest.signIn(null, "token-user-101", "101");
        return AppRunner.launch().get();
    }

    /** The activity that caller has just started, after checking its class. */
    private static <T extends Activity> T started(Activity caller, Class<T> cls) {
        // peekNextStartedActivity leaves the intent queued, so the wait does not use it up; only
        // then is it taken and checked.
        await(cls.getSimpleName() + " to start", () -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built from the intent and set up
        // here.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The signed-in user's own page, opened as the drawer header's avatar does. */
    private static ActivityWallView ownPage() throws Exception {
        Activity main = signedInMain();
        // The avatar opens the signed-in user's own wall, which is ready once one of its stub
        // posts is shown.
        view(main, R.id.imageAvatar).performClick();
        ActivityWallView page = started(main, ActivityWallView.class);
        await("the wall", () -> texts(page).contains("Мария заглянула в гости"));
        return page;
    }

    /** The community's page, opened as a name click in a post or comment does. */
    private static ActivityWallView groupPage() throws Exception {
        Activity main = signedInMain();
        // Opened by id, as the app's name links do; the community's wall is ready once its stub
        // post is shown.
        ActivityWallView.startProfileActivity(main, "-215");
        ActivityWallView page = started(main, ActivityWallView.class);
        await("the wall", () -> texts(page).contains("Новый набор в клубе"));
        return page;
    }

    /** The wall's row of the post whose text is given. */
    private static View post(Activity page, String text) {
        // findText gives the text view, so the loop climbs until the parent is the RecyclerView,
        // leaving the whole row; a text that isn't shown gives null and the climb fails.
        View v = findText(page.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.tvLikesCount)).getText().toString();
    }

    /**
     * keyValues alternates key and value and must have an even length; both sides go through
     * String.valueOf, so 101 matches a stored 101L, and a missing key matches only the value
     * "null". The first matching record is returned, or null.
     */
    private static Map<String, Object> find(String list, Object... keyValues) {
        for (Map<String, Object> x : StubServers.store().list(list)) {
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2)
                match &= String.valueOf(keyValues[i + 1]).equals(String.valueOf(x.get(keyValues[i])));
            if (match) return x;
        }
        return null;
    }

    @Test
    public void theDrawersAvatarOpensTheUsersPageWithTheNameAndThePosts() throws Exception {
        ActivityWallView page = ownPage();
        List<String> texts = texts(page);
        assertEquals("Алекс Тестов", ((TextView) view(page, R.id.tvName)).getText().toString());
        assertTrue(texts.contains("Проверяю стикеры"));
        // the pinned post first, then the newest
        assertTrue(texts.indexOf("Мой первый стикер на стене") < texts.indexOf("Мария заглянула в гости"));
    }

    @Test
    public void aFriendsPageOpensFromTheFriendsSectionThroughTheChatWithTheirPosts() throws Exception {
        ListView friends = FriendsTest.friendsSection();
        Activity main = (Activity) friends.getContext();
        FriendsTest.clickRow(friends, "Мария Друг");
        ActivityDialog chat = FriendsTest.next(main, ActivityDialog.class);
        view(chat, R.id.avaChat).performClick();
        ActivityWallView page = started(chat, ActivityWallView.class);
        await("the wall", () -> texts(page).contains("Мой набор почти готов"));
        assertEquals("Мария Друг", ((TextView) view(page, R.id.tvName)).getText().toString());
    }

    @Test
    public void writingAPostWithTextAndAPhotoAddsItToTheWallAndAnEmptyPostIsNotSent() throws Exception {
        ActivityWallView page = ownPage();
        // The menu uses the string resource id as the item's id, and the item is passed straight
        // to onOptionsItemSelected rather than clicked in the toolbar.
        MenuItem item = ((Toolbar) view(page, R.id.toolbar)).getMenu().findItem(R.string.title_create_new_post);
        page.onOptionsItemSelected(item);
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        ActivityCreateWallPost create = Robolectric.buildActivity(ActivityCreateWallPost.class, intent).setup().get();
        // The count is taken before the empty send, so the next check can show that no post was
        // stored.
        int posts = StubServers.store().list("posts").size();

        view(create, R.id.btnSendMsg).performClick();
        await("the toast", () -> create.getString(R.string.toast_message_is_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(posts, StubServers.store().list("posts").size());

        // Granted through Robolectric's shadow application, so the permission check passes without
        // a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(create, R.id.btnShowAttachments).performClick();
        AccountsTest.clickRow(create.getString(R.string.action_title_photo));
        Intent chooser = shadowOf(create).getNextStartedActivityForResult().intent;
        // The chooser is answered with a file from the stub data tree, as the system picker would
        // return it.
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(web("vk.com/doc/101_5001.png").toFile())));
        // The upload is done when the percent label is hidden again; only then are the text and
        // the send made.
        await("the photo's upload", () -> view(create, R.id.tvPercentUpload).getVisibility() == View.INVISIBLE);
        ((EditText) view(create, R.id.editMsg)).setText("Запись со снимком");
        view(create, R.id.btnSendMsg).performClick();
        await("the post to be sent", create::isFinishing);

        Map<String, Object> post = find("posts", "owner_id", 101, "text", "Запись со снимком");
        assertNotNull(post);
        // The stored post's first attachment must be a photo that also exists in the photos list
        // under the same owner.
        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) post.get("attachments")).get(0);
        assertEquals("photo", attachment.get("type"));
        assertNotNull(find("photos", "id", ((Map<?, ?>) attachment.get("photo")).get("id"), "owner_id", 101));
        // Robolectric does not return results between activities, so the create screen's code and
        // intent are forwarded to the page, which then shows the new post.
        shadowOf(page).receiveResult(intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        await("the new post on the wall", () -> texts(page).contains("Запись со снимком"));
    }

    @Test
    public void aSinglePostShowsItsCommentsAndACommentWrittenThereReachesTheStore() throws Exception {
        ActivityWallView page = groupPage();
        post(page, "Новый набор в клубе").findViewById(R.id.layerComments).performClick();
        ActivitySingleWallPost single = started(page, ActivitySingleWallPost.class);
        await("the comments", () -> texts(single).containsAll(List.of("Новый набор в клубе", "Ника Комментатор", "Уже скачала!")));

        ((EditText) view(single, R.id.etComment)).setText("Класс!");
        view(single, R.id.btnSendComment).performClick();
        // The stored comment comes first; the list and the emptied field are checked after it,
        // since the screen updates after the request.
        await("the new comment", () -> find("comments", "text", "Класс!") != null);
        await("the new comment in the list", () -> texts(single).contains("Класс!") && ((EditText) view(single, R.id.etComment)).length() == 0);
        Map<String, Object> comment = find("comments", "text", "Класс!");
        assertEquals(101L, VkStore.num(comment.get("from_id")));
        // The comment belongs to the community's post, owner -215 and item 4, and the stored
        // values must be Longs for List.equals to match.
        assertEquals(List.of(-215L, 4L), List.of(comment.get("owner_id"), comment.get("item_id")));
    }

    @Test
    public void aRepostLandsOnTheUsersWall() throws Exception {
        ActivityWallView page = groupPage();
        post(page, "Новый набор в клубе").findViewById(R.id.layerReposts).performClick();
        AccountsTest.clickRow(page.getString(R.string.menu_action_repost_to_wall));
        // The repost screen's message dialog is the latest one shown; its positive button sends
        // the repost.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtMessage)).setText("Смотрите");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the repost", () -> find("posts", "owner_id", 101, "text", "Смотрите") != null);
        // The row is found again on each poll, since the list may rebind its rows when the count
        // changes.
        await("the count", () -> "1".contentEquals(((TextView) post(page, "Новый набор в клубе").findViewById(R.id.tvRepostCount)).getText()));
        // The repost's copy_history keeps the original post's owner and id.
        Map<?, ?> original = (Map<?, ?>) ((List<?>) find("posts", "owner_id", 101, "text", "Смотрите").get("copy_history")).get(0);
        assertEquals(List.of(-215L, 4L), List.of(original.get("owner_id"), original.get("id")));
    }

    /** The view of the conversations picker that the post's menu shows. */
    private static View picker(ActivityWallView page) {
        // The picker is the fragment added under the tag "repost"; until it is added and has a
        // view, this gives null and the wait keeps polling.
        FragmentDialogs picker = (FragmentDialogs) page.getSupportFragmentManager().findFragmentByTag("repost");
        return picker == null ? null : picker.getView();
    }

    @Test
    public void aPostSentToAConversationFromItsMenuArrivesThereWithThePost() throws Exception {
        ActivityWallView page = ownPage();
        post(page, "Мой первый стикер на стене").findViewById(R.id.layerReposts).performClick();
        AccountsTest.clickRow(page.getString(R.string.menu_action_share_to_friend));
        await("the conversations", () -> picker(page) != null && findText(picker(page), "Мария Друг") != null);
        View row = findText(picker(page), "Мария Друг");
        // The climb stops at the conversation row, the view that takes the click.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A post shared to a chat is stored as a message with empty text and a wall attachment,
        // which is why find matches on "".
        await("the message", () -> find("messages", "from_id", 101, "peer_id", 102, "text", "") != null);
        Map<?, ?> wall = (Map<?, ?>) ((Map<?, ?>) ((List<?>) find("messages", "from_id", 101, "peer_id", 102, "text", "")
                .get("attachments")).get(0)).get("wall");
        assertEquals(List.of(101L, 1L), List.of(wall.get("owner_id"), wall.get("id")));
        // After sending, the page opens the chat; started checks its class and takes the intent
        // from the queue.
        started(page, ActivityDialog.class);
    }

    @Test
    public void aLikeCountsOnceAndUnlikeTakesItBack() throws Exception {
        ActivityWallView page = ownPage();
        View row = post(page, "Мой первый стикер на стене");
        row.findViewById(R.id.layerLikes).performClick();
        // A like is stored with its type, owner, item and user, and the row's counter then shows
        // 1.
        await("the like", () -> find("likes", "type", "post", "owner_id", 101, "item_id", 1, "user_id", 101) != null);
        await("the count", () -> likes(post(page, "Мой первый стикер на стене")).equals("1"));

        post(page, "Мой первый стикер на стене").findViewById(R.id.layerLikes).performClick();
        // Unliking removes the record entirely, and the counter shows an empty text rather than 0.
        await("the unlike", () -> find("likes", "owner_id", 101, "item_id", 1) == null);
        await("the count", () -> likes(post(page, "Мой первый стикер на стене")).isEmpty());
    }

    /** The community's post with the poll, opened from its preview on the community's wall. */
    private ActivitySingleWallPost openPoll() throws Exception {
        ActivityWallView page = groupPage();
        // The preview shows the question after the localized poll title, so the text searched for
        // is built the same way.
        String question = page.getString(R.string.poll_title) + ": Какой стикер лучше?";
        await("the poll's preview", () -> findText(post(page, "Выбираем стикер недели"), question) != null);
        findText(post(page, "Выбираем стикер недели"), question).performClick();
        ActivitySingleWallPost single = started(page, ActivitySingleWallPost.class);
        await("the poll", () -> findText(single.getWindow().getDecorView(), "Треугольник") != null);
        return single;
    }

    @Test
    public void aVoteAndItsRemovalChangeThePollsCounts() throws Exception {
        ActivitySingleWallPost single = openPoll();
        // The test keeps this map and reads it again while waiting, so it expects the store to
        // update this same record.
        Map<String, Object> poll = find("polls", "id", 1);
        List<?> answers = (List<?>) poll.get("answers");

        findText(single.getWindow().getDecorView(), "Треугольник").performClick();
        // Before the vote the poll has 2 votes, one on each answer; a vote on the second answer
        // makes 3 in all and 2 on it, while the first stays at 1.
        await("the vote", () -> VkStore.num(poll.get("votes")) == 3);
        assertEquals(2L, VkStore.num(((Map<?, ?>) answers.get(1)).get("votes")));
        assertEquals(1L, VkStore.num(((Map<?, ?>) answers.get(0)).get("votes")));

        View answer = findText(single.getWindow().getDecorView(), "Треугольник");
        ((View) answer.getParent().getParent()).performLongClick();
        await("the vote's removal", () -> VkStore.num(poll.get("votes")) == 2);
        assertEquals(1L, VkStore.num(((Map<?, ?>) answers.get(1)).get("votes")));
        assertEquals(1L, VkStore.num(((Map<?, ?>) answers.get(0)).get("votes")));
    }

    @Test
    public void aMultipleAnswerPollVotesOnceForEachAnswerLeftTicked() throws Exception {
        Map<String, Object> poll = find("polls", "id", 1);
        // The stored poll is made multiple-answer before its page opens, so the app loads it in
        // that mode.
        poll.put("multiple", true);
        View window = openPoll().getWindow().getDecorView();
        // The first click ticks the circle answer and the second unticks it, so only the triangle
        // is sent, and user 101's entry in voters must be exactly [2].
        findText(window, "Круг").performClick();
        findText(window, "Круг").performClick();
        findText(window, "Треугольник").performClick();
        findText(window, "Проголосовать").performClick();
        await("the vote", () -> ((Map<?, ?>) poll.get("voters")).containsKey("101"));
        assertEquals(List.of(2L), ((Map<?, ?>) poll.get("voters")).get("101"));
    }

    @Test
    public void thePostsMenuDeletesRestoresAndBookmarksTheUsersPost() throws Exception {
        ActivityWallView page = ownPage();
        post(page, "Мой первый стикер на стене").findViewById(R.id.btnPopup).performClick();
        AccountsTest.clickRow(page.getString(R.string.popup_msg_delete));
        // Deleting sets the stored post's deleted flag to true, and the row then shows its deleted
        // mark.
        await("the deletion", () -> Boolean.TRUE.equals(find("posts", "id", 1).get("deleted")));
        await("the deleted mark", () -> post(page, "Мой первый стикер на стене").findViewById(R.id.tvPostDeleted).isShown());

        post(page, "Мой первый стикер на стене").findViewById(R.id.btnPopup).performClick();
        AccountsTest.clickRow(page.getString(R.string.popup_msg_restore));
        // Restoring removes the deleted key from the record rather than setting it to false.
        await("the restore", () -> !find("posts", "id", 1).containsKey("deleted"));

        post(page, "Мой первый стикер на стене").findViewById(R.id.btnPopup).performClick();
        AccountsTest.clickRow(page.getString(R.string.menu_add_bookmark));
        // A bookmark is stored in fave_posts with the user, the owner and the post id.
        await("the bookmark", () -> find("fave_posts", "user_id", 101, "owner_id", 101, "post_id", 1) != null);
    }

    @Test
    public void linksInAMessageOpenThePostAndTheCommunityByScreenNameInTheApp() throws Exception {
        Activity main = signedInMain();
        TextView message = new TextView(main);
        // The text holds a full post link and a bare screen-name link; the first span opens the
        // single post and the second opens the community's wall, both inside the app.
        message.setText(LinkParser.parseLinks("Смотри https://vk.com/wall-215_4 и vk.com/sticker_wall"));
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);

        links[0].onClick(message);
        ActivitySingleWallPost single = started(main, ActivitySingleWallPost.class);
        await("the post with its comments", () -> texts(single).containsAll(List.of("Новый набор в клубе", "Уже скачала!")));

        links[1].onClick(message);
        ActivityWallView page = started(main, ActivityWallView.class);
        await("the community's wall", () -> texts(page).containsAll(List.of("Клуб стены", "Выбираем стикер недели")));
    }
}
