/*
 * Runs each reporting path end to end against the stub servers. The statistics test edits the
 * served config, takes the network and the server down and brings them back, and runs scheduled
 * jobs by id through NoticesTest.runJob. It then reads the form posts FormPosts recorded for a
 * host and path. The crash test goes from ACRA's handler through its consent dialog to the queued
 * job that posts the report.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.db.DBHelper;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.AppRunner;
import stubserver.FormPosts;
import stubserver.Json;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app sends about itself: the statistics of installed sets and the crash reports. */
public class ReportsTest extends StubbedAppTest {
    /**
     * The key FormPosts.received uses for posts to the crash report endpoint.
     */
    private static final String CRASH_REPORTS = "crash-reports.example/reports/crash_report.php";

    @Test
    public void statisticsQueuedOfflineAreSentWithTheDelayedCheckWhenTheNetworkComesBack() throws Exception {
        // The server's config turns the statistics on and lets them go out at once.
        String config = new String(Files.readAllBytes(web("stickers-data.example/vkstickers/app_config.json")));
        Files.write(web("stickers-data.example/vkstickers/app_config.json"),
                config.replace("\"params\": {", "\"params\": {\"stats_enabled\": true, \"stats_cache_time\": 0, ").getBytes());
        AccountsTest.signIn(null, "token-user-101", "101");
        Activity main = AppRunner.launch().get();
        await("the catalogue", () -> findText(view(main, R.id.lvStickerSets), "Blue squares") != null);
        AppRunner.settle(main, 1500, 15000);

        // Offline: a set is added in the catalogue and the daily check cannot reach the server.
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        // Kept so the same network state can be restored once the server is back.
        NetworkInfo online = network.getActiveNetworkInfo();
        StubServers.stop();
        // Stopping the server and clearing the active network together make the app offline on
        // both counts.
        shadowOf(network).setActiveNetworkInfo(null);
        View row = findText(view(main, R.id.lvStickerSets), "Blue squares");
        // Climbs from the title to the first ancestor that holds the row's switch.
        while (row.findViewById(R.id.switchAdded) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.switchAdded).performClick();
        NoticesTest.runJob(302);
        // The failed check leaves the install event queued in the database.
        assertTrue(DBHelper.getInstance().getStats() != null);

        StubServers.start(data);
        shadowOf(network).setActiveNetworkInfo(online);
        NoticesTest.runJob(303);
        await("the statistics", () -> !FormPosts.received("api-host.example/stat").isEmpty());
        // stat_data is a JSON array string of events, and the set install is the first one.
        List<?> events = (List<?>) Json.parse((String) FormPosts.received("api-host.example/stat").get(0).get("stat_data"));
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("install_app_set", event.get("action"));
        assertEquals("vk_blue_squares", event.get("set_id"));
        // The user id is sent as the MD5 of "101", not as the raw id.
        assertEquals(Utils.getStringMD5("101"), event.get("uid"));
        await("the sent statistics to leave the queue", () -> DBHelper.getInstance().getStats() == null);
    }

    @Test
    public void aCrashReportAsksFirstAndThenReachesTheCrashReportHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What ACRA's handler of uncaught exceptions does, short of ending the process.
        ACRA.getErrorReporter().handleException(new IllegalStateException("broken sticker"));
        // Handling the exception starts the consent dialog instead of sending.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), ask.getComponent().getClassName());
        // With no job 0 pending, nothing has been queued before consent.
        assertNull("nothing is sent before the user agrees", NoticesTest.jobs().getPendingJob(0));

        Robolectric.buildActivity(CrashReportDialog.class, ask).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive click posted, which is what queues job
        // 0.
        shadowOf(Looper.getMainLooper()).idle();
        await("the report to be queued", () -> NoticesTest.jobs().getPendingJob(0) != null);
        // Running the job sends the report. It must arrive once, with the exception message in
        // STACK_TRACE and the install_source string as source.
        NoticesTest.runJob(0);

        List<Map<String, Object>> reports = FormPosts.received(CRASH_REPORTS);
        assertEquals(1, reports.size());
        assertTrue(((String) reports.get(0).get("STACK_TRACE")).contains("broken sticker"));
        assertEquals(app.getString(R.string.install_source), reports.get(0).get("source"));
    }
}
