/*
 * Caches a dialog's raw JSON with its peer, owner and message date.
 */
package com.melvevex.stickersvk.vk.entities;

public class VKDialogCached
{
	public String peer_id;
	public long message_date;
	public String jsonData;
	public String owner;
}
