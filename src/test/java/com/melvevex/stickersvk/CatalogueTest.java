/*
 * Robolectric tests that start MainActivity through AppRunner and check the sticker-set catalogue
 * against files that web(...) points to. launchCatalogue fills the controller, main and adapter
 * fields, and each test drives the category drawer, the search field, the new-sets check task or
 * scrolling from there. Some tests rewrite the served JSON before a launch or a check, so the next
 * sync sees the changed data. Values saved in Sets carry over between launches within one test,
 * which the badge and pinned-set tests depend on.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.adapters.AdapterStickerSets;
import com.melvevex.stickersvk.services.TaskCheckNewItems;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: MainActivity from the launcher intent with its catalogue section, categories, search and new-sets badge. */
public class CatalogueTest extends StubbedAppTest {
    /**
     * Tests compare against this list with equals, so it also fixes the order the adapter must
     * show after a sync.
     */
    private static final List<String> ALL = Arrays.asList("Orange suns", "Green leaves", "Blue squares", "Happy circles");

    private ActivityController<Activity> controller;
    private Activity main;
    private AdapterStickerSets adapter;

    /**
     * Must run before any test reads main or adapter; it waits for exactly four titles and then
     * lets pending work settle.
     */
    private void launchCatalogue() throws Exception {
        controller = AppRunner.launch();
        main = controller.get();
        assertTrue(main instanceof MainActivity);
        adapter = (AdapterStickerSets) ((RecyclerView) view(main, R.id.lvStickerSets)).getAdapter();
        // The condition needs exactly four titles, so a served file with more sets would never
        // satisfy it.
        await("the synced sets", () -> setTitles(adapter).size() == 4);
        AppRunner.settle(main, 1500, 15000);
    }

    @Test
    public void catalogueListsTheServersSetsAfterSync() throws Exception {
        launchCatalogue();
        assertEquals(ALL, setTitles(adapter));
        assertTrue(texts(main).containsAll(Arrays.asList("Orange suns", "Green leaves")));
    }

    @Test
    public void categoryDrawerShowsOnlyThatCategorysSets() throws Exception {
        launchCatalogue();
        ((MainActivity) main).openCategoriesDrawer();
        // Drawer items appear asynchronously, so the test waits for the "Nature" text before
        // clicking it.
        await("the categories", () -> findText(((MainActivity) main).slider2, "Nature") != null);
        clickDrawerItem(((MainActivity) main).slider2, "Nature");
        // Nature holds the first two sets of ALL, so the filtered list keeps their order.
        await("the nature sets", () -> setTitles(adapter).equals(Arrays.asList("Orange suns", "Green leaves")));
        assertEquals("Nature", main.getTitle().toString());

        // Its "close category" entry brings all the sets back.
        clickDrawerItem(((MainActivity) main).slider2, main.getString(R.string.drawer_item_close_category));
        await("all sets again", () -> setTitles(adapter).equals(ALL));
    }

