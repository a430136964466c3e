/*
 * Base activity that sends the Up button to close and dismisses the dialogs registered through
 * assignAlertDialog when it is destroyed. It also passes each onActivityResult to every callback
 * added with assignToOnResult. Both lists live as long as the activity.
 */
package com.melvevex.apphelpers.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

public class ActivityExtended extends AppCompatActivity {
    public final Context mContext = this;
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    private final ArrayList<Callback> resultCallbacks = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int id) {
        return (T) findViewById(id);
    }

    public final void onUiThread(Runnable r) {
        // Once finish has been called the runnable is dropped, so a late result does not touch a
        // closing screen.
        if (!isFinishing())
            runOnUiThread(r);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through close, so a subclass that overrides close changes what Up does as well.
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public ActivityExtended getActivity() {
        return this;
    }

    /** The dialog is dismissed with the activity, so that its window does not leak. */
    public void assignAlertDialog(Dialog dialog) {
        if (dialog != null)
            dialogs.add(dialog);
    }

    /** The callback gets each activity result as (Integer requestCode, resultCode). */
    public void assignToOnResult(Callback callback) {
        resultCallbacks.add(callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterates over a copy, so a callback may register further callbacks during delivery. The
        // Intent is not passed on.
        for (Callback callback : new ArrayList<>(resultCallbacks))
            callback.onCallback(requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // Only dialogs still showing are dismissed; the list is then cleared so the activity no
        // longer holds them.
        for (Dialog dialog : dialogs)
            if (dialog.isShowing())
                dialog.dismiss();
        dialogs.clear();
        super.onDestroy();
    }

    public void close() {
        finish();
    }
}
