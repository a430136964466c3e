/*
 * Tests the documents screen reached from user 101's own page, checking each action in the list
 * adapter and in the store's "docs" records. openFromOwnPage goes from the drawer avatar to the
 * own page and its toolbar item, building each next activity from the intent the previous one
 * started. The docs field holds the opened screen, and titles, popup and the tests read it, so
 * openDocuments has to run first. MediaDownloads is registered under the media store authority for
 * the download test and writes the saved file into a temporary folder.
 */
package com.melvevex.stickersvk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterDocs;
import com.melvevex.stickersvk.view.TouchImageView;
import com.melvevex.stickersvk.vk.entities.Attachment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The documents screen (FragmentDocuments) from the own page's menu: list, search, upload, rename, delete, download, view and add. */
public class DocumentsTest extends StubbedAppTest {

    /** Signs in as user 101, opens the own page from the drawer header, picks its menu item title and starts what it opens. */
    static Activity openFromOwnPage(int title) throws Exception {
        AccountsTest.signIn(null, "token-user-101", "101");
        Activity main = AppRunner.launch().get();
        view(main, R.id.imageAvatar).performClick();
        Activity page = Robolectric.buildActivity(ActivityWallView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MenuItem item = ((Toolbar) view(page, R.id.toolbar)).getMenu().findItem(title);
        page.onOptionsItemSelected(item);
        Intent next = shadowOf(page).getNextStartedActivity();
        // The class comes from the intent's component name, so the helper opens whatever activity
        // the chosen menu item starts.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Set only by openDocuments, and null before it runs.
     */
    private Activity docs;

    private Activity openDocuments() throws Exception {
        docs = openFromOwnPage(R.string.title_documents);
        // User 101 owns two seeded documents.
        await("the documents", () -> titles().size() == 2);
        return docs;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's list instead of the row views, so rows that are not laid out still
        // count.
        for (Attachment.Doc d : ((AdapterDocs) ((RecyclerView) view(docs, R.id.rvDocs)).getAdapter()).list)
            titles.add(d.title);
        return titles;
    }

    /** The stored document whose id or title is key, or null. */
    private static Map<String, Object> storedDoc(Object key) {
        synchronized (StubServers.store()) {
            for (Map<String, Object> d : StubServers.store().list("docs"))
                if (key.equals(((Number) d.get("id")).intValue()) || key.equals(d.get("title"))) return d;
        }
        return null;
    }

    /** Taps the document's row and picks the popup's item. */
    private void popup(String title, int item) {
        View row = findText(view(docs, R.id.rvDocs), title);
        // Climbs from the found text view to the row that takes the click, which opens the popup.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        AccountsTest.clickRow(docs.getString(item));
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsTheOwnDocumentsNewestFirstAndASearchNarrowsThem() throws Exception {
        openDocuments();
        assertEquals(List.of("triangle.png", "circle.png"), titles());
        assertTrue(texts(docs).contains("circle.png"));

        view(docs, R.id.imageButtonSearch).performClick();
        ((EditText) view(docs, R.id.etSearchText)).setText("CIRCLE");
        view(docs, R.id.imageButtonGoSearch).performClick();
        await("the search", () -> titles().equals(List.of("circle.png")));

        // the search reaches other users' public documents, not their private ones
        ((EditText) view(docs, R.id.etSearchText)).setText(".png");
        view(docs, R.id.imageButtonGoSearch).performClick();
        // "square.png" belongs to another user and is public. That user's private documents stay
        // out of the results.
        await("the wider search", () -> titles().equals(List.of("square.png", "circle.png")));
    }

    @Test
    public void aFileUploadedFromTheHeaderRowArrivesInTheStoreAndShowsOnTop() throws Exception {
        openDocuments();
        // The permission is granted beforehand, so the upload goes on without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Path file = Files.createTempDirectory("pick").resolve("notes.txt");
        Files.write(file, "shopping list".getBytes(StandardCharsets.UTF_8));

        view(docs, R.id.uploadDoc).performClick();
        Intent picker = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the content picker with a file Uri, as a picking app would.
        shadowOf(docs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.toFile())));

        await("the uploaded document on top", () -> titles().get(0).equals("notes.txt"));
        Map<String, Object> doc = storedDoc("notes.txt");
        assertEquals(101L, ((Number) doc.get("owner_id")).longValue());
        assertEquals("shopping list", new String(Files.readAllBytes(web(doc.get("url").toString().substring(8))), StandardCharsets.UTF_8));
    }

    @Test
    public void renameRefusesAnEmptyTitleAndSavesTheCleanedOne() throws Exception {
        openDocuments();
        popup("triangle.png", R.string.title_rename_doc);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtMessage)).setText("");
        positive();
        await("the refusal", () -> docs.getString(R.string.toast_title_cannot_be_empty).equals(ShadowToast.getTextOfLatestToast()));
        // The refused title leaves the stored title unchanged; 5002 is the id of triangle.png.
        assertEquals("triangle.png", storedDoc(5002).get("title"));

