/*
 * Shows toasts through static calls or through an instance that holds one Context. Every variant
 * ends in post, which drops a null Context and queues the toast on the main thread, so callers on
 * any thread get the same behaviour. The OnUi variants act just like the plain ones.
 */
package com.melvevex.apphelpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * Toasts that may be requested from any thread: each one is posted to the main looper. A null
 * Context shows nothing.
 */
public class MyToast {
    /**
     * Bound to the main looper when the class loads, so post may run on any thread, including one
     * with no looper of its own.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;

    public MyToast(Context context) {
        mContext = context;
    }

    public static void toast(Context c, @StringRes int res) {
        toast(c, res, false);
    }

    public static void toast(Context c, String text) {
        post(c, text, false, 0);
    }

    public static void toast(Context c, @StringRes int res, boolean isLong) {
        // The string is resolved on the calling thread, so the null check is needed here:
        // getString would fail before post could drop the call.
        if (c != null) post(c, c.getString(res), isLong, 0);
    }

    public static void toastL(Context c, @StringRes int res) {
        toast(c, res, true);
    }

    public static void toastL(Context c, String text) {
        post(c, text, true, 0);
    }

    public void fast(@StringRes int res) {
        toast(mContext, res, false);
    }

    public void fast(String text) {
        post(mContext, text, false, 0);
    }

    public void fastOnUi(@StringRes int res) {
        fast(res);
    }

    public void fastOnUi(String text) {
        fast(text);
    }

    public void longOnUi(String text) {
        post(mContext, text, true, 0);
    }

    public void longToast(String text) {
        post(mContext, text, true, 0);
    }

    public void show(@StringRes int res, boolean isLong) {
        toast(mContext, res, isLong);
    }

    public void show(String text, boolean isLong) {
        post(mContext, text, isLong, 0);
    }

    public void showOnUiThread(String text, boolean isLong) {
        post(mContext, text, isLong, 0);
    }

    /** bgColor tints the toast background where the system still gives toasts a view. */
    public void showOnUiThread(String text, boolean isLong, @ColorRes int bgColor) {
        post(mContext, text, isLong, bgColor);
    }

    private static void post(final Context c, final CharSequence text, final boolean isLong, final int bgColor) {
        if (c == null) return;
        // Runs later on the main thread. The toast is made from the application context, while the
        // tint colour is still read through c.
        mainHandler.post(() -> {
            Toast t = Toast.makeText(c.getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            View v = t.getView();
            // A bgColor of 0 means no tint; it is the value every method passes except
            // showOnUiThread with a colour.
            if (bgColor != 0 && v != null)
                v.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(c, bgColor)));
            t.show();
        });
    }
}
