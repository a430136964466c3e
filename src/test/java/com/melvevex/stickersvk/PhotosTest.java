/*
 * Drives the album list and the photo viewer under Robolectric, then checks both the views and the
 * stub server's store. openAlbum must run first in each test, because it sets the viewer field
 * that photos, likes and menu read. Every read of the shared store holds its lock while iterating.
 * The store keeps a deleted photo with a deleted key instead of dropping it, so storedPhoto still
 * finds it.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.stickersvk.activity.ActivitySingleImage;
import com.melvevex.stickersvk.adapters.AdapterSinglePhoto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The albums of a page (FragmentAlbums) from its menu, and the photo viewer (ActivitySingleImage) that an album opens. */
public class PhotosTest extends StubbedAppTest {
    /**
     * Null until openAlbum runs.
     */
    private ActivitySingleImage viewer;

    /** Opens the own page's albums, waits for the list and taps the album titled title. */
    private Activity openAlbum(String title) throws Exception {
        Activity albums = DocumentsTest.openFromOwnPage(R.string.title_albums);
        // The lookup is repeated on the next line because await keeps only the lambda's boolean.
        await("the albums", () -> findText(view(albums, R.id.rvGroups), title) != null);
        View row = findText(view(albums, R.id.rvGroups), title);
        // Climbs from the matched text to the RecyclerView's direct child, so the click goes to
        // the whole row and not to the inner TextView.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        // Under Robolectric the click only records the intent. The viewer is built from it here,
        // and getNextStartedActivity consumes it.
        viewer = Robolectric.buildActivity(ActivitySingleImage.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        return albums;
    }

    private AdapterSinglePhoto photos() {
        // The pager's adapter holds the photos the viewer has loaded.
        return (AdapterSinglePhoto) ((ViewPager) view(viewer, R.id.pager)).getAdapter();
    }

    private String likes() {
        return ((TextView) view(viewer, R.id.tvLikesCount)).getText().toString();
    }

    private void menu(int id) {
        MenuItem item = ((Toolbar) view(viewer, R.id.toolbar)).getMenu().findItem(id);
        // A hidden item fails here instead of being selected anyway by the direct call below.
        assertTrue(item.isVisible());
        viewer.onOptionsItemSelected(item);
    }

    /**
     * Compares through Number.longValue, so a match does not depend on the numeric type the store
     * holds. Returns null when no photo matches.
     */
    private static Map<String, Object> storedPhoto(long owner, long id) {
        synchronized (StubServers.store()) {
            for (Map<String, Object> p : StubServers.store().list("photos"))
                if (((Number) p.get("owner_id")).longValue() == owner && ((Number) p.get("id")).longValue() == id) return p;
        }
        return null;
    }

    @Test
    public void thePagesAlbumsAreListedAndOneOpensItsPhotosNewestFirst() throws Exception {
        Activity albums = openAlbum("Круги и квадраты");
        List<String> shown = texts(albums);
        // Both albums must appear, each with its photo count.
        assertTrue(shown.toString(), shown.containsAll(List.of("Фотографии на стене", "1 photo", "Круги и квадраты", "2 photos")));

        await("the album's photos", () -> photos().getCount() == 2);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < photos().getCount(); i++)
            ids.add(photos().get(i).owner_id + "_" + photos().get(i).id);
        // Keys are owner_id + "_" + id. 15002 comes before 15001, which is newest first.
        assertEquals(List.of("101_15002", "101_15001"), ids);
    }

    @Test
    public void theViewersLikeAndSaveToMyAlbumReachTheStore() throws Exception {
        openAlbum("Круги и квадраты");
        await("the photo's likes", () -> likes().equals("1"));

        view(viewer, R.id.imgBtnLike).performClick();
        await("the like in the store", () -> {
            synchronized (StubServers.store()) {
                // Long.equals is used, so the stored item_id and user_id must be Long values to
                // match.
                return StubServers.store().list("likes").stream().anyMatch(l -> l.get("item_id").equals(15002L)
                        && l.get("user_id").equals(101L));
            }
        });
        // After the like reaches the store, the count shown goes from 1 to 2.
        assertEquals("2", likes());

        menu(R.id.menu_save_photo_to_me);
        await("the saved toast", () -> viewer.getString(R.string.photo_saved_to_me).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (StubServers.store()) {
            // The saved copy is recognised by album_id -15, compared as an Integer, and by sizes
            // equal to the original 101_15002's.
            assertTrue(StubServers.store().list("photos").stream().anyMatch(p -> p.get("album_id").equals(-15)
                    && p.get("sizes").equals(storedPhoto(101, 15002).get("sizes"))));
        }
    }

    @Test
    public void deletingTheOwnPhotoThenRestoringItBringsItBack() throws Exception {
        openAlbum("Круги и квадраты");
        await("the album's photos", () -> photos().getCount() == 2);

        menu(R.id.menu_item_delete_photo);
        await("the photo deleted in the store", () -> storedPhoto(101, 15002).containsKey("deleted"));
        ViewGroup pager = view(viewer, R.id.pager);
        // The restore button shows on one of the pager's pages after the delete.
        await("the restore button", () -> restoreButton(pager) != null);

        restoreButton(pager).performClick();
        await("the photo restored in the store", () -> !storedPhoto(101, 15002).containsKey("deleted"));
        // The adapter's first photo must be unflagged too, not only the stored one.
        assertFalse(photos().get(0).is_deleted);
    }

    private static View restoreButton(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The result is used without a null check, so every created page must contain
            // btnRestoreDeleted.
            View b = pager.getChildAt(i).findViewById(R.id.btnRestoreDeleted);
            if (b.getVisibility() == View.VISIBLE) return b;
        }
        return null;
    }
}
