/*
 * Shows a news feed that loads pages of posts with the newsfeed.get call and appends them at the
 * bottom as the user scrolls. Posts newer than the last one seen are kept in a separate unread
 * list. LoadFeed runs each request off the UI thread and applies the result in postExecute. The
 * first load to finish starts AutoRefreshTask, which every 25 seconds schedules a LoadFeed in
 * new-posts mode. The shared flags and the nextFrom and last_get_ts fields coordinate paging,
 * polling, pull-to-refresh and the new-posts banner, which moves unread posts to the top when
 * tapped.
 */
package com.melvevex.stickersvk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterNewsFeed;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is retained (setRetainInstance in onCreateView), so the adapter, the unread list
 * and the poller survive view recreation, while view references are bound again in onViewCreated.
 */
public class FragmentFeed extends BaseFragment {



    private RecyclerView rvNewsFeed;
    private AdapterNewsFeed mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView tvFeedStatus;
    private ProgressBar prgLoading, prgLoadMore;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The running poller. It is null until the first LoadFeed finishes, and stopAutoRefresh sets
     * it back to null.
     */
    private AutoRefreshTask mRefreshTaskInstance;
    /**
     * Posts fetched by auto-refresh but not yet shown. Each newer batch is inserted at the front,
     * so the list stays newest-first.
     */
    private ArrayList<News> mUnreadNewsList = new ArrayList<>();
    private View layoutAddNewPosts;
    private TextView tvAddCount, tvNewPostsCountTitle;


    /**
     * is_loading prevents overlapping loads. is_loading_new marks the running load as an
     * auto-refresh, which the scroll listener may override with a paging load. list_is_end stops
     * paging once a page comes back without a cursor or without items.
     */
    private boolean is_loading = false, list_is_end = false, is_loading_new = false;



    /**
     * Paging cursor sent as start_from; empty means the first page.
     */
    private String nextFrom = "";
    /**
     * One second past the date of the newest parsed post, used as start_time for auto-refresh; 0
     * after a reset.
     */
    private long last_get_ts = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getActivity().setTitle(R.string.title_newsfeed);
        return inflater.inflate(R.layout.fragment_newsfeed, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cursor and timestamp are saved with the scroll index, so paging continues from the
        // same place after restore.
        outState.putInt("index", mLayoutManager.findFirstVisibleItemPosition());
        outState.putString("nextFrom", nextFrom);
        outState.putLong("last_get_ts", last_get_ts);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        rvNewsFeed = (RecyclerView) findViewById(R.id.rvNewsFeed);
        tvFeedStatus = (TextView) findViewById(R.id.tvFeedStatus);
        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        layoutAddNewPosts = findViewById(R.id.layoutAddNewPosts);
        tvAddCount = (TextView) findViewById(R.id.tvAddCount);
        tvNewPostsCountTitle = (TextView) findViewById(R.id.tvNewPostsCountTitle);
        prgLoadMore = (ProgressBar) findViewById(R.id.prgLoadMore);


        // A retained instance still holds its loaded posts, so the adapter is reattached and the
        // loading indicators are hidden instead of starting over.
        if (mAdapter != null) {
            rvNewsFeed.setAdapter(mAdapter);

            prgLoading.setVisibility(View.GONE);
            tvFeedStatus.setVisibility(View.GONE);
        } else {
            mAdapter = new AdapterNewsFeed(getContext());
            rvNewsFeed.setAdapter(mAdapter);
        }


        // The RecyclerView is a fresh view each time, so it needs a new layout manager. Clearing
        // the listeners first stops the scroll listener from being attached twice.
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvNewsFeed.setLayoutManager(mLayoutManager);

        rvNewsFeed.clearOnScrollListeners();
        rvNewsFeed.addOnScrollListener(onScrollListenerR);


        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("index");
            // Saved values are applied only when the list was scrolled past the first row; at
            // index 0 the cursor and timestamp keep their current values.
            if (index > 0) {
                rvNewsFeed.scrollToPosition(index);
                tvFeedStatus.setVisibility(View.GONE);
                prgLoading.setVisibility(View.GONE);

                nextFrom = savedInstanceState.getString("nextFrom");
                last_get_ts = savedInstanceState.getLong("last_get_ts");
            }
        } else {
            // With no saved state, the adapter is emptied and the cursor and timestamp are reset,
            // so the next LoadFeed requests the top of the feed.
            mAdapter.clear();
            nextFrom = "";
            last_get_ts = 0;
            prgLoading.setVisibility(View.VISIBLE);
            tvFeedStatus.setVisibility(View.VISIBLE);
        }

