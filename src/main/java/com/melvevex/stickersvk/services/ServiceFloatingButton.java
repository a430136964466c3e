/*
 * Runs a started service that puts a draggable image button over other apps through WindowManager,
 * and on Android O and later keeps itself in the foreground with a lowest-importance, secret
 * notification. The button view and the IS_STARTED flag are static, so static helpers such as
 * setButtonAlpha can reach the live service state. onCreate adds the overlay and onDestroy removes
 * it. On release, a press that moved 3 px or more saves the new position. A still press opens
 * MainActivity, or hides the button if held over 600 ms; both stop the service.
 */
package com.melvevex.stickersvk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.utils.Analytics;

public class ServiceFloatingButton extends Service {

	/**
	 * Non-null only between a successful addView in createFloatingButton and onDestroy; static so
	 * code outside the service can change its transparency.
	 */
	private static ImageButton imgButton;
	/**
	 * Set in onStartCommand, not onCreate, and cleared in onDestroy.
	 */
	public static boolean IS_STARTED = false;

	/**
	 * Takes alpha from 0 to 1; before Lollipop the int overload wants 0 to 255, so 0.5 becomes
	 * 127. Does nothing when no button is shown.
	 */
	public static void setButtonAlpha(float alpha){
		if( imgButton!=null ){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				imgButton.setAlpha(alpha);
			else {
				imgButton.setAlpha((int) (255 * alpha));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IS_STARTED = true;
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and rebuilds the overlay.
		return START_STICKY;
	}

	public static void stopService(Context context){
		context.stopService(new Intent(context, ServiceFloatingButton.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		IS_STARTED = false;
		super.onDestroy();
		// The view must be removed explicitly or the overlay stays on screen after the service
		// dies; the null check covers an onCreate whose addView threw.
		if (imgButton != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(imgButton);
			imgButton = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// StartUpReceiver uses startForegroundService on O and later, which requires this
		// startForeground call; IMPORTANCE_NONE and VISIBILITY_SECRET keep the notification as
		// unobtrusive as possible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"FloatingButton", "Floating Button",
					NotificationManager.IMPORTANCE_NONE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			// Tapping the notification opens MainActivity with the same isFloatingButton extra
			// that a tap on the button sends.
			Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("isFloatingButton", true);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					getBaseContext(), 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Notification notification = new Notification.Builder(
					this, "FloatingButton")
					.setContentTitle(getString(R.string.app_short_title))
					.setContentText(
							getString(R.string.notification_text_floating_button))
					.setContentIntent(resultPendingIntent)
					.setLargeIcon(((BitmapDrawable) getDrawable(R.drawable.floating_button2)).getBitmap())
					.setSmallIcon(R.drawable.ic_notification_small)
					.setVisibility(Notification.VISIBILITY_SECRET)
					.build();
			startForeground(1, notification);
		}

		// If the overlay cannot be added, for example because addView is refused, the error is
		// reported and the service keeps running without a button.
		try {
			createFloatingButton();
		} catch (Exception e) {
			Analytics.sendError("Floating", e);
		}
	}

	private void createFloatingButton() {
		int LAYOUT_FLAG;
		// TYPE_APPLICATION_OVERLAY is required for overlays from O on; older levels fall back to
		// TYPE_TOAST or TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}

		// NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
		// touches outside the button to other windows.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		// Restores the last dragged position; on first run the button sits at (0, 100).
		params.x = Sets.getInteger("floatingButton.X", 0);
		params.y = Sets.getInteger("floatingButton.Y", 100);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout root must be an ImageButton, since it is cast directly below.
		final View view = inflater.inflate(R.layout.screen_floating_button, null);
        wm.addView(view, params);

		imgButton = (ImageButton)view;
		// Transparency is stored as tenths, so the default 5 gives alpha 0.5 and 10 gives fully
		// opaque.
		float alpha = (float)Sets.getInteger("floatingButton.transparency", 5) * 0.1f;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			imgButton.setAlpha(alpha);
		else imgButton.setAlpha((int)(255 *alpha) );

		// Because the touch listener consumes ACTION_DOWN, the system never detects a long press;
		// ACTION_UP calls performLongClick to reach this handler. Stopping the service makes
		// onDestroy remove the button.
		imgButton.setOnLongClickListener((v)-> {
            stopService( getBaseContext() );
            MyToast.toast(v.getContext(), R.string.toast_button_is_hidden);
            return true;
        });
		imgButton.setOnTouchListener(new View.OnTouchListener() {
			// At ACTION_DOWN these capture the window position, the raw screen touch point and the
			// time, which serve as the baseline for dragging and for telling taps from long
			// presses.
			private int pX, pY;
			private float touchX, touchY;
			private long ts = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pX = params.x;
					pY = params.y;
					touchX = event.getRawX();
					touchY = event.getRawY();
					ts = System.currentTimeMillis();
					return true;
				case MotionEvent.ACTION_UP:
					float x = event.getRawX();
					float y = event.getRawY();

					// A tap barely moves the finger; a long press hides the button
					if (Math.abs(x - touchX) < 3 && Math.abs(y - touchY) < 3) {
						// A still press held over 600 ms counts as long; for example, holding 800
						// ms without moving calls performLongClick, while lifting after 200 ms
						// opens the app.
						if ((System.currentTimeMillis() - ts) > 600) {
							v.performLongClick();
						} else {
							// NEW_TASK is needed to start an activity from a service context; the
							// service is then stopped so the button disappears while the app is
							// open.
							startActivity(new Intent(getBaseContext(),
									MainActivity.class).setFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isFloatingButton", true));
							stopService(getBaseContext());
						}
					} else {
						// A press that moved at least 3 px is a drag, so the final window position
						// is saved for the next onCreate.
						Sets.set("floatingButton.X", params.x);
						Sets.set("floatingButton.Y", params.y);
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// Position equals the start position plus finger displacement in raw screen
					// coordinates; for example, pX 0 and a finger moved 40 px right gives params.x
					// 40.
					params.x = pX + (int) (event.getRawX() - touchX);
					params.y = pY + (int) (event.getRawY() - touchY);

					// After onDestroy has removed the view it has no parent, and updating its
					// layout would fail.
					if (v.getParent() != null) {
						wm.updateViewLayout(v, params);
					}
					return true;
				}
				// Other actions, such as ACTION_CANCEL, are not consumed and leave the position
				// unsaved.
				return false;
			}
		});
	}

	public static void startService(Context context){
		context.startService(new Intent(context, ServiceFloatingButton.class));
	}

	/**
	 * Starts only if the floatingButton.enabled setting is on, and it defaults to off.
	 */
	public static void startOnAppBackgrounded(Context context){
		if ( Sets.getBoolean("floatingButton.enabled", false) ) {
			startService(context);
		}
	}
}
