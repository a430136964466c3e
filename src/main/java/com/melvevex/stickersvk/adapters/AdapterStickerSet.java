/*
 * Shows the stickers of one StickerSet in a RecyclerView: header views first, sticker cells in the
 * middle and footer views last. getItemViewType, isHeader and isFooter split adapter positions by
 * the header and list sizes, and each binding branch subtracts the counts that come before it.
 * setStickerSet must be called before any sticker is bound. It sets the set whose type chooses the
 * image source, and it points the cache at a folder for that set. Sticker cells use the layout id
 * given to the constructor, and images load through an ImageCache whose callback redraws the grid.
 */
package com.melvevex.stickersvk.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.entities.StickerSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterStickerSet extends AdapterStickersGrid {

	public static class StickerHolder extends RecyclerView.ViewHolder{

		private ImageView ivStickerPreview;
		/**
		 * The list index last bound to this holder, with headers already subtracted.
		 */
		int position;


		public StickerHolder(View view){
			super(view);
			ivStickerPreview = (ImageView) UIUtils.getView(view, R.id.ivStickerPreview);
		}

	}

	public class HeaderHolder extends RecyclerView.ViewHolder{

		public ViewGroup parentView;
		public HeaderHolder(ViewGroup view){
			super(view);
			parentView = view;
		}

	}

	public class FooterHolder extends RecyclerView.ViewHolder{

		public ViewGroup parentView;
		public FooterHolder(ViewGroup view){
			super(view);
			parentView = view;
		}

	}

	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_ITEM = 1;
	private static final int ITEM_TYPE_FOOTER = 2;

	public ArrayList<Sticker> list = new ArrayList<Sticker>();

	public StickerSet stickerSet;

	private final List<View> headers = new ArrayList<>();
	private final List<View> footers = new ArrayList<>();

	public final ImageCache imageCache;
	/**
	 * Only onItemClickCallback is called in this file. clickToItem passes it a null view and the
	 * list index.
	 */
	public Callback onItemClickCallback, onLongClickCallback;
	private int itemWidth;
	private final int resViewID;

	private Runnable refresh = new Runnable(){

		@Override
		public void run() {
			notifyDataSetChanged();
		}

	};

	public AdapterStickerSet(Activity activity, int resView){
		// determineScreen results of 3 or more switch the cache from thumbnails to original
		// images.
		final boolean useBigImages = Utils.determineScreen(activity) >= 3 ? true : false;
		imageCache = new ImageCache(activity)
				.setCallback(refresh)
				.useOriginalImages(useBigImages)
				.useThumbs(!useBigImages)
				.setCacheLimit(0);
		resViewID = resView;
	}

	public void setStickerSet(StickerSet set){
		stickerSet = set;
		// Example: a set with set_id 42 stores its images in a folder named 42_thumbs inside the
		// stickers directory.
		File cacheDir = new File(CommonUtils.getStickersDir(), set.set_id + "_thumbs");
		imageCache.withCustomPath(cacheDir.getAbsolutePath());
	}

	public void addHeader(View view){
		headers.add(view);
		notifyDataSetChanged();
	}

	public int getHeadersCount(){
		return headers.size();
	}

	public Sticker getItem(int position){
		return list.get(position);
	}

	@Override
	public void clickToItem(int position){
		if(onItemClickCallback != null){
			onItemClickCallback.onCallback(null, position);
		}
	}

	@Override
	public void pressedItem(int pos) {
		if(pos != pressedItem){
			pressedItem = pos;
			notifyDataSetChanged();
		}
	}

	@Override
	public Sticker getStickerItem(int position) {
		// Reads from stickerSet.thumbs, not from list, so the index refers to the set's own thumbs
		// list.
		return stickerSet.thumbs.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Header and footer holders are empty vertical LinearLayouts, full width and wrap-content
		// in height. The actual views are attached at bind time.
		if(viewType == ITEM_VIEW_TYPE_HEADER){
			LinearLayout l = new LinearLayout(parent.getContext());
			l.setOrientation(LinearLayout.VERTICAL);
			l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			return new HeaderHolder(l);

		}else if(viewType == ITEM_VIEW_TYPE_ITEM){

			View view = LayoutInflater.from(parent.getContext()).inflate(resViewID, parent, false);
			return new StickerHolder(view);

		}else{

			LinearLayout l = new LinearLayout(parent.getContext());
			l.setOrientation(LinearLayout.VERTICAL);
			l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			return new FooterHolder(l);
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final int type = getItemViewType(position);
		if(type == ITEM_VIEW_TYPE_HEADER){
				HeaderHolder headerHolder = (HeaderHolder)holder;
				headerHolder.parentView.removeAllViews();

				// Headers come first, so the adapter position is also the index into headers.
				View view = headers.get(position);
				// A view can have only one parent, so a header still attached to another holder is
				// detached first.
				if(view.getParent() != null){
					((ViewGroup) view.getParent()).removeAllViews();
				}
				headerHolder.parentView.addView(view);


		}else if(type == ITEM_TYPE_FOOTER){

			// Example: with 2 headers and 10 stickers, adapter position 12 becomes footer index 0.
			position = position - list.size() - headers.size();
			FooterHolder footerHolder = (FooterHolder)holder;
			footerHolder.parentView.removeAllViews();

			View view = footers.get(position);
			if(view.getParent() != null){
				((ViewGroup) view.getParent()).removeAllViews();
			}
			footerHolder.parentView.addView(view);


		}else{

			// Example: with 2 headers, adapter position 2 is sticker 0.
			position = position - headers.size();
			StickerHolder holder2 = (StickerHolder) holder;
			Sticker item = getItem(position);

			holder2.position = position;
			holder2.itemView.setTag(R.id.id_position, position);

			setViewWidth(holder2.ivStickerPreview, itemWidth);

			Bitmap bm = null;
			// The set type chooses the image source. Archive sets read the thumb file directly. VK
			// sets fetch image_url and Custom sets fetch thumb_file, both passing filename to the
			// cache. Any other type leaves bm null, so the loading drawable is shown.
			if(stickerSet.getType() == StickerSet.Types.Archive){

				bm = imageCache.getImageFromFile(item.thumb_file);

			}else if(stickerSet.getType() == StickerSet.Types.VK){

				bm = imageCache.getBitmap(item.image_url, item.filename);

			}else if(stickerSet.getType() == StickerSet.Types.Custom){

				bm = imageCache.getBitmap(item.thumb_file, item.filename);

			}
			if(bm != null){
				holder2.ivStickerPreview.setImageBitmap(bm);
			}else{
				holder2.ivStickerPreview.setImageResource(R.drawable.sticker_loading);
			}

			scaleSelectedItem(holder2.ivStickerPreview, position);

			if(pressedItem > -1 && position != pressedItem && holder2.itemView.isPressed()){
				holder2.itemView.setPressed(false);
			}

		}


	}

	public void setItemWidth(int width){
		itemWidth = width;
	}

	/**
	 * A width of 0 keeps the layout's own size. Otherwise the view becomes a square centred
	 * horizontally. Its layout params must be LinearLayout.LayoutParams for the cast to succeed.
	 */
	public static void setViewWidth(ImageView view, int width){
		if(width == 0){
			return;
		}

	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
		param.width = width;
		param.height = width;
		param.gravity = Gravity.CENTER_HORIZONTAL;
		view.setLayoutParams(param);
		view.setAdjustViewBounds(true);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public boolean isHeader(int position){
		return position < headers.size();
	}

	public boolean isFooter(int position){
		return position >= headers.size() + list.size();
	}

	public void removeHeader(int position){
		// The grid is not notified here, so positions shift on screen only once the adapter is
		// told of the change.
		headers.remove(position);
	}

	/**
	 * The grid is redrawn before the image cache is cleared.
	 */
	public void clear(){
		list.clear();
		headers.clear();
		footers.clear();
		notifyDataSetChanged();
		imageCache.clear();
	}

	public void addFooter(View view){
		footers.add(view);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return list.size() + headers.size() + footers.size();
	}

	public void onDestroy(){
		imageCache.destroy();
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 1 header, 4 stickers and 1 footer, position 0 is the header, positions 1
		// to 4 are stickers and position 5 is the footer.
		if(position < headers.size()){
			return ITEM_VIEW_TYPE_HEADER;
		}else if(position < headers.size() + list.size()){
			return ITEM_VIEW_TYPE_ITEM;
		}
		return ITEM_TYPE_FOOTER;
	}

}
