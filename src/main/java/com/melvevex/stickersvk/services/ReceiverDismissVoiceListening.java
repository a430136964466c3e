/*
 * Stops the shared VoiceOpenHelper instance whenever this receiver gets a broadcast, whatever the
 * intent holds.
 */
package com.melvevex.stickersvk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvevex.stickersvk.helpers.VoiceOpenHelper;

public class ReceiverDismissVoiceListening extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        VoiceOpenHelper.stopInstance();
    }
}
