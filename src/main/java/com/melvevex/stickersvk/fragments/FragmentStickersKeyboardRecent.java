/*
 * Shows the user's recently used stickers, or a group's when an owner id is set, in a grid that
 * works either as a page of the sticker keyboard or as a standalone screen. The layout is built in
 * onViewCreated, and the loadRecent runnable then reads the list from DBHelper on a new thread and
 * fills the adapter on the UI thread. Column count and item width start from values stored in Sets
 * and are recalculated on every resume. A tap hands the sticker to the onRecentStickerClick
 * callback. On the standalone screen an options menu item clears the whole recent list after the
 * user confirms.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.adapters.AdapterStickerRecent;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.view.ViewPagerNonSwipeable;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;

public class FragmentStickersKeyboardRecent extends BaseFragment {
    /**
     * Must be set before the view is created, because onCreateView, onViewCreated and
     * onCreateOptionsMenu all read it to choose between keyboard mode and screen mode.
     */
    public boolean isShowAsKeyboard = false;//если список показывается как клавиатура
    private Button btnShowStickersCatalog;
    /**
     * Read by the grid manager's canScrollVertically, so vertical scrolling is allowed only while
     * this is true; it starts as true.
     */
    private boolean canScrollGrid = true;
    /**
     * When null, loadRecent falls back to VkApi.getUserId(); the value survives recreation through
     * the "owner_id" key in the saved state.
     */
    private String owner_id = null;//чей список показываем, если не наш, то это id группы
    /**
     * Handed to the touch handler in onViewCreated, so it has to be assigned before the view is
     * created.
     */
    public ViewPagerNonSwipeable parentViewPager;

    GridLayoutManager mGridManager;
    RecyclerView rvGridRecent;
    AdapterStickerRecent mAdapter;

    private Callback onRecentStickerClick;
    private TextView tvText;


    /**
     * The callback may also be set or replaced later through setCallback or onSelect(Object).
     */
    public static FragmentStickersKeyboardRecent newInstance(Callback onRecentStickerClick) {
        FragmentStickersKeyboardRecent instance = new FragmentStickersKeyboardRecent();
        instance.onRecentStickerClick = onRecentStickerClick;
        return instance;
    }

    public void setOwnerGroupId(String id) {
        this.owner_id = id;
    }

    public void setCallback(Callback onRecentStickerClick) {
        this.onRecentStickerClick = onRecentStickerClick;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (owner_id != null)
            outState.putString("owner_id", owner_id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The options menu is enabled only in screen mode, so the clear item never appears when
        // the list is shown as a keyboard.
        setHasOptionsMenu(!isShowAsKeyboard);//показываем меню, если список не показывается как клавиатура
        if (savedInstanceState != null && savedInstanceState.containsKey("owner_id"))
            owner_id = savedInstanceState.getString("owner_id");
        return inflater.inflate(R.layout.fragment_stickerset_keyboard, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (!isShowAsKeyboard)
            getActivity().setTitle(R.string.section_recent);

        boolean isDarkTheme = UIUtils.isNightMode(getActivity());

        rvGridRecent = (RecyclerView) findViewById(R.id.rvGridStickers);

        LinearLayoutTouchHandler touchHandler = (LinearLayoutTouchHandler) getView(R.id.gridTouchWrapper);

        // These are the values saved by calculateItemWidth on an earlier run; on a first run the
        // grid starts with 4 columns and a width of 0 until onResume computes real sizes.
        int COLUMNS_COUNT = Sets.getInteger("stickers.columns", 4);
        int itemWidth = Sets.getInteger("stickers.width", 0);

        mGridManager = new GridLayoutManager(getActivity(), COLUMNS_COUNT) {
            @Override
            public boolean canScrollVertically() {
                return canScrollGrid;
            }
        };
        // A header takes the full row, so with 4 columns position 0 spans 4 and each sticker spans
        // 1.
        mGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isHeader(position) ? mGridManager.getSpanCount() : 1;
            }
        });

        rvGridRecent.setLayoutManager(mGridManager);

        mAdapter = new AdapterStickerRecent(getContext());
        mAdapter.setItemWidth(itemWidth);
        // Item taps go through onItemClickCallback, which reads the current onRecentStickerClick
        // at tap time, so a callback swapped in later still takes effect.
        mAdapter.onItemClickCallback = onItemClickCallback;

        View header = UIUtils.inflate(getContext(), R.layout.header_list_title_base);
        mAdapter.addHeader(header);
        TextView txtHeader = (TextView) UIUtils.getView(header, R.id.txtHeader);

        if (isShowAsKeyboard) {
            txtHeader.setText(R.string.section_recent);
            touchHandler.init(getActivity(), mAdapter, rvGridRecent);
            touchHandler.setNonSwipeViewPager(parentViewPager);

        } else {
            txtHeader.setText("Долгий тап на стикер для просмотра");
            touchHandler.init(getActivity(), mAdapter, rvGridRecent);
            touchHandler.setNonSwipeViewPager(parentViewPager);
        }

        rvGridRecent.setAdapter(mAdapter);
        rvGridRecent.addOnScrollListener(onScrollListenerR);

        tvText = (TextView) getView(R.id.tvTextStatus);
        tvText.setText(R.string.text_recent_stickers_empty);
        tvText.setVisibility(View.GONE);

        btnShowStickersCatalog = (Button) findViewById(R.id.btnShowStickersCatalog);
        btnShowStickersCatalog.setVisibility(View.GONE);
        btnShowStickersCatalog.setOnClickListener(v -> ActivityFragment.startActivity(getActivity(), ActivityFragment.FragmentType.STICKERS, Const.ACTION_STICKERS_LIST));

        view.findViewById(R.id.prgLoading).setVisibility(View.INVISIBLE);

        // Loading runs off the UI thread, and loadRecent posts its results back with runOnUi.
        new Thread(loadRecent).start();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes are recalculated on each resume, so the grid follows changes in width, such as
        // after a rotation.
        calculateItemWidth();
    }

    @Override
    public void onSelect(Activity activity) {

    }

    private void calculateItemWidth() {
        if (rvGridRecent != null)
            CommonUtils.calculateStickerPreviewWidth(rvGridRecent, true, new Callback() {
                @Override
                public void onCallback(Object object, int itemSize) {
                    // intParam holds the calculated column count
                    mAdapter.setItemWidth(itemSize);
                    mGridManager.setSpanCount(intParam);
                    rvGridRecent.getAdapter().notifyDataSetChanged();

                    // The computed sizes are stored so that the next onViewCreated starts with
                    // them rather than the defaults.
                    Sets.set("stickers.columns", intParam);
                    Sets.set("stickers.width", itemSize);
                }
            });
    }
    @Override
    public void onSelect(Object obj) {
        // The argument must be a Callback, or the cast throws ClassCastException.
        this.onRecentStickerClick = (Callback) obj;
        onSelect(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isShowAsKeyboard)
            menu.add(0, 101, 0, R.string.menu_clear_recent);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 101) {
            dialogClearRecent();
        }
        return super.onOptionsItemSelected(item);
    }

    private void dialogClearRecent() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_confirm_action)
                .setMessage(R.string.dialog_confirm_clearrecent)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnClear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database is cleared first, then the adapter's list is emptied and
                        // the empty-state text is shown, so the screen matches the now empty
                        // table.
                        DBHelper.getInstance().clearRecent();
                        tvText.setVisibility(View.VISIBLE);
                        mAdapter.list.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }).show();

    }

    /**
     * While the list is dragged or flinging, image downloads and cache updates are paused. When
     * scrolling stops they are turned back on and the whole adapter is redrawn, so that items
     * bound during the scroll load their images.
     */
    RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                mAdapter.imageCache.ignoreDownload = true;
                mAdapter.imageCache.setIgnoreUpdates(true);

            } else {
                mAdapter.imageCache.ignoreDownload = false;
                mAdapter.imageCache.setIgnoreUpdates(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    Callback onItemClickCallback = new Callback() {
        @Override
        public void onCallback(Object object, int pos) {
            Attachment.Graffiti item = mAdapter.getItem(pos);
            if (onRecentStickerClick != null) {
                // The sticker is passed as the object with 0 as the int argument; with no callback
                // set, the tap does nothing.
                onRecentStickerClick.onCallback(item, 0);
            }
        }
    };

    private Runnable loadRecent = new Runnable() {
        @Override
        public void run() {
            // The number of stickers read is capped by the "recent_stickers_count" setting, or
            // Const.DEFAULT_RECENT_STICKER when that is not set.
            int maxCount = Sets.getInteger("recent_stickers_count", Const.DEFAULT_RECENT_STICKER);
            final ArrayList<Attachment.Graffiti> list = DBHelper.getInstance().getRecentStickers(maxCount,
                    owner_id != null ? owner_id : VkApi.getUserId());
            runOnUi(() -> {
                if (!list.isEmpty()) {
                    mAdapter.list.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    tvText.setVisibility(View.GONE);
                    btnShowStickersCatalog.setVisibility(View.GONE);

                } else {
                    tvText.setVisibility(View.VISIBLE);
                    // The catalog button appears only in keyboard mode, and only when there are no
                    // recent stickers and no favourites either, so the keyboard offers a way to
                    // find stickers.
                    if (isShowAsKeyboard && DBHelper.getInstance().getFavouriteCount() == 0)
                        btnShowStickersCatalog.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // mAdapter is created only in onViewCreated, so it is null if the view was never built.
        if (mAdapter != null)
            mAdapter.onDestroy();
        super.onDestroy();
    }

    public void update() {
        // The adapter is emptied before a fresh load so that the reloaded list does not get
        // appended after the old entries.
        mAdapter.clear();
        new Thread(loadRecent).start();
    }
}
