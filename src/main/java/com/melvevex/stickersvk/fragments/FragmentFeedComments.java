/*
 * Shows the user's VK newsfeed comments as a scrolling list that pages in more entries as the user
 * nears the bottom. Each page comes from a LoadComments task calling newsfeed.getComments,
 * resuming from the next_from cursor the previous page returned. The page is flattened into one
 * list of items for the adapter: for each feed item, its NewsComments header, then its VKComment
 * objects, then a "delimeter" string. The fragment's isLoading, isEnd and isError flags let the
 * scroll listener start a load only when none is running, the feed has not ended and no load has
 * failed. After each page, native ads may be inserted near the visible position.
 */
package com.melvevex.stickersvk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterNewsfeedComments;
import com.melvevex.stickersvk.entities.NewsComments;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFeedComments extends BaseFragment
{
    private RecyclerView rvFeed;
    private AdapterNewsfeedComments mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar prgLoadMore;
    private ProgressBar prgLoad;
    /**
     * Set when a page returns fewer items than requested or no next_from cursor; once true,
     * scrolling no longer loads pages.
     */
    boolean isEnd = false;
    boolean isLoading = false;
    boolean isError = false;

    /**
     * Paging cursor sent as start_from; empty for the first request, then replaced by each
     * response's next_from.
     */
    String next_from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_feedcomments, container, false);

        getActivity().setTitle(R.string.section_feedback);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        rvFeed = (RecyclerView) findViewById(R.id.rvFeed);
        prgLoadMore = (ProgressBar) findViewById(R.id.prgLoadMore);
        prgLoad = (ProgressBar) findViewById(R.id.prgLoad);

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvFeed.setLayoutManager(mLayoutManager);
        mAdapter = new AdapterNewsfeedComments(getContext());
        rvFeed.setAdapter(mAdapter);
        rvFeed.addOnScrollListener(onScrollListenerR);
        prgLoadMore.setVisibility(View.GONE);

        // Without the "wall" permission, nothing loads until the user accepts the permission
        // request.
        if(VkApi.hasPermisson("wall"))
            new LoadComments().execute();
        else
            requestWallPermission();

        AdHelper.showBanner(getView().findViewById(R.id.layerBanner));
    }

    private void requestWallPermission()
    {
        VKPermissionsHelper vkPermissionsHelper = new VKPermissionsHelper(getActivity());
        // The cast requires the host activity to be an ActivityExtended, otherwise a
        // ClassCastException is thrown.
        vkPermissionsHelper.assignToOnResult((ActivityExtended) getActivity())
                .setOnAcceptedCallback(new Callback() {
                    @Override
                    public void onCallback(Object data, int requestCode)
                    {
                        new LoadComments().execute();
                    }
                })
                .setOnCancelCallback(new Callback() {
                    @Override
                    public void onCallback(Object data, int requestCode)
                    {
                        // Declining closes the whole host activity, since the screen cannot show
                        // anything without wall access.
                        MyToast.toastL(getContext(), "Permission for access to Wall are denied");
                        getActivity().finish();
                    }
                })
                .requestPermissions(getString(R.string.title_view_wall), getString(R.string.info_required_wall_access), CommonUtils.ADDITIONAL_SCOPES);
    }

    private void setNativeAdsItems()
    {
        // true is passed as the default, so ads stay on unless the setting has been stored as
        // false.
        if(!Sets.getBoolean("ads.native.enabled", true)) return; //not enabled

        AdHelper.getNativeAds(getActivity(), new Callback() {
            @Override
            public void onCallback(Object data, int requestCode) {
                // Guards against the callback arriving after the fragment is detached, or before
                // any page has been added.
                if(!hasActivity() || mAdapter.getItemCount() <= 0) return;

                List list = (List) data;
                // findLastVisibleItemPosition gives -1 when nothing is laid out, so the start is
                // clamped to 0.
                int last = Math.max(0, mLayoutManager.findLastVisibleItemPosition());

                // Ads are spaced ten positions apart, starting at the last visible row, and go
                // only where the list is long enough. Example: last visible 3, three ads, 25 items
                // gives inserts at 3, 13 and 23. An ad whose position is past the list end is
                // skipped.
                for(Object ad: list)
                {
                    if(mAdapter.getListSize() > last)
                    {
                       for(int i_= last; i_< mAdapter.getListSize(); i_++)
                       {
                           if(mAdapter.getItemViewType(i_) == 1) break;
                       }
                       if(mAdapter.getListSize() >= last)
                            mAdapter.addNativeAd(last, ad);
                    }
                    last += 10;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Loads are considered only when the list is idle or being dragged, and only if no
            // load is running, the feed has not ended and no load has failed.
            if((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) && (!isLoading && !isEnd && !isError))
            {
                int childCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // The visible rows reach the end of the adapter. Example: 5 visible children
                // starting at 20 with 25 items gives 25 >= 25, so the next page loads.
                if( (childCount > 1) && ((childCount + firstVisibleItem) >= totalItemCount))
                {
                    // Set immediately so a further scroll event cannot start a second loader
                    // before this one begins.
                    isLoading = true;
                    new LoadComments().execute();
                }
            }

            // While the finger is down, image downloads are paused to keep scrolling smooth.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isHolded = true;
                mAdapter.imageCache.ignoreDownload = true;
            }else {
                isHolded = false;

                // The posting flag keeps at most one delayed resume pending, however many state
                // changes arrive.
                if(posting) return;
                posting = true;
                // resume image downloads shortly after the finger is released
                rvFeed.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        posting = false;
                        // If a new drag started within the 150 ms, downloads stay paused;
                        // otherwise the adapter is refreshed so skipped images load.
                        if(isHolded) return;
                        mAdapter.imageCache.ignoreDownload = false;
                        mAdapter.notifyDataSetChanged();
                    }
                }, 150);
            }
        }

        // True while the user is dragging; read by the delayed runnable.
        boolean isHolded = false;
        boolean posting = false;
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy can run without onViewCreated having created the adapter.
        if(mAdapter != null)
            mAdapter.onDestroy();
    }

    /**
     * Fetches one page in the background and appends it to the adapter; the scroll listener and
     * the permission callbacks each create a new instance per page.
     */
    private class LoadComments extends DataLoader
    {
        /**
         * Stays null when the API reports an error or parsing fails; postExecute uses that null as
         * the failure signal.
         */
        ArrayList<Object> list;

        @Override
        public void preExecute()
        {
            isLoading = true;
            // The bottom spinner appears only for later pages; the first load uses prgLoad, which
            // is hidden after any load finishes.
            if(!mAdapter.isEmpty())
                prgLoadMore.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground()
        {
            VkApi api = new VkApi(getActivity());
            // Page size grows with the adapter's item count, which includes comments and
            // delimiters, not just posts. With 0 items it asks for 10, with 25 it asks for 30, and
            // with 40 or more it asks for 50.
            int count = mAdapter.getItemCount() == 0 ? 10 : mAdapter.getItemCount() < 40 ? 30 : 50;
            // Asks for up to three recent comments per feed item, starting from the saved cursor.
            api.api_p("newsfeed.getComments", "count="+count, "last_comments_count=3", "start_from="+next_from, "filters=post,photo,topic,market,video");

            if(api.hasError()) return;

            try {
                JSONArray arr = api.getArrayFromResponse("items");
                if(arr.length() < count) isEnd = true;

                list = new ArrayList<Object>(arr.length());

                for(int i =0; i<arr.length(); i++)
                {
                    JSONObject post = arr.getJSONObject(i);
                    NewsComments r = new NewsComments();
                    // A type not handled below still produces an entry, with only type and the
                    // shared fields filled in.
                    r.type = post.getString("type");

                    switch (r.type)
                    {
                        case "topic":
                            r.ownerId = post.getString("source_id");
                            r.date_ts = post.optLong("date");
                            r.postId = post.getInt("post_id")+ "";
                            r.setBody(post.getString("text"));
                            r.likes =  post.getJSONObject("likes").getInt("count");
                            break;
                        case "post":
                            // The post source is parsed from the whole item object, not from the
                            // post_source field alone.
                            if(post.has("post_source")) r.mPostSource = VKParse.parsePostSource(post);
                            r.ownerId = post.getString("source_id");
                            r.date_ts = post.optLong("date");
                            r.postId = post.getInt("post_id")+ "";

                            r.setBody(post.getString("text"));
                            r.likes = post.getJSONObject("likes").getInt("count");
                            r.from_id = post.getInt("from_id")+"";
                            r.signerId = post.optString("signer_id");
                            if(post.has("views"))
                                r.views = post.getJSONObject("views").optInt("count");
                            break;
                        case "video":
                            r.setBody(post.getString("text"));
                            r.date_ts = post.optLong("date");
                            r.ownerId = post.getString("source_id");
                            r.postId = post.getInt("post_id")+ "";
                            r.setBody(post.optString("text"));

                            Attachment.Video v = VKParse.parseVideoObject(post);
                            r.attachment.videos.add(v);
                            r.likes = post.getJSONObject("likes").getInt("count");
                            break;
                        case "photo":
                            r.ownerId = post.getString("source_id");
                            r.date_ts = post.optLong("date");
                            r.postId = post.getInt("post_id")+ "";

                            Attachment.Photo p = new Attachment.Photo();
                            VKParse.setImageInfo(p, post);
                            r.setBody(p.text);
                            r.likes = post.getJSONObject("likes").getInt("count");
                            // Only photo and note items record whether the current user liked
                            // them.
                            r.isLiked = post.getJSONObject("likes").getInt("user_likes") == 1;
                            r.attachment.images.add(p);
                            break;
                        case "market":
                            r.ownerId = post.getString("source_id");
                            r.date_ts = post.optLong("date");
                            r.postId = post.getInt("post_id")+ "";
                            Attachment.Product product = VKParse.parseProductItem(post);
                            r.attachment.product = product;
                            r.likes = post.getJSONObject("likes").getInt("count");
                            break;
                        case "note":
                            r.ownerId = post.getString("source_id");
                            r.postId = post.getInt("post_id")+ "";
                            r.date_ts = post.optLong("date");
                            r.setBody(post.optString("text"));
                            r.likes = post.getJSONObject("likes").getInt("count");
                            r.isLiked = post.getJSONObject("likes").getInt("user_likes") == 1;
                            break;
                    }
                    // r is added before its comment counts and attachments are filled in. This
                    // works because the same object is changed in place before the list reaches
                    // the adapter.
                    list.add(r);//post

                    //comments
                    {
                        // A missing comments object, or any other required field, throws a
                        // JSONException. That discards the whole page, not just the one item.
                        JSONObject comments = post.getJSONObject("comments");
                        r.comments = comments.getInt("count");
                        r.can_post_comment = comments.getInt("can_post") == 1;
                        JSONArray jsonArray = comments.getJSONArray("list");

                        for (int x = 0; x < jsonArray.length(); x++)
                        {
                            VKComment comment = VKParse.parseComment(jsonArray.getJSONObject(x));
                            list.add(comment);
                        }
                    }

                    //attachments
                    if(post.has("attachments"))
                        VKParse.parseResponseAttachments(r.attachment, post);

                    // Marks the boundary between feed items for the adapter.
                    list.add("delimeter");
                }

                // next_from is read from the top-level response, not from any item.
                next_from = api.getJsonResponse().optString("next_from");
                if(next_from.isEmpty()) isEnd = true;

                // Profile and group data from the same response is parsed only after every item
                // has been read.
                VKParse.parseProfilesAndGroupsInfo(api.getJsonResponse());

            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
        }

        @Override
        public void postExecute()
        {
            // list is null when the API reports an error or parsing throws. That sets isError,
            // which blocks any further scroll-triggered loads.
            if(list != null) {
                // New items are appended after existing ones, and ad placement runs again after
                // every page.
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();
                setNativeAdsItems();

            }else {
                isError = true;
                // The toast is skipped if the fragment has been detached.
                if(hasActivity())
                    MyToast.toast(getActivity(), "error loading feed");
            }

            // Both spinners are hidden and isLoading is cleared whether the page succeeded or
            // failed, so a successful load lets the next scroll trigger another.
            prgLoad.setVisibility(View.GONE);
            prgLoadMore.setVisibility(View.GONE);
            isLoading = false;
        }
    }
}
