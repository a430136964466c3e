/*
 * Loads one URL into the activity's avatar view, asking the image cache for a square of toolbarH
 * by toolbarH, with the camera drawable as placeholder.
 */
package com.melvevex.stickersvk.activity;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.stickersvk.R;

class ActivityDialog$31 implements Runnable {
    final ActivityDialog activity;
    final ImageCache imageCache;
    final int toolbarH;
    final String url;

    ActivityDialog$31(ActivityDialog activityDialog, ImageCache imageCache, String s, int j) {
        this.activity = activityDialog;
        this.imageCache = imageCache;
        this.url = s;
        this.toolbarH = j;
    }

    @Override
    public void run() {
        imageCache.setSize(url, toolbarH, toolbarH).loadImageToView(url, activity.mImageAva, R.drawable.camera_50);
    }
}
