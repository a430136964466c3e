/*
 * Builds the settings screen in code: onCreate appends switches and rows to one LinearLayout in
 * display order, and each row stores its value in Sets and then calls an optional hook. Switches
 * are built by addSwitch and number rows by addValueRow with an input dialog; the notification
 * time uses a TimePickerDialog and night mode a list dialog. Two rows do background work through
 * DataLoader. One moves the sticker storage and, if the move fails, puts the switch back without
 * firing its listener again; the other counts the cache size shown on the clear-cache row.
 * isChannelDisabled is static and needs only a Context.
 */
package com.melvevex.stickersvk.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.helpers.DialogInputValue;
import com.melvevex.stickersvk.helpers.DialogItems;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.services.ServiceFloatingButton;
import com.melvevex.stickersvk.services.ServiceNewItemsChecker;
import com.melvevex.stickersvk.utils.SyncUserStorage;

import java.util.Locale;

/**
 * The settings the app reads, as a plain list of switches and value rows. Each row writes its
 * Sets key and calls the hook that goes with it (services, sync, storage).
 */
public class ActivitySettings extends ActivityExtended {

    /**
     * Hook for addSwitch, called after the new state is stored.
     */
    private interface OnToggle {
        void onToggle(boolean on);
    }

    /**
     * Container that every row is appended to, in the order onCreate adds them.
     */
    private LinearLayout mList;
    /**
     * Kept as fields so that the overlay request result and a failed storage move can change these
     * switches from code.
     */
    private SwitchCompat swFloatingButton, swProtectStorage;
    /** Set while a switch is put back after a failed change, so that its listener stays quiet */
    private boolean isReverting = false;

