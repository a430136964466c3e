package com.melvevex.stickersvk;

import android.app.Activity;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivitySync;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync of favourite sets and added stickers through the social network's per-user storage. */
public class SyncTest extends StubbedAppTest {

    /** Turns the sync on from the drawer header: ActivitySync signs in a second time, for the sync token. */
    private static ActivitySync enableSync(Activity main, String token, String userId) {
        view(main, R.id.tvEnableCatalogSync).performClick();
        // Robolectric only records the intent the click starts, so the sync screen is built from
        // it by hand.
        ActivitySync sync = Robolectric.buildActivity(ActivitySync.class, shadowOf(main).getNextStartedActivity()).setup().get();
        sync.findViewById(R.id.btnLoginDirect).performClick();
        AccountsTest.answerSignIn(sync, token, userId);
        // Finishing is the point at which the sync screen has set its result code.
        await("the sync screen to close", sync::isFinishing);
        return sync;
    }

    private static List<String> favourites(boolean custom) {
        List<String> ids = new ArrayList<>();
        for (StickerSet set : DBHelper.getInstance().getFavouritesForSync(0, 100, custom))
            ids.add(set.position + "_" + set.set_id);
        return ids;
    }

    /** A new install of the app: no database, no settings. */
    private static void freshInstall() {
        VkApi.clearProfile();
        // The database is closed before its file is deleted, so the next getInstance opens a new,
        // empty one.
        DBHelper.closeDB();
        RuntimeEnvironment.getApplication().deleteDatabase("database.db");
        Sets.clearSettings();
    }

    @Test
    public void favouritesSavedWithTheSyncTokenComeBackOnAFreshInstall() throws Exception {
        AccountsTest.signIn(null, "token-user-102", "102");
        ActivityController<Activity> app = AppRunner.launch();
        DBHelper.getInstance().addStickerSetToFavourite("vk_green_leaves");
        DBHelper.getInstance().addStickerSetToFavourite("vk_blue_squares");
        DBHelper.getInstance().addStickerSetToFavourite("GRAF_cid_my_set");
        assertEquals(Activity.RESULT_OK, shadowOf(enableSync(app.get(), "sync-token-102", "102")).getResultCode());
        assertTrue(VkApi.isSyncAuthorized());

        // The catalogue saves the changed favourites when it closes.
        app.pause().stop().destroy();
        await("the saved favourites", () -> "3_my_set".equals(StubServers.store().storageGet(102, "fave_list_c_1")));
        // Asserted without waiting: the plain list is taken to be saved by the time the custom one
        // is.
        assertEquals("2_vk_blue_squares,1_vk_green_leaves", StubServers.store().storageGet(102, "fave_list_1"));

        freshInstall();
        AccountsTest.signIn(null, "token-user-102", "102");
        enableSync(AppRunner.launch().get(), "sync-token-102", "102");
        await("the favourites back", () -> favourites(false).equals(List.of("2_vk_blue_squares", "1_vk_green_leaves"))
                && favourites(true).equals(List.of("3_GRAF_cid_my_set")));
    }

    @Test
    public void aSyncSignInToAnotherAccountIsRefused() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        ActivitySync sync = enableSync(AppRunner.launch().get(), "sync-token-102", "102");
        // The sync token belongs to account 102 while 101 is signed in, so the screen cancels and
        // no sync authorization is kept.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sync).getResultCode());
        assertFalse(VkApi.isSyncAuthorized());
    }

    @Test
    public void addedStickersComeWithTheirAccessKeysAndAServerWipeLoadsTheListsAgain() throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        // The sync token is stored directly, which skips the sync screen's sign-in.
        DBHelper.getInstance().addSyncTokenToProfile("101", "sync-token-101");
        new SyncUserStorage().syncData();
        await("the synced lists", () -> favourites(false).size() == 2);
        // the sync's last step takes the settings from the storage
        await("the synced settings", () -> Sets.getInteger("recent_stickers_count", 0) == 30);
        List<String> added = new ArrayList<>();
        for (Attachment.Graffiti g : DBHelper.getInstance().getAddedStickers(0, 10))
            added.add(g.getID());
        // A sticker with an access key keeps it as a third part of its id: "102_5101_k5101".
        assertTrue(added.containsAll(List.of("101_5001", "102_5101_k5101")) && added.size() == 2);

        // The favourites are lost here; the server asks for a wipe, after which the sync loads them again.
        DBHelper.getInstance().clearFavourite();
        Path config = web("stickers-data.example/vkstickers/app_config.json");
        // The flag is put right after the first opening brace, which is escaped because it is a
        // regex metacharacter. This places it at the top level of the config object.
        Files.write(config, new String(Files.readAllBytes(config)).replaceFirst("\\{", "{\"wipe_db\": 1,").getBytes());
        // the config is read again once its check is due (a catalogue load left from the test before may have read it)
        Sets.removeSetting("ts_cfg_checking");
        new Firebase().sync();
        // Firebase.sync copies the server's wipe flag into the settings, where the next sync reads
        // it.
        assertEquals(1, Sets.getInteger("wipe_db", 0));
        new SyncUserStorage().syncData();
        await("the favourites again", () -> favourites(false).equals(List.of("2_vk_orange_suns", "1_vk_happy_circles")));
    }
}
