package com.melvevex.stickersvk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Signs in to the social network through its SDK, as ActivitySync does, and makes the token the active account:
 * RESULT_OK once the token is checked and the account saved, RESULT_CANCELED with a toast saying why otherwise.
 * Extras: "newScopes" (a scope mask asked for on top of the app's own) and "auto" (sign in at once).
 */
public class ActivityLogin extends ActivityExtended {
    private static final String[] REQUIRED_SCOPES = {"offline", "docs", "messages", "friends"};

    public static int getAppID() {
        return Const.VK_APP_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar, R.color.title_text);
        setTitle(R.string.text_login);

        VKSdk.customInitialize(this, getAppID(), VkApi.api_version);
        Button btnLogin = getView(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());

        setResult(RESULT_CANCELED);
        if (savedInstanceState == null && getIntent().getBooleanExtra("auto", false))
            login();
    }

    private void login() {
        ArrayList<String> scopes = new ArrayList<>(Arrays.asList(REQUIRED_SCOPES));
        for (String scope : VKScope.parseVkPermissionsFromInteger(getIntent().getIntExtra("newScopes", 0)))
            if (!scopes.contains(scope))
                scopes.add(scope);
        VKSdk.login(this, false, false, scopes.toArray(new String[0]));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, authCallback);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final VKCallback<VKAccessToken> authCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken token) {
            // The check and the profile are network calls.
            new Thread(() -> saveAccount(token)).start();
        }

        @Override
        public void onError(VKError error) {
            MyToast.toastL(mContext, error != null && error.errorMessage != null
                    ? getString(R.string.title_auth_error) + ": " + error.errorMessage : getString(R.string.title_auth_error));
        }
    };

    /**
     * The token becomes the active one only when the server accepts it (users.get with that token, which is what
     * VkApi.checkTokenValid asks, without its cache of the previous account); the account is then saved.
     */
    private void saveAccount(VKAccessToken token) {
        VkApi api = new VkApi(token.accessToken);
        api.api_p("users.get", "fields=photo_100,status");
        try {
            JSONObject user = api.getResponseArray().getJSONObject(0);
            String id = user.getString("id");
            String firstName = user.getString("first_name");
            String lastName = user.getString("last_name");
            String avatar = user.optString("photo_100");
            Sets.set("token", token.accessToken);
            VkApi.setUserId(id);
            DBHelper.getInstance().addProfile(id, token.accessToken, firstName, lastName, avatar);
            Sets.set("profile_last_name", firstName + " " + lastName);
            Sets.set("profile_last_status", user.optString("status"));
            Sets.set("profile_last_ava", avatar);
        } catch (Exception e) {
            MyToast.toastL(this, api.getError() == VkApi.VK_NOT_AUTHORIZED ? getString(R.string.toast_token_is_invalid)
                    : api.hasError() ? api.getErrorDescription() : getString(R.string.title_auth_error));
            finish();
            return;
        }
        VkApi.loadAppPermissions();
        setResult(RESULT_OK);
        finish();
    }
}
