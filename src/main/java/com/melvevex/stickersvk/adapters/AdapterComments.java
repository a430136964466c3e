/*
 * Displays a scrolling list of comments in a RecyclerView: header views come first, then the
 * entries of mList, which may be comments, native ads or "show thread replies" rows. An adapter
 * position maps to an mList index by subtracting the header count. getItemViewType picks the row
 * kind, onCreateViewHolder builds the matching holder, and onBindViewHolder fills it. Holders wire
 * their listeners once and read per-item data back from view tags that binding sets. Image
 * downloads in the cache trigger a full redraw through dwlCallback, and onDestroy releases the
 * cache and strips inserted ads.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.helpers.CommentsHelper;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.view.EmojiTextViewTouchFix;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.melvevex.stickersvk.vk.entities.VKCommentThread;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterComments extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type constants; TYPE_HEADER is also what onCreateViewHolder falls back to for any type
     * it does not recognise.
     */
    private final int TYPE_HEADER = 1;//для хедера заголовка в виде View
    private final int TYPE_ITEM = 2;
    private final int TYPE_AD = 3;
    private final int TYPE_SHOW_COMMENTS_THREAD = 4;
    /**
     * Read when a CommentHolder is constructed and stored in tags on btnPopup and layerLikes, so
     * it must be assigned before holders are created for those tags to be non-null; the comment
     * text tag is refreshed on every bind.
     */
    public Callback onPopupClickCallback;
    /**
     * Mixed content: VKComment, VKCommentThread or native ad objects; index equals adapter
     * position minus headers.size().
     */
    public ArrayList<Object> mList = new ArrayList<Object>();
    public ImageCache imgCache;
    /**
     * Header views occupy adapter positions 0 to headers.size() - 1, in list order.
     */
    ArrayList<View> headers = new ArrayList<>();//храним view
    Context ctx;
    FetchPostHelper mFetchPostHelper;
    /**
     * Remembers every ad inserted through addNativeAd so onDestroy can remove exactly those
     * objects from mList.
     */
    private List<Object> nativeAdsList = new ArrayList<>();
    /**
     * Run by the image cache after downloads; the whole list is redrawn unless the cache's
     * ignoreDownload flag is set.
     */
    final Runnable dwlCallback = new Runnable() {
        @Override
        public void run() {
            if (!imgCache.ignoreDownload)
                notifyDataSetChanged();
        }
    };

    final int text_color_like_default;
    final int text_color_liked;
    private Callback onItemClickCallback;

    public Object getItem(int pos) {
        return mList.get(pos);
    }

    public int getHeadersCount() {
        return headers.size();
    }

    public void setOnItemClickCallback(Callback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public AdapterComments(Context ctx) {
        this.ctx = ctx;
        imgCache = new ImageCache(ctx, dwlCallback).useThumbs(false).setRefreshDelay(250).setCacheLimit(20).setSaveImagesAsUrlHashSet(true);
        mFetchPostHelper = new FetchPostHelper(this.ctx, imgCache);

        // Forces attachment images to 95% of the display width, e.g. 1080 px gives 1080 / 100 * 95
        // = 1026.
        int dispWidth = (int) ((float) UIUtils.scanForActivity(ctx).getWindowManager().getDefaultDisplay().getWidth() / 100f * 95f);
        mFetchPostHelper.setImageForceWidth(dispWidth);

        text_color_like_default = ctx.getResources().getColor(R.color.grey_dark);
        text_color_liked = ctx.getResources().getColor(R.color.liked_item_color);
    }

    /**
     * A position of -1 appends; any other value inserts at that index and shifts later headers, so
     * it must lie between 0 and headers.size() or ArrayList throws.
     */
    public void addHeader(View view, int position) {
        if (position == -1) {
            headers.add(view);
        } else {
            headers.add(position, view);
        }
        notifyDataSetChanged();
    }

    public boolean isEmptyItems() {
        return mList.isEmpty();
    }

    /**
     * Position is an mList index, not an adapter position, and no notify call is made, so the
     * caller must refresh the list.
     */
    public void addNativeAd(int position, Object object) {
        mList.add(position, object);
        nativeAdsList.add(object);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) {
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_item, viewGroup, false);
            return new CommentHolder(rowView);
        } else if (viewType == TYPE_AD) {
            return AdHelper.createNativeViewHolder(viewGroup);
        } else if (viewType == TYPE_SHOW_COMMENTS_THREAD) {
            View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_show_thread_replies, viewGroup, false);
            return new CommentsThreadHolder(rowView);
        }

        //Type header как LinearLayout
        LinearLayout linearLayout = new LinearLayout(viewGroup.getContext());
        // Every other type, including TYPE_HEADER, gets an empty vertical container; the actual
        // header view is attached to it during binding.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lp);

        return new HeaderView(linearLayout);
    }

    /**
     * Converts an adapter position to an mList index, e.g. with 2 headers position 5 becomes index
     * 3; header positions give negative values.
     */
    public int getItemPosition(int position) {
        return position - headers.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int posit) {
        int vtype = getItemViewType(posit);

        if (vtype == TYPE_HEADER) {
            HeaderView headerView = (HeaderView) viewHolder;

            headerView.parentView.removeAllViews();

            // For header rows the adapter position equals the index in headers.
            View v = headers.get(posit);
            // A View can have only one parent, so the header is detached from the container of any
            // holder it was bound to before; otherwise addView would throw IllegalStateException.
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeAllViews();

            headerView.parentView.addView(v);
        } else if (vtype == TYPE_AD) {
            AdHelper.bindNativeAdToHolderView(getItem(getItemPosition(posit)), viewHolder);
        } else if (vtype == TYPE_SHOW_COMMENTS_THREAD) {
            VKCommentThread post = (VKCommentThread) getItem(getItemPosition(posit));
            CommentsThreadHolder holder = (CommentsThreadHolder) viewHolder;

            // Builds the label from the plural word form for total_count and the count with
            // thousands separators, inserted into a string resource.
            final String label_total_count_value = Utils.pluralValue(ctx, R.array.plural_comments_reply, post.total_count);
            final String label_total_count = Utils.splitThousands(post.total_count);
            final String label_found_count_label = ctx.getString(R.string.titleTotalThreadComments, label_total_count, label_total_count_value);
            holder.tvTotalThreadComments.setText(label_found_count_label);

            // Three states: loading shows the progress bar, then either the error text or the
            // "show all" text.
            if (post.isLoading) {
                holder.prgLoadingThread.setVisibility(View.VISIBLE);
                holder.tvShowCommentThread.setText(R.string.text_status_loading);
            } else {
                holder.prgLoadingThread.setVisibility(View.GONE);
                if (post.isLoadError) {
                    holder.tvShowCommentThread.setText(R.string.loading_data_error);
                } else {
                    holder.tvShowCommentThread.setText(R.string.btnShowAllThreadComments);
                }
            }
        } else {
            CommentHolder holder = (CommentHolder) viewHolder;

            // The mList index is kept on the holder alongside the bound comment.
            holder.position = getItemPosition(posit);
            final VKComment c = (VKComment) getItem(holder.position);

            holder.viewBlankOffsetThreadComment.setVisibility(c.isThreadComment ? View.VISIBLE : View.GONE);

            holder.avatar.setTag(R.id.id_comment_item, c);
            holder.btnPopup.setTag(R.id.id_comment_item, c);
            holder.layoutOwnerName.setTag(R.id.id_comment_item, c);

            holder.tvCommentTime.setText(c.getDate());

            // Deleted comments get a placeholder avatar and fixed italic text, with name, likes,
            // deleted marker and attachments hidden; the early return skips the rest of the
            // binding.
            if (c.is_deleted) {
                imgCache.setImageOrLoad(holder.avatar, "https://vk.com/images/wall/deleted_avatar_50.png", R.drawable.camera_50);
                holder.tvOwnerName.setVisibility(View.GONE);
                holder.layerLikes.setVisibility(View.GONE);
                holder.tvCommentDeleted.setVisibility(View.GONE);
                holder.mAttachmentsLayer.setVisibility(View.GONE);

                holder.tvCommentText.setText(Html.fromHtml("<i>Комментарий удалён пользователем или руководителем страницы</i>"));
                holder.tvCommentText.setVisibility(View.VISIBLE);
                holder.tvCommentText.setTag(R.id.id_comment_item, c);
                holder.tvCommentText.setTag(R.id.id_callback_item, onPopupClickCallback);

                holder.tvReplyToUserName.setVisibility(View.GONE);

                return;
            }

            // Holders are reused, so views hidden for a deleted comment must be made visible again
            // here.
            holder.tvOwnerName.setVisibility(View.VISIBLE);
            holder.layerLikes.setVisibility(View.VISIBLE);

            if (c.deleted_local) {
                holder.tvCommentDeleted.setVisibility(View.VISIBLE);
            } else {
                holder.tvCommentDeleted.setVisibility(View.GONE);
            }

            //Если есть текст
            if (c.hasText()) {
                // The shortened body is shown first; tapping it can swap in bodyOriginal (see
                // onClickToCommentText).
                holder.tvCommentText.setText(c.bodyShort);
                holder.tvCommentText.setVisibility(View.VISIBLE);
                holder.tvCommentText.setTag(R.id.id_comment_item, c);
                holder.tvCommentText.setTag(R.id.id_callback_item, onPopupClickCallback);
            } else {
                holder.tvCommentText.setVisibility(View.GONE);
            }

            holder.layerLikes.setTag(R.id.id_comment_item, c);

            holder.tvLikesCount.setTextColor(c.isLiked ? text_color_liked : text_color_like_default);

            // Both branches set the icon, so a reused holder never keeps the tint of a previously
            // liked comment.
            if (c.isLiked) {
                UIUtils.setImageViewTint(holder.imgBtnLike, R.drawable.icon_like_24, R.color.liked_item_color);
            } else {
                holder.imgBtnLike.setImageResource(R.drawable.icon_like_24);
            }

            imgCache.setImageOrLoad(holder.avatar, VkUtils.getPhotoUrl(c.from_id), R.drawable.camera_50);
            holder.tvOwnerName.setText(VkUtils.getNameById(c.from_id));

            holder.tvLikesCount.setText(c.likes + "");
            // A zero like count is hidden rather than shown as "0".
            if (c.likes == 0) {
                holder.tvLikesCount.setVisibility(View.GONE);
            } else {
                holder.tvLikesCount.setVisibility(View.VISIBLE);
            }

            // reply_to_user_id must be non-null here because isEmpty is called on it.
            if (!c.reply_to_user_id.isEmpty()) {
                holder.tvReplyToUserName.setText(App.getContext().getString(R.string.label_comment_reply_to, VkUtils.getNameById(c.reply_to_user_id)));
                holder.tvReplyToUserName.setVisibility(View.VISIBLE);
            } else {
                holder.tvReplyToUserName.setVisibility(View.GONE);
            }

            if (!c.hasAttachments()) {
                holder.mAttachmentsLayer.setVisibility(View.GONE);
            } else {
                holder.mAttachmentsLayer.setVisibility(View.VISIBLE);
                // FetchPostHelper renders the attachments into the layer, using the forced image
                // width set in the constructor.
                mFetchPostHelper.fetchView(c.attachment, holder.mAttachmentsLayer);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        //Если позиция меньше размера хеадеров
        if (position < headers.size()) {
            // Headers are checked first because getItemPosition is negative for them and mList
            // cannot be indexed.
            return TYPE_HEADER;
        }

        //Если же реклама, то возвращаем рекламу
        if (AdHelper.isNativeAd(getItem(getItemPosition(position)))) {
            return TYPE_AD;
        }

        // Anything that is neither an ad nor a VKCommentThread is treated as a comment and later
        // cast to VKComment, so mList must hold only these three kinds.
        if (mList.get(getItemPosition(position)) instanceof VKCommentThread) {
            return TYPE_SHOW_COMMENTS_THREAD;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Headers and list entries share one position range.
        return mList.size() + headers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so an id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases any ad view registration held by the recycled holder before it is reused.
        AdHelper.unregisterNativeViewForInteraction(holder);
    }

    /**
     * A text click state of "1" swallows this click and resets the state to "0". Otherwise, if the
     * body is shortened, the full text is swapped in and the tagged callback is called with code 2
     * so the owner can refresh; if the full text is already shown, the popup menu opens. The
     * callback tag must be non-null for the expand path.
     */
    private static void onClickToCommentText(View view) {
        if (view.getTag(R.id.id_text_click_state) == "1") {
            view.setTag(R.id.id_text_click_state, "0");
            return;
        }

        final VKComment c = (VKComment) view.getTag(R.id.id_comment_item);

        if (!c.bodyShort.equals(c.bodyOriginal)) {
            c.bodyShort = c.bodyOriginal;
            Callback cb = (Callback) view.getTag(R.id.id_callback_item);
            cb.onCallback(null, 2);
        } else {
            // Re-tags the comment on the view just before the popup helper reads it from the tag.
            view.setTag(R.id.id_comment_item, c);
            CommentsHelper.showPopupMenuFromContextClick(view);
        }
    }

    /**
     * One listener is shared by all comment rows; it tells the target apart by view id and reads
     * the comment from the view's tag.
     */
    final View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ivOwnerAva:
                case R.id.layoutOwnerName:
                    final VKComment c = (VKComment) view.getTag(R.id.id_comment_item);
                    ActivityWallView.startProfileActivity(view.getContext(), c.from_id);
                    break;
                case R.id.tvCommentBody:
                    onClickToCommentText(view);
                    break;
                case R.id.layerLikes:
                    // The like count view comes from the tag set in the holder constructor; the
                    // whole list is redrawn afterwards so the liked colour and icon update.
                    CommentsHelper.likeComment((VKComment) view.getTag(R.id.id_comment_item), (TextView) view.getTag(R.id.id_textview_count), AdapterComments.this);
                    AdapterComments.this.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * The cache is destroyed and each remembered ad object is removed from mList; a refresh
     * happens only when ads were added.
     */
    public void onDestroy() {
        imgCache.destroy();
        if (!nativeAdsList.isEmpty()) {
            for (Object ad : nativeAdsList) {
                mList.remove(ad);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Row that opens a reply thread; a click reports the mList index of the row with a null view,
     * or shows a toast when no callback is set.
     */
    private class CommentsThreadHolder extends RecyclerView.ViewHolder {

        final TextView tvShowCommentThread, tvTotalThreadComments;
        final ProgressBar prgLoadingThread;

        public CommentsThreadHolder(@NonNull View itemView) {
            super(itemView);

            tvShowCommentThread = (TextView) itemView.findViewById(R.id.tvShowCommentThread);
            tvTotalThreadComments = (TextView) itemView.findViewById(R.id.tvTotalThreadComments);
            prgLoadingThread = (ProgressBar) itemView.findViewById(R.id.prgLoadingThread);

            itemView.setOnClickListener(v -> {
                if (onItemClickCallback != null) {
                    onItemClickCallback.onCallback(null, getItemPosition(getAdapterPosition()));
                } else {
                    MyToast.toast(ctx, "null click");
                }
            });
        }
    }

    /**
     * Finds its views and attaches listeners once at creation; the comment each listener acts on
     * reaches it through view tags that onBindViewHolder sets.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {

        final View layoutOwnerName, layerLikes;
        final CircleImageView avatar;
        final TextView tvOwnerName, tvCommentTime, tvLikesCount, tvReplyToUserName;
        final EmojiTextViewTouchFix tvCommentText;
        final LinearLayout mAttachmentsLayer;
        final TextView tvCommentDeleted;
        final ImageButton btnPopup;
        final ImageView imgBtnLike;
        final View viewBlankOffsetThreadComment;
        int position;

        public CommentHolder(@NonNull View itemView) {
            super(itemView);

            layoutOwnerName = itemView.findViewById(R.id.layoutOwnerName);
            avatar = (CircleImageView) itemView.findViewById(R.id.ivOwnerAva);
            tvOwnerName = (TextView) itemView.findViewById(R.id.tvOwnerName);
            tvCommentTime = (TextView) itemView.findViewById(R.id.tvCommentTime);
            tvCommentText = (EmojiTextViewTouchFix) itemView.findViewById(R.id.tvCommentBody);
            mAttachmentsLayer = (LinearLayout) itemView.findViewById(R.id.layerAttachments);
            tvLikesCount = (TextView) itemView.findViewById(R.id.tvLikesCount);
            imgBtnLike = (ImageView) itemView.findViewById(R.id.imgBtnLike);
            btnPopup = (ImageButton) itemView.findViewById(R.id.btnPopup);
            tvReplyToUserName = (TextView) itemView.findViewById(R.id.tvReplyToUserName);
            layerLikes = itemView.findViewById(R.id.layerLikes);
            tvCommentDeleted = (TextView) itemView.findViewById(R.id.tvCommentDeleted);
            viewBlankOffsetThreadComment = itemView.findViewById(R.id.viewBlankOffsetThreadComment);

            btnPopup.setOnClickListener(CommentsHelper.onPopupClick);
            // Captures the callback value current at creation time, so later changes to
            // onPopupClickCallback do not reach this tag.
            btnPopup.setTag(R.id.id_callback_item, onPopupClickCallback);
            btnPopup.setTag(R.id.id_textview_count, tvLikesCount);

            layerLikes.setTag(R.id.id_textview_count, tvLikesCount);

            // Calling same instances of click listener
            avatar.setOnClickListener(click);
            layoutOwnerName.setOnClickListener(click);
            layerLikes.setOnClickListener(click);
            layerLikes.setTag(R.id.id_callback_item, onPopupClickCallback);

            tvCommentText.setHandleClicksToText(true);
            tvCommentText.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
            // The text click state starts at "0", so the first tap is handled rather than
            // swallowed.
            tvCommentText.setTag(R.id.id_text_click_state, "0");
            tvCommentText.setOnClickListener(click);

            // popup menu invoke callback
            tvCommentText.setTag(R.id.id_textview_count, tvLikesCount);
            tvCommentText.setTag(R.id.id_callback_item, onPopupClickCallback);

            // A row click passes the row view and the mList index, not the adapter position.
            itemView.setOnClickListener(v -> {
                if (onItemClickCallback != null) {
                    onItemClickCallback.onCallback(itemView, getItemPosition(getAdapterPosition()));
                }
            });
        }

    }

    /**
     * Holds the empty container that a header view is placed into on bind.
     */
    class HeaderView extends RecyclerView.ViewHolder {

        public ViewGroup parentView;

        public HeaderView(@NonNull ViewGroup itemView) {
            super(itemView);
            parentView = itemView;
        }
    }

}
