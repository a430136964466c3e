/*
 * Displays a RecyclerView feed that mixes wall posts (News) with native ad objects, placed after
 * the header rows that the base adapter counts. Rows that are not headers get view type 1 when the
 * item is a News and type 2 otherwise, so posts use NewsHolder and everything else goes through
 * AdHelper. Binding copies post fields into the holder and stores the post as a tag on each
 * clickable view. One shared click listener reads that tag back to open activities or run VK
 * actions. Avatars load through an ImageCache that calls notifyDataSetChanged after images arrive,
 * and FetchPostHelper draws the attachments using the same cache.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.view.EmojiTextViewTouchFix;
import com.melvevex.stickersvk.vk.VKHelper;
import com.melvevex.stickersvk.vk.VkUtils;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер для лент постов, на стену, новостей, последних событий
 */
public class AdapterNewsFeed extends BaseRecyclerAdapter {

    /**
     * Holds posts and ads in display order, without headers; getItem subtracts getHeadersCount to
     * index into it. addNativeAd inserts into it without any notify call.
     */
    public ArrayList<Object> list = new ArrayList<>();
    /**
     * Set up in the constructor with onRefresh as its callback, so a finished image load rebinds
     * the whole list.
     */
    public final ImageCache imageCache;

    /**
     * Shares imageCache with the adapter, so attachment images use the same 50-entry cache.
     */
    private final FetchPostHelper mFetchPost;
    /**
     * Tracks the ad objects that are also in list. addNativeAd uses it as its lock, and clear and
     * onDestroy empty it.
     */
    private final List<Object> nativeAdsList = new ArrayList<>();

    /**
     * Tinted once in the constructor; bind calls mutate() on them before setting them into a view.
     */
    private final Drawable mLikeIconLiked;
    private final Drawable mCommentIconDisabled;

    /**
     * Colors for the like and repost counters: text_color_liked when the user has liked or
     * reposted, text_color_like otherwise.
     */
    private final int text_color_like;
    private final int text_color_liked;

    /**
     * Passed to imageCache, which runs it to redraw rows once their images are ready.
     */
    private final Runnable onRefresh = () -> notifyDataSetChanged();
    /**
     * Only actions 5, 6 and 7 cause a full refresh; any other action code is ignored.
     */
    private Callback onPopupActionCallback = new Callback() {
        @Override
        public void onCallback(Object data, int action) {
            switch (action) {
                case 5:
                case 6:
                case 7:
                    notifyDataSetChanged();
                    break;
            }
        }
    };


