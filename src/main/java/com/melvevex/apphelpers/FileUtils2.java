package com.melvevex.apphelpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils2 {
    /** clearFolder(..., onlyOld, ...) keeps files modified within this period. */
    private static final long OLD_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Runs on the main thread once clearFolder is done; the counters are filled in before. */
    public static abstract class ClearCallback {
        public int removedFilesCount;
        public long removedFilesSize;

        public abstract void onCallback();
    }

    /** The app's cache dir (external when available) with a trailing "/". */
    public static String getCacheDir(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir == null) dir = ctx.getCacheDir();
        // Callers always get an existing folder.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** The app's internal files dir with a trailing "/". */
    public static String getFilesDir(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + "/";
    }

    /** Deletes everything inside path, on the calling thread. */
    public static void clearFolder(Context ctx, String path) {
        clearFolder(ctx, path, false);
    }

    /** Deletes the contents of path on the calling thread; with onlyOld only files older than 7 days. */
    public static void clearFolder(Context ctx, String path, boolean onlyOld) {
        // This form collects the counters but does not report them.
        clear(new File(path), onlyOld, new long[2]);
    }

    /** Like clearFolder(ctx, path, onlyOld), but on a background thread; callback (may be null) follows on the main thread. */
    public static void clearFolder(Context ctx, final String path, final boolean onlyOld, final ClearCallback callback) {
        new Thread(() -> {
            long[] cnt = new long[2];
            clear(new File(path), onlyOld, cnt);
            if (callback == null) return;
            // The count is narrowed to int; the size stays long.
            callback.removedFilesCount = (int) cnt[0];
            callback.removedFilesSize = cnt[1];
            // The counters are set on the worker before posting, so the main-thread callback sees
            // them.
            new Handler(Looper.getMainLooper()).post(callback::onCallback);
        }).start();
    }

    /** Adds the deleted files to cnt[0] and their bytes to cnt[1]. Folders left non-empty are kept. */
    private static void clear(File dir, boolean onlyOld, long[] cnt) {
        File[] files = dir.listFiles();
        // Null when dir is missing or is not a folder: nothing to delete.
        if (files == null) return;
        // Computed per folder; a file modified before border counts as old.
        long border = System.currentTimeMillis() - OLD_AGE_MS;
        for (File f : files) {
            if (f.isDirectory()) {
                clear(f, onlyOld, cnt);
                // Deleted folders are not counted; delete fails on a folder that still holds kept
                // files.
                f.delete();
            } else if (!onlyOld || f.lastModified() < border) {
                // The length is read before the delete, since a deleted file reports 0.
                long len = f.length();
                if (f.delete()) {
                    cnt[0]++;
                    cnt[1] += len;
                }
            }
        }
    }

    /** Replaces the characters that file systems reject with "_". */
    public static String setValidFilename(String name) {
        // Example: "a/b:c?.jpg" gives "a_b_c_.jpg"; the result is trimmed after replacing.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // dst is overwritten, and both streams close even when the copy fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        dst.mkdirs();
        File[] files = src.listFiles();
        if (files == null) return;
        for (File f : files) {
            // The recursive call creates each sub-folder through its own mkdirs.
            if (f.isDirectory()) copyDirectory(f, new File(dst, f.getName()));
            else copyFile(f, new File(dst, f.getName()));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    /** Total bytes of the files under dir; 0 when it does not exist. */
    public static long getDirectorySize(File dir) {
        File[] files = dir.listFiles();
        // listFiles is null for a plain file, so a file passed in gives its own length.
        if (files == null) return dir.isFile() ? dir.length() : 0;
        long size = 0;
        for (File f : files) size += f.isDirectory() ? getDirectorySize(f) : f.length();
        return size;
    }

    /**
     * Copies the image at path into the public Pictures folder as name (through MediaStore on
     * Android 10+). Returns 1 saved, 2 a file with that name exists already, 3 error.
     */
    public static int saveImageToGallery(Context ctx, String path, String name) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // A taken name returns 2 before anything is inserted.
                if (isMediaStoreFileExists_Q(ctx, Environment.DIRECTORY_PICTURES, collection, name)) return 2;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // Lower-cased for the lookup; an unknown extension leaves MIME_TYPE unset.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(name).toLowerCase());
                if (mime != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                ContentResolver resolver = ctx.getContentResolver();
                Uri uri = resolver.insert(collection, values);
                if (uri == null) return 3;
                try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (Exception e) {
                    // Removes the half-written entry so that no broken image stays in the
                    // collection.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return 1;
            }
            // Before Android 10 the file is written directly into the public folder.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File out = new File(dir, name);
            if (out.exists()) return 2;
            dir.mkdirs();
            copyFile(new File(path), out);
            // Without a scan the new file may not show in galleries right away.
            invalidateMediaScanner(ctx, out);
            return 1;
        } catch (Exception e) {
            MyLog.log(e);
            return 3;
        }
    }

    /** True when collection has an entry called name in relDir (e.g. Environment.DIRECTORY_DOWNLOADS). */
    @RequiresApi(Build.VERSION_CODES.Q)
    public static boolean isMediaStoreFileExists_Q(Context ctx, String relDir, Uri collection, String name) {
        // RELATIVE_PATH is stored with a trailing slash, e.g. "Pictures/", so the value must match
        // that for the equality test.
        String rel = relDir.endsWith("/") ? relDir : relDir + "/";
        try (Cursor c = ctx.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{rel, name}, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            MyLog.log(e);
            // A failed query counts as "does not exist".
            return false;
        }
    }

    /** Lets the media scanner index a new file so that galleries and other apps see it. */
    public static void invalidateMediaScanner(Context ctx, File file) {
        MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** The extension without the dot, or "" when there is none. */
    public static String getFileExt(String path) {
        int dot = path.lastIndexOf('.');
        // A dot inside a folder name is no extension: "a.b/c" gives ""; "x.tar.gz" gives "gz".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    /** The file name without folders and extension. */
    public static String getBaseName(String path) {
        if (path == null) return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names starting with a dot whole: ".nomedia" stays ".nomedia"; "a.b.jpg"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