    @Test
    public void searchFindsASetByTitleAndSaysWhenNothingMatches() throws Exception {
        launchCatalogue();
        view(main, R.id.imageButtonSearch).performClick();
        EditText search = view(main, R.id.etSearchText);
        search.setText("squares");
        await("the found set", () -> setTitles(adapter).equals(Arrays.asList("Blue squares")));

        // A rebuilt screen, as after a rotation, opens the search again with its text and go button.
        main = controller.recreate().get();
        adapter = (AdapterStickerSets) ((RecyclerView) view(main, R.id.lvStickerSets)).getAdapter();
        await("the found set again", () -> setTitles(adapter).equals(Arrays.asList("Blue squares")));
        search = view(main, R.id.etSearchText);
        assertEquals("squares", search.getText().toString());
        assertEquals(View.VISIBLE, view(main, R.id.imageButtonGoSearch).getVisibility());

        search.setText("nosuchword");
        TextView status = view(main, R.id.tvTextStatus);
        // Both conditions are checked because the status view can turn visible after the list has
        // already emptied.
        await("the empty-list text", () -> setTitles(adapter).isEmpty() && status.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.text_not_found), status.getText().toString());
    }

    /**
     * Runs the new-items check with empty callbacks; the assertions that follow a call read its
     * result from Sets or from a new launch right away.
     */
    private void check() {
        new TaskCheckNewItems(main) {
            @Override
            public void onLoadFail() {
            }

            @Override
            public void onJobFinished() {
            }
        }.startTask();
    }

    @Test
    public void newSetsBadgeShowsOnlyTheSetsNewSinceTheLastCheck() throws Exception {
        launchCatalogue();
        BottomNavigationView navigation = view(main, R.id.navigation);
        assertNull(navigation.getBadge(R.id.navigation_stickers));

        // The first check on a fresh install only notes the server's last set.
        check();
        // A fresh launch reads the saved badge state, so this checks what the app stored rather
        // than the earlier screen.
        BottomNavigationView next = view(AppRunner.launch().get(), R.id.navigation);
        assertNull(next.getBadge(R.id.navigation_stickers));

        // The server gets two more sets after that check.
        String sets = new String(Files.readAllBytes(web("stickers-data.example/vkstickers/stickers.json")));
        // The file is one JSON object keyed by index. Cutting at its last '}' and appending two
        // entries that end in "}}}" closes the vk object, the entry and the outer object.
        sets = sets.substring(0, sets.lastIndexOf('}'))
                + ", \"5\": {\"type\": \"vk\", \"index\": 5, \"id\": \"vk_five\", \"count\": 1, \"title\": \"Five\", "
                + "\"thumb\": \"\", \"tags\": \"five\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}"
                + ", \"6\": {\"type\": \"vk\", \"index\": 6, \"id\": \"vk_six\", \"count\": 1, \"title\": \"Six\", "
                + "\"thumb\": \"\", \"tags\": \"six\", \"category\": \"nature\", \"vk\": {\"range\": \"9051\"}}}";
        Files.write(web("stickers-data.example/vkstickers/stickers.json"), sets.getBytes());
        check();
        // The check counts sets added after the last set noted by the first check, so two added
        // sets give 2.
        assertEquals(2, Sets.getInteger("badge_new_count", 0));

        Activity again = AppRunner.launch().get();
        BottomNavigationView nav = view(again, R.id.navigation);
        assertEquals(2, nav.getBadge(R.id.navigation_stickers).getNumber());
    }

    @Test
    public void scrollingTheCatalogueWithPinnedSetsListsEverySetOnce() throws Exception {
        // More sets than the first page holds (50); the announcement pins two of them.
        StringBuilder more = new StringBuilder();
        // Indexes 5 to 60 add 56 sets to the stock four, 60 in all.
        for (int i = 5; i <= 60; i++)
            more.append(", \"").append(i).append("\": {\"type\": \"vk\", \"index\": ").append(i)
                    .append(", \"id\": \"vk_set_").append(i).append("\", \"count\": 1, \"title\": \"Set ").append(i)
                    .append("\", \"thumb\": \"\", \"tags\": \"set\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}");
        String sets = new String(Files.readAllBytes(web("stickers-data.example/vkstickers/stickers.json")));
        Files.write(web("stickers-data.example/vkstickers/stickers.json"),
                (sets.substring(0, sets.lastIndexOf('}')) + more + "}").getBytes());
        String announce = new String(Files.readAllBytes(web("announce-db.example/data/vkstickers/extra_announce.json")));
        Files.write(web("announce-db.example/data/vkstickers/extra_announce.json"),
                announce.replace("\"pin_ids\": \"\"", "\"pin_ids\": \"vk_set_10,vk_set_20\"").getBytes());

        // The first start syncs the sets and takes the pinned ones; the next start lists them.
        Activity first = AppRunner.launch().get();
        AdapterStickerSets firstList = (AdapterStickerSets) ((RecyclerView) view(first, R.id.lvStickerSets)).getAdapter();
        // The test waits for at least 50 titles because the first page holds 50 sets.
        await("the sync and the announcement", () -> setTitles(firstList).size() >= 50
                && "vk_set_10,vk_set_20".equals(Sets.getString("tag_pinned_sets", "")));
        AppRunner.settle(first, 1500, 15000);
        main = AppRunner.launch().get();
        RecyclerView list = view(main, R.id.lvStickerSets);
        adapter = (AdapterStickerSets) list.getAdapter();
        // 52 is the first page of 50 plus the two pinned sets. The next line shows the pinned sets
        // first and then Set 60, the highest index.
        await("the first page with the pinned sets", () -> setTitles(adapter).size() == 52);
        assertEquals(Arrays.asList("Set 10", "Set 20", "Set 60"), setTitles(adapter).subList(0, 3));
        AppRunner.settle(main, 1500, 15000);
        // At most five scroll rounds, stopping once 60 titles are listed; each smooth scroll to
        // the last item gives the list a chance to load the next page.
        for (int i = 0; i < 5 && setTitles(adapter).size() < 60; i++) {
            list.smoothScrollToPosition(adapter.getItemCount() - 1);
            AppRunner.settle(main, 1500, 10000);
        }
        List<String> titles = setTitles(adapter);
        assertEquals(60, titles.size());
        // 60 distinct titles out of 60 means the pinned sets are not listed a second time when
        // their normal page loads.
        assertEquals(60, new java.util.HashSet<>(titles).size());
    }

    /**
     * Climbs from the matching text view to the row that is a direct child of the RecyclerView and
     * clicks that row. Callers first wait for the text, because findText returning null would make
     * the loop fail.
     */
    private static void clickDrawerItem(View slider, String name) {
        View item = findText(slider, name);
        while (!(item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        item.performClick();
    }
}
