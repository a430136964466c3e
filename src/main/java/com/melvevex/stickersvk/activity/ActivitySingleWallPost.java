package com.melvevex.stickersvk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterNewsFeed;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.helpers.FetchCommentsHelper;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.view.EmojiTextViewTouchFix;
import com.melvevex.stickersvk.vk.VKHelper;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One wall post in full (the item_wall_post row as the list header, polls votable) with its
 * comments below, driven by FetchCommentsHelper.
 */
public class ActivitySingleWallPost extends ActivityExtended {

    private News mPost;
    private FetchCommentsHelper mCommentsHelper;
    private FetchPostHelper mFetchPost;
    private ImageCache mImageCache;
    private View mHeader;

    /** The post travels through StaticStorage; scrollToComments scrolls to the first comment once loaded. */
    public static void startNewInstance(Context context, News post, boolean scrollToComments) {
        Intent intent = new Intent(context, ActivitySingleWallPost.class)
                .putExtra("storage_id", StaticStorage.put(post))
                .putExtra("scroll_to_comments", scrollToComments);
        if (UIUtils.scanForActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Loads the post with wall.getById, then opens it. */
    public static void loadPostAndStartNewInstance(String ownerId, String postId, final Context context) {
        final String posts = ownerId + "_" + postId;
        new DataLoader() {
            News post;

            @Override
            public void doInBackground() {
                VkApi api = new VkApi(context).vkapi_p("wall.getById", "posts", posts, "extended", "1", "fields", "photo_100");
                try {
                    JSONObject response = api.getJsonResponse();
                    VKParse.parseProfilesAndGroupsInfo(response);
                    post = ActivityWallView.parsePost(response.getJSONArray("items").getJSONObject(0), response);
                } catch (JSONException e) {
                    MyLog.log(e);
                }
            }

            @Override
            public void postExecute() {
                if (post != null) startNewInstance(context, post, false);
                else MyToast.toast(context, R.string.loading_data_error);
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("storage_id", StaticStorage.put(mPost));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        Bundle b = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (b != null) mPost = StaticStorage.get(b.getString("storage_id"));
        if (mPost == null) {
            finish();
            return;
        }

        setContentView(R.layout.comments_layout);
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        setTitle(R.string.attach_wall_post);

        mImageCache = new ImageCache(this).setSaveImagesAsUrlHashSet(true);
        mFetchPost = new FetchPostHelper(this, mImageCache);
        mFetchPost.setSingle(true);

        mHeader = UIUtils.inflate(this, R.layout.item_wall_post);
        UIUtils.setBatchClickListener(onClickListener, mHeader.findViewById(R.id.ivOwnerAva), mHeader.findViewById(R.id.layoutOwnerName),
                mHeader.findViewById(R.id.layerLikes), mHeader.findViewById(R.id.layerReposts), mHeader.findViewById(R.id.btnPopup));
        for (int id : new int[]{R.id.ivOwnerAva, R.id.layoutOwnerName, R.id.btnPopup})
            mHeader.findViewById(id).setTag(R.id.id_wallpost_item, mPost);
        mHeader.findViewById(R.id.btnPopup).setTag(R.id.id_callback_item, onPostChanged);
        mHeader.findViewById(R.id.layerReposts).setTag(R.id.id_callback_item, onPostChanged);
        mHeader.findViewById(R.id.tvNewsPostSource).setVisibility(View.GONE);

        mCommentsHelper = new FetchCommentsHelper(findViewById(R.id.recViewComments), this);
        mCommentsHelper.addHeaderToList(mHeader, 0);
        mCommentsHelper.setData(mPost);
        bindPost();
        mCommentsHelper.loadComments(b.getBoolean("scroll_to_comments"));
    }

    private final Callback onPostChanged = new Callback() {
        @Override
        public void onCallback(Object data, int code) {
            bindPost();
        }
    };

    private final View.OnClickListener onClickListener = v -> {
        News post = (News) v.getTag(R.id.id_wallpost_item);
        switch (v.getId()) {
            case R.id.ivOwnerAva:
            case R.id.layoutOwnerName:
            case R.id.ivRepostOwnerAva:
                ActivityWallView.startProfileActivity(this, post.from_id);
                break;
            case R.id.layoutRepostOwnerName:
                startNewInstance(this, post, false);
                break;
            case R.id.layerLikes:
                CommonUtils.likeWallPost(mPost, this, onPostChanged);
                break;
            case R.id.layerReposts:
                VKHelper.repostWallPost(mPost, v);
                break;
            case R.id.btnPopup:
                ActivityWallView.showWallPostPopup(v);
                break;
        }
    };

    /** Fills the header row from mPost, again after each change (like, repost, delete, restore). */
    private void bindPost() {
        bindOwner(mPost, R.id.ivOwnerAva, R.id.tvOwnerName, R.id.tvNewsTime, R.id.tvPostBody, R.id.layoutSignerName,
                R.id.tvSignerName, R.id.layerAttachments, mHeader);
        mHeader.findViewById(R.id.tvPostDeleted).setVisibility(mPost.is_deleted ? View.VISIBLE : View.GONE);
        mHeader.findViewById(R.id.ivPostFriendsOnly).setVisibility(mPost.friends_only ? View.VISIBLE : View.GONE);
        mHeader.findViewById(R.id.layerViewsCount).setVisibility(mPost.views > 0 ? View.VISIBLE : View.INVISIBLE);
        UIUtils.<TextView>getView(mHeader, R.id.tvViewsCount).setText(Utils.roundKiloFormat(mPost.views));
        UIUtils.<TextView>getView(mHeader, R.id.tvLikesCount).setText(mPost.likes > 0 ? "" + mPost.likes : "");
        UIUtils.<TextView>getView(mHeader, R.id.tvRepostCount).setText(mPost.countReposts > 0 ? "" + mPost.countReposts : "");
        UIUtils.<TextView>getView(mHeader, R.id.tvCommentsCount).setText(mPost.comments > 0 ? "" + mPost.comments : "");
        ImageView imgLike = UIUtils.getView(mHeader, R.id.imgBtnLike);
        if (mPost.isLiked) UIUtils.setImageViewTint(imgLike, R.drawable.icon_like_24, R.color.liked_item_color);
        else imgLike.setImageResource(R.drawable.icon_like_24);
        ImageView imgRepost = UIUtils.getView(mHeader, R.id.imgBtnRepost);
        if (mPost.isReposted) UIUtils.setImageViewTint(imgRepost, R.drawable.ic_repost_24dp, R.color.prim);
        else imgRepost.setImageResource(R.drawable.ic_repost_24dp);

        LinearLayout repostView = UIUtils.getView(mHeader, R.id.repostView);
        repostView.removeAllViews();
        mHeader.findViewById(R.id.repostParent).setVisibility(mPost.reposts == null ? View.GONE : View.VISIBLE);
        if (mPost.reposts != null)
            for (News repost : mPost.reposts) {
                View row = UIUtils.inflate(this, R.layout.item_repost_on_wall);
                repostView.addView(row);
                bindOwner(repost, R.id.ivRepostOwnerAva, R.id.tvRepostOwnerName, R.id.tvRepostNewsTime, R.id.tvRepostBody,
                        R.id.layoutRepostSignerName, R.id.tvRepostSignerName, R.id.repostLayerAttachments, row);
                for (int id : new int[]{R.id.ivRepostOwnerAva, R.id.layoutRepostOwnerName}) {
                    row.findViewById(id).setTag(R.id.id_wallpost_item, repost);
                    row.findViewById(id).setOnClickListener(onClickListener);
                }
            }
    }

    /** Author, time, full text, signer and attachments of a post or repost row. */
    private void bindOwner(News post, int ava, int name, int time, int body, int signerLayout, int signer, int attachments, View row) {
        mImageCache.setImageOrLoad(UIUtils.getView(row, ava), VkUtils.getPhotoUrl(post.from_id), R.drawable.camera_50);
        UIUtils.<TextView>getView(row, name).setText(VkUtils.getNameById(post.from_id));
        TextView tvTime = UIUtils.getView(row, time);
        tvTime.setText(post.getDate());
        AdapterNewsFeed.setPinned(tvTime, post.isPinned);
        TextView tvBody = UIUtils.getView(row, body);
        tvBody.setText(post.bodyOriginal);
        tvBody.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
        tvBody.setVisibility(post.hasText() ? View.VISIBLE : View.GONE);
        row.findViewById(signerLayout).setVisibility(post.signerId.isEmpty() ? View.GONE : View.VISIBLE);
        if (!post.signerId.isEmpty()) UIUtils.<TextView>getView(row, signer).setText(VkUtils.getUserName(post.signerId));
        LinearLayout layerAttachments = UIUtils.getView(row, attachments);
        layerAttachments.setVisibility(post.hasAttachments() ? View.VISIBLE : View.GONE);
        if (post.hasAttachments()) mFetchPost.fetchView(post.attachment, layerAttachments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mCommentsHelper != null) mCommentsHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mCommentsHelper.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mCommentsHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCommentsHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!mCommentsHelper.onBackPress()) close();
    }

    @Override
    public void close() {
        AdHelper.onCloseActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (mCommentsHelper != null) {
            mCommentsHelper.onDestroy();
            mImageCache.destroy();
        }
        super.onDestroy();
    }
}
