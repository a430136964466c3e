/*
 * Binds a list of wall posts to recycled item_wall_post rows. getView fills each row from its News
 * entry (author, date, source line, counts, like and repost state, attachments). It also inflates
 * one nested row per repost, which getRepostView fills. Clickable child views carry their News in
 * a tag and share one click listener, which likes, reposts, opens the post or a profile, or shows
 * a popup. An image cache loads avatars and calls back to refresh the list while downloads
 * progress; like actions and some popup actions also refresh the rows.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.vk.VKHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class AdapterWall extends BaseAdapter {

    /**
     * The list is held, not copied, and getList returns the same instance, so changes made through
     * it appear after notifyDataSetChanged.
     */
    ArrayList<News> mList;
    Context ctx;
    private final LayoutInflater inflater;
    public final ImageCache imgCache;
    final FetchPostHelper mFetchPost;
    /**
     * Count colors: text_color_like when the post is not liked or reposted, text_color_liked when
     * it is.
     */
    final int text_color_like;
    final int text_color_liked;

    /**
     * Tinted drawables are built once in the constructor and reused for every row.
     */
    private final Drawable mLikeIconLiked;
    private final Drawable mCommentIconDisabled;

    public AdapterWall(ArrayList<News> arr, Context c) {
        ctx = c;
        mList = arr;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // dwlCallback and the two listener fields are instance initializers, which Java runs
        // before this constructor body, so they are already set when passed here.
        imgCache = new ImageCache(ctx, dwlCallback)
                .setSaveImagesAsUrlHashSet(true)
                .setRefreshDelay(250);
        mFetchPost = new FetchPostHelper(ctx, imgCache);

        text_color_like = ctx.getResources().getColor(R.color.gray_dark);
        text_color_liked = ctx.getResources().getColor(R.color.primdark);
        mLikeIconLiked = UIUtils.getTintDrawable(c, R.drawable.icon_like_24, R.color.prim);
        mCommentIconDisabled = UIUtils.getTintDrawable(c, R.drawable.btn_comment_24, R.color.md_grey_300);
    }

    public ArrayList getList() {
        return mList;
    }

    /**
     * Given to the image cache as its refresh hook. No refresh occurs while the cache's
     * ignoreDownload flag is set.
     */
    final Runnable dwlCallback = new Runnable() {
        @Override
        public void run() {
            //refresh holded views to update loading progress
            if (!imgCache.ignoreDownload)
                notifyDataSetChanged();
        }
    };

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public News getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Whether the row was just inflated decides below if listeners are attached. Recycled rows
        // keep the listeners set when they were created.
        boolean newView = view == null;
        if (newView) {
            view = inflater.inflate(R.layout.item_wall_post, parent, false);
        }
        final News news = getItem(position);
        CircleImageView ivOwnerAva = (CircleImageView) UIUtils.getHolderView(view, R.id.ivOwnerAva);
        TextView tvOwnerName = (TextView) UIUtils.getHolderView(view, R.id.tvOwnerName);
        TextView tvNewsTime = (TextView) UIUtils.getHolderView(view, R.id.tvNewsTime);
        ImageView ivPostFriendsOnly = (ImageView) UIUtils.getHolderView(view, R.id.ivPostFriendsOnly);
        TextView tvNewsPostSource = (TextView) UIUtils.getHolderView(view, R.id.tvNewsPostSource);
        EmojiconTextView tvPostBody = (EmojiconTextView) UIUtils.getHolderView(view, R.id.tvPostBody);
        LinearLayout repostView = (LinearLayout) UIUtils.getHolderView(view, R.id.repostView);
        LinearLayout layerAttachments = (LinearLayout) UIUtils.getHolderView(view, R.id.layerAttachments);
        LinearLayout layoutSignerName = (LinearLayout) UIUtils.getHolderView(view, R.id.layoutSignerName);

        View layerLikes = UIUtils.getHolderView(view, R.id.layerLikes);
        View layerComments = UIUtils.getHolderView(view, R.id.layerComments);
        ImageView ivComments = (ImageView) UIUtils.getHolderView(view, R.id.ivComments);

        View layerReposts = UIUtils.getHolderView(view, R.id.layerReposts);

        TextView tvLikesCount = (TextView) UIUtils.getHolderView(view, R.id.tvLikesCount);
        TextView tvRepostCount = (TextView) UIUtils.getHolderView(view, R.id.tvRepostCount);
        TextView tvCommentsCount = (TextView) UIUtils.getHolderView(view, R.id.tvCommentsCount);
        ImageView imgBtnLike = (ImageView) UIUtils.getHolderView(view, R.id.imgBtnLike);
        ImageView imgBtnRepost = (ImageView) UIUtils.getHolderView(view, R.id.imgBtnRepost);

        TextView tvViewsCount = (TextView) UIUtils.getHolderView(view, R.id.tvViewsCount);
        View layerViewsCount = UIUtils.getHolderView(view, R.id.layerViewsCount);

        View layoutOwnerName = UIUtils.getHolderView(view, R.id.layoutOwnerName);

        ImageView btnPopup = (ImageView) UIUtils.getHolderView(view, R.id.btnPopup);
        TextView tvPostDeleted = (TextView) UIUtils.getHolderView(view, R.id.tvPostDeleted);

        // Repost rows are inflated anew on every bind, so rows left from the view's previous post
        // must be removed first.
        if (repostView.getChildCount() > 0)
            repostView.removeAllViews();

        // Tags are refreshed on every bind, even for recycled rows, because the shared click
        // listener finds its post through R.id.id_wallpost_item rather than by position.
        layerLikes.setTag(R.id.id_wallpost_item, news);
        layerReposts.setTag(R.id.id_wallpost_item, news);
        ivOwnerAva.setTag(R.id.id_wallpost_item, news);
        layerComments.setTag(R.id.id_wallpost_item, news);
        layoutOwnerName.setTag(R.id.id_wallpost_item, news);
        btnPopup.setTag(R.id.id_wallpost_item, news);

        if (newView) {
            // The repost area gets its listener and tags only if the "wall" permission is held
            // when the row is first created. Without it, repost taps on that row do nothing.
            if (VkApi.hasPermisson("wall")) {
                layerReposts.setTag(R.id.id_action_icon, imgBtnRepost);
                layerReposts.setTag(R.id.id_textview_count, tvRepostCount);
                layerReposts.setOnClickListener(onClickListener);
                layerReposts.setTag(R.id.id_callback_item, onPopupActionCallback);
            }
            layerComments.setOnClickListener(onClickListener);
            layerLikes.setOnClickListener(onClickListener);

            btnPopup.setOnClickListener(onClickListener);

            ivOwnerAva.setOnClickListener(onClickListener);

            layoutOwnerName.setOnClickListener(onClickListener);
            btnPopup.setTag(R.id.id_callback_item, onPopupActionCallback);
        }

        tvOwnerName.setText(VkUtils.getNameById(news.from_id));
        imgCache.setImageOrLoad(ivOwnerAva, VkUtils.getPhotoUrl(news.from_id), R.drawable.camera_50);

        tvNewsTime.setText(news.getDate());

        ivPostFriendsOnly.setVisibility(news.friends_only ? View.VISIBLE : View.GONE);

        // If the source has neither a link nor "profile_photo" data, this view is hidden.
        if (news.hasPostSource()) {
            // A link source shows the comment-on-page text followed by an HTML anchor to the
            // link's URL, and LinkMovementMethod makes the anchor tappable. Without a link, only
            // data equal to "profile_photo" shows a line.
            if (news.getPostSource().link != null) {
                tvNewsPostSource.setText(Html.fromHtml(view.getContext().getString(R.string.text_comment_on_page)
                        + " <a href='" + news.getPostSource().link.url + "'>" + news.getPostSource().getTitle() + "</a>"));
                tvNewsPostSource.setVisibility(View.VISIBLE);
                tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                if (news.getPostSource().data.equals("profile_photo")) {
                    tvNewsPostSource.setText(R.string.user_avatar_updated);
                    tvNewsPostSource.setVisibility(View.VISIBLE);
                    tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
                } else tvNewsPostSource.setVisibility(View.GONE);
            }
        } else if (tvNewsPostSource.getVisibility() != View.GONE)
            tvNewsPostSource.setVisibility(View.GONE);

        setPinned(tvNewsTime, news.isPinned);

        if (news.is_deleted) tvPostDeleted.setVisibility(View.VISIBLE);
        else tvPostDeleted.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the views block's space, so the row layout does not
        // shift for posts with zero views.
        if (news.views > 0) {
            tvViewsCount.setText(Utils.roundKiloFormat(news.views));
            layerViewsCount.setVisibility(View.VISIBLE);
        } else layerViewsCount.setVisibility(View.INVISIBLE);

        // This runs after the source logic, so for a final post its text replaces any source line
        // and forces the view visible. Which text is used depends only on whether the post has
        // text.
        if (news.final_post) {
            if (news.hasText()) tvNewsPostSource.setText(R.string.text_user_page_removed_with_words);
            else tvNewsPostSource.setText(R.string.text_user_page_removed_silent);
            tvNewsPostSource.setVisibility(View.VISIBLE);
        }

        if (news.hasText()) {
            tvPostBody.setText(news.bodyShort);
            tvPostBody.setVisibility(View.VISIBLE);
            tvPostBody.setTag(R.id.id_wallpost_item, news);
        } else tvPostBody.setVisibility(View.GONE);

        // signerId must be non-null here; an empty id hides the signer line.
        if (news.signerId.isEmpty()) {
            layoutSignerName.setVisibility(View.GONE);
        } else {
            layoutSignerName.setVisibility(View.VISIBLE);
            TextView tv = (TextView) UIUtils.getHolderView(view, R.id.tvSignerName);
            tv.setText(VkUtils.getUserName(news.signerId));
            tv.setTag(news);
        }

        // Zero counts show an empty label instead of "0". Both branches overwrite the label, so a
        // recycled row never keeps the previous post's number.
        if(news.likes > 0) {
            tvLikesCount.setText(String.valueOf(news.likes));
        } else {
            tvLikesCount.setText("");
        }

        if(news.countReposts > 0) {
            tvRepostCount.setText(String.valueOf(news.countReposts));
        } else {
            tvRepostCount.setText("");
        }

        if(news.comments > 0) {
            tvCommentsCount.setText(String.valueOf(news.comments));
        } else {
            tvCommentsCount.setText("");
        }

        // Each branch sets an icon, so recycled rows never keep the previous post's comment, like
        // or repost look.
        if(news.can_post_comment) {
            ivComments.setImageResource(R.drawable.btn_comment_24);
        } else {
            ivComments.setImageDrawable(mCommentIconDisabled.mutate());
        }

        if(!news.isLiked)
            imgBtnLike.setImageResource(R.drawable.icon_like_24);
        else
            imgBtnLike.setImageDrawable(mLikeIconLiked.mutate());

        if(!news.isReposted)
            imgBtnRepost.setImageResource(R.drawable.ic_repost_24dp);
        else
            UIUtils.setImageViewTint(imgBtnRepost, R.drawable.ic_repost_24dp, R.color.prim);

        tvLikesCount.setTextColor(news.isLiked ? text_color_liked : text_color_like);
        tvRepostCount.setTextColor(news.isReposted ? text_color_liked : text_color_like);

        // The fetch helper builds the attachment views into layerAttachments, and it shares the
        // image cache used for avatars.
        if (!news.hasAttachments()) layerAttachments.setVisibility(View.GONE);
        else {
            layerAttachments.setVisibility(View.VISIBLE);
            mFetchPost.fetchView(news.attachment, layerAttachments);
        }

        // repostParent is hidden only when reposts is null. A non-null but empty list leaves it
        // visible with no rows.
        if (news.reposts == null) {
            UIUtils.getHolderView(view, R.id.repostParent).setVisibility(View.GONE);
        } else {
            UIUtils.getHolderView(view, R.id.repostParent).setVisibility(View.VISIBLE);

            for (News r : news.reposts) {
                // Inflating with a null parent means the layout root's layout_ attributes are not
                // applied. addView then gives the row the container's default layout parameters.
                View itemView = inflater.inflate(R.layout.item_repost_on_wall, null, false);
                repostView.addView(itemView);
                getRepostView(news, r, itemView);
            }
        }
        return view;
    }

    /**
     * Sets a view data of repost
     *
     * @param news the news, of reposts are getting filled
     * @param repost    the news that was reposted
     * @param repostView the inflated repost item view to fill
     */
    void getRepostView(News news, News repost, View repostView) {
        CircleImageView ivRepostOwnerAva = (CircleImageView) UIUtils.getHolderView(repostView, R.id.ivRepostOwnerAva);
        TextView tvRepostOwnerName = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostOwnerName);
        TextView tvRepostNewsTime = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostNewsTime);
        EmojiconTextView tvRepostBody = (EmojiconTextView) UIUtils.getHolderView(repostView, R.id.tvRepostBody);
        LinearLayout layoutRepostSignerName = (LinearLayout) UIUtils.getHolderView(repostView, R.id.layoutRepostSignerName);
        LinearLayout layerAttachments = (LinearLayout) UIUtils.getHolderView(repostView, R.id.repostLayerAttachments);
        View layoutRepostOwnerName = UIUtils.getHolderView(repostView, R.id.layoutRepostOwnerName);

        tvRepostOwnerName.setText(VkUtils.getNameById(repost.from_id));
        imgCache.setImageOrLoad(ivRepostOwnerAva, VkUtils.getPhotoUrl(repost.from_id), R.drawable.camera_50);
        tvRepostNewsTime.setText(repost.getDate());
        setPinned(tvRepostNewsTime, repost.isPinned);

        // Avatar and owner-name tags carry the repost, so a tap opens the repost author's profile.
        // Only the avatar gets a listener, set on every bind because these rows are freshly
        // inflated each time.
        ivRepostOwnerAva.setTag(R.id.id_wallpost_item, repost);
        layoutRepostOwnerName.setTag(R.id.id_wallpost_item, repost);
        ivRepostOwnerAva.setOnClickListener(onClickListener);

        if (repost.hasText()) {
            tvRepostBody.setText(repost.bodyShort);
            tvRepostBody.setVisibility(View.VISIBLE);
            // The body tag holds the outer post, not the repost.
            tvRepostBody.setTag(R.id.id_wallpost_item, news);
        } else {
            tvRepostBody.setVisibility(View.GONE);
        }

        // As with the outer post, signerId must be non-null. The name view's plain tag holds the
        // repost itself.
        if (repost.signerId.isEmpty()) {
            layoutRepostSignerName.setVisibility(View.GONE);
        } else {
            layoutRepostSignerName.setVisibility(View.VISIBLE);
            TextView tv = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostSignerName);
            tv.setText(VkUtils.getUserName(repost.signerId));
            tv.setTag(repost);
        }
        if (!repost.hasAttachments()) layerAttachments.setVisibility(View.GONE);
        else {
            layerAttachments.setVisibility(View.VISIBLE);
            mFetchPost.fetchView(repost.attachment, layerAttachments);
        }
    }

    /**
     * Sets drawable to the left of textview
     * @param t - the textview
     * @param isPinned - true if wallpost is pinned
     */
    void setPinned(TextView t, boolean isPinned){
        // The padding is in pixels: 5 with the pin icon, 0 without. Both branches reset the
        // drawables, so a recycled row drops an earlier pin.
        if (isPinned) {
            t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_pinned, 0, 0, 0);
            t.setCompoundDrawablePadding(5);
        } else {
            t.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            t.setCompoundDrawablePadding(0);
        }
    }

    /**
     * Attached to layerReposts and btnPopup under R.id.id_callback_item. Action codes 5, 6 and 7
     * refresh the list, and every other code is ignored.
     */
    Callback onPopupActionCallback = new Callback() {
        @Override
        public void onCallback(Object news, int action) {
            // popup actions that change the post require a refresh
            switch (action) {
                case 5:
                case 6:
                case 7:
                    notifyDataSetChanged();
            }
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every case reads the post from R.id.id_wallpost_item, so that tag must be set on
            // each view given this listener.
            switch (v.getId()) {
                case R.id.layerLikes:{
                    final News news = (News) v.getTag(R.id.id_wallpost_item);
                    // Like taps on postponed posts are ignored. The callback passed to
                    // likeWallPost refreshes all rows to show the new state.
                    if (news.isPostponed) return;
                    CommonUtils.likeWallPost(news, v.getContext(), new Callback() {
                        @Override
                        public void onCallback(Object data, int id) {
                            notifyDataSetChanged();
                        }
                    });
                } break;
                case R.id.layerReposts:
                    final News news = ((News) v.getTag(R.id.id_wallpost_item));
                    // Postponed posts are also excluded from reposting, comment taps and name
                    // taps.
                    if (news.isPostponed) return;
                    VKHelper.repostWallPost(news, v);
                    break;
                case R.id.layerComments:
                    News news2 = ((News) v.getTag(R.id.id_wallpost_item));
                    if (news2.isPostponed) return;
                    // Comment taps and name taps open the same single-post screen, with the flag
                    // true and false respectively.
                    ActivitySingleWallPost.startNewInstance(v.getContext(), news2, true);
                    break;
                case R.id.layoutOwnerName: {
                    News news3 = ((News) v.getTag(R.id.id_wallpost_item));
                    if (news3.isPostponed) return;
                    ActivitySingleWallPost.startNewInstance(v.getContext(), news3, false);
                } break;

                // Avatar taps are not gated on isPostponed. Post avatars and repost avatars both
                // open the profile of the tagged post's from_id.
                case R.id.ivOwnerAva://open profile
                case R.id.ivRepostOwnerAva:
                    News n = (News) v.getTag(R.id.id_wallpost_item);
                    ActivityWallView.startProfileActivity(v.getContext(), n.from_id);
                    break;

                case R.id.btnPopup:
                    // The view is passed as it is, and its tags hold the post and
                    // onPopupActionCallback.
                    ActivityWallView.showWallPostPopup(v);
                    break;
            }
        }
    };
}
