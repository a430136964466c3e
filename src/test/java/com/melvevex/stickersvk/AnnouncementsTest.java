/*
 * Tests of the start-up documents: each test writes JSON files into the stub web folder and clears
 * the announcement cache setting. It launches the app with AppRunner, then watches Sets values and
 * dialogs for the result. The announcement decides whether the server state is fetched, and the
 * server state decides whether its alert is shown.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.db.DBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the app's servers tell it at the start: the announcement, the server state alert, and the other apps. */
public class AnnouncementsTest extends StubbedAppTest {

    /** The announcement document; ts is its stamp, v the version that asks for a server state check when not enabled. */
    private void announce(int ts, int v, boolean enabled, String changedSet, String pinned) throws Exception {
        // The format fills ts, enabled, v, ts again as the version of reset_modified_items, then
        // changedSet and pinned. For example, announce(2, 1, true, "vk_blue_squares",
        // "vk_green_leaves") writes stamp 2 and version 1, and pins vk_green_leaves.
        Files.write(web("announce-db.example/data/vkstickers/extra_announce.json"), String.format("{\"ts\": %d, \"enabled\": %b,"
                + " \"v\": %d, \"cfv\": 1, \"reset_modified_items\": {\"v\": %d, \"items\": [\"%s\"]}, \"list_v\": 1,"
                + " \"pin_ids\": \"%s\"}", ts, enabled, v, ts, changedSet, pinned).getBytes());
        // The app looks again once its cache time has passed.
        Sets.removeSetting("check_announce");
    }

    private void serverState(String skipFor) throws Exception {
        // skipFor goes into the JSON as it stands, so it must be an array literal such as "[81]".
        Files.write(web("stickers-state.example/vkstickers/server_state.json"), ("{\"visible\": false, \"version\": 1,"
                + " \"title\": \"Maintenance\", \"msg\": \"Back soon\", \"action_title\": \"More\", \"skip_for\": " + skipFor
                + "}").getBytes());
    }

    private static boolean alertShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Matching the title tells the server alert apart from any other alert that may be
        // showing.
        return alert != null && alert.isShowing() && "Maintenance".contentEquals(shadowOf(alert).getTitle());
    }

    @Test
    public void serverAlertShowsForThisVersionAndNotForOneThatTheServerSkips() throws Exception {
        // A new announcement that is not enabled asks for the server state, which skips this version (81).
        announce(2, 2, false, "", "");
        serverState("[81]");
        AppRunner.launch();
        // server_trig shows that the check ran, so an alert missing in the next step is not just a
        // matter of timing.
        await("the server state check", () -> Sets.has("server_trig"));
        // waitFor returns false when the condition never held within 2000 ms, so the assert
        // requires that no alert appeared in that time.
        assertFalse(AppRunner.waitFor(AnnouncementsTest::alertShown, 2000));

        // A new stamp, 3, makes the app fetch again, and the skip list [80] no longer contains
        // this version.
        announce(3, 3, false, "", "");
        serverState("[80]");
        AppRunner.launch();
        await("the server alert", AnnouncementsTest::alertShown);
        assertEquals("Back soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anAnnouncementIsAppliedOnceAndNotAgainOnTheNextStart() throws Exception {
        Activity main = AppRunner.launch().get();
        // Lets the first launch settle, so the announcement written next is picked up only by the
        // second launch.
        AppRunner.settle(main, 1500, 15000);
        announce(2, 1, true, "vk_blue_squares", "vk_green_leaves");
        AppRunner.launch();
        await("the announcement", () -> "vk_green_leaves".equals(Sets.getString("tag_pinned_sets", "")));
        // Its changed set is due for a check of its files.
        await("the changed set", () -> DBHelper.getInstance().getStickerSetById("vk_blue_squares").modified_check_ts == 1);

        // The same announcement (same stamp) with other content is not fetched again.
        announce(2, 1, true, "vk_blue_squares", "vk_orange_suns");
        AppRunner.launch();
        // The pinned set may not change within 2000 ms, because the stamp is still 2.
        assertFalse(AppRunner.waitFor(() -> !"vk_green_leaves".equals(Sets.getString("tag_pinned_sets", "")), 2000));
    }

    @Test
    public void otherAppsFromTheDrawerListTheServersAppsButNotThisOne() throws Exception {
        Activity main = AppRunner.launch().get();
        // The other apps open from the drawer, through the helper in NoticesTest.
        NoticesTest.clickDrawerItem(main, R.string.action_otherapps);
        await("the apps", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(list);
        // The list has one row, since the app leaves itself out of the server's apps.
        assertEquals(1, list.getAdapter().getCount());
        // The title the row shows depends on the device language.
        String title = CommonUtils.isRuLang() ? "Заметки к фото" : "Photo notes";
        await("the app's row", () -> findText(list, title) != null);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the row starts a view intent for the app's page, and getNextStartedActivity
        // takes that intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://apps-config.example/notes.html", open.getDataString());
    }

    private static android.view.View findList(android.view.View root) {
        // Depth-first search that returns the first ListView in pre-order, or null when there is
        // none.
        if (root instanceof ListView)
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findList(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
