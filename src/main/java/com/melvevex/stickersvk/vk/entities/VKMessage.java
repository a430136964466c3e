/*
 * Holds one chat message: ids, flags, forwarded messages, attachments, and text kept in raw and
 * link-parsed forms.
 */
package com.melvevex.stickersvk.vk.entities;

import com.melvevex.stickersvk.entities.Avatar;
import com.melvevex.stickersvk.entities.LinkParser;

import java.util.ArrayList;

@SuppressWarnings("NullableProblems")
public class VKMessage
{
	public int id;
	public String from_id;
	public String peer_id = "0";
	public boolean isRead;
	public boolean out, isChat, important, isExpired;
	public ArrayList<VKMessage> fwdMessages;
	public long date;
	private String text;
	private CharSequence textParsed;

	public int conversation_message_id;

	public int unread_count;

	public String title;

	public Avatar avatar;

	public String action = "";
	public String[] chat_users;
	public String action_text;
	public String action_old_text;
	public String action_mid = "";

	public Attachment attachments;

	public boolean isRequireUpdateLongPollFwd = false;
	public boolean isDeleted = false;

	public boolean canEdit = false;
	public boolean isEdited = false;

	public boolean isPinned = false;
	public boolean isReadOnlyChat = false;

	public long expire_ttl = -1;
	public long guid = 0;
	public int pDisplayedFwdCount = 0;
	public boolean isReplyMsg = false;

	public boolean mIsChecked = false;

	/**
	 * Null until setText runs.
	 */
	public CharSequence getBodyText()
	{
		return textParsed;
	}

	/**
	 * Requires setText first, because text starts null.
	 */
	public boolean isEmpty()
	{
		return text.isEmpty();
	}

	/**
	 * Parses links at once for getBodyText and clears the cached getBodyParsed result, so it is
	 * rebuilt from the new text.
	 */
	public void setText(String text)
	{
		this.text = text;
		textParsed = LinkParser.parseLinks(text);
		bodyCompiled = null;
	}

	public String getText()
	{
		return text;
	}

	private CharSequence bodyCompiled = null;
	/**
	 * Built on the first call with LinkParser's extra "0" argument and cached until the next
	 * setText.
	 */
	public CharSequence getBodyParsed()
	{
		if(bodyCompiled == null) bodyCompiled = LinkParser.parseLinks(text, "0");
		return bodyCompiled;
	}
}
