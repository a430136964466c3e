/*
 * View, resource and bitmap helpers for activities, dialogs and adapters. They are all static and
 * keep no state except the row tags that getHolderView attaches. Lookups cast to whatever view
 * type the caller expects. The drawable helpers mutate the loaded drawable before tinting, so the
 * change stays off other users of the same resource. The theme helpers resolve an attribute to a
 * resource id before applying it, and decodeAvatarsCollageSquare draws several bitmaps into the
 * cells of one square canvas.
 */
package com.melvevex.apphelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

/**
 * Covers the casts of findViewById and getTag results to the caller's type. A wrong T fails with
 * ClassCastException where the result is assigned.
 */
@SuppressWarnings("unchecked")
public class UIUtils {
    /**
     * Tag key of getHolderView's per-row cache. setTag(int, Object) rejects keys of packages 0x00 and
     * 0x01, and package 0x7e is never given to this app's own resources (0x7f), so no caller's key clashes.
     */
    private static final int TAG_HOLDER = 0x7e000001;

    public static <T extends View> T getView(View v, @IdRes int id) {
        return (T) v.findViewById(id);
    }

    public static <T extends View> T getView(Activity a, @IdRes int id) {
        return (T) a.findViewById(id);
    }

    public static <T extends View> T getView(Dialog d, @IdRes int id) {
        return (T) d.findViewById(id);
    }

    /** findViewById whose result is cached on the row view, for adapters that recycle rows. */
    public static <T extends View> T getHolderView(View row, @IdRes int id) {
        // The cache is stored in a tag on the row itself, so it lives as long as the adapter
        // reuses that row.
        SparseArray<View> holder = (SparseArray<View>) row.getTag(TAG_HOLDER);
        if (holder == null) row.setTag(TAG_HOLDER, holder = new SparseArray<>());
        View v = holder.get(id);
        // An id that is not found stores null, which the next call sees as a miss and looks up
        // again.
        if (v == null) holder.put(id, v = row.findViewById(id));
        return (T) v;
    }

