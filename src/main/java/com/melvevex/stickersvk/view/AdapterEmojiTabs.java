/*
 * Supplies a RecyclerView strip of tab icons. Position 0 shows a fixed sticker icon, and each
 * later position shows a drawable resource id from list, offset by fixedItems. Selection is held
 * in lastSelectPosition, which onBindViewHolder uses to paint the chosen tab's background. Clicks
 * report the position stored in the icon's tag to an optional callback.
 */
package com.melvevex.stickersvk.view;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;

import java.util.ArrayList;

public class AdapterEmojiTabs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  final ArrayList<Integer> list;
  private final int colorDefaultRes;
  private final int colorSelectedRes;
  /**
   * Number of tabs before the list entries. getItemCount adds it and onBindViewHolder subtracts
   * it, so three list entries give four tabs, and tab 2 shows list.get(1).
   */
  public static int fixedItems = 1;  // sticker tab at position 0
  private Callback onItemSelected = null;
  private int lastSelectPosition = 0;

  public AdapterEmojiTabs(Context context, ArrayList<Integer> list) {
    this.list = list;
    colorDefaultRes = context.getResources().getColor(R.color.md_white_1000);
    colorSelectedRes = context.getResources().getColor(R.color.md_grey_200);
  }

  public void setOnItemClickListenet(Callback listenet) {
    this.onItemSelected = listenet;
  }

  /**
   * Rebinds every tab, so the old highlight is cleared and the new one is painted.
   */
  public void setSelected(int position) {
    lastSelectPosition = position;

    notifyDataSetChanged();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;

    public ViewHolder(final View itemView) {
      super(itemView);
      icon = (ImageView) UIUtils.getView(itemView, R.id.ivIcon);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tabs_sticker_item, viewGroup, false);
    final ViewHolder holder = new ViewHolder(itemView);
    holder.icon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag is the Integer set in onBindViewHolder, so a recycled holder reports the
        // position it is currently bound to.
        int position = Integer.valueOf(v.getTag().toString());
        // Only records the choice here; the background changes on the next bind, such as through
        // setSelected.
        lastSelectPosition = position;
        if (onItemSelected != null)
          onItemSelected.onCallback(v, position);
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    ViewHolder viewHolder = (ViewHolder) holder;
    viewHolder.icon.setTag(i);
    if (i == 0)
      UIUtils.setImageViewTint(viewHolder.icon, R.drawable.ic_sticker, R.color.md_grey_700);
    else {
      int resId = list.get(i - fixedItems);
      UIUtils.setImageViewTint(viewHolder.icon, resId, R.color.md_grey_700);
    }

    if (i == lastSelectPosition)
      viewHolder.icon.setBackgroundColor(colorSelectedRes);
    else
      viewHolder.icon.setBackgroundColor(colorDefaultRes);
  }

  @Override
  public int getItemCount() {
    // An empty list still yields the single sticker tab.
    return list.size() + fixedItems;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }
}
