/*
 * Shows the stored VK accounts in a full-screen dialog and lets the user switch to, delete or add
 * an account. LoadProfiles reads the profiles from DBHelper off the UI thread and fills the inner
 * Adapter, which highlights the row whose id equals VkApi.getUserId(). Tapping a row opens a popup
 * menu. Selecting an account clears local data, installs that account's stored token and id, and
 * then LoadSelectedProfile validates the token, refreshes the stored profile and syncs before
 * restarting the main activity. Adding an account logs out and starts the login activity, and its
 * successful result wipes local data and restarts the main screen.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.SubDrawer;
import com.melvevex.stickersvk.activity.ActivityLogin;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.VKUser;
import com.vk.sdk.VKScope;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfiles extends BaseFragment {
    private Button btnAddProfile;
    private ListView lvProfiles;
    private TextView tvListIsEmpty;
    private Adapter mAdapter;
    /**
     * Set when the active account is deleted and cleared when another account is selected;
     * onDismiss reads it to decide whether the main activity must be restarted.
     */
    private boolean currentProfileDeleted = false;

    public static FragmentProfiles newInstance() {
        return new FragmentProfiles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Removes the title bar; setStyle only takes effect if it runs before the dialog is
        // created, so it comes before super.onCreate.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // getDialog() is null when the fragment is embedded instead of shown as a dialog, so the
        // full-screen sizing is applied only in dialog mode.
        if (getDialog() != null)
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);
        Toolbar toolbar = UIUtils.getView(v, R.id.toolbar);
        toolbar.setTitle(R.string.title_accounts);
        toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.title_text));
        toolbar.setNavigationOnClickListener(v1 -> dismiss());
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lvProfiles = (ListView) findViewById(R.id.lvProfiles);
        btnAddProfile = (Button) findViewById(R.id.btnAddProfile);
        tvListIsEmpty = (TextView) findViewById(R.id.tvListIsEmpty);

        mAdapter = new Adapter();
        lvProfiles.setAdapter(mAdapter);
        lvProfiles.setOnItemClickListener(onItemClickListener);
        registerForContextMenu(lvProfiles);

        btnAddProfile.setOnClickListener(onClickListener);
        // The empty-list label doubles as a loading indicator until LoadProfiles either swaps in
        // the empty text or hides it.
        tvListIsEmpty.setText(R.string.title_loading);

        new LoadProfiles().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login from the add-account flow wipes the sync state and the added,
        // favourite and cached lists, so nothing from the previous account remains before the main
        // activity is restarted.
        if (requestCode == Const.ACTION_LOGIN && resultCode == Activity.RESULT_OK) {
            if (MainActivity.getInstance() != null) MainActivity.getInstance().setLogoutView();
            new SyncUserStorage().reset();
            DBHelper.getInstance().clearAdded();
            DBHelper.getInstance().clearFavourite();
            DBHelper.getInstance().clearCache();
            if (MainActivity.getInstance() != null) MainActivity.getInstance().onLoginSuccess();
            SubDrawer.startMainActivityAndFinishCurrent(getActivity());
            dismiss();
        }
    }

    /**
     * True while the popup menu is shown; onItemClickListener checks it so a tap while the menu is
     * open does not open a second one.
     */
    private boolean popup_is_visible = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The system context menu is left empty and a PopupMenu anchored on the row takes its
        // place; item id 1 selects the account and id 2 deletes it.
        popup_is_visible = true;
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final VKUser item = mAdapter.getItem(adapterContextMenuInfo.position);

        PopupMenu mPopup = new PopupMenu(getContext(), adapterContextMenuInfo.targetView);
        mPopup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.menu_title_select_account);
        mPopup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.menu_title_delete_account);
        mPopup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 1:
                    selectProfile(item);
                    break;
                case 2:
                    deleteProfile(item);
                    break;
            }
            return true;
        });

        mPopup.setOnDismissListener(menu1 -> popup_is_visible = false);
        mPopup.show();

        // "Select" is disabled for the account that is already active; this runs after show() but
        // changes the same Menu object the popup displays.
        if (item.id.equals(VkApi.getUserId())) {
            MenuItem menuItem = mPopup.getMenu().findItem(1);
            menuItem.setEnabled(false);
        }
    }

    /**
     * After confirmation the row leaves both the database and the adapter. If it was the active
     * account, the VkApi profile and sync state are cleared and the main screen shows the
     * logged-out view. The SDK logout runs whichever account was deleted.
     */
    private void deleteProfile(final VKUser user) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete)
                .setMessage(R.string.text_delete_profile)
                .setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper.getInstance().deleteProfile(user.id);
                        mAdapter.profiles.remove(user);
                        mAdapter.notifyDataSetChanged();

                        if (VkApi.getUserId().equals(user.id)) {
                            currentProfileDeleted = true;
                            VkApi.clearProfile();
                            new SyncUserStorage().reset();
                            if (MainActivity.getInstance() != null)
                                MainActivity.getInstance().setLogoutView();
                        }

                        CommonUtils.SDKLogout(getActivity());
                    }
                })
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    /**
     * The current account's data is cleared first, then the chosen account's stored token and id
     * are installed, so the check in LoadSelectedProfile runs against the new token.
     */
    private void selectProfile(VKUser user) {
        VkApi.clearProfile();
        DBHelper.getInstance().clearAdded();
        DBHelper.getInstance().clearCache();
        DBHelper.getInstance().clearFavourite();
        CommonUtils.SDKLogout(getActivity());
        if (MainActivity.getInstance() != null) MainActivity.getInstance().setLogoutView();

        // restore current profile data from DB
        Sets.set("token", user.getParam("token"));
        VkApi.setUserId(user.id);
        currentProfileDeleted = false;

        new LoadSelectedProfile(user).execute();
    }


    /**
     * Only btnAddProfile is handled. The SDK logout comes first so the login activity starts
     * without a session, and the extra scopes travel as one integer under "newScopes".
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.btnAddProfile:
                // logout
                CommonUtils.SDKLogout(getContext());

                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                intent.putExtra("newScopes", VKScope.permissionsListToInteger(CommonUtils.ADDITIONAL_SCOPES));

                startActivityForResult(intent, Const.ACTION_LOGIN);
                break;
        }
    };

    /**
     * A plain tap opens the same popup as a long press through showContextMenu, unless the popup
     * is already showing.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!popup_is_visible) view.showContextMenu();
        }
    };

    /**
     * The profiles list is shared with LoadProfiles and deleteProfile, which change it directly
     * and then call notifyDataSetChanged; imageCache refreshes this adapter when an avatar
     * finishes loading.
     */
    private class Adapter extends BaseAdapter {
        ArrayList<VKUser> profiles = new ArrayList<>(1);
        private ImageCache imageCache = new ImageCache(getContext())
                .setSaveImagesAsUrlHashSet(true)
                .useThumbs(true)
                .withAdapterToRefresh(this);

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public VKUser getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when a row above is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = UIUtils.inflate(getContext(), R.layout.item_profile);

            VKUser item = getItem(position);
            TextView tvUserName = UIUtils.getHolderView(convertView, R.id.tvUserName);
            ImageView ivAvatar = UIUtils.getHolderView(convertView, R.id.ivAvatar);

            tvUserName.setText(item.getParam("first_name") + " " + item.getParam("last_name"));
            // The camera_50 placeholder is shown until the avatar is cached or loaded.
            imageCache.setImageOrLoad(ivAvatar, item.getParam("photo_url"), R.drawable.camera_50);

            // Both branches set a colour, so a recycled row cannot keep the blue highlight of the
            // active account.
            if (item.id.equals(VkApi.getUserId()))
                UIUtils.setTextColotRes(tvUserName, R.color.md_blue_500);
            else
                UIUtils.setTextColotRes(tvUserName, R.color.md_grey_600);

            return convertView;
        }
    }

    /**
     * A null or empty result keeps the label visible with the "empty" text; otherwise the rows are
     * appended and the label is hidden.
     */
    private class LoadProfiles extends DataLoader {
        ArrayList<VKUser> list = new ArrayList<>(1);

        @Override
        public void doInBackground() {
            list = DBHelper.getInstance().getProfiles();
        }

        @Override
        public void postExecute() {
            if (list == null || list.isEmpty()) {
                tvListIsEmpty.setText(R.string.text_accounts_is_empty);
            } else {
                mAdapter.profiles.addAll(list);
                mAdapter.notifyDataSetChanged();
                tvListIsEmpty.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class LoadSelectedProfile extends DataLoader {
        ProgressDialog progressDialog;
        private VKUser user;
        /**
         * Set on the background thread and read in postExecute on the UI thread; it covers both an
         * invalid token and a failed app check.
         */
        boolean authRequired = false;

        LoadSelectedProfile(VKUser user) {
            this.user = user;
        }

        @Override
        public void preExecute() {
            progressDialog = new ProgressDialogBuilder(getActivity())
                                            .setCancelable(false)
                                            .setIndeterminate(true)
                                            .setTitle(R.string.title_loading)
                                            .show();
        }

        @Override
        public void doInBackground() {

            // The token check's outcome is read back through VkApi.isAuthorized; an invalid token
            // stops the load before any profile data is written.
            new VkApi(getActivity()).checkTokenValid();
            if (!VkApi.isAuthorized()) {
                authRequired = true;
                return;
            }

            // version 1 profiles need a separate app check before use
            if (user.getParamInt("version") == 1 && !CommonUtils.checkProfileApp()) {
                authRequired = true;
                return;
            }

            // This runs only with a valid token. It re-fetches the user, rewrites the stored
            // profile with the now-active token, loads the granted scopes and syncs user storage.
            loadProfile();
            VkApi.loadAppPermissions(); // fill array of scopes

            new SyncUserStorage().syncData();
        }

        @Override
        public void postExecute() {
            progressDialog.dismiss();

            // On failure the dialog stays open and offers a new login. On success the main
            // activity is notified and restarted if the fragment is still attached, and this
            // dialog is closed.
            if (authRequired){
                MyToast.toastL(getActivity(), R.string.toast_token_is_invalid);
                showSessionExpiredDialog();
            } else {
                if (MainActivity.getInstance() != null) MainActivity.getInstance().onLoginSuccess();
                if (getActivity() != null)
                    SubDrawer.startMainActivityAndFinishCurrent(getContext());
                CommonUtils.dismissDialog(getDialog());
            }
        }

        /**
         * The positive button reuses the add-account click handler, which logs out and opens the
         * login activity.
         */
        private void showSessionExpiredDialog(){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_auth_error)
                    .setMessage(R.string.toast_token_is_invalid)
                    .setPositiveButton(R.string.text_login_btn_caption, (dialog, which) -> {
                        // run logout
                        btnAddProfile.performClick();
                    })
                    .setNegativeButton(R.string.btnClose, null)
                    .show();
        }
    }

    /**
     * users.get without user ids returns the token's owner, taken as the first element of the
     * response array. id, first_name and last_name are required, so if one is missing getString
     * throws, the exception is logged and nothing is stored. photo_100 and status are optional and
     * default to an empty string.
     */
    private void loadProfile() {
        VkApi vkApi = new VkApi();
        vkApi.api_p("users.get", "fields=photo_100,status");
        if (vkApi.ok()) {
            try {
                JSONObject jUser = vkApi.getResponseArray().getJSONObject(0);
                String id = jUser.getString("id");
                String firstName = jUser.getString("first_name");
                String lastName = jUser.getString("last_name");
                String avatar = jUser.optString("photo_100");

                String status = jUser.optString("status");
                DBHelper.getInstance().addProfile(id, vkApi.getToken(), firstName, lastName, avatar);

                // Caches the display name, status and avatar URL of the active account in
                // settings.
                Sets.set("profile_last_name", firstName + " " + lastName);
                Sets.set("profile_last_status", status);
                Sets.set("profile_last_ava", avatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Deleting the active account leaves the main screen showing a profile that no longer
        // exists, so it is restarted when this dialog closes.
        if (currentProfileDeleted) SubDrawer.startMainActivityAndFinishCurrent(getActivity());
    }
}
