/*
 * Base activity that adds an unchecked generic view lookup and a UI-thread runner that does
 * nothing once the activity is finishing. It also sends the action bar home button to close(),
 * which subclasses can override.
 */
package com.melvevex.apphelpers.ui;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

public class ActivitySmart extends AppCompatActivity {
    public final Context mContext = this;

    @SuppressWarnings("unchecked")
    public <T> T getView(@IdRes int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) findViewById(id);
    }

    public final void onUiThread(Runnable r) {
        if (!isFinishing())
            runOnUiThread(r);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public Activity getActivity() {
        return this;
    }

    public void close() {
        finish();
    }
}
