/*
 * Posted to the UI thread by ActivityDialog$32 to put the finished rounded collage into the
 * activity's avatar view.
 */
package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;

class ActivityDialog$32$1 implements Runnable {
    final ActivityDialog$32 outer;
    final Bitmap bitmap;

    ActivityDialog$32$1(ActivityDialog$32 outer, Bitmap bitmap1) {
        this.outer = outer;
        this.bitmap = bitmap1;
    }

    @Override
    public void run() {
        outer.activity.mImageAva.setImageBitmap(bitmap);
    }
}
