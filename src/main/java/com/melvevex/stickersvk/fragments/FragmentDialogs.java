/*
 * Shows the user's conversation list and keeps it current. The first page can be shown at once
 * from a local cache, then replaced by a network page; further pages are fetched as the user
 * scrolls. A search swaps the list for matching conversations, and long-poll events update rows in
 * place. Every fetch goes through the inner GetDialogs task. It shares offset, isLoading,
 * isEndList, mSearchText, mSearchGen, chat_ids and the adapter's list with the fragment, and most
 * entry points check and set isLoading before starting it. The fragment can also run as a dialog
 * for picking conversations, and a non-null admin_group switches it to a group's messages.
 */
package com.melvevex.stickersvk.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivityLogin;
import com.melvevex.stickersvk.adapters.AdapterDialogs;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.view.SearchBar;
import com.melvevex.stickersvk.vk.LongPoll;
import com.melvevex.stickersvk.vk.UserLoader;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKDialogCached;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a page of the main screen or, when isShowAsDialog is set, as a dialog with its own
 * toolbar and search bar; setTitle and createSearchToolbar choose the owner for each case.
 */
public class FragmentDialogs extends BaseFragment{

    /** Список бесед */
    private AdapterDialogs mAdapter;
    private RecyclerView rvDialogs;
    private LinearLayoutManager mLayoutManager;
    private TextView tvScrollPosition,tvListStatus, tvLoginVKHelp;
    private Button btnLogin, buttonReload, btnMultiSelect;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar prgLoading, prgLoadingMore;
    private Animation animationfadeOut;
    /**
     * Maps a peer_id string to the same VKMessage object that sits in the adapter list, so
     * long-poll events can change a row in place; loadConversations and getCached fill it, and a
     * later entry for the same peer replaces the earlier one.
     */
    private ArrayMap<String,VKMessage> chat_ids = new ArrayMap<>();
    /**
     * In select mode this receives a tapped VKMessage with code 1, or, from the multi-select
     * button, the list of selected items with their count as the code.
     */
    private Callback onDialogSelectCallback = null;
    private Toolbar toolbar;
    private LongPoll mLongPoll;
    /** true - показать список диалогов для выбора */
    private boolean isStartedForSelect = false;
    /**
     * Read only when the adapter is first created in onViewCreated and in onStart, so
     * setSelectableDialogs has to be called before the view is built.
     */
    private boolean isMultiSelectDialogs = false;
    /**
     * Becomes true when a page comes back shorter than requested or a search finishes; while true,
     * the scroll listener requests no more pages.
     */
    private boolean isEndList = false;
    /**
     * Shared guard between the UI and GetDialogs: set before a task starts and cleared at the end
     * of postExecute, and checked by loadDialogs, updateDialogs, onLoggedIn, the swipe refresh and
     * the scroll listener.
     */
    private boolean isLoading = false;

    /**
     * Gates startLongPoll, the reload in onResume, a 500 ms delay in doInBackground and the error
     * toast.
     */
    private boolean isSelected = false; // открыт ли фрагмент на экране

    /**
     * Guards changes to mAdapter.mList made from the long-poll handler, the cache insert, the
     * background refresh of the first items and postExecute.
     */
    private final Object listlock = new Object();
    /**
     * Long polling starts only while this is true; it is set in group mode, through setAutoUpdate,
     * or when saved state holds the key.
     */
    private boolean isAutoUpdate = false;
    /**
     * A group id without the minus sign; it gets a "-" prefix when looked up as a peer. Non-null
     * means group mode, which passes group_id to the API and skips the cache.
     */
    private String admin_group = null;

    /**
     * Null outside of search. While non-null, doInBackground calls searchDialogs instead of
     * paging, and updateDialogs does nothing.
     */
    private String mSearchText;
    /** Номер последнего запуска поиска; результаты более ранних задач отбрасываются */
    private volatile int mSearchGen = 0;


