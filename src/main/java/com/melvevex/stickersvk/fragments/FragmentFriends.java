/*
 * Shows a paged list of VK users: the signed-in user's friends, another user's friends or
 * followers, or a group's members, optionally narrowed by a search string. Tapping a row either
 * opens ActivityDialog or hands the user id to a selection callback. Each page is fetched by a
 * FriendsLoader, which builds a VK API call from the mode flags, offset and search text. It stores
 * each user's name, photo and status in VkUtils and appends VKUser rows to the AdapterFriends
 * list. Loads start from onViewCreated, from scrolling to the end, from the search bar, the group
 * checkbox, the reload button and login. The shared fields offset, isLoading, isEndList, isError
 * and mLoadGeneration coordinate these triggers.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivityLogin;
import com.melvevex.stickersvk.adapters.AdapterFriends;
import com.melvevex.stickersvk.view.SearchBar;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works embedded in the main screen or, when isShowAsDialog is set, as a dialog with its own
 * toolbar and search bar.
 */
public class FragmentFriends extends BaseFragment
{
    private ListView mListView;
    private TextView tvLoginVKHelp;
    private Button btnLogin;
    private Button buttonReload;
    private ProgressBar prgLoading, prgLoadingMore;
    private String mSearchText;
    /**
     * Count of rows already fetched for the current query; it is sent as the API offset and grows
     * by the number of items each page returns.
     */
    private int offset=0;
    /**
     * isLoading blocks scroll-triggered loads while one is pending, isEndList is set by a short
     * page, and isError is set by a failed load and cleared only by the reload button or onLogout,
     * so scrolling will not retry on its own.
     */
    private boolean isLoading = false,isEndList=false,isError=false;
    /** Bumped by each search, so a load started before it drops its rows. */
    private volatile int mLoadGeneration = 0;
    private TextView tvScrollPosition;
    /**
     * When true, groups.getMembers is asked with filter "friends".
     */
    private boolean showFriendsGroupOnly = false;
    /**
     * Set only by the newInstance factories; a tapped row then goes to onUserSelected instead of
     * opening ActivityDialog.
     */
    private boolean isStartedForSelect = false;
    /**
     * Mode flags read with owner_id; in doInBackground the followers flag is checked before the
     * group flag.
     */
    public boolean isGetFollowers = false;
    public boolean isGetGroupMembers = false;

    private String photoSizeTag = "photo_100";

    /**
     * Empty means the signed-in user's own friends; otherwise a user id, or a group id that is
     * passed through VKParse.getAbsGroupId.
     */
    private String owner_id = "";
    private AdapterFriends mAdapter;
    private Animation animationfadeOut;
    private CheckBox checkBoxGroupFriendsOnly;


    public static FragmentFriends newInstance(Callback onSelected){
            FragmentFriends f = new FragmentFriends();
            f.onUserSelected = onSelected;
            f.isStartedForSelect = true;
            return f;
    }

    /**
     * Same picker mode as above, but listing the friends of owner_id instead of the signed-in
     * user.
     */
    public static FragmentFriends newInstance(Callback onSelected, String owner_id){
            FragmentFriends f = new FragmentFriends();
            f.onUserSelected = onSelected;
            f.isStartedForSelect = true;
            f.owner_id = owner_id;
            return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // In dialog mode the fragment gets a titleless dialog theme and is not retained across
        // configuration changes.
        if(isShowAsDialog){
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
            setRetainInstance(false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdapter!=null) mAdapter.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_friends, container,false);

        // Picks the VK photo field to request and read back; for example an avatar_small_size of
        // 64 px gives "photo_100", and 48 px gives "photo_50".
        photoSizeTag = getResources().getDimensionPixelSize(R.dimen.avatar_small_size) > 54 ?  "photo_100":"photo_50"; //get best size

        Toolbar toolbar = (Toolbar) UIUtils.getView(root, R.id.toolbar);
        // The toolbar appears only in dialog mode, where its back arrow dismisses the dialog.
        if(!isShowAsDialog)
            toolbar.setVisibility(View.GONE);
        else {
            toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(),
                    R.drawable.back_arrow_white_material, R.color.md_white_1000));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            toolbar.setTitle(R.string.button_chat_invite_friend);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode is saved only for a non-empty owner_id, with each flag written only when true;
        // onViewCreated restores them, reading missing flags as false.
        if (!TextUtils.isEmpty(owner_id)) {
            outState.putString("owner_id", owner_id);
            if (isGetFollowers)
                outState.putBoolean("isGetFollowers", true);
            if (isGetGroupMembers)
                outState.putBoolean("isGetGroupMembers", true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        buttonReload = (Button) findViewById(R.id.buttonReload);
        buttonReload.setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.lvFriends);
        prgLoadingMore = (ProgressBar) findViewById(R.id.prgLoadingMore);
        tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);
        tvLoginVKHelp = (TextView) findViewById(R.id.tvLoginVKHelp);

