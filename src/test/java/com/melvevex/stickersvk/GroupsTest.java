/*
 * Robolectric tests of the communities screens from the drawer: the user's communities, the ones
 * the user runs, and a community's member list. fromDrawer signs in as user 101, launches the main
 * screen, clicks a drawer item and returns the ActivityFragment it started; FeedTest uses it too.
 * Community names are read from AdapterGroups.getList, while row and click need the row laid out.
 * Taps are checked through the intents they start, or through toasts.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterGroups;
import com.melvevex.stickersvk.vk.entities.VKGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The communities screen from the drawer (the user's, and those the user runs), and a community's members. */
public class GroupsTest extends StubbedAppTest {

    /** Signs in, then opens the drawer item named by item; returns the screen it starts. */
    static ActivityFragment fromDrawer(int item) throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        MainActivity main = (MainActivity) AppRunner.launch().get();
        // The groups item's text is used to find the drawer, climbing parents until the
        // RecyclerView holding it.
        View first = findText(main.getWindow().getDecorView(), main.getString(R.string.section_groups));
        while (!(first.getParent() instanceof RecyclerView)) first = (View) first.getParent();
        RecyclerView drawer = (RecyclerView) first.getParent();
        // Scrolling to the end binds the later items that the wanted item may be among.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        await("the drawer item", () -> findText(drawer, main.getString(item)) != null);
        // The text view is climbed to the drawer's direct child, whose click opens the item.
        View row = findText(drawer, main.getString(item));
        while (row.getParent() != drawer) row = (View) row.getParent();
        row.performClick();
        return FriendsTest.next(main, ActivityFragment.class);
    }

    private static RecyclerView groups(Activity screen) {
        return view(screen, R.id.rvGroups);
    }

    /**
     * Read from the adapter, so off-screen communities count too.
     */
    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (VKGroup g : ((AdapterGroups) rv.getAdapter()).getList()) names.add(g.name);
        return names;
    }

    /**
     * Returns the drawer-level row that holds the text, or null when the text is not shown.
     */
    private static View row(RecyclerView rv, String name) {
        View text = findText(rv, name);
        while (text != null && text.getParent() != rv) text = (View) text.getParent();
        return text;
    }

    /**
     * Waits for the row to be laid out before clicking it.
     */
    private static void click(RecyclerView rv, String name) {
        await("the row " + name, () -> row(rv, name) != null);
        row(rv, name).performClick();
    }

    @Test
    public void theCommunitiesScreenListsTheUsersCommunitiesAndATapOpensTheCommunitysPage() throws Exception {
        ActivityFragment screen = fromDrawer(R.string.section_groups);
        RecyclerView rv = groups(screen);
        await("the communities", () -> !names(rv).isEmpty());
        assertEquals(List.of("Клуб рисовальщиков", "Новости стикеров", "Встреча художников", "Модераторская", "Клуб стены"), names(rv));
        await("the rows", () -> row(rv, "Клуб рисовальщиков") != null);
        String members = ((TextView) row(rv, "Клуб рисовальщиков").findViewById(R.id.tvMembersCount)).getText().toString();
        // The member count label starts with the number, here 4.
        assertTrue(members, members.startsWith("4 "));

        click(rv, "Новости стикеров");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityWallView.class.getName(), page.getComponent().getClassName());
        // The community page gets the negative community id.
        assertEquals("-206", page.getStringExtra("id"));
    }

    @Test
    public void aSearchFindsTheUsersCommunitiesByNameAndSaysWhenNothingMatches() throws Exception {
        ActivityFragment screen = fromDrawer(R.string.section_groups);
        RecyclerView rv = groups(screen);
        await("the communities", () -> names(rv).size() == 5);
        // Settling first keeps a late initial load from overwriting the search result.
        AppRunner.settle(screen, 1000, 10000);
        view(screen, R.id.imageButtonSearch).performClick();
        EditText search = view(screen, R.id.etSearchText);
        // "Кулинарный клуб" matches too, but the user is not in it
        search.setText("клуб");
        // A fixed wait with a long limit gives the search pause time to pass, and the assert after
        // it reports a mismatch.
        AppRunner.waitFor(() -> names(rv).equals(List.of("Клуб рисовальщиков", "Клуб стены")), 20000);
        assertEquals(List.of("Клуб рисовальщиков", "Клуб стены"), names(rv));

        search.setText("nosuchword");
        TextView status = view(screen, R.id.tvTextStatus);
        // An empty result shows the status text, which reads "not found".
        await("the empty-list text", () -> names(rv).isEmpty() && status.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.text_not_found), status.getText().toString());
    }

    @Test
    public void theAdminListHoldsOnlyTheCommunitiesTheUserRunsAndOpensTheirMessages() throws Exception {
        ActivityFragment screen = fromDrawer(R.string.section_group_messages);
        RecyclerView rv = groups(screen);
        await("the communities", () -> !names(rv).isEmpty());
        // a moderator (level 1) does not run the community
        assertEquals(List.of("Клуб рисовальщиков", "Новости стикеров"), names(rv));

        click(rv, "Новости стикеров");
        // Messages are turned off in this community, so its tap only shows a toast.
        await("the messages-off toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Сообщения сообщества выключены"));
        click(rv, "Клуб рисовальщиков");
        Intent dialogs = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityFragment.FragmentType.ADMIN_CONVERSATIONS, dialogs.getSerializableExtra("type"));
        // The conversations screen gets the positive group id as a string.
        assertEquals("205", dialogs.getStringExtra("group_id"));
    }

    @Test
    public void aCommunitysMembersOpenFromItsPageAndNarrowToFriendsOrASearch() throws Exception {
        ActivityFragment screen = fromDrawer(R.string.section_groups);
        click(groups(screen), "Клуб рисовальщиков");
        ActivityWallView page = FriendsTest.next(screen, ActivityWallView.class);
        ActivityFragment members = FriendsTest.openFromMenu(page, "Клуб рисовальщиков", R.string.title_group_members, ActivityFragment.class);
        // The members screen reuses the friends list view.
        ListView list = view(members, R.id.lvFriends);
        await("the members", () -> FriendsTest.names(list).equals(
                List.of("Алекс Тестов", "Мария Друг", "Вера Онлайнова", "Захар Участников")));

        // Only members who are also the user's friends stay.
        view(members, R.id.check_only_friends).performClick();
        await("the members who are friends", () -> FriendsTest.names(list).equals(List.of("Мария Друг", "Вера Онлайнова")));
        // Settling lets the filter finish before the search narrows the list further.
        AppRunner.settle(members, 1000, 10000);

        view(members, R.id.imageButtonSearch).performClick();
        ((EditText) view(members, R.id.etSearchText)).setText("зах");
        // "зах" leaves only "Захар Участников".
        await("the found member", () -> FriendsTest.names(list).equals(List.of("Захар Участников")));
    }
}
