/*
 * An outgoing message that carries its attachments, forwarded-message ids, send state and a random
 * guid, and reports delivery through the callback given at construction.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.text.TextUtils;

import com.melvevex.stickersvk.entities.Callback;
import com.melvevex.stickersvk.entities.VKMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class VKSendMessage extends VKMessage {
    public enum SEND_STATE {SENDED, ERROR, SENDING}
    private final Callback onSendCallback;
    public HashMap<String, MsgAttach> msg_attaches;
    public SEND_STATE send_state;
    public String mForwardMessagesIds = "";
    public final String guid;
    public final VkApi mVkApi;

    public VKSendMessage(Activity activity, Callback callback) {
        // nextInt(9999999) yields 0 to 9999998, so guid falls between 10 and 10000008.
        guid = String.valueOf(new Random().nextInt(9999999) + 10);
        onSendCallback = callback;
        mVkApi = new VkApi(activity);
    }


    /**
     * Joins the ids with commas, so [12, 15] becomes "12,15"; an empty list gives an empty string.
     */
    public void putForwardMessages(ArrayList msgIds) {
        mForwardMessagesIds = TextUtils.join(",", msgIds);
    }

    /**
     * After message successfully sent - fire callback
     */
    public void onMessageSended() {
        // The callback always receives null and 0 as its arguments.
        this.onSendCallback.onCallback(null, 0);
    }
}
