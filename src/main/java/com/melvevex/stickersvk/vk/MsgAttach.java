/*
 * Describes a message attachment and joins a map of attachments into one comma-separated
 * attachment string for a request.
 */
package com.melvevex.stickersvk.vk;

import android.text.TextUtils;

import com.melvevex.stickersvk.CommonUtils;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MsgAttach {
	public String type, media_id, owner_id, access_key;
	private String random_id;
	
	/**
	 * Example: type "photo", owner_id "1", media_id "2" and access_key "k" give "photo1_2_k". With
	 * an empty or null key the result is "photo1_2".
	 */
	public String getId() {
		String id = type + owner_id + "_" + media_id;
		return !TextUtils.isEmpty(access_key) ? id + "_" + access_key : id;
	}
	
	public String getRandomId() {
		if(random_id == null) {
			random_id = CommonUtils.getRandomId()+"";
		}
		return random_id;
	}
	
	public static String compileAttachments(Map<String, MsgAttach> atts) {
		String str = "";
		Set<Entry<String, MsgAttach>> entries = atts.entrySet();
		for(Entry<String, MsgAttach> entry : entries) {
			str += entry.getValue().getId() + ",";
		}
		return str.substring(0, str.length() - 1);
	}
}
