/*
 * Hosts a single screen chosen by a FragmentType read from intent extras, from saved state, or
 * from the showtrending deep link. onCreate resolves that type, inflates the layout and
 * sub-drawer, and sets up the toolbar. On first creation it builds the matching fragment, places
 * it in the container and records it as the active fragment. After recreation it takes the
 * fragment the manager restored. DOWNLOAD_SET builds no fragment: it shows a progress placeholder
 * that polls the download service once a second. Activity results and back presses go to the
 * active fragment.
 */
package com.melvevex.stickersvk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.SubDrawer;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.fragments.BaseFragment;
import com.melvevex.stickersvk.fragments.FragmentAlbums;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.fragments.FragmentDiscussionTopicComments;
import com.melvevex.stickersvk.fragments.FragmentDiscussions;
import com.melvevex.stickersvk.fragments.FragmentDocuments;
import com.melvevex.stickersvk.fragments.FragmentFeed;
import com.melvevex.stickersvk.fragments.FragmentFeedComments;
import com.melvevex.stickersvk.fragments.FragmentFriends;
import com.melvevex.stickersvk.fragments.FragmentGifView;
import com.melvevex.stickersvk.fragments.FragmentGroups;
import com.melvevex.stickersvk.fragments.FragmentMarketProductComments;
import com.melvevex.stickersvk.fragments.FragmentPhotoComments;
import com.melvevex.stickersvk.fragments.FragmentStickerSets;
import com.melvevex.stickersvk.fragments.FragmentTop;
import com.melvevex.stickersvk.fragments.FragmentVideoComments;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.services.ServiceDownloadStickerSet;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKTopic;

public class ActivityFragment extends ActivityExtended {
    /**
     * Values travel as a Serializable under the "type" key, both in intents and in saved state.
     */
    public enum FragmentType {
        GROUPS, DISCUCCIONS, TOPIC_COMMENTS, ALBUMS, PHOTO_COMMENTS, STICKERS, COMMENTSFEED, GIF,
        PRODUCT_COMMENTS, USER_FRIENDS, VIDEO, GROUP_MEMBERS, TOP_STICKERS, NEWSFEED, DOWNLOAD_SET, USER_FOLLOWERS,
        ADMIN_GROUPS, ADMIN_CONVERSATIONS, DOCUMENTS
    }

    private SubDrawer mSubDrawer;
    /**
     * Receives forwarded activity results and back presses. It stays null for DOWNLOAD_SET.
     */
    private Fragment mActiveFragment;
    private FragmentType type;
    /**
     * Written to saved state so a recreated activity sets the toolbar up again. enableToolbar also
     * sets it.
     */
    private boolean isToolbarEnabled = false;

    /**
     * Only COMMENTSFEED gets the toolbar flag from here. Types such as NEWSFEED or STICKERS turn
     * the toolbar on themselves inside onCreate.
     */
    public static void startActivity(Context context, FragmentType type) {
        Intent intent = new Intent(context, ActivityFragment.class).putExtra("type", type);
        if (type == FragmentType.COMMENTSFEED){
            intent.putExtra("isToolbarEnabled", true);
        }
        context.startActivity(intent);
    }

    /**
     * The caller gets the result under reqCode. No toolbar flag is added.
     */
    public static void startActivity(Activity context, FragmentType type, int reqCode) {
        context.startActivityForResult(new Intent(context, ActivityFragment.class)
                .putExtra("type", type), reqCode);
    }

    /**
     * group_id is read back by the ADMIN_CONVERSATIONS case in onCreate.
     */
    public static void showAdminGroupDialogs(Activity context, String groupId) {
        context.startActivity(new Intent(context, ActivityFragment.class)
                .putExtra("type", FragmentType.ADMIN_CONVERSATIONS)
                .putExtra("group_id", groupId)
                .putExtra("isToolbarEnabled", true));
    }

