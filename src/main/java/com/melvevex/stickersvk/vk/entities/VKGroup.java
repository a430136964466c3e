/*
 * Plain holder for a group's name, id, photo, counts and messaging flag.
 */
package com.melvevex.stickersvk.vk.entities;

public class VKGroup
{
	public String name, id, photo;
	public int followers_count, closed_type;
	public boolean can_message = false;
}
