// Stand-in for the social network's Android SDK (com.vk.sdk, a modified copy of VK SDK 1.6): the SDK's
// sign-in is not rebuilt; login() opens VKServiceActivity and its result is turned into a token here.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.Arrays;

public class VKSdk {
    /** Request code of the login screen started by login(). */
    public static final int VK_SDK_REQUEST_CODE = 0xf0ab;

    private static int sAppId;
    private static String sApiVersion;

    public static void customInitialize(Context ctx, int appId, String apiVersion) {
        sAppId = appId;
        sApiVersion = apiVersion;
    }

    public static void login(Activity activity, boolean isOAuth, boolean forceOAuth, String... scopes) {
        Intent intent = new Intent(activity, VKServiceActivity.class)
                .putExtra("app_id", sAppId)
                .putExtra("api_version", sApiVersion)
                .putExtra("is_oauth", isOAuth)
                .putExtra("force_oauth", forceOAuth)
                .putStringArrayListExtra("scopes", new ArrayList<>(Arrays.asList(scopes)));
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    /**
     * Only drops the in-memory token and tells the trackers; the SDK's logout also removes the
     * saved token and clears the web cookies.
     */
    public static void logout() {
        VKAccessToken.replace(null);
    }

    /**
     * Handles the result of the login screen; returns false for any other request code.
     * RESULT_OK with "access_token" and "user_id" extras gives a new current token; an "error" extra
     * or a cancel reports a VKError.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE)
            return false;
        String error = data == null ? null : data.getStringExtra("error");
        if (resultCode == Activity.RESULT_OK && error == null && data.getStringExtra("access_token") != null) {
            VKAccessToken token = new VKAccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                    data.getStringExtra("email"), data.getIntExtra("expires_in", 0));
            VKAccessToken.replace(token);
            if (callback != null) callback.onResult(token);
        } else if (callback != null) {
            callback.onError(error != null ? new VKError(VKError.VK_API_ERROR, error) : new VKError(VKError.VK_CANCELED, "Canceled"));
        }
        return true;
    }
}
