/*
 * Tracks paging of one comment's reply thread: counts, last loaded comment id and load flags.
 */
package com.melvevex.stickersvk.vk.entities;

public class VKCommentThread
{
	public String comment_id;
	public int total_count;
	public int count_left = 0;
	public String last_comment_id;
	public String owner_id;
	public String post_id;
	public boolean isLoading = false;
	public boolean isLoadError = false;
}
