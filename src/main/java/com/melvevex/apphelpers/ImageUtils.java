package com.melvevex.apphelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Bitmap helpers. Each returns a new bitmap, so callers may recycle the result without touching
 * the source.
 */
public class ImageUtils {

    /**
     * createScaledBitmap may hand back src itself when the size already matches. The copy keeps
     * the promise that the result is always a new bitmap.
     */
    public static Bitmap bitmapScaled(Bitmap src, int w, int h) {
        Bitmap out = Bitmap.createScaledBitmap(src, w, h, true);
        return out == src ? src.copy(Bitmap.Config.ARGB_8888, true) : out;
    }

    /** Scales src to cover w x h and cuts out the centre. */
    public static Bitmap cropImage(Bitmap src, int w, int h) {
        // The larger factor makes src cover the whole target. Example: a 400x200 src into 100x100
        // gives scale 0.5, cw = ch = 200, x = 100, y = 0.
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        int cw = Math.round(w / scale), ch = Math.round(h / scale);
        int x = (src.getWidth() - cw) / 2, y = (src.getHeight() - ch) / 2;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, new Rect(x, y, x + cw, y + ch), new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** The centre square of src inside a circle, transparent outside. */
    public static Bitmap getRounded(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Moves the centre square to the origin. For example, a 300x200 src gives size 200 and a
        // shift of (-50, 0).
        m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /** The largest size with the source's aspect ratio that fits in maxW x maxH. */
    public static Point scaleImageSize(int srcW, int srcH, int maxW, int maxH) {
        float scale = Math.min((float) maxW / srcW, (float) maxH / srcH);
        // Each side is kept at least 1. For example, 1000x1 into 100x100 scales by 0.1 to 100x0,
        // which becomes 100x1.
        return new Point(Math.max(1, Math.round(srcW * scale)), Math.max(1, Math.round(srcH * scale)));
    }
}
