/*
 * Shows a community's board topics in a RecyclerView, one row per VKTopic in the list that callers
 * fill through getList. Each bind fills the title, the pinned and closed icons, a pluralized
 * comment count, the last commenter's name with the time, and that commenter's avatar through the
 * shared ImageCache. The cache's callback is notifyDataSetChanged, so every row rebinds when the
 * cache reports a finished load. Taps go to the item click Callback with the holder's adapter
 * position, which equals the list index. The owner calls onDestroy to release the cache.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKTopic;

import java.util.ArrayList;

/**
 * Board topics of a community: title, pinned / closed marks, comment count and the last comment
 * with its author and time. Positions equal list indexes (no headers).
 */
public class AdapterTopics extends RecyclerView.Adapter<AdapterTopics.ViewHolder> {

    /**
     * The same instance is handed out by getList, so callers add to it directly and must call
     * notifyDataSetChanged themselves; nothing here notifies on change.
     */
    private final ArrayList<VKTopic> list = new ArrayList<>();
    public final ImageCache imageCache;
    private Callback onItemClickListener;

    public AdapterTopics(Context ctx) {
        // When the cache calls back, every row rebinds and picks up its loaded avatar;
        // setRefreshDelay(500) is passed on to the cache.
        imageCache = new ImageCache(ctx).setCallback(this::notifyDataSetChanged).setRefreshDelay(500);
    }

    public ArrayList<VKTopic> getList() {
        return list;
    }

    public VKTopic getItem(int pos) {
        return list.get(pos);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /** Called with the row view and the list index of the tapped topic. */
    public void setOnItemClickListener(Callback cb) {
        onItemClickListener = cb;
    }

    /**
     * The adapter never calls this itself, so the owning screen has to call it to destroy the
     * cache.
     */
    public void onDestroy() {
        imageCache.destroy();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is set once per holder, not per bind, and reads the position at click
        // time, so it stays right after the row is recycled.
        final ViewHolder vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topic, parent, false));
        vh.itemView.setOnClickListener(v -> {
            int pos = vh.getAdapterPosition();
            // NO_POSITION comes back while the row is being removed or the data changed and has
            // not been laid out again; such taps are dropped.
            if (onItemClickListener != null && pos != RecyclerView.NO_POSITION)
                onItemClickListener.onCallback(v, pos);
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int pos) {
        VKTopic t = getItem(pos);
        Context ctx = vh.itemView.getContext();
        vh.tvTopicTitle.setText(t.title);
        vh.ivPinnedTopic.setVisibility(t.is_fixed ? View.VISIBLE : View.GONE);
        vh.ivClosedTopic.setVisibility(t.is_closed ? View.VISIBLE : View.GONE);
        // With comments_count 5 this gives "5 " followed by the word form that Utils.pluralValue
        // picks from plurals_comments for 5.
        vh.tvCommentsCount.setText(t.comments_count + " " + Utils.pluralValue(ctx, R.array.plurals_comments, t.comments_count));
        // The name comes from VkUtils by id, then two spaces and the formatted update time.
        vh.tvUpdatedBy.setText(VkUtils.getNameById(t.updated_by_id) + "  " + CommonUtils.timestampToDate(t.updated_ts));
        vh.tvLastComment.setText(t.last_comment);
        // camera_50 is shown until the avatar URL is loaded.
        imageCache.setImageOrLoad(vh.ivUpdatedByAvatar, VkUtils.getPhotoUrl(t.updated_by_id), R.drawable.camera_50);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTopicTitle, tvCommentsCount, tvUpdatedBy, tvLastComment;
        final ImageView ivPinnedTopic, ivClosedTopic, ivUpdatedByAvatar;

        ViewHolder(View v) {
            super(v);
            tvTopicTitle = v.findViewById(R.id.tvTopicTitle);
            tvCommentsCount = v.findViewById(R.id.tvCommentsCount);
            tvUpdatedBy = v.findViewById(R.id.tvUpdatedBy);
            tvLastComment = v.findViewById(R.id.tvLastComment);
            ivPinnedTopic = v.findViewById(R.id.ivPinnedTopic);
            ivClosedTopic = v.findViewById(R.id.ivClosedTopic);
            ivUpdatedByAvatar = v.findViewById(R.id.ivUpdatedByAvatar);
        }
    }
}