    /**
     * One listener for every holder and repost view, dispatched on the view id. Most cases read
     * the News stored under R.id.id_wallpost_item by bindNewsItem or getRepostView, so a view must
     * be bound before it can be clicked.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.btnPopup: {
                ActivityWallView.showWallPostPopup(view);
                break;
            }

            case R.id.itemNewsfeed: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                ActivitySingleWallPost.startNewInstance(view.getContext(), post, false);
                break;
            }

            case R.id.layerComments: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                // Postponed posts ignore taps on comments, reposts, likes and the owner name. Taps
                // on the whole item and on the avatar still work.
                if (post.isPostponed) return;
                ActivitySingleWallPost.startNewInstance(view.getContext(), post, true);
                break;
            }

            case R.id.layerReposts: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                if (post.isPostponed) return;
                VKHelper.repostWallPost(post, view);
                break;
            }

            case R.id.layerLikes: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                if (post.isPostponed) return;
                // After the like request, the whole list is rebound so the icon, count and color
                // reflect the new state.
                CommonUtils.likeWallPost(post, view.getContext(), new Callback() {
                    @Override
                    public void onCallback(Object data, int action) {
                        notifyDataSetChanged();
                    }
                });
                break;
            }

            // The avatar's tag is the post itself, so this opens the author's profile from
            // from_id.
            case R.id.ivOwnerAva: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                ActivityWallView.startProfileActivity(view.getContext(), post.from_id);
                break;
            }

            case R.id.layoutOwnerName: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                if (post.isPostponed) return;
                ActivitySingleWallPost.startNewInstance(view.getContext(), post, false);
                break;
            }

            case R.id.tvRepostSignerName: {
                // This view carries the signer id as its untagged plain tag, set in getRepostView,
                // not a News.
                String from_id = view.getTag().toString();
                ActivityWallView.startProfileActivity(view.getContext(), from_id);
                break;
            }

            case R.id.layoutRepostOwnerName: {
                // For the repost header, the tag is the reposted News, so this opens the repost
                // rather than the outer post.
                News post = (News) view.getTag(R.id.id_wallpost_item);
                ActivitySingleWallPost.startNewInstance(view.getContext(), post, false);
                break;
            }

            case R.id.ivRepostOwnerAva: {
                News post = (News) view.getTag(R.id.id_wallpost_item);
                // In a repost view this tag holds the repost, so the profile opened is the
                // original author's.
                ActivityWallView.startProfileActivity(view.getContext(), post.from_id);
                break;
            }
        }
    };

    public AdapterNewsFeed(Context context) {
        // Configures the cache to name saved images by URL hash, keep up to 50 entries and call
        // onRefresh with a refresh delay of 250.
        imageCache = new ImageCache(context).setSaveImagesAsUrlHashSet(true)
                .setCacheLimit(50)
                .setCallback(onRefresh)
                .setRefreshDelay(250);

        mFetchPost = new FetchPostHelper(context, imageCache);

        // The tinted icons and text colors are resolved once here rather than on every bind.
        mLikeIconLiked = UIUtils.getTintDrawable(context, R.drawable.icon_like_24, R.color.liked_item_color);
        mCommentIconDisabled = UIUtils.getTintDrawable(context, R.drawable.btn_comment_24, R.color.md_grey_300);
        text_color_like = context.getResources().getColor(R.color.grey_dark);
        text_color_liked = context.getResources().getColor(R.color.liked_item_color);

    }

    /**
     * Empties posts, ads and cached images together, then redraws the now empty list.
     */
    public void clear() {
        list.clear();
        nativeAdsList.clear();
        imageCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        // Type 1 is a post; any other type is handed to AdHelper for a native ad holder.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wall_post, parent, false);
            return new NewsHolder(v);
        }

