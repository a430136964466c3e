/*
 * Lists the user's sticker sets in a RecyclerView built on BaseRecyclerAdapter, whose header count
 * shifts every adapter position relative to the list. Each row shows a thumbnail, title, sticker
 * count and a switch reflecting isFavourite; custom sets with count -1 show a loading state and
 * are fetched through CustomStickersLoader, then swapped into the list. Dragging swaps two sets in
 * the list and in the database and exchanges their position fields. Image cache callbacks and
 * loader callbacks both redraw through the shared refresh runnable, and row clicks and switch
 * clicks go to separate listeners with the adapter position.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.utils.CustomStickersLoader;
import com.melvevex.stickersvk.view.AdapterStickersTabs;

import java.util.ArrayList;
import java.util.Collections;

public class AdapterMyStickerSets extends BaseRecyclerAdapter implements ItemTouchHelperAdapter {

	public final ImageCache imageCache;
	public ArrayList<StickerSet> list = new ArrayList<StickerSet>();
	private AdapterView.OnItemClickListener onItemClickListener;
	private Callback onSwitchStickerAddedClickCallback;
	/**
	 * Bound to the looper of the thread that builds the adapter, so loader callbacks redraw on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shared by the image cache and the custom set loader; each run redraws every row.
	 */
	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	public boolean canRefresh = true;

	public AdapterMyStickerSets(Context ctx) {
		imageCache = new ImageCache(ctx)
		.setSaveImagesAsUrlHashSet(true)
		.setCallback(refresh)
		.setCustomExt("png")
		.withLockDownload(false)
		.setRefreshDelay(500);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener cb) {
		this.onItemClickListener = cb;
	}

	/**
	 * Takes an adapter position, not a list index; with one header, position 1 is list index 0.
	 */
	public StickerSet getItem(int position) {
		return list.get(position  - getHeadersCount());
	}

	@Override
	public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
		.inflate(R.layout.item_stickerset, parent, false);

		ViewHolder vh = new ViewHolder(v);

		// убрать закрепление флажка у айтемов в списке
		v.findViewById(R.id.ivPinnedSet).setVisibility(View.GONE);

		return vh;
	}

	@Override
	public void onViewHolderBind(RecyclerView.ViewHolder vh, int pos) {
		ViewHolder holder = (ViewHolder) vh;

		StickerSet item = getItem(pos);
		holder.itemView.setTag(pos);
		holder.mSwitch.setTag(pos);

		// A count of -1 marks a custom set whose details are not loaded yet, so placeholders are
		// shown and loading starts.
		if(item.getType() == StickerSet.Types.Custom && item.count == -1){

			holder.ivThumb.setImageResource(R.drawable.sticker_loading);
			holder.tvTitle.setText(R.string.text_status_loading);
			holder.tvCount.setText("");
			loadCustomStickerInfo(item, pos);

			holder.mSwitch.setChecked(item.isFavourite);

		}else{

			holder.tvTitle.setText(item.getTitle());
			holder.mSwitch.setChecked(item.isFavourite);

			// показать кол-во стикеров в наборе
			holder.tvCount.setText(item.count + " " + Utils.pluralValue(holder.itemView.getContext(), R.array.pluralStickersCount, item.count) );

			// загрузка картинки
			imageCache.setImageOrLoad(holder.ivThumb, item.thumb_url, R.drawable.sticker_loading);

		}
	}
	
	private void loadCustomStickerInfo(final StickerSet item, final int pos){
		// When the loader returns nothing now, its callback posts a refresh unless the state is
		// -1, so the row is bound again and asks the loader once more.
		final StickerSetCustom ss = CustomStickersLoader.getInstance()
		.getStickerSet(item.set_id, "tabs", new Callback() {
				@Override
				public void onCallback(Object result, int state) {
					if(state != -1){
						handler.post(refresh);
					}
				}
			});
			
		if(ss == null) return;

		// Locks on the AdapterStickersTabs class object, shared with any other code synchronizing
		// on it; the loaded set is marked favourite, replaces the placeholder at the same list
		// index, and a delayed refresh redraws after the current bind.
		synchronized(AdapterStickersTabs.class){
			ss.isFavourite = true;
			list.set(pos - getHeadersCount(), ss);
			handler.postDelayed(refresh, 100L);
		}
	}

	@Override
	public int getItemCount() {
		// Includes header rows, so it is never smaller than the header count.
		return list.size() + getHeadersCount();
	}

	public boolean isEmpty() {
		// Unlike getItemCount, ignores headers and reports only the sets.
		return list.size() == 0;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private TextView tvTitle, tvCount;
		private ImageView ivThumb;
		SwitchCompat mSwitch;

		public ViewHolder(View view) {
			super(view);
			tvTitle = (TextView) UIUtils.getView(view, R.id.tvTitle);
			tvCount = (TextView) UIUtils.getView(view, R.id.tvCount);
			ivThumb = (ImageView) UIUtils.getView(view, R.id.ivThumb);
			mSwitch = (SwitchCompat) UIUtils.getView(view, R.id.switchAdded);

			itemView.findViewById(R.id.clickWrapper).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getAdapterPosition gives -1 when the holder has no current position, and
						// such clicks are dropped; the position passed on still includes headers,
						// matching getItem.
						int pos = getAdapterPosition();

						if (onItemClickListener != null && pos != -1) {
							onItemClickListener.onItemClick(null, v, pos, 0);
						}
					}
				});

			mSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						int pos = getAdapterPosition();
						// The callback receives the clicked switch as the result and the adapter
						// position as the state.
						if (onSwitchStickerAddedClickCallback != null && pos != -1)
							onSwitchStickerAddedClickCallback.onCallback(p1, pos);
					}
				});
		}
	}


	@Override
	public long getItemId(int p) {
		return p;
	}

	public void setOnSwitchClickListener(Callback cb) {
		this.onSwitchStickerAddedClickCallback = cb;
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {

		int headersCount = getHeadersCount(); 
		// The list is swapped with indices shifted by the header count; with one header, a move
		// from 1 to 2 swaps list indices 0 and 1.
		Collections.swap(list, fromPosition - headersCount, toPosition - headersCount);
		notifyItemMoved(fromPosition, toPosition);
		MyLog.log("drag item to " + fromPosition + " " + toPosition);

		// Read after the swap, so from is the set now at fromPosition; the database swap and the
		// position exchange are symmetric, so this order still keeps each object's position field
		// matching its new place.
		StickerSet from = getItem(fromPosition);
		StickerSet to = getItem(toPosition);
		DBHelper.getInstance().swapMyStickersSetsPositions(from, to);
		// поменять позиции в самих объектах
		int tmpPos = from.position;
		from.position = to.position;
		to.position = tmpPos;

		return true;
	}

	@Override
	public void onItemDismiss(int position) {}

	/**
	 * Releases the image cache when the owning screen goes away.
	 */
	public void destroy() {
		imageCache.destroy();
	}

}
