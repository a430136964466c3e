/*
 * When the broadcast arrives, it re-registers the daily new-sets check if notifications are
 * enabled (on by default) and starts the floating button if enabled (off by default).
 */
package com.melvevex.stickersvk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melvevex.apphelpers.Sets;

public class StartUpReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Sets.getBoolean("notification.enabled", true)) {
			ServiceNewItemsChecker.enableService(context);
		}
		if( Sets.getBoolean("floatingButton.enabled", false) ) {
			try {
				// On O and later startForegroundService is used, which ServiceFloatingButton
				// answers with startForeground in onCreate; failures here are only printed.
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
					ServiceFloatingButton.startService(context);
				else context.startForegroundService(new Intent(context, ServiceFloatingButton.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
