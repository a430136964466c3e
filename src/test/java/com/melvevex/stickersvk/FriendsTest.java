/*
 * Robolectric tests of the friends lists: the main screen's friends section, the share picker's
 * friends page, and a person's friends and followers. The static helpers here are shared with
 * FeedTest and GroupsTest. next takes the next intent that an activity started and builds that
 * activity. openFromMenu waits for a page's title, then selects a menu item and returns the
 * activity it started. names reads the adapter's list, while row and clickRow work only on rows
 * that are laid out. Each test signs in as user 101 first.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivitySelectDialogForSend;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterFriends;
import com.melvevex.stickersvk.vk.entities.VKUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The friends section of MainActivity, the friends page of the send picker, and a person's friends and followers. */
public class FriendsTest extends StubbedAppTest {

    /** The names that a FragmentFriends list holds. */
    static List<String> names(ListView list) {
        // Returns adapter entries, so off-screen names count too.
        List<String> names = new ArrayList<>();
        Object adapter = list.getAdapter();
        // A list with headers or footers returns a wrapper from getAdapter, so the AdapterFriends
        // is unwrapped first.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        for (VKUser u : ((AdapterFriends) adapter).list)
            names.add(u.getName());
        return names;
    }

    /** The shown row of a list whose name is name, or null. */
    static View row(ListView list, String name) {
        // Looks only at attached children and needs an exact match of the tvUserName text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvUserName);
            if (tv != null && name.contentEquals(tv.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Waits for the row, then clicks it as a tap would, firing the list's item-click listener with
     * the real position and id.
     */
    static void clickRow(ListView list, String name) {
        await("the row " + name, () -> row(list, name) != null);
        View item = row(list, name);
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** The activity that activity has just started, created and shown. */
    static <T extends Activity> T next(Activity activity, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call yields the
        // activity started after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The activity is built from the same intent, so its extras arrive, and setup runs it up
        // to visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Chooses the item of a page's options menu, once the page's header has loaded. */
    static <T extends Activity> T openFromMenu(ActivityWallView page, String title, int item, Class<T> cls) {
        // The title matches once the page header has loaded, so the options chosen below belong to
        // that page.
        await("the page of " + title, () -> title.contentEquals(page.getTitle()));
        // A fresh menu is filled through onCreateOptionsMenu, and item is looked up in it by id.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onOptionsItemSelected(menu.findItem(item));
        return next(page, cls);
    }

    /**
     * Opens the friends tab of MainActivity as user 101 and waits for all 5 friends.
     */
    static ListView friendsSection() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        MainActivity main = (MainActivity) AppRunner.launch().get();
        main.findViewById(R.id.navigation_friends).performClick();
        // The list view appears only after the tab switches, so it is checked for null before its
        // count is read.
        await("the friends", () -> view(main, R.id.lvFriends) != null && ((ListView) view(main, R.id.lvFriends)).getCount() == 5);
        return view(main, R.id.lvFriends);
    }

    @Test
    public void theFriendsSectionListsTheFriendsWithTheirOnlineState() throws Exception {
        ListView list = friendsSection();
        assertEquals(List.of("Мария Друг", "Борис Приятель", "Вера Онлайнова", "Глеб Сетевой", "Дарья Молчанова"), names(list));
        await("the rows", () -> row(list, "Глеб Сетевой") != null);
        for (String name : List.of("Вера Онлайнова", "Глеб Сетевой")) {
            // An online friend shows the online icon and hides the last-seen text.
            assertEquals(name, View.VISIBLE, row(list, name).findViewById(R.id.ivOnlineStatus).getVisibility());
            assertEquals(name, View.INVISIBLE, row(list, name).findViewById(R.id.tvLastSeen).getVisibility());
        }
        View offline = row(list, "Мария Друг");
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.ivOnlineStatus).getVisibility());
        // An offline friend shows the female last-seen label, a space, then the formatted
        // timestamp.
        assertEquals(list.getContext().getString(R.string.text_last_seen_female) + " " + CommonUtils.formatUserLastSeen(1699990000),
                ((TextView) offline.findViewById(R.id.tvLastSeen)).getText().toString());
    }

    @Test
    public void aSearchNarrowsTheFriendsAndAWordThatMatchesNobodyEmptiesTheList() throws Exception {
        ListView list = friendsSection();
        Activity main = (Activity) list.getContext();
        view(main, R.id.imageButtonSearch).performClick();
        EditText search = view(main, R.id.etSearchText);
        // "ве" matches only "Вера Онлайнова".
        search.setText("ве");
        await("the found friend", () -> names(list).equals(List.of("Вера Онлайнова")));

        search.setText("nosuchword");
        await("the empty list", () -> names(list).isEmpty());

        // Pressing the search button again closes the search and brings back all 5.
        view(main, R.id.imageButtonSearch).performClick();
        await("the whole list again", () -> names(list).size() == 5);
    }

    @Test
    public void tappingAFriendOpensTheChatWithThatFriend() throws Exception {
        ListView list = friendsSection();
        clickRow(list, "Глеб Сетевой");
        Intent chat = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), chat.getComponent().getClassName());
        // The chat gets the friend's user id as a string extra.
        assertEquals("111", chat.getStringExtra("id"));
    }