    /** True when the user turned off a notification channel the app posts to (Android 8+). */
    public static boolean isChannelDisabled(Context context) {
        // Before Android 8 there are no channels, so none can be disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks the new-sets channel and the push channel; one channel turned off is enough for
        // true, and a channel that does not exist yet counts as enabled.
        for (String id : new String[]{ServiceNewItemsChecker.CHANNEL_ID, "push_channel"}) {
            NotificationChannel channel = manager.getNotificationChannel(id);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        setTitle(R.string.action_settings);
        mList = findViewById(R.id.layerSettings);

        // Shown only while a channel is off; the row opens the system notification page of this
        // app.
        if (isChannelDisabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            addRow(R.string.setting_channel_disabled, v -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        // Turning notices on schedules the check service and turning them off stops it; the
        // default true matches the check in MainActivity's start-up.
        addSwitch(R.string.setting_notifications, Const.NOTIFICATION_ENABLED, true, on -> {
            if (on) ServiceNewItemsChecker.enableService(this);
            else ServiceNewItemsChecker.disable(this);
        });
        addNotificationTimeRow();
        // Example: MODE_NIGHT_NO shows the disabled label, MODE_NIGHT_YES the enabled label, and
        // any other mode, such as following the system, shows the system label.
        int night = UiHelper.getCurrentNightMode();
        setValue(addRow(R.string.setting_night_mode, v -> chooseNightMode()), R.string.setting_night_mode,
                getString(night == AppCompatDelegate.MODE_NIGHT_NO ? R.string.text_state_disabled
                        : night == AppCompatDelegate.MODE_NIGHT_YES ? R.string.text_state_enabled : R.string.setting_night_mode_system));

        // Off by default; turning it on asks for the overlay permission when it is missing.
        swFloatingButton = addSwitch(R.string.setting_floating_button, Const.FLOATING_BUTTON_ENABLED, false, this::onFloatingButton);
        // Stored as a value from 1 to 10 and applied as an alpha of value * 0.1, so the default 5
        // gives 0.5 and 10 gives full opacity.
        addValueRow(R.string.setting_floating_button_transparency, Const.FLOATING_BUTTON_TRANSPARENCY, 5, 1, 10,
                value -> ServiceFloatingButton.setButtonAlpha(value * 0.1f));

        addSwitch(R.string.setting_show_send_confirm, Const.SHOW_CONFIRM_SEND_STICKER, true, null);
        // The choice is also written to the synced user storage as "1" or "0".
        addSwitch(R.string.setting_show_download_confirm, Const.SHOW_CONFIRM_DOWNLOAD_STICKERS, true,
                on -> SyncUserStorage.storageSave("show_download_set_confirm", on ? "1" : "0"));
        addSwitch(R.string.title_send_typing, "dlg.typing", false, null);
        addSwitch(R.string.action_mark_messages_as_read, Const.SET_MARK_MESSAGES_READ, true, null);
        addSwitch(R.string.setting_graffiti_as_image, "graffiti_as_image", false, null);
        addSwitch(R.string.setting_autoadd_imagesticker, Const.AUTOADD_IMAGESTICKER_TO_SAVED, true, null);
        // The range 128 to 512 is passed to the dialog; there is no hook, so the new size exists
        // only in Sets.
        addValueRow(R.string.setting_sticker_size, Const.SETTING_STICKER_SIZE, CommonUtils.getDefaultStickerSize(), 128, 512, null);
        addValueRow(R.string.setting_recent_count, Const.SETTING_RECENT_STICKERS_COUNT, Const.DEFAULT_RECENT_STICKER, 1,
                Const.MAX_RECENT_COUNT, SyncUserStorage::saveRecentCount);
        addSwitch(R.string.setting_adult, Const.CATALOG_MATURE_FILTER, false, SyncUserStorage::saveMatureFilter);

        // addSwitch writes Sets first; moveStickersStorage then moves the stickers in the
        // background and sets the flag back if the move fails.
        swProtectStorage = addSwitch(R.string.setting_protect_storage, Const.TAG_PROTECTED_STORAGE_STICKERS, false,
                this::moveStickersStorage);
        addClearCacheRow();
        addRow(R.string.setting_reset_hints, v -> {
            CommonUtils.debugResetHelpDialogs();
            MyToast.toast(this, R.string.toast_hints_reset);
        });
    }

    /**
     * The listener stores the new state before it calls the hook, so a hook that reads Sets sees
     * the new value; while isReverting is set, it does neither.
     */
    private SwitchCompat addSwitch(int title, final String key, boolean defaultValue, final OnToggle hook) {
        SwitchCompat sw = new SwitchCompat(this);
        sw.setText(title);
        sw.setChecked(Sets.getBoolean(key, defaultValue));
        int pad = UIUtils.getPixelsFromDp(16);
        sw.setPadding(pad, pad, pad, pad);
        sw.setOnCheckedChangeListener((b, on) -> {
            if (isReverting) return;
            Sets.set(key, on);
            if (hook != null) hook.onToggle(on);
        });
        mList.addView(sw);
        return sw;
    }

    /**
     * A plain clickable text row; onClick may be null, and addNotificationTimeRow passes null and
     * sets its listener later.
     */
    private TextView addRow(int title, View.OnClickListener onClick) {
        TextView row = new TextView(this);
        row.setText(title);
        int pad = UIUtils.getPixelsFromDp(16);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundResource(UIUtils.getResourceAttr(this, android.R.attr.selectableItemBackground));
        row.setOnClickListener(onClick);
        mList.addView(row);
        return row;
    }

    private void setValue(TextView row, int title, String value) {
        // Title and current value go on two lines, for example the time row's title followed by
        // "13:30".
        row.setText(getString(title) + "\n" + value);
    }

    /** A number row edited with DialogInputValue; hook (may be null) gets the applied value. */
    private void addValueRow(final int title, final String key, final int defaultValue, final int min, final int max,
                             final DialogInputValue.SetValueCallback hook) {
        // A one-element array, so the click handler created inside the addRow call can reach the
        // row once addRow has returned it.
        final TextView[] row = new TextView[1];
        row[0] = addRow(title, v -> new DialogInputValue(this)
                .setMin(min).setMax(max).setDefault(defaultValue)
                .setValue(Sets.getInteger(key, defaultValue))
                .onApply(value -> {
                    // On apply, the value is stored, shown on the row and then passed to the hook,
                    // in that order.
                    Sets.set(key, value);
                    setValue(row[0], title, "" + value);
                    if (hook != null) hook.onSetValue(value);
                })
                .showDialog());
        setValue(row[0], title, "" + Sets.getInteger(key, defaultValue));
    }

    /** The daily new-sets check runs at this time; a change moves the scheduled check when notices are on. */
    private void addNotificationTimeRow() {
        final TextView row = addRow(R.string.setting_notification_time, null);
        // Defaults to 13:30 when nothing is stored; %02d pads each part, so hour 9 and minute 5
        // show as 09:05.
        final Runnable show = () -> setValue(row, R.string.setting_notification_time, String.format(Locale.US, "%02d:%02d",
                Sets.getInteger(Const.NOTIFICATION_HOUR, 13), Sets.getInteger(Const.NOTIFICATION_MINUTE, 30)));
        row.setOnClickListener(v -> new TimePickerDialog(this, (picker, h, m) -> {
            Sets.set(Const.NOTIFICATION_HOUR, h);
            Sets.set(Const.NOTIFICATION_MINUTE, m);
            show.run();
            // The check is rescheduled only while notices are on; with them off, the new time is
            // only stored.
            if (Sets.getBoolean(Const.NOTIFICATION_ENABLED, true)) ServiceNewItemsChecker.enableService(this);
        }, Sets.getInteger(Const.NOTIFICATION_HOUR, 13), Sets.getInteger(Const.NOTIFICATION_MINUTE, 30), true).show());
        show.run();
    }

    private void chooseNightMode() {
        // Following the system is offered from Android 10; earlier versions get the battery-saver
        // mode as the third item.
        int system = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        new DialogItems(this)
                .setTitle(getString(R.string.setting_night_mode))
                .addItem(R.string.text_state_disabled, AppCompatDelegate.MODE_NIGHT_NO)
                .addItem(R.string.text_state_enabled, AppCompatDelegate.MODE_NIGHT_YES)
                .addItem(R.string.setting_night_mode_system, system)
                .setOnItemSelected(new Callback() {
                    @Override
                    public void onCallback(Object data, int mode) {
                        // AppCompat recreates the open screens in the new mode
                        UiHelper.setNightMode(mode);
                    }
                })
                .show();
    }

    /** The bubble draws over other apps, which needs the overlay permission from Android 6 on. */
    private void onFloatingButton(boolean on) {
        // Turning the switch off stops the service only if it is running; turning it on without
        // the permission opens the system page for it, and onActivityResult checks the answer.
        if (!on) {
            if (ServiceFloatingButton.IS_STARTED) ServiceFloatingButton.stopService(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                    Const.ACTION_REQUEST_OVERLAY_API_M);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user came back without granting the permission, the switch is turned off through
        // its listener, so Sets is reset and onFloatingButton(false) runs.
        if (requestCode == Const.ACTION_REQUEST_OVERLAY_API_M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this))
            swFloatingButton.setChecked(false);
    }

    /** Moves the downloaded stickers between the cache and the files dir; a failed move keeps the old place. */
    private void moveStickersStorage(final boolean protect) {
        new DataLoader() {
            // Result of the move: zero or more is success, -1 means no free space, and any other
            // negative value is a general error.
            short result;

            @Override
            public void doInBackground() {
                result = CommonUtils.moveStickersStorageCache(protect);
            }

            @Override
            public void postExecute() {
                if (result >= 0) return;
                MyToast.toast(mContext, result == -1 ? R.string.toast_no_free_space : R.string.label_error_short);
                // On failure, the stored flag and the switch go back to the old state; isReverting
                // stops the listener from storing again and from starting another move.
                Sets.set(Const.TAG_PROTECTED_STORAGE_STICKERS, !protect);
                isReverting = true;
                swProtectStorage.setChecked(!protect);
                isReverting = false;
            }
        }.execute();
    }

    private void addClearCacheRow() {
        final TextView row = addRow(R.string.setting_clear_cache, v -> new AlertDialog.Builder(this)
                .setTitle(R.string.title_confirm_action)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnClear, (dialog, which) -> {
                    CommonUtils.clearAppOldCache(true, true);
                    MyToast.toast(this, R.string.toast_cache_cleared);
                    // After clearing, the row shows a size of zero without counting again.
                    setValue((TextView) v, R.string.setting_clear_cache, Utils.convertBytesToReadableSize(0));
                })
                .show());
        // The cache size is counted off the main thread and shown when done, unless the screen is
        // already finishing.
        new DataLoader() {
            long size;

            @Override
            public void doInBackground() {
                size = CommonUtils.countStickersCacheSize();
            }

            @Override
            public void postExecute() {
                if (!isFinishing()) setValue(row, R.string.setting_clear_cache, Utils.convertBytesToReadableSize(size));
            }
        }.execute();
    }
}