            // Restored before the header and title code below, because both depend on these flags.
            if (savedInstanceState != null  && savedInstanceState.containsKey("owner_id")) {
                owner_id = savedInstanceState.getString("owner_id");
                isGetFollowers = savedInstanceState.getBoolean("isGetFollowers", false);
                isGetGroupMembers = savedInstanceState.getBoolean("isGetGroupMembers", false);
            }

        // The checkbox is a non-selectable list header, so list positions are shifted by the
        // header count in the click listener and in scroll checks.
        if(isGetGroupMembers) {
             // add only friends group checkbox
            checkBoxGroupFriendsOnly = new CheckBox(getContext());
            checkBoxGroupFriendsOnly.setText(R.string.check_only_friends);
            checkBoxGroupFriendsOnly.setId(R.id.check_only_friends);
            checkBoxGroupFriendsOnly.setOnClickListener(onClickListener);
            mListView.addHeaderView(checkBoxGroupFriendsOnly,null,false);
        }

        if(!TextUtils.isEmpty(owner_id)) {
            if(isGetGroupMembers)
                getActivity().setTitle(R.string.title_group_members);
            else {
                // The cached name is compared with the string "null"; otherwise a fixed title for
                // followers or friends is used.
                String userName = VkUtils.getNameById(owner_id);
                if (!userName.equals("null"))
                    getActivity().setTitle(userName);
                else
                    getActivity().setTitle(isGetFollowers ? "User Followers":"User Friends");
            }
            // Followers get no search bar, here and in onSelect.
            if(!isGetFollowers)
                createSearchToolbar(getActivity());
        }
        else if (isShowAsDialog)
            createSearchToolbar(getActivity());
        else
            getActivity().setTitle(R.string.section_friends);

        // first time create adapter
        if(mAdapter==null){
            // Paging state is reset only with a new adapter; a recreated view that keeps the old
            // adapter keeps its rows and offset.
            isEndList=false;
            isLoading=false;
            offset=0;
            mAdapter = new AdapterFriends(getContext());
        }


        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(onScrollListener);
        mListView.setOnItemClickListener(onItemClickListener);

        prgLoadingMore.setVisibility(View.GONE);
        prgLoading.setVisibility(View.GONE);
        tvScrollPosition.setVisibility(View.GONE);

        UIUtils.setBatchClickListener(onClickListener, btnLogin, buttonReload);
        tvScrollPosition.setText("");
        // Played when scrolling stops, fading the position label from 0.7 to 0.15 alpha over 700
        // ms.
        animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
        animationfadeOut.setDuration(700);


