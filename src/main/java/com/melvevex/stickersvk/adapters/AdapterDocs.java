/*
 * Shows a list of documents after any header rows, each with a title, a line of extension, size
 * and date, and either a preview image or an extension badge. getItemCount adds the header count,
 * so binding and every click handler subtract it to get the index into list. Taps go to one
 * callback, while long presses and the row's menu button both go to the long-click callback with
 * the same index. Preview images load through the image cache, whose callback redraws the list.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;

public class AdapterDocs extends BaseRecyclerAdapter {


    /**
     * Holds the documents in display order; a document's index here is what the callbacks receive.
     */
    public ArrayList<Attachment.Doc> list = new ArrayList<>();

    private Callback onItemClickCallback;
    private Callback onLongClickCallback;

    public ImageCache imageCache;
    /**
     * Called by the image cache to redraw all rows once a preview loads.
     */
    private final Runnable onUpdate = new Runnable() {

        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public AdapterDocs(RecyclerView recyclerView, Context c) {
        imageCache = new ImageCache(c)
                .setCallback(onUpdate)

        .useThumbs(true);
    }

    /**
     * Also drops the cached preview images.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
        imageCache.clear();
    }



    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document, parent, false);

        return new ViewHolder(view);
    }

    public void setClickCallback(Callback callback) {
        this.onItemClickCallback = callback;
    }

    public void setLongClickCallback(Callback callback) {
        this.onLongClickCallback = callback;
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int position) {

        // Adapter positions count the headers, so with one header, position 1 is list index 0.
        position -= getHeadersCount();

        ViewHolder h = (ViewHolder) holder;

        Attachment.Doc item = list.get(position);

        h.tvDocTitle.setText(item.title);


        // дата
        String msgDate;

        // Today and yesterday get a relative prefix and the short time format. Other dates show
        // day and month, adding the year only outside the current year.
        if(Utils.isDateToday(item.date)) {
            String prefix = CommonUtils.getString(R.string.text_today_at);
            String format = CommonUtils.getString(R.string.dateformat_today);

            msgDate = prefix + " " + Utils.TimestampToDate(item.date, format);
        } else if(Utils.isDateYesterday(item.date)) {
            String prefix = CommonUtils.getString(R.string.text_yesterday_at);
            String format = CommonUtils.getString(R.string.dateformat_today);

            msgDate = prefix + " " + Utils.TimestampToDate(item.date, format);
        }
        else if(!Utils.isDateThisYear(item.date)) {
            msgDate = Utils.TimestampToDate(item.date, "d MMMM yyyy в HH:mm");
        } else {
            msgDate = Utils.TimestampToDate(item.date, "d MMMM в HH:mm");
        }

        // данные файла
        String docFileInfo = item.ext + ", " + Utils.convertBytesToReadableSize(item.sizeBytes) + ", " + msgDate;
        // Joins extension, readable size and date in that order, separated by commas.
        h.tvDocInfo.setText(docFileInfo);


        // With no preview_url, the extension badge replaces the image. Both branches set both
        // visibilities, so a recycled row switches cleanly.
        if(TextUtils.isEmpty(item.preview_url)) {
            h.ivPreview.setVisibility(View.GONE);
            h.layerDocExt.setVisibility(View.VISIBLE);
            h.tvDocExt.setText(item.ext);
        } else {
            h.layerDocExt.setVisibility(View.GONE);
            h.ivPreview.setVisibility(View.VISIBLE);
            imageCache.setImageOrLoad(h.ivPreview, item.preview_url, R.drawable.camera_50);
        }
    }

    @Override
    public int getItemCount() {
        // The total is the documents plus the header rows.
        return list.size() + getHeadersCount();
    }

    /**
     * Holds the row views and its click handling. Every handler ignores NO_POSITION and header
     * positions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvDocTitle, tvDocInfo, tvDocExt;
        private final ImageView ivPreview;
        private final ImageButton popBtn;
        private final LinearLayout layerDocExt;

        public ViewHolder(View itemView) {
            super(itemView);
            layerDocExt = (LinearLayout) UIUtils.getView(itemView, R.id.layerDocExt);
            tvDocExt = (TextView) UIUtils.getView(itemView, R.id.tvDocExt);
            tvDocTitle = (TextView) UIUtils.getView(itemView, R.id.tvDocTitle);
            tvDocInfo = (TextView) UIUtils.getView(itemView, R.id.tvDocInfo);
            ivPreview = (ImageView) UIUtils.getView(itemView, R.id.ivPreview);

            popBtn = itemView.findViewById(R.id.popBtn);

            itemView.setOnClickListener(this);
            // A long press returns true only when a long-click callback handled it; otherwise the
            // event is left unhandled.
            itemView.setOnLongClickListener((View view) -> {
                final int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return false;

                if(isHeader(position)) return false;

                final int index = position - getHeadersCount();

                if(onLongClickCallback != null) {
                    onLongClickCallback.onCallback(view, index);
                    return true;
                }

                return false;
            });

            // The menu button reuses the long-click callback, passing it the button view and the
            // document index.
            popBtn.setOnClickListener((View view) -> {
                final int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;

                if(isHeader(position)) return;

                final int index = position - getHeadersCount();

                if(onLongClickCallback != null) {
                    onLongClickCallback.onCallback(view, index);
                }
            });
        }




        @Override
        public void onClick(View view) {
            // With two headers, adapter position 5 gives list index 3.
            final int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;

            if(isHeader(position)) return;

            final int index = position - getHeadersCount();

            if(onItemClickCallback != null) {
                onItemClickCallback.onCallback(view, index);
            }
        }
    }
}
