/*
 * Schedules a daily check for new sticker sets at a stored hour and minute. On Lollipop and later
 * the check is a JobScheduler job set up by TaskCheckNewItems; older levels use a repeating
 * AlarmManager alarm that starts this service. The service runs TaskCheckNewItems on a new thread
 * and stops itself when the task finishes or fails. On O and later onCreate cancels that alarm and
 * enters the foreground with notification id 3, which onDestroy cancels. The nested MyNotification
 * posts the new-sets notification on CHANNEL_ID.
 */
package com.melvevex.stickersvk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.utils.Analytics;

import java.util.Calendar;
import java.util.Random;

public class ServiceNewItemsChecker extends Service {


	public final static String CHANNEL_ID = "Update Stickers";
	static final int NOTIFICATION_ID = 1;

	public static int[] initNotificationTime() {
		// nextInt(8) gives 0 to 7, so the hour is 12 to 19; nextInt(11)*5 gives minutes 0 to 50 in
		// steps of 5. The channel is created here so it exists before the first notification.
		int h = new Random().nextInt(8) + 12; // value will be between 12--19
		int m = new Random().nextInt(11) * 5;
		Sets.set("notification.h", h);
		Sets.set("notification.m", m);
		createNewStickersChannel(App.getContext());
		return new int[]{h, m};
	}

	public static void enableService(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			TaskCheckNewItems.registerJobChecker(context);
		else {
			// Without a stored time from initNotificationTime, the check runs at 13:30.
			int h = Sets.getInteger("notification.h", 13);
			int m = Sets.getInteger("notification.m", 30);

			Intent startIntent = new Intent(context,
					ServiceNewItemsChecker.class);
			// Request code 0 and the same intent as unregisterService, so both resolve to one
			// PendingIntent and the cancel there matches this alarm.
			PendingIntent pIntent = PendingIntent.getService(context, 0,
					startIntent, 0);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, h);
			calendar.set(Calendar.MINUTE, m);
			calendar.set(Calendar.SECOND, 0);
			// A time already past today moves to tomorrow; for example, at 16:00 a stored 13:30
			// first fires tomorrow at 13:30 instead of immediately.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}

			long startMillis = calendar.getTimeInMillis();

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Clears any earlier schedule for this PendingIntent before setting the new daily one.
			am.cancel(pIntent);
			am.setRepeating(AlarmManager.RTC_WAKEUP, startMillis,
					DateUtils.DAY_IN_MILLIS, pIntent);
			// Calendar.MONTH is zero-based, so the logged month is one less than the calendar
			// month.
			MyLog.log("Notification registered at "
					+ String.format("%s-%s-%s %s:%s:%s",
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND)));
		}

	}

	/**
	 * Channels exist only from O on; creating a channel with an existing id again does not add a
	 * second one.
	 */
	private static void createNewStickersChannel(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Update Stickers for VK", importance);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void disable(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			TaskCheckNewItems.unregisterJob(context);
		else
			unregisterService(context);
	}

	public static void unregisterService(Context context) {
		PendingIntent pIntent = PendingIntent.getService(context, 0, new Intent(
				context, ServiceNewItemsChecker.class), 0);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(pIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Cancels the old alarm so it no longer starts this service, then calls startForeground
		// with id 3 and its own StickersVK channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			unregisterService(getApplicationContext());
			Analytics.sendReport("OldService", "UnregisteredForeground");

			String NOTIFICATION_CHANNEL_ID = "StickersVK";
			String channelName = "Check new Stickers for VK";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(manager != null)
				manager.createNotificationChannel(chan);

			android.app.Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.app_name) )
					.setContentText("Checking update...")
					.setAutoCancel(true)
					.build();
			startForeground(3, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.log("Autochecker service started");
		// Runs the check on a new thread so its network and database work stays off the main
		// thread and onStartCommand returns at once.
		new Thread(mBackgroundRunnableTask).start();

		// If killed, the service is not restarted; the next alarm or job starts the next check.
		return START_NOT_STICKY;
	}

	/**
	 * startTask is synchronous, so its callbacks run on the worker thread and stop the service
	 * whether the check succeeds or fails.
	 */
	private final Runnable mBackgroundRunnableTask = ()->{

		new TaskCheckNewItems(getApplicationContext()) {


			@Override
			public void onLoadFail() {
				stopSelf();
			}

			@Override
			public void onJobFinished() {
				stopSelf();
			}
		}.startTask();

	};

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Builds one configured builder in the constructor; each setNotification call fills in the
	 * texts and posts under the given id, replacing any notification already shown with that id.
	 */
	public static class MyNotification {
		Context context;
		NotificationManagerCompat mNotificationManager;
		public NotificationCompat.Builder mNotificationBuilder;
		NotificationCompat.BigTextStyle bigTextStyle;

		public MyNotification(Context context) {
			this.context = context;
			createStatusNotification();
		}

		private void createStatusNotification() {
			// The launcher icon must resolve to a BitmapDrawable for the cast below.
			Drawable drawable = context.getResources().getDrawable(
					R.mipmap.ic_launcher);

			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("notification", true);
			// Opens MainActivity with the notification extra; FLAG_IMMUTABLE is used only where it
			// exists, from M on.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					10, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ServiceNewItemsChecker.createNewStickersChannel(context);
			}

			mNotificationBuilder = new NotificationCompat.Builder(context, ServiceNewItemsChecker.CHANNEL_ID)
					.setContentText("Text")
					.setLargeIcon(((BitmapDrawable) drawable).getBitmap())
					.setSmallIcon(R.drawable.ic_notification_small)
					.setAutoCancel(true).setOngoing(false).setOnlyAlertOnce(false)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setContentIntent(contentIntent);

			// bigTextStyle stays null below Jelly Bean, so setNotification checks the same version
			// before using it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.setSummaryText( context.getString( R.string.app_name ));
				mNotificationBuilder.setStyle(bigTextStyle);
			}

			mNotificationManager = NotificationManagerCompat.from(context);
		}

		public void setNotification(String title, String message,
				String bigMessage, int nid) {
			mNotificationBuilder.setContentTitle(title);
			mNotificationBuilder.setContentText(message);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				bigTextStyle.bigText(bigMessage);
			}

			// Sound defaults are set on every post, and with setOnlyAlertOnce(false) each repost
			// plays a sound again.
			mNotificationBuilder.setDefaults(
					NotificationCompat.DEFAULT_SOUND);
			Notification notification = mNotificationBuilder.build();
			mNotificationManager.notify(nid, notification);
		}
	}
}
