/*
 * Shows related sticker sets in a RecyclerView. Each ordinary row gets a cached thumbnail and the
 * set's title. An entry whose thumb_url is "more" is drawn instead as an all-items tile showing
 * its title and count. A tap on the icon passes the tapped view and its current adapter position
 * to the callback set through setOnItemClickListenet. The image cache calls refresh, which redraws
 * the whole list.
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
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.entities.StickerSet;

import java.util.ArrayList;

public class AdapterRelatedStickerSets extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView icon;
        /**
         * tvAllRelated and tvRelatedCount are shown only for the "more" entry and are hidden on
         * ordinary rows.
         */
        TextView tvTitle, tvAllRelated, tvRelatedCount;

        public ViewHolder(View view) {
            super(view);

            icon = (ImageView) UIUtils.getView(view, R.id.ivIcon);
            tvTitle = (TextView) UIUtils.getView(view, R.id.tvRelatedItemTitle);

            tvAllRelated = (TextView) UIUtils.getView(view, R.id.tvAllRelated);
            tvRelatedCount = (TextView) UIUtils.getView(view, R.id.tvRelatedCount);

        }

    }

    public final ArrayList<StickerSet> list = new ArrayList<>();
    public final ImageCache imageCache;
    private Callback onItemSelected = null;

    /**
     * Handed to the image cache as its callback, so any loaded image rebinds every row, not just
     * the one it belongs to.
     */
    private Runnable refresh = new Runnable(){

        @Override
        public void run() {
            notifyDataSetChanged();
        }

    };

    public AdapterRelatedStickerSets(Context ctx){
        // Thumbnails are saved under a hash of their URL with a .png extension and are shown
        // without animation.
        imageCache = new ImageCache(ctx)
                .setCallback(refresh)
                .setSaveImagesAsUrlHashSet(true)
                .setCustomExt(".png")
                .setUseAnimation(false)
                .useThumbs(true);
    }

    public void setOnItemClickListenet(Callback callback){
        onItemSelected = callback;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_item, parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read back from the tag written in onBindViewHolder, so a
                // recycled view reports the row it is bound to now, not the row it was created
                // for.
                int position = Integer.valueOf(view.getTag().toString());
                if(onItemSelected != null) onItemSelected.onCallback(view, position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // Set before the branch so that both the stub tile and normal rows carry a position for
        // the click handler.
        holder.icon.setTag(position);
        StickerSet item = list.get(position);

        if(item.thumb_url.equals("more")){ // последний элемент - надо отобразить заглушку
            holder.tvAllRelated.setText(item.title);
            holder.icon.setImageResource(R.drawable.all_items_ic);
            // Both branches set the visibility of all three text views because one holder can be
            // reused for a stub row and later a normal row.
            holder.tvTitle.setVisibility(View.GONE);

            holder.tvAllRelated.setVisibility(View.VISIBLE);
            holder.tvRelatedCount.setVisibility(View.VISIBLE);

            holder.tvRelatedCount.setText(String.valueOf(item.count));

        }else{ // отображаем обычную картинку и прочее

            holder.tvTitle.setText(item.getTitle());
            holder.tvTitle.setVisibility(View.VISIBLE);

            holder.tvAllRelated.setVisibility(View.GONE);
            holder.tvRelatedCount.setVisibility(View.GONE);

            imageCache.setImageOrLoad(holder.icon, item.thumb_url, R.drawable.sticker_loading);
        }


    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items are inserted or removed before
        // them.
        return position;
    }

}
