/*
 * Compares the newest set ID on the server with the locally stored IDs and posts a notification
 * when new sets appear. Subclasses supply onJobFinished and onLoadFail, which startTask calls
 * synchronously on the caller's thread. The static helpers schedule or cancel the JobDailyChecker
 * job at the stored hour and minute. In test mode the job runs after 5 minutes and the IDs take
 * fixed values.
 */
package com.melvevex.stickersvk.services;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;

import java.util.Calendar;

public abstract class TaskCheckNewItems {
	/**
	 * In test mode the IDs become 777, 776 and 333, so the checks always pass: 444 new sets are
	 * counted and a notification is posted.
	 */
	private boolean isTest = false;
	private Context mContext;

	public abstract void onLoadFail();
	public abstract void onJobFinished();

	public TaskCheckNewItems(Context context) {
		mContext = context;
	}


	static void registerJobChecker(Context context) {
		registerJobChecker(context, false);
	}
	public static void registerJobChecker(Context context, boolean test) {
		PackageManager pm = context.getPackageManager();
		int bootPermission = pm.checkPermission(
				Manifest.permission.RECEIVE_BOOT_COMPLETED,
				context.getPackageName());
		// setPersisted requires RECEIVE_BOOT_COMPLETED, so without it no job is scheduled at all.
		if (bootPermission != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, Sets.getInteger("notification.h", 13));
		calendar.set(Calendar.MINUTE, Sets.getInteger("notification.m", 30));
		calendar.set(Calendar.SECOND, 0);
		if (calendar.getTimeInMillis() < System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		// The delay runs to the next occurrence plus one second; for example, at 10:00 with 13:30
		// stored, it is about 3.5 hours.
		long millis = calendar.getTimeInMillis() - System.currentTimeMillis() + 1000;
		if (test)
			millis = 5 * 1000 * 60;

		calendar.setTimeInMillis(System.currentTimeMillis() + millis);
		MyLog.log("Job start planned at " + String.format("%s %s %s %s %s %s",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)));

		ComponentName component = new ComponentName(context,
				JobDailyChecker.class);
		JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		PersistableBundle pb = new PersistableBundle();
		if (test)
			pb.putInt("is_test", 1);
		// The fixed id Const.JOB_CHECKER_ID makes a new schedule replace the previous one;
		// persisted jobs survive reboot and wait for any network.
		JobInfo info = new JobInfo.Builder(Const.JOB_CHECKER_ID, component)
				.setExtras(pb)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPersisted(true)
				.setMinimumLatency(millis)
				.build();
		js.schedule(info);
	}

	static void unregisterJob(Context context) {
		JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (js != null) {
			// cancelAll removes every job this app has scheduled, not only the checker.
			js.cancelAll();
		}
	}

	public void startTask(boolean isTest) {
		this.isTest = isTest;
		startTask();
	}

	/**
	 * Early returns inside loadItems still end in onJobFinished; only exceptions lead to
	 * onLoadFail.
	 */
	public void startTask() {
		try {
			loadItems();
			onJobFinished();
		} catch (Exception e) {
			MyLog.log("check new items error" + e.getMessage());
			onLoadFail();
		}
	}

	private void loadItems() {
		Firebase fb = new Firebase();
		fb.readLastServerId();

		int lastID = fb.getLastID();
		if (this.isTest)
			lastID = 777;

		/**
		 * Если не удается получить последний ID
		 */
		if (lastID == -1) {
			// An ID of -1 means the server read failed; only when offline is the delay flag set
			// and a network-triggered job registered, while an online failure is just logged.
			if( !NetUtils.isConnected(mContext) ) {
				Sets.set("notification.is_delay", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					JobOnNetwork.registerJobOnNetworkConnect(mContext);
			}
			MyLog.log("Checking: error last id is -1. Connection status: "+NetUtils.isConnected(mContext));
			return;
		}

		int localLastID = DBHelper.getInstance().getLastSyncId();
		if (this.isTest)
			localLastID = 776;

		// A local ID of 0 aborts the check before anything is stored.
		if (localLastID == 0) {
			MyLog.log("Checking: local id is 0. abort");
			return;
		}

		int lastCheckedID = Sets.getInteger("autochecker.last_id", 0);
		if (this.isTest)
			lastCheckedID = 333;

		// Nothing new when the server ID is not above the last one seen; otherwise it is stored
		// before notifying, so each ID triggers at most one notification.
		if ( lastID <= lastCheckedID ){
			MyLog.log("Checking: lastID<=lastCheckedID. Abort");
			return;
		}else
			Sets.set("autochecker.last_id", lastID);

		/**
		 * Здесь мы увидим, есть ли новые наборы
		 */
		int newSetsCount = lastID - lastCheckedID;
		// On the first run lastCheckedID is 0, so only the baseline is stored. For example, lastID
		// 120 after 115 sets the badge to 5 and notifies if the local ID is below 120.
		if (lastCheckedID != 0)
			Sets.set("badge_new_count", newSetsCount);
		if ( lastCheckedID != 0 && localLastID < lastID) {
			String message = Utils.pluralValue(mContext, R.array.pluralNewSetsAvailable, newSetsCount);
			new ServiceNewItemsChecker.MyNotification(mContext).setNotification(
					mContext.getString( R.string.app_name ),
					mContext.getString(R.string.text_notification_new_sets_available),
					mContext.getString(R.string.text_notification_new_sets_available)+ "\n" + String.format(message, newSetsCount), 1);
		} else
			MyLog.log("Checking: This id is already checked. Abort");

	}

}