        // Without authorization nothing loads here; loading then waits for onLoggedIn.
        if (VkApi.isAuthorized()) {
            tvLoginVKHelp.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
            // Loads only into an empty adapter, so existing rows are not fetched again.
            if(mAdapter.isEmpty()) {
                prgLoading.setVisibility(View.VISIBLE);
                new FriendsLoader().load();
            }
            else
                prgLoading.setVisibility(View.GONE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSelect(Activity activity) {
        if (activity == null) return;
        isSelected=true;
        // followers have no search (it would ignore the text)
        if (!isGetFollowers)
            createSearchToolbar(activity);
    }

    void createSearchToolbar(Activity activity) {
        // The SearchBar is built on the activity, or on this fragment in dialog mode; it is not
        // kept in a field.
        Object host = activity;
        if (isShowAsDialog)
            host = this;// dialog mode
        if (host == null)
            return;
        SearchBar sb = new SearchBar(host) {
            @Override
            public void onSearch(String text) {
                // Bumping the generation makes any load still running drop its rows; isLoading is
                // set first so onScroll cannot start a second load against the cleared list.
                mSearchText = text;
                mLoadGeneration++;
                isLoading = true;
                isEndList = false;
                offset = 0;
                mAdapter.list.clear();
                mAdapter.notifyDataSetChanged();
                new FriendsLoader().execute();
                // Hidden during a search because the users.search call sends no friends filter.
                if(isGetGroupMembers && checkBoxGroupFriendsOnly != null)
                    checkBoxGroupFriendsOnly.setVisibility(View.GONE);
            }

            @Override
            public void onRealtimeSearch(String text) {
                // An empty live query behaves like closing the search.
                if(text.isEmpty())
                    onCloseSearch();
                else
                    onSearch(text);
            }

            @Override
            public void onCloseSearch() {
                // Same reset as onSearch, but with a null search text, so the next load returns to
                // the unfiltered list and the checkbox shows again.
                mLoadGeneration++;
                isLoading = true;
                isEndList = false;
                offset = 0;
                mSearchText = null;
                mAdapter.list.clear();
                mAdapter.notifyDataSetChanged();
                new FriendsLoader().execute();
                if(isGetGroupMembers && checkBoxGroupFriendsOnly != null)
                    checkBoxGroupFriendsOnly.setVisibility(View.VISIBLE);
            }
        };

        sb.setSearchTimeout(500);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btnLogin:
                    // Already authorized means only a load is needed; otherwise the login screen's
                    // result arrives in onActivityResult with Const.ACTION_LOGIN.
                    if(VkApi.isAuthorized()){
                        onLoggedIn();
                    }
                    else{
                        Intent i = new Intent(getActivity(), ActivityLogin.class);
                        startActivityForResult(i, Const.ACTION_LOGIN);
                    }
                    break;
                case R.id.check_only_friends:
                    CheckBox cbGroupFriendsOnly = (CheckBox) v;
                    // Toggling the filter restarts paging from offset 0 and drops any search text.
                    showFriendsGroupOnly = cbGroupFriendsOnly.isChecked();
                    // reload
                    isLoading = true;
                    isEndList=false;
                    offset=0;
                    mSearchText=null;
                    mAdapter.list.clear();
                    mAdapter.notifyDataSetChanged();
                    new FriendsLoader().execute();
                    break;
                case R.id.buttonReload:
                    // Offset is kept, so the retry asks for the same page that failed instead of
                    // starting over.
                    buttonReload.setVisibility(View.GONE);
                    isError=false;
                    new FriendsLoader().execute();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {
            // With the checkbox header, raw position 1 is adapter item 0, and raw position 0
            // becomes -1 and is ignored.
            final int position = _position - mListView.getHeaderViewsCount();

            if (position < 0) return; // clicked on header

            VKUser user = mAdapter.getItem(position);
            if (isStartedForSelect && onUserSelected != null)
                onUserSelected.onCallback(user.id, 0);
            else
                ActivityDialog.showDialog(user.id, getActivity());

        }
    };
    /**
     * isHolded marks an ongoing touch or fling; posting marks a pending idle runnable.
     */
    boolean isHolded=false;
    boolean posting=false;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                case SCROLL_STATE_FLING:
                    isHolded=true;
                    // Image downloads pause while the list moves and resume 150 ms after it goes
                    // idle, unless scrolling restarted in that window.
                    mAdapter.imageCache.ignoreDownload = true;
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                        showScrollPosition();
                    else
                        updateScrollPositionText();
                    break;

                case SCROLL_STATE_IDLE:
                    updateScrollPositionText();
                    tvScrollPosition.setVisibility(View.GONE);
                    tvScrollPosition.startAnimation(animationfadeOut);

                    // A pending runnable is not doubled; in that case isHolded keeps its value.
                    if(posting) return;

                    posting=true;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            posting=false;
                            // finish scroll
                            if (isHolded) return;

                            mAdapter.imageCache.ignoreDownload = false;
                            // Redraws the rows so images skipped during scrolling are requested.
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 150);

                    // Cleared after posting, so the runnable sees false unless a new scroll starts
                    // within 150 ms.
                    isHolded=false;
                    break;
            }
        }

        @Override
        public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A next page loads when the last row is visible and more than the header and footer
            // views are shown. For example, first 40, visible 10 and total 50 gives 50 == 50.
            // isLoading is set before execute so later onScroll calls do not start duplicates.
            if(!isError && !isLoading && !isEndList && visibleItemCount>0 && visibleItemCount > mListView.getFooterViewsCount()+mListView.getHeaderViewsCount())
                if(firstVisibleItem+visibleItemCount == totalItemCount){
                    isLoading = true;
                    new FriendsLoader().execute();
                }

            // Limits label updates to one per 300 ms while the label is visible.
            if(!isPosRefreshing) {
                isPosRefreshing=true;
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(tvScrollPosition.getVisibility() == View.VISIBLE)
                            updateScrollPositionText();
                        isPosRefreshing=false;
                    }
                },300);
            }
        }
    };

    boolean isPosRefreshing = false;

    private void showScrollPosition(){
        tvScrollPosition.clearAnimation();
        tvScrollPosition.setVisibility(View.VISIBLE);
    }

    /**
     * Total reported in the API "count" field, shown as the denominator of the position label.
     */
    int mTotalCount = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Const.ACTION_LOGIN && resultCode == Activity.RESULT_OK) {
            onLoggedIn();
            if(MainActivity.getInstance() != null)
                MainActivity.getInstance().onLoginSuccess();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a load only if nothing is shown and nothing is loading, so repeated calls do not
     * duplicate pages.
     */
    public void onLoggedIn(){
        if(!isAdded()) return;

        if(mAdapter != null && mAdapter.isEmpty() && !isLoading){
            btnLogin.setVisibility(View.GONE);
            tvLoginVKHelp.setVisibility(View.GONE);
            new FriendsLoader().execute();
        }
    }

    public void onLogout() {
        // Before onViewCreated the views are null, so only the paging flags are reset.
        if(btnLogin != null){
            btnLogin.setVisibility(View.VISIBLE);
            mAdapter.list.clear();
            mAdapter.notifyDataSetChanged();
        }
        offset=0;
        isLoading = false;
        isEndList=false;
        isError=false;
    }


    /**
     * Fetches and parses one page; preExecute and postExecute touch views, and doInBackground
     * makes the API call and fills list.
     */
    private class FriendsLoader extends DataLoader{

        private ArrayList<VKUser> list;
        /**
         * Captured at construction; a search or close that bumps mLoadGeneration afterwards makes
         * this loader discard its result.
         */
        private final int generation = mLoadGeneration;

        @Override
        public void preExecute() {
            isLoading = true;

            if (mAdapter.isEmpty())
                prgLoading.setVisibility(View.VISIBLE);
            else
                prgLoadingMore.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            VkApi api = new VkApi(getActivity());
            // Page size is 25 for the first page, then 50, then 100 once more than 100 rows are
            // held; for example, 80 rows gives 50, and 120 gives 100.
            int count = 25;
            if(!mAdapter.isEmpty())
                count = mAdapter.getCount() > 100 ? 100:50;

            if (isGetFollowers) {
                api.api("users.getFollowers",
                        "offset", String.valueOf(offset),
                        "count", String.valueOf(count),
                        "fields", photoSizeTag + ",online,last_seen,sex",
                        "user_id", owner_id);
            }
            else if(isGetGroupMembers){
                // A group search uses users.search limited by group_id.
                if(mSearchText != null)
                    api.api("users.search",
                            "q", mSearchText,
                            "offset", String.valueOf(offset),
                            "count", String.valueOf(count),
                            "fields",photoSizeTag + ",online,last_seen,sex",
                            "group_id", VKParse.getAbsGroupId(owner_id));
                else
                    api.api("groups.getMembers",
                        "offset", String.valueOf(offset),
                        "count", String.valueOf(count),
                        "fields",photoSizeTag + ",online,last_seen,sex",
                        "group_id", VKParse.getAbsGroupId(owner_id),
                        "filter", (showFriendsGroupOnly? "friends":""));
            }
            else{
                if(mSearchText != null) {
                    // Own friends are searched without user_id; friends.get below always sends
                    // user_id, even when it is empty.
                    if(owner_id.isEmpty())
                        api.api("friends.search",
                                "q", mSearchText,
                                "offset", "" + offset,
                                "count", "" + count,
                                "fields", photoSizeTag + ",online,last_seen,sex");
                    else
                        api.api("friends.search",
                                "q", mSearchText,
                                "offset", "" + offset,
                                "count", "" + count,
                                "fields", photoSizeTag + ",online,last_seen,sex",
                                "user_id", owner_id);
                }
                else{
                    api.api("friends.get",
                        "order", "hints",
                        "offset", "" + offset,
                        "count", "" + count,
                        "fields",photoSizeTag + ",online,last_seen,sex",
                        "user_id", owner_id);
                }
            }

            // On an API error list stays null, and postExecute shows the reload button.
            if(api.hasError() || generation != mLoadGeneration) return;

            try {
                JSONArray items = api.getArrayFromResponse("items");

                mTotalCount = api.getResponseInt("count");

                // Offset advances by the rows returned before they are parsed.
                offset += items.length();
                list = new ArrayList<>(items.length());

                for(int i=0; i<items.length(); i++){
                    JSONObject user = items.getJSONObject(i);
                    VKUser vu = VkUtils.getUser(user.getString("id"));

                    // online is 1 for online users; sex falls back to "2" when absent.
                    boolean isOnline = user.optInt("online")==1;

                    VkUtils.setUserName(vu.id, String.format("%s %s", user.optString("first_name"), user.optString("last_name")));
                    VkUtils.setPhotoUrl(vu.id, VKParse.getPhoto(user, photoSizeTag));
                    VkUtils.setParam(vu.id, "online", isOnline ? "1" : "0");
                    VkUtils.setParam(vu.id, "sex", user.optString("sex", "2"));

                    // online_mobile is stored only for online users, and last_seen time only for
                    // offline ones.
                    if(isOnline) {
                        if(user.has("online_mobile"))
                            VkUtils.setParam(vu.id, "online_mobile", "" + user.getInt("online_mobile"));
                    }else if(user.has("last_seen")) {
                        long last_seen = user.getJSONObject("last_seen").getLong("time");
                        VkUtils.setParam(vu.id, "last_seen", "" + last_seen);
                    }

                    list.add(vu);
                }

                // A short page ends paging; for example, 37 items for a count of 50 sets
                // isEndList.
                if(items.length()<count) isEndList=true;
            }
            catch (JSONException e) {
                // If parsing fails inside the loop, rows parsed so far are still appended; if it
                // fails before list is created, the error path runs.
                MyLog.log(e);
            }
        }

        @Override
        public void postExecute() {
            // A detached fragment or a newer generation skips every update, leaving isLoading as
            // the newer load set it.
            if(!isAdded() || getActivity() == null || generation != mLoadGeneration) return;
            prgLoading.setVisibility(View.GONE);
            prgLoadingMore.setVisibility(View.GONE);
            updateScrollPositionText();
            isLoading = false;

            // The error toast shows only while this page is selected, adding a no-connection note
            // when offline.
            if(list==null){
                buttonReload.setVisibility(View.VISIBLE);
                isError=true;
                String errstr = getString(R.string.loading_data_error);
                if(!NetUtils.isConnected(getContext()))
                    errstr +=".\n"+getString(R.string.toast_no_internet_connection);

                if(isSelected)
                    MyToast.toast(getActivity(), errstr);

                return;
            }

            mAdapter.list.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows "n/total": first visible 5, last visible 14 and one header give 14, shown as "14/300"
     * when mTotalCount is 300; a first visible position of 1 or less shows 1.
     */
    private void updateScrollPositionText(){
        int position = mListView.getFirstVisiblePosition();
        if(position>1) // minus header adapter
            position = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount() + 1;
        position = Math.max(1, position);

        tvScrollPosition.setText(position + "/" + mTotalCount);
    }

    /**
     * Default no-op; a factory may replace it with null, which the click listener checks.
     */
    Callback onUserSelected = new Callback() {
        @Override
        public void onCallback(Object result, int code) {

        }
    };

    boolean isSelected=false;
    @Override
    public void onDetach() {
        this.isSelected=false;
        super.onDetach();
    }

}
