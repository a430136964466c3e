package com.melvevex.stickersvk.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ActivityDialog$17 implements Animation.AnimationListener {
    final ActivityDialog this$0;
    final Bitmap val$bitmap;
    final ImageView val$imageView;
    final View val$thumbView;

    ActivityDialog$17(ActivityDialog activityDialog, Bitmap bitmap, ImageView imageView, View v) {
        this$0 = activityDialog;
        val$bitmap = bitmap;
        val$imageView = imageView;
        val$thumbView = v;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs once the thumbnail's exit animation finishes, so the bitmap is freed only after it
        // is no longer drawn.
        if (val$bitmap != null) {
            // Detach the bitmap from the view before recycling it, so the view never tries to draw
            // a recycled bitmap.
            val$imageView.setImageBitmap(null);
            val$bitmap.recycle();
        }
        // The thumbnail is removed from the attachment strip whether or not a bitmap was supplied.
        this$0.layerScrollMsgAttaches.removeView(val$thumbView);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
