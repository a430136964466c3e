/*
 * Drives the favourites list in the my sets tab. favourites loads the catalogue into the local
 * database and marks sets as favourites. openMySets launches the app, switches to the tab and
 * waits until the adapter holds the expected titles. Tests then drag, switch off or tap rows, and
 * destroy and reopen the activity to check that the change was kept in the database. The last test
 * also walks the sync prompt and sign-in, and checks that a new order reaches the stub sync
 * storage.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.activity.ActivitySync;
import com.melvevex.stickersvk.adapters.AdapterMyStickerSets;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The my sets section of MainActivity (FragmentMySets): the favourite sets, reordering, removing, the sync prompt. */
public class MySetsTest extends StubbedAppTest {

    /** The catalogue's sets in the database, and these of them as favourites, the last one added on top. */
    private static void favourites(String... setIds) {
        // The catalogue must be in the database before a set can be marked favourite; each later
        // add goes on top, so ids given as A, B, C show as C, B, A.
        new Firebase().sync().syncStickers(true);
        for (String id : setIds)
            DBHelper.getInstance().addStickerSetToFavourite(id);
    }

    /** Launches the app on the my sets section (the last one shown) and waits for the titles listed. */
    private static ActivityController<Activity> openMySets(List<String> titles) throws Exception {
        ActivityController<Activity> app = AppRunner.launch();
        app.get().findViewById(R.id.navigation_my_sets).performClick();
        await("my sets " + titles, () -> titles.equals(titles(app.get())));
        // Lets pending work settle, so later touches and lookups find a laid-out list.
        AppRunner.settle(app.get(), 500, 5000);
        return app;
    }

    private static RecyclerView list(Activity main) {
        return view(main, R.id.lvStickerSets);
    }

    private static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        // With no list yet or another adapter while loading, the result is empty and the awaiting
        // caller simply retries.
        if (list(main) != null && list(main).getAdapter() instanceof AdapterMyStickerSets)
            for (StickerSet set : ((AdapterMyStickerSets) list(main).getAdapter()).list)
                titles.add(set.getTitle());
        return titles;
    }

    /** The shown row of the set at index (the list's header comes first). */
    private static View row(Activity main, int index) {
        // Position 0 is the header, hence index + 1; findViewByPosition returns null for a row
        // that isn't laid out.
        return list(main).getLayoutManager().findViewByPosition(index + 1);
    }

    /** Holds the row of the set at index, then moves it down by one row and a quarter, as a finger would. */
    private static void dragDownOneRow(Activity main, int index) {
        RecyclerView list = list(main);
        View row = row(main, index);
        // x and y are the row's centre and the drop point is 1.25 row heights lower, past the next
        // row's middle: a row 100 px high with its top at 50 gives y = 100 and to = 225.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, to = y + row.getHeight() * 1.25f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout plus 300 ms starts the drag before any move; 20000
        // ms caps the wait.
        AppRunner.waitFor(() -> SystemClock.uptimeMillis() - t > ViewConfiguration.getLongPressTimeout() + 300, 20000);
        // Moves in 10 px steps with 40 ms between them, the last clamped to the target: from 100
        // to 225 that is 13 moves, ending at 225.
        for (float step = y; step < to; ) {
            step = Math.min(to, step + 10);
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
            AppRunner.waitFor(() -> false, 40);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // Half a second after the finger lifts, for the drop to settle before titles are read.
        AppRunner.waitFor(() -> false, 500);
    }

    @Test
    public void aDraggedSetKeepsItsNewPlaceWhenMySetsOpenAgainAndATapOpensItsPage() throws Exception {
        favourites("vk_green_leaves", "vk_blue_squares", "vk_happy_circles");
        ActivityController<Activity> app = openMySets(List.of("Happy circles", "Blue squares", "Green leaves"));
        dragDownOneRow(app.get(), 0);
        // The dragged set now sits below the one that was second, and the third stays in place.
        assertEquals(List.of("Blue squares", "Happy circles", "Green leaves"), titles(app.get()));

        // Destroying and launching again makes the list come from the database, so the new order
        // must have been saved.
        app.pause().stop().destroy();
        Activity main = openMySets(List.of("Blue squares", "Happy circles", "Green leaves")).get();
        // Row 1 is "Happy circles" after the reorder; its tap must open that set's page with its
        // set_id.
        row(main, 1).findViewById(R.id.clickWrapper).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStickerSet.class.getName(), page.getComponent().getClassName());
        assertEquals("vk_happy_circles", page.getStringExtra("set_id"));
    }

    @Test
    public void aSetSwitchedOffLeavesTheFavouritesAndIsGoneWhenMySetsOpenAgain() throws Exception {
        favourites("vk_green_leaves", "vk_blue_squares");
        ActivityController<Activity> app = openMySets(List.of("Blue squares", "Green leaves"));
        // Switching the set off removes it from the favourites in the database at once, before any
        // reopen.
        row(app.get(), 0).findViewById(R.id.switchAdded).performClick();
        assertFalse(DBHelper.getInstance().isAdded("vk_blue_squares"));
        assertTrue(DBHelper.getInstance().isAdded("vk_green_leaves"));

        app.pause().stop().destroy();
        openMySets(List.of("Green leaves"));
    }

    @Test
    public void mySetsAskOnceToEnableSyncAndThenSaveANewOrderToTheSyncStorage() throws Exception {
        // The signed-in user 101 is the one whose sync storage is checked at the end.
        AccountsTest.signIn(null, "token-user-101", "101");
        favourites();
        ActivityController<Activity> app = openMySets(List.of());
        await("the prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // opened again, the section asks no more but keeps its button
        app.pause().stop().destroy();
        // Clears the recorded dialogs, so the null check below only sees dialogs from the new
        // launch.
        ShadowDialog.reset();
        app = openMySets(List.of());
        Activity main = app.get();
        // The never-true condition makes this a plain 2 s wait, time enough for a prompt to show
        // if it were going to.
        AppRunner.waitFor(() -> false, 2000);
        assertNull(ShadowDialog.getLatestDialog());
        View enable = view(main, R.id.btnEnableSync);
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySync.class.getName(), intent.getComponent().getClassName());
        ActivitySync sync = Robolectric.buildActivity(ActivitySync.class, intent).setup().get();
        sync.findViewById(R.id.btnLoginDirect).performClick();
        AccountsTest.answerSignIn(sync, "sync-token-101", "101");
        await("the sync screen to close", sync::isFinishing);
        // The sync screen's result has to be handed to the main activity by hand before the enable
        // button can hide.
        shadowOf(main).receiveResult(intent, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        assertEquals(View.GONE, enable.getVisibility());
        // the sync brings the favourites that the storage holds
        await("the synced favourites", () -> DBHelper.getInstance().getFavouriteCount() == 2);

        app.pause().stop().destroy();
        // After reopening, the list shows the two sets brought by the sync.
        app = openMySets(List.of("Orange suns", "Happy circles"));
        dragDownOneRow(app.get(), 0);
        assertEquals(List.of("Happy circles", "Orange suns"), titles(app.get()));
        app.pause().stop().destroy();
        // Polled after the activity is destroyed; the expected value lists Happy circles first,
        // the order left by the drag.
        await("the new order in the storage",
                () -> "2_vk_happy_circles,1_vk_orange_suns".equals(StubServers.store().storageGet(101, "fave_list_1")));
    }
}
