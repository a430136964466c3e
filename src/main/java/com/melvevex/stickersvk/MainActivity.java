/*
 * Hosts the main screen: a bottom navigation whose sections are fragments, a left drawer set up by
 * SubDrawer with promo items added at its end, and a right drawer that lists categories. onCreate
 * builds both drawers and picks a starting section from intent extras, saved state or the last
 * stored choice. It shows that section through showSection, which reuses a fragment found by its
 * "section"+id tag or creates and commits a new one. A static instance lets other code reach the
 * live activity to refresh categories and promos on the UI thread or to update the login state,
 * and onDestroy clears it only while it still points at this activity.
 */
package com.melvevex.stickersvk;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.melvevex.OtherApps;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.api.Categories;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Category;
import com.melvevex.stickersvk.entities.Promo;
import com.melvevex.stickersvk.fragments.BaseFragment;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.fragments.FragmentFriends;
import com.melvevex.stickersvk.fragments.FragmentMySets;
import com.melvevex.stickersvk.fragments.FragmentProfiles;
import com.melvevex.stickersvk.fragments.FragmentRecentAndSaved;
import com.melvevex.stickersvk.fragments.FragmentStickerSets;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.services.ServiceNewItemsChecker;
import com.melvevex.stickersvk.services.SilentPushReceiver;
import com.melvevex.stickersvk.utils.AdHelper;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import java.util.ArrayList;

import kotlin.jvm.functions.Function3;

import values.KtUtilsKt;
import values.PrimaryDrawerItemMy;

/**
 * The launcher: the sections of the bottom navigation (catalogue, my sets, recent and saved, dialogs, friends),
 * the main drawer (SubDrawer) and the categories drawer on the right.
 */
public class MainActivity extends ActivityExtended {
    /**
     * Base identifier for promo drawer items: the i-th promo gets PROMO_ID + i, so fillPromos can
     * later remove exactly the items it added by computing the same ids again.
     */
    private static final int PROMO_ID = 5000;
    /**
     * Base identifier for category items in slider2, offset by the category's index; the
     * official-sets item uses its string resource id instead.
     */
    private static final int CATEGORY_ID = 1000;

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below read it to reach the
     * current activity and do nothing while it is null.
     */
    private static MainActivity instance;