    /**
     * Builds an instance in select mode, so taps go to the callback instead of opening a chat.
     * Both values are plain fields, so they are not kept when the fragment is rebuilt from saved
     * state.
     */
    public static FragmentDialogs newInstance(Callback onDialogSelectCallback)
    {
        FragmentDialogs fragment = new FragmentDialogs();
        fragment.onDialogSelectCallback = onDialogSelectCallback;
        fragment.isStartedForSelect = true;
        return fragment;
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment; the result
     * has neither select mode nor a callback.
     */
    public FragmentDialogs() {}

    /**
     * Handles long-poll events by code: 4 carries a new VKMessage, 6 and 7 carry a Long array
     * whose first element is a peer id, and -1 is only logged.
     */
    private final Callback onLongPollCallback = new Callback() {
        @Override
        public void onCallback(final Object obj, int code) {
            // Any other code, and any event arriving before the adapter exists, is dropped.
            if((code != 4 && code !=6 && code != 7 && code != -1) || mAdapter == null)
                return;

            // All list and view work runs on the UI thread, because the callback may be invoked
            // from the long-poll connection.
            runOnUi(()->
            {
                MyLog.log("dialogs longpoll code: " + code);
                switch (code)
                {
                    case -1: // reconnect: connection lost
                        MyLog.log("Longpoll: connection lost");
                        break;

                    case 4:
                        final VKMessage item = (VKMessage) obj;
                        synchronized (listlock) {
                            VKMessage dialog = chat_ids.get(item.peer_id);
                            if (dialog != null) {
                                // Only incoming messages add to the unread counter and mark the
                                // row unread.
                                if (!item.out) {
                                    dialog.unread_count++;
                                    dialog.isRead = false;
                                }
                                // An empty message flagged for a long-poll forward update gets a
                                // placeholder text; isAdded is checked first because getString
                                // needs an attached context.
                                if(item.isEmpty() && item.isRequireUpdateLongPollFwd && isAdded())
                                    item.setText(getString(R.string.text_attachment_entity));
                                dialog.setText(item.getText());
                                dialog.out = item.out;

                                // Sender and service-action fields are copied only for group
                                // chats; a personal dialog keeps its own.
                                if (item.isChat) {
                                    dialog.peer_id = item.peer_id;
                                    dialog.action = item.action;
                                    dialog.action_mid = item.action_mid;
                                    dialog.action_text = item.action_text;
                                    dialog.from_id = item.from_id;
                                }
                                // если позиция не первая и список не пустой
                                if (mAdapter.mList.indexOf(dialog) > 0) {
                                    // переместить в начало списка
                                    mAdapter.mList.remove(dialog);
                                    // Moves the row to the top. For example, a dialog at index 5
                                    // is removed and put in at 0. Index 0 is already on top, and
                                    // -1 (known in chat_ids but not in the list) also takes the
                                    // other branch, which only redraws.
                                    mAdapter.mList.add(0, dialog);
                                    mAdapter.notifyDataSetChanged();
                                    // Both branches flash the row at position 0, because that is
                                    // where a changed dialog ends up or already is.
                                    animateUpdatedDialog();
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                    animateUpdatedDialog();

                                }
                            } else {
                                // A peer that is not in the map triggers a refresh of the first
                                // items; updateDialogs ignores this during a load, a search or
                                // when the list is empty.
                                updateDialogs();
                            }
                        }
                        break;

                    case 6: {
                        // The peer id is turned into a string so it matches the keys of chat_ids.
                        final String peerid = String.valueOf(((Long[]) obj)[0]);
                        VKMessage dialog = chat_ids.get(peerid);
                        // Code 6 clears the unread state only when the dialog's last message is
                        // incoming.
                        if (dialog != null && !dialog.out) {
                            dialog.isRead = true;
                            dialog.unread_count = 0;
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    case 7: {
                        final String peerid = String.valueOf(((Long[]) obj)[0]);
                        VKMessage dialog = chat_ids.get(peerid);
                        // Code 7 marks only an outgoing last message as read, and leaves
                        // unread_count alone because outgoing messages never raised it.
                        if (dialog != null && dialog.out) {
                            dialog.isRead = true;
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            });
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys are written only when set, so on restore a missing key means false or no group.
        if(isAutoUpdate)
            outState.putBoolean("isAutoUpdate",isAutoUpdate);
        // сохраняем группу
        if(admin_group != null)
            outState.putString("admin_group", admin_group);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // In dialog mode the fragment gets a title-less dialog theme and is not retained, so it is
        // rebuilt with its dialog.
        if (isShowAsDialog) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
            setRetainInstance(false);
        }

        if(savedInstanceState != null)
        {
            // Restored before super.onCreate; onViewCreated reads the same key again and treats
            // its presence as true.
            isAutoUpdate = savedInstanceState.getBoolean("isAutoUpdate");
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_dialogs, container, false);
        toolbar = (Toolbar) UIUtils.getView(view,R.id.toolbar);

        // Outside dialog mode the title comes from the host activity through setTitle, so this
        // toolbar is hidden.
        if(!isShowAsDialog) {
            // скрываем тулбар
            toolbar.setVisibility(View.GONE);
        } else {
            Drawable backArrow = UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.title_text);
            toolbar.setNavigationIcon(backArrow);
            // The back arrow calls the adapter's onDestroy before it dismisses the dialog.
            toolbar.setNavigationOnClickListener(v -> {
                if(mAdapter != null)
                    mAdapter.onDestroy();
                dismiss();
            });

            toolbar.setTitle(R.string.action_forward_message);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a multi-select dialog is widened to full width; getDialog() is checked because the
        // fragment may not be showing as a dialog.
        if(isShowAsDialog && isMultiSelectDialogs && getDialog() != null)
        {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Brings back the group and the auto-update flag; any saved isAutoUpdate key means true,
        // since it is written only when true.
        if(savedInstanceState != null)
        {
            // восстановить группу
            if(savedInstanceState.containsKey("admin_group")) {
                admin_group = savedInstanceState.getString("admin_group");
            }
            if(savedInstanceState.containsKey("isAutoUpdate"))
                isAutoUpdate = true;
        }

        // The banner starts hidden and is shown only in group mode below.
        findViewById(R.id.layerBannerInDialogs).setVisibility(View.GONE);

        // In dialog mode the search bar belongs to the fragment and is built here; in page mode
        // onSelect builds it on the activity.
        if(isShowAsDialog)
        {
            createSearchToolbar(getActivity());
        }
        else if(isAdminDialogs())
        {
            // установить иконку и показать баннер
            setGroupAdminAvatar();
            // Group mode always keeps itself current through long polling.
            isAutoUpdate = true;
            findViewById(R.id.layerBannerInDialogs).setVisibility(View.VISIBLE);
            AdHelper.showBanner(findViewById(R.id.layerBannerInDialogs));
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        btnLogin = (Button)findViewById(R.id.btnLogin);

        rvDialogs = (RecyclerView) findViewById(R.id.rvDialogs);
        btnMultiSelect = (Button) findViewById(R.id.btnMultiSelect);
        rvDialogs.addOnScrollListener(onScrollListener);

        prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
        prgLoadingMore = (ProgressBar)findViewById(R.id.prgLoadingMore);
        buttonReload = (Button) findViewById(R.id.buttonReload);
        tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);
        tvListStatus = (TextView) findViewById(R.id.tvListStatus);
        tvLoginVKHelp = (TextView) findViewById(R.id.tvLoginVKHelp);

        // Status views, spinners and the multi-select button stay hidden until a load or selection
        // asks for them.
        UIUtils.setBatchVisibility(View.GONE, buttonReload,prgLoading,prgLoadingMore,
                tvScrollPosition,tvListStatus,btnMultiSelect);

        UIUtils.setBatchClickListener(onClickListener, buttonReload, btnLogin, btnMultiSelect);

        tvScrollPosition.setText("");
        // When scrolling stops, the position counter fades from 70% to 15% opacity over 700 ms.
        animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
        animationfadeOut.setDuration(700);

        // The adapter survives view re-creation, so a list that is already filled is not fetched
        // again; multi-select is applied only when the adapter is first created.
        if(mAdapter == null) {
            mAdapter = new AdapterDialogs(getContext());
            if(isMultiSelectDialogs)
                mAdapter.setMultiSelect();
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvDialogs.setLayoutManager(mLayoutManager);
        rvDialogs.setAdapter(mAdapter);
        mAdapter.addOnItemClickCallback(onItemClickCallback);

        // Only an authorized user with an empty list gets the first page here; onResume repeats
        // this check for later returns.
        if(VkApi.isAuthorized()) {
            btnLogin.setVisibility(View.GONE);
            tvLoginVKHelp.setVisibility(View.GONE);
            if(mAdapter.isEmpty()) {
                prgLoading.setVisibility(View.VISIBLE);
                loadDialogs();
            }
        }

        mSwipeRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.md_blue_700,
                R.color.md_blue_A400,
                R.color.md_blue_grey_500,
                R.color.md_blue_grey_100);

        super.onViewCreated(view, savedInstanceState);
    }

    /** Устновить аватар группы и ее название */
    private void setGroupAdminAvatar()
    {
        // Puts a custom view with the group's avatar and name into the host's support action bar,
        // aligned right; the host must be an AppCompatActivity with an action bar.
        LayoutInflater inf = LayoutInflater.from(getActivity());
        View v = inf.inflate(R.layout.toolbar_admin_conversations, null);

        AppCompatActivity actv = (AppCompatActivity) getActivity();
        ActionBar bar = actv.getSupportActionBar();
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bar.setCustomView(v, params);
        bar.setDisplayShowCustomEnabled(true);
        ImageView ivGroupAvatar = (ImageView) v.findViewById(R.id.ivGroupAvatar);
        TextView tvGroupTitle = (TextView) v.findViewById(R.id.tvGroupTitle);

        String name = VkUtils.getGroupName("-" + admin_group);
        // The looked-up name can come back as the text "null", and then the generic group-messages
        // title is shown instead.
        tvGroupTitle.setText(name.equals("null") ? getString(R.string.section_group_messages) : name);

        int px;

        TypedArray attrs = actv.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // actionBarSize is read as a dimension in pixels. The avatar is
        // made 16 dp smaller than the bar. If that fails, the attribute is resolved again, with 42
        // px as the last fallback.
        int actionBarHeightPx = (int) attrs.getDimension(0, 0);
        attrs.recycle();

        // Only a size read by getDimension loses the 16 dp margin; a size found through
        // resolveAttribute is used at full height.
        if(actionBarHeightPx != 0)
            px = actionBarHeightPx - UIUtils.getPixelsFromDp(16);
        else
        {
            TypedValue tv = new TypedValue();
            if (actv.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                px = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            else
                px = 42;
        }

        // The avatar is requested as a rounded px-by-px image keyed by URL hash, with a camera
        // placeholder until it loads.
        ImageCache ib = new ImageCache(getActivity())
                .setRounded(true)
                .setSaveImagesAsUrlHashSet(true);
        String url = VkUtils.getPhotoUrl("-"+admin_group);
        ib.setSize(url, px, px);
        ib.loadImageToView(url, ivGroupAvatar, R.drawable.camera_50);
    }

    /**
     * Runs when this page becomes the visible one. It sets the title and search bar in page mode,
     * marks the fragment selected so long polling may run, then refreshes the top rows.
     */
    @Override
    public void onSelect(Activity activity)
    {
        if(activity != null && !isShowAsDialog)
        {
            setTitle(R.string.title_dialogs, activity);
            createSearchToolbar(activity);
        }

        isSelected = true;
        if(VkApi.isAuthorized())
        {
            updateDialogs();
            startLongPoll();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A dialog is dismissed on pause rather than kept, and the long poll is closed in both
        // modes; onResume starts it again if the page is still selected.
        if(isShowAsDialog)
        {
            dismiss();
        }

        stopLongPoll();
        MyLog.log("FragmentDialogs onPause");
    }

    @Override
    public void onDestroyView()
    {
        // With a retained dialog fragment, clearing the dismiss message stops the dialog's
        // teardown from being taken as a dismissal of the fragment.
        if(isShowAsDialog && getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        isSelected = false;
        stopLongPoll();
        super.onDestroyView();
    }

    private void stopLongPoll()
    {
        if(mLongPoll != null)
            mLongPoll.disconnect();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onResume() {
        super.onResume();
        // An authorized user with a selected page gets either the first page or a refresh of the
        // top rows, plus long polling. If the user is not authorized and the login button is
        // hidden, onLogout puts the login screen back.
        if(VkApi.isAuthorized()) {
            btnLogin.setVisibility(View.GONE);
            tvLoginVKHelp.setVisibility(View.GONE);
            if(mAdapter != null)
            {
                if(isSelected)
                {
                    if(mAdapter.isEmpty()) {
                        prgLoading.setVisibility(View.VISIBLE);
                        loadDialogs();
                    }
                    else
                        updateDialogs();

                    startLongPoll();
                }
            }
        }
        else if(btnLogin.getVisibility() == View.GONE)
            onLogout();
    }

    /**
     * Drops new highlight requests while one is running; it is cleared 500 ms after the animation
     * starts, or at once if no row 0 view exists.
     */
    boolean animating = false;

    private void animateUpdatedDialog()
    {
        if(animating) return;
        animating = true;
        // The 150 ms delay lets the RecyclerView lay out after notifyDataSetChanged, so position 0
        // holds the row that was just moved.
        rvDialogs.postDelayed(()->{
            if(!hasActivity())
                return;

            View v = mLayoutManager.findViewByPosition(0);
            if(v == null) {
                animating = false;
                return;
            }
            int colorFrom = getResources().getColor(R.color.bgr_unread_dialog_item_animatefrom);
            int colorTo = getResources().getColor(R.color.bgr_unread_dialog_item);

            View v2 = v.findViewById(R.id.msgContentView);
            if (v2 != null) {
                // Fades the row content's background from the highlight color to the normal unread
                // color over 500 ms.
                ObjectAnimator anim = ObjectAnimator.ofObject(v2, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);
                anim.setDuration(500);
                anim.start();
            }

            rvDialogs.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, 500);
        }, 150);
    }

    /**
     * Runs only when auto-update is on and the page is selected. One LongPoll instance is reused
     * and the callback is registered on every call. The group id is set and the connection opened
     * only when it is not already connected.
     */
    private void startLongPoll()
    {
        if(!isAutoUpdate || !isSelected) return;

        if(mLongPoll == null)
            mLongPoll = new LongPoll();
        mLongPoll.init(onLongPollCallback);
        if(!mLongPoll.isConnected()) {
            if(isAdminDialogs())
                mLongPoll.setGroupId(admin_group);
            mLongPoll.connect();
        }
    }

    /** Проверить обновление dialogs */
    private void updateDialogs()
    {
        // Refreshes the rows near the top through a GetDialogs run with isUpdateFirstItems set. It
        // is skipped while loading or searching, and for an empty list, which needs a full first
        // load instead.
        if(isLoading || mAdapter == null || mSearchText != null || mAdapter.isEmpty()) return;

        isLoading = true;
        GetDialogs task = new GetDialogs();
        task.isUpdateFirstItems = true;
        task.execute();
    }

    @Override
    public void onDetach() {
        isSelected = false;
        MyLog.log("ondetach fragment_dialogs");
        super.onDetach();
    }

    /**
     * The search bar is owned by the fragment in dialog mode and by the given activity otherwise;
     * a null activity outside dialog mode means no bar.
     */
    void createSearchToolbar(Activity activity)
    {
        Object ac = activity;
        if(isShowAsDialog)
            ac = this;

        if(ac == null)
            return;

        SearchBar bar = new SearchBar(ac)
        {
            @Override
            public void onSearch(String text) {
                mSearchText = text;
                // The counter must go up before new GetDialogs() runs, because the task copies
                // mSearchGen when it is built. For example, a task from generation 3 that ends
                // after the user typed again (now 4) sees 3 != 4 and drops its result.
                mSearchGen++;
                isLoading = true;
                isEndList = false;
                offset = 0;
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();

                new GetDialogs().execute();
            }

            @Override
            public void onCloseSearch() {
                // Closing a search resets paging like a new search, but marks the task as a manual
                // refresh so the cache is skipped and the list comes straight from the network.
                mSearchGen++;
                isLoading = true;
                isEndList = false;
                offset = 0;
                mSearchText = null;
                mAdapter.clear();
                new GetDialogs().setIsManualRefresh(true)
                        .execute();
            }

            @Override
            public void onRealtimeSearch(String text) {
                // Live typing that empties the field acts as closing the search; any other text
                // starts a new search.
                if(text.isEmpty())
                    onCloseSearch();
                else
                    onSearch(text);
            }
        };

        // When the bar is rebuilt, a search still in progress is put back into it.
        if(!TextUtils.isEmpty(mSearchText))
            bar.setSearch(mSearchText);
    }

    /**
     * Dialog mode sets its own toolbar title; otherwise the host activity's title changes if an
     * activity was given.
     */
    private void setTitle(int resId, Activity activiy)
    {
        if(isShowAsDialog)
        {
            toolbar.setTitle(resId);
        }
        else
        {
            if(activiy != null)
                activiy.setTitle(resId);
        }
    }

    /**
     * One run does a single job. It pages (isUpdateFirstItems false), refreshes the top rows
     * (true), or searches (when mSearchText is set). postExecute then merges the result and clears
     * isLoading.
     */
    private class GetDialogs extends DataLoader
    {
        boolean isUpdateFirstItems = false;
        boolean isCacheLoaded = false;
        boolean isManualRefresh = false;
        /**
         * How many top rows an update run asks for; it is computed in preExecute.
         */
        int countFirstItems = 0;
        /**
         * Copied from mSearchGen when the task is built, so postExecute can tell that a newer
         * search or search close has started since.
         */
        final int searchGen = mSearchGen;
        /**
         * Stays null when the request fails, which postExecute uses to pick the error branch; an
         * empty list still counts as success.
         */
        ArrayList<VKMessage> list;
        int error_code = 0;

        private String error_message = null;

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public void preExecute() {
            // The full-screen spinner is for an empty list and the bottom spinner for a further
            // page; update runs show neither.
            isLoading = true;
            tvListStatus.setVisibility(View.GONE);
            buttonReload.setVisibility(View.GONE);

            if(!isUpdateFirstItems) {
                if (mAdapter.isEmpty())
                    prgLoading.setVisibility(View.VISIBLE);
                else
                    prgLoadingMore.setVisibility(View.VISIBLE);
            } else {
                // Asks for twice the visible span. For example, rows 3 to 10 on screen give 10 - 3
                // = 7, so 14 rows are requested. With nothing on screen both positions are -1,
                // which gives 0.
                int visibleRowSpan = mLayoutManager.findLastVisibleItemPosition() - mLayoutManager.findFirstVisibleItemPosition();
                countFirstItems = visibleRowSpan * 2;
            }

            if(!isUpdateFirstItems)
                setTitle(R.string.title_updating, getActivity());
        }

        /** Поиск бесед по имени */
        void searchDialogs() {

            // Asks for up to 100 matches and uses their number as the total. Each match becomes a
            // stub VKMessage with date 0 and empty text. Chats also get title, avatars and member
            // ids, while users and groups carry only the peer id. Other peer types are skipped.
            VkApi api = new VkApi(getActivity());
            api.api_p("messages.searchConversations", new String[]{"q=" + mSearchText, "count=100"});
            if (api.ok()) {

                try {

                    JSONArray response = api.getArrayFromResponse("items");
                    mTotalCount = response.length();

                    list = new ArrayList<>();

                    UserLoader ul = new UserLoader();

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        JSONObject peer = obj.getJSONObject("peer");

                        String type = peer.getString("type");

                        if(type.equals("chat"))
                        {
                            JSONObject settings = obj.getJSONObject("chat_settings");
                            VKMessage msg = new VKMessage();
                            msg.date = 0;
                            msg.isChat = true;
                            msg.setText("");
                            msg.avatar = VKParse.getAvatarsList(settings);
                            msg.peer_id = peer.optString("id");
                            msg.title = settings.optString("title");
                            // Member ids are joined with commas and split back into strings, so
                            // [5,7] becomes {"5","7"}; an empty array gives one empty string.
                            msg.chat_users = settings.getJSONArray("active_ids").join(",").split(",");
                            // Member profiles are queued only when the chat has no avatar of its
                            // own.
                            if(msg.avatar.isEmpty())
                                ul.addFromArray(msg.chat_users, 4);

                            list.add(msg);
                        }
                        else if(type.equals("user"))
                        {
                            VKMessage msg = new VKMessage();
                            msg.date = 0;
                            msg.peer_id = peer.optString("id");
                            ul.add(msg.peer_id);
                            msg.setText("");
                            list.add(msg);
                        }
                        else if(type.equals("group"))
                        {
                            VKMessage msg = new VKMessage();
                            msg.date = 0;
                            msg.peer_id = peer.optString("id");
                            ul.add(msg.peer_id);
                            msg.setText("");
                            list.add(msg);
                        }
                    }

                    // One preload after the loop fetches all queued users and groups in a single
                    // batch.
                    ul.preload();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgressUpdate() {
            // Called through progressUpdate from the top-rows refresh, after rows were replaced in
            // the background.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void doInBackground() {
            // An update run waits 350 ms first, and a run for a page that is not selected waits
            // another 500 ms.
            if(isUpdateFirstItems)
                Utils.sleep(350);

            if(!isSelected)
                Utils.sleep(500);

            // если выполняется поиск, использовать searchDialogs()
            if(mSearchText != null)
            {
                // A search returns everything at once, so the list is marked as ended. This
                // happens only if the search is still current, so a stale task cannot stop paging
                // of a newer list.
                searchDialogs();
                if(searchGen == mSearchGen)
                    isEndList = true;
            }
            else {
                // если адаптер пуст то получить данные из кеша (если это не админ лист)
                if(!isAdminDialogs() && offset == 0 && mAdapter.isEmpty() && !isUpdateFirstItems && !isManualRefresh)
                {
                    // The cache is used only for the first, non-manual load of the user's own
                    // conversations into an empty list.
                    getCached();
                }

                // The network page always follows the cache; postExecute then replaces the cached
                // rows with it.
                loadConversations();
            }
        }

        private void loadConversations()
        {
            VkApi api = new VkApi();

            // Reads the fragment's offset field, since the local offset below is not declared yet;
            // only the first page asks for extended data and writes to the cache.
            boolean isFirst = offset == 0;
            int count = 100;

            // The page size grows with the list: 30 rows for an empty list, 100 up to 130 rows,
            // and 200 after that. For example, 150 rows on screen ask for 200.
            if(mAdapter.isEmpty())
                count = 30;
            else if(mAdapter.getItemCount() <= 130)
                count = 100;
            else
                count = 200;

            // A top-rows refresh always starts at 0 with countFirstItems rows; a page starts at
            // the fragment's offset.
            int offset = isUpdateFirstItems ? 0 : FragmentDialogs.this.offset;
            count = isUpdateFirstItems ? countFirstItems : count;
            ArrayList<String> params = VkApi.paramsAsList("offset="+offset, "count=" + count);
            if(isAdminDialogs())
                params.add("group_id=" + admin_group);

            // extended=1 makes the response carry profiles and groups, which are parsed and cached
            // below.
            if(isFirst)
                params.add("extended=1");

            api.api("messages.getConversations", params);

            // On an error list stays null, so postExecute shows an error; the error code is kept
            // for its message.
            if (api.hasError())
            {
                error_code = api.getError();

                // Without a network the method stops here and postExecute shows the generic error.
                if(!Utils.isNetworkExists(getContext()))
                    return;

                // invalid user session error
                if (error_code == 15 || error_code == VkApi.VK_NOT_AUTHORIZED)
                {
                    // For the user's own list an auth error marks the session unauthorized, and
                    // the login screen opens only if the page is visible.
                    if(!isAdminDialogs())
                    {
                        VkApi.setNotAuthorized();
                        if (hasActivity() && isSelected)
                        {
                            Intent i = new Intent(getContext(), ActivityLogin.class);
                            startActivityForResult(i, Const.ACTION_LOGIN);
                        }
                    }
                    else
                    {
                        // In group mode the group is looked up to explain the error: messages
                        // switched off, or an admin_level below 2. Otherwise the API's own
                        // description and code are shown.
                        VkApi api2 = new VkApi().vkapi_p("groups.getById", "group_id", admin_group, "fields", "can_message");
                        if (api2.ok()) {
                            try {
                                JSONObject group = api2.getResponseArray()
                                        .getJSONObject(0);
                                int admin_level = group.optInt("admin_level", 0);
                                boolean allow_messages = group.optInt("can_message") == 1;

                                if (!allow_messages)
                                    error_message = getString(R.string.group_messages_disabled);
                                else if (admin_level < 2)
                                    error_message = "Недостаточно прав для доступка к сообщениям." +
                                            "\nНеобходим уровень админа: Редактор";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(error_message == null)
                            error_message = api.getErrorDescription() + " #"  + api.getError();
                    }
                }
                return;
            }

            try
            {
                // The total number of conversations, used as the denominator of the scroll
                // counter.
                mTotalCount = api.getResponseInt("count");
                JSONObject response = api.getJsonResponse();
                JSONArray json = api.getArrayFromResponse("items");
                list = new ArrayList<>(json.length());

                // save profiles & groups
                if(isFirst && response.has("profiles"))
                {
                    JSONArray profiles = response.getJSONArray("profiles");
                    VKParse.readUsers(profiles, false);
                    DBHelper.getInstance().cacheUsers(VkApi.getUserId(), profiles.toString(), "profiles");

                    JSONArray groups = response.optJSONArray("groups");
                    if(groups != null) {
                        VKParse.readGroups(groups, false);
                        DBHelper.getInstance().cacheUsers(VkApi.getUserId(), groups.toString(), "groups");
                    }
                }

                ArrayList<VKDialogCached> cachedChats = new ArrayList<>(json.length());

                for (int i = 0; i < json.length(); i++) {
                    // get short info of chat
                    JSONObject dialog = json.getJSONObject(i);
                    VKMessage msg = VKParse.parseVKDialog(dialog);

                    list.add(msg);
                    chat_ids.put(msg.peer_id, msg);

                    // Only the first page of the user's own list is cached, as raw JSON with its
                    // message date.
                    if(isFirst && !isAdminDialogs())
                    {
                        // сохранить беседу в кеш
                        VKDialogCached cacheed = new VKDialogCached();
                        cacheed.peer_id = msg.peer_id;
                        cacheed.owner = VkApi.getUserId();
                        cacheed.message_date = msg.date;
                        cacheed.jsonData = dialog.toString();
                        cachedChats.add(cacheed);
                    }
                }

                // сохранить чаты в кеш
                if(isFirst && !isAdminDialogs())
                    DBHelper.getInstance().addCachedChats(cachedChats);

                // Users are preloaded on this thread before postExecute shows the page, so rows
                // can show names at once.
                loadUsersInfo(list);

                if(!isUpdateFirstItems) {

                    // A short page ends paging; for example, 37 rows back for a request of 100
                    // sets isEndList. Update runs do not move offset.
                    if(json.length() < count)
                        isEndList = true;

                    FragmentDialogs.this.offset += json.length(); // счетчик
                }

                if(isUpdateFirstItems)
                {
                    // Rows are replaced in place by position and only within the current size, so
                    // this refresh never adds or removes rows; a dialog not in the top list still
                    // needs a page load.
                    synchronized (listlock) {
                        for (int f = 0; f < list.size(); f++) {
                            VKMessage msg = list.get(f);
                            if (mAdapter.mList.size() > f)
                                mAdapter.mList.set(f, msg);
                        }

                        progressUpdate();
                    }
                }
            }
            catch (JSONException e)
            {
                MyLog.log(e);
            }
        }

        /** Получить беседы из кеша */
        private void getCached()
        {
            // Cached JSON rows are parsed one by one, and a row that fails to parse is skipped
            // without stopping the rest.
            ArrayList<String> cachedList = DBHelper.getInstance().getChatsCache(VkApi.getUserId());

            if(cachedList == null || cachedList.isEmpty())
                // если кеш пуст
                return;

            final ArrayList<VKMessage> messages = new ArrayList<>(cachedList.size());

            for(String jsonCode : cachedList)
            {
                try {
                    VKMessage msg = VKParse.parseVKDialog(new JSONObject(jsonCode));
                    messages.add(msg);
                    chat_ids.put(msg.peer_id, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Counts as cached only when the profiles entry exists; otherwise user info for the
            // cached rows is fetched from the network.
            boolean isCacheExists = false;
            try
            {
                String jsonArray = DBHelper.getInstance().getUsersCache(VkApi.getUserId(), "profiles");
                if(jsonArray != null)
                    VKParse.readUsers(new JSONArray(jsonArray), false);

                String groupsArray = DBHelper.getInstance().getUsersCache(VkApi.getUserId(), "groups");
                if(groupsArray != null)
                    VKParse.readGroups(new JSONArray(groupsArray), false);

                isCacheExists = jsonArray != null;
            }
            catch (Exception e){}

            if(!isCacheExists)
                // загрузить информацию об ползователях
                loadUsersInfo(messages);

            // Cached rows go into the list on the UI thread before the network call, and
            // isCacheLoaded tells postExecute to clear them when the real page arrives.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    prgLoading.setVisibility(View.GONE);
                    prgLoadingMore.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    isCacheLoaded = true;

                    // added here, not in a later post, so that postExecute always finds them to clear
                    synchronized (listlock)
                    {
                        mAdapter.addItems(messages);
                    }

                    // The counter shows a loading note until updateScrollPositionText runs in
                    // postExecute.
                    tvScrollPosition.setText("Загрузка диалогов...");
                }
            });
        }

        /** Предзагрузить информацию о собеседниках и участниках бесед */
        private void loadUsersInfo(ArrayList<VKMessage> list)
        {
            // Queues every peer, the author of each chat's service action, the members of chats
            // without an avatar, and the current user. It asks for the online field and loads all
            // of them in one batch.
            UserLoader loader = new UserLoader();
            for(VKMessage dialog : list)
            {
                loader.addPeer(dialog.peer_id);

                // это беседа
                if(dialog.isChat)
                {
                    if(!TextUtils.isEmpty(dialog.action_mid))
                        loader.add(dialog.action_mid);

                    if(dialog.avatar.isEmpty())
                        loader.addFromArray(dialog.chat_users, 4);
                }
            }

            // добавить информацию о текущем пользователе
            loader.add(VkApi.getUserId());
            loader.addField("online");
            loader.preload();
        }

        /**
         * A stale search result returns without clearing isLoading; the newer task set that flag
         * itself and clears it when it finishes.
         */
        @Override
        public void postExecute() {
            // результат устарел: после запуска задачи начат новый поиск
            if(searchGen != mSearchGen)
                return;
            // Fragment не присоединен к активити
            if(!isAdded()) {
                // Detached: no views are updated beyond stopping the refresh spinner, and the
                // fetched rows are dropped.
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            // An update run never changed the title, so only page and search runs put it back.
            if(!isUpdateFirstItems){
                if(isAdminDialogs())
                    setTitle(R.string.section_group_messages, getActivity());
                else
                    setTitle(isShowAsDialog ? R.string.action_forward_message : R.string.title_dialogs, getActivity());
            }

            if(mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);

            prgLoading.setVisibility(View.GONE);
            prgLoadingMore.setVisibility(View.GONE);
            updateScrollPositionText();

            if(list != null)
            {
                // Pages and search results are appended here; update runs already placed their
                // rows during doInBackground.
                if(!isUpdateFirstItems) {
                    synchronized (listlock)
                    {
                        if(isCacheLoaded) // если чаты были загружены из кеша, то очистить список перед добавлением данных из сети
                            mAdapter.mList.clear();

                        mAdapter.addItems(list);
                    }

                    // Long polling starts only after a successful page or search load, not after a
                    // top-rows refresh.
                    if (isAutoUpdate)
                        startLongPoll();
                }

                mAdapter.notifyDataSetChanged();

                // An empty search says not found. An empty page shows the empty-list status only
                // when the whole list is empty, so an empty last page adds nothing.
                if(list.isEmpty())
                {
                    if(mSearchText != null){
                        MyToast.toast(getContext(), R.string.text_not_found);
                        tvListStatus.setText(R.string.text_not_found);
                        tvListStatus.setVisibility(View.VISIBLE);
                    } else if(mAdapter.mList.isEmpty()) {
                        tvListStatus.setText(R.string.text_list_is_empty);
                        tvListStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {

                // A group-specific message wins; otherwise the generic error gets extra notes for
                // error code 10 and for a missing connection.
                String text = error_message;

                if(text == null)
                {
                    text = getString(R.string.loading_data_error);

                    if (error_code == 10)
                        text += "\nСервер ВКонтакте не отвечает.";

                    if (!NetUtils.isConnected(getContext()))
                        text += ".\n" + getString(R.string.toast_no_internet_connection);
                }

                // The toast appears only on the visible page, but the retry or status view below
                // is set either way.
                if(isSelected)
                    MyToast.toast(getActivity(), text);

                // показать кнопку повтора запроса
                if(mAdapter.mList.isEmpty())
                {
                    // The retry button is offered only for generic errors; a group-specific
                    // message is shown as list status, because a retry would fail the same way.
                    if(error_message == null)
                        buttonReload.setVisibility(View.VISIBLE);
                    else {
                        tvListStatus.setText(error_message);
                        tvListStatus.setVisibility(View.VISIBLE);
                    }
                }
            }

            // флаг, показывающий что список загружен
            isLoading = false;
        }

        /**
         * Skips the cache branch in doInBackground and returns the task so it can be chained into
         * execute().
         */
        public GetDialogs setIsManualRefresh(boolean isManualRefresh) {
            this.isManualRefresh = isManualRefresh;
            return this;
        }
    }

    /** Общее число диалогов */
    int mTotalCount = 0;

    /**
     * The spinner and the updating title are shown even while a load runs, and that load's
     * postExecute clears them. Otherwise the list is cleared and reloaded from offset 0 without
     * the cache.
     */
    SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            if(!VkApi.isAuthorized())
            {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }

            mSwipeRefreshLayout.setRefreshing(true);
            setTitle(R.string.title_updating, getActivity());

            if(isLoading) return;
            isLoading = true;

            mAdapter.clear();
            offset = 0;
            isEndList = false;

            new GetDialogs().setIsManualRefresh(true).execute();
        }
    };

    /**
     * isHolded is true while the list moves; posting allows one pending image-release check at a
     * time; isPosRefreshing limits counter updates to one per 300 ms.
     */
    boolean isHolded = false;
    boolean posting = false;
    boolean isPosRefreshing = false;
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Starting a drag shows the position counter and stopping hides it with a fade; both
            // states also check whether the next page is due.
            if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING)
            {
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    showScrollPosition();
                else {
                    tvScrollPosition.setVisibility(View.GONE);
                    tvScrollPosition.startAnimation(animationfadeOut);
                }

                // если скроллинг не блокирован и это не конец списка
                if(!isLoading && !isEndList)
                {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // The next page is due when the last visible row reaches the end. For example,
                    // 10 visible rows from position 90 in a list of 100 give 100 >= 100. More than
                    // one visible row is required.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount)
                    {
                        if(visibleItemCount > 1)
                        {
                            isLoading = true;
                            new GetDialogs().load();
                        }
                    }
                }
            }

            // Image downloads pause while the list moves and resume 150 ms after it stops, with a
            // redraw to load the images that were skipped.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING)
            {
                isHolded = true;
                mAdapter.imgCache.ignoreDownload = true;
            }
            else {

                if(!posting)
                {
                    posting = true;

                    rvDialogs.postDelayed(()-> {
                            posting = false;
                            if (isHolded)
                                return;

                            mAdapter.imgCache.ignoreDownload = false;
                            mAdapter.notifyDataSetChanged();
                    }, 150);

                    // Cleared right after posting, so the posted check sees true only if a new
                    // drag or settle began within those 150 ms, and then leaves downloads paused.
                    isHolded = false;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Updates the counter at most once per 300 ms of scrolling, and only while it is
            // shown.
            if(!isPosRefreshing)
            {
                isPosRefreshing = true;
                recyclerView.postDelayed(()->{
                    if(tvScrollPosition.getVisibility() == View.VISIBLE )
                    {
                        // Shows the first visible position minus one, at least 1, or the item
                        // count near the end. For example, with 100 items, first visible 92 and 8
                        // children, 91 + 8 >= 99 shows "100/total".
                        int firstPos = mLayoutManager.findFirstVisibleItemPosition()-1;
                        int pos = Math.max(1, firstPos); // если позиция 0, ставим 1
                        if (firstPos + mLayoutManager.getChildCount() >= mLayoutManager.getItemCount()-1)
                            pos = mLayoutManager.getItemCount(); // если это последний элемент
                        tvScrollPosition.setText(pos + "/" + mTotalCount);
                    }

                    isPosRefreshing = false;
                }, 300);
            }
        }
    };

    private void showScrollPosition()
    {
        // Drops the running fade so the counter appears at full opacity when a new drag starts.
        if(tvScrollPosition.getAnimation() != null)
            tvScrollPosition.setAnimation(null);

        if(tvScrollPosition.getVisibility() != View.VISIBLE)
            tvScrollPosition.setVisibility(View.VISIBLE);
    }

    private void updateScrollPositionText()
    {
        // The first visible position is clamped to at least 1, so an empty list (-1) or the top
        // row (0) shows "1/total".
        int firstPos = mLayoutManager.findFirstVisibleItemPosition();
        firstPos = Math.max(1, firstPos); // если позиция 0, ставим 1

        int lastPos = mLayoutManager.findLastVisibleItemPosition();
        if (lastPos == mLayoutManager.getItemCount())
            firstPos = lastPos; // если это последний элемент

        tvScrollPosition.setText(firstPos + "/" + mTotalCount);
    }

    /**
     * The adapter reports two kinds of event. A non-null first argument is the count of checked
     * rows in multi-select; otherwise the second argument is the position of the tapped row.
     */
    Callback onItemClickCallback = new Callback()
    {
        @Override
        public void onCallback(Object pos, int type)
        {
            if(pos != null)
            {
                int checkedCount = Integer.parseInt(String.valueOf(pos));
                btnMultiSelect.setVisibility(checkedCount > 0 ? View.VISIBLE : View.GONE);
                if(checkedCount > 0)
                    btnMultiSelect.setText(getString(R.string.btn_title_select_multidialogs) + " ("+checkedCount+")");
                return;
            }

            final VKMessage item = mAdapter.getItem(type);

            // Select mode hands the item to the caller with code 1 and closes the dialog, if there
            // is one, through CommonUtils.
            if(isStartedForSelect)
            {
                onDialogSelectCallback.onCallback(item, 1);
                if(isShowAsDialog)
                    CommonUtils.dismissDialog(FragmentDialogs.this);
            }
            else
            {
                // Group mode opens the conversation on behalf of the group, so the group id goes
                // with the peer id.
                if(isAdminDialogs())
                {
                    ActivityDialog.showGroupDialog(getActivity(), item.peer_id, admin_group);
                }
                else
                    ActivityDialog.showDialog(item, getActivity());
            }
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.buttonReload:
                {
                    // The reload button hides itself, and loadDialogs starts a load only if none
                    // is running.
                    v.setVisibility(View.GONE);
                    loadDialogs();
                    return;
                }

                case R.id.btnLogin:
                {
                    // если авторизован но пытается залогиниться
                    if(VkApi.isAuthorized())
                    {
                        onLoggedIn();
                    }
                    // иначе - логинимся
                    else
                    {
                        Intent i = new Intent(getActivity(), ActivityLogin.class);
                        startActivityForResult(i, Const.ACTION_LOGIN);
                    }
                    return;
                }

                case R.id.btnMultiSelect:
                    // The selected items and their count go to the caller, and a dialog closes
                    // even when no callback was set.
                    ArrayList<VKMessage> list = mAdapter.getSelected();
                    if(onDialogSelectCallback != null) {
                        onDialogSelectCallback.onCallback(list, list.size());
                    }
                    if(isShowAsDialog) {
                        dismiss();
                    }
                    return;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login loads the list and informs the main activity when an instance exists.
        if(requestCode == Const.ACTION_LOGIN && resultCode == Activity.RESULT_OK)
        {
            onLoggedIn();
            if(MainActivity.getInstance() != null)
                MainActivity.getInstance().onLoginSuccess();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Number of conversations fetched so far and the start of the next page; refresh, search and
     * logout reset it to 0, and update runs leave it unchanged.
     */
    int offset = 0;
    /**
     * Sets isLoading at once to block other callers, then posts the task's start to the UI thread.
     */
    private void loadDialogs()
    {
        if(isLoading) return;
        isLoading = true;

        runOnUi(()->{
            new GetDialogs().load();
        });
    }

    /**
     * Loads the first page only when the fragment is attached, idle and has an empty adapter, so
     * repeated login signals do not reload a filled list.
     */
    public void onLoggedIn()
    {
        if(!isAdded()) return;
        if(isLoading) return;
        if(mAdapter == null || !mAdapter.isEmpty()) return;

        btnLogin.setVisibility(View.GONE);
        tvLoginVKHelp.setVisibility(View.GONE);
        if(mAdapter != null && mAdapter.isEmpty() && !isLoading)
            loadDialogs();
    }

    /**
     * btnLogin is null before the view exists; then only the paging state is reset and the long
     * poll stopped, and the list is left alone.
     */
    public void onLogout()
    {
        if(btnLogin != null)
        {
            btnLogin.setVisibility(View.VISIBLE);
            tvLoginVKHelp.setVisibility(View.VISIBLE);
            mAdapter.clear();
        }
        offset = 0;
        isLoading = false;
        isEndList = false;
        stopLongPoll();
    }

    public void setSelectableDialogs()
    {
        // Must be called before the view is created, because the adapter gets multi-select only
        // when it is built.
        isMultiSelectDialogs = true;
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        // Takes effect at the next startLongPoll; a running connection is not stopped by turning
        // this off.
        isAutoUpdate = autoUpdate;
    }

    public void setGroupDialogs(String groupId)
    {
        // Call this before the view is created: onViewCreated reads it to show the group banner
        // and avatar and to turn on auto-update.
        admin_group = groupId;
    }

    private boolean isAdminDialogs()
    {
        return admin_group != null;
    }
}
