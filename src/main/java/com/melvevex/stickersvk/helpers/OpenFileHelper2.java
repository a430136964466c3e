package com.melvevex.stickersvk.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenFileHelper2 {

    /**
     * A readable local path for a picked or shared file, or null. file:// gives its own path;
     * content:// is copied into the cache dir under its display name, which works on every API
     * level without storage permission.
     */
    public static String getPath(Context ctx, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;

        String name = null;
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Only the first row is read. A null cursor or an empty result leaves the name null
            // and falls through to the generated name.
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception e) {
            MyLog.log(e);
        }
        // The same Uri always gives the same name, so picking it again overwrites the earlier
        // cache copy instead of adding one.
        if (name == null || name.trim().isEmpty()) name = "file_" + Math.abs(uri.hashCode());

        // Two files with the same display name share one cache path, and the later copy replaces
        // the earlier one.
        File out = new File(FileUtils2.getCacheDir(ctx), FileUtils2.setValidFilename(name));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            MyLog.log(e);
            // The streams are already closed when the catch runs, so the partial copy can be
            // deleted. A failed read never leaves a truncated file.
            out.delete();
            return null;
        }
    }
}