    /**
     * Right-hand categories drawer; showSection locks it closed in every section except the
     * catalogue.
     */
    public MaterialDrawerSliderView slider2;
    private MaterialDrawerSliderView slider;
    private DrawerLayout drawerLayout;
    private SubDrawer mSubDrawer;
    private BottomNavigationView navigation;
    /**
     * The fragment last passed through showSection; the login, logout and reselect handlers check
     * its type and forward to it.
     */
    private BaseFragment mActiveFragment;
    /**
     * Navigation item id of the section on screen; it is saved in onSaveInstanceState and compared
     * in onCreate to decide whether the section still has to be shown.
     */
    private int mSectionId;
    /**
     * How many promo items fillPromos added last time; the next call removes ids PROMO_ID through
     * PROMO_ID + promosCount - 1 before it adds the new list.
     */
    private int promosCount = 0;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the style it applies is in place
        // when the layout is inflated.
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        Toolbar toolbar = getView(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_list_white_24dp);
        drawerLayout = getView(R.id.drawerLayout);
        slider = getView(R.id.slider);
        slider2 = getView(R.id.slider2);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(slider));
        // The promo wrapper below is installed after SubDrawer.create, so drawerClick captures the
        // listener that is on the slider at that point.
        mSubDrawer = new SubDrawer().create(this);
        // A promo in the main drawer opens its address; the other items stay with SubDrawer.
        Function3<View, IDrawerItem<?>, Integer, Boolean> drawerClick = slider.getOnDrawerItemClickListener();
        slider.setOnDrawerItemClickListener((view, item, position) -> {
            if (!(item.getTag() instanceof Promo))
                return drawerClick.invoke(view, item, position);
            Utils.openUrl(((Promo) item.getTag()).url, this);
            return false;
        });
        // Both drawers are filled before the section is chosen; later changes arrive through
        // updateCategories and updatePromos.
        fillCategories();
        fillPromos();

        navigation = getView(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            showSection(item.getItemId());
            return true;
        });
        navigation.setOnNavigationItemReselectedListener(item -> {
            if (mActiveFragment instanceof FragmentStickerSets)
                ((FragmentStickerSets) mActiveFragment).onNavigationAction();
        });
        // Restores the catalogue badge from the stored count; setNewSetsBadge writes the same
        // value back.
        setNewSetsBadge(Sets.getInteger("badge_new_count", 0));

        // The section comes from the drawer's extra, else the new-sets notification opens the catalogue and the
        // floating button the recent stickers, else the last one shown.
        int section = getIntent().getIntExtra("set_section_id", 0);
        if (section == 0 && getIntent().getBooleanExtra("notification", false))
            section = R.id.navigation_stickers;
        if (section == 0 && getIntent().getBooleanExtra("isFloatingButton", false))
            section = R.id.navigation_recent;
        if (section == 0)
            section = Sets.getInteger("last_selected_navigation", R.id.navigation_stickers);
        // An id that is not in the menu falls back to the catalogue. For example, a notification
        // intent with no set_section_id turns 0 into navigation_stickers, which passes this check.
        if (navigation.getMenu().findItem(section) == null)
            section = R.id.navigation_stickers;
        // After recreation, the saved section overrides everything chosen above.
        if (savedInstanceState != null)
            section = savedInstanceState.getInt("section", section);
        navigation.setSelectedItemId(section);
        // mSectionId changes only in showSection, so if the selection listener did not run for
        // this id, for instance because the id was already selected, the section is shown directly
        // here.
        if (mSectionId != section)
            showSection(section);

        // These start-up steps run only when there is no saved state, so a rotation does not
        // repeat them.
        if (savedInstanceState == null) {
            SilentPushReceiver.handlePayload(getIntent());
            if (Sets.getBoolean(Const.NOTIFICATION_ENABLED, true))
                ServiceNewItemsChecker.enableService(this);
            new CommonUtils.CheckExtraAnnounce(this).checkAnnounce();
            new OtherApps(this).load();
            Flavors.onStart(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("section", mSectionId);
        super.onSaveInstanceState(outState);
    }

    private void showSection(int id) {
        // Fragments are tagged by section id, so a fragment that the FragmentManager restored
        // after recreation is found and reused instead of being created again.
        String tag = "section" + id;
        BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            if (id == R.id.navigation_my_sets) f = new FragmentMySets();
            else if (id == R.id.navigation_recent) f = new FragmentRecentAndSaved();
            else if (id == R.id.navigation_dialogs) {
                // the section's list follows new messages through the long poll
                f = new FragmentDialogs();
                ((FragmentDialogs) f).setAutoUpdate(true);
            }
            else if (id == R.id.navigation_friends) f = new FragmentFriends();
            else f = new FragmentStickerSets();
            // replace removes the previous section's fragment from the container, so going back to
            // that section later builds a new fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f, tag).commit();
        }
        mActiveFragment = f;
        mSectionId = id;
        // Stored so that the next launch without extras opens this section.
        Sets.set("last_selected_navigation", id);
        setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        // The categories drawer can be swiped open only in the catalogue; in the other sections it
        // stays closed.
        drawerLayout.setDrawerLockMode(f instanceof FragmentStickerSets ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, slider2);
        final BaseFragment selected = f;
        // The section is told it is shown once its view exists.
        navigation.post(() -> {
            // The call is skipped if another section was picked before the post ran, or if the
            // fragment is not attached.
            if (selected == mActiveFragment && selected.isAdded())
                selected.onSelect(this);
        });
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have replaced instance, so only a reference to this
        // activity is cleared.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the categories drawer, then lets SubDrawer consume the press, and only
        // after that leaves the activity.
        if (drawerLayout.isDrawerOpen(slider2)) {
            drawerLayout.closeDrawer(slider2);
            return;
        }
        if (!mSubDrawer.onBackPress())
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are also passed to the flavour hook.
        Flavors.onActivityResult(this, requestCode, permissions, grantResults);
    }

    /** After a login: the drawer header shows the account and the sections that need a user load. */
    public void onLoginSuccess() {
        mSubDrawer.setHeader();
        // Only the dialogs and friends sections react; any other active section is left as it is.
        if (mActiveFragment instanceof FragmentDialogs)
            ((FragmentDialogs) mActiveFragment).onLoggedIn();
        else if (mActiveFragment instanceof FragmentFriends)
            ((FragmentFriends) mActiveFragment).onLoggedIn();
    }

    /** After a logout: the drawer header shows the signed-out state and the user's lists are cleared. */
    public void setLogoutView() {
        mSubDrawer.setHeader();
        if (mActiveFragment instanceof FragmentDialogs)
            ((FragmentDialogs) mActiveFragment).onLogout();
        else if (mActiveFragment instanceof FragmentFriends)
            ((FragmentFriends) mActiveFragment).onLogout();
    }

    public void setNewSetsBadge(int count) {
        // The count is stored even when it is zero, which is how hideBadge clears it for later
        // launches; a count above zero shows a number badge on the catalogue item.
        Sets.set("badge_new_count", count);
        if (count > 0)
            navigation.getOrCreateBadge(R.id.navigation_stickers).setNumber(count);
        else
            navigation.removeBadge(R.id.navigation_stickers);
    }

    public void hideBadge() {
        setNewSetsBadge(0);
    }

    public void openCategoriesDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    public static void updateCategories() {
        if (instance != null)
            instance.runOnUiThread(() -> {
                // instance is checked again inside the runnable because the activity may be
                // destroyed between posting and running.
                if (instance != null)
                    instance.fillCategories();
            });
    }

    public static void updatePromos() {
        if (instance != null)
            instance.runOnUiThread(() -> {
                if (instance != null)
                    instance.fillPromos();
            });
    }

    /** The categories drawer: the official sets, then each category; FragmentStickerSets handles the clicks. */
    private void fillCategories() {
        // The adapter is cleared and refilled, so repeated calls do not duplicate items; the
        // official-sets item is added first and stays even when categories is null.
        slider2.getItemAdapter().clear();
        slider2.getItemAdapter().add(new PrimaryDrawerItemMy().withIdentifier(R.string.category_vk)
                .withName(R.string.category_vk).withTextColorRes(R.color.drawer_categories_text));
        ArrayList<Category> categories = Categories.getInstance().getCategories();
        if (categories == null)
            return;
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            // Example: the third category gets identifier 1002 and carries itself as the tag,
            // which the click handler reads.
            PrimaryDrawerItemMy item = new PrimaryDrawerItemMy().withIdentifier(CATEGORY_ID + i)
                    .withName(category.getTitle()).withTag(category).withTextColorRes(R.color.drawer_categories_text);
            // An icon is set only for a positive resource id; other categories show text only.
            if (category.iconRES > 0)
                item.withIcon(category.iconRES, true);
            slider2.getItemAdapter().add(item);
        }
    }

    /** The promos go to the end of the main drawer; a tap opens the promo's address. */
    private void fillPromos() {
        // Removes the previous batch by the ids it used: with promosCount 3 that is 5000, 5001 and
        // 5002, and other drawer items are not touched.
        for (int i = 0; i < promosCount; i++)
            slider.getItemAdapter().removeByIdentifier(PROMO_ID + i);
        ArrayList<Promo> promos = DBHelper.getInstance().getPromo();
        promosCount = promos.size();
        ImageCache imageCache = new ImageCache(this);
        for (int i = 0; i < promos.size(); i++) {
            Promo promo = promos.get(i);
            long id = PROMO_ID + i;
            PrimaryDrawerItemMy item = new PrimaryDrawerItemMy().withIdentifier(id).withName(promo.title)
                    .withDescription(promo.text).withSelectable(false).withTag(promo);
            if (promo.isAd)
                item.withBadge(getString(R.string.text_ad_badge), this);
            slider.getItemAdapter().add(item);
            // Icons load asynchronously; the item id is passed as data and read back in the
            // callback to find which drawer item gets the bitmap.
            if (promo.icon != null && !promo.icon.isEmpty())
                imageCache.loadWithDataCallback(promo.icon, id, (bitmap, data) -> {
                    if (bitmap != null)
                        KtUtilsKt.updateSliderIcon(slider, (long) data, bitmap);
                });
        }
    }

    public static void showSnackBarToAuth(AppCompatActivity act) {
        // The snackbar's action opens the profiles dialog so the user can sign in.
        Snackbar.make(act.findViewById(android.R.id.content), R.string.toast_auth_required_action, Snackbar.LENGTH_LONG)
                .setAction(R.string.text_login, v -> FragmentProfiles.newInstance()
                        .show(act.getSupportFragmentManager(), "profiles"))
                .show();
    }

    public static void dialogAbout(AppCompatActivity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME)
                .setMessage(R.string.text_about_app)
                .setPositiveButton(R.string.btnClose, null);
        // The flavour hook can change the builder before it is shown.
        Flavors.onAboutDialogShow(act, builder);
        builder.show();
    }

    /** The avatar is loaded once: round in the avatar, as it is in the background. */
    public static void setUserAvatarToHeader(ImageView avatar, ImageView background, String url) {
        // The placeholders are shown first and stay in place when the download yields no bitmap.
        avatar.setImageResource(R.drawable.camera_50);
        background.setImageResource(R.drawable.camera_200);
        new ImageCache(avatar.getContext()).loadWithDataCallback(url, null, (bitmap, data) -> {
            if (bitmap == null)
                return;
            avatar.setImageBitmap(ImageUtils.getRounded(bitmap));
            background.setImageBitmap(bitmap);
        });
    }
}
