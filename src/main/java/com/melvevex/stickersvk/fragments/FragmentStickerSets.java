/*
 * Shows the sticker sets stored in the local database as a paged RecyclerView list, and reloads
 * that list when the search text, drawer category, shuffle mode, related-set mode or top list
 * changes. Most of these changes follow one pattern: reset offset and isEndList, set isLoading,
 * clear the adapter, then start a LoadStickers task. That task reads a page in doInBackground,
 * appends it through progressUpdate, and ends in postExecute, which clears isLoading and sets the
 * status views. Scrolling near the end of the list starts the next page, with offset as the
 * running count of regular rows already read. Header rows (category bar, shuffle/top bar,
 * announcement, trending tag) sit in the adapter ahead of the sets, and a static instance lets
 * updateStickersetInstalled reach the live adapter.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.adapters.AdapterStickerSets;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Category;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.entities.RelatedStickers;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.SearchBar;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONObject;

import values.SecondaryDrawerItemMy;

public class FragmentStickerSets extends BaseFragment
{
	/**
	 * Set in onCreateView and cleared in onDestroy, so updateStickersetInstalled returns at once
	 * when no view of this fragment exists.
	 */
	private static FragmentStickerSets instance;

	/**
	 * Number of regular (non-pinned) rows already read for the current query, used as the database
	 * start position. Every new query resets it to 0, and a value of 0 also makes getStickers read
	 * the total, the pinned sets and the sync.
	 */
	private int offset = 0;
	private View  headerPinnedAlert;
	private boolean isCategoriesDisabled = false;
	/**
	 * Set when a page comes back shorter than its limit, and by the top list; while true, the
	 * scroll listener starts no more pages.
	 */
	private boolean isEndList = false;
	/**
	 * Guards against overlapping loads: the scroll listener, swipe refresh and trending click
	 * check it first. LoadStickers.postExecute is where it is cleared.
	 */
	private boolean isLoading = false;
	private boolean isShuffle = false;
	/**
	 * Null means no category filter; getStickers also reads pinned sets and runs the sync only
	 * when this and mSearchText are both null.
	 */
	private String mCategorySelected = null;
	private String mSearchText = null;
	/**
	 * Stays -1 until the first page reads the total.
	 */
	private int mTotalCount = -1;

	/**
	 * True while the top list from LoadPopular replaces the paged list; showTrendingStickers
	 * toggles it.
	 */
	private boolean isTrendingSets = false;

	/**
	 * When relatedStickerSetID is non-null, doInBackground loads the sets related to it instead of
	 * the normal list. This field caches the looked-up set, so the database lookup happens only on
	 * the first page.
	 */
	private StickerSet mRelatedStickersSetFor;
	private String relatedStickerSetID = null;
	private SearchBar searchBar;

	/**
	 * Builds a SearchBar over the activity whose callbacks restart loading from offset 0. The cast
	 * needs an AppCompatActivity; any other activity throws ClassCastException. A null activity
	 * builds nothing.
	 */
	void createSearchToolbar(Activity act) {

		if(act == null) return;

		final AppCompatActivity actMain = (AppCompatActivity) act;

		searchBar = new SearchBar(actMain) {
			@Override
			public void onCloseSearch() {
				// Closing the search drops the filter and reloads the full list from the first
				// row.
				mSearchText = null;
				offset = 0;
				isLoading = true;
				isEndList = false;
				mAdapter.clear();

				new LoadStickers().execute();
			}

			@Override
			public void onSearch(String text) {
				mSearchText = text;
				isLoading = true;
				isEndList = false;
				offset = 0;
				mAdapter.clear();

				new LoadStickers().execute();
			}

			@Override
			public void onRealtimeSearch(String text) {
				// Empty text acts as a close. Text equal to the current query is skipped, so a
				// callback that leaves "cat" as "cat" does not restart loading.
				if (text.isEmpty())
					onCloseSearch();
				else if (!text.equals(mSearchText))
					onSearch(text);
			}
		};
		// Puts a restored query back into the new bar.
		if (mSearchText != null)
			searchBar.setSearch(mSearchText);
	}

	@Override
	public void onSelect(Activity activity) {
		if (getActivity() == null)
			return;
		createSearchToolbar(activity);
		if(activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			main.slider2.setOnDrawerItemClickListener(onDrawerCategoriesItemClickListener);
		}
	}

	/**
	 * Copies isFavourite onto the set in the adapter list with the same set_id. Headers and ads
	 * are skipped by the instanceof check, and the loop stops at the first match. The list is
	 * walked on a new thread and the adapter is not notified here, so the change shows when rows
	 * are next bound (onResume posts such a rebind).
	 */
	public static void updateStickersetInstalled(final StickerSet stickerSet) {
		if(instance == null || instance.mAdapter == null)
			return;

		new Thread()
		{
			@Override
			public void run() {
				for (Object item : instance.mAdapter.getList()) {
					if(!(item instanceof StickerSet))
						continue;

					StickerSet set = (StickerSet) item;
					if (set.set_id.equals(stickerSet.set_id)){
						set.isFavourite = stickerSet.isFavourite;
						break;
					}
				}
			}
		}.start();
	}

	private View headerShuffle;
	private ImageButton imgBtnScrollStickers;
	private RecyclerView rcView;
	private ProgressBar prgLoadingSets, prgLoadingMore;
	private AdapterStickerSets mAdapter;
	private Button btnLoadNew;
	private TextView tvTextStatus, tvScrollPosition, tvSelectedCategoryHeader;
	private TextView tvBtnCancelShuffle, tvDatabaseError, txtTitleHeader, tvSearchAll;
	private View layerCategoryHeader;
	private Animation animationfadeOut;
	private TextView tvShuffleTitle;
	private ImageView ivShuffleIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		instance = this;
		// Retaining the instance keeps mAdapter and the paging fields across configuration
		// changes, which is why onViewCreated may find a non-null adapter.
		setHasOptionsMenu(true);
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_stickersets, container, false);
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		MyLog.log("onActivityCreated");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The layout manager exists only after onViewCreated. Boolean and related-id keys are
		// written only when set, because onViewCreated tests them with containsKey.
		if(mLayoutManager != null) {
			outState.putInt("index", mLayoutManager.findFirstVisibleItemPosition());
			outState.putParcelable("layoutManagerState", mLayoutManager.onSaveInstanceState());
		}
		outState.putString("search", mSearchText);
		outState.putString("category", mCategorySelected);
		if(isCategoriesDisabled)
			outState.putBoolean("isCategoriesDisabled", isCategoriesDisabled);
		if(relatedStickerSetID != null)
			outState.putString("related_for_id", relatedStickerSetID);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// mLayoutManager is created in onViewCreated, which runs before this method, so the saved
		// scroll state can be applied here.
		if(savedInstanceState != null) {
			Parcelable listState = savedInstanceState.getParcelable("layoutManagerState");
			if(listState != null && mLayoutManager != null)
				mLayoutManager.onRestoreInstanceState(listState);
		}
	}

	/**
	 * One listener is shared by the header buttons (set through setBatchClickListener) and the
	 * trending tag row, and it dispatches on view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

				// Drops both category and search and reloads the unfiltered list from 0 so newly
				// synced sets appear, then clears the badge that showNewSetsAvailable may have
				// set.
				case R.id.btnLoadNew:
					offset = 0;
					isEndList = false;
					mCategorySelected = null;
					mSearchText = null;
					btnLoadNew.setVisibility(View.GONE);
					mAdapter.clear();
					updateHeader();
					prgLoadingSets.setVisibility(View.VISIBLE);
					new LoadStickers().execute();

					if(MainActivity.getInstance() != null)
						MainActivity.getInstance().hideBadge();
					break;

				// Shown when a category has no sets. It removes the category and the drawer's
				// close item (identifier 1) but leaves mSearchText as it is.
				case R.id.tvSearchAll:
					mCategorySelected = null;
					if(getActivity() != null && getActivity() instanceof MainActivity) {
						MainActivity main = (MainActivity) getActivity();
						main.setTitle(R.string.app_name);
						if(main.slider2 != null)
							main.slider2.getItemAdapter().removeByIdentifier(1);
					}
					offset = 0;
					isEndList = false;
					isLoading = true;
					mAdapter.clear();
					updateHeader();
					new LoadStickers().execute();
					break;

				case R.id.btnCloseCategory:
					closeCategory();
					break;
				case R.id.tvDatabaseError:
					// Opens the system app-details settings screen for the package named here.
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", "com.melvevex.stickersvk", null));
					startActivity(intent);
					break;
				case R.id.viewShuffleStickers:
					shuffleStickers(true);
					break;
				case R.id.viewTrendingStickers:
					showTrendingStickers();
					break;
				case R.id.tvBtnCancelShuffle:
					shuffleStickers(false);
					break;
				case R.id.id_trending_click:

					// The trending row's tags carry the search text (item_id) and its pin icon
					// view (id_trending_click). Clicks are ignored during a load or before a
					// search bar exists.
					if (isLoading || searchBar == null)
						return;

					String search = view.getTag(R.id.item_id).toString();
					// A second click on the active tag closes the search, and onCloseSearch then
					// reloads the full list.
					if (search.equals(mSearchText)) {
						searchBar.closeSearch();
						break;
					}

					searchBar.setSearch(search);

					mSearchText = search;
					offset = 0;
					isLoading = true;
					isEndList = false;
					mAdapter.clear();
					// The search is started with a 300 ms pause, after which the row's pin icon is
					// shown to mark the tag as active.
					new LoadStickers().setWait(300).execute();
					View headPinned = (View) view.getTag(R.id.id_trending_click);
					headPinned.setVisibility(View.VISIBLE);
					break;
				case R.id.imgBtnScrollStickers:
					imgBtnScrollStickers.setVisibility(View.GONE);
					scrollToTopAnimate();
					break;
			}
		}
	};

	public void showSearch() {
		if(searchBar != null)
			searchBar.showSearch();
	}

	/**
	 * Handles paging, the position counter, pausing image downloads during scrolling, and the
	 * scroll-to-top button.
	 */
	RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {

		// True while dragging or settling; the delayed hide of the scroll-to-top button checks it
		// so the button stays if scrolling resumes within 150 ms.
		boolean isHolden = false;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			// Time of the latest scroll event, read by the delayed runnable to tell whether
			// scrolling has stopped.
			scrollTS = System.currentTimeMillis();

			// Allows at most one pending counter update per 300 ms, however many scroll events
			// arrive.
			if(!isPosRefreshing) {
				isPosRefreshing = true;
				recyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(tvScrollPosition.getVisibility() == View.VISIBLE) {
							// The counter shows the first visible position minus one, never below
							// 1. When the visible window reaches the last item it shows the item
							// count instead: with 5 children, first position 96 and 100 items,
							// 5+95 >= 99, so the text is "100/total".
							int firstItem = mLayoutManager.findFirstVisibleItemPosition() - 1;
							int shownItem = Math.max(1, firstItem);

							if(mLayoutManager.getChildCount() + firstItem >= mLayoutManager.getItemCount() - 1)
								shownItem = mLayoutManager.getItemCount();

							tvScrollPosition.setText(shownItem+"/"+mTotalCount);
						}
						isPosRefreshing = false;

						// No scroll event for over 150 ms means scrolling stopped, so image
						// downloads are re-enabled and rows rebound to fetch their images.
						if(System.currentTimeMillis() - scrollTS > 150) {
							mAdapter.imageCache.ignoreDownload = false;
							mAdapter.notifyDataSetChanged();
						}

					}
				}, 300);
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

			int firstItem = mLayoutManager.findFirstVisibleItemPosition();

			if(newState == RecyclerView.SCROLL_STATE_IDLE ||
					newState == RecyclerView.SCROLL_STATE_DRAGGING) {

				if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					showScrollPosition();
				}
				else {
					tvScrollPosition.setVisibility(View.GONE);
					tvScrollPosition.startAnimation(animationfadeOut);
				}

				// The next page starts when visible children plus the first visible position reach
				// the item count, for example 8 visible from position 92 of 100. visibleItemCount
				// > 1 keeps this from firing on a list that is not laid out yet.
				if(!isLoading && !isEndList) {
					final int visibleItemCount = mLayoutManager.getChildCount();
					final int totalItemCount = mLayoutManager.getItemCount();

					if(visibleItemCount > 1 && visibleItemCount + firstItem >= totalItemCount) {
						isLoading = true;
						new LoadStickers().execute();
					}
				}
			}

			if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING)
			{
				// Image downloads are paused while the list moves and resumed on idle.
				mAdapter.imageCache.ignoreDownload = true;
				isHolden = true;

				// The scroll-to-top button only appears beyond position 200.
				if(firstItem > 200) {
					imgBtnScrollStickers.setVisibility(View.VISIBLE);
				}
			}

			else if(newState == RecyclerView.SCROLL_STATE_IDLE){
				mAdapter.imageCache.ignoreDownload = false;
				mAdapter.notifyDataSetChanged();
				isHolden = false;

				if(firstItem > 200) {
					// Fades the button out 150 ms after scrolling stops, unless a new drag has
					// begun.
					imgBtnScrollStickers.postDelayed(() -> {
						if (isHolden) return;

						if (imgBtnScrollStickers.getVisibility() == View.VISIBLE) {
							imgBtnScrollStickers.setVisibility(View.GONE);
							imgBtnScrollStickers.startAnimation(animationfadeOut);
						}
					}, 150);

				}
			}
		}

	};

	/**
	 * Drawer click handler in the drawer library's Function3 form. Identifier 1 is the "close
	 * category" item this code inserts, R.string.category_vk marks the official category, and any
	 * other item carries a Category in its tag. The default case assumes that tag is present.
	 */
	private Function3 onDrawerCategoriesItemClickListener = new Function3<View, IDrawerItem<?>, Integer, Boolean>()
	{

		@Override
		public Boolean invoke(View v, IDrawerItem<?> item, Integer position) {

			int i = (int) item.getIdentifier();

			MainActivity main = MainActivity.getInstance();

			if(main == null)
				return false;

			MaterialDrawerSliderView slider = main.slider2;

			String catTitle = null;

			switch (i) {
				case 1: //close category subcat
					mCategorySelected = null;
					break;
				case R.string.category_vk:
					mCategorySelected = "vk";
					main.setTitle(R.string.category_vk);
					catTitle = getString(R.string.drawer_action_official);
					break;
				default:
					Category cat = (Category) item.getTag();
					mCategorySelected = cat.mName;
					main.setTitle(cat.getTitle());
					catTitle = cat.getTitle();
					break;
			}

			if(i == 1) {
				slider.getItemAdapter().removeByIdentifier(1);
				main.setTitle(R.string.app_name);
			}
			else {
				//position of already existing 'close category'
				int pos = slider.getItemAdapter().getAdapterPosition(1);
				// The close item goes right below the clicked item. If an old close item sits
				// above the click, removing it shifts the click up one: old close at 2 and click
				// at 5 gives realPosition 5, so after removal (click now at 4) the new item lands
				// at 5.
				int realPosition = position + 1;
				if(pos != -1 && pos < position) //position of sub menu 
					realPosition--;

				//add new 'sub menu'
				slider.getItemAdapter().removeByIdentifier(1);
				slider.getItemAdapter().add(realPosition, new SecondaryDrawerItemMy()
						.withName(R.string.drawer_item_close_category)
						.withIcon(R.drawable.ic_close_black_24dp, true)
						.withIdentifier(1)
						.withTextColorRes(R.color.drawer_categories_text)
						.withLevelCustom(2));
			}

			if(mCategorySelected != null)
				Analytics.sendReport("CategorySelect", mCategorySelected);

			// Every selection, including closing, reloads from the first row under the new filter.
			offset = 0;
			isEndList = false;
			isLoading = true;
			mAdapter.clear();

			if(catTitle != null)
				tvSelectedCategoryHeader.setText(catTitle);

			updateHeader();
			setTrendingTitleSelected(false);
			new LoadStickers().execute();

			// Returns true only for the close item.
			return i == 1;
		}
	};


	/**
	 * Reads an announcement in the background and, if there is one, adds it as a list header built
	 * from the set row layout. With or without one, it then adds the trending tag header.
	 */
	private class AnnounceAlert extends com.melvevex.dataloader.DataLoader
	{
		Sets pSets;

		private View.OnClickListener onAnnounceClick = new View.OnClickListener()
		{

			@Override
			public void onClick(View view) {
				Sets sets = (Sets) view.getTag(R.id.item_id);
				showPinnedAlertMessage(sets);
			}
		};

		@Override
		public void doInBackground() {
			pSets = new Firebase().getAlertMsg();
			// Delays the result by one second.
			Utils.sleep(1000);
		}

		@Override
		public void postExecute() {

			if(!hasActivity())
				return;

			if(pSets == null) {
				setTrendingTagHeader();
				return;
			}

			headerPinnedAlert = UIUtils.inflate(getActivity(), R.layout.item_stickerset);
			ImageView ivThumb = (ImageView) headerPinnedAlert.findViewById(R.id.ivThumb);
			TextView tvTitle = (TextView) headerPinnedAlert.findViewById(R.id.tvTitle);
			TextView tvCount = (TextView) headerPinnedAlert.findViewById(R.id.tvCount);

			headerPinnedAlert.findViewById(R.id.switchAdded).setVisibility(View.GONE);

			String sub_title = pSets.readString("sub_title", "");
			// An empty sub_title is replaced by a fixed caption.
			tvCount.setText(sub_title.isEmpty() ? "Нажмите для просмотра сообщения" : sub_title);

			View clickWrapper = headerPinnedAlert.findViewById(R.id.clickWrapper);
			clickWrapper.setTag(R.id.item_id, pSets);
			clickWrapper.setOnClickListener(onAnnounceClick);

			tvTitle.setText(pSets.readString("title", "0"));

			// The announceIsLoaded check keeps the header from being added twice to one view.
			// onViewCreated resets the flag when it reuses the adapter, and the lock is shared
			// with setTrendingTagHeader.
			synchronized (AnnounceAlert.class) {

				if(announceIsLoaded) {
					return;
				}

				announceIsLoaded = true;

				String url = pSets.readString("ico", "");
				if(!url.isEmpty()) {
					mAdapter.imageCache.loadImageToView(url, ivThumb, R.drawable.sticker_loading);
				}

				mAdapter.addHeader(headerPinnedAlert);
			}

			setTrendingTagHeader();

		}
	}


	/**
	 * Builds the top list. It takes cached JSON from the database if not expired, otherwise
	 * downloads it, then loads the matching sets from the database and orders them as the JSON
	 * does, with install counts attached.
	 */
	private class LoadPopular extends com.melvevex.dataloader.DataLoader
	{

		ArrayList<StickerSet> list;
		int topCount = 0;

		@Override
		public void doInBackground() {

			// Does nothing unless the top_enabled setting is true; list then stays null and
			// postExecute shows the empty message.
			if(!Sets.getBoolean("top_enabled", false))
				return;

			String data = null;
			boolean isExpired = Utils.cacheExpired("cache_top_time", 60 * 12);
			boolean isCached = false;

			//return from database
			if(!isExpired && (data = DBHelper.getInstance().getOption("json_top_data", null)) != null) {
				isCached = true;
			}

			try {

				if(data == null) {

					String apiUrl = Sets.getString("host_api", "");

					// With no API base configured nothing is downloaded, and the result is the
					// same as an empty list.
					if(apiUrl.isEmpty())
						return;

					apiUrl += "getTop";

					data = new NetUtils().withTimeout(15000).get(apiUrl);
				}

				JSONObject json = new JSONObject(data);
				JSONArray jsets = json.getJSONArray("items");

				// Falls back to 10 for the count shown in the header title.
				topCount = json.optInt("top", 10);

				// One pass builds three views of the ids: the server order, an id-to-count map,
				// and a comma-separated quoted list passed to getTopStickers.
				ArrayList<String> listIds = new ArrayList<>(jsets.length());
				ArrayMap<String, Integer> mapIds = new ArrayMap<>(jsets.length());
				String[] order_ids = new String[jsets.length()];

				for (int i = 0; i < jsets.length(); i++) {
					JSONObject jset = jsets.getJSONObject(i);

					String setId = jset.getString("id");

					mapIds.put(setId, jset.optInt("count"));

					order_ids[i] = setId;

					// quotes inside the id are doubled to keep the SQL literal intact
					listIds.add("'" + setId.replace("'", "''") + "'");
				}

				String ids = TextUtils.join(",", listIds);

				ArrayList<StickerSet> _list = DBHelper.getInstance().getTopStickers(ids);

				if (_list != null) {

					list = new ArrayList<>(_list.size());

					// The database returns sets in its own order, so each id in server order is
					// searched for in the result. Ids missing from the database are dropped. Order
					// [b, a] with result [a, b] yields [b, a].
					for (int i = 0; i < order_ids.length; i++) {

						String _id = order_ids[i];

						for (StickerSet set : _list) {
							if (set.set_id.equals(_id)) {
								set.top_install_count = mapIds.containsKey(set.set_id) ?
										mapIds.get(set.set_id) : 0;
								set.isPinned = false;
								list.add(set);
								break;
							}
						}
					}
				}

				// Only freshly downloaded JSON is written back to the cache.
				if(!isCached) {
					DBHelper.getInstance().setOption("json_top_data", data);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void postExecute() {

			if(!hasActivity())
				return;

			prgLoadingSets.setVisibility(View.GONE);

			if (list != null && !list.isEmpty()) {
				tvTextStatus.setVisibility(View.GONE);
				mAdapter.getList().addAll(list); //filling adapter
				mAdapter.notifyDataSetChanged();

				txtTitleHeader.setText(getString(R.string.title_top_n_stickers, String.valueOf(topCount)));
			} else {
				MyToast.toast(getContext(), R.string.text_list_is_empty);
				tvTextStatus.setText(R.string.text_list_is_empty);
			}
		}
	}


	/** ТОП */
	private void showTrendingStickers(){

		// Toggles between the top list and the paged list, turning shuffle off in both directions.
		isLoading = true;
		mAdapter.clear();
		isShuffle = false;
		tvBtnCancelShuffle.setVisibility(View.GONE);
		layerCategoryHeader.setVisibility(View.GONE);

		prgLoadingSets.setVisibility(View.VISIBLE);

		if(!isTrendingSets) {
			mSearchText = null;
			if(searchBar != null)
				searchBar.hideSearch();

			isTrendingSets = true;
			// The top list has no further pages, so isEndList blocks scroll paging under it.
			isEndList = true;

			setTrendingTitleSelected(true);

			new LoadPopular().execute();
		}
		else {
			isTrendingSets = false;
			offset = 0;
			isEndList = false;

			setTrendingTitleSelected(false);

			new LoadStickers().load();
		}
	}

	/**
	 * Colours the top entry. Selecting it also resets the shuffle entry's colours, since the two
	 * modes exclude each other.
	 */
	private void setTrendingTitleSelected(boolean isSelected) {
		TextView title = (TextView) headerShuffle.findViewById(R.id.tvTitleTrendingStickers);
		ImageView imgIcon = (ImageView) headerShuffle.findViewById(R.id.ivTrendingIcon);

		UIUtils.setTextColotRes(title, isSelected ? R.color.colorVKButton : R.color.title_text);
		imgIcon.setColorFilter(ContextCompat.getColor(getContext(),isSelected ? R.color.colorVKButton : R.color.title_text));

		if(isSelected) {
			UIUtils.setTextColotRes(tvShuffleTitle, R.color.title_text);
			ivShuffleIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.title_text));
		}
	}

	private void setShuffleTitleSelected(boolean isSelected) {

		// The cancel link is visible only while shuffle is on.
		tvBtnCancelShuffle.setVisibility(isSelected ? View.VISIBLE : View.GONE);

		UIUtils.setTextColotRes(tvShuffleTitle, isSelected ? R.color.colorVKButton : R.color.title_text);
		ivShuffleIcon.setColorFilter(ContextCompat.getColor(getContext(), isSelected ? R.color.colorVKButton : R.color.title_text));
	}

	/** Shuffle Stcrs */
	private void shuffleStickers(boolean isShuffle) {

		if(isTrendingSets) {
			isTrendingSets = false;
			setTrendingTitleSelected(false);
		}

		setShuffleTitleSelected(isShuffle);

		isLoading = true;
		isEndList = false;
		this.isShuffle = isShuffle;
		offset = 0;
		mAdapter.clear();

		new LoadStickers().setWait(150).execute();
	}

	/**
	 * Builds the announcement dialog from its keys. msg is read as HTML, then passed through
	 * LinkParser, and links are made clickable. An is_alert of false gives icon 0, meaning none.
	 */
	private void showPinnedAlertMessage(Sets sets) {

		AlertDialog.Builder d = new AlertDialog.Builder(getActivity());

		View v = UIUtils.inflate(getActivity(), R.layout.dialog_with_image);

		TextView dialogTitle = (TextView) v.findViewById(R.id.dialogTitle);
		TextView dialogMsg = (TextView) v.findViewById(R.id.dialogMessage);
		ImageView dialogImage = (ImageView) v.findViewById(R.id.dialogImage);

		String msg = sets.readString("msg", "");
		String title = sets.readString("title", "");
		String addr_image = sets.readString("image", "");
		String btn_title = sets.readString("btn_text", "");
		final String addr_open_url = sets.readString("btn_action", null);

		dialogTitle.setText(title);
		dialogMsg.setText(LinkParser.parseLinks(Html.fromHtml(msg)));
		dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());

		d.setView(v)
				.setIcon(sets.readBool("is_alert", true) ? android.R.drawable.ic_dialog_alert : 0)
				.setPositiveButton(btn_title, (dialog, which) -> {
					// The button opens btn_action unless it is empty, missing or the literal text
					// "null".
					if(TextUtils.isEmpty(addr_open_url) || addr_open_url.equals("null")) return;
					Utils.openUrl(addr_open_url, getContext());
				});

		// A close button is added only when can_close is true.
		if(sets.readBool("can_close", false)) {
			d.setNegativeButton(R.string.btnClose, null);
		}

		d.show();

		// The image view is hidden when no image address is given, and otherwise loaded through
		// ImageCache with a placeholder.
		if(addr_image.isEmpty()) {
			dialogImage.setVisibility(View.GONE);
		}
		else {
			ImageCache.setImageToView(dialogImage, addr_image, R.drawable.camera_200);
		}

	}

	/**
	 * Called before the view is built; onViewCreated then skips the categories menu item and
	 * creates the search bar itself.
	 */
	public void disableCategories() {
		isCategoriesDisabled = true;
	}

	/**
	 * Sets the category used by the first load in onViewCreated.
	 */
	public void setCategory(String cat_type) {
		mCategorySelected = cat_type;
	}

	private void showPinnedAlert(boolean show) {
		if(headerPinnedAlert != null)
			headerPinnedAlert.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shared by the scroll listener's counter throttle and stop detection.
	 */
	boolean isPosRefreshing = false;
	long scrollTS = System.currentTimeMillis();

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The row at pos is assumed to be a StickerSet; its id is passed to the set screen.
			StickerSet si = (StickerSet) mAdapter.getItem(pos);
			startActivity(new Intent(getContext(), ActivityStickerSet.class).putExtra("set_id", si.set_id));
		}
	};

	private boolean isCacheLimitSet = false;

	/**
	 * Runs once per fragment and is posted so it measures after layout. The cache limit becomes
	 * twice the visible row count plus 5, only when more than 5 rows show: rows 3 to 12 give 9, so
	 * the limit is 23.
	 */
	private void sizeImageCacheToVisibleRows() {

		if(isCacheLimitSet)
			return;

		isCacheLimitSet = true;

		rcView.post(() -> {
			int firstPos = mLayoutManager.findFirstVisibleItemPosition();
			int lastPos = mLayoutManager.findLastVisibleItemPosition();

			int visibleItems = lastPos - firstPos;

			MyLog.log("visible items count: " + visibleItems);

			if(visibleItems > 5)
				mAdapter.imageCache.setCacheLimit(visibleItems * 2 + 5);

		});
	}

	/**
	 * Native ads arrive through a callback and are inserted from the last visible position (at
	 * least 7). The start moves forward by 5 until it falls on a StickerSet row, and each further
	 * ad goes 10 rows later; with last visible 4 and a header at 7, ads go to 12, 22, 32.
	 */
	private void setNativeAdsItems() {

		if(Sets.getBoolean("ads.native.enabled", true)) {
			AdHelper.getNativeAds(getActivity(), new Callback() {
				@Override
				public void onCallback(Object obj, int proxy) {

					if(!hasActivity() || mAdapter.isEmpty())
						return;

					List adsList = (List) obj;
					int visibleItem = mLayoutManager.findLastVisibleItemPosition();
					int startItem = visibleItem < 7 ? 7 : visibleItem;

					while (mAdapter.getList().size() > startItem && !(mAdapter.getList().get(startItem) instanceof StickerSet))
						startItem += 5;

					for (Object ad : adsList) {
						// The start advances even when an ad is not inserted, so no later ad in
						// the loop is inserted either once the list is too short.
						if (mAdapter.getList().size() > startItem)
							mAdapter.addNativeAd(startItem, ad);
						startItem += 10;
					}

					mAdapter.notifyDataSetChanged();
				}
			});
		}

		// Checked right away, not after the ad callback. With fewer than 10 native ads a banner is
		// shown in layerBanner after 1.7 seconds, if the activity still exists.
		if(mAdapter.getNativeAdsSize() < 10) {
			if(getActivity() != null && getActivity() instanceof MainActivity
				&& getActivity().findViewById(R.id.layerBanner) != null) {
				new Handler().postDelayed(() -> {
					if(getActivity() != null)
						AdHelper.showBanner(getActivity().findViewById(R.id.layerBanner));
				}, 1700);
			}
		}
	}

	/**
	 * Shuffle mode shows a fixed title; otherwise the total is shown with the plural form that
	 * Utils.pluralValue picks for mTotalCount.
	 */
	private void updateTotal() {
		if(isShuffle)
			txtTitleHeader.setText(getString(R.string.title_random_mode_enabled));
		else {
			String[] strPlur = getResources().getStringArray(R.array.pluralStickerSetsCount);
			txtTitleHeader.setText(getString(R.string.text_stickers_total) + " " + (mTotalCount) + " " +  Utils.pluralValue(mTotalCount, strPlur));
		}
	}

	/**
	 * Same reset as the drawer's close item, without changing the activity title.
	 */
	private void closeCategory() {
		mCategorySelected = null;
		if(MainActivity.getInstance() != null)
			MainActivity.getInstance().slider2.getItemAdapter().removeByIdentifier(1);
		updateHeader();
		offset = 0;
		isEndList = false;
		isLoading = true;
		mAdapter.clear();
		new LoadStickers().execute();
	}

	private void updateHeader() {
		if(mCategorySelected != null) {
			layerCategoryHeader.setVisibility(View.VISIBLE);
		}
		else
			layerCategoryHeader.setVisibility(View.GONE);
	}

	/**
	 * Called from the background load, so the views are changed on the UI thread. Above 1000 new
	 * sets a fixed message is shown with no number and no badge.
	 */
	private void showNewSetsAvailable(int syncStickers) {

		runOnUi(()->{
			if(getContext() == null)
				return;

			if (syncStickers > 1000) {
				btnLoadNew.setText(R.string.text_notification_new_sets_available);
			} else {
				String str = Utils.pluralValue(getContext(), R.array.pluralNewSetsAvailable, syncStickers);
				btnLoadNew.setText(String.format(str, syncStickers));
				if(MainActivity.getInstance() != null)
					MainActivity.getInstance().setNewSetsBadge(syncStickers);
			}

			btnLoadNew.setVisibility(View.VISIBLE);
		});

	}

	/**
	 * Adds a header row for the trending tag from settings; an empty tag adds nothing. Clicking it
	 * runs the tag as a search, and its pin icon, hidden here, is shown when that search starts.
	 */
	private void setTrendingTagHeader() {
		String tag = Sets.getString("trending_tag", "");
		String title = Sets.getString("trending_title", "");
		String img = Sets.getString("trending_img", "");
		String text = Sets.getString("trending_text", "");

		if(tag.isEmpty())
			return;

		View header = UIUtils.inflate(getActivity(), R.layout.item_stickerset);
		ImageView ivThumb = (ImageView) header.findViewById(R.id.ivThumb);
		TextView tvTitle = (TextView) header.findViewById(R.id.tvTitle);
		TextView tvCount = (TextView) header.findViewById(R.id.tvCount);
		header.findViewById(R.id.switchAdded).setVisibility(View.GONE);
		View ivPinned = header.findViewById(R.id.ivPinnedSet);
		ivPinned.setVisibility(View.GONE);
		header.setSelected(true);

		tvTitle.setText(title);
		tvCount.setText(text);

		View clickWrapper = header.findViewById(R.id.clickWrapper);
		clickWrapper.setTag(R.id.item_id, tag);
		clickWrapper.setTag(R.id.id_trending_click, ivPinned);
		// The row gets the id_trending_click id so the shared onClickListener dispatches on it.
		clickWrapper.setId(R.id.id_trending_click);
		clickWrapper.setOnClickListener(onClickListener);

		// Same lock as the announcement, so the tag header is added once per view; the flag is
		// reset in onViewCreated when the adapter is reused.
		synchronized (AnnounceAlert.class) {
			if(trendingTagIsLoaded)
				return;

			trendingTagIsLoaded = true;

			if(img.isEmpty())
				ivThumb.setVisibility(View.GONE);
			else
				mAdapter.imageCache.loadImageToView(img, ivThumb, R.drawable.sticker_loading);

			mAdapter.addHeader(header);
		}
	}

	public void onNavigationAction() {
		if(hasActivity() && rcView != null)
			scrollToTopAnimate();
	}

	/**
	 * Loads one page of sets for the current filter state. The page is shown through
	 * progressUpdate while the background step is still running, and the final UI state is set in
	 * postExecute.
	 */
	private class LoadStickers extends com.melvevex.dataloader.DataLoader
	{

		ArrayList<StickerSet> list;

		/**
		 * Only a load started by swipe refresh reports a sync error with a toast.
		 */
		boolean isRefreshByUser = false;
		private boolean isError = false;

		@Override
		public void preExecute()
		{
			btnLoadNew.setVisibility(View.GONE);
			headerShuffle.setVisibility(View.VISIBLE);

			// The announcement header is hidden while a search is active.
			showPinnedAlert(TextUtils.isEmpty(mSearchText));

			// The full-screen spinner is for an empty list, the small one for loading more.
			if(mAdapter.isEmpty())
				prgLoadingSets.setVisibility(View.VISIBLE);
			else
				prgLoadingMore.setVisibility(View.VISIBLE);

			tvTextStatus.setVisibility(View.GONE);
			tvSearchAll.setVisibility(View.GONE);
			tvDatabaseError.setVisibility(View.GONE);
			isLoading = true;
		}


		@Override
		public void onProgressUpdate() {
			// Appends the page read in the background. On the first page (offset 0) the header
			// total is refreshed too.
			if(!isAdded()) {
				return;
			}

			prgLoadingSets.setVisibility(View.GONE);
			mAdapter.getList().addAll(list); //filling adapter
			mAdapter.notifyDataSetChanged();

			if(offset == 0) {
				updateTotal();
			}
		}

		/**
		 * Pause in milliseconds before reading, set through setWait.
		 */
		private long wait_pause = 0;

		@Override
		public void doInBackground() {

			if(wait_pause > 0)
				Utils.sleep(wait_pause);

			// Related mode takes priority over category, search and shuffle.
			if (relatedStickerSetID != null) {
				getRelated();
			} else {
				getStickers();
			}
		}

		/**
		 * Reads related sets in pages of 100; a short page ends the list. 230 related sets give
		 * pages of 100, 100 and 30, and the third sets isEndList.
		 */
		private void getRelated() {

			if (mRelatedStickersSetFor == null) {
				mRelatedStickersSetFor = DBHelper.getInstance().getStickerSetById(relatedStickerSetID);
			}

			if (mRelatedStickersSetFor != null) {

				RelatedStickers rel = DBHelper.getInstance().getRelated(mRelatedStickersSetFor, offset, 100);

				mTotalCount = rel.totalCount;
				list = rel.list;

				if (list.size() < 100) {
					isEndList = true;
				}

				offset += list.size();

				if (!list.isEmpty()) {
					progressUpdate();
				}

			}
		}

		/**
		 * The page limit grows as the list fills: 50 for an empty adapter, 150 under 100 rows, 250
		 * after that. The adapter count includes header and ad rows.
		 */
		private void getStickers() {

			int limit = 50;

			if(!mAdapter.isEmpty()) {
				if(mAdapter.getItemCount() < 100)
					limit = 150;
				else
					limit = 250;
			}

			list = DBHelper.getInstance().getStickers(offset, limit, mCategorySelected, mSearchText, isShuffle);

			ArrayList<StickerSet> pinnedSet = null;
			int pinnedCount = 0;

			// Only the first page reads the total, and only the unfiltered first page reads pinned
			// sets.
			if(offset == 0) {
				mTotalCount = DBHelper.getInstance().getStickersTotal(mCategorySelected, mSearchText);

				if(mCategorySelected == null && mSearchText == null) {
					pinnedSet = DBHelper.getInstance().getPinnedStickerSets();
				}
			}

			if(pinnedSet != null && !pinnedSet.isEmpty()) {

				// Each pinned set is inserted at index 0, so their order is reversed at the head
				// of the page: [p1, p2] becomes [p2, p1, ...].
				for (StickerSet set : pinnedSet) {
					set.isPinned = true;
					list.add(0, set);
				}

				pinnedCount = pinnedSet.size();
				pinnedSet.clear();
			}

			if(!list.isEmpty()) {
				progressUpdate();
			}

			// Tells the sync whether the unfiltered database is empty.
			boolean emptyDatabase = mTotalCount == 0 && mCategorySelected == null && mSearchText == null;

			//sync new sticker sets
			if(mSearchText == null && mCategorySelected == null && offset == 0) {

				// The sync runs only on the unfiltered first page. -1 flags an error. A positive
				// count rereads and shows the page if nothing was shown yet; otherwise it offers
				// the new sets through btnLoadNew.
				int syncStickers = new Firebase().sync().syncStickers(emptyDatabase);

				if(syncStickers == -1) {
					isError = true;
				}
				else if(syncStickers > 0) {
					if (list.isEmpty()) //list is empty then display loaded stickers
					{
						list = DBHelper.getInstance().getStickers(offset, limit, mCategorySelected, mSearchText, isShuffle);

						if (!list.isEmpty()) {
							progressUpdate();
							mTotalCount = DBHelper.getInstance().getStickersTotal(mCategorySelected, mSearchText);
						}
					} else {
						showNewSetsAvailable(syncStickers);
					}
				}
			}

			// The offset advances by the regular rows only: the pinned rows at the head of the
			// first page are not part of the regular query's paging.
			offset += list.size() - pinnedCount;

			// The end test also ignores pinned rows. A first page with limit 50 and 3 pinned: 53
			// rows give offset 50 and more pages, 23 rows give offset 20 and end the list.
			if(list.size() - pinnedCount < limit) {
				isEndList = true;
			}
		}


		/**
		 * Runs on the UI thread after the read, only while the fragment is still added. It clears
		 * isLoading and the spinners, then shows either an empty-state message or ads and cache
		 * sizing.
		 */
		@Override
		public void postExecute()
		{
			if(!isAdded()) {
				return;
			}

			isLoading = false;

			prgLoadingSets.setVisibility(View.GONE);
			prgLoadingMore.setVisibility(View.GONE);

			updateTotal();

			// The counter shows the first visible position plus one.
			int first = mLayoutManager.findFirstVisibleItemPosition() + 1;
			tvScrollPosition.setText(first+"/"+mTotalCount);

			if(mSwipeRefreshLayout.isRefreshing())
				mSwipeRefreshLayout.setRefreshing(false);

			if(mAdapter.isEmpty()) {

				// The empty message depends on the filter. A category offers tvSearchAll, a search
				// says nothing was found, and an unfiltered empty list also shows the database
				// error link to the app settings.
				if(mCategorySelected != null) {
					tvTextStatus.setText(R.string.text_category_is_empty);
					tvTextStatus.setVisibility(View.VISIBLE);
					tvSearchAll.setVisibility(View.VISIBLE);
				}
				else if(mSearchText != null) {
					tvTextStatus.setText(R.string.text_not_found);
					tvTextStatus.setVisibility(View.VISIBLE);
				}
				else {
					tvTextStatus.setText(R.string.text_stickerlist_is_empty);
					tvTextStatus.setVisibility(View.VISIBLE);
					tvDatabaseError.setVisibility(View.VISIBLE);
				}

				headerShuffle.setVisibility(View.GONE);

			} else {
				setNativeAdsItems();
				sizeImageCacheToVisibleRows();
			}

			if(isError && isRefreshByUser) {
				MyToast.toast(getActivity(), R.string.loading_data_error);
			}

		}

		/**
		 * Returns this so the pause can be chained before execute.
		 */
		public LoadStickers setWait(int time) {

			wait_pause = time;
			return this;
		}

	}

	/**
	 * Finds the views and builds the two fixed headers. It then reuses the retained adapter or
	 * creates one, attaches it and the layout manager, restores the related id and category, and
	 * starts the first load only when the adapter is empty. The announcement load and drawer
	 * listener come last.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		getActivity().setTitle(R.string.app_name);

		rcView = (RecyclerView) findViewById(R.id.lvStickerSets);

		View headerCategory = UIUtils.inflate(getContext(), R.layout.header_stickers_list);

		txtTitleHeader = (TextView) UIUtils.getView(headerCategory, R.id.txtHeader);
		tvSelectedCategoryHeader = (TextView) UIUtils.getView(headerCategory, R.id.tvSelectedCategory);
		layerCategoryHeader = UIUtils.getView(headerCategory, R.id.layerCategory);
		ImageButton imgClose = (ImageButton) UIUtils.getView(headerCategory, R.id.btnCloseCategory);

		rcView.setHasFixedSize(true);
		rcView.addOnScrollListener(onScrollListenerR);

		prgLoadingSets = (ProgressBar) findViewById(R.id.prgLoadingSets);
		btnLoadNew = (Button) findViewById(R.id.btnLoadNew);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		tvDatabaseError = (TextView) findViewById(R.id.tvDatabaseError);
		tvDatabaseError.setVisibility(View.GONE);

		txtTitleHeader.setText(R.string.text_loading_list);
		imgBtnScrollStickers = (ImageButton) findViewById(R.id.imgBtnScrollStickers);
		tvTextStatus = (TextView) findViewById(R.id.tvTextStatus);
		tvSearchAll = (TextView) findViewById(R.id.tvSearchAll);
		prgLoadingMore = (ProgressBar) findViewById(R.id.prgLoadingMore);
		tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);

		updateHeader();

		headerShuffle = UIUtils.inflate(getContext(), R.layout.header_top_and_shuf);
		View shufView = headerShuffle.findViewById(R.id.viewShuffleStickers);
		View trendView = headerShuffle.findViewById(R.id.viewTrendingStickers);
		tvBtnCancelShuffle = (TextView) headerShuffle.findViewById(R.id.tvBtnCancelShuffle);
		tvShuffleTitle = (TextView) headerShuffle.findViewById(R.id.tvShuffleTitle);
		tvBtnCancelShuffle.setVisibility(View.GONE);
		ivShuffleIcon = (ImageView) headerShuffle.findViewById(R.id.ivIconShuffle);

		// The top entry is hidden when the top list is turned off in settings.
		if(!Sets.getBoolean("top_enabled", true)) {
			trendView.setVisibility(View.GONE);
		}

		mSwipeRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.md_blue_700,
				R.color.md_blue_A400,
				R.color.md_blue_grey_500,
				R.color.md_blue_grey_100);

		//disable refresh if scrolled
		rcView.setOnTouchListener((v, paramMotionEvent) -> {

			// Swipe refresh is enabled only while the first row's top lies between 0 and the
			// list's top padding, so pulling down mid-list scrolls instead of refreshing.
			int firstPos = mLayoutManager.findFirstVisibleItemPosition();

			if(firstPos == 0) {

				int offsetPadding = rcView.getPaddingTop();
				if (rcView.getChildCount() == 0) {
					mSwipeRefreshLayout.setEnabled(true);
					return false;
				}
				else {
					int topCurrent = rcView.getChildAt(0).getTop();
					if (topCurrent >= 0 && topCurrent <= offsetPadding) {
						mSwipeRefreshLayout.setEnabled(true);
					} else {
						mSwipeRefreshLayout.setEnabled(false);
					}
				}
			}
			else if(mSwipeRefreshLayout.isEnabled()) {
				mSwipeRefreshLayout.setEnabled(false);
			}

			v.performClick();
			return false;
		});

		imgBtnScrollStickers.setVisibility(View.GONE);
		imgBtnScrollStickers.setRotation(180);

		if(UiHelper.isNight())
			UIUtils.setImageViewTint(imgBtnScrollStickers, R.drawable.icon_arrow_drop_down_circle_48, R.color.title_text);

		UIUtils.setBatchClickListener(onClickListener, btnLoadNew, tvSearchAll, tvDatabaseError, imgClose, shufView, tvBtnCancelShuffle, trendView, imgBtnScrollStickers);

		rcView.setHasFixedSize(true);
		tvScrollPosition.setText("");
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(1000);
		UIUtils.setBatchVisibility(View.GONE, tvSearchAll, tvScrollPosition, prgLoadingMore, prgLoadingSets, tvTextStatus, btnLoadNew);


		// A reused adapter keeps its rows and paging state. Its headers belonged to the old view,
		// so they are cleared and the flags that stop re-adding them are reset.
		if(mAdapter == null) {
			mAdapter = new AdapterStickerSets(getContext());
			offset = 0;
			isLoading = false;
			isEndList = false;
		}
		else {
			announceIsLoaded = false; //after on detach need reset
			trendingTagIsLoaded = false;
			mAdapter.clearHeader();
			updateTotal();
		}

		rcView.setAdapter(mAdapter);
		// Header order: category bar first, then the shuffle/top bar.
		mAdapter.addHeader(headerCategory);
		mAdapter.addHeader(headerShuffle);

		mLayoutManager = new LinearLayoutManager(getActivity());
		rcView.setLayoutManager(mLayoutManager);
		DefaultItemAnimator anim = new DefaultItemAnimator();
		rcView.setItemAnimator(anim);
		mAdapter.setOnItemClickListener(onItemClickListener);
		mAdapter.setViewToSnackbar(findViewById(R.id.content_main_layout));

		if(savedInstanceState != null) {

			// Related id and category are restored before the first load, which reads them.
			if(savedInstanceState.containsKey("related_for_id")) {
				relatedStickerSetID = savedInstanceState.getString("related_for_id");
			}
			if(savedInstanceState.containsKey("category")) {
				mCategorySelected = savedInstanceState.getString("category");
			}
		}

		if(mCategorySelected != null) {
			Category cat = DBHelper.getInstance().getCategoryByName(mCategorySelected);

			if(cat != null)
				tvSelectedCategoryHeader.setText(cat.getTitle());
			else
				tvSelectedCategoryHeader.setText(R.string.title_category_unlisted);
		}

		// A reused, non-empty adapter is shown as is, without reloading.
		if(mAdapter.isEmpty()) {
			new LoadStickers().load(); //start loading
		}

		if(savedInstanceState != null) {
			if(savedInstanceState.getString("search") != null) {
				mSearchText = savedInstanceState.getString("search");
			}
			// Only the key's presence matters, since it is written only when true.
			if (savedInstanceState.containsKey("isCategoriesDisabled"))
				isCategoriesDisabled = true;
		}

		if(isCategoriesDisabled) {
			createSearchToolbar(getActivity());
		}

		// Reapplies the highlight for a mode kept across recreation.
		if(isTrendingSets)
			setTrendingTitleSelected(true);
		else if(isShuffle)
			setShuffleTitleSelected(true);

		new AnnounceAlert().load();

		//set listener for slider menu
		if(getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).slider2.setOnDrawerItemClickListener(onDrawerCategoriesItemClickListener);
	}

	/**
	 * Ignored while a load is running; otherwise it clears the list and reloads from 0 as a user
	 * refresh, so sync errors are reported.
	 */
	private SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
	{

		@Override
		public void onRefresh() {
			if (isLoading) {
				mSwipeRefreshLayout.setRefreshing(false);
				return;
			}
			isLoading = true;
			mSwipeRefreshLayout.setRefreshing(true);

			mAdapter.clear();

			offset = 0;
			isEndList = false;

			Firebase.resetStickersTimeCheckManually(false);

			//execute load stickers, the same will be on start
			LoadStickers load = new LoadStickers();
			load.isRefreshByUser = true;
			load.load(); //start loading
		}
	};

	/**
	 * Created in onViewCreated; the scroll listener, state saving and other list code read it
	 * afterwards.
	 */
	private LinearLayoutManager mLayoutManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Both flags keep their header from being added twice to the same view.
	 */
	private boolean announceIsLoaded = false;
	private boolean trendingTagIsLoaded = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {

		// Item 101 opens the categories drawer; items 7771 to 7774 exist only in debug builds.
		if(!isCategoriesDisabled) {
			MenuItem menuItem = menu.add(0, 101, 0, R.string.menu_categories);
			menuItem.setIcon(UIUtils.getTintDrawable(getContext(), R.drawable.ic_list_white_24dp, R.color.title_text));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if(CommonUtils.isDebug()) {
			MenuItem itemDev = menu.add(0, 7771, 0, "Показать ID");
			itemDev.setCheckable(true);
			itemDev.setChecked(Sets.getBoolean("dev.show.id", false));

			menu.add(0, 7774, 0, "DEV: Clear table");
			menu.add(0, 7773, 0, "DEV: Clear custom");
			menu.add(0, 7772, 0, "Reset refresh");
		}

		super.onCreateOptionsMenu(menu, inf);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Toggles id display, saves it and applies it through the adapter's static flag.
			case 7771:
				item.setChecked(!item.isChecked());

				Sets.set("dev.show.id", item.isChecked());
				AdapterStickerSets.devShowID = item.isChecked();
				mAdapter.notifyDataSetChanged();
				break;
			case 7773:
				DBHelper.getInstance().clearCustomSets();
				MyToast.toast(getContext(), "Custom cleared");
				new SyncUserStorage().reset().syncData();
				break;
			// Empties the sticker table, then reloads from the first row, which on an unfiltered
			// list also runs the sync.
			case 7774:
				DBHelper.getInstance().clearAllStickers();
				offset = 0;
				isEndList = false;
				mAdapter.clear();

				prgLoadingSets.setVisibility(View.VISIBLE);
				new LoadStickers().execute();
				break;

			case 7772:
				Firebase.resetStickersTimeCheckManually(true);
				break;

			case 101: //categories drawer
				if(MainActivity.getInstance() != null)
					MainActivity.getInstance().openCategoriesDrawer();

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setRelated(String relatedStickerSetID) {
		this.relatedStickerSetID = relatedStickerSetID;
	}

	/**
	 * Cancels a running fade so the counter shows at full opacity.
	 */
	private void showScrollPosition() {
		if(tvScrollPosition.getAnimation() != null)
			tvScrollPosition.setAnimation(null);
		if(tvScrollPosition.getVisibility() != View.VISIBLE)
		tvScrollPosition.setVisibility(View.VISIBLE);
	}

	/**
	 * Posted so the rebind runs after layout, picking up changes made while away, such as those
	 * from updateStickersetInstalled.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(mAdapter != null && rcView != null) {
			rcView.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	long scroll_ts = 0;

	/**
	 * Below position 701 it scrolls at once. Further down, a call more than 800 ms after the last
	 * recorded one only records the time, and the next call within 800 ms scrolls. The hard scroll
	 * 300 ms later makes sure the list ends at position 0.
	 */
	private void scrollToTopAnimate() {
		if(mLayoutManager.findFirstVisibleItemPosition() > 700
			&& System.currentTimeMillis() - scroll_ts > 800) {
			scroll_ts = System.currentTimeMillis();
			return;
		}
		rcView.smoothScrollToPosition(0);
		rcView.postDelayed(() -> rcView.scrollToPosition(0 ), 300);
	}

	/**
	 * Releases the adapter and the static instance, and saves favourites when the
	 * favourite_stickers_changed setting is set.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mAdapter != null)
			mAdapter.onDestroy();
		instance = null;

		if(Sets.getBoolean("favourite_stickers_changed", false)) {
			new SyncUserStorage().syncSaveFavourites();
		}
	}
}
