/*
 * Collects user and group peers whose profile info is not yet known, then fetches them with
 * users.get and groups.getById and passes the responses to the parser. Peers starting with "-" are
 * groups and are stored without the sign. Callers add peers first, then call load. Load sends at
 * most one request of each kind and empties both queues afterwards.
 */
package com.melvevex.stickersvk.vk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class UserLoader {
	ArrayList<String> ids = new ArrayList<String>(), group_ids = new ArrayList<String>();
	ArrayList<String> fields = new ArrayList<String>(1);
	
	private boolean contains(String peer) {
		// Group ids are stored without the "-" prefix, so a group peer is checked without it.
		return ids.contains(peer) || peer.startsWith("-") && group_ids.contains(peer.substring(1));
	}
	
	public void addPeer(String peer) {
		// Once any field has been requested, a non-empty peer is queued even if it is already
		// known or already queued.
		if (!peer.isEmpty() && !fields.isEmpty() || (!VkUtils.hasProfileInfo(peer) && !contains(peer))) {
			if (peer.startsWith("-"))
				group_ids.add(peer.substring(1));
			else
				ids.add(peer);
		}
	}

	public UserLoader add(String peer) {
		if (peer.isEmpty() || VkUtils.hasProfileInfo(peer) || contains(peer))
			return this;

		addPeer(peer);

		return this;
	}

	public void addGroup(String g_id) {
		if (!VkUtils.mGroupNames.containsKey(g_id) && !group_ids.contains(g_id))
			group_ids.add(g_id);
	}

	public void addFromArray(String[] peers, int maxSize) {
		// A non-positive limit means the whole array. For example, maxSize 0 with 5 peers reads
		// all 5.
		if (maxSize <= 0)
			maxSize = peers.length;

		for (int i = 0; i < Math.min(maxSize, peers.length); i++) {
			add(peers[i]);
		}
	}

	public void addFromList(ArrayList<String> peers, int maxSize) {
		addFromArray(peers.toArray(new String[0]), maxSize);
	}

	public void preload() {
		load();
	}

	public void load() {
		String[] flds = { "photo_100" };
		// photo_100 is appended to the field list on every call, so it is always among the
		// requested fields.
		fields.add(flds[0]);
		final String fields = TextUtils.join(",", this.fields);
		// With nothing queued no request is sent. The field added above stays in the list.
		if (ids.isEmpty() && group_ids.isEmpty())
			return;
		VkApi api = new VkApi();
		if (!ids.isEmpty()) {
			api.api("users.get", VkApi.paramsAsList("user_ids=" + TextUtils.join(",", ids), "fields=" + fields));
			if (api.ok()) {
				try {
					VKParse.readUsers(api.getResponseArray(), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			api.clear();
		}
		if (!group_ids.isEmpty()) {
			ArrayList<String> groups = new ArrayList<String>(2);
			groups.add("group_ids=" + TextUtils.join(",", group_ids));
			groups.add("fields=" + fields);
			try {
				api.api("groups.getById", groups);
				VKParse.readGroups(api.getResponseArray(), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Both queues are cleared whether or not the requests succeeded, so the loader can be
		// filled again.
		group_ids.clear();
		ids.clear();
	}
	
	public static void loadUser(String id) {
		if(VkUtils.hasProfileInfo(id))return;
		
		new UserLoader().add(id).load();
	}

	public void addField(String f) {
		fields.add(f);
	}
}
