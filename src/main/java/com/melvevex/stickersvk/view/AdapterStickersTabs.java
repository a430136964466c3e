/*
 * Drives the horizontal strip of sticker set tabs: three fixed icon tabs come first, then one tab
 * per entry of the shared list, and an image cache loads their thumbnails and redraws the strip
 * when images arrive. A click records the selected position and forwards it to the registered
 * callback, while setSelected records it and redraws. Custom sets that are not loaded yet are
 * fetched on bind, copied into the list, and then a redraw is posted. A long press on a set tab
 * offers removal, which is committed only after its undo snackbar closes with event code 2, and it
 * also refreshes the pager.
 */
package com.melvevex.stickersvk.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.utils.CustomStickersLoader;

import java.util.ArrayList;

public class AdapterStickersTabs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tab position p, for p >= fixedItemsCount, shows list entry p - fixedItemsCount; with the
     * value 3, position 5 shows list.get(2).
     */
    public static int fixedItemsCount = 3;

    final ArrayList<StickerSet> list;

    private Callback onItemSelected = null;

    public final ImageCache imageCache;
    private ViewGroup parentViewGroup;

    private final int colorSelectedInt;
    private final int colorBackgroundInt;

    ViewPager mPager;

    public AdapterStickersTabs(Context context, ArrayList<StickerSet> list, ViewPager pager, ViewGroup parentViewGroup) {
        this.list = list;
        this.parentViewGroup = parentViewGroup;
        this.mPager = pager;
        // Field initializers run before the constructor body, so refresh is already set when it is
        // handed to the cache as its redraw callback.
        imageCache = new ImageCache(context).setCallback(refresh)
                .setSaveImagesAsUrlHashSet(true)
                .setCustomExt(".png")
                .setUseAnimation(false)
                .withLockDownload(false)
                .useThumbs(true);

        colorBackgroundInt = context.getResources().getColor(UIUtils.isNightMode(context) ? R.color.background_activity : R.color.md_white_1000);
        colorSelectedInt = context.getResources().getColor(R.color.selected_sticker_icon_tab);
    }

    public void setOnItemClickListenet(Callback callback) {
        onItemSelected = callback;
    }

    /**
     * Created on the thread that builds the adapter and bound to its looper, so refresh posts from
     * loader callbacks run there.
     */
    Handler handler = new Handler();
    private Runnable refresh = this::notifyDataSetChanged;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_sticker_item, parent, false);

        final ViewHolder vh = new ViewHolder(itemLayout);
        vh.icon.setOnClickListener(v -> {
            // The tag is set to the bound position in onBindViewHolder, so the click reads the
            // current position rather than the one at creation time.
            int position = Integer.parseInt(v.getTag().toString());
            // Only records the selection; the highlight moves on the next redraw, for example
            // through setSelected.
            lastSelectPosition = position;

            if (onItemSelected != null)
                onItemSelected.onCallback(v, position);
        });

        vh.icon.setOnLongClickListener(view -> {
            int pos = Integer.parseInt(view.getTag().toString());
            // The three fixed tabs cannot be removed, so the long press is not consumed for them.
            if (pos < 3)
                return false;

            showRemoveSetPopup(view, list.get(pos - fixedItemsCount));
            return true;
        });
        return vh;
    }

    private int lastSelectPosition = 0;

    public void setSelected(int position) {
        lastSelectPosition = position;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int stickerPosition) {
        ViewHolder holder = (ViewHolder) holder1;
        holder.icon.setTag(stickerPosition);

        switch (stickerPosition) {
            case 0:
                UIUtils.setImageViewTint(holder.icon, R.drawable.ic_mood_black2_36dp, R.color.md_grey_700);
                break;
            case 1:
                UIUtils.setImageViewTint(holder.icon, R.drawable.ic_history_black_24dp, R.color.md_grey_700);
                break;
            case 2:
                UIUtils.setImageViewTint(holder.icon, R.drawable.ic_save_white_24dp, R.color.md_grey_700);
                break;
            default:
                StickerSet ss = list.get(stickerPosition - fixedItemsCount);
                // A count of -1 marks a custom set whose details have not been loaded yet, and a
                // spinner is shown until they arrive.
                if (ss.getType() == StickerSet.Types.Custom && ss.count == -1) {
                    holder.icon.setImageResource(R.drawable.sticker_loading);
                    loadCustomStickerInfo(ss, stickerPosition - fixedItemsCount);
                } else {
                    imageCache.setImageOrLoad(holder.icon, ss.thumb_url, R.drawable.sticker_loading);
                }
        }

        // Every bind recolors the background, so a recycled view never keeps the highlight of its
        // previous position.
        if (stickerPosition == lastSelectPosition) {
            holder.icon.setBackgroundColor(colorSelectedInt);
        } else {
            holder.icon.setBackgroundColor(colorBackgroundInt);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Die Gr√∂sse der Liste //
    @Override
    public int getItemCount() {
        // With an empty list the strip still shows the three fixed tabs.
        return list.size() + fixedItemsCount;
    }

    // Stores and recycles views as they scroll off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) UIUtils.getView(itemView, R.id.ivIcon);
        }
    }

    /**
     * The loader either returns the set at once or returns null and later invokes the callback;
     * any code other than -1 then posts refresh, whose rebind calls this method again for the same
     * set.
     */
    private void loadCustomStickerInfo(StickerSet stickerSet, int index) {
        StickerSetCustom loadedSet = CustomStickersLoader.getInstance().getStickerSet(stickerSet.set_id, "tabs", new Callback() {
            @Override
            public void onCallback(Object result, int code) {
                if (code == -1) {
                    return;
                }

                handler.post(refresh);
            }
        });

        if (loadedSet == null) return;

        // The loaded fields are copied into the bound object and the list slot is also replaced by
        // the loaded set; the cast assumes every set of type Custom is a StickerSetCustom.
        synchronized (AdapterStickersTabs.class) {
            StickerSetCustom existingSet = (StickerSetCustom) stickerSet;
            existingSet.thumb_url = loadedSet.thumb_url;
            existingSet.title = loadedSet.title;
            existingSet.titleEn = loadedSet.titleEn;
            existingSet.index = loadedSet.index;
            existingSet.count = loadedSet.count;
            existingSet.itemsStr = loadedSet.itemsStr;

            list.set(index, loadedSet);
            // The redraw is posted rather than run directly, since this method runs from inside
            // onBindViewHolder.
            handler.postDelayed(refresh, 100);
        }
    }

    void showRemoveSetPopup(View view, final StickerSet set) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenu().add(0, 1, 0, R.string.menupopup_remove_set);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 1) {
                Snackbar sb = Snackbar.make(parentViewGroup, R.string.toast_stickerpack_deleted, 3000)
                        .setAction(R.string.btnCancel, view1 -> {
                        });

                sb.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Only event code 2 commits the removal; pressing Cancel or any other way
                        // of closing the bar leaves the set in the database and the list.
                        if (event == 2) {
                            DBHelper.getInstance().removeStickerSetFromFavourite(set.set_id);
                            list.remove(set);

                            // If a pager was given, its adapter is told to redraw along with this
                            // strip.
                            if (mPager != null)
                                mPager.getAdapter().notifyDataSetChanged();
                            notifyDataSetChanged();
                        }
                    }
                });
                sb.show();
            }
            return true;
        });
    }
}
