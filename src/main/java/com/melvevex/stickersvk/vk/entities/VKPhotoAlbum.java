/*
 * Plain holder for a photo album's title, ids, thumbnail and counts.
 */
package com.melvevex.stickersvk.vk.entities;

public class VKPhotoAlbum
{
	public String title, description, thumb_src;
	public String album_id;
	public String owner_id;
	public long updated;
	public int photos_count;
}
