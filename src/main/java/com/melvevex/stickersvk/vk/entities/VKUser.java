package com.melvevex.stickersvk.vk.entities;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * A user known by id, with a display name and free-form string params (online, last_seen, sex,
 * token, ...). Replaces the old fixed-field vk.VKUser.
 */
public class VKUser {
    public String id;
    public String username;
    /**
     * Every value is a string. A missing key and a null value both read back as "".
     */
    private final HashMap<String, String> params = new HashMap<>();

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    /** Never null: "" when the param is unset. */
    public String getParam(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** 0 when the param is unset or not a number. */
    public int getParamInt(String key) {
        try {
            // An unset param reads as "", which fails to parse and gives 0, as does "1.5".
            return Integer.parseInt(getParam(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return username == null ? "" : username;
    }

    /** True while no name has been loaded for this user. */
    public boolean isEmpty() {
        // An empty-string name counts as not loaded, the same as null.
        return TextUtils.isEmpty(username);
    }

    public boolean isOnline() {
        // Only the exact value "1" counts as online.
        return getParam("online").equals("1");
    }
}
