package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;

import java.util.ArrayList;

class ActivityDialog$32 implements Runnable {
    final ActivityDialog this$0;
    final ImageCache val$imageCache;
    final int val$toolbarH;
    final ArrayList val$urls;

    ActivityDialog$32(ActivityDialog activityDialog, ArrayList arraylist, ImageCache imagecache, int j) {
        this$0 = activityDialog;
        val$urls = arraylist;
        val$imageCache = imagecache;
        val$toolbarH = j;
    }

    @Override
    public void run() {
        // Walks backwards so removing an entry does not shift the indexes still to be visited;
        // only urls already held in the cache stay.
        for (int i = val$urls.size() - 1; i >= 0; i--) {
            if (!val$imageCache.hasImage((String)val$urls.get(i)))
                val$urls.remove(i);
        }

        // Nothing is cached yet, so the avatar is left as it is.
        if (val$urls.isEmpty()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(val$toolbarH, val$toolbarH, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Tile side is half the toolbar height minus one, leaving a gap between tiles; for a
        // height of 100 a tile is 49 px.
        int i = val$toolbarH / 2 - 1;
        // A single image fills the whole square.
        if (val$urls.size() == 1) {
            Bitmap bitmap0 = val$imageCache.getBitmap((String)val$urls.get(0));
            bitmap0 = ImageUtils.bitmapScaled(bitmap0, val$toolbarH, val$toolbarH);
            canvas.drawBitmap(bitmap0, 0.0F, 0.0F, null);
            bitmap0.recycle();
        }
        // Two images are cropped to half-width, full-height strips and placed side by side.
        if (val$urls.size() == 2) {
            Bitmap bitmap1 = val$imageCache.getBitmap((String)val$urls.get(0));
            bitmap1 = ImageUtils.cropImage(bitmap1, i, val$toolbarH);
            // If a crop fails the method returns and the avatar is not replaced.
            if (bitmap1 == null) {
                return;
            }
            canvas.drawBitmap(bitmap1, 0.0F, 0.0F, null);
            bitmap1.recycle();
            Bitmap bitmap2 = val$imageCache.getBitmap((String)val$urls.get(1));
            bitmap2 = ImageUtils.cropImage(bitmap2, i, val$toolbarH);
            if (bitmap2 == null) {
                return;
            }
            canvas.drawBitmap(bitmap2, val$toolbarH / 2, 0.0F, null);
            bitmap2.recycle();
        }
        // Three images: two tiles on the top row and one tile at the bottom left.
        if (val$urls.size() == 3) {
            Bitmap bitmap3 = val$imageCache.getBitmap((String)val$urls.get(0));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, 0.0F, 0.0F, null);
            bitmap3.recycle();
            bitmap3 = val$imageCache.getBitmap((String)val$urls.get(1));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, val$toolbarH / 2, 0.0F, null);
            bitmap3.recycle();
            bitmap3 = val$imageCache.getBitmap((String)val$urls.get(2));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, 0.0F, val$toolbarH / 2, null);
            bitmap3.recycle();
        }
        // Four or more images: only the first four are drawn, one in each quarter.
        if (val$urls.size() > 3) {
            Bitmap bitmap4 = val$imageCache.getBitmap((String)val$urls.get(0));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, 0.0F, 0.0F, null);
            bitmap4.recycle();
            bitmap4 = val$imageCache.getBitmap((String)val$urls.get(1));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, 0.0F, val$toolbarH / 2, null);
            bitmap4.recycle();
            bitmap4 = val$imageCache.getBitmap((String)val$urls.get(2));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, val$toolbarH / 2, 0.0F, null);
            bitmap4.recycle();
            bitmap4 = val$imageCache.getBitmap((String)val$urls.get(3));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, val$toolbarH / 2, val$toolbarH / 2, null);
            bitmap4.recycle();
        }
        // The combined square is rounded before it is handed to the UI thread.
        bitmap = ImageUtils.getRounded(bitmap);
        this$0.onUiThread(new ActivityDialog$32$1(this, bitmap));
    }
}
