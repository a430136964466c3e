/*
 * Builds and runs the side navigation drawer for one activity. create() finds the DrawerLayout and
 * slider, attaches a header, fills the item list, wires the listeners and then fills the header
 * through setHeader(). Item clicks go through drawerItemClick, which first blocks some sections
 * for users who are not logged in, then either restarts MainActivity with CLEAR_TOP or opens
 * another screen. Header views share one onClickListener that switches on the clicked view's id.
 * The fields are set inside create(), so create() must run before any other instance method, and
 * the host activity calls onBackPress() so that an open drawer closes first.
 */
package com.melvevex.stickersvk;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melvevex.OtherApps;
import com.melvevex.apphelpers.Amazon;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivitySettings;
import com.melvevex.stickersvk.activity.ActivitySync;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.fragments.FragmentProfiles;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import kotlin.jvm.functions.Function3;

import values.KtUtilsKt;
import values.PrimaryDrawerItemMy;

/**
 * Used as new SubDrawer().create(activity); the empty constructor leaves every field null until
 * create() runs.
 */
public class SubDrawer {

    /**
     * Set once in create(); both listeners and all helper methods start activities and read
     * resources through it.
     */
    private AppCompatActivity mActivity;
    private DrawerLayout drawerLayout;
    private MaterialDrawerSliderView slider;

    /**
     * Header views found in setHeader(); setUserDataToHeader() writes into them, so it is only
     * valid after that lookup.
     */
    ImageView mImageBackground;
    ImageView mImageAvatar;
    TextView tvUserName;
    TextView tvUserStatus;

    public SubDrawer() {}

    /**
     * The activity's layout must contain views with ids drawerLayout and slider, or the later
     * calls on them fail; returns this so the call can be chained after the constructor.
     */
    public SubDrawer create(AppCompatActivity activity) {
        mActivity = activity;

        drawerLayout = activity.findViewById(R.id.drawerLayout);
        slider = activity.findViewById(R.id.slider);

        // The header is inflated and attached here because setHeader() reads it back with
        // slider.getHeaderView() rather than inflating its own.
        View drawerHeader = UIUtils.inflate(activity, R.layout.drawer_header);
        slider.setHeaderView(drawerHeader);
        slider.setOnDrawerItemClickListener(drawerItemClick);

        // Kept in a local so the warning badge can be put on it after the list is built.
        PrimaryDrawerItemMy diItemSettings = new PrimaryDrawerItemMy()
                .withIdentifier(R.string.action_settings)
                .withName(R.string.action_settings)
                .withIcon(R.drawable.ic_settings_black_18dp, true);

        // Identifiers mix string resource ids, view ids and the literal 2, and drawerItemClick
        // switches on these same values; a new item needs a matching case there, or a click on it
        // falls to the default branch and restarts MainActivity.
        slider.getItemAdapter().add(
                // Identifier 2 is the stickers section
                new PrimaryDrawerItemMy().withIdentifier(2)
                .withName(R.string.section_stickers)
                .withIcon(R.drawable.ic_mood_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.id.navigation_dialogs)
                .withName(R.string.section_dialogs)
                .withIcon(R.drawable.ic_mail_outline_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.id.navigation_friends)
                .withName(R.string.section_friends)
                .withIcon(R.drawable.ic_person_outline_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.string.section_groups)
                .withName(R.string.section_groups)
                .withIcon(R.drawable.ic_people_outline_black_18dp, true),

                new DividerDrawerItem(),

                new PrimaryDrawerItemMy().withIdentifier(R.string.section_newsfeed)
                .withName(R.string.section_newsfeed)
                .withIcon(R.drawable.ic_library_books_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.string.section_feedback)
                .withName(R.string.section_feedback)
                .withIcon(R.drawable.ic_notifications_none_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.string.section_group_messages)
                .withName(R.string.section_group_messages)
                .withDescription(R.string.section_descr_for_admins)
                .withSelectable(false)
                .withIcon(R.drawable.ic_forum_outline_black_18dp, true),

                new DividerDrawerItem(),
                diItemSettings,

                new PrimaryDrawerItemMy().withIdentifier(R.string.action_otherapps)
                .withName(R.string.action_otherapps)
                .withIcon(R.drawable.ic_donut_small_black_18dp, true)
                .withSelectable(false),

                new DividerDrawerItem(),
                new PrimaryDrawerItemMy().withIdentifier(R.string.action_about)
                .withName(R.string.action_about)
                .withIcon(R.drawable.ic_help_outline_black_18dp, true),

                new PrimaryDrawerItemMy().withIdentifier(R.string.action_exit)
                .withName(R.string.action_exit)
                .withIcon(R.drawable.ic_reply_black_18dp, true)
        );

        // The settings item gets a warning badge when ActivitySettings reports a disabled channel.
        if (ActivitySettings.isChannelDisabled(mActivity))
            KtUtilsKt.setWarningBadge(diItemSettings);


        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawer, float v) {

            }