    public static Drawable getTintDrawable(Context c, @DrawableRes int drawable, @ColorRes int color) {
        // mutate gives this drawable its own state, so tinting it does not recolour the same
        // resource drawn elsewhere.
        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(c, drawable).mutate());
        DrawableCompat.setTint(d, ContextCompat.getColor(c, color));
        return d;
    }

    public static Drawable getVectorDrawableFiltered(Context c, @DrawableRes int drawable, @ColorRes int color) {
        // Same idea as getTintDrawable, but with an SRC_IN colour filter, which paints every
        // non-transparent pixel in the colour.
        Drawable d = AppCompatResources.getDrawable(c, drawable).mutate();
        d.setColorFilter(ContextCompat.getColor(c, color), PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static void setImageViewTint(ImageView iv, @DrawableRes int drawable, @ColorRes int color) {
        iv.setImageDrawable(getTintDrawable(iv.getContext(), drawable, color));
    }

    public static void setTextColotRes(TextView tv, @ColorRes int color) {
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), color));
    }

    public static View inflate(Context c, @LayoutRes int layout) {
        // With a null parent, the layout_ attributes of the layout's root are not applied.
        return LayoutInflater.from(c).inflate(layout, null);
    }

    /** The Activity behind a (possibly wrapped) Context, or null. */
    public static Activity scanForActivity(Context c) {
        // Unwraps wrappers such as themed contexts until an Activity turns up. An Application is a
        // wrapper too, but its chain ends in a base context that is not one, so the loop leaves
        // with null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static int getPixelsFromDp(int dp) {
        // Uses the system display density rather than a given Context's: 15 dp at density 1.5
        // gives Math.round(22.5) = 23.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setToolbar(AppCompatActivity a, @IdRes int id) {
        a.setSupportActionBar((Toolbar) a.findViewById(id));
    }

    public static Toolbar setToolbarWithBackArrow(AppCompatActivity a, @IdRes int id) {
        return setToolbarWithBackArrow(a, id, 0);
    }

    /** Sets the toolbar as the action bar with an Up arrow, tinted with tint unless it is 0. */
    public static Toolbar setToolbarWithBackArrow(AppCompatActivity a, @IdRes int id, @ColorRes int tint) {
        Toolbar toolbar = a.findViewById(id);
        a.setSupportActionBar(toolbar);
        // The Up arrow needs the action bar that setSupportActionBar just installed; the check
        // covers the case where there is none.
        if (a.getSupportActionBar() != null) a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The icon is mutated before tinting, so the Up arrow drawable used elsewhere keeps its
        // colour.
        if (tint != 0 && toolbar.getNavigationIcon() != null)
            DrawableCompat.setTint(toolbar.getNavigationIcon().mutate(), ContextCompat.getColor(a, tint));
        return toolbar;
    }

    /** The resource id a theme attribute points to (e.g. selectableItemBackground). */
    public static int getResourceAttr(Context c, @AttrRes int attr) {
        TypedValue tv = new TypedValue();
        // The true flag follows references, so an attribute that points to another attribute still
        // ends at a resource id. An attribute the theme lacks leaves resourceId at 0.
        c.getTheme().resolveAttribute(attr, tv, true);
        return tv.resourceId;
    }

    public static void setBackgroundResource(View v, @AttrRes int attr) {
        v.setBackgroundResource(getResourceAttr(v.getContext(), attr));
    }

    public static void setBatchVisibility(int visibility, View... views) {
        // Null entries are skipped, so views missing from a layout can be passed as they are.
        for (View v : views) if (v != null) v.setVisibility(visibility);
    }

    public static void setBatchClickListener(View.OnClickListener l, View... views) {
        for (View v : views) if (v != null) v.setOnClickListener(l);
    }

    public static void hideKeyboard(Activity a) {
        View v = a.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, which still names the
        // window whose keyboard is hidden.
        if (v == null) v = a.getWindow().getDecorView();
        ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View v) {
        // Focus comes first; the input method may ignore SHOW_IMPLICIT for a view that does not
        // hold focus.
        v.requestFocus();
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNightMode(Context c) {
        // uiMode packs several fields, and the mask keeps only the night bits.
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener l) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(l);
    }

    /**
     * Square collage of up to 4 avatars, each centre-cropped into its cell: 2 side by side, 3 as one
     * half and two quarters, 4 as a 2x2 grid. Null bitmaps are skipped; null when none is left.
     * The text argument is not used.
     */
    public static Bitmap decodeAvatarsCollageSquare(ArrayList<Bitmap> bitmaps, String text) {
        ArrayList<Bitmap> list = new ArrayList<>();
        // Keeps only the first four usable bitmaps; recycled ones cannot be drawn.
        for (Bitmap b : bitmaps) if (b != null && !b.isRecycled() && list.size() < 4) list.add(b);
        if (list.isEmpty()) return null;
        // The side s is the shorter edge of the first bitmap, e.g. a 300x200 bitmap gives s = 200
        // and half h = 100.
        int s = Math.min(list.get(0).getWidth(), list.get(0).getHeight()), h = s / 2, n = list.size();
        Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        for (int i = 0; i < n; i++) {
            // Trace with s = 200: for n = 3, i = 0 gets (0,0,100,200), i = 1 gets (100,0,200,100)
            // and i = 2 gets (100,100,200,200). For n = 4, i = 3 gets (100,100,200,200).
            Rect cell = n == 1 ? new Rect(0, 0, s, s)
                    : i == 0 && n < 4 ? new Rect(0, 0, h, s)
                    : n == 2 ? new Rect(h, 0, s, s)
                    : n == 3 ? new Rect(h, (i - 1) * h, s, i * h)
                    : new Rect(i % 2 * h, i / 2 * h, (i % 2 + 1) * h, (i / 2 + 1) * h);
            Bitmap b = list.get(i);
            // centre crop: the largest part of b with the cell's aspect ratio
            float scale = Math.min(b.getWidth() / (float) cell.width(), b.getHeight() / (float) cell.height());
            // E.g. a 400x300 bitmap into a 100x200 cell: scale = min(4, 1.5) = 1.5, so a 150x300
            // part is taken from x = 125, y = 0.
            int cw = (int) (cell.width() * scale), ch = (int) (cell.height() * scale);
            int x = (b.getWidth() - cw) / 2, y = (b.getHeight() - ch) / 2;
            // The source rectangle is scaled into the cell; a null Paint draws with default
            // settings.
            canvas.drawBitmap(b, new Rect(x, y, x + cw, y + ch), cell, null);
        }
        return out;
    }

    public static String getStringFromBundle(Bundle b, String key, String def) {
        // A null Bundle gives def, and Bundle.getString also returns def when the key is absent or
        // holds null.
        return b == null ? def : b.getString(key, def);
    }
}