    @Test
    public void theSendPickersFriendsPageSearchesAndAsksBeforeSendingToTheChosenFriend() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // A share intent needs a real file, so the image is copied into data.
        Path image = Files.copy(web("vk.com/doc/101_5001.png"), data.resolve("shared.png"));
        ActivitySelectDialogForSend picker = Robolectric.buildActivity(ActivitySelectDialogForSend.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.toFile())))
                .setup().get();
        // The dialogs page's custom action bar is kept, so a change of bar shows when the friends
        // page takes over.
        View dialogsBar = picker.getSupportActionBar().getCustomView();
        ((ViewPager) view(picker, R.id.pager)).setCurrentItem(1);
        await("the friends", () -> view(picker, R.id.lvFriends) != null && names(view(picker, R.id.lvFriends)).size() == 5);
        ListView list = view(picker, R.id.lvFriends);

        // the selected page puts its own search bar in the action bar
        await("the friends' search bar", () -> picker.getSupportActionBar().getCustomView() != dialogsBar);
        // The friends page's own bar holds the search button and field.
        View bar = picker.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.imageButtonSearch).performClick();
        ((EditText) bar.findViewById(R.id.etSearchText)).setText("мол");
        // the typing pause passes on the real clock, which the search bar reads, before the looper runs on: a running
        // animation (such as the pager's page change) moves the looper's clock on by itself, and the pause would seem too short
        Thread.sleep(600);
        // The assert after the wait makes a timeout fail with the actual names.
        AppRunner.waitFor(() -> names(list).equals(List.of("Дарья Молчанова")), 20000);
        assertEquals(List.of("Дарья Молчанова"), names(list));
        clickRow(list, "Дарья Молчанова");
        // Choosing a friend in the picker asks for confirmation before sending, naming the friend.
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(picker.getString(R.string.confirm_send_sticker_to_user, "Дарья Молчанова"), question.getText().toString());
    }

    @Test
    public void aPersonsFriendsAndFollowersOpenFromThePersonsPage() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        MainActivity main = (MainActivity) AppRunner.launch().get();
        // The profile menu's own-wall row opens the signed-in user's page, titled with that user's
        // name.
        view(main, R.id.imgBtnProfileMenu).performClick();
        AccountsTest.clickRow(main.getString(R.string.menupopup_open_my_wall));
        ActivityWallView own = next(main, ActivityWallView.class);

        ActivityFragment friends = openFromMenu(own, "Алекс Тестов", R.string.section_friends, ActivityFragment.class);
        ListView list = view(friends, R.id.lvFriends);
        await("the user's friends", () -> names(list).size() == 5);
        // Tapping a friend opens that friend's page.
        clickRow(list, "Мария Друг");

        ActivityWallView page = next(friends, ActivityWallView.class);
        ActivityFragment followers = openFromMenu(page, "Мария Друг", R.string.title_followers, ActivityFragment.class);
        ListView followersList = view(followers, R.id.lvFriends);
        await("her followers", () -> names(followersList).equals(List.of("Егор Подписчиков", "Жанна Читательница")));
        // a followers list has no search
        assertNull(view(followers, R.id.imageButtonSearch));

        // The same page opens a second menu item; next takes its newly started activity.
        ActivityFragment herFriends = openFromMenu(page, "Мария Друг", R.string.section_friends, ActivityFragment.class);
        ListView herList = view(herFriends, R.id.lvFriends);
        await("her friends", () -> names(herList).equals(List.of("Алекс Тестов", "Захар Участников")));
    }
}
