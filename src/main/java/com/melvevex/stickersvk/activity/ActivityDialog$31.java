package com.melvevex.stickersvk.activity;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.stickersvk.R;

class ActivityDialog$31 implements Runnable {
    final ActivityDialog this$0;
    final ImageCache val$imageCache;
    final int val$toolbarH;
    final String val$url;

    ActivityDialog$31(ActivityDialog activityDialog, ImageCache imageCache, String s, int j) {
        this$0 = activityDialog;
        val$imageCache = imageCache;
        val$url = s;
        val$toolbarH = j;
    }

    @Override
    public void run() {
        // Requests a square image with both sides equal to the toolbar height, with camera_50 as
        // the fallback drawable.
        val$imageCache.setSize(val$url, val$toolbarH, val$toolbarH).loadImageToView(val$url, this$0.mImageAva, R.drawable.camera_50);
    }
}
