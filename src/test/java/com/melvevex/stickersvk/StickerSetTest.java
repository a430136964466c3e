/*
 * Drives the app under Robolectric against the stub servers to check a set's page, the download of
 * its stickers, the top list and the links that LinkParser makes. Most tests first call
 * launchCatalogue, which keeps the started catalogue in main so that later clicks can be made
 * there and the intents it starts can be read from it. A page is opened with start, which finds
 * the activity class either in the intent's component or through the package manager. awaitSetPage
 * then waits until the sticker grid is full before it checks the title. download runs
 * ServiceDownloadStickerSet directly and gathers what it reports into an array that the tests
 * compare.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.adapters.AdapterMyStickerSets;
import com.melvevex.stickersvk.adapters.AdapterStickerSet;
import com.melvevex.stickersvk.adapters.AdapterStickerSets;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.services.ServiceDownloadStickerSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A set's page (ActivityStickerSet with FragmentStickerSet), downloading a set, the top list, custom sets and sticker links. */
public class StickerSetTest extends StubbedAppTest {
    /**
     * The catalogue that launchCatalogue started; tests read the intents it started from its
     * shadow, so it must be set before they do.
     */
    private Activity main;

    /**
     * Launches the app and blocks until the catalogue's adapter holds four sets, the number the
     * stub data syncs, then lets queued work settle so later clicks meet a finished list.
     */
    private void launchCatalogue() throws Exception {
        main = AppRunner.launch().get();
        AdapterStickerSets sets = (AdapterStickerSets) ((RecyclerView) view(main, R.id.lvStickerSets)).getAdapter();
        await("the synced sets", () -> setTitles(sets).size() == 4);
        AppRunner.settle(main, 1000, 10000);
    }

    /** Starts the activity that the intent names, as Android would. */
    static Activity start(Intent intent) throws Exception {
        // An explicit intent names its class; an implicit one, such as the custom-scheme view
        // intent, is resolved through the package manager as the system would, and a scheme
        // nothing declares gives a null there.
        Class<? extends Activity> cls = Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name)
                .asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the returned activity
        // has its views laid out and can be clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Gives null until the set's fragment has attached an adapter to the grid, which is why
     * awaitSetPage checks it before reading the list.
     */
    private static AdapterStickerSet stickers(Activity page) {
        return (AdapterStickerSet) ((RecyclerView) view(page, R.id.rvGridStickers)).getAdapter();
    }

    private static Activity awaitSetPage(Intent intent, String title, int count) throws Exception {
        Activity page = start(intent);
        // Waits for exactly count stickers, so a set that loads more or fewer times out rather
        // than passing; the title is read only after that.
        await("the set's stickers", () -> stickers(page) != null && stickers(page).list.size() == count);
        assertEquals(title, ((TextView) view(page, R.id.tvTitle)).getText().toString());
        return page;
    }

    @Test
    public void setOpensFromTheCatalogueWithItsTitleAndAllItsStickers() throws Exception {
        launchCatalogue();
        // findText returns the title's own text view, so the loop climbs to the click wrapper that
        // takes the row's click; it assumes such an ancestor exists.
        View row = findText(main.getWindow().getDecorView(), "Green leaves");
        while (row.getId() != R.id.clickWrapper)
            row = (View) row.getParent();
        row.performClick();
        // Robolectric records the started intent instead of starting the activity, so the test
        // builds the page from it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityStickerSet.class.getName(), opened.getComponent().getClassName());
        awaitSetPage(opened, "Green leaves", 3);
    }

    @Test
    public void addingASetToFavouritesPutsItInMySets() throws Exception {
        launchCatalogue();
        Activity page = awaitSetPage(new Intent(main, ActivityStickerSet.class).putExtra("set_id", "vk_blue_squares"),
                "Blue squares", 2);
        view(page, R.id.btnFavourite).performClick();
        // The button's label turning into the remove action is what shows the set was added.
        assertEquals(page.getString(R.string.action_remove_from_my_sets), ((Button) view(page, R.id.btnFavourite)).getText().toString());

        main.findViewById(R.id.navigation_my_sets).performClick();
        // The tab switch may swap the adapter after the click returns, so each poll first checks
        // the adapter's type and then wants exactly one title.
        await("my sets", () -> {
            RecyclerView list = view(main, R.id.lvStickerSets);
            if (!(list.getAdapter() instanceof AdapterMyStickerSets))
                return false;
            List<String> titles = new ArrayList<>();
            for (Object set : ((AdapterMyStickerSets) list.getAdapter()).list)
                titles.add(((com.melvevex.stickersvk.entities.StickerSet) set).getTitle());
            return titles.equals(Arrays.asList("Blue squares"));
        });
    }

