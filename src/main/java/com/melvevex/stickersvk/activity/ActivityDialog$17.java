/*
 * When an animation finishes, clears the image view, recycles its bitmap if there is one, and
 * removes the thumbnail view from the activity's attachment scroll layer.
 */
package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ActivityDialog$17 implements Animation.AnimationListener {
    final ActivityDialog activity;
    final Bitmap bitmap;
    final ImageView imageView;
    final View thumbView;

    ActivityDialog$17(ActivityDialog activityDialog, Bitmap bitmap, ImageView imageView, View v) {
        this.activity = activityDialog;
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.thumbView = v;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view is cleared before recycle() so it never keeps drawing a recycled bitmap, which
        // Android rejects at draw time.
        if (bitmap != null) {
            imageView.setImageBitmap(null);
            bitmap.recycle();
        }
        activity.layerScrollMsgAttaches.removeView(thumbView);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
