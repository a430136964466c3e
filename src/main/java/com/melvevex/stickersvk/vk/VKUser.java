/*
 * A user's id, last-seen value, sex and status flags, with a round trip through a JSON string.
 */
package com.melvevex.stickersvk.vk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKUser {
    public String id, last_seen = "0";
    public boolean verified = false, online = false, online_mobile=false;
    public int sex;

    public VKUser(){}

    /**
     * Writes id, last_seen, verified, online and sex; online_mobile is left out, so it is not
     * carried through the JSON. Returns an empty string if a put fails.
     */
    public String toJSON(){
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            j.put("last_seen", last_seen);
            j.put("verified", verified);
            j.put("online", online);
            j.put("sex", sex);
            return j.toString();
        } catch (JSONException e) {e.printStackTrace();}
        return "";
    }

    /**
     * Fills this object in place and returns it even when parsing fails. Keys read before a
     * missing or mistyped one keep their new values, and the rest keep their old ones.
     */
    public VKUser fromJSON(String json) {
        try {
            JSONObject j = new JSONObject(json);
            id = j.getString("id");
            last_seen = j.getString("last_seen");
            verified = j.getBoolean("verified");
            online = j.getBoolean("online");
            sex = j.getInt("sex");
            return this;
        } catch (JSONException e) {e.printStackTrace();}
        return this;
    }
}
