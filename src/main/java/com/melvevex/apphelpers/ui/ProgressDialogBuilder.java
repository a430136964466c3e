/*
 * Collects settings for a progress dialog; build then makes a new ProgressDialog from them and
 * keeps it for getDialog and dismiss. Settings must be made before build or show, since later
 * changes only affect the next build. show builds and shows in one call. isCancelled is set by the
 * dialog's listeners and never reset, so a builder reports a cancel from any dialog it has built.
 */
package com.melvevex.apphelpers.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;

/**
 * Builder around ProgressDialog; every setter returns the builder. setMax switches to the horizontal
 * bar. isCancelled turns true when the negative button is pressed or the dialog is cancelled.
 */
public class ProgressDialogBuilder {
    public boolean isCancelled = false;
    private final Context mContext;
    private ProgressDialog dialog;
    private CharSequence title, message, negativeText, positiveText;
    private DialogInterface.OnClickListener negativeListener, positiveListener;
    private boolean cancelable = true, indeterminate = true;
    /**
     * -1 keeps the spinner style; any value from 0 up selects the horizontal bar with that
     * maximum.
     */
    private int max = -1;

    public ProgressDialogBuilder(Context context) {
        mContext = context;
    }

    public ProgressDialogBuilder setTitle(@StringRes int res) {
        return setTitle(mContext.getString(res));
    }

    public ProgressDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProgressDialogBuilder setMessage(@StringRes int res) {
        return setMessage(mContext.getString(res));
    }

    public ProgressDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ProgressDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        return this;
    }

    public ProgressDialogBuilder setMax(int max) {
        this.max = max;
        return this;
    }

    /** The listener may be null: the button then only dismisses the dialog. */
    public ProgressDialogBuilder setNegativeButton(@StringRes int res, DialogInterface.OnClickListener l) {
        negativeText = mContext.getString(res);
        negativeListener = l;
        return this;
    }

    public ProgressDialogBuilder setPositiveButton(@StringRes int res, DialogInterface.OnClickListener l) {
        positiveText = mContext.getString(res);
        positiveListener = l;
        return this;
    }

    public ProgressDialog build() {
        // Each call makes a new dialog and replaces the one that dismiss and getDialog refer to.
        dialog = new ProgressDialog(mContext);
        if (max >= 0) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(max);
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // A touch outside never cancels, even when cancelable is true; only the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(indeterminate);
        // Cancels by back key count too, not only the negative button.
        dialog.setOnCancelListener(d -> isCancelled = true);
        if (negativeText != null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (d, which) -> {
                // Set before the caller's listener runs, so that listener already sees the flag.
                isCancelled = true;
                if (negativeListener != null) negativeListener.onClick(d, which);
            });
        if (positiveText != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        return dialog;
    }

    public ProgressDialog show() {
        build().show();
        return dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        // Does nothing before build or while the dialog is hidden.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