        // the refused title opens the dialog again
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtMessage)).setText("three\ncorners.png");
        positive();
        // The line break is stored as a space, which gives "three corners.png".
        await("the new title in the store", () -> "three corners.png".equals(storedDoc(5002).get("title")));
        AppRunner.settle(docs, 300, 5000);
        assertTrue(texts(docs).contains("three corners.png"));
    }

    @Test
    public void deleteRemovesTheDocumentFromTheStoreAndTheList() throws Exception {
        openDocuments();
        popup("triangle.png", R.string.title_delete);
        positive();
        // The store record goes first, then the list no longer shows the document.
        await("the document gone from the store", () -> storedDoc(5002) == null);
        assertEquals(List.of("circle.png"), titles());
    }

    @Test
    public void anImageDocumentOpensInTheViewerAndIsKeptForTheNextTime() throws Exception {
        openDocuments();
        // Between the two rounds the served file is deleted, so the second round can show the 128
        // px wide image only from the cache.
        for (int time = 1; time <= 2; time++) {
            popup("circle.png", R.string.menu_view_doc);
            Activity viewer = Robolectric.buildActivity(ActivityFragment.class, shadowOf(docs).getNextStartedActivity()).setup().get();
            TouchImageView image = view(viewer, R.id.baseImageView);
            await("the image", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 128);
            // the second time the image comes from the cache
            Files.deleteIfExists(web("vk.com/doc/101_5001.png"));
        }
    }

    @Test
    public void aFoundDocumentOfAnotherUserIsAddedToMineOnce() throws Exception {
        openDocuments();
        view(docs, R.id.imageButtonSearch).performClick();
        ((EditText) view(docs, R.id.etSearchText)).setText("square");
        view(docs, R.id.imageButtonGoSearch).performClick();
        await("the search", () -> titles().equals(List.of("square.png")));
        // the search typed into the bar runs once more after its pause
        AppRunner.settle(docs, 1500, 10000);
        // The extra run of the search still finds only the one document.
        assertEquals(List.of("square.png"), titles());

        popup("square.png", R.string.action_add_to_doc);
        await("the added toast", () -> docs.getString(R.string.toast_doc_added).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (StubServers.store()) {
            // Two records now carry that title: the other user's and the copy added for user 101.
            assertEquals(2, StubServers.store().list("docs").stream().filter(d -> d.get("title").equals("square.png")).count());
        }
        popup("square.png", R.string.action_add_to_doc);
        // Adding the same document again is refused with its own toast.
        await("the already-added toast", () -> docs.getString(R.string.toast_err_doc_already_added).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The device's media store for the download: what apps put into Downloads, kept in a folder. */
    public static class MediaDownloads extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test clears it first. Each
         * entry is relative_path + "/" + display_name, and its id is index + 1.
         */
        static final List<String> names = new ArrayList<>();
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The id is the list size after adding, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, names.size());
        }

        /** Answers the app's "relative_path=? AND _display_name=?" query. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            for (int i = 0; i < names.size(); i++)
                if (names.get(i).equals(args[0] + args[1])) c.addRow(new Object[]{i + 1});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Turns the id back into a list index and opens that name under dir, creating its
            // parent folders.
            File f = new File(dir, names.get((int) ContentUris.parseId(uri) - 1));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void grantingStorageFromDownloadWritesTheFileUnderItsOwnName() throws Exception {
        MediaDownloads.names.clear();
        // names is cleared and dir reset before the provider is registered under the media store
        // authority, so no earlier test's state carries over.
        MediaDownloads.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(MediaDownloads.class, MediaStore.AUTHORITY);
        openDocuments();

        popup("circle.png", R.string.btnDownloadDocument);
        ShadowActivity.PermissionsRequest asked = shadowOf(docs).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the request code the download asked with, as the system
        // would.
        docs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        File saved = new File(MediaDownloads.dir, "Download/circle.png");
        await("the saved file", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("circle.png"));
        // Exactly one insert, filed under Download.
        assertEquals(List.of("Download/circle.png"), MediaDownloads.names);
        // The saved bytes must equal the file the stub server serves.
        assertArrayEquals(Files.readAllBytes(web("vk.com/doc/101_5001.png")), Files.readAllBytes(saved.toPath()));
        // Granting the permission continues the download and must not start a file picker.
        for (Intent started; (started = shadowOf(docs).getNextStartedActivity()) != null; )
            assertNotEquals("no file picker", Intent.ACTION_GET_CONTENT, started.getAction());
    }
}
