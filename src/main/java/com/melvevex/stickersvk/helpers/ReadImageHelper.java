package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Downscales images for upload. Copies are PNG, so transparency of stickers is kept.
 */
public class ReadImageHelper {

    private final Activity mActivity;

    public ReadImageHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * A temporary copy of the image whose longer side is at most maxSide; the caller deletes it.
     * Null when the image cannot be read or written.
     */
    public String getResizedPath(String path, int maxSide) {
        Bitmap bm = scaleBitmapWithSampleSize(path, maxSide);
        if (bm == null) return null;
        // The name comes from only 999999 values. A clash overwrites another copy that may still
        // be in use.
        File out = new File(FileUtils2.getCacheDir(mActivity), "resized_" + new Random().nextInt(999999) + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            return out.getAbsolutePath();
        } catch (Exception e) {
            MyLog.log(e);
            out.delete();
            return null;
        } finally {
            // This runs whether or not compress succeeds. The bitmap is not needed once it has
            // been written.
            bm.recycle();
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the longer side at least
     * maxSide (so little memory is used), then scales it down to fit maxSide. Null on failure.
     */
    public static Bitmap scaleBitmapWithSampleSize(String path, int maxSide) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int longer = Math.max(opts.outWidth, opts.outHeight);
            // When the file is not a decodable image, the bounds come back as -1 and the method
            // returns null.
            if (longer <= 0) return null;

            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = 1;
            while (longer / (opts.inSampleSize * 2) >= maxSide) opts.inSampleSize *= 2;
            Bitmap bm = BitmapFactory.decodeFile(path, opts);
            if (bm == null) return null;

            float scale = (float) maxSide / Math.max(bm.getWidth(), bm.getHeight());
            // An image that already fits is returned as it is and is never scaled up.
            if (scale >= 1) return bm;
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                    Math.max(1, Math.round(bm.getHeight() * scale)), true);
            // createScaledBitmap can return the same object when the size does not change.
            // Recycling it then would destroy the result.
            if (scaled != bm) bm.recycle();
            return scaled;
        } catch (OutOfMemoryError | Exception e) {
            MyLog.log(e.toString());
            return null;
        }
    }
}
