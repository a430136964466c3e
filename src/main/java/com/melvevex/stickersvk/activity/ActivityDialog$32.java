/*
 * Builds a square avatar collage, toolbarH pixels on each side, from images already in the image
 * cache. It first drops every URL that is not cached, then draws one to four of the remaining
 * images into an ARGB canvas in a layout chosen by the count. It rounds the result and hands it to
 * ActivityDialog$32$1 on the UI thread. The caller's list is changed in place by the filtering
 * step.
 */
package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;

import java.util.ArrayList;

class ActivityDialog$32 implements Runnable {
    final ActivityDialog activity;
    final ImageCache imageCache;
    final int toolbarH;
    final ArrayList urls;

    ActivityDialog$32(ActivityDialog activityDialog, ArrayList arraylist, ImageCache imagecache, int j) {
        this.activity = activityDialog;
        this.urls = arraylist;
        this.imageCache = imagecache;
        this.toolbarH = j;
    }

    @Override
    public void run() {
        // Walks backwards so removing index i does not shift the entries still to be checked.
        for (int i = urls.size() - 1; i >= 0; i--) {
            if (!imageCache.hasImage((String)urls.get(i)))
                urls.remove(i);
        }

        // With nothing cached the avatar is left as it is.
        if (urls.isEmpty()) {
            return;
        }
        // ARGB_8888 keeps an alpha channel, so any area no tile covers stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(toolbarH, toolbarH, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Tile size for the split layouts. Example: toolbarH = 56 gives i = 27, and the second
        // tile starts at 28, so pixel 27 and pixel 55 on each axis stay empty as a gap.
        int i = toolbarH / 2 - 1;
        // A single image fills the whole square.
        if (urls.size() == 1) {
            Bitmap bitmap0 = imageCache.getBitmap((String)urls.get(0));
            bitmap0 = ImageUtils.bitmapScaled(bitmap0, toolbarH, toolbarH);
            canvas.drawBitmap(bitmap0, 0.0F, 0.0F, null);
            bitmap0.recycle();
        }
        // Two images become two vertical strips, each i wide and full height. If either crop
        // returns null the method stops without updating the avatar.
        if (urls.size() == 2) {
            Bitmap bitmap1 = imageCache.getBitmap((String)urls.get(0));
            bitmap1 = ImageUtils.cropImage(bitmap1, i, toolbarH);
            if (bitmap1 == null) {
                return;
            }
            canvas.drawBitmap(bitmap1, 0.0F, 0.0F, null);
            bitmap1.recycle();
            Bitmap bitmap2 = imageCache.getBitmap((String)urls.get(1));
            bitmap2 = ImageUtils.cropImage(bitmap2, i, toolbarH);
            if (bitmap2 == null) {
                return;
            }
            canvas.drawBitmap(bitmap2, toolbarH / 2, 0.0F, null);
            bitmap2.recycle();
        }
        // Three images go top-left, top-right and bottom-left. The bottom-right quarter stays
        // transparent.
        if (urls.size() == 3) {
            Bitmap bitmap3 = imageCache.getBitmap((String)urls.get(0));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, 0.0F, 0.0F, null);
            bitmap3.recycle();
            bitmap3 = imageCache.getBitmap((String)urls.get(1));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, toolbarH / 2, 0.0F, null);
            bitmap3.recycle();
            bitmap3 = imageCache.getBitmap((String)urls.get(2));
            bitmap3 = ImageUtils.bitmapScaled(bitmap3, i, i);
            canvas.drawBitmap(bitmap3, 0.0F, toolbarH / 2, null);
            bitmap3.recycle();
        }
        // Only the first four are used. The order is top-left, bottom-left, top-right,
        // bottom-right, which differs from the three-image layout.
        if (urls.size() > 3) {
            Bitmap bitmap4 = imageCache.getBitmap((String)urls.get(0));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, 0.0F, 0.0F, null);
            bitmap4.recycle();
            bitmap4 = imageCache.getBitmap((String)urls.get(1));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, 0.0F, toolbarH / 2, null);
            bitmap4.recycle();
            bitmap4 = imageCache.getBitmap((String)urls.get(2));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, toolbarH / 2, 0.0F, null);
            bitmap4.recycle();
            bitmap4 = imageCache.getBitmap((String)urls.get(3));
            bitmap4 = ImageUtils.bitmapScaled(bitmap4, i, i);
            canvas.drawBitmap(bitmap4, toolbarH / 2, toolbarH / 2, null);
            bitmap4.recycle();
        }
        // View changes must happen on the UI thread, so the rounded bitmap is posted through
        // onUiThread and not set here.
        bitmap = ImageUtils.getRounded(bitmap);
        activity.onUiThread(new ActivityDialog$32$1(this, bitmap));
    }
}