    @Test
    public void downloadingASetStoresEveryStickerAndMarksItInstalled() throws Exception {
        launchCatalogue();
        Activity page = awaitSetPage(new Intent(main, ActivityStickerSet.class).putExtra("set_id", "vk_happy_circles"),
                "Happy circles", 3);
        view(page, R.id.btnDownload).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Android hands the service's results to the page on the page's thread; Robolectric would call it on the
        // service's thread.
        ResultReceiver pageReceiver = service.getParcelableExtra("receiver");
        service.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // Each result is posted to the main looper, where the page's own receiver handles
                // it, in the order the service sent them.
                new Handler(Looper.getMainLooper()).post(() -> pageReceiver.send(code, data));
            }
        });
        // Flags 0 and start id 1; the service runs here and reports through the receiver swapped
        // in above.
        Robolectric.buildService(ServiceDownloadStickerSet.class, service).create().startCommand(0, 1);

        // The download is over once the button is gone and the placeholder layer has been removed
        // from the page.
        await("the download's end", () -> view(page, R.id.btnDownload).getVisibility() == View.GONE
                && view(page, R.id.layerDownloadPlaceholder) == null);
        assertTrue(DBHelper.getInstance().getStickerSetById("vk_happy_circles").isStickersLoaded);
        // File.length() is 0 both for a missing file and an empty one, so either case fails for
        // that sticker.
        for (String file : Arrays.asList("001.png", "002.png", "003.png"))
            assertTrue(file, new File(CommonUtils.getStickersDir(), "vk_happy_circles/" + file).length() > 0);
    }

    /** Runs the download service for a set and returns what it reported: the last progress, max and result. */
    static int[] download(String setId) {
        // Slot 0 holds the highest progress, slot 1 the highest max and slot 2 the final code; the
        // wait stops only when a non-zero code lands in slot 2.
        int[] report = new int[3];
        // Built with a null handler, so onReceiveResult runs on whatever thread the service sends
        // from, and the array is written there.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == ServiceDownloadStickerSet.UPDATE_PROGRESS) {
                    // Keeping maxima means an update that arrives late cannot lower the values
                    // reported.
                    report[0] = Math.max(report[0], data.getInt("progress"));
                    report[1] = Math.max(report[1], data.getInt("max"));
                } else {
                    // Any code other than UPDATE_PROGRESS counts as the final result.
                    report[2] = code;
                }
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDownloadStickerSet.class)
                .putExtra("set_id", setId).putExtra("receiver", receiver);
        Robolectric.buildService(ServiceDownloadStickerSet.class, intent).create().startCommand(0, 1);
        await("the download's result", () -> report[2] != 0);
        return report;
    }

    @Test
    public void downloadProgressReachesTheWholeSetAndAMissingImageFailsTheDownload() throws Exception {
        // No catalogue is launched in this test, so the sync fills the database with the stub sets
        // first.
        new Firebase().sync().syncStickers(true);
        // For a two-sticker set a full run reports progress 2 of max 2, then END, so the array
        // prints as 2, 2 and END's value.
        assertEquals(Arrays.toString(new int[]{2, 2, ServiceDownloadStickerSet.END}), Arrays.toString(download("vk_orange_suns")));

        // With one served image removed, the download must end in ERROR, leave the set unmarked
        // and leave no 002.png in its folder.
        Files.delete(web("vk.com/images/stickers/9012/512b.png"));
        int[] failed = download("vk_blue_squares");
        assertEquals(ServiceDownloadStickerSet.ERROR, failed[2]);
        assertFalse(DBHelper.getInstance().getStickerSetById("vk_blue_squares").isStickersLoaded);
        assertFalse(new File(CommonUtils.getStickersDir(), "vk_blue_squares/002.png").exists());
    }

    @Test
    public void topListShowsTheSetsThatGetTopNamesInItsOrder() throws Exception {
        launchCatalogue();
        // The custom-scheme intent has no component, so start resolves it, and it must land on
        // ActivityFragment.
        Activity top = start(new Intent(Intent.ACTION_VIEW, Uri.parse("stickersforvk://showtrending")));
        assertTrue(top instanceof ActivityFragment);
        AdapterStickerSets sets = (AdapterStickerSets) ((RecyclerView) view(top, R.id.lvStickerSets)).getAdapter();
        // The titles must match this list in this order, so a change of order or an extra set
        // fails.
        await("the top sets", () -> setTitles(sets).equals(Arrays.asList("Green leaves", "Happy circles", "Orange suns")));
    }

    @Test
    public void mentionAndCustomSetLinkInATextBecomeLinksAndTheSetLinkOpensThatSet() throws Exception {
        launchCatalogue();
        // Each bracketed target and label pair is replaced by its label and gets a span; the test
        // takes the first span as the mention and the second as the custom set link.
        CharSequence text = LinkParser.parseLinks("[id101|Alex] hi [setid_cats42|my stars]");
        assertEquals("Alex hi my stars", text.toString());
        LinkParser.LinkSpan[] spans = ((android.text.Spanned) text).getSpans(0, text.length(), LinkParser.LinkSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(new View(main));
        assertEquals(com.melvevex.stickersvk.activity.ActivityWallView.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        spans[1].onClick(new View(main));
        // The custom set link opens its page, whose title and two stickers come from the stub
        // data.
        awaitSetPage(shadowOf(main).getNextStartedActivity(), "Custom shapes", 2);
    }

    @Test
    public void stickerLinkOpensItsSet() throws Exception {
        launchCatalogue();
        // A sticker link with a sid in its query opens the same set as the catalogue test.
        CharSequence text = LinkParser.parseLinks("Look: https://vk.com/melvevex/stickers?sid=3");
        LinkParser.LinkSpan[] spans = ((android.text.Spanned) text).getSpans(0, text.length(), LinkParser.LinkSpan.class);
        spans[0].onClick(new View(main));
        awaitSetPage(shadowOf(main).getNextStartedActivity(), "Green leaves", 3);
    }
}