            @Override
            public void onDrawerOpened(View drawer) {
                // Hides the soft keyboard each time the drawer opens, so the drawer is not drawn
                // under it.
                UIUtils.hideKeyboard(activity);
            }

            @Override
            public void onDrawerClosed(View drawer) {

            }

            @Override
            public void onDrawerStateChanged(int state) {

            }
        });

        // Runs last, after setHeaderView() above, because setHeader() reads the attached header.
        setHeader();

        return this;
    }

    /**
     * One listener serves every clickable header view and picks its action from the view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageAvatar:
                case R.id.textViewUserStatus: {
                    // The avatar or status opens the user's own wall only when logged in;
                    // otherwise the click does nothing.
                    if (VkApi.isAuthorized()) {
                        ActivityWallView.startProfileActivity(mActivity, VkApi.getUserId(), true);
                    }

                }break;
                case R.id.tvEnableCatalogSync: {
                    mActivity.startActivity(new Intent(mActivity, ActivitySync.class));
                } break;

                case R.id.ibNightMode: {
                    // Flips night mode, then reads the state again, so the toast shows the mode
                    // now in force.
                    if (UiHelper.isNightEnabled()) UiHelper.forceNightMode(false);
                    else UiHelper.forceNightMode(true);
                    MyToast.toast(mActivity, UiHelper.isNightEnabled() ? R.string.toast_night_mode_on : R.string.toast_night_mode_off);
                    drawerLayout.closeDrawer(slider);
                } break;
                case R.id.imgBtnProfileMenu: {
                    showPopupProfilesMenu(v);
                } break;
            }
        }
    };

    /**
     * Called by the slider with the clicked view, the item and its position; the Boolean returned
     * is handed back to the slider.
     */
    private Function3 drawerItemClick = new Function3<View, IDrawerItem<?>, Integer, Boolean>() {
        @Override
        public Boolean invoke(View view, IDrawerItem<?> iDrawerItem, Integer integer) {
            // The item identifier is a long, cast to int so it can be compared with resource ids
            // in the switch cases.
            int selected_id = (int) iDrawerItem.getIdentifier();

            // This first switch is only a gate: for these ids a logged-out user gets the login
            // snackbar and the method returns false at once, while a logged-in user falls through
            // to the dispatch below.
            switch (selected_id) {
                case R.string.section_feedback:
                case R.string.section_newsfeed:
                case R.string.section_groups:
                case R.string.title_documents: {
                    if (!VkApi.isAuthorized()) {
                        MainActivity.showSnackBarToAuth(mActivity);
                        return false;
                    }
                }
            }

            switch (selected_id) {
                // There is no break here, so the stickers item saves its choice and then runs the
                // same MainActivity restart as dialogs and friends.
                case 2:
                    Sets.set("last_selected_navigation", R.id.navigation_stickers);
                case R.id.navigation_dialogs:
                case R.id.navigation_friends: {
                    Intent i = new Intent(mActivity, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Dialogs and friends pass their own id as set_section_id; stickers sends no
                    // extra and relies on the saved last_selected_navigation value instead.
                    if (selected_id != 2)
                        i.putExtra("set_section_id", selected_id);
                    mActivity.startActivity(i);
                    mActivity.finish();
                } break;


                case R.string.section_group_messages: {
                    showGroupsMessages();
                } break;
                // Builds whose install_source string is "amazon" open the Amazon helper; every
                // other build shows the OtherApps dialog.
                case R.string.action_otherapps: {
                    if(mActivity.getString(R.string.install_source).equals("amazon")) {
                        Amazon.openOtherApps(mActivity);
                    } else {
                        new OtherApps(mActivity).showForce();
                    }
                    // The selection is cleared and true returned, so this item does not stay
                    // highlighted.
                    iDrawerItem.setSelected(false);
                    return true;
                }
                case R.string.section_feedback: {
                    ActivityFragment.startActivity(mActivity, ActivityFragment.FragmentType.COMMENTSFEED);
                } break;
                case R.string.section_groups: {
                    ActivityFragment.startActivity(mActivity, ActivityFragment.FragmentType.GROUPS);
                } break;
                // About only shows a dialog and returns true; the current activity stays open.
                case R.string.action_about: {
                    MainActivity.dialogAbout(mActivity);
                } return true;
                case R.string.section_newsfeed: {
                    ActivityFragment.startActivity(mActivity, ActivityFragment.FragmentType.NEWSFEED);
                } break;

                // Exit is handed to AdHelper.onAppExit, and the method returns false.
                case R.string.action_exit: {
                    AdHelper.onAppExit(mActivity);
                } return false;

                case R.string.action_settings: {
                    mActivity.startActivity(new Intent(mActivity, ActivitySettings.class));
                } return false;

                // Any identifier without a case above restarts MainActivity on top of the stack
                // and finishes the current activity.
                default: {
                    Intent i = new Intent(mActivity, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(i);
                    mActivity.finish();
                }
            }

            return false;
        }
    };

    /**
     * Finds the header views, resets them to the logged-out defaults (app name and not-authorized
     * text), then overwrites them with saved profile data when the user is logged in.
     */
    void setHeader() {
        View drawerHeader = slider.getHeaderView();

        mImageBackground = UIUtils.getView(drawerHeader, R.id.imageHeaderBackground);
        mImageAvatar     = UIUtils.getView(drawerHeader, R.id.imageAvatar);
        tvUserName       = UIUtils.getView(drawerHeader, R.id.textViewUserName);
        tvUserStatus     = UIUtils.getView(drawerHeader, R.id.textViewUserStatus);
        ImageButton imgBtnProfileMenu = UIUtils.getView(drawerHeader, R.id.imgBtnProfileMenu);
        ImageButton ibNightMode = drawerHeader.findViewById(R.id.ibNightMode);
        TextView tvEnableCatalogSync = drawerHeader.findViewById(R.id.tvEnableCatalogSync);

        // The catalog sync link starts hidden and is shown only when the user is logged in but
        // sync is not yet authorized.
        tvEnableCatalogSync.setVisibility(View.GONE);
        tvEnableCatalogSync.setOnClickListener(onClickListener);
        mImageAvatar.setOnClickListener(onClickListener);
        tvUserStatus.setOnClickListener(onClickListener);
        ibNightMode.setOnClickListener(onClickListener);
        imgBtnProfileMenu.setOnClickListener(onClickListener);

        tvUserName.setText(R.string.app_name);
        tvUserStatus.setText(R.string.text_not_authorized);
        if (VkApi.isAuthorized()) {
            setUserDataToHeader();
            if (!VkApi.isSyncAuthorized()) {
                tvEnableCatalogSync.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Load saved profile data from settings and set it to the header
     */
    private void setUserDataToHeader() {
        // Each value defaults to "" when nothing is saved; an empty name is taken to mean no saved
        // profile, and the header keeps its defaults.
        String last_name = Sets.getString("profile_last_name", "");
        String last_status = Sets.getString("profile_last_status", "");
        String last_ava_hd = Sets.getString("profile_last_ava", "");

        if (!last_name.isEmpty()) {
            tvUserName.setText(last_name);
            tvUserStatus.setText(last_status);
            MainActivity.setUserAvatarToHeader(mImageAvatar, mImageBackground, last_ava_hd);
        }
    }

    /**
     * Item ids are 2 for login, 3 for opening the wall and 4 for accounts; only one of 2 and 3 is
     * added, depending on login state.
     */
    private void showPopupProfilesMenu(View v) {
        PopupMenu menu = new PopupMenu(mActivity, v);

        if (VkApi.isAuthorized())
            menu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.menupopup_open_my_wall);
        else
            menu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.text_login);

        menu.getMenu().add(Menu.NONE, 4, Menu.NONE, R.string.title_accounts);

        menu.show();
        // The listener is set after show(), which works because the user can only pick an item
        // after the menu is shown.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 2:
                    // Login and accounts both open the profiles dialog, under the fragment tag
                    // "profiles".
                    case 4: {
                        FragmentProfiles f = FragmentProfiles.newInstance();
                        f.show(mActivity.getSupportFragmentManager(), "profiles");
                    } break;
                    case 3: {
                        ActivityWallView.startProfileActivity(mActivity, VkApi.getUserId(), true);
                    } break;
                }
                // Returns false for every item, including ids with no case.
                return false;
            }
        });
    }

    /**
     * A static version of the default branch for any Context; scanForActivity finds the Activity
     * behind the context so that it can be finished.
     */
    public static void startMainActivityAndFinishCurrent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        UIUtils.scanForActivity(context).finish();
    }

    /**
     * Has three outcomes: a toast when logged out, a permission request when the "groups" scope is
     * missing, and the admin groups screen otherwise.
     */
    private void showGroupsMessages() {
        if (!VkApi.isAuthorized()) {
            MyToast.toast(mActivity, R.string.toast_auth_required_action);
        } else if (!VkApi.hasPermisson("groups")) {
            VKPermissionsHelper p = new VKPermissionsHelper(mActivity);
            // Shows the groups title and an explanation text before asking for the "groups"
            // permission.
            p.requestPermissions(
                    mActivity.getString(R.string.title_groups),
                    mActivity.getString(R.string.text_request_permission_groups),
                    "groups");
        } else {
            ActivityFragment.startActivity(mActivity, ActivityFragment.FragmentType.ADMIN_GROUPS);
        }
    }

    /**
     * Returns true when it used the back press to close an open drawer; false lets the caller
     * handle the back press as usual.
     */
    public boolean onBackPress() {
        if (drawerLayout.isDrawerOpen(slider)) {
            drawerLayout.closeDrawer(slider);
            return true;
        }
        return false;
    }
}
