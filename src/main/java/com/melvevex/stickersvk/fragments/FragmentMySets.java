/*
 * Shows the user's favourite sticker sets as a RecyclerView list that loads pages from the local
 * database as the user scrolls. One Load task at a time fills the adapter, guarded by the shared
 * isLoading and isListEnd flags and advanced by offset. The scroll listener shows a
 * "position/total" counter and pauses image downloads while the list moves. The adapter's
 * canRefresh flag blocks full redraws while an item is being dragged. A header row holds a sync
 * button, and a one-time dialog also offers to start ActivitySync.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.SimpleItemTouchHelperCallback;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.activity.ActivitySync;
import com.melvevex.stickersvk.adapters.AdapterMyStickerSets;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.VkApi;

import java.util.ArrayList;

public class FragmentMySets extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_installed_stickersets, container, false);
	}

	//Callback for switch clickevent in listview
	Callback onSwitchStickerAddedClickCallback = new Callback() {
		@Override
		public void onCallback(Object callback, int position) {
			SwitchCompat sw = (SwitchCompat) callback;
			StickerSet set = mAdapter.getItem(position);
			if (sw.isChecked()) {
				DBHelper.getInstance().addStickerSetToFavourite(set.set_id);
				set.isFavourite = true;
			} else {
				DBHelper.getInstance().removeStickerSetFromFavourite(set.set_id);
				set.isFavourite = false;
			}
		}
	};

	ItemTouchHelper  mItemTouchHelper;

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			StickerSet set = mAdapter.getItem(position);
			startActivity(new Intent(getActivity(), ActivityStickerSet.class).putExtra("set_id", set.set_id));
		}
	};

	AdapterMyStickerSets mAdapter;
	LinearLayoutManager mLayoutManager;
	RecyclerView recyclerView;
	ProgressBar prgLoadingSets;
	TextView tvTextStatus,tvScrollPosition;
	private int mTotalCount;

	long scrollTS = System.currentTimeMillis();

	/**
	 * Drives paging, the position counter and image-download pausing from scroll state. Downloads
	 * stay off while the list moves and resume, with a full refresh, once it is idle.
	 */
	RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			if(newState == RecyclerView.SCROLL_STATE_IDLE && !mAdapter.isEmpty()) {
				// When the top of the list is showing, the first visible position is used. Further
				// down, the counter shows the row after the last visible one, so first 5 and last
				// 12 display "13/total".
				int pos = mLayoutManager.findFirstVisibleItemPosition();
				if(pos > 1) {
					pos = mLayoutManager.findLastVisibleItemPosition() + 1;
					// Once every page is loaded, the total is clamped to what the adapter holds,
					// so the counter cannot show a total above the rows present.
					if(isListEnd && mTotalCount > mAdapter.getItemCount()) mTotalCount = mAdapter.getItemCount();
				}

				pos = Math.max(1, pos);
				tvScrollPosition.setText(pos +
						"/" + mTotalCount);
			}

			if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING && !mAdapter.isEmpty()) {
					showScrollPosition();
				}else {
					tvScrollPosition.setVisibility(View.GONE);
					tvScrollPosition.startAnimation(animationfadeOut);
				}

				// The load triggers when the rows on screen reach the last loaded item. For
				// example, 10 children from first position 16 against 26 items gives 26 >= 26.
				if (!isLoading && !isListEnd) {// if user scrolled down to the end of list
					// get child count of whole list now
					int childCount = mLayoutManager.getChildCount();
					int count = mLayoutManager.getItemCount();
					int scrollOutPos = mLayoutManager.findFirstVisibleItemPosition();

					if(childCount > 0 && (childCount + scrollOutPos) >= count) {
						// Set before execute, so further scroll events cannot start a second load
						// before preExecute runs.
						isLoading = true;
						new Load().execute();
					}

				}
			}

			if(newState == RecyclerView.SCROLL_STATE_DRAGGING
					|| newState == RecyclerView.SCROLL_STATE_SETTLING){
				mAdapter.imageCache.ignoreDownload = true;
			}else {
				mAdapter.imageCache.ignoreDownload = false;
				// canRefresh is false during a drag. A full notify then would disturb the item
				// being moved.
				if(mAdapter.canRefresh) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		private void showScrollPosition(){
			tvScrollPosition.clearAnimation();
			tvScrollPosition.setVisibility(View.VISIBLE);
		}

		@Override
		public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
			scrollTS = System.currentTimeMillis();
			mAdapter.imageCache.ignoreDownload = true;

			// Only one delayed check is queued at a time. A burst of onScrolled calls causes one
			// counter update per 300 ms instead of one per pixel.
			if(!isPosRefreshing){
				isPosRefreshing = true;
				recyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!mAdapter.isEmpty() && tvScrollPosition.getVisibility() == View.VISIBLE){
							int pos = Math.max(1, mLayoutManager.findFirstVisibleItemPosition());
							tvScrollPosition.setText(pos +
									"/" + mTotalCount);
						}

						isPosRefreshing = false;

						// Downloads resume only if no scroll event arrived in the last 150 ms,
						// meaning the list has come to rest.
						if(System.currentTimeMillis() - scrollTS > 150 && mAdapter.canRefresh){
							mAdapter.imageCache.ignoreDownload = false;
							mAdapter.notifyDataSetChanged();
						}
					}
				}, 300);
			}
		}
	};

	/**
	 * Number of rows already read from the database, and the start of the next page. It is reset
	 * to 0 with isListEnd when the view is built.
	 */
	int offset = 0;
	boolean isLoading = false, isListEnd = false;
	boolean isPosRefreshing = false;
	Animation animationfadeOut;
	private Button btnEnableSync;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(1000);

		recyclerView = (RecyclerView) getView(R.id.lvStickerSets);
		mAdapter = new AdapterMyStickerSets(getContext());
		recyclerView.setAdapter(mAdapter);

		getActivity().setTitle(R.string.section_my_sets);


		View headerView = UIUtils.inflate(getContext(), R.layout.header_my_sets_list);
		mAdapter.addHeader(headerView);
		btnEnableSync = (Button) headerView.findViewById(R.id.btnEnableSync);
		btnEnableSync.setVisibility(View.GONE);

		ItemTouchHelper.Callback callback =
				new SimpleItemTouchHelperCallback(mAdapter){
					@Override
					public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
						MyLog.log("getMovementFlags called");

						if (mAdapter.isHeader(viewHolder.getAdapterPosition())) {
							return makeMovementFlags(0, 0);
						}

						return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
					}

					@Override
					public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
						if(actionState == ItemTouchHelper.ACTION_STATE_DRAG){
							mAdapter.canRefresh = false;
						}else{
							mAdapter.canRefresh = true;
							// RecyclerView rejects adapter notifications while it is computing
							// layout, so the refresh is skipped in that case.
							if(!FragmentMySets.this.recyclerView.isComputingLayout())
								mAdapter.notifyDataSetChanged();
						}
						MyLog.log("can refresh: "+mAdapter.canRefresh);
						super.onSelectedChanged(viewHolder, actionState);
					}
				};

		mItemTouchHelper = new ItemTouchHelper(callback) {
		};
		mItemTouchHelper.attachToRecyclerView(recyclerView);

		prgLoadingSets = (ProgressBar) getView(R.id.prgLoadingSets);
		tvTextStatus = (TextView) getView(R.id.tvTextStatus);
		tvScrollPosition = (TextView) getView(R.id.tvScrollPosition);
		UIUtils.setBatchVisibility(View.GONE, prgLoadingSets, tvTextStatus, tvScrollPosition);

		mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

		DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
		recyclerView.setItemAnimator(defaultItemAnimator);

		mAdapter.setOnItemClickListener(onItemClickListener);
		mAdapter.setOnSwitchClickListener(onSwitchStickerAddedClickCallback);

		recyclerView.addOnScrollListener(onScrollListenerR);

		// Starts paging from the first row for a freshly created view.
		offset = 0;
		isListEnd = false;
		new Load().load();

		// The sync button appears only for a VK-authorized user without sync authorization and
		// while db_enabled is on (it defaults to true).
		if(VkApi.isAuthorized() && !VkApi.isSyncAuthorized() && Sets.getBoolean("db_enabled", true)) {
			btnEnableSync.setVisibility(View.VISIBLE);

			if(!Sets.getBoolean("ask_enable_sync", false)) {
				// The dialog is delayed by 1300 ms. showAskEnableSyncDialog checks isAdded because
				// the fragment may be detached by then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showAskEnableSyncDialog();
					}
				}, 1300);
			}
		}

		btnEnableSync.setOnClickListener(v ->
				startActivityForResult(new Intent(getContext(), ActivitySync.class), Const.ACTION_LOGIN_SYNC));
	}

	private void showAskEnableSyncDialog(){
		if(!isAdded()){
			return;
		}

		// The flag is saved before the dialog shows, so the prompt appears only once whatever the
		// user chooses.
		Sets.set("ask_enable_sync", true);

		new AlertDialog.Builder(getContext())
				.setTitle(R.string.title_enable_sync)
				.setMessage(R.string.dialog_enable_sync_text)
				.setCancelable(false)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.title_enable_sync, (dialog, which) ->
						startActivityForResult(new Intent(getContext(), ActivitySync.class), Const.ACTION_LOGIN_SYNC))
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful sync login makes the header button redundant. The null check covers a
		// result arriving without onViewCreated having run.
		if(requestCode == Const.ACTION_LOGIN_SYNC && resultCode == Activity.RESULT_OK && btnEnableSync != null) {
			btnEnableSync.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		if(mAdapter != null) mAdapter.destroy();

		// Favourite toggles made here are pushed to remote storage when the fragment goes away,
		// but only if the flag says they changed.
		if(Sets.getBoolean("favourite_stickers_changed", false)){
			new SyncUserStorage().syncSaveFavourites();
		}

		super.onDestroy();
	}

	/**
	 * Reads one page of favourites after offset and appends it to the adapter. Its end-of-list and
	 * total-count results feed the scroll listener.
	 */
	private class Load extends DataLoader{
		ArrayList<StickerSet> list;

		@Override
		public void preExecute() {
			isLoading = true;
			prgLoadingSets.setVisibility(View.VISIBLE);
		}

		@Override
		public void doInBackground() {
			int limit;
			// Page size grows with the list: 25 for the first page, then 100 until 200 items, then
			// 150.
			if(mAdapter.isEmpty()) {
				limit = 25;
			}else{
				if(mAdapter.getItemCount() < 200) {
					limit = 100;
				}else{
					limit = 150;
				}
			}
			list = DBHelper.getInstance().getStickerSetsFavourite(offset, limit);

			// The total is queried only with the first page, because offset is still 0 before it
			// advances.
			if(offset == 0) mTotalCount = DBHelper.getInstance().getFavouriteCount();
			offset+= list.size();

			// A short page marks the end. For example, a limit of 100 that returns 40 rows sets
			// isListEnd, and no further loads start.
			if(list.size() < limit) isListEnd = true;
		}

		@Override
		public void postExecute() {
			// The background work may finish after the fragment is detached. Touching views then
			// would fail.
			if(!isAdded()) return;

			if(list.isEmpty()){
				// The empty-list message shows only when nothing has loaded at all. An empty later
				// page just ends paging.
				if(mAdapter.isEmpty()){
					tvTextStatus.setText(R.string.text_fav_list_empty);
					tvTextStatus.setVisibility(View.VISIBLE);
				}
			}else{
				mAdapter.list.addAll(list);
				mAdapter.notifyDataSetChanged();
			}

			isLoading = false;

			tvScrollPosition.setText(Math.max(1, mLayoutManager.findFirstVisibleItemPosition()) +
					"/" + mTotalCount);

			prgLoadingSets.setVisibility(View.GONE);
		}
	}
}