    /**
     * The flag is written only when true, since onCreate treats a missing key as false. The type
     * must be saved because onCreate prefers the saved bundle over intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("type", type);
        if (isToolbarEnabled){
            outState.putBoolean("isToolbarEnabled", isToolbarEnabled);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keys such as owner_id, storage_id and user_id are read from this bundle. They are only
        // needed on first creation, when it is the intent extras.
        Bundle b = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        // если обработка открытие ссылки
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getData() != null) {
            if (getIntent().getAction().equals((Intent.ACTION_VIEW))) {
                Uri uri = getIntent().getData();
                // Any other VIEW URI falls through to the "type" extra.
                if (uri!= null&&uri.toString().equals("stickersforvk://showtrending")){
                   type = FragmentType.TOP_STICKERS;
                }
            }
        }

        if (type == null) {
            type = (FragmentType) b.getSerializable("type");
        }


        // Runs before super.onCreate and setContentView, so whatever it applies to the activity is
        // in place before the layout is inflated.
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);

        // super.onCreate has already run, which Android requires before the activity can finish
        // and return.
        if (type == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_fragment);
        mSubDrawer = new SubDrawer().create(this);

        // A value set earlier by enableToolbar, in a previous instance, comes back here through
        // saved state.
        if (b != null && b.containsKey("isToolbarEnabled")){
            isToolbarEnabled = b.getBoolean("isToolbarEnabled");
        }

        if (isToolbarEnabled){
            enableToolbar();
        }

        BaseFragment f = null;
        // Fragments are built only on first creation. After recreation the fragment manager has
        // already restored the one in the container.
        if (savedInstanceState == null) {
            switch (type) {
                case NEWSFEED:
                    f = new FragmentFeed();
                    enableToolbar();
                    break;
                case DISCUCCIONS:
                    f = FragmentDiscussions.newInstane(b.getString("owner_id"));
                    break;
                case GROUPS:
                    f = new FragmentGroups();
                    break;
                case ALBUMS:
                    f = FragmentAlbums.newInstance(b.getString("owner_id"));
                    break;
                case COMMENTSFEED:
                    f = new FragmentFeedComments();
                    break;
                case PRODUCT_COMMENTS:
                    // Comment screens get their object from StaticStorage, keyed by the storage_id
                    // extra, and not from the intent itself.
                    Attachment.Product product = (Attachment.Product) StaticStorage.get(b.getString("storage_id"));
                    f = FragmentMarketProductComments.newInstance(product);
                    break;
                case TOPIC_COMMENTS:
                    VKTopic topic = (VKTopic) StaticStorage.get(b.getString("storage_id"));
                    f = FragmentDiscussionTopicComments.newInstance(topic);
                    break;
                case PHOTO_COMMENTS:
                    Attachment.Photo photo = (Attachment.Photo) StaticStorage.get(b.getString("storage_id"));
                    f = FragmentPhotoComments.newInstance(photo);
                    break;
                case GIF:
                    f = new FragmentGifView();
                    // The GIF fragment receives the whole bundle as its arguments.
                    f.setArguments(b);
                    break;
                case TOP_STICKERS:
                    f = new FragmentTop();
                    enableToolbar();
                    break;
                case VIDEO:
                    Attachment.Video v = (Attachment.Video) StaticStorage.get(b.getString("storage_id"));
                    f = FragmentVideoComments.newInstance(v);
                    break;
                case DOCUMENTS:
                    f = FragmentDocuments.newInstance(null);
                    hideToolbar();
                    break;
                case STICKERS:
                    FragmentStickerSets sets = new FragmentStickerSets();
                    f = sets;
                    // related_for_id wins over category. With neither key the list is shown
                    // without the categories, since they are disabled in every case.
                    sets.disableCategories();
                    enableToolbar();
                    if (b.containsKey("related_for_id")) {
                        sets.setRelated(b.getString("related_for_id"));
                    } else if (b.containsKey("category")) {
                        sets.setCategory(b.getString("category"));
                    }

                    setTitle(R.string.section_stickers);
                    break;
                case ADMIN_GROUPS:
                    FragmentGroups fgroups = new FragmentGroups();
                    fgroups.setShowAdminGroups();
                    f = fgroups;
                    break;
                case ADMIN_CONVERSATIONS:
                    String groupId = b.getString("group_id");
                    FragmentDialogs dialogs = new FragmentDialogs();
                    dialogs.setGroupDialogs(groupId);
                    f = dialogs;
                    break;
                case USER_FRIENDS:
                case USER_FOLLOWERS:
                    enableToolbar();
                    String uid = b.getString("user_id");
                    // Tapping a user opens their profile, using args.toString() as the user id.
                    // Followers use the same fragment with isGetFollowers set.
                    FragmentFriends fragmentFriends = FragmentFriends.newInstance(new Callback() {
                        @Override
                        public void onCallback(Object args, int resultCode) {
                            String userId = args.toString();
                            ActivityWallView.startProfileActivity(mContext, userId);
                        }
                    }, uid);
                    f = fragmentFriends;
                    if (type == FragmentType.USER_FOLLOWERS) fragmentFriends.isGetFollowers = true;
                    break;
                case GROUP_MEMBERS:
                    enableToolbar();
                    String ugid = b.getString("group_id");
                    // Group members reuse the friends fragment, passing the group id in the
                    // user-id slot and setting isGetGroupMembers.
                    FragmentFriends fragmentGroupsMembers = FragmentFriends.newInstance(new Callback() {
                        @Override
                        public void onCallback(Object args, int resultCode) {
                            String userId = args.toString();
                            ActivityWallView.startProfileActivity(mContext, userId);
                        }
                    }, ugid);
                    f = fragmentGroupsMembers;
                    fragmentGroupsMembers.isGetGroupMembers = true;
                    break;
                case DOWNLOAD_SET:
                    // Returns before the commit, so no fragment is added and mActiveFragment stays
                    // null.
                    createCancelDownload(b.getString("id"));
                    return;
            }

            // Every enum value has a case and DOWNLOAD_SET returns early, so f is non-null here.
            // onSelect runs after the commit is queued.
            mActiveFragment = f;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
            f.onSelect(this);

        } else {
            // The restored fragment is looked up by container id so forwarding still works after
            // recreation.
            mActiveFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (type == FragmentType.DOWNLOAD_SET) {
                // The set id comes from the intent because "id" is not written to saved state.
                createCancelDownload(getIntent().getStringExtra("id"));
            }
        }


    }

    /**
     * Puts a loading placeholder over the container. The percent and progress texts are hidden,
     * leaving a bar from 0 to 100. The title becomes the set's title if the database already has
     * the set.
     */
    private void createCancelDownload(final String setId) {
        UIUtils.setToolbar(this, R.id.toolbar);
        setTitle(R.string.title_loading);

        View view = UIUtils.inflate(mContext, R.layout.downloading_placeholder);
        ((FrameLayout) (UIUtils.getView(this, R.id.container))).addView(view);
        view.findViewById(R.id.tvPercent).setVisibility(View.GONE);
        view.findViewById(R.id.tvProgress).setVisibility(View.GONE);

        final ProgressBar prg = (ProgressBar) UIUtils.getView(view, R.id.prgProgress);
        prg.setMax(100);

        final StickerSet mStickerSet = DBHelper.getInstance().getStickerSetById(setId);
        if (mStickerSet != null) { // возможно он еще не сохранился в базу
            setTitle(mStickerSet.getTitle());
        }

        final Button btnCancel = (Button) UIUtils.getView(view, R.id.btnCancel);
        // Cancels the download only if the service still has a downloader for this id. The
        // activity closes either way.
        btnCancel.setOnClickListener(v -> {
            ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(setId);
            if (downloader != null) {
                downloader.cancel();
            }
            finish();
        });

        // Polls once a second. A missing downloader counts as done, shown as 100 with the button
        // relabelled Close, and it ends the loop. Otherwise the thread keeps polling for as long
        // as a downloader is found.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(setId);
                    int progress = downloader == null ? 100 : downloader.getProgress();
                    // The final update is posted before the null check so the finished state is
                    // always shown.
                    onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prg.setIndeterminate(false);
                            prg.setProgress(progress);
                            if (progress == 100) {
                                btnCancel.setText(R.string.btnClose);
                                prg.setIndeterminate(false);
                            }
                        }
                    });

                    if (downloader == null) {
                        return;
                    }

                    Utils.sleep(1000);
                }
            }
        }.start();
    }

    private void hideToolbar() {
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    /**
     * Setting the flag here makes onSaveInstanceState keep the toolbar for types that enable it in
     * code.
     */
    private void enableToolbar(){
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        isToolbarEnabled = true;
    }

    /**
     * Results are passed on only when a fragment is active, which leaves out DOWNLOAD_SET.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mActiveFragment != null) {
            mActiveFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The sub-drawer gets the first chance to handle the press. Sticker sets close at once,
     * skipping AdHelper. The comment fragments may consume the press. Everything else reaches
     * AdHelper.onCloseActivity, and super.onBackPressed is not called here.
     */
    @Override
    public void onBackPressed() {
        if (mSubDrawer.onBackPress()) return;

        if (mActiveFragment != null) {
            if (mActiveFragment instanceof FragmentStickerSets) {
                finish();
                return;
            } else if (mActiveFragment instanceof FragmentDiscussionTopicComments) {
                FragmentDiscussionTopicComments f = ((FragmentDiscussionTopicComments) mActiveFragment);
                if (f.onBackPressed()) return;
            } else if (mActiveFragment instanceof FragmentPhotoComments) {
                FragmentPhotoComments f = ((FragmentPhotoComments) mActiveFragment);
                if (f.onBackPressed()) return;
            } else if (mActiveFragment instanceof FragmentMarketProductComments) {
                if (((FragmentMarketProductComments) mActiveFragment).onBackPressed()) return;
            } else if (mActiveFragment instanceof FragmentVideoComments) {
                if (((FragmentVideoComments) mActiveFragment).onBackPressed()) return;
            }
        }
        AdHelper.onCloseActivity(this);
    }

    /**
     * Only delegates to the superclass, as onResume below does.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
