/*
 * Runs the periodic check for new items as a JobScheduler job. onStartJob hands the work to a new
 * thread and returns true, so the job stays open after it returns. That thread runs a
 * TaskCheckNewItems task. Whether the task finishes or fails to load, it calls
 * TaskCheckNewItems.registerJobChecker and then jobFinished without asking for a reschedule. An
 * "is_test" extra first posts a test notification and is also passed to startTask.
 */
package com.melvevex.stickersvk.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.work.Configuration;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobDailyChecker extends JobService { //Android 5+


    public JobDailyChecker() {
        new Configuration.Builder()
                .setJobSchedulerJobIdRange(0,1000);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        runCheckingThreadTask(params);
        // Returning true tells the system the work goes on in another thread until jobFinished is
        // called.
        return true;
    }

    private void runCheckingThreadTask(final JobParameters jobParameters) {
        boolean isTest = jobParameters.getExtras().containsKey("is_test");
        if (isTest)
            new ServiceNewItemsChecker.MyNotification(getApplicationContext()).setNotification("app test notif", "msg", "big text", 999);

        Runnable tsk = () -> {
            final TaskCheckNewItems task = new TaskCheckNewItems(getApplicationContext()) {
                @Override
                public void onJobFinished() {
                    // The checker is registered again before jobFinished in both callbacks, so the
                    // next run gets scheduled whatever the outcome.
                    TaskCheckNewItems.registerJobChecker(getApplicationContext());
                    jobFinished(jobParameters, false);
                }

                @Override
                public void onLoadFail() {
                    TaskCheckNewItems.registerJobChecker(getApplicationContext());
                    jobFinished(jobParameters, false);
                }
            };
            task.startTask(isTest);
        };
        Thread thread = new Thread(tsk);
        thread.start();

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before jobFinished
        // is called.
        return true;
    }
}
