/*
 * Handles connectivity broadcasts on devices below Android 5, where JobOnNetwork cannot be used.
 * It acts only when the "notification.is_delay" flag is set and the active network is connected.
 * It then clears the flag, starts ServiceNewItemsChecker unless "notification.enabled" is false,
 * and uploads statistics.
 */
package com.melvevex.stickersvk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.utils.Statistics;

public class ReceiverNetworkState extends BroadcastReceiver {  //not for Android 5+
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts without extras are ignored.
        if(intent.getExtras() == null) return;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) return;
        boolean isDelay = Sets.getBoolean("notification.is_delay", false);
        if(!isDelay) return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as disconnected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean conn = info != null && info.isConnected();

        MyLog.log("network changed. IsConnected: "+conn);
        if(conn){
            // The flag is cleared first, so further connectivity changes do nothing until it is
            // set again.
            Sets.set("notification.is_delay", false);
            boolean isChecker = Sets.getBoolean("notification.enabled", true);
            if (isChecker) context.startService(new Intent(context, ServiceNewItemsChecker.class));
            Statistics.uploadStat();
        }
    }
}
