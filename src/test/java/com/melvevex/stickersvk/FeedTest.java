/*
 * Robolectric tests that drive the news feed, the drawer's feedback list, the comment screens it
 * opens and a community's discussions. Most tests seed or change lists in StubServers.store()
 * before they act. They then check two things: the adapters' own lists, and what the store
 * received. feedback() has to come before openComments, because openComments clicks a row on that
 * activity and takes the activity it started through FriendsTest.next. Comment texts are read from
 * AdapterComments.mList rather than from views, so rows that are off screen still count.
 */
package com.melvevex.stickersvk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterComments;
import com.melvevex.stickersvk.adapters.AdapterNewsFeed;
import com.melvevex.stickersvk.adapters.AdapterNewsfeedComments;
import com.melvevex.stickersvk.adapters.AdapterTopics;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.entities.NewsComments;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.melvevex.stickersvk.vk.entities.VKTopic;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.StubServers;
import stubserver.VkStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news feed and the feedback list from the drawer, the comment screens they open, and a community's discussions. */
public class FeedTest extends StubbedAppTest {

    /**
     * Builds "ownerId_postId" keys, so owner 103 and post 14114 give "103_14114". Adapter entries
     * that are not News are skipped, so the result holds only posts.
     */
    private static List<String> postIds(AdapterNewsFeed adapter) {
        List<String> ids = new ArrayList<>();
        for (Object x : adapter.list)
            if (x instanceof News) ids.add(((News) x).ownerId + "_" + ((News) x).postId);
        return ids;
    }

    /** The first object of a store list with the given values; a null value only asks for the key. */
    private static Map<String, Object> find(String list, Object... keyValues) {
        // Returns the first match in store order, or null when nothing matches. keyValues
        // alternates key and value, so it must have an even length.
        for (Map<String, Object> x : StubServers.store().list(list)) {
            boolean match = true;
            // Both sides go through String.valueOf, so an Integer 14001 in the test matches
            // whatever numeric type the store holds for 14001.
            for (int i = 0; i < keyValues.length; i += 2)
                match &= keyValues[i + 1] == null ? x.containsKey(keyValues[i]) : String.valueOf(keyValues[i + 1]).equals(String.valueOf(x.get(keyValues[i])));
            if (match) return x;
        }
        return null;
    }

    /** The last row of a list that shows text (a comment's row rather than a header that quotes it), or null. */
    private static View row(RecyclerView rv, String text) {
        // Only attached children are searched, so the row must be laid out. Walking from the last
        // child back lets a comment's own row win over an earlier header that quotes the same
        // text, and isShown drops hidden copies.
        for (int i = rv.getChildCount() - 1; i >= 0; i--) {
            View found = findText(rv.getChildAt(i), text);
            if (found != null && found.isShown()) return rv.getChildAt(i);
        }
        return null;
    }

    /** The feedback list from the drawer, once its items have loaded. */
    private static ActivityFragment feedback() throws Exception {
        // The feed items load asynchronously, so callers get the screen only once a known item
        // text is present.
        ActivityFragment screen = GroupsTest.fromDrawer(R.string.section_feedback);
        await("the feedback items", () -> texts(screen).contains("Мария делится новостями"));
        return screen;
    }

    /** Opens the comments of the feedback item whose text is given; returns the comment screen. */
    private static ActivityFragment openComments(ActivityFragment feedback, String text) {
        RecyclerView rv = view(feedback, R.id.rvFeed);
        // Scrolls one position per pass, for at most 30 passes. Each pass uses a wait whose
        // condition never holds, so it simply lets the full 50 pass for binding. If the text never
        // shows, row returns null at the click and the test fails there.
        for (int i = 0; i < 30 && row(rv, text) == null; i++) {
            rv.scrollToPosition(i);
            AppRunner.waitFor(() -> false, 50);
        }
        row(rv, text).performClick();
        // peekNextStartedActivity leaves the intent queued, so FriendsTest.next can still take it.
        await("the comment screen", () -> shadowOf(feedback).peekNextStartedActivity() != null);
        return FriendsTest.next(feedback, ActivityFragment.class);
    }

    /**
     * Collects each VKComment's bodyOriginal in adapter order and skips entries of other types,
     * such as a load-more item.
     */
    private static List<String> comments(Activity screen) {
        List<String> texts = new ArrayList<>();
        RecyclerView rv = view(screen, R.id.recViewComments);
        for (Object x : ((AdapterComments) rv.getAdapter()).mList)
            if (x instanceof VKComment) texts.add(((VKComment) x).bodyOriginal.toString());
        return texts;
    }

