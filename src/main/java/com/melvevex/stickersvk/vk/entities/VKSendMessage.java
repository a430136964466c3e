/*
 * Represents an outgoing message. It adds upload progress, error text, forwarded ids and a send
 * state to VKMessage, and carries its own VkApi plus a callback that onMessageSent fires.
 */
package com.melvevex.stickersvk.vk.entities;

import android.app.Activity;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.vk.MsgAttach;
import com.melvevex.stickersvk.vk.VkApi;

import java.util.HashMap;
import java.util.HashSet;

public class VKSendMessage extends VKMessage
{
	public HashMap<String, MsgAttach> msg_attaches;
	public int uploadAttachmentProgress = -1;
	public String error_details = "";
	private final Callback onSendCallback;
	public final VkApi mVkApi;
	public boolean is_reply_to = false;
	public String send_as_group_id = null;
	public Object payload;

	public String mForwardMessagesIds = "";

	/**
	 * Joins the ids with commas. is_reply_to becomes true only when as_reply is set with exactly
	 * one id, and it is never reset here.
	 */
	public void putForwardMessages(HashSet lst, boolean as_reply)
	{
		mForwardMessagesIds = TextUtils.join(",", lst);
		if(as_reply && lst.size() == 1) is_reply_to = true;
	}

	public VKSendMessage(Activity context, Callback onSendCallback)
	{
		this(context, onSendCallback, null);
	}

	/**
	 * Each instance gets a fresh random guid and a VkApi bound to the given activity.
	 */
	public VKSendMessage(Activity context, Callback onSendCallback, String sendAsGroupId)
	{
		guid = CommonUtils.getRandomId();
		this.onSendCallback = onSendCallback;
		mVkApi = new VkApi(context);
		send_as_group_id = sendAsGroupId;
	}

	public enum SEND_STATE {SENDED, ERROR, SENDING}
	public SEND_STATE send_state;

	public void onMessageSent()
	{
		// Passes this message and 0 to the callback given at construction.
		onSendCallback.onCallback(this, 0);
	}
}