        return AdHelper.createNativeViewHolder(parent);
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            // Passes the list index (position minus headers) along with the post.
            bindNewsItem((NewsHolder) holder, (News) getItem(position), position - getHeadersCount());
        } else {
            AdHelper.bindNativeAdToHolderView(getItem(position), holder);
        }
    }

    /**
     * Looks up every child view once per holder and wires the listeners that don't depend on the
     * item. Binding then only swaps tags and contents.
     */
    private class NewsHolder extends RecyclerView.ViewHolder {
        final TextView tvOwnerName;
        final TextView tvNewsTime;
        final TextView tvNewsPostSource;
        final CircleImageView ivOwnerAva;
        final EmojiTextViewTouchFix tvPostBody;
        final ImageView ivPostFriendsOnly;
        final TextView tvCommentsCount;
        final ImageView imgBtnLike;
        final TextView tvLikesCount;
        final LinearLayout layoutSignerName;
        final LinearLayout layerAttachments;
        final View layerComments;
        final View layerLikes;
        final TextView tvViewsCount;
        final View layerViewsCount;
        final LinearLayout repostView;
        final View layerReposts;
        final TextView tvRepostCount;
        final ImageView imgBtnRepost;
        final View layoutOwnerName;
        final ImageView btnPopup;
        final TextView tvPostDeleted;
        final TextView tvSignerName;
        final View repostParent;
        final ImageView ivComments;

        NewsHolder(View itemView) {
            super(itemView);

            tvOwnerName = (TextView) UIUtils.getView(itemView, R.id.tvOwnerName);
            tvNewsTime = (TextView) UIUtils.getView(itemView, R.id.tvNewsTime);
            tvNewsPostSource = (TextView) UIUtils.getView(itemView, R.id.tvNewsPostSource);
            ivOwnerAva = (CircleImageView) UIUtils.getView(itemView, R.id.ivOwnerAva);
            tvPostBody = (EmojiTextViewTouchFix) UIUtils.getView(itemView, R.id.tvPostBody);
            ivPostFriendsOnly = (ImageView) UIUtils.getView(itemView, R.id.ivPostFriendsOnly);
            tvCommentsCount = (TextView) UIUtils.getView(itemView, R.id.tvCommentsCount);
            imgBtnLike = (ImageView) UIUtils.getView(itemView, R.id.imgBtnLike);
            tvLikesCount = (TextView) UIUtils.getView(itemView, R.id.tvLikesCount);
            layoutSignerName = (LinearLayout) UIUtils.getView(itemView, R.id.layoutSignerName);
            layerAttachments = (LinearLayout) UIUtils.getView(itemView, R.id.layerAttachments);
            layerComments = UIUtils.getView(itemView, R.id.layerComments);
            layerLikes = UIUtils.getView(itemView, R.id.layerLikes);
            tvViewsCount = (TextView) UIUtils.getView(itemView, R.id.tvViewsCount);
            layerViewsCount = UIUtils.getView(itemView, R.id.layerViewsCount);
            repostView = (LinearLayout) UIUtils.getView(itemView, R.id.repostView);
            layerReposts = UIUtils.getView(itemView, R.id.layerReposts);
            tvRepostCount = (TextView) UIUtils.getView(itemView, R.id.tvRepostCount);
            imgBtnRepost = (ImageView) UIUtils.getView(itemView, R.id.imgBtnRepost);
            layoutOwnerName = UIUtils.getView(itemView, R.id.layoutOwnerName);
            btnPopup = (ImageView) UIUtils.getView(itemView, R.id.btnPopup);
            tvPostDeleted = (TextView) UIUtils.getView(itemView, R.id.tvPostDeleted);
            tvSignerName = (TextView) UIUtils.getView(itemView, R.id.tvSignerName);
            repostParent = UIUtils.getView(itemView, R.id.repostParent);
            ivComments = (ImageView) UIUtils.getView(itemView, R.id.ivComments);

            layerComments.setOnClickListener(onClickListener);
            layerLikes.setOnClickListener(onClickListener);
            btnPopup.setOnClickListener(onClickListener);
            // The popup and the repost menu read this callback from their view so their result can
            // refresh the adapter.
            btnPopup.setTag(R.id.id_callback_item, onPopupActionCallback);
            layerReposts.setTag(R.id.id_callback_item, onPopupActionCallback);
            ivOwnerAva.setOnClickListener(onClickListener);
            layoutOwnerName.setOnClickListener(onClickListener);
            layerReposts.setOnClickListener(onClickListener);

            // The body handles its own taps and uses the local link movement method, so links in
            // post text open without triggering the row click.
            tvPostBody.setHandleClicksToText(true);
            tvPostBody.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());

            // A tap anywhere else on the row opens the post without scrolling to comments.
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Holders are reused, so each branch sets both the shown and hidden state of its view;
     * otherwise values from an earlier post would stay visible.
     */
    private void bindNewsItem(final NewsHolder myHolder, final News wallPost, int position) {

        // Repost views are appended fresh on every bind, so the old ones must be removed first or
        // they would pile up.
        if (myHolder.repostView.getChildCount() > 0) {
            myHolder.repostView.removeAllViews();
        }

        // Each clickable view gets the current post here, which the shared listener reads when the
        // view is tapped.
        myHolder.layerLikes.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.layerReposts.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.ivOwnerAva.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.layerComments.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.layoutOwnerName.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.btnPopup.setTag(R.id.id_wallpost_item, wallPost);

        myHolder.tvPostBody.setTag(R.id.id_wallpost_item, wallPost);
        myHolder.itemView.setTag(R.id.id_wallpost_item, wallPost);

        myHolder.tvOwnerName.setText(VkUtils.getNameById(wallPost.from_id));

        // Shows camera_50 until the avatar for from_id is loaded.
        imageCache.setImageOrLoad(
                myHolder.ivOwnerAva,
                VkUtils.getPhotoUrl(wallPost.from_id),
                R.drawable.camera_50);

        myHolder.tvNewsTime.setText(wallPost.getDate());
        myHolder.ivPostFriendsOnly.setVisibility(wallPost.friends_only ? View.VISIBLE : View.GONE);

        if (wallPost.hasPostSource()) {
            // A post source with a link shows a clickable HTML anchor; a "profile_photo" source
            // shows a fixed string instead. Any other source hides the view.
            if (wallPost.getPostSource().link != null) {
                // A source with a link is shown as "<page text> <a href='url'>title</a>" rendered
                // from HTML, with LinkMovementMethod making the anchor tappable.
                String text = myHolder.itemView.getContext().getString(R.string.text_comment_on_page)
                        + " <a href='" + wallPost.getPostSource().link.url + "'>"
                        + wallPost.getPostSource().getTitle() + "</a>";

                myHolder.tvNewsPostSource.setText(Html.fromHtml(text));
                myHolder.tvNewsPostSource.setVisibility(View.VISIBLE);
                myHolder.tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (wallPost.getPostSource().data.equals("profile_photo")) {
                myHolder.tvNewsPostSource.setText(R.string.user_avatar_updated);
                myHolder.tvNewsPostSource.setVisibility(View.VISIBLE);
                myHolder.tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
            } else myHolder.tvNewsPostSource.setVisibility(View.GONE);
        } else if (myHolder.tvNewsPostSource.getVisibility() != View.GONE)
            myHolder.tvNewsPostSource.setVisibility(View.GONE);

        if (wallPost.is_deleted) {
            myHolder.tvPostDeleted.setVisibility(View.VISIBLE);
        } else {
            myHolder.tvPostDeleted.setVisibility(View.GONE);
        }

        if (wallPost.can_post_comment) {
            myHolder.ivComments.setImageResource(R.drawable.btn_comment_24);
        } else {
            // The disabled tint is shown when comments can't be posted.
            myHolder.ivComments.setImageDrawable(mCommentIconDisabled.mutate());
        }

        // Views use roundKiloFormat. With zero views the layer becomes INVISIBLE, so it still
        // keeps its space in the row layout.
        if (wallPost.views > 0) {
            myHolder.tvViewsCount.setText(Utils.roundKiloFormat(wallPost.views));
            myHolder.layerViewsCount.setVisibility(View.VISIBLE);
        } else {
            myHolder.layerViewsCount.setVisibility(View.INVISIBLE);
        }

        // This runs after the post-source block and overrides its text, reusing the same line for
        // the removed-page notice.
        if (wallPost.final_post) {
            if (wallPost.hasText()) {
                myHolder.tvNewsPostSource.setText(R.string.text_user_page_removed_with_words);
            } else {
                myHolder.tvNewsPostSource.setText(R.string.text_user_page_removed_silent);
            }
            myHolder.tvNewsPostSource.setVisibility(View.VISIBLE);

        }

        if (wallPost.hasText()) {
            myHolder.tvPostBody.setText(wallPost.bodyShort);
            myHolder.tvPostBody.setVisibility(View.VISIBLE);
        } else {
            myHolder.tvPostBody.setVisibility(View.GONE);
        }

        // An empty signerId hides the signer row.
        if (wallPost.signerId.isEmpty()) {
            myHolder.layoutSignerName.setVisibility(View.GONE);
        } else {
            myHolder.layoutSignerName.setVisibility(View.VISIBLE);
            myHolder.tvSignerName.setText(VkUtils.getUserName(wallPost.signerId));
            myHolder.tvSignerName.setTag(wallPost);
        }

        // Each zero counter shows as an empty string, so only the icon remains.
        if (wallPost.likes > 0) {
            myHolder.tvLikesCount.setText(String.valueOf(wallPost.likes));
        } else
            myHolder.tvLikesCount.setText("");

        if (wallPost.countReposts > 0) {
            myHolder.tvRepostCount.setText(String.valueOf(wallPost.countReposts));
        } else
            myHolder.tvRepostCount.setText("");

        if (wallPost.comments > 0) {
            myHolder.tvCommentsCount.setText(String.valueOf(wallPost.comments));
        } else {
            myHolder.tvCommentsCount.setText("");
        }

        if (!wallPost.isLiked) {
            myHolder.imgBtnLike.setImageResource(R.drawable.icon_like_24);
        } else {
            // The shared liked drawable is mutated before it is set into the view.
            myHolder.imgBtnLike.setImageDrawable(mLikeIconLiked.mutate());
        }

        if (!wallPost.isReposted) {
            myHolder.imgBtnRepost.setImageResource(R.drawable.ic_repost_24dp);
        } else {
            // A reposted post gets the repost icon tinted with the prim color.
            UIUtils.setImageViewTint(myHolder.imgBtnRepost, R.drawable.ic_repost_24dp, R.color.prim);
        }

        myHolder.tvLikesCount.setTextColor(wallPost.isLiked ? text_color_liked : text_color_like);
        myHolder.tvRepostCount.setTextColor(wallPost.isReposted ? text_color_liked : text_color_like);

        // Attachment views are built by FetchPostHelper into layerAttachments only when the post
        // has attachments.
        if (!wallPost.hasAttachments()) {
            myHolder.layerAttachments.setVisibility(View.GONE);
        } else {
            myHolder.layerAttachments.setVisibility(View.VISIBLE);
            mFetchPost.fetchView(wallPost.attachment, myHolder.layerAttachments);
        }

        // The pinned icon goes on the time line via setPinned.
        setPinned(myHolder.tvNewsTime, wallPost.isPinned);

        // A null reposts list hides the repost area. An empty list shows the area with no
        // children.
        if (wallPost.reposts == null)
            myHolder.repostParent.setVisibility(View.GONE);
        else {

            myHolder.repostParent.setVisibility(View.VISIBLE);
            // Each repost inflates a new item_repost_on_wall view on every bind; these are the
            // views removed at the top of this method.
            for (News repost : wallPost.reposts) {
                View view = UIUtils.inflate(myHolder.itemView.getContext(), R.layout.item_repost_on_wall);
                myHolder.repostView.addView(view);
                getRepostView(wallPost, repost, view);
            }
        }
    }

    /**
     * Fills one inflated repost view. The avatar and owner name carry the repost as their tag,
     * while the body carries the outer wallPost. Listeners are attached here each time because
     * these views are new on every bind.
     */
    private void getRepostView(News wallPost, News repost, View repostView) {
        CircleImageView ivOwnerAva = (CircleImageView) UIUtils.getHolderView(repostView, R.id.ivRepostOwnerAva);
        TextView tvOwnerName = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostOwnerName);
        TextView tvNewsTime = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostNewsTime);
        EmojiTextView tvPostBody = (EmojiTextView) UIUtils.getHolderView(repostView, R.id.tvRepostBody);
        LinearLayout layoutSignerName = (LinearLayout) UIUtils.getHolderView(repostView, R.id.layoutRepostSignerName);
        LinearLayout layerAttachments = (LinearLayout) UIUtils.getHolderView(repostView, R.id.repostLayerAttachments);

        View layoutOwnerName = UIUtils.getHolderView(repostView, R.id.layoutRepostOwnerName);
        layoutOwnerName.setOnClickListener(onClickListener);

        // In night mode the repost icon is tinted with the border color.
        if (UiHelper.isNight())
            UIUtils.setImageViewTint((ImageView) UIUtils.getHolderView(repostView, R.id.ivIconRepost), R.drawable.icon_repost, R.color.wallrepost_horizontal_border);

        tvOwnerName.setText(VkUtils.getNameById(repost.from_id));

        imageCache.setImageOrLoad(
                ivOwnerAva,
                VkUtils.getPhotoUrl(repost.from_id),
                R.drawable.camera_50);

        tvNewsTime.setText(repost.getDate());

        ivOwnerAva.setTag(R.id.id_wallpost_item, repost);
        layoutOwnerName.setTag(R.id.id_wallpost_item, repost);
        ivOwnerAva.setOnClickListener(onClickListener);

        if (repost.hasText()) {
            tvPostBody.setText(repost.bodyShort);
            tvPostBody.setVisibility(View.VISIBLE);
            // This tag is the outer post, not the repost.
            tvPostBody.setTag(R.id.id_wallpost_item, wallPost);
        } else {
            tvPostBody.setVisibility(View.GONE);
        }

        if (repost.signerId.isEmpty()) {
            layoutSignerName.setVisibility(View.GONE);
        } else {
            layoutSignerName.setVisibility(View.VISIBLE);
            TextView tvSignerName = (TextView) UIUtils.getHolderView(repostView, R.id.tvRepostSignerName);
            tvSignerName.setText(VkUtils.getUserName(repost.signerId));
            // The signer id is stored as a plain tag because the listener's tvRepostSignerName
            // case reads it with getTag().toString().
            tvSignerName.setTag(repost.signerId);
            tvSignerName.setOnClickListener(onClickListener);
        }

        setPinned(tvNewsTime, repost.isPinned);

        if (!repost.hasAttachments()) {
            layerAttachments.setVisibility(View.GONE);
        } else {
            layerAttachments.setVisibility(View.VISIBLE);
            mFetchPost.fetchView(repost.attachment, layerAttachments);
        }
    }

    /**
     * Puts ic_post_pinned left of the text with 5 px padding when pinned. Otherwise it clears all
     * compound drawables and the padding, which matters for reused TextViews.
     */
    public static void setPinned(TextView tv, boolean pinned) {
        if (pinned) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_pinned, 0, 0, 0);
            tv.setCompoundDrawablePadding(5);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tv.setCompoundDrawablePadding(0);
        }
    }

    /**
     * Maps an adapter position to a list index. For example, with 2 headers, position 2 gives list
     * index 0. A header position would give a negative index, so callers check isHeader first.
     */
    private Object getItem(int position) {
        return list.get(position - getHeadersCount());
    }

    /**
     * Unregisters ad interaction tracking for every recycled holder; post holders also go through
     * AdHelper here.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        AdHelper.unregisterNativeViewForInteraction(holder);
    }

    private static final int ITEM_TYPE_AD = 2;

    /**
     * Headers keep the base class type. Any other row is 1 for a News and ITEM_TYPE_AD for
     * anything else, which matches the branch in onViewHolderCreate.
     */
    @Override
    public int getItemViewType(int position) {
        if (!isHeader(position)) {
            if (getItem(position) instanceof News)
                return 1;
            else
                return ITEM_TYPE_AD;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * position is a list index, without the header offset. The insert shifts every later item down
     * by one. Only this method takes the lock on nativeAdsList.
     */
    public void addNativeAd(int position, Object nativeAd) {
        synchronized (nativeAdsList) {
            nativeAdsList.add(nativeAd);
            list.add(position, nativeAd);
        }
    }

    @Override
    public int getItemCount() {
        // Header rows come first, so the count is the list size plus the header count.
        return list.size() + getHeadersCount();
    }

    /**
     * Releases the image cache and drops the ad references; list itself is left as it is.
     */
    public void onDestroy() {
        imageCache.destroy();
        if (!nativeAdsList.isEmpty())
            nativeAdsList.clear();
    }
}
