/*
 * Keeps process-wide caches of VK users, group names and photo URLs keyed by id. Also holds
 * helpers that gather ids from messages and attachments, or call the VK API to like items and
 * refresh a message. On a miss, getUser creates a placeholder, so even name lookups fill the
 * cache. Adding names triggers trimStaticLists, which shrinks any map that passes 700 entries.
 */
package com.melvevex.stickersvk.vk;

import android.content.Context;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class VkUtils
{
	/**
	 * Filled on demand by getUser, so an entry may hold only its id until setUserName or setParam
	 * add more.
	 */
	private static HashMap<String, VKUser> mUsers = new HashMap<String, VKUser>();
	/**
	 * setPhotoUrl never stores a null or empty URL, so getPhotoUrl returns "" only on a miss.
	 */
	private static HashMap<String, String> mPhotoUrls = new HashMap<String, String>();
	public static HashMap<String, String> mGroupNames = new HashMap<String, String>();
	
	/**
	 * Monitor shared by getUser, setPhotoUrl, trimStaticLists and getPhotoUrl.
	 */
	private static final String lock = "lock";

	/**
	 * Check and insert run under the lock, so concurrent calls for the same new id get one shared
	 * object. The method never returns null.
	 */
	public static VKUser getUser(String userId)
	{
		synchronized (lock)
		{
			VKUser user = null;
			if (!mUsers.containsKey(userId))
			{
				user = new VKUser();
				user.id = userId;
				mUsers.put(userId, user);
			}
			else
			{
				user = mUsers.get(userId);
			}
			return user;
		}
	}

	public static void setUserName(String uid, String name)
	{
		getUser(uid).username = name;
		trimStaticLists();
	}

	public static void setParam(String uid, String param, String value)
	{
		getUser(uid).setParam(param, value);
	}

	public static void setUser(final VKUser user)
	{
		mUsers.put(user.id, user);
	}

	public static void setGroupName(String id, String name)
	{
		mGroupNames.put(id, name);
		trimStaticLists();
	}

	public static void setPhotoUrl(String id, String url)
	{
		synchronized (lock)
		{
			if (!TextUtils.isEmpty(url))
				mPhotoUrls.put(id, url);
		}
	}


	/**
	 * An unknown id gets an empty placeholder user cached as a side effect.
	 */
	public static String getUserName(String id)
	{
		VKUser user = getUser(id);
		return user.getName();
	}

	/**
	 * For users, i runs from 450 down to 0 and removes 451 entries, so 701 users leave 250. For
	 * group names and photo URLs, i runs from 700 down to 251 and removes 450, so 701 leave 251.
	 * Removal follows HashMap iteration order, not age.
	 */
	public static void trimStaticLists()
	{
		synchronized (lock)
		{
			if (mUsers.size() > 700)
			{
				Iterator<String> it = mUsers.keySet().iterator();
				for (int i = 450; i >= 0 && it.hasNext(); i--)
				{
					it.next();
					it.remove();
				}
			}
			if (mGroupNames.size() > 700)
			{
				Iterator<String> it = mGroupNames.keySet().iterator();
				for (int i = 700; i > 250 && it.hasNext(); i--)
				{
					it.next();
					it.remove();
				}
			}
			if (mPhotoUrls.size() > 700)
			{
				Iterator<String> it = mPhotoUrls.keySet().iterator();
				for (int i = 700; i > 250 && it.hasNext(); i--)
				{
					it.next();
					it.remove();
				}
			}
		}
	}

	public static String getNameById(String id)
	{
		if (id == null)
			return "";

		if (id.startsWith("-"))
			return getGroupName(id);
		else
			return getUserName(id);
	}

	public static boolean hasProfileInfo(String id)
	{
		// Reads as (a cached, non-empty user) or (a cached group name). containsKey runs first, so
		// getUser here never adds an entry.
		return mUsers.containsKey(id) && !getUser(id).isEmpty() || mGroupNames.containsKey(id);
	}

	/**
	 * A miss returns the four-letter string "null", not a null reference.
	 */
	public static String getGroupName(String id)
	{
		if (mGroupNames.containsKey(id))
			return mGroupNames.get(id);
		else
			return "null";
	}

	public static boolean isGroup(String id)
	{
		return id.startsWith("-");
	}

	public static String getPhotoUrl(String uid)
	{
		synchronized (lock)
		{
			if (!mPhotoUrls.containsKey(uid))
				return "";

			return mPhotoUrls.get(uid);
		}
	}

	public static void clearProfile()
	{
		VkApi.clearProfile();
		Sets.removeSetting("list_ids_changed");
		Sets.removeSetting("src_list_id");
		Sets.removeSetting("get_server_list_ts");
	}

	/**
	 * For each message it adds the sender, then ids from forwarded messages recursively, then ids
	 * from attachments. A null list gives an empty list. Duplicates stay, e.g. two messages from
	 * one sender list that id twice.
	 */
	public static ArrayList<String> getIdsFromForwardMessages(ArrayList<VKMessage> lst)
	{
		if (lst == null)
			return new ArrayList<String>();

		ArrayList<String> local = new ArrayList<String>();

		for (VKMessage m : lst)
		{
			local.add(m.from_id);
			if (m.fwdMessages != null)
				local.addAll(getIdsFromForwardMessages(m.fwdMessages));

			if (m.attachments != null)
				local.addAll(getIdsFromAttachments(m.attachments));
		}

		return local;
	}
	
	/**
	 * Only wall posts (author, owner, signer, reposts), wall replies and stories contribute ids.
	 */
	public static ArrayList<String> getIdsFromAttachments(Attachment attachments)
	{
		ArrayList<String> local = new ArrayList<>();
		if (attachments == null) return local;
		
		if (attachments.wall != null)
		{
			local.add(attachments.wall.from_id);
			local.add(attachments.wall.ownerId);
			local.add(attachments.wall.signerId);
			
			if (attachments.wall.reposts != null)
				local.addAll(getIdsFromReposts(attachments.wall.reposts));
		}

        if (attachments.wallreply != null)
        {
            local.add(attachments.wallreply.from_id);
            local.add(attachments.wallreply.owner_id);
        }

        if (attachments.story != null)
        {
            local.add(attachments.story.owner_id);
        }

		return local;
	}

	private static ArrayList<String> getIdsFromReposts(ArrayList<News> objects)
	{
		ArrayList<String> local = new ArrayList<>();
		for (News p : objects)
		{
			local.add(p.ownerId);
			local.add(p.from_id);
			if (!p.signerId.isEmpty())
				local.add(p.signerId);

			if (p.hasAttachments())
				local.addAll(getIdsFromAttachments(p.attachment));

			if (p.reposts != null)
				local.addAll(getIdsFromReposts(p.reposts));
		}
		return local;
	}

    /**
     * Copies only the forwarded messages and attachments of the first returned item into msg, in
     * place. The callback gets (null, 0) only after a successful parse and is not called on an API
     * or JSON failure.
     */
    public static void updateMsgFwd(final VKMessage msg, final Callback callback)
    {
        VkApi api = new VkApi();
        api.apiThreadWithCallback("messages.getById", VkApi.paramsAsList("message_ids=" + msg.id), new VKCallback()
        {
            @Override public void onResult(VkApi api)
            {
                if (api.ok())
                {
                    try
                    {
                        VKMessage fwdMsg = VKParse.parseVKMessage(api.getArrayFromResponse("items").getJSONObject(0));
                        msg.fwdMessages = fwdMsg.fwdMessages;
                        msg.attachments = fwdMsg.attachments;
                        callback.onCallback(null, 0);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	public static void like(
			Context context, final String ownerId, final String itemId, final String type,
	        final boolean isLiked, final Callback callback)
	{
        like(context, ownerId, itemId, type, isLiked, null, callback);
	}
	public static void like(
			Context context, final String ownerId, final String itemId, final String type,
	        final boolean isLiked, final String accessKey, final Callback callback)
	{
		// Success passes the toggled state and the new like count. API failure passes the
		// unchanged state and -1. A JSON error calls nothing.
		VKCallback apiCallback = new VKCallback() {
			@Override public void onResult(VkApi api) {
				if (api.ok()) {
					try {
						final int likes = api.getResponseInt("likes");
                        callback.onCallback(!isLiked, likes);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
                    callback.onCallback(isLiked, -1);
                }
			}
		};

		// isLiked is the current state. For example, ownerId "-5", itemId "10" and isLiked false
		// send likes.add with owner_id=-5 and item_id=10.
		String apiMethod = isLiked ? "likes.delete" : "likes.add";
		ArrayList<String> apiParams = VkApi.paramsAsList(
				"type=" + type, "owner_id=" + ownerId, "item_id=" + itemId
		);
		if (accessKey != null) apiParams.add("access_key=" + accessKey);
		new VkApi(context).apiThreadWithUiCallback(apiMethod, apiParams, apiCallback);
	}
}
