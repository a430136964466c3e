/*
 * Chooses and applies the app's night mode through AppCompatDelegate, stores the user's choice in
 * Sets under "night_mode", and caches whether a dark theme is actually in effect. isNight()
 * returns that cache, so applyNightModeStyle or updateNightModeState must run first; until then it
 * returns false.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.R;

public class UiHelper {

    private static boolean isNightModeActive;

    public static void applyNightModeStyle(Activity activity) {

        int nightMode = getCurrentNightMode();
        int current = AppCompatDelegate.getDefaultNightMode();
        // Sets the mode only when it differs, since changing the default night mode can recreate
        // running activities.
        if(current != nightMode)
            AppCompatDelegate.setDefaultNightMode(nightMode);

        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            isNightModeActive = false;
        } else {
            // Any mode other than MODE_NIGHT_NO may still yield a light theme, so the real state
            // is read from the configuration or the nightstate resource.
            isNightModeActive = UIUtils.isNightMode(activity) || activity.getResources().getBoolean(R.bool.nightstate);
        }
    }

    /**
     * A stored value always wins. Without one, the first launch gets MODE_NIGHT_NO, and later
     * launches get FOLLOW_SYSTEM on Q and above, AUTO_BATTERY from Lollipop up to Q, and NO below
     * Lollipop.
     */
    public static int getCurrentNightMode() {
        int defaultMode = AppCompatDelegate.MODE_NIGHT_NO;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            defaultMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            defaultMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;

        int mode = AppCompatDelegate.MODE_NIGHT_NO;
        if(Sets.has("night_mode")) {
            mode = Sets.getInteger("night_mode", defaultMode);
        } else if(!App.isFirstLaunch) {
            mode = defaultMode;
        }
        return mode;
    }

    public static void setNightMode(int mode) {
        Sets.set("night_mode", mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static void forceNightMode(boolean force) {
        if(force) {
            setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    public static boolean isNightEnabled() {
        // True only for a forced MODE_NIGHT_YES; the follow-system and battery modes return false
        // even when the theme is dark.
        return getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    }

    public static void updateNightModeState(Context context) {
        isNightModeActive = UIUtils.isNightMode(context) || context.getResources().getBoolean(R.bool.nightstate);
    }

    public static boolean isNight() {
        return isNightModeActive;
    }

}
