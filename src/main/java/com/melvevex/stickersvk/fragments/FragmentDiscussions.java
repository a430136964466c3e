/*
 * Lists a group's discussion topics in a RecyclerView that loads pages from the board.getTopics
 * API method. LoadTopics is started once from onViewCreated and again by the scroll listener
 * whenever scrolling stops or starts at the list end. It moves offset, isListEnd and mTotalCount
 * forward in doInBackground, and postExecute appends the parsed topics to the adapter. While the
 * list is dragged, the listener shows a position counter and sets the adapter's image cache to
 * ignore downloads. Tapping a topic puts it in StaticStorage and opens ActivityFragment with the
 * topic-comments type and the storage id.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.adapters.AdapterTopics;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.VKTopic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentDiscussions extends BaseFragment {
	RecyclerView recyclerView;
	AdapterTopics mAdapter;	
	ProgressBar prgLoading, prgLoadingMore;
	TextView tvTextStatus;
	
	TextView tvScrollPosition;
	Animation animationfadeOut;
	
	/**
	 * Total topic count from the response's "count" field, used as the denominator of the position
	 * counter.
	 */
	int mTotalCount = 0;
	/**
	 * isHolded is true while a drag is in progress; posting keeps at most one delayed
	 * image-download re-enable pending.
	 */
	boolean isHolded = false, posting = false;
	
	//индикация текущей позиции в списке
	boolean isPosRefreshing = false;
	
	
	LinearLayoutManager mLayoutManager;
	
	RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
			// Throttles counter updates to one pending runnable per 300 ms, however many
			// onScrolled events arrive.
			if (!isPosRefreshing) {
				isPosRefreshing = true;
				recyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (tvScrollPosition.getVisibility() == View.VISIBLE) {
							int first = mLayoutManager.findFirstVisibleItemPosition();
							// Position is 1-based for display: with first visible item 0 the
							// counter shows 1.
							int pos = Math.max(1, first);
							
							//если дошли до конца списка, отобразить крайнее значение
							int end = (mLayoutManager.getChildCount() + 
									first >= mLayoutManager.getItemCount())?mLayoutManager.getItemCount():pos;
							
							tvScrollPosition.setText(end+"/"+Utils.splitThousands(mTotalCount));
						}
						isPosRefreshing = false;
					}
				}, 300);
			}
		}
		
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			//loading
			if (newState == RecyclerView.SCROLL_STATE_IDLE || 
					newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
					showScrollPosition();
				else {
					tvScrollPosition.setVisibility(View.GONE);
					// The counter is set to GONE and then given a fade animation from 0.7 to 0.15
					// alpha.
					tvScrollPosition.startAnimation(animationfadeOut);
				}
				
				//check if end of list reached
				if (!isLoading && !isListEnd) {
					int visibleItemCount = mLayoutManager.getChildCount();
					int listSize = mLayoutManager.getItemCount();
					int firstVisibleItem = mLayoutManager
							.findFirstVisibleItemPosition();

					// Example: 5 visible children with first visible 45 in a 50-item list gives 50
					// >= 50, so the next page is requested.
					boolean loadMore = visibleItemCount > 1
							&& visibleItemCount + firstVisibleItem >= listSize;
					if (loadMore) {
						// Set here as well as in preExecute so a second scroll event cannot start
						// a duplicate request first.
						isLoading = true;
						new LoadTopics().execute();
					}
				}												
			}
			
			//не загружать картинки, пока список тянут пальцем
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				// Image downloads stay off for the whole drag.
				isHolded = true;
				mAdapter.imageCache.ignoreDownload = true;
			} else {
				isHolded = false;
				if (!posting) {
					posting = true;
					// Downloads resume 150 ms after the drag ends, unless a new drag has begun by
					// then, in which case isHolded keeps them off.
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							posting = false;
							if (isHolded) return;
							mAdapter.imageCache.ignoreDownload = false;
						}
					}, 150);
					isHolded = false;
				}
			}
		}
	};
	
	public static FragmentDiscussions newInstane(String owner_id) {
		FragmentDiscussions fr = new FragmentDiscussions();
		// The id is converted with getAbsGroupId before storage; onItemClick later prefixes it
		// with a minus sign.
		fr.owner_id = VKParse.getAbsGroupId(owner_id);
		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discussions, container, false);
	}
	
	/**
	 * Kept in a field, not in fragment arguments, so onSaveInstanceState saves it and
	 * onViewCreated restores it when it is null.
	 */
	private String owner_id;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("owner_id", owner_id);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		if (mAdapter != null)
			mAdapter.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIUtils.setToolbarWithBackArrow((AppCompatActivity)getActivity(), R.id.toolbar);
		getActivity().setTitle(R.string.title_discussions);
		
		if (owner_id == null && savedInstanceState != null) 
			owner_id = savedInstanceState.getString("owner_id"); 
		
		recyclerView = (RecyclerView)getView(R.id.rvDiscussions);
		prgLoading = (ProgressBar)getView(R.id.prgLoadingDiscuss);
		prgLoadingMore = (ProgressBar)getView(R.id.prgLoadingMoreDiscuss);
		tvTextStatus = (TextView)getView(R.id.tvTextStatus);
		tvScrollPosition = (TextView)getView(R.id.tvScrollPosition);
		
		animationfadeOut =  new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(1000);
		
		tvScrollPosition.setText("");
		
		mLayoutManager = new LinearLayoutManager(getContext());
		
		mAdapter = new AdapterTopics(getContext());
		recyclerView.setAdapter(mAdapter);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setHasFixedSize(true);
		
		recyclerView.addOnScrollListener(onScrollListenerR);
		
		mAdapter.setOnItemClickListener(new Callback() {
			@Override
			public void onCallback(Object param, int pos) {
				VKTopic t = mAdapter.getItem(pos);	
				t.owner_id =  "-"+owner_id; //id группы со знаком минус
				// Only the returned storage key goes into the Intent; the receiving screen gets
				// the topic from StaticStorage.
				String storageId = StaticStorage.put(t);
				Intent i = new Intent(getContext(), ActivityFragment.class)
						.putExtra("type", ActivityFragment.FragmentType.TOPIC_COMMENTS)
						.putExtra("storage_id", storageId);
				startActivity(i);
			}
		});
		
		// Together with the loading text, this stays visible until postExecute hides both progress
		// bars and the status text.
		prgLoadingMore.setVisibility(View.VISIBLE);
		tvTextStatus.setText(R.string.title_loading);
		
		new LoadTopics().execute();
	}
	
	private int offset = 0;
	private boolean isLoading = false;
	private boolean isListEnd = false;
	
	private class LoadTopics extends DataLoader {
		ArrayList<VKTopic> list;

		@Override
		public void preExecute() {
			isLoading = true;
			if (mAdapter.isEmpty()) {
				prgLoading.setVisibility(View.VISIBLE);
			} else {
				prgLoadingMore.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void doInBackground() {
			VkApi api = new VkApi();
			// The first page asks for 10 topics and later pages for 50.
			int count = mAdapter.isEmpty() ? 10 : 50;
			String params[] = { "group_id=" + owner_id, "order=1",
					"count=" + count, "offset=" + offset,
					"extended=1", "preview=3", "preview_length=0"};
			
			api.api_p("board.getTopics", params);
			// On an API error list stays null, and postExecute reports the error.
			if (api.hasError())
				return;
			try {
				mTotalCount = api.getResponseInt("count");
				JSONArray j = api.getArrayFromResponse("items");
				// A short page marks the end: asking for 50 and getting 37 sets isListEnd and
				// moves offset forward by 37.
				if (j.length() < count)
					isListEnd = true;
				offset += j.length();
				list = new ArrayList<VKTopic>(j.length());
				for (int i = 0; i < j.length(); i++) {
					VKTopic t = VKParse.parseVKTopic(j.getJSONObject(i));
					list.add(t);
				}
				
				VKParse.parseProfilesAndGroupsInfo(api.getJsonResponse());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void postExecute() {
			UIUtils.setBatchVisibility(View.GONE, prgLoading, prgLoadingMore, tvTextStatus);	
			isLoading = false;
			// When the first page arrives empty, "Список пуст" is shown instead of a blank list.
			if (list != null) {
				mAdapter.getList().addAll(list);
				mAdapter.notifyDataSetChanged();
				if (mAdapter.isEmpty()) {
					tvTextStatus.setText("Список пуст");
					tvTextStatus.setVisibility(View.VISIBLE);
				}
			} else {
				// With nothing on screen the error goes in the status text; with topics already
				// shown only a toast appears, and the list is kept.
				if (mAdapter.isEmpty()) {
					tvTextStatus.setText(R.string.loading_data_error);
					tvTextStatus.setVisibility(View.VISIBLE);
				} else
					MyToast.toast(getContext(), R.string.loading_data_error, true);
			}
		}
	}
	
	
	private void showScrollPosition() {
		// Clears any running fade animation so the counter shows at full state while dragging.
		if (tvScrollPosition.getAnimation() != null)
			tvScrollPosition.setAnimation(null);
		if (tvScrollPosition.getVisibility() != View.VISIBLE)
			tvScrollPosition.setVisibility(View.VISIBLE);
	}
	
}
