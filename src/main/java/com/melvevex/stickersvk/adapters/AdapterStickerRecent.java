/*
 * Lists recently used graffiti stickers in a grid whose first rows are header views, each placed
 * in its own vertical LinearLayout holder. Adapter positions below the header count map to
 * headers. Later positions map to list indices shifted by that count. The image binding, click
 * callback and pressed-item check all use those shifted indices. Thumbnails come from an
 * ImageCache whose callback redraws the whole grid.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;
import java.util.List;

public class AdapterStickerRecent extends AdapterStickersGrid {

	private static class ViewHolder extends RecyclerView.ViewHolder{

		private ImageView ivStickerPreview;

		public ViewHolder(View view){
			super(view);
			ivStickerPreview = (ImageView) UIUtils.getView(view, R.id.ivStickerPreview);
		}

	}


	private class HeaderHolder extends RecyclerView.ViewHolder{

		public ViewGroup parentView;
		public HeaderHolder(ViewGroup view){
			super(view);
			parentView = view;
		}

	}

	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_ITEM = 1;

	private int itemWidth;

	public ArrayList<Attachment.Graffiti> list = new ArrayList<Attachment.Graffiti>();

	private final List<View> headers = new ArrayList<>();

	public final ImageCache imageCache;
	/**
	 * Receives a null view and the list index, not the adapter position.
	 */
	public Callback onItemClickCallback;

	private Runnable refresh = new Runnable(){

		@Override
		public void run() {
			notifyDataSetChanged();
		}

	};

	public AdapterStickerRecent(Context ctx){
		// Images are saved under a hash of their URL and read as thumbnails.
		imageCache = new ImageCache(ctx)
				.setCallback(refresh)
				.setSaveImagesAsUrlHashSet(true)
				.useThumbs(true)
				.setCacheLimit(0);
	}

	@Override
	public int getItemViewType(int position) {
		return !isHeader(position) ? ITEM_VIEW_TYPE_ITEM : ITEM_VIEW_TYPE_HEADER;
	}


	public void addHeader(View view){
		headers.add(view);
		notifyDataSetChanged();
	}

	public boolean isHeader(int position){
		// Headers take adapter positions 0 to getHeadersCount()-1, so with two headers, position 2
		// is list item 0.
		return position < headers.size();
	}

	public int getHeadersCount(){
		return headers.size();
	}

	@Override
	public void clickToItem(int position){
		if(onItemClickCallback != null){
			onItemClickCallback.onCallback(null, position);
		}
	}

	@Override
	public void pressedItem(int pos) {
		// Redraws only when the pressed index actually changes.
		if(pos != pressedItem){
			pressedItem = pos;
			notifyDataSetChanged();
		}
	}

	@Override
	public Attachment.Graffiti getStickerItem(int position) {
		return getItem(position);
	}

	public Attachment.Graffiti getItem(int position){
		return list.get(position);
	}

	public void setItemWidth(int width){
		itemWidth = width;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if(viewType == ITEM_VIEW_TYPE_HEADER){
			LinearLayout l = new LinearLayout(parent.getContext());
			l.setOrientation(LinearLayout.VERTICAL);
			l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			return new HeaderHolder(l);

		}else{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_image, parent, false);
			return new ViewHolder(view);
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if(isHeader(position)){
			HeaderHolder headerHolder = (HeaderHolder)holder;
			// A recycled holder may have held a different header before. Clearing it keeps one
			// child per holder.
			headerHolder.parentView.removeAllViews();

			View view = headers.get(position);
			// A view can have only one parent, so a header still attached to another holder is
			// detached from it before being added here.
			if(view.getParent() != null){
				((ViewGroup) view.getParent()).removeAllViews();
			}
			headerHolder.parentView.addView(view);


		}else{

			// Example: with one header, adapter position 4 binds list item 3.
			int pos = position - getHeadersCount();
			ViewHolder holder2 = (ViewHolder) holder;
			holder2.itemView.setTag(R.id.id_position, pos);
			// A width of 0 leaves the inflated layout's own size untouched.
			AdapterStickerSet.setViewWidth(holder2.ivStickerPreview, itemWidth);
			Attachment.Graffiti item = getItem(pos);

			Bitmap bm = imageCache.getBitmap(item.preview_url);

			if(bm != null){
				holder2.ivStickerPreview.setImageBitmap(bm);
			}else{
				holder2.ivStickerPreview.setImageResource(R.drawable.sticker_loading);
			}
			scaleSelectedItem(holder2.ivStickerPreview, pos);

			// Clears a pressed state left on a recycled view when a different item is the pressed
			// one.
			if(pressedItem > -1 && pos != pressedItem && holder2.itemView.isPressed()){
				holder2.itemView.setPressed(false);
			}
		}

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return list.size()+headers.size();
	}

	public void onDestroy(){
		imageCache.destroy();
	}

	public void clear(){
		list.clear();
		notifyDataSetChanged();
	}

}
