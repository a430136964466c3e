/*
 * Keeps the whole image transform in one Matrix and tracks the zoom separately in scale, relative
 * to the fitted size. Pinch, double-tap and drag gestures post their changes onto that matrix, and
 * each change goes through applyMatrix so the image stays centred or edge-bound. A new drawable or
 * a new view size resets everything to fit-center, and canScrollHorizontally tells a parent pager
 * whether the image can still pan.
 */
package com.melvevex.stickersvk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView shown fit-center, with pinch and double-tap zoom and panning while zoomed. A single
 * tap still fires the OnClickListener; while zoomed it takes horizontal drags from a ViewPager
 * until the image edge is reached.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image, where 1 means fitted. fitCenter resets it to 1 and zoomTo
     * keeps it within 1 to MAX_SCALE.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The scale factor is the change since the previous scale event, so multiplying
                // accumulates it: at scale 2, a factor of 1.1 asks for 2.2.
                zoomTo(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: any zoom above 1 snaps back to fit, and at 1 it zooms to 2.5
                // around the tapped point.
                if (scale > 1f) fitCenter();
                else zoomTo(2.5f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags do nothing while fitted; once zoomed, applyMatrix pulls any overshoot back
                // so the edges stay inside the view.
                if (scale <= 1f) return false;
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f) return false;
        RectF r = getImageRect();
        // The 1px slack absorbs float rounding after applyMatrix has pinned an edge exactly to 0
        // or the width. A right edge at width + 0.5 counts as reached, so the pager gets the
        // swipe.
        return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    private void fitCenter() {
        // also called from the super constructor, before the fields are set
        if (matrix == null) return;
        scale = 1f;
        Drawable d = getDrawable();
        // Without a drawable or before layout the matrix stays as it was, though scale is still
        // reset.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        // The factor is relative, so a pinch past the limit at scale 4 gives factor 1 and changes
        // nothing.
        float factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    /** Keeps the image centred when smaller than the view and its edges inside the view otherwise. */
    private void applyMatrix() {
        RectF r = getImageRect();
        // For a 1000px-wide view, an 800px image with left 50 gets dx 50 and is centred. A 1500px
        // image with left 20 gets dx -20.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
