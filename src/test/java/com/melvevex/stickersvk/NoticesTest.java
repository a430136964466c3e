/*
 * Covers what the app does without the user: the daily new-sets job and its notice, the floating
 * button service started when the app goes to the background, and a silent push broadcast that
 * edits settings. runJob plays the job scheduler's part by building the scheduled service and
 * calling onStartJob. The drawer and settings helpers are static so other tests can use them.
 * Tests change the stub server's files and Sets values. They check notifications, pending jobs,
 * started services and windows through Robolectric shadows.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.activity.ActivitySettings;
import com.melvevex.stickersvk.services.ServiceFloatingButton;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.yandex.metrica.push.YandexMetricaPush;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

import java.nio.file.Files;

import stubserver.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What runs by itself: the new-sets check and its notice, the floating button, and the silent push. */
public class NoticesTest extends StubbedAppTest {
    /**
     * The job id under which the app schedules the daily new-sets check.
     */
    private static final int DAILY_CHECK = 302;

    static JobScheduler jobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /** Runs the job the app scheduled under id as the JobScheduler does, and waits until the job says it finished. */
    @SuppressWarnings("unchecked")
    static void runJob(int id) throws Exception {
        // The job is cancelled before it runs, so a pending job afterwards can only be one the job
        // scheduled again itself.
        JobInfo job = jobs().getPendingJob(id);
        assertNotNull("job " + id + " is scheduled", job);
        jobs().cancel(id);
        // The service class is taken from the job's component, so whichever service the app
        // registered for the job is run.
        JobService service = Robolectric.buildService((Class<? extends JobService>) Class.forName(job.getService().getClassName()))
                .create().get();
        // onStartJob returning true means the work goes on asynchronously, so the shadow's
        // finished flag is awaited; false means the job is already done.
        if (service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null)))
            await("job " + id + " to finish", ((ShadowJobService) Shadow.extract(service))::getIsJobFinished);
    }

    /** Clicks the main drawer's item with that title (scrolled to, as the drawer is longer than the screen). */
    static void clickDrawerItem(Activity main, int title) {
        ((DrawerLayout) view(main, R.id.drawerLayout)).openDrawer(GravityCompat.START);
        MaterialDrawerSliderView slider = view(main, R.id.slider);
        // Scrolls to the adapter's position for that identifier first, since rows far down the
        // drawer aren't laid out until reached.
        slider.getRecyclerView().scrollToPosition(slider.getAdapter().getPosition(title));
        await("the drawer's item", () -> findText(slider, main.getString(title)) != null);
        View item = findText(slider, main.getString(title));
        // Climbs to the RecyclerView's direct child, the drawer item that takes the click.
        while (item.getParent() != slider.getRecyclerView())
            item = (View) item.getParent();
        item.performClick();
    }

    static ActivitySettings openSettings(Activity main) {
        clickDrawerItem(main, R.string.action_settings);
        // The drawer click only records the intent, so the settings activity is built from it
        // here.
        return Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static SwitchCompat settingsSwitch(Activity settings, int title) {
        // The switch is found by its label, so the label must be the switch's own text.
        return (SwitchCompat) findText(view(settings, R.id.layerSettings), settings.getString(title));
    }

    private void addServerSets() throws Exception {
        // The new sets are spliced in before the last '}' of the file, which must be the closing
        // brace of its top-level object.
        String sets = new String(Files.readAllBytes(web("stickers-data.example/vkstickers/stickers.json")));
        Files.write(web("stickers-data.example/vkstickers/stickers.json"), (sets.substring(0, sets.lastIndexOf('}'))
                + ", \"5\": {\"type\": \"vk\", \"index\": 5, \"id\": \"vk_five\", \"count\": 1, \"title\": \"Five\", "
                + "\"thumb\": \"\", \"tags\": \"five\", \"category\": \"nature\", \"vk\": {\"range\": \"9041\"}}"
                + ", \"6\": {\"type\": \"vk\", \"index\": 6, \"id\": \"vk_six\", \"count\": 1, \"title\": \"Six\", "
                + "\"thumb\": \"\", \"tags\": \"six\", \"category\": \"nature\", \"vk\": {\"range\": \"9051\"}}}").getBytes());
    }

    @Test
    public void dailyCheckWithNewerServerSetsPostsANoticeThatOpensTheCatalogue() throws Exception {
        Activity main = AppRunner.launch().get();
        // Lets the app finish its start-up work before the job is run.
        AppRunner.settle(main, 1500, 15000);
        // The first check only notes the server's last set; the next day's check finds two newer ones.
        runJob(DAILY_CHECK);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // No notification after the first check, since there was nothing newer yet.
        assertEquals(0, shadowOf(notifications).size());
        addServerSets();
        runJob(DAILY_CHECK);

        // The new-sets notice is posted under notification id 1.
        Notification notice = shadowOf(notifications).getNotification(1);
        assertNotNull(notice);
        assertEquals(main.getString(R.string.text_notification_new_sets_available), shadowOf(notice).getContentText());
        assertNotNull("the check is scheduled again", jobs().getPendingJob(DAILY_CHECK));
        // The notice's tap intent, run through MainActivity, must select the stickers tab.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(R.id.navigation_stickers, ((BottomNavigationView) view(opened, R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void noticesTurnedOffInSettingsLeaveNoCheckScheduledAfterAStartOrABoot() throws Exception {
        Activity main = AppRunner.launch().get();
        // A plain launch schedules the daily check when notices are on.
        assertNotNull(jobs().getPendingJob(DAILY_CHECK));
        settingsSwitch(openSettings(main), R.string.setting_notifications).performClick();
        assertNull(jobs().getPendingJob(DAILY_CHECK));

        // Both a new launch and a boot broadcast must leave the check unscheduled; idling the main
        // looper delivers the broadcast first.
        AppRunner.launch();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(jobs().getPendingJob(DAILY_CHECK));
    }

    /** Sends the app to the background as the home button does; true when the floating button's service was started. */
    private static boolean backgrounded(ActivityController<Activity> controller) {
        Application app = RuntimeEnvironment.getApplication();
        // Stopping is what starts the service, and waitFor gives up after 2.5 s. Peeking doesn't
        // consume the intent, so the caller can still read it. Starting and resuming again readies
        // the controller for another call.
        controller.pause().stop();
        boolean started = AppRunner.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 2500);
        controller.start().resume();
        return started;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingButtonShowsWhenTheAppGoesToTheBackgroundWithTheSettingOnAndATapOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> main = AppRunner.launch();
        assertFalse(backgrounded(main));

        Sets.set("floatingButton.enabled", true);
        assertTrue(backgrounded(main));
        Intent start = shadowOf(app).getNextStartedService();
        // Builds the floating button service from the recorded intent and delivers one start
        // command, as the system would.
        Robolectric.buildService(ServiceFloatingButton.class, start).create().startCommand(0, 1);
        View button = null;
        // The button is the window view that is an ImageButton; with several, the last one wins.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (window instanceof ImageButton)
                button = window;
        assertNotNull("the button over other apps", button);
        assertTrue(ServiceFloatingButton.IS_STARTED);

        // A drag moves it and keeps its place; a tap opens the app's recent stickers and hides it.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 60, 90);
        touch(button, MotionEvent.ACTION_UP, 60, 90);
        // A drag of 50 px right and 80 px down from (10, 10) leaves X at 50 and Y at 180 in the
        // settings.
        assertEquals(50, Sets.getInteger("floatingButton.X", 0));
        assertEquals(180, Sets.getInteger("floatingButton.Y", 0));
        // Down and up at one point with no move counts as a tap.
        touch(button, MotionEvent.ACTION_DOWN, 60, 90);
        touch(button, MotionEvent.ACTION_UP, 60, 90);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap also stops the floating button service.
        assertEquals(ServiceFloatingButton.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(R.id.navigation_recent, ((BottomNavigationView) view(opened, R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void silentPushRunsTheCommandsOfItsPayload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // top_enabled is set first, so its removal by the payload can be seen.
        Sets.set("top_enabled", true);
        // The action name starts with the app's package name, and setPackage sends the broadcast
        // to the app alone. The payload sets stats_enabled through update_params and removes
        // top_enabled through del_param.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.ymp.SILENT_PUSH_RECEIVE").setPackage(app.getPackageName())
                .putExtra(YandexMetricaPush.EXTRA_PAYLOAD,
                        "{\"action\": \"update_params\", \"params\": {\"stats_enabled\": true}, \"del_param\": \"top_enabled\"}"));
        // Idling the main looper delivers the broadcast before the settings are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Sets.getBoolean("stats_enabled", false));
        assertFalse(Sets.has("top_enabled"));
    }
}
