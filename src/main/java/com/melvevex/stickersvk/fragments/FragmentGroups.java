/*
 * Lists the user's VK communities in a RecyclerView, fetching them from the VK API on a background
 * DataLoader and appending each batch on the UI thread. Depending on flags, it shows joined groups
 * with a search bar, only groups the user edits (tapping opens group dialogs), or editor groups
 * from which one is returned through a callback as a comment author. Loading starts only after
 * VKPermissionsHelper accepts the extra scopes; after that, the scroll listener requests further
 * pages and updates a position counter. offset, isListEnd, isLoading and mLoadGeneration are
 * shared by the search bar, the scroll listener and LoadGroups, and incrementing mLoadGeneration
 * makes loads already running discard their results.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterGroups;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.view.SearchBar;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGroups extends BaseFragment {

	private AdapterGroups mAdapter;
	private RecyclerView rvGroups;
	private TextView tvScrollPosition, tvTextStatus;
	private ProgressBar prgLoadingGroups, prgLoadingMore;
	private LinearLayoutManager mLayoutManager;

    private boolean isShowAdminGroups = false;
    private boolean isShowForSelectAdminGroup = false;
    private Callback onSelectGroup;
    private String admin_owner_group_id; // владелец комментария, для него ограничения не проверяются
    private int mTotalCount = 0;
	private String mSearchText;
	private String photo_size_tag;
    private Animation animationfadeOut;
	
	/**
	 * Sets both flags, so selection mode always uses the editor-group list; of this state, only
	 * isShowAdminGroups is written by onSaveInstanceState.
	 */
	public static FragmentGroups getInstanceForSelectAdminGroup(Callback onSelectGroup, String admin_owner_group_id) {
		FragmentGroups fragment = new FragmentGroups();
		fragment.isShowForSelectAdminGroup = true;
        fragment.isShowAdminGroups = true;
		fragment.onSelectGroup = onSelectGroup;
		fragment.admin_owner_group_id = admin_owner_group_id;
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only when true, and onViewCreated treats the key's presence alone as
		// true.
		if(isShowAdminGroups) outState.putBoolean("show_admin_groups", true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_groups, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Restores admin mode from saved state before anything that depends on it, such as the
		// title, header and search bar.
		if(savedInstanceState != null && savedInstanceState.containsKey("show_admin_groups")) {
			isShowAdminGroups = true;
		}
		
		if(!isShowAsDialog) {
			UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);
			AdHelper.showBanner(getView().findViewById(R.id.layerBanner));
			if(!isShowAdminGroups) getActivity().setTitle(R.string.section_groups);
			else getActivity().setTitle(R.string.section_group_messages);
		}
		
		// The same resource string is sent to the API as a requested field name and read back as
		// each group's photo key.
		photo_size_tag = getString(R.string.small_avatar_size);
		rvGroups = (RecyclerView) findViewById(R.id.rvGroups);
		mLayoutManager = new LinearLayoutManager(getActivity());
		rvGroups.setLayoutManager(mLayoutManager);
		mAdapter = new AdapterGroups(getActivity());
		mAdapter.setOnItemClickListener(onItemClickListener);
		rvGroups.setAdapter(mAdapter);
		rvGroups.addOnScrollListener(onScrollListenerR);
		
		if(!isShowAdminGroups) {
			mAdapter.header.setText(getString(R.string.text_groups_hint));
			
		} else {
        	if(isShowForSelectAdminGroup) {
        		mAdapter.header.setText("Выберите автора комментария");
        		
        	} else {
        		mAdapter.header.setText(getString(R.string.text_admin_groups_hint));
        	}
        	// Every admin-list variant, selection mode included, sets the adapter's group-messages
        	// label.
        	mAdapter.isShowGroupMessagesLabel = true;
        }
		
		prgLoadingGroups = (ProgressBar) findViewById(R.id.prgLoadingGroups);
		prgLoadingMore = (ProgressBar) findViewById(R.id.prgLoadingMoreGroups);
		tvTextStatus = (TextView) findViewById(R.id.tvTextStatus);

		tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);
		// Fades from 70% to 15% opacity over 1000 ms; it is started when scrolling becomes idle.
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(1000);
		tvScrollPosition.setText("");
		
		UIUtils.setBatchVisibility(View.GONE, prgLoadingGroups, prgLoadingMore, tvTextStatus);
		tvTextStatus.setOnClickListener(onClickListener);
		// Paging state lives on the fragment, so a recreated view resets it and starts again from
		// the first page.
		offset = 0; 
		isListEnd = false;

		// Only the plain list gets a search bar, so mSearchText stays null in admin modes and
		// LoadGroups always takes the groups.get branch there.
		if(!isShowAdminGroups) setSearchBar();

		// The first load is started by the permission helper's accepted callback, not directly
		// here.
		checkGroupPermissions(); // то же проверяет и проверит загр.групп
	}
	
	// search
	private void setSearchBar() {
		// Both search callbacks call resetList first, so any load still running is discarded. They
		// set isLoading before execute so the scroll listener cannot start a competing page.
		new SearchBar(getActivity()) {

			@Override
			public void onCloseSearch() {
				mSearchText = null;
				resetList();
				isLoading = true;
				new LoadGroups().execute();
			}

			@Override
			public void onSearch(String text) {
				mSearchText = text;
				resetList();
				isLoading = true;
				new LoadGroups().execute();
			}

			@Override
			public void onRealtimeSearch(String text) {
				// Empty text counts as closing the search, so each edit restarts loading either
				// the filtered list or the full list.
				if(text.isEmpty()) {
                    onCloseSearch();
				} else {
                    onSearch(text);
				}
			}
		};
	}
	
	/**
	 * Cancelling the permission request finishes the host activity, so this screen is never shown
	 * without the scopes.
	 */
	void checkGroupPermissions() {
		new VKPermissionsHelper(getActivity())
		 .setOnAcceptedCallback(new Callback() {
			
			@Override
			public void onCallback(Object result, int type) {
				new LoadGroups().execute();
			}
		})
		 .setOnCancelCallback(new Callback() {
			
			@Override
			public void onCallback(Object result, int type) {
				getActivity().finish();
			}
		})
		 .requestPermissions(getString(R.string.title_groups), 
				getString(R.string.text_request_permission_groups), 
				CommonUtils.ADDITIONAL_SCOPES);
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// A denied result calls checkGroupPermissions again, which asks once more until the user
		// accepts or cancels.
		if(request == Const.VK_ADD_PERMISSIONS) { // запрос разрешений VK
			if(result == Activity.RESULT_OK) new LoadGroups().execute();
			else {
				checkGroupPermissions();
			}
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Tapping the status text retries from the first page after clearing the adapter.
				case R.id.tvTextStatus:
					offset = 0; isListEnd = false;
					isLoading = true;
					tvTextStatus.setVisibility(View.GONE);
					prgLoadingGroups.setVisibility(View.VISIBLE);
					mAdapter.clear();
					new LoadGroups().execute();
					break;
			}
		}
	};
	
	/**
	 * Incrementing the generation makes every LoadGroups created earlier drop its results.
	 * isLoading is cleared here and set again by callers just before they start the new load.
	 */
	private void resetList() {
		mLoadGeneration++;
		isListEnd = false;
		isLoading = false;
		offset = 0;
		mAdapter.clear();
	}
	
	private void showScrollPosition() {
		// Clears any running fade-out first; otherwise the animation would go on dimming the
		// counter after it is shown.
		tvScrollPosition.clearAnimation();
		tvScrollPosition.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Takes effect only when called before onViewCreated, which reads the flag for the title,
	 * header, search bar and filter.
	 */
	public void setShowAdminGroups() {
		isShowAdminGroups = true;
	}
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            VKGroup item = mAdapter.getItem(position);
            // A plain tap opens the community's wall, using VK's convention that a community owner
            // id is the negated group id.
            if(!isShowAdminGroups) {
                // просто перейдём в группу
                ActivityWallView.startProfileActivity(getContext(), "-" + item.id);

            } else { // группы для отправки сообщ.
                if(isShowForSelectAdminGroup) { // группы для оставления комментария в обс

                    // The comment's owner group skips the checks. Any other group is refused if it
                    // has fewer than 25 members or closed_type is 2, and when both apply the
                    // member-count reason is shown. Example: 10 members, closed_type 0 gives the
                    // member message; the owner group with 3 members is accepted.
                    if(!item.id.equals(admin_owner_group_id)
                            && (item.followers_count < 25 || item.closed_type == 2)) {
                        String reason = "";
                        reason += item.followers_count < 25 ? "В группе недостаточно участников" : "Частное сообщество не может отправлять комментарии";
                        MyToast.toastL(getContext(), "❗️Невозможно отправить комментарий от имени группы.\n" + reason);
                    } else {
                        // The chosen VKGroup is passed with type 1, and the dialog is then
                        // dismissed whether or not a callback was set.
                        if(onSelectGroup != null) onSelectGroup.onCallback(item, 1);
                        dismiss();
                    }
                    return;
                }

                // can_message is requested only in admin mode, which is the only path that reaches
                // this check.
                if(item.can_message) {
                    showAdminGroupDialog(item.id);
                } else {
                    MyToast.toast(getContext(), "Сообщения сообщества выключены.\nДоступ запрещён");

                }
            }
        }
    };
	
	private void showAdminGroupDialog(String owner_id) {
		ActivityFragment.showAdminGroupDialogs(getActivity(), owner_id);
	}


	/**
	 * generation is captured when the loader is constructed on the UI thread, and both
	 * doInBackground and postExecute compare it against the current mLoadGeneration.
	 */
	private class LoadGroups extends DataLoader {
		private ArrayList<VKGroup> list;
		// Loads started before the last resetList are discarded.
		private final int generation = mLoadGeneration;

		@Override
		public void preExecute() {
			// A full-screen spinner is shown for the first page and a bottom spinner for later
			// pages.
			isLoading = true;
			tvTextStatus.setVisibility(View.GONE);
			if(mAdapter.isEmpty()) {
				prgLoadingGroups.setVisibility(View.VISIBLE);
			} else {
				prgLoadingMore.setVisibility(View.VISIBLE);
			}
		}

        /**
         * Each search.getHints item names its kind in "type" and nests the community under a key
         * with that same name. Only public, group and event hints are kept, in their original
         * order.
         */
        private ArrayList<String> getSearchGroupIds(JSONArray array) throws JSONException{
            ArrayList<String> ids = new ArrayList<>(array.length());
            List<String> types = Arrays.asList("public", "group", "event");
            for(int i = 0; i < array.length(); i++) {
                String type = array.getJSONObject(i).getString("type");
                if(types.contains(type)) {
                    ids.add(array.getJSONObject(i).getJSONObject(type).getString("id"));
                }
            }
            return ids;
        }

		@Override
		public void doInBackground() {

			VkApi api = new VkApi();
			try {
                JSONArray jarr;

                // Search makes two calls: hints (up to 200), then groups.getById on the joined ids
                // to get member counts and photos. The result is complete, so the list is marked
                // ended and offset is left unchanged.
                if(mSearchText != null) {

                    api.api_p("search.getHints", "q=" + mSearchText,
                                                 "limit=200",
                                                 "search_global=0",
                                                 "filters=publics,groups,events");

                    if(!api.hasError()) {
                        JSONArray items = api.getJsonResponse().getJSONArray("items");
                        String ids = TextUtils.join(",", getSearchGroupIds(items));
                        // Clears the VkApi instance so its state from the hints call is reset
                        // before it is reused.
                        api.clear();
                        api.api_p("groups.getById", "fields=members_count," + photo_size_tag, "group_ids=" + ids);

                    } else return;

                    if(api.hasError()) return;

                    jarr = api.getResponseArray();
                    // Checked before writing shared fields, so a superseded search cannot
                    // overwrite mTotalCount or isListEnd.
                    if(generation != mLoadGeneration) return;
                    mTotalCount = jarr.length();
                    isListEnd = true;
                } else {
                    // Page size grows as the list fills: 25 for the first page, 50 while fewer
                    // than 75 items are held, then 150. Example: 25 loaded, then 75 after the next
                    // page, then pages of 150.
                    int count;
                    if (mAdapter.isEmpty()) {
                        count = 25;
                    } else if (mAdapter.getListCount() < 75) {
                        count = 50;
                    } else {
                        count = 150;
                    }

                    String fields = "fields=" + photo_size_tag + ",members_count,is_closed";

                    ArrayList<String> params = VkApi.paramsAsList("extended=1", "count=" + count, "offset=" + offset);
                    // Editor-only filtering and the can_message field are added only in admin
                    // mode.
                    if(isShowAdminGroups) {
                        params.add("filter=editor");
                        fields += ",can_message";
                    }
                    params.add(fields);
                    api.api("groups.get", params);
                    if (!api.hasError()) {
                        if(generation != mLoadGeneration) return;
                        mTotalCount = api.getResponseInt("count");
                        jarr = api.getJsonResponse().getJSONArray("items");
                        // A short page marks the end. Example: asking for 50 and receiving 30 sets
                        // isListEnd and advances offset by 30.
                        if(jarr.length() < count) isListEnd = true;
                        offset += jarr.length();

                    } else return;
                }

                // list is assigned only after a successful response, so an API error leaves it
                // null and postExecute reports the failure.
                list = new ArrayList<>(jarr.length());

				for(int i = 0; i < jarr.length(); i++) {
					JSONObject item = jarr.getJSONObject(i);
					VKGroup g = new VKGroup();
					// id and name are required, and a missing one throws into the catch below. The
					// other fields fall back to 0, an empty string or false.
					g.id = item.getString("id");
					g.name = item.getString("name");
					g.followers_count = item.optInt("members_count");
					g.photo = item.optString(photo_size_tag);
					g.can_message = item.optInt("can_message") == 1;
					g.closed_type = item.optInt("is_closed", 0);
					list.add(g);
					// Each group's photo and name are also stored under its negated id through
					// VkUtils.
					VkUtils.setPhotoUrl("-" + g.id, VKParse.getPhoto(item, null));
					VkUtils.setGroupName("-" + g.id, g.name);
				}
                
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		@Override
		public void postExecute() {
			// A stale load returns without touching isLoading or the spinners, because the newer
			// load now owns them.
			if(generation != mLoadGeneration) return;
			if(list != null) {
				mAdapter.getList().addAll(list);
				mAdapter.notifyDataSetChanged();
				
			} else {
				// Checks for an attached activity first, because the branches below use resources
				// and context.
				if(!hasActivity()) return;
				// With an empty list, search shows "not found", and a normal load shows an error
				// with a no-connection hint when offline. A failure on later pages only toasts,
				// keeping the items already shown.
				if(mAdapter.isEmpty()) {
					if(mSearchText != null) {
						tvTextStatus.setText(R.string.text_not_found);
						tvTextStatus.setVisibility(View.VISIBLE);
					} else {
						String text = getString(R.string.loading_data_error);
						if(!NetUtils.isConnected(getContext()))
							text += '\n' + getString(R.string.toast_no_internet_connection);
						tvTextStatus.setText(text);
						tvTextStatus.setVisibility(View.VISIBLE);
					}
				} else {
					MyToast.toast(getActivity(), R.string.loading_data_error);
				}
			}
			
			isLoading = false;
			if(mAdapter.isEmpty()) {
				tvScrollPosition.setText("");
			} else tvScrollPosition.setText(mLayoutManager.findFirstVisibleItemPosition() + "/" + mTotalCount);
			UIUtils.setBatchVisibility(View.GONE, prgLoadingGroups, prgLoadingMore);
		}
	}
	
	// autoload
	int offset = 0;
	boolean isListEnd = false;
	boolean isLoading = false;
	/**
	 * volatile because doInBackground reads it off the UI thread while resetList increments it on
	 * the UI thread.
	 */
	volatile int mLoadGeneration = 0;

	// не загружаем и не показываем изображения пока скроллин быстро
	boolean isHolded = false;
	/**
	 * posting allows only one delayed image-resume runnable to be pending at a time.
	 */
	boolean posting = false;
	
	RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy) {
			// Throttles counter updates to one delayed update per 300 ms while scrolling.
			if(isPosRefreshing) return;
			isPosRefreshing = true;
			rv.postDelayed(new Runnable() {
				public void run() {

					if(tvScrollPosition.getVisibility() == View.VISIBLE) {
						// Shows the first visible position minus one, clamped to at least 1, or
						// the item count once the visible rows reach the last item. Example: first
						// 5, 10 children, 40 items: 10+4 < 39, so it shows 4; first 31: 10+30 >=
						// 39, so it shows 40.
						int pos = mLayoutManager.findFirstVisibleItemPosition() - 1;
						pos = (mLayoutManager.getChildCount() + pos >=  mLayoutManager.getItemCount()-1) ?
								     mLayoutManager.getItemCount() : Math.max(1, pos); // если 0, показываем 1
						tvScrollPosition.setText(pos + "/" + mTotalCount);
					}
					isPosRefreshing = false;
				}
			}, 300);
		}

		@Override
		public void onScrollStateChanged(RecyclerView rv, int state) {
			// Settling is ignored here; only the start of a drag and the return to idle update the
			// counter or check for more pages.
			if(state == RecyclerView.SCROLL_STATE_DRAGGING || 
					state == RecyclerView.SCROLL_STATE_IDLE) {

				// отобр. 1 из {lastVisiblePos}
				if(state == RecyclerView.SCROLL_STATE_DRAGGING) {
					tvScrollPosition.clearAnimation();
					// On drag start, the counter shows the last visible position, unless a
					// throttled update is already pending and will set the text.
					if(tvScrollPosition.getVisibility() != View.VISIBLE) {
						int lastVisiblePos = mLayoutManager.findLastVisibleItemPosition();
						if(!isPosRefreshing) {
							tvScrollPosition.setText(lastVisiblePos + "/" + mTotalCount);
						} showScrollPosition();
					}
				} else {
					tvScrollPosition.setVisibility(View.GONE);
					tvScrollPosition.startAnimation(animationfadeOut);
				}

				if(!isLoading && !isListEnd) {
					int threshold = 1;
					int countItem = mLayoutManager.getChildCount();
					int totalItem = mLayoutManager.getItemCount();
					int firstVis = mLayoutManager.findFirstVisibleItemPosition();

					// Requests the next page when more than one row is visible and the visible
					// range reaches the end. Example: 10 children, first visible 30, 40 items
					// gives 40 >= 40, so it loads.
					if(countItem > threshold && countItem + firstVis >= totalItem) {
						isLoading = true;
						new LoadGroups().execute();
					}
				}
			}
			
			// Image downloads pause while dragging. After another state, they resume 150 ms later
			// and rebind rows, but only if no new drag has started (isHolded) in the meantime.
			if(state == RecyclerView.SCROLL_STATE_DRAGGING) {
				isHolded = true;
				mAdapter.imageCache.ignoreDownload = true;
			} else {
				isHolded = false;
				if(posting) return;
				posting = true;
				
				rvGroups.postDelayed(new Runnable() {
					public void run() {
						posting = false;
						if(isHolded) return;
						mAdapter.imageCache.ignoreDownload = false;
						mAdapter.notifyDataSetChanged();
					}
				}, 150);
				isHolded = false;
			}
		}
	};

	/**
	 * isPosRefreshing stays true from a scroll event until its delayed counter update has run.
	 */
	boolean isPosRefreshing = false;

    @Override
    public void onDestroy() {
        // mAdapter is null if the view was never created.
        if(mAdapter != null) mAdapter.onDestroy();
        super.onDestroy();
    }

}
