package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.utils.AdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue list: sticker sets mixed with native ads, below the header rows. Positions handed to the click
 * listener include the headers; getItem takes them back off.
 */
public class AdapterStickerSets extends BaseRecyclerAdapter {
    /**
     * View type for native ad rows. Other rows use the base adapter's types, so this value must
     * stay distinct from those or ad holders would be built for sets.
     */
    private static final int ITEM_VIEW_TYPE_AD = 2;

    public static boolean devShowID = false;

    public final ImageCache imageCache;
    private final List<Object> list = new ArrayList<>();
    /**
     * The list mixes StickerSet and ad objects. This counts only the ads added through
     * addNativeAd, so isEmpty can tell whether any sets are present.
     */
    private int nativeAdsCount = 0;
    private AdapterView.OnItemClickListener onItemClickListener;
    private View viewToSnackbar;

    public AdapterStickerSets(Context context) {
        imageCache = new ImageCache(context)
                .setSaveImagesAsUrlHashSet(true)
                .setCallback(this::notifyDataSetChanged)
                .setRefreshDelay(500);
    }

    public List<Object> getList() {
        return list;
    }

    /**
     * Takes an adapter position that includes the header rows. With 1 header, position 3 reads
     * list index 2. A header position gives a negative index and throws.
     */
    public Object getItem(int position) {
        return list.get(position - getHeadersCount());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setViewToSnackbar(View view) {
        viewToSnackbar = view;
    }

    /**
     * listIndex is a list index without the header offset. Nothing is notified here, so the caller
     * must refresh the view.
     */
    public void addNativeAd(int listIndex, Object ad) {
        list.add(listIndex, ad);
        nativeAdsCount++;
    }

    public int getNativeAdsSize() {
        return nativeAdsCount;
    }

    public void clear() {
        list.clear();
        nativeAdsCount = 0;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // True when the list holds no sets, even if ads remain, so a list of only ads counts as
        // empty.
        return list.size() == nativeAdsCount;
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are checked first because getItem on a header position would index below zero.
        if (!isHeader(position) && AdHelper.isNativeAd(getItem(position)))
            return ITEM_VIEW_TYPE_AD;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_AD)
            return AdHelper.createNativeViewHolder(parent);
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stickerset, parent, false));
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder vh, int position) {
        Object item = getItem(position);
        // Any holder that is not a sticker set holder was created for an ad.
        if (!(vh instanceof ViewHolder)) {
            AdHelper.bindNativeAdToHolderView(item, vh);
            return;
        }
        ViewHolder holder = (ViewHolder) vh;
        StickerSet set = (StickerSet) item;
        Context context = holder.itemView.getContext();
        holder.tvTitle.setText(devShowID ? set.set_id + " " + set.getTitle() : set.getTitle());
        holder.tvCount.setText(set.count + " " + Utils.pluralValue(context, R.array.pluralStickersCount, set.count));
        holder.ivPinned.setVisibility(set.isPinned ? View.VISIBLE : View.GONE);
        holder.mSwitch.setChecked(set.isFavourite);
        // The thumbnail may arrive later. The cache callback then calls notifyDataSetChanged, and
        // this bind runs again.
        imageCache.setImageOrLoad(holder.ivThumb, set.thumb_url, R.drawable.sticker_loading);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // An ad holder unregisters its ad before it is reused, so it stops tracking the old ad.
        if (holder.getItemViewType() == ITEM_VIEW_TYPE_AD)
            AdHelper.unregisterNativeViewForInteraction(holder);
        super.onViewRecycled(holder);
    }

    /** The switch adds the set to the user's sets or removes it, and says so in a snackbar. */
    private void setFavourite(StickerSet set, boolean favourite) {
        if (favourite)
            DBHelper.getInstance().addStickerSetToFavourite(set.set_id);
        else
            DBHelper.getInstance().removeStickerSetFromFavourite(set.set_id);
        // Also updates the in-memory set, so a rebind shows the switch state just written to the
        // database.
        set.isFavourite = favourite;
        if (viewToSnackbar != null)
            Snackbar.make(viewToSnackbar, favourite ? R.string.toast_stickerset_added : R.string.toast_stickerset_removed,
                    Snackbar.LENGTH_SHORT).show();
    }

    public void onDestroy() {
        imageCache.destroy();
        list.clear();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle, tvCount;
        private final ImageView ivThumb, ivPinned;
        private final SwitchCompat mSwitch;

        ViewHolder(View view) {
            super(view);
            tvTitle = UIUtils.getView(view, R.id.tvTitle);
            tvCount = UIUtils.getView(view, R.id.tvCount);
            ivThumb = UIUtils.getView(view, R.id.ivThumb);
            ivPinned = UIUtils.getView(view, R.id.ivPinnedSet);
            mSwitch = UIUtils.getView(view, R.id.switchAdded);

            // Passes the adapter position, headers included. Listeners should map it back with
            // getItem. NO_POSITION means the row is being removed or laid out, and the click is
            // ignored.
            view.findViewById(R.id.clickWrapper).setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(null, v, pos, 0);
            });
            // When the click listener runs, the switch has already toggled, so isChecked is the
            // new wanted state.
            mSwitch.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    setFavourite((StickerSet) getItem(pos), mSwitch.isChecked());
            });
        }
    }
}
