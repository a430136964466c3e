package com.melvevex.stickersvk.adapters;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Sticker grid driven by fragments.LinearLayoutTouchHandler. Every position passed in is a list
 * index (from the R.id.id_position tag), not an adapter position.
 */
public abstract class AdapterStickersGrid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The cell under the finger, -1 for none. */
    protected int pressedItem = -1;
    /** The long-pressed cell shown enlarged, -1 for none. */
    private int scaledItem = -1;

    /** Marks the cell under the finger as pressed; -1 clears it. */
    public abstract void pressedItem(int position);

    public abstract void clickToItem(int position);

    /** A Sticker or an Attachment.Graffiti. */
    public abstract Object getStickerItem(int position);

    /** Enlarges the long-pressed cell; -1 restores all cells. */
    public void setScaledItem(int position) {
        // Setting the same index again skips a full redraw.
        if (position == scaledItem) return;
        scaledItem = position;
        // The whole set is refreshed because both the old and the new scaled cell must be rebound.
        notifyDataSetChanged();
    }

    /** Called on every bind, so recycled cells lose a stale scale. */
    protected void scaleSelectedItem(ImageView iv, int position) {
        // The scaled cell is drawn at 1.2 times its size. Every other cell is reset to 1, which
        // also clears scale left on recycled views.
        float s = position == scaledItem ? 1.2f : 1f;
        iv.setScaleX(s);
        iv.setScaleY(s);
    }
}