    /**
     * Seeds 14 posts from owner 103 with ids 14101 to 14114 and rising dates, so 14114 is the
     * newest of them and 14101 the oldest.
     */
    @Test
    public void theNewsFeedListsThePostsNewestFirstAndPagesOnAndAPostOpensItsPage() throws Exception {
        // more posts of a friend than the first page holds
        for (int i = 1; i <= 14; i++) {
            // A LinkedHashMap keeps the keys in insertion order as the store receives them.
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", 14100 + i);
            p.put("owner_id", 103);
            p.put("from_id", 103);
            p.put("date", 1699000000 + i);
            p.put("post_type", "post");
            p.put("text", "Запись Бориса " + i);
            StubServers.store().list("posts").add(p);
        }
        ActivityFragment feed = GroupsTest.fromDrawer(R.string.section_newsfeed);
        RecyclerView rv = view(feed, R.id.rvNewsFeed);
        AdapterNewsFeed adapter = (AdapterNewsFeed) rv.getAdapter();
        // A first page holds 10 posts, fewer than all the posts, so paging is needed.
        await("the first page", () -> postIds(adapter).size() == 10);
        // Newest first: the seeded 103_14114 lands eighth, after the seven older fixture posts
        // with later dates.
        assertEquals(List.of("-206_14003", "-205_14002", "102_14001", "102_5", "-215_4", "-215_3", "101_1", "103_14114"),
                postIds(adapter).subList(0, 8));
        // the last page ends the feed: scrolling on at its end loads nothing more
        for (int i = 0; i < 6 && (postIds(adapter).size() < 21 || i < 4); i++) {
            rv.smoothScrollToPosition(adapter.getItemCount() - 1);
            AppRunner.settle(feed, 1500, 10000);
        }
        List<String> ids = postIds(adapter);
        // Comparing the set's size to 21 rules out a page that was appended twice.
        assertEquals(21, new HashSet<>(ids).size());
        // The last of 21 is 103_14101, the oldest seeded post, which confirms the order holds
        // across pages.
        assertEquals(List.of(21, "103_14101"), List.of(ids.size(), ids.get(20)));

        // Position 2 is 102_14001, the friend's post, per the order asserted above.
        rv.scrollToPosition(2);
        await("the friend's post", () -> row(rv, "Мария делится новостями") != null);
        row(rv, "Мария делится новостями").performClick();
        ActivitySingleWallPost post = FriendsTest.next(feed, ActivitySingleWallPost.class);
        await("the post with its comment", () -> texts(post).containsAll(List.of("Мария делится новостями", "Отличные новости")));
        // the feed polls for new posts while it lives: it goes, so that it polls into no later test
        feed.getSupportFragmentManager().beginTransaction().remove(feed.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
    }

    @Test
    public void theFeedbackListShowsWhatTheUserCommentedOnAndAnItemOpensItsComments() throws Exception {
        // Signs in as 101 through GroupsTest.fromDrawer and waits for the items.
        ActivityFragment screen = feedback();
        List<String> types = new ArrayList<>();
        // Each entry becomes "type owner_post"; entries that are not NewsComments are skipped.
        for (Object x : ((AdapterNewsfeedComments) ((RecyclerView) view(screen, R.id.rvFeed)).getAdapter()).list)
            if (x instanceof NewsComments) types.add(((NewsComments) x).type + " " + ((NewsComments) x).ownerId + "_" + ((NewsComments) x).postId);
        // One item per commented object type, in the adapter's order.
        assertEquals(List.of("post 102_14001", "market -205_14001", "video -205_14001", "photo 102_14001", "topic -215_14002"), types);
        assertTrue(texts(screen).contains("Отличные новости"));

        // The photo item opens a comment screen with that photo's two comments, oldest first.
        ActivityFragment photo = openComments(screen, "Закат над морем");
        await("the photo's comments", () -> comments(photo).equals(List.of("Красивый закат!", "Спасибо!")));
    }

    @Test
    public void aCommentWrittenOnAPhotoAVideoAProductAndATopicReachesTheStoreAndShowsOnce() throws Exception {
        ActivityFragment screen = feedback();
        // Each row holds the feedback item's text, the type the store must record, and an existing
        // comment to wait for.
        String[][] items = {{"Закат над морем", "photo", "Красивый закат!"}, {"Урок за пять минут", "video", "Полезное видео"},
                {"Наклейки с котами", "market", "Есть в наличии?"}, {"Идеи для стикеров", "topic", "Хочу набор с котами"}};
        // The same feedback screen is reused; each openComments call takes the one activity that
        // its click started.
        for (String[] item : items) {
            ActivityFragment comments = openComments(screen, item[0]);
            await("the comments on " + item[0], () -> comments(comments).contains(item[2]));
            // The text differs per type, so find hits only this pass's comment.
            String text = "Новый комментарий: " + item[1];
            ((EditText) view(comments, R.id.etComment)).setText(text);
            view(comments, R.id.btnSendComment).performClick();
            await("the comment in the list", () -> comments(comments).contains(text));
            // Settling lets a second delivery of the same comment arrive before the count is
            // checked against 1.
            AppRunner.settle(comments, 1000, 5000);
            assertEquals(1, comments(comments).stream().filter(text::equals).count());
            Map<String, Object> stored = find("comments", "text", text);
            assertEquals(item[1], stored.get("type"));
            // VkStore.num turns the stored number into a long. 101 is the user fromDrawer signed
            // in.
            assertEquals(101L, VkStore.num(stored.get("from_id")));
        }
    }

    @Test
    public void theStickerPanelKeepsTheVideosCommentScreensTitleAndBackClosesItFirst() throws Exception {
        ActivityFragment comments = openComments(feedback(), "Урок за пять минут");
        // The video view appears only after the video loads; the title is read after that so it is
        // already final.
        await("the video", () -> comments.findViewById(R.id.id_video_item) != null);
        String title = String.valueOf(comments.getTitle());
        view(comments, R.id.btnShowStickerKeyboard).performClick();
        View panel = view(comments, R.id.layoutStickersFragments);
        await("the sticker panel", panel::isShown);
        // The settle gives any title change from the panel time to happen before the comparison.
        AppRunner.settle(comments, 500, 5000);
        assertEquals(title, String.valueOf(comments.getTitle()));
        // With the panel open, back must close the panel and leave the screen running.
        comments.onBackPressed();
        await("the panel to close", () -> !panel.isShown());
        assertFalse(comments.isFinishing());
    }

    @Test
    public void aPhotoAndAnImageAsAStickerSentToAProductsCommentsReachTheStore() throws Exception {
        // Granted before picking, since the image flow may ask for storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityFragment comments = openComments(feedback(), "Наклейки с котами");
        await("the comments", () -> comments(comments).contains("Есть в наличии?"));

        // The attachment menu's photo row leads to the image picker that pickImage answers.
        view(comments, R.id.btnShowAttachments).performClick();
        AccountsTest.clickRow(comments.getString(R.string.action_title_photo));
        pickImage(comments, "vk.com/doc/101_5001.png");
        // The percent label turns INVISIBLE when the upload finishes, and only then may the
        // comment be sent.
        await("the photo's upload", () -> comments.findViewById(R.id.tvPercentUpload).getVisibility() == View.INVISIBLE);
        view(comments, R.id.btnSendComment).performClick();
        // A null value in find only requires an attachments key on a market comment.
        await("the comment with the photo", () -> find("comments", "type", "market", "attachments", null) != null);

        view(comments, R.id.btnShowAttachments).performClick();
        AccountsTest.clickRow(comments.getString(R.string.menu_send_image_as_sticker));
        // The same image is picked again, this time to be sent as a sticker.
        pickImage(comments, "vk.com/doc/101_5001.png");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the user runs the product's community: the sticker asks on whose behalf it goes
        AccountsTest.clickRow(comments.getString(R.string.popup_reply_as_user));
        // The sticker is stored as a graffiti attachment on a market comment.
        await("the comment with the sticker", () -> StubServers.store().list("comments").stream().anyMatch(c -> "market".equals(c.get("type"))
                && String.valueOf(c.get("attachments")).contains("graffiti")));
        // Collects the first attachment's type and from_id of every market comment with
        // attachments, in store order.
        List<String> kinds = new ArrayList<>();
        for (Map<String, Object> c : StubServers.store().list("comments"))
            if ("market".equals(c.get("type")) && c.containsKey("attachments"))
                kinds.add(((Map<?, ?>) ((List<?>) c.get("attachments")).get(0)).get("type") + " " + c.get("from_id"));
        // Photo first, then graffiti, both from 101, because the user chose to reply as the user
        // rather than as the community.
        assertEquals(List.of("photo 101", "graffiti 101"), kinds);
    }

    /** Answers the comment with the given text on the comment screen, adding more to the field's "Name, ". */
    private static void reply(ActivityFragment screen, String comment, String more) {
        // The reply item puts a "Name, " prefix in the field; more is appended to it, so the sent
        // text is the prefix plus more.
        RecyclerView rv = view(screen, R.id.recViewComments);
        await("the comment " + comment, () -> comments(screen).contains(comment));
        // Scrolling to the end lays out the newest comments so row can find the one to answer.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        await("the comment's row", () -> row(rv, comment) != null);
        row(rv, comment).findViewById(R.id.btnPopup).performClick();
        // Chooses reply from the popup that btnPopup opened.
        AccountsTest.clickRow(screen.getString(R.string.popup_reply));
        ((EditText) view(screen, R.id.etComment)).append(more);
        view(screen, R.id.btnSendComment).performClick();
    }

    @Test
    public void aReplyAnswersTheCommentAndInATopicMentionsItsAuthor() throws Exception {
        ActivityFragment screen = feedback();
        reply(openComments(screen, "Закат над морем"), "Спасибо!", "пожалуйста");
        // "Мария, " comes from the reply prefix and "пожалуйста" from more.
        await("the reply", () -> find("comments", "text", "Мария, пожалуйста") != null);
        Map<String, Object> reply = find("comments", "text", "Мария, пожалуйста");
        // 14006 is the id of "Спасибо!", the comment answered, and 102 is its author.
        assertEquals(List.of(102L, 14006L), List.of(VkStore.num(reply.get("reply_to_user")), VkStore.num(reply.get("reply_to_comment"))));

        // A topic's reply prefix is a bracketed mention of the author rather than a plain name.
        reply(openComments(screen, "Идеи для стикеров"), "Предлагайте идеи здесь", "хочу совят");
        await("the topic's reply", () -> find("comments", "text", "[post14002|Ника], хочу совят", "type", "topic") != null);
    }

    @Test
    public void aLongCommentListShowsTheNewestCommentsAndLoadsTheRestOnce() throws Exception {
        // Two fixture comments plus 11 seeded ones make 13, listed oldest first.
        List<String> all = new ArrayList<>(List.of("Красивый закат!", "Спасибо!"));
        for (int i = 1; i <= 11; i++) {
            // Ids 14901 to 14911 with rising dates put the seeded comments after the fixture ones
            // on the same photo.
            Map<String, Object> c = new LinkedHashMap<>(Map.of("id", 14900 + i, "type", "photo", "owner_id", 102, "item_id", 14001,
                    "from_id", 102, "date", 1699530000 + i, "text", "Ещё снимок " + i));
            StubServers.store().list("comments").add(c);
            all.add("Ещё снимок " + i);
        }
        ActivityFragment comments = openComments(feedback(), "Закат над морем");
        // The first page shows 10 comments.
        await("the first page", () -> comments(comments).size() == 10);
        // Indices 3 to 12 are the newest ten, so the two fixture comments and "Ещё снимок 1" are
        // held back.
        assertEquals(all.subList(3, 13), comments(comments));

        RecyclerView rv = view(comments, R.id.recViewComments);
        // A position near the top brings the load-more button into view.
        rv.scrollToPosition(2);
        await("the load more button", () -> comments.findViewById(R.id.btnLoadMore) != null && comments.findViewById(R.id.btnLoadMore).isShown());
        comments.findViewById(R.id.btnLoadMore).performClick();
        // After at least 13 and a settle, an exact match with all 13 proves that the rest loaded
        // once, in order.
        await("the rest", () -> comments(comments).size() >= 13);
        AppRunner.settle(comments, 1000, 5000);
        assertEquals(all, comments(comments));
    }

    @Test
    public void anEmptyCommentIsNotSentAndAFailedSendKeepsTheTextAndSaysOnlyThatItFailed() throws Exception {
        ActivityFragment comments = openComments(feedback(), "Наклейки с котами");
        await("the comments", () -> comments(comments).contains("Есть в наличии?"));
        // The store count taken here is compared at the end, so it covers both sends.
        int stored = StubServers.store().list("comments").size();
        // An empty field only gives a toast and sends nothing.
        view(comments, R.id.btnSendComment).performClick();
        await("the toast", () -> comments.getString(R.string.toast_message_is_empty).equals(ShadowToast.getTextOfLatestToast()));

        // the product is gone meanwhile, so the send fails
        find("products", "id", 14001).put("deleted", true);
        // The product was marked deleted, so this send fails in the store.
        EditText input = view(comments, R.id.etComment);
        input.setText("Ещё продаёте?");
        view(comments, R.id.btnSendComment).performClick();
        // A failed send puts the typed text back into the field.
        await("the text back in the field", () -> "Ещё продаёте?".contentEquals(input.getText()));
        assertEquals(stored, StubServers.store().list("comments").size());
        // Only the failure toast shows, not the sent one.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка при отправке комментария!"));
        assertFalse(ShadowToast.showedToast(comments.getString(R.string.comments_was_sent)));
    }

    @Test
    public void aDeletedCommentComesBackWhenRestoredAndALikeOnACommentReachesTheStore() throws Exception {
        ActivityFragment comments = openComments(feedback(), "Закат над морем");
        RecyclerView rv = view(comments, R.id.recViewComments);
        await("the comments", () -> row(rv, "Красивый закат!") != null);
        // This is the store's live map, so the awaits below see the delete and the restore as they
        // happen.
        Map<String, Object> comment = find("comments", "id", 14005);

        row(rv, "Красивый закат!").findViewById(R.id.btnPopup).performClick();
        AccountsTest.clickRow(comments.getString(R.string.popup_msg_delete));
        // Deleting sets deleted to true, and the row then shows its deleted mark.
        await("the deletion", () -> Boolean.TRUE.equals(comment.get("deleted")));
        await("the deleted mark", () -> row(rv, "Красивый закат!").findViewById(R.id.tvCommentDeleted).isShown());

        row(rv, "Красивый закат!").findViewById(R.id.btnPopup).performClick();
        AccountsTest.clickRow(comments.getString(R.string.popup_msg_restore));
        // Restoring removes the key altogether, rather than setting it to false.
        await("the restore", () -> !comment.containsKey("deleted"));
        await("no deleted mark", () -> !row(rv, "Красивый закат!").findViewById(R.id.tvCommentDeleted).isShown());

        // Liking a photo's comment is stored with type photo_comment, the photo owner 102 and the
        // liker 101.
        row(rv, "Спасибо!").findViewById(R.id.layerLikes).performClick();
        await("the like", () -> find("likes", "item_id", 14006) != null);
        Map<String, Object> like = find("likes", "item_id", 14006);
        assertEquals(List.of("photo_comment", 102L, 101L), List.of(like.get("type"), like.get("owner_id"), like.get("user_id")));
        // The count label shows the new like.
        await("the count", () -> "1".contentEquals(((TextView) row(rv, "Спасибо!").findViewById(R.id.tvLikesCount)).getText()));
    }

    @Test
    public void aCommunitysDiscussionsListItsTopicsAndATopicOrItsLinkOpensItsComments() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        Activity main = AppRunner.launch().get();
        // Negative ids open communities, so -215 is the page titled "Клуб стены".
        ActivityWallView.startProfileActivity(main, "-215");
        ActivityWallView page = FriendsTest.next(main, ActivityWallView.class);
        ActivityFragment discussions = FriendsTest.openFromMenu(page, "Клуб стены", R.string.title_discussions, ActivityFragment.class);
        RecyclerView rv = view(discussions, R.id.rvDiscussions);
        AdapterTopics adapter = (AdapterTopics) rv.getAdapter();
        // The topics load asynchronously after the screen opens.
        await("the topics", () -> !adapter.isEmpty());
        List<String> titles = new ArrayList<>();
        for (VKTopic t : adapter.getList()) titles.add(t.title);
        // the pinned topic first, then the latest updated
        assertEquals(List.of("Правила клуба", "Обмен наборами", "Идеи для стикеров"), titles);

        await("the rows", () -> row(rv, "Идеи для стикеров") != null);
        row(rv, "Идеи для стикеров").performClick();
        ActivityFragment topic = FriendsTest.next(discussions, ActivityFragment.class);
        await("the topic's comments", () -> comments(topic).equals(List.of("Предлагайте идеи здесь", "Хочу набор с котами")));
        assertTrue(texts(topic).contains("Идеи для стикеров"));

        // A TextView on main makes the span's click start its activity from main.
        TextView message = new TextView(main);
        // parseLinks turns the topic link into a ClickableSpan, and the first span is clicked.
        message.setText(LinkParser.parseLinks("Обсуждаем тут: https://vk.com/topic-215_14003"));
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        await("the topic to load", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityFragment linked = FriendsTest.next(main, ActivityFragment.class);
        // The linked topic, 14003, holds one comment.
        await("the linked topic's comments", () -> comments(linked).equals(List.of("Меняю круги на треугольники")));
    }
}
