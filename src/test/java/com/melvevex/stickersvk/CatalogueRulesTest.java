/*
 * Tests of the catalogue's sync and queries. The tests edit the stub stickers.json and related
 * files, run Firebase's sync directly on the test thread or on a thread of their own, then read
 * the result through DBHelper. Settings from Sets switch the adult filter on and reset sync stamps
 * between passes.
 */
package com.melvevex.stickersvk;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Promo;
import com.melvevex.stickersvk.entities.StickerSet;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the catalogue: what a sync keeps, deletes and filters, the pinned alert and the promos. */
public class CatalogueRulesTest extends StubbedAppTest {
    private static final String SETS = "stickers-data.example/vkstickers/stickers.json";

    private static List<String> ids(List<StickerSet> sets) {
        List<String> ids = new ArrayList<>();
        for (StickerSet set : sets)
            ids.add(set.set_id);
        return ids;
    }

    private static List<String> catalogue(String category, String query) {
        // Asks for up to 50 sets from offset 0; null for both category and query lists every set.
        return ids(DBHelper.getInstance().getStickers(0, 50, category, query, false));
    }

    private void addSet(String json) throws Exception {
        String sets = new String(Files.readAllBytes(web(SETS)));
        // Splices the new entries in before the last closing brace, so json must be bare "key":
        // value pairs of the top-level object, without braces of its own.
        Files.write(web(SETS), (sets.substring(0, sets.lastIndexOf('}')) + ", " + json + "}").getBytes());
    }

    @Test
    public void syncKeepsServerSetsSkipsDeletedOnesAndAppliesDeletions() throws Exception {
        // Entry 5 is marked deleted: it raises the last sync id to 5 but adds no set, so 4 sets
        // remain.
        addSet("\"5\": {\"index\": 5, \"deleted\": true}");
        new Firebase().sync().syncStickers(true);
        assertEquals(5, DBHelper.getInstance().getLastSyncId());
        assertEquals(4, catalogue(null, null).size());

        // The server lists set 2 as deleted: the next sync removes it.
        Files.write(web("stickers-data.example/vkstickers/deleted_ids.json"),
                "{\"1\": {\"index\": 1, \"sid\": 2}}".getBytes());
        // Clears the stored setting so the second sync does not skip the list check it controls.
        Sets.removeSetting("ts_list_checking");
        new Firebase().syncStickers(false);
        assertTrue(!catalogue(null, null).contains("vk_blue_squares"));
        assertEquals(3, catalogue(null, null).size());
    }

    @Test
    public void syncPagesPastAFullPageOfDeletedSets() throws Exception {
        StringBuilder deleted = new StringBuilder();
        // Indices 5 to 124 make 120 deleted entries ahead of set 125, the only one that should
        // appear.
        for (int i = 5; i < 125; i++)
            deleted.append("\"").append(i).append("\": {\"index\": ").append(i).append(", \"deleted\": true}, ");
        addSet(deleted + "\"125\": {\"type\": \"vk\", \"index\": 125, \"id\": \"vk_late\", \"count\": 1,"
                + " \"title\": \"Late\", \"thumb\": \"\", \"tags\": \"late\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}");
        Thread sync = new Thread(() -> new Firebase().sync().syncStickers(true));
        sync.start();
        // join waits at most 20 s; a thread still alive afterwards means the sync is looping.
        sync.join(20000);
        assertTrue("the sync keeps fetching the same page", !sync.isAlive());
        assertTrue(catalogue(null, null).contains("vk_late"));
    }

    @Test
    public void catalogueFiltersByCategoryTypeSearchAndAdultTags() throws Exception {
        addSet("\"5\": {\"type\": \"vk\", \"index\": 5, \"id\": \"vk_grown_up\", \"count\": 1, \"title\": \"Grown-up\","
                + " \"thumb\": \"\", \"tags\": \"mature\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}");
        new Firebase().sync().syncStickers(true);

        // The expected lists are ordered, so this also checks the order the query returns.
        assertEquals(List.of("vk_orange_suns", "vk_green_leaves"), catalogue("nature", null));
        assertEquals(4, catalogue("vk", null).size());
        assertEquals(List.of("vk_blue_squares"), catalogue(null, "squares"));
        // Set 5 carries the tag "mature" and stays hidden until setting.adult.enabled is true.
        assertEquals(List.of(), catalogue(null, "grown"));

        Sets.set("setting.adult.enabled", true);
        assertEquals(List.of("vk_grown_up"), catalogue(null, "grown"));
    }

    @Test
    public void pinnedAlertShowsAnEnabledMessageUnlessThisVersionIsIgnored() throws Exception {
        Path alert = web("stickers-data.example/vkstickers/new_alert_msg/v3.json");
        // The alert's version lives in v3/v.json next to the message file v3.json.
        Files.createDirectories(alert.getParent().resolve("v3"));
        Files.write(alert.getParent().resolve("v3/v.json"), "1".getBytes());
        Files.write(alert, "{\"enabled\": true, \"ignore_for\": [70], \"title\": \"Hello\", \"msg\": \"Text\"}".getBytes());
        assertEquals("Hello", new Firebase().getAlertMsg().readString("title", ""));

        // Clears the alert the app kept, so the next getAlertMsg reads the files again, now with
        // version 2.
        CommonUtils.resetAlertMsg();
        Files.write(alert.getParent().resolve("v3/v.json"), "2".getBytes());
        Files.write(alert, "{\"enabled\": true, \"ignore_for\": [81], \"title\": \"Hello\"}".getBytes());
        // ignore_for now lists 81, this app's version, so no alert is returned even though it is
        // enabled.
        assertNull(new Firebase().getAlertMsg());
    }

    @Test
    public void promoSyncKeepsOnlyEnabledPromos() {
        new Firebase().sync();
        List<Promo> promos = DBHelper.getInstance().getPromo();
        // Of the stub's promos only one is enabled, and it is the one stored.
        assertEquals(1, promos.size());
        assertEquals("New sets", promos.get(0).title);
    }
}
