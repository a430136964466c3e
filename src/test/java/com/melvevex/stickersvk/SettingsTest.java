package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivitySettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the main drawer: each switch and value row writes the key that its reader reads. */
public class SettingsTest extends StubbedAppTest {

    /** The value row whose text starts with the title (its text is the title, then the value). */
    private static TextView row(Activity settings, int title) {
        // Only TextView children of layerSettings count. They are matched by prefix because their
        // text is the title, then a newline and the value.
        ViewGroup list = view(settings, R.id.layerSettings);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView
                    && ((TextView) list.getChildAt(i)).getText().toString().startsWith(settings.getString(title)))
                return (TextView) list.getChildAt(i);
        // Throws instead of returning null, so a renamed title fails right here.
        throw new AssertionError("no row " + settings.getString(title));
    }

    /**
     * Depth-first search; it returns the first EditText found, or null if there is none.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText)
            return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void switchesAndValueRowsChangeWhatTheirReadersDoAndStayAsSet() throws Exception {
        Activity main = AppRunner.launch().get();
        ActivitySettings settings = NoticesTest.openSettings(main);

        // A switch: stickers go out as images from now on.
        assertFalse(CommonUtils.sendGraffitiAsImage());
        NoticesTest.settingsSwitch(settings, R.string.setting_graffiti_as_image).performClick();
        assertTrue(CommonUtils.sendGraffitiAsImage());

        // A value row: its dialog refuses a value out of the range and applies one inside it.
        row(settings, R.string.setting_sticker_size).performClick();
        // Lets the click show its dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = editText(dialog.getWindow().getDecorView());
        value.setText("600");
        // The positive button stays disabled while the value is out of range, here 600; 300 is
        // accepted.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        value.setText("300");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, CommonUtils.getStickerSize());

        // A row with a hook: the notice time moves the scheduled daily check to that time.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        row(settings, R.string.setting_notification_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long latency = NoticesTest.jobs().getPendingJob(302).getMinLatencyMillis();
        // Latency is over 2 h whenever the minutes are past 0. It is at most 3 h, plus 1 s of
        // slack for a start exactly on the hour.
        assertTrue("the check runs in 2 to 3 hours, not in " + latency, latency > 2 * 3600_000L && latency <= 3 * 3600_000L + 1000);
        assertEquals(hour, Sets.getInteger("notification.h", 0));

        // The screen opened again shows what was set.
        ActivitySettings again = NoticesTest.openSettings(main);
        assertTrue(NoticesTest.settingsSwitch(again, R.string.setting_graffiti_as_image).isChecked());
        assertEquals(settings.getString(R.string.setting_sticker_size) + "\n300", row(again, R.string.setting_sticker_size).getText().toString());
        // The time is zero-padded, for example hour 9 shows as "09:00".
        assertEquals(String.format("%s\n%02d:00", settings.getString(R.string.setting_notification_time), hour),
                row(again, R.string.setting_notification_time).getText().toString());
    }
}
