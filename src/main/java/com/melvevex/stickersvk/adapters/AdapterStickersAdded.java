package com.melvevex.stickersvk.adapters;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.stickersvk.R;

/**
 * Grid of the user's saved stickers. Unlike the recent grid it handles taps itself: click and
 * long click call back with the list index (the long click with the cell as anchor).
 */
public class AdapterStickersAdded extends AdapterStickerRecent {

    private Callback onLongClickCallback;

    /**
     * The cell carries its list index in the R.id.id_position tag. A cell without that tag fails
     * when the value is unboxed.
     */
    private final View.OnClickListener click = v -> clickToItem((int) v.getTag(R.id.id_position));

    private final View.OnLongClickListener longClick = v -> {
        // With no callback, returning false leaves the long press unconsumed, so normal handling
        // goes on.
        if (onLongClickCallback == null) return false;
        onLongClickCallback.onCallback(v, (int) v.getTag(R.id.id_position));
        return true;
    };

    public AdapterStickersAdded(Activity activity) {
        super(activity);
    }

    public void setOnItemClickListener(Callback callback) {
        onItemClickCallback = callback;
    }

    public void setLongClickListener(Callback callback) {
        onLongClickCallback = callback;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Header rows get no tap handlers, so the position tag is only read from sticker cells.
        if (isHeader(position)) return;
        holder.itemView.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(longClick);
    }
}
