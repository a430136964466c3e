/*
 * Holds one message or conversation entry and turns its core fields into a JSON string and back.
 * toJSON and fromJSON use the same keys, and the chat keys are written and read only when isChat
 * is true. Attachments, forwarded messages, the repost and bodyText are left out of that round
 * trip. fromJSON assigns body directly, so bodyText stays stale until setBody is called.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.stickersvk.vk.Attachment;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKMessage {
    public String id;
    public String body;
    public CharSequence bodyText;
    public String user_id;
    public String from_id;
    public String date;
    public String title;
    public Attachment attachments;
    public ArrayList<VKMessage> fwdMessages;
    public News mRepostToPM;

    public int unread_count;
    public String action = "";
    public String action_mid = "";

    public boolean isRead = false;
    public boolean out = false;
    public boolean isChat = false;
    public boolean important = false;

    public boolean isRequareUpdateLongPollFwd = false;

    //Chat
    public String chat_id;
    public String[] chat_active;
    public String action_text;
    public Avatar avatar;
    public boolean isDeleted = false;

    public VKMessage() {
    }

    public void setBody(String body) {
        this.body = body;
        bodyText = LinkParser.parseLinks(body);
    }

    public String toJSON() {
        JSONObject j = new JSONObject();

        try {
            j.put("id", id);
            j.put("body", body);
            j.put("user_id", user_id);
            j.put("date", date);
            j.put("title", title);
            j.put("from_id", from_id);
            j.put("isRead", isRead);
            j.put("out", out);
            j.put("isChat", isChat);
            j.put("unread_count", unread_count);

            // In chat mode a null chat_active or avatar throws inside the try, the generic
            // Exception handler catches it, and the method returns an empty string.
            if (isChat) {
                j.put("chat_id", chat_id);
                j.put("action", action);
                j.put("action_mid", action_mid);
                j.put("action_text", action_text);
                j.put("chat_active", new JSONArray(Arrays.asList(chat_active)));

                if (!avatar.isEmpty()) {
                    j.put("avatar", avatar.getAvatar());
                }
            }

            return j.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when serialization throws, so callers get an empty string, never null.
        return "";
    }

    public VKMessage fromJSON(String jsonStr) {
        try {
            JSONObject j = new JSONObject(jsonStr);

            // optString, optBoolean and optInt give an empty string, false and 0 for absent keys,
            // so a partial object still loads.
            id = j.optString("id");
            body = j.optString("body");
            user_id = j.optString("user_id");
            date = j.optString("date");
            title = j.optString("title");
            from_id = j.optString("from_id");
            isRead = j.optBoolean("isRead");
            out = j.optBoolean("out");
            isChat = j.optBoolean("isChat");
            unread_count = j.optInt("unread_count");

            if (isChat) {
                chat_id = j.optString("chat_id");
                action = j.optString("action");
                action_mid = j.optString("action_mid");
                action_text = j.optString("action_text");
                // Unlike the other chat keys, chat_active is required: getJSONArray throws when it
                // is missing, which skips the avatar step and keeps the fields already assigned.
                JSONArray ja = j.getJSONArray("chat_active");
                chat_active = new String[ja.length()];

                for (int i = 0; i < ja.length(); i++) {
                    chat_active[i] = ja.getString(i);
                }

                // A fresh Avatar is created even without an avatar key, so a later toJSON call has
                // an object to check.
                avatar = new Avatar();
                if (j.has("avatar")) {
                    avatar.photo_50 = j.getString("avatar");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns this so that an instance can be created and filled in one expression; parse
        // errors are only logged.
        return this;
    }

    /**
     * Each has* check returns false when attachments is null instead of throwing.
     */
    public boolean hasSticker() {
        return (attachments != null && attachments.sticker != null);
    }

    public boolean hasGraffiti() {
        return (attachments != null && attachments.graffiti != null);
    }

    public boolean hasGift() {
        return (attachments != null && attachments.gift != null);
    }
}
