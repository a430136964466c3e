/*
 * Holds one comment with its attachment and text. setBody prepares full and shortened display
 * versions, and getDate formats the timestamp lazily.
 */
package com.melvevex.stickersvk.vk.entities;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.entities.LinkParser;

public class VKComment
{
	public boolean can_delete = false;
	public boolean can_edit;
	public String id, from_id, owner_id, objectId /*post_id/photo_id/theme_id*/, reply_to_user_id;
	public long date_ts;
	public boolean deleted_local = false;
	public boolean isLiked;
	public int likes = 0;
	public Attachment attachment = new Attachment(null);
	public boolean isThreadComment;
	public int threadCommentsCount;

	public enum CommentType { comment, photo_comment, market_comment, video_comment, topic_comment, show_more }
	public CommentType mType;


	private String date;
	public boolean is_deleted = false;

	private boolean hasBody = false;
	public CharSequence bodyOriginal = "";
	public CharSequence bodyShort = "";

	public boolean hasText() { return hasBody; }

	/**
	 * Bodies over 512 characters are cut to 512, then reduced by getLinesFromString when counted
	 * over 10 lines. If either cut happened, an ellipsis and a fixed bracketed marker are appended
	 * and parsed into bodyShort; otherwise bodyShort shares bodyOriginal. For example, a
	 * 600-character, 3-line body is cut to 512 and marked. An empty body leaves both fields
	 * unchanged.
	 */
	public void setBody(String body)
	{
		hasBody = (body.length() > 0);
		if(hasBody)
		{
			bodyOriginal = LinkParser.parseLinks(body);

			boolean shortened = false;
			if(body.length() > 512) {
				shortened = true;
				body = body.substring(0, 512);
			}

			if(Utils.getStringLinesCount(body)> 10)
			{
				body = Utils.getLinesFromString(body, 10);
				shortened = true;
			}

			if(shortened)
			{
				body += "...\n[club0000001|Показать полностью...]";
				bodyShort = LinkParser.parseLinks(body);
			}
			else bodyShort = bodyOriginal;
		}
	}

	public String getDate()
	{
		if (date == null)
			date = CommonUtils.timestampToDate(date_ts);
		return date;
	}

	public boolean hasAttachments()
	{
		return attachment.hasAttachments();
	}
}
