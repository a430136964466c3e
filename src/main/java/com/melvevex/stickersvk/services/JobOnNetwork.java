/*
 * Schedules and handles a persisted job that runs once any network is available, no sooner than 5
 * seconds after it is scheduled. When the job runs, it acts only if the "notification.is_delay"
 * flag is set. In that case it clears the flag, starts a TaskCheckNewItems task on a new thread
 * and uploads statistics. The job stays open until the task calls back. Unlike JobDailyChecker,
 * neither callback registers anything again, so the job must be scheduled anew through
 * registerJobOnNetworkConnect.
 */
package com.melvevex.stickersvk.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.utils.Statistics;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobOnNetwork extends JobService {  //Android 5,6
    public static void registerJobOnNetworkConnect(Context context) {
        ComponentName serviceComponent = new ComponentName(context, JobOnNetwork.class);
        // The job id comes from Const.JOB_CHECKER_ON_NETWORK_ID. Scheduling again with the same id
        // replaces the pending job instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(Const.JOB_CHECKER_ON_NETWORK_ID, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(5000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean isDelay = Sets.getBoolean("notification.is_delay", false);
        // Returning false reports the job as already done, with no work left pending.
        if(!isDelay) return false;

        // The flag is cleared before the work starts, so a later network job does nothing until
        // something sets the flag again.
        Sets.set("notification.is_delay", false);
        startJobThread(params);
        // The statistics that could not be sent go with it, as ReceiverNetworkState does below Android 5.
        Statistics.uploadStat();
        return true;
    }

    private void startJobThread(final JobParameters jobParameters) {
        Runnable checkServiceRunnable = () -> {
            final TaskCheckNewItems task = new TaskCheckNewItems(getApplication()) {
                @Override
                public void onJobFinished() {
                    jobFinished(jobParameters, false);
                }

                @Override
                public void onLoadFail() {
                    jobFinished(jobParameters, false);
                }

            };
            task.startTask();
        };
        Thread thread = new Thread(checkServiceRunnable);
        thread.start();
    }


    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
