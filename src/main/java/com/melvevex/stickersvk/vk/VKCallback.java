/*
 * Single-method callback that receives the finished VkApi request.
 */
package com.melvevex.stickersvk.vk;

public abstract class VKCallback {
	public abstract void onResult(VkApi result);
}
