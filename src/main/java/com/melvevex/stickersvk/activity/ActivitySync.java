/*
 * Adds a second VK sign-in that grants the offline and docs scopes so that sync can be turned on
 * for the profile already signed in. onCreate stops at once if no VK profile is signed in.
 * Otherwise it shows the stored name and avatar, starts the SDK and wires both buttons. A button
 * click calls getNewToken, which shows a progress dialog and starts VKSdk.login. The result comes
 * back through onActivityResult into authCallback, which stores the token and runs loadProfile on
 * a new thread. loadProfile turns sync on only when the new token belongs to the current user,
 * then sets the result and finishes.
 */
package com.melvevex.stickersvk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.VkApi;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ActivitySync extends ActivityExtended {

    /**
     * Scopes asked for on every login; getNewToken copies them into a new list each time.
     */
    private static String[] REQUIRED_SCOPES = {"offline", "docs"};

    /**
     * Created by showLoading; dismissed by the back key or by authCallback.onError.
     */
    private ProgressDialog prgLoading;
    private TextView tvUserName;


    private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {

        }
    };

    /**
     * Set as the static VKServiceActivity.onAppSelectCallback in onCreate; it only reports the
     * authorized id to analytics.
     */
    private VKCallback onAppSelectCallback = new VKCallback<String>() {
        @Override
        public void onResult(String authorizedId) {
            Analytics.sendReport("AuthorizedID", authorizedId);
        }

        @Override
        public void onError(VKError error) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_login);

        // Sync needs an existing VK login; returning here skips the token tracker, SDK setup and
        // button wiring.
        if (!VkApi.isAuthorized()) {
            MyToast.toastL(this, "Для включения синхронизации вначале необходимо войти в свой профиль ВК");
            finish();
            return;
        }

        Button btnLoginApp = (Button) findViewById(R.id.btnLoginApp);
        Button btnLoginDirect = (Button) findViewById(R.id.btnLoginDirect);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ImageView ivUserAva = (ImageView) findViewById(R.id.ivUserAvatar);

        // Shows an empty name when no profile name is stored.
        tvUserName.setText(Sets.getString("profile_last_name", ""));

        btnLoginApp.setOnClickListener(btnClick);
        btnLoginDirect.setOnClickListener(btnClick);

        vkAccessTokenTracker.startTracking();

        // The SDK is set up here, before any button can start VKSdk.login.
        vkInit(this);
        VKServiceActivity.onAppSelectCallback = onAppSelectCallback;

        String ava = Sets.getString("profile_last_ava", "");
        // The avatar is loaded only when a URL was stored; otherwise the view keeps its layout
        // image.
        if (!ava.isEmpty()) {
            new ImageCache(this).setSaveImagesAsUrlHashSet(true)
                    .useThumbs(true)
                    .loadImageToView(ava, ivUserAva, R.drawable.ic_photo_white_24dp);
        }

    }

    public static void vkInit(final Context context) {
        VKSdk.customInitialize(context, 5559883, "5.130");
    }

    private void requestAuth(boolean isOAuth, boolean force) {
        getNewToken(isOAuth, force);
    }

    /**
     * Both flags go straight to VKSdk.login; the progress dialog is shown first so the user waits
     * while the login screen opens.
     */
    private void getNewToken(boolean isOAuth, boolean forceOAuth) {
        List<String> scopes = new ArrayList<String>(Arrays.asList(REQUIRED_SCOPES));
        showLoading();
        // The two scopes do not fit the one-slot array, so toArray returns a new array of length
        // 2.
        VKSdk.login(this, isOAuth, forceOAuth, scopes.toArray(new String[1]));
    }

    private final View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The app button first tries isOAuth=false and retries with isOAuth=true if
            // requestAuth throws; the direct button always uses isOAuth=true. Both force the
            // login.
            switch (v.getId()) {
                case R.id.btnLoginApp:
                    try {
                        // пробуем авторизовать через установленное приложение ВК
                        requestAuth(false, true);
                    } catch (Exception e) {
                        // пробуем авторизовать через WebView
                        requestAuth(true, true);
                    }
                    break;
                case R.id.btnLoginDirect:
                    requestAuth(true, true);
                    break;
            }
        }
    };


    private void showLoading() {
        // No dialog is made while finishing, so prgLoading keeps its old value.
        if (isFinishing()) return;

        prgLoading = new ProgressDialogBuilder(mContext)
                .setMessage(R.string.text_status_loading)
                .setCancelable(false)
                .show();

        // The back key still closes the dialog, even though it is not cancelable; returning false
        // leaves the key event unconsumed.
        prgLoading.setOnKeyListener((dInterface, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                CommonUtils.dismissDialog(prgLoading);

            return false;
        });

        assignAlertDialog(prgLoading);
    }


    /**
     * On a null token it shows an error toast. Otherwise it saves the token under its userId, then
     * runs loadProfile on a new thread so its API request stays off the UI thread.
     */
    private VKCallback authCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            if (res == null) {
                new MyToast(mContext).showOnUiThread("VK Authorization error", false, R.color.md_red_400);
            } else {
                DBHelper.getInstance().addSyncTokenToProfile(res.userId, res.accessToken);
                new Thread(() -> loadProfile(res.accessToken ,res.userId)).start();
            }
        }

        @Override
        public void onError(VKError error) {
            // Only the error path closes the dialog here; on success the activity finishes in
            // loadProfile.
            CommonUtils.dismissDialog(prgLoading);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK checks whether the request is its own and calls authCallback with the result.
        VKSdk.onActivityResult(requestCode, resultCode, data, authCallback);

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Проверка профиля по новому токену и включение синхронизации
     *
     * @param newToken New VK-token
     */
    private void loadProfile(String newToken, String userId) {
        // The first result code compares the callback's userId with the current VK user: RESULT_OK
        // when they match, RESULT_CANCELED otherwise.
        if (VkApi.getUserId().equals(userId))
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);

        VkApi api = new VkApi(newToken);

        // Asks which user owns the new token, along with the photo_100 field.
        api.api_p("users.get", "fields=photo_100");

        // If the request fails, no toast is shown; the result set above stays and the activity
        // still finishes.
        if (api.ok()) {
            try {
                JSONObject obj = api.getResponseArray().getJSONObject(0);
                String id = obj.getString("id");
                String fname = obj.getString("first_name");
                String lname = obj.getString("last_name");

                // This check uses the id returned by the API. For example, current id "1" and
                // token user "2" gives a toast naming both profiles and RESULT_CANCELED, and
                // syncData is never called.
                if (VkApi.getUserId().equals(id)) {
                    new SyncUserStorage().syncData();
                    MyToast.toastL(this, "Синхронизация включена для " + fname + " " + lname);
                } else {
                    MyToast.toastL(this, "Синхронизация НЕ была включена, так как ваш текущий профиль - " + Sets.getString("profile_last_name", "null") + ", а вы выполнили вход в профиль " + fname + " " + lname);
                    setResult(RESULT_CANCELED);
                }

            } catch (Exception e) {
                // JSON errors are only printed; finish below still runs.
                e.printStackTrace();
            }
        }

        finish();
    }


}
