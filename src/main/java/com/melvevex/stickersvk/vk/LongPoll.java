/*
 * Keeps a VK messages long-poll connection on a background thread and hands decoded events to a
 * Callback along with their numeric event type. connect() starts a thread that gets a server, key
 * and ts through VkApi. That thread then loops HTTP requests, updating ts from each reply and
 * passing update batches to parseUpdates(). mThread and canceled let disconnect() or a newer
 * connect() stop an older loop, and mLastTimeStamp carries the resume point across reconnects.
 * setGroupId() affects the next server request, setListenPeer() filters events as they are parsed,
 * and -1 is reported when setup or repeated failures end polling.
 */
package com.melvevex.stickersvk.vk;

import android.text.Html;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPoll {
	private Callback   mCallback;
	private volatile boolean isConnected = false;
	private volatile boolean canceled = false;
	/**
	 * Only the thread stored here keeps polling; each connect() replaces it, so an older loop sees
	 * the mismatch and exits.
	 */
	private volatile Thread  mThread = null;
	/**
	 * Resume point, set by each normal reply or by setLastTS(). getLongPollServer() prefers it
	 * over the server's ts when non-empty, then clears it.
	 */
	private String     mLastTimeStamp = "";
	private int        failed_count = 0;
	private String     listenForPeer = null;
	private String     admin_group_id = null;

	/**
	 * Peer ids at or above this value are treated as chats; chat ids that arrive without the
	 * offset get it added.
	 */
	public static long CHAT_FROM = 2000000000;
	
	public void init(Callback cb) {
		mCallback = cb;
	}
	
	public void connect() {
		isConnected = true;
		canceled = false;
		// Each call starts a new thread and makes it current. An old loop that is still running
		// exits after its pending request returns.
		Thread thread = new Thread(() -> {
			getLongPollServer();
		});
		mThread = thread;
		thread.start();
	}
	
	private void getLongPollServer() {
		VkApi api = new VkApi();

		ArrayList<String> params = VkApi.paramsAsList("lp_version=3");
		if(admin_group_id != null)
			params.add("group_id=" + admin_group_id);
		api.api("messages.getLongPollServer", params);

		if(api.ok()) {
			try{
				String key = api.getJsonResponse().getString("key");
				String server = api.getJsonResponse().getString("server");
				String ts = api.getJsonResponse().getString("ts");
				String startFrom = (!mLastTimeStamp.isEmpty()) ? mLastTimeStamp : ts;
				mLastTimeStamp = "";
				getLongPollUpdates(key, server, startFrom);
			} catch(Exception e) {
				e.printStackTrace();
				MyLog.log(e);
				isConnected = false;
				onCallback(null, -1);
			}
		} else isConnected = false;
	}
	
	private void getLongPollUpdates(String key, String server, String ts) throws Exception {
		while(!canceled && Thread.currentThread() == mThread) {
			// wait=25 asks the server to hold the request up to 25 s, inside the 30 s client
			// timeout below. The mode value is 2 + 128 = 130.
			String url = String.format("https://%s?act=a_check&key=%s&ts=%s&wait=25&mode=" + (2 + 128) + "&version=3", server, key, ts);
			
			long startTime = System.currentTimeMillis();
			String response = null;
			
			try {
				response = new NetUtils().withTimeout(30000).get(url);
				// A reply that arrives after disconnect() or after a newer connect() is dropped.
				if(canceled || Thread.currentThread() != mThread)
					return;
			} catch(SocketTimeoutException e) {
				e.printStackTrace();
				// A timeout earlier than 25 s is padded out before retrying with the same ts. A
				// timeout after 10 s sleeps 15 s, so failures do not spin.
				long spentTime = (System.currentTimeMillis()-startTime);
				if(spentTime < 25000)
					Utils.sleep(25000-spentTime);
				continue;
			} catch (IOException e) {
				MyLog.log(e);
				isConnected = false;
				return;
			}
			
			JSONObject res = new JSONObject(response);
			// A reply with no "failed" field yields -1 and is handled as a normal update batch.
			int failed = res.optInt("failed", -1);

			// failed 1 keeps the key and server and continues from the ts given in the reply.
			if(failed == 1) {
                ts = res.optString("ts");
				mLastTimeStamp = "";
			}else if(failed == 2 || failed == 3){
				mLastTimeStamp = "";
				// failed_count is reset by a normal reply, so the fifth failed 2/3 reply without a
				// normal reply in between stops polling and reports -1.
				failed_count++;
                if(failed_count > 4) {
                    MyLog.log("Connect to longpoll failed after 10 retryes");
                    onCallback(null, -1);
                    return;
                }
				// A new server key is fetched on a fresh thread, and this loop returns.
				connect();
				return;
			}else{
				failed_count = 0;
				mLastTimeStamp = res.optString("ts");
				ts = mLastTimeStamp;

				parseUpdates(res);
			}
		}
	}

	public String getLastTS() {
		return mLastTimeStamp;
	}

	/**
	 * Each update is an array whose first element is the event type. A JSON error in any update
	 * abandons the rest of the batch.
	 */
	private void parseUpdates(JSONObject res) {
		try {
			JSONArray updates = res.getJSONArray("updates");

			for(int i = 0; i < updates.length(); i++) {
				JSONArray upd = updates.getJSONArray(i);
				int eventType = upd.getInt(0);
				switch(eventType) {
					case 4: {	//flags = 2 == OUT MESSAGE
						//adding a new message
						long peer_id = upd.optLong(3);
						if(!isListenForPeer(peer_id))
							break;

						int flags = upd.getInt(2);
						VKMessage new_message = new VKMessage();
						// Negative and chat peer ids are taken from the parsed long; all others
						// are taken as the raw string element.
						if(peer_id < 0) {
							new_message.peer_id = String.valueOf(peer_id);
						} else if(peer_id >= CHAT_FROM){
							new_message.peer_id = String.valueOf(peer_id);
							new_message.isChat = true;
						} else {
							new_message.peer_id = upd.getString(3);
						}

						new_message.id = upd.optInt(1);
						new_message.date = upd.getLong(4);
						new_message.setText(Html.fromHtml(upd.optString(5)).toString());

						JSONObject attach = upd.getJSONObject(7);
						new_message.guid = upd.optLong(8);

						if((flags & 2) == 2) {
							new_message.out = true;
						} else {
							new_message.isRead = false;
						}

						JSONObject extra = upd.getJSONObject(6);

						if(new_message.isChat)
							new_message.from_id = extra.optString("from");

						if(extra.has("source_act")) {
							new_message.action = extra.optString("source_act");
							new_message.action_mid = extra.optString("source_mid");
							new_message.action_text = extra.optString("source_text");
							new_message.action_old_text = extra.optString("source_old_text");
						}

						// A "reply" or "fwd" key, or an attach key with a matching "_type" key,
						// sets isRequireUpdateLongPollFwd. A "wall" type also replaces the text.
						Iterator<String> iter = attach.keys();
						while(iter.hasNext()) {
							String  key = iter.next();
							if(key.equals("reply")) {
								new_message.isRequireUpdateLongPollFwd = true;
								continue;
							}else if(key.equals("fwd")) {
								new_message.isRequireUpdateLongPollFwd = true;
								continue;
							}
							if(key.startsWith("attach")) {
								if(attach.has(key + "_type")) {
									new_message.isRequireUpdateLongPollFwd = true;
									if(attach.optString(key + "_type").equals("wall")) {
										new_message.isRequireUpdateLongPollFwd = true;
										new_message.setText("[Запись на стене]");
									}
								}
							}
						}
						mCallback.onCallback(new_message, eventType);
						break;
					}
					case 5: {
						long peer_id = upd.optLong(3);
						if(!isListenForPeer(peer_id))
							break;

						VKMessage new_message = new VKMessage();
						int message_id = upd.optInt(1);
						String text = upd.optString(5);

						JSONObject extra = upd.getJSONObject(6);
						if(peer_id >= CHAT_FROM)
							new_message.from_id = extra.optString("from");

						JSONObject attach = upd.getJSONObject(7);

						new_message.id = message_id;
						new_message.peer_id = String.valueOf(peer_id);
						if(peer_id >= CHAT_FROM) {
							new_message.isChat = true;
						}

						new_message.setText(Html.fromHtml(text).toString());

						Iterator<String> iter = attach.keys();
						while(iter.hasNext()) {
							String  key = iter.next();
							// The first key starting with "attach" sets the flag and ends the
							// scan.
							if(key.startsWith("attach")) {
								new_message.isRequireUpdateLongPollFwd = true;
								break;
							}
						}
						onCallback(new_message, eventType);
						break;
					}

					case 61: {
						onCallback(upd.getString(1) /*peer id*/, eventType);
						break;
					}

					case 62: {
						long peer_id = upd.getLong(2);
						// Chat 5 becomes peer 2000000005 here, so it matches the ids other events
						// carry when passed to the listen filter.
						peer_id += CHAT_FROM;

						if(!isListenForPeer(peer_id))
							break;

						String from_id = upd.getString(1);
						final String sPeerId = String.valueOf(peer_id);

						UserLoader.loadUser(from_id);
						onCallback(new String[]{sPeerId, from_id}, eventType);
						break;
					}

					case 64: { //многопользевательский набор текста
						long peer_id = upd.getLong(1);
						if(!isListenForPeer(peer_id))
							break;

						// Only the first id in the array is reported.
						long user_id = upd.getJSONArray(2).getLong(0);
						final String sPeerId = String.valueOf(peer_id);
						final String sUserId = String.valueOf(user_id);

						UserLoader.loadUser(sUserId);
						onCallback(new String[]{sPeerId, sUserId}, eventType);
						break;
					}
					
					case 7: {
						long peer_id = upd.optLong(1);
						if(!isListenForPeer(peer_id))
							break;

						// Delivered as a two-element Long array: the peer id, then the third
						// element read as an int.
						long self_id = upd.optInt(2);
						onCallback(new Long[]{peer_id, self_id}, eventType);
						break;
					}
						
					case 6: {
						long peer_id = upd.optLong(1);
						if(!isListenForPeer(peer_id))
							break;

						long self_id = upd.optInt(2);
                        onCallback(new Long[]{peer_id, self_id}, eventType);
						break;
					}	
                }
			}
		} catch(JSONException e) {
			e.printStackTrace();
        }		
	}
	
	private void onCallback(Object response, int eventType) {
		if(mCallback != null)
			mCallback.onCallback(response, eventType);
	}

	/**
	 * Only sets flags, so a request in flight finishes and its reply is then discarded.
	 */
	public void disconnect() {
		canceled = true;
		isConnected = false;
	}
	
	public boolean isConnected() { return isConnected; }

	public void setLastTS(String ts) {
		if(!ts.isEmpty()) {
			// The stored point is one past the given ts, so "100" becomes "101". A non-numeric
			// value throws NumberFormatException.
			long new_ts = Long.parseLong(ts)+1;
			mLastTimeStamp = String.valueOf(new_ts);
		}
	}

	public void setListenPeer(String peer_id) {
		listenForPeer = peer_id;
	}

	private boolean isListenForPeer(long peer_id) {
		// With no peer set, every event passes; otherwise ids are compared as decimal strings.
		if(listenForPeer == null)
			return true;
		else
			return listenForPeer.equals(String.valueOf(peer_id));
	}

	public void setGroupId(String group_id) {
		this.admin_group_id = group_id;
	}
}