        swipeRefresh.setOnRefreshListener(onRefreshListener);


            // If auto-refresh gathered posts before the view was recreated, the banner is shown
            // again with their count.
            if(mUnreadNewsList.isEmpty())
                layoutAddNewPosts.setVisibility(View.GONE);
            else updateNewPostsCount();


        tvFeedStatus.setText(R.string.text_status_loading);
        layoutAddNewPosts.setOnClickListener(onClickListener);
        prgLoadMore.setVisibility(View.GONE);

        // Loading waits for wall permission. The first load is skipped when the retained adapter
        // already has items; without permission, accepting the request starts the load.
        if (VkApi.hasPermisson("wall")) {
            if(mAdapter.getItemCount()==0)
                new LoadFeed().execute();
            AdHelper.showBanner(getView().findViewById(R.id.layerBanner));

            boolean rand = new Random().nextBoolean();

        } else requestWallPermission();

    }

    private void requestWallPermission() {

        // The list always holds at least the two added scopes, so toArray returns a new array
        // sized to the list.
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(CommonUtils.ADDITIONAL_SCOPES));
        permissions.add("market");
        permissions.add("video");

        // The helper is tied to the activity's result handling. Accepting starts the first load;
        // declining shows a toast and closes the activity.
        new VKPermissionsHelper(getActivity())
                .assignToOnResult((ActivityExtended) getActivity())
                .setOnAcceptedCallback(new Callback() {
                    @Override
                    public void onCallback(Object data, int code) {
                        new LoadFeed().execute();
                    }
                })
                .setOnCancelCallback(new Callback() {
                    @Override
                    public void onCallback(Object data, int code) {
                        MyToast.toastL(getContext(), "Permission for access to Wall are denied");
                        getActivity().finish();
                    }
                })
                .requestPermissions(
                        getString(R.string.title_view_wall),
                        getString(R.string.info_required_wall_access),
                        permissions.toArray(new String[1])
                );
    }



    /**
     * The poller's thread exits once it next wakes and sees stop. Clearing the field lets the next
     * finished load create a new poller.
     */
    private void stopAutoRefresh() {
        if (mRefreshTaskInstance != null) {
            mRefreshTaskInstance.stop = true;
            mRefreshTaskInstance = null;
        }
    }
    /**
     * One newsfeed request: doInBackground fetches and parses posts into list, and postExecute
     * updates the UI. list stays null if the request fails or the items cannot be read.
     */
    private class LoadFeed extends DataLoader {

        /**
         * Set only by AutoRefreshTask. It asks for a time window of new posts instead of the next
         * page.
         */
        boolean is_get_new_posts = false;

        ArrayList<News> list;

        @Override
        public void doInBackground() {
            VkApi api = new VkApi(getContext());


            int count;

            // Page size grows with what is already shown. For example, 0 items requests 10, 30
            // requests 20, 120 requests 50 and 250 requests 100.
            if (mAdapter.getItemCount() == 0)
                count = 10;
            else if (mAdapter.getItemCount() < 50)
                count = 20;
            else if (mAdapter.getItemCount() >= 200)
                count = 100;
            else
                count = 50;


            ArrayList<String> params = VkApi.paramsAsList(
                    "filters=post",
                    "fields=photo_100",
                    "count=" + count
            );

            // A new-posts request covers the span from last_get_ts to the server's current time; a
            // paging request continues from nextFrom.
            if (is_get_new_posts) {
                params.add("start_time=" + last_get_ts);
                params.add("end_time="+api.getServerTime());
            }
            else
                params.add("start_from=" + nextFrom);



            api.api("newsfeed.get", params);
            // On an API error list stays null, which postExecute reports as a loading error.
            if (api.hasError()) return;

            try {
                // Only paging requests move the cursor, so an auto-refresh never shifts where the
                // next "load more" continues from. A page without next_from is the last one.
                if(!is_get_new_posts) {
                    nextFrom = api.getJsonResponse().optString("next_from");
                    list_is_end = nextFrom.isEmpty();
                }

                JSONArray items = api.getArrayFromResponse("items");


                list = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject post = items.getJSONObject(i);

                    // Posts the parser rejects with null are skipped and do not move last_get_ts.
                    News news = VKParse.parseFeedPost(post, true);
                    if (news != null){
                        // remember the newest post time for the next auto-refresh request
                        long feed_ts = post.getLong("date");
                        // Adding 1 starts the next window after the newest post; for example, a
                        // post dated 1000 sets last_get_ts to 1001, so that post is not fetched
                        // again.
                        if(feed_ts>=last_get_ts)
                            last_get_ts = feed_ts+1;

                        list.add(news);
                    }
                }

                VKParse.parseProfilesAndGroupsInfo(api.getJsonResponse());

                // An empty page also ends paging, even if a cursor came back. An empty
                // auto-refresh result leaves list_is_end unchanged.
                if (!is_get_new_posts && items.length() == 0)
                    list_is_end = true;

            } catch (Exception e) {
                // If parsing throws partway through, list keeps the posts parsed so far.
                MyLog.log(e);
            }


        }

        @Override
        public void postExecute() {
            // The flags and indicators are reset before the activity check, so a load that
            // finishes after the activity is gone still clears is_loading.
            prgLoading.setVisibility(View.GONE);
            prgLoadMore.setVisibility(View.GONE);
            is_loading_new = false;

            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            if (!hasActivity()) {
                is_loading = false;
                return;
            }

            if (list != null && !list.isEmpty()) {

                // Paged results are appended at the bottom after freeing image cache memory.
                // Native ads are then requested for rows below the visible area.
                if (!is_get_new_posts) {
                    mAdapter.imageCache.freeMem();
                    mAdapter.list.addAll(list);
                    mAdapter.notifyDataSetChanged();

                    setNativeAdsItems();

                } else {

                    // Each batch is newer than the unread posts already held, so it goes in front.
                    // The posts stay hidden until the banner is tapped.
                    mUnreadNewsList.addAll(0, list);

                    updateNewPostsCount();


                    // The slide-in animation plays only when the banner appears; later batches
                    // only update its count.
                    if (layoutAddNewPosts.getVisibility() == View.GONE) {
                        layoutAddNewPosts.setVisibility(View.VISIBLE);


                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_from_up_to_down);
                        layoutAddNewPosts.startAnimation(anim);
                    }


                }

                tvFeedStatus.setVisibility(View.GONE);
            } else if (list == null && mAdapter.list.isEmpty()) {

                // The load failed and nothing is shown, so the error replaces the status text.
                tvFeedStatus.setVisibility(View.VISIBLE);
                tvFeedStatus.setText(R.string.loading_data_error);
            } else if (list == null) {

                // The load failed but posts are already shown, so only a toast appears.
                MyToast.toast(getContext(), R.string.loading_data_error);
            } else if (list != null && mAdapter.list.isEmpty()) {

                // The load succeeded but no posts exist, so the empty-feed text is shown.
                tvFeedStatus.setVisibility(View.VISIBLE);
                tvFeedStatus.setText("Новостей пока нет");
            }

            // The poller starts after the first completed load, whether that load succeeded or
            // failed.
            if (mRefreshTaskInstance == null) {
                mRefreshTaskInstance = new AutoRefreshTask();
                new Thread(mRefreshTaskInstance).start();
            }

            is_loading = false;
        }
    }

    /**
     * Moves every unread post to the top of the adapter, scrolls to it and slides the banner away.
     * Does nothing when no posts are waiting.
     */
    void addUpdateItems() {
        if (mUnreadNewsList.size() > 0) {

            mAdapter.list.addAll(0, mUnreadNewsList);
            mAdapter.notifyDataSetChanged();
            mUnreadNewsList.clear();

            // The scroll is posted, so it runs after the adapter change has been applied.
            rvNewsFeed.post(new Runnable() {
                @Override
                public void run() {
                    rvNewsFeed.scrollToPosition(0);
                }
            });

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_from_down_to_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The banner is hidden only at the end of the animation. Once it is GONE, the
                    // next batch plays the slide-in again.
                    layoutAddNewPosts.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layoutAddNewPosts.startAnimation(animation);

        }
    }

    // Polls for new posts every 25 seconds while the fragment is alive
    class AutoRefreshTask implements Runnable {
        /**
         * Written on the UI thread by stopAutoRefresh and read by the polling thread after each
         * sleep.
         */
        public boolean stop = false;

        @Override
        public void run() {
            while (true) {
                MyLog.log("feed. sleep 25 sec");
                // stop is checked only after waking, so a stopped poller can linger for up to 25
                // seconds.
                Utils.sleep(25000);

                if (stop) return;
                if (getActivity() == null) return;

                // While the fragment is not visible, the poller keeps sleeping but sends no
                // requests.
                if (!isVisible()) {
                    MyLog.log("fragment not visible. skip");
                    continue;
                }

                if (!is_loading && isAdded()) {
                    MyLog.log("update newsfeed");

                    // The flags are set on the polling thread before the load is posted to the UI
                    // thread, so the next tick cannot queue a second load.
                    is_loading = true;
                    is_loading_new = true;

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            LoadFeed task = new LoadFeed();
                            task.is_get_new_posts = true;
                            task.execute();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the unread count and its plural wording, taken from the resource array.
     */
    private void updateNewPostsCount() {
        tvAddCount.setText(String.valueOf(mUnreadNewsList.size()));
        tvNewPostsCountTitle.setText(Utils.pluralValue(getContext(), R.array.plural_newsfeed_items, mUnreadNewsList.size()));
    }

    private void setNativeAdsItems() {
        if (Sets.getBoolean("ads.native.enabled", true))
            AdHelper.getNativeAds(getActivity(), new Callback() {
                @Override
                public void onCallback(Object data, int code) {
                    // The callback may arrive after the activity is gone or after a refresh has
                    // emptied the list.
                    if (!hasActivity() || mAdapter.list.isEmpty()) return;

                    List<Object> ads = (List<Object>) data;
                    // Ads start two rows below the last visible item and repeat every 6 rows; for
                    // example, last visible 3 gives 5, 11, 17. A position past the list end is
                    // skipped but still advances.
                    int position = Math.max(0, mLayoutManager.findLastVisibleItemPosition()) + 2;

                    for (Object ad : ads) {
                        if (mAdapter.list.size() > position)
                            mAdapter.addNativeAd(position, ad);
                        position += 6;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
    }

    RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {

        boolean isHolded = false, posting = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            // Paging may start when the list is idle or dragging, when no load is running or only
            // an auto-refresh is, and only while more pages remain.
            if ((state == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_DRAGGING) &&
                    (
                            !is_loading ||
                                    (is_loading && is_loading_new)
                    ) && !list_is_end) {

                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Fires when the visible rows reach the end and more than one row is visible; for
                // example, 5 visible from index 15 of 20 items gives 20 >= 20.
                boolean check = (visibleItemCount > 1) && (visibleItemCount + firstVisibleItem >= totalItemCount);

                if (check) {
                    is_loading = true;
                    // Clearing is_loading_new blocks further paging triggers until this load
                    // finishes, even if an auto-refresh is still running.
                    is_loading_new = false;

                    prgLoadMore.setVisibility(View.VISIBLE);
                    new LoadFeed().execute();
                }


            }


            // pause image downloads while the user is dragging the list
            if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                isHolded = true;
                mAdapter.imageCache.ignoreDownload = true;
            } else {
                // Leaving the drag state turns downloads back on after 150 ms unless dragging has
                // resumed. posting keeps only one delayed runnable pending.
                isHolded = false;
                if (posting) return;
                posting = true;

                rvNewsFeed.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        posting = false;

                        if (isHolded) return;

                        mAdapter.imageCache.ignoreDownload = false;
                        // Rebinding every row lets the images skipped during the drag start
                        // downloading.
                        mAdapter.notifyDataSetChanged();
                    }
                }, 150);
            }

        }


    };

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null)
            mAdapter.onDestroy();

        // Polling stops only when the fragment itself is destroyed, so it continues while the
        // retained instance's view is recreated.
        stopAutoRefresh();
    }


    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layoutAddNewPosts)
                addUpdateItems();
        }
    };

    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {

            // Pull-to-refresh discards unread posts, because the reload starts again from the top
            // of the feed.
            if (!mUnreadNewsList.isEmpty()) {
                mUnreadNewsList.clear();
                layoutAddNewPosts.setVisibility(View.GONE);
            }

            // A refresh during any running load is dropped and its spinner cancelled.
            if (is_loading) {
                swipeRefresh.setRefreshing(false);
                return;
            }

            is_loading = true;
            swipeRefresh.setRefreshing(true);


            // After this reset, the next LoadFeed is a first-page load with the smallest page size
            // of 10.
            nextFrom = "";
            last_get_ts = 0;
            mAdapter.clear();
            tvFeedStatus.setText(R.string.text_status_loading);
            tvFeedStatus.setVisibility(View.VISIBLE);
            prgLoading.setVisibility(View.VISIBLE);

            new LoadFeed().execute();

        }
    };
}
