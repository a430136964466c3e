/*
 * Hooks for this build variant: three callbacks that do nothing and three fixed answers about
 * which features apply.
 */
package com.melvevex.stickersvk;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Sets;

/**
 * Различия между сборками
 */
public class Flavors {

    public static void onAboutDialogShow(Activity activity, AlertDialog.Builder adb) {
    }

    public static void onActivityResult(Activity activity, int requestCode, String permission[], int[] grantResults) {
    }

    public static void onStart(Activity activity) {
    }

    public static boolean needApplyEnabledDBFilter() {
        // Returns true while the stored "apps.callcount" is 0, 1 or 2, since 3 + 1 is not below 4.
        return Sets.getInteger("apps.callcount", 0) + 1 < 4;
    }

    public static boolean isAppstoreVersion() {
        return true;
    }

    public static boolean vkTypeAllow() {
        return false;
    }
}
