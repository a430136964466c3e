package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;

class ActivityDialog$32$1 implements Runnable {
    final ActivityDialog$32 this$1;
    final Bitmap val$bitmap;

    ActivityDialog$32$1(ActivityDialog$32 outer, Bitmap bitmap1) {
        this$1 = outer;
        val$bitmap = bitmap1;
    }

    @Override
    public void run() {
        // Runs on the UI thread, because only that thread may touch mImageAva.
        this$1.this$0.mImageAva.setImageBitmap(val$bitmap);
    }
}
