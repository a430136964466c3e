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

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: MainActivity from the launcher intent with its catalogue section, categories, search and new-sets badge. */
public class CatalogueTest extends StubbedAppTest {
    private static final List<String> ALL = Arrays.asList("Orange suns", "Green leaves", "Blue squares", "Happy circles");

    private Activity main;
    private AdapterStickerSets adapter;

    private void launchCatalogue() throws Exception {
        main = AppRunner.launch().get();
        assertTrue(main instanceof MainActivity);
        adapter = (AdapterStickerSets) ((RecyclerView) view(main, R.id.lvStickerSets)).getAdapter();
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
        await("the categories", () -> findText(((MainActivity) main).slider2, "Nature") != null);
        clickDrawerItem(((MainActivity) main).slider2, "Nature");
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

        search.setText("nosuchword");
        TextView status = view(main, R.id.tvTextStatus);
        await("the empty-list text", () -> setTitles(adapter).isEmpty() && status.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.text_not_found), status.getText().toString());
    }

    @Test
    public void newSetsBadgeShowsTheCountTheCheckWrote() throws Exception {
        launchCatalogue();
        BottomNavigationView navigation = view(main, R.id.navigation);
        assertNull(navigation.getBadge(R.id.navigation_stickers));

        // The server gets two more sets after the last check, which saw set 4.
        Sets.set("autochecker.last_id", 4);
        String sets = new String(Files.readAllBytes(web("stickers-data.example/vkstickers/stickers.json")));
        sets = sets.substring(0, sets.lastIndexOf('}'))
                + ", \"5\": {\"type\": \"vk\", \"index\": 5, \"id\": \"vk_five\", \"count\": 1, \"title\": \"Five\", "
                + "\"thumb\": \"\", \"tags\": \"five\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}"
                + ", \"6\": {\"type\": \"vk\", \"index\": 6, \"id\": \"vk_six\", \"count\": 1, \"title\": \"Six\", "
                + "\"thumb\": \"\", \"tags\": \"six\", \"category\": \"nature\", \"vk\": {\"range\": \"9051\"}}}";
        Files.write(web("stickers-data.example/vkstickers/stickers.json"), sets.getBytes());
        new TaskCheckNewItems(main) {
            @Override
            public void onLoadFail() {
            }

            @Override
            public void onJobFinished() {
            }
        }.startTask();
        assertEquals(2, Sets.getInteger("badge_new_count", 0));

        Activity again = AppRunner.launch().get();
        BottomNavigationView nav = view(again, R.id.navigation);
        assertEquals(2, nav.getBadge(R.id.navigation_stickers).getNumber());
    }

    private static void clickDrawerItem(View slider, String name) {
        View item = findText(slider, name);
        while (!(item.getParent() instanceof RecyclerView))
            item = (View) item.getParent();
        item.performClick();
    }
}
