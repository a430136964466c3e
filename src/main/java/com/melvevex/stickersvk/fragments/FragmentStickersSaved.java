/*
 * Shows the user's saved ("added") stickers from DBHelper in a grid, loaded 50 at a time as the
 * user scrolls to the bottom. ListLoader runs each page in three steps. Before loading it raises
 * isLoading. In doInBackground it reads the next page from offset and decides whether the end has
 * been reached. In postExecute it appends the rows, updates the empty state and shows the total
 * count in the header. offset, isLoading and isEndList are shared by the loader, the scroll
 * listener, the clear dialog, the long-press remove and update(), and each of these resets or
 * adjusts them. A tap either hands the sticker to a callback or opens a screen for choosing a
 * dialog to send it to.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySelectDialogForSend;
import com.melvevex.stickersvk.adapters.AdapterStickersAdded;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;

public class FragmentStickersSaved extends BaseFragment {

    /**
     * Set while a page is being loaded, so the scroll listener does not start a second overlapping
     * ListLoader.
     */
    boolean isLoading = false;
    /**
     * Set when a page returns fewer than 50 rows, or no list at all, after which scrolling loads
     * nothing more until the paging state is reset.
     */
    boolean isEndList = false;
    /**
     * Number of stickers already loaded, used as the database offset for the next page. For
     * example, with 120 saved stickers the pages return 50, 50 and 20, leaving offset at 120 and
     * isEndList true.
     */
    private int offset = 0;

    public boolean isShowAsKeyboard = false;//если список показывается как клавиатура
    /**
     * When true, doInBackground skips the sticker query, so the list stays empty and the loader
     * marks the end.
     */
    boolean isAdminGroup = false;

    GridLayoutManager mGridManager;
    AdapterStickersAdded mAdapter;
    RecyclerView rvGridAdded;
    TextView tvTextStatus;
    TextView tvStatusDescription;
    private Callback onStickerClickListener;
    TextView tvHeader;

    public static FragmentStickersSaved newInstance(Callback onSelectStickerSend) {
        FragmentStickersSaved instance = new FragmentStickersSaved();
        instance.onStickerClickListener = onSelectStickerSend;
        return instance;
    }

    public void setCallback(Callback onSelectStickerSend) {
        this.onStickerClickListener = onSelectStickerSend;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The options menu with the clear item is enabled only when this is not shown as a
        // keyboard; isShowAsKeyboard must therefore be set before the view is created.
        setHasOptionsMenu(!isShowAsKeyboard);
        return inflater.inflate(R.layout.fragment_stickerset_keyboard, parent, false);
    }

    @Override
    public void onSelect(Object obj) {
        this.onStickerClickListener = (Callback) obj;
        onSelect(getActivity());
    }

    @Override
    public void onSelect(Activity activity) {
        if (activity == null)
            return;

        calculateItemWidth();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((ProgressBar) findViewById(R.id.prgLoading)).setVisibility(View.GONE);
        // This fragment reuses the keyboard-recent layout and hides the parts it does not use: the
        // touch wrapper, the loading spinner and the catalog button.
        getView().findViewById(R.id.gridTouchWrapper).setVisibility(View.GONE);
        findViewById(R.id.btnShowStickersCatalog).setVisibility(View.GONE);

        int COLUMNS_COUNT = Sets.getInteger("stickers.columns", 4);
        int itemWidth = Sets.getInteger("stickers.width", 0);
        rvGridAdded = (RecyclerView) findViewById(R.id.rvGridStickers);
        mGridManager = new GridLayoutManager(getActivity(), COLUMNS_COUNT);
        rvGridAdded.setLayoutManager(mGridManager);
        // A header fills a whole row; every sticker cell takes one column.
        mGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isHeader(position) ? mGridManager.getSpanCount() : 1;
            }
        });
        // Paging state is reset here because the same fragment instance may build a new view, and
        // loading must then start again from the first page.
        offset = 0;
        isEndList = false;
        isLoading = false;

        mAdapter = new AdapterStickersAdded(getActivity());
        mAdapter.setItemWidth(itemWidth);
        rvGridAdded.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(onItemClickCallback);
        mAdapter.setLongClickListener(onLongClickListener);
        rvGridAdded.addOnScrollListener(onScrollListenerR);

        View headerList = UIUtils.inflate(getContext(), R.layout.header_list_title_base);
        mAdapter.addHeader(headerList);
        tvHeader = (TextView) UIUtils.getView(headerList, R.id.txtHeader);
        tvHeader.setText(R.string.title_saved_stickers_count);
        
        if (!isShowAsKeyboard) {
            getActivity().setTitle(R.string.section_saved);
        }

        tvTextStatus = (TextView) findViewById(R.id.tvTextStatus);
        tvStatusDescription = (TextView) findViewById(R.id.tvStatusDescription);
        tvTextStatus.setText(R.string.text_loading_list);
        // The first page is requested right away; later pages are triggered from onScrolled.
        new ListLoader().execute();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // rvGridAdded is still null before the view exists, so this call has no effect until the
        // fragment is attached again after its view was built.
        calculateItemWidth();
    }

    private void calculateItemWidth() {
        if (rvGridAdded != null)
            CommonUtils.calculateStickerPreviewWidth(rvGridAdded, true, new Callback() {
                @Override
                public void onCallback(Object object, int itemSize) {
                    // intParam holds the calculated column count
                    mAdapter.setItemWidth(itemSize);
                    mGridManager.setSpanCount(intParam);
                    rvGridAdded.getAdapter().notifyDataSetChanged();
                }
            });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isShowAsKeyboard)//не показываем, если это клавиатура
            menu.add(0, 201, 0, R.string.menu_clear_added);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 201) {
            dialogClearAdded();
        }
        return super.onOptionsItemSelected(item);
    }

    private void dialogClearAdded() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_confirm_action)
                .setMessage(R.string.dialog_confirm_clear_added)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnClear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper.getInstance().clearAdded();
                        // The clear is pushed to SyncUserStorage as well as the local database.
                        // The paging fields are reset afterwards so that a later load starts from
                        // offset 0.
                        SyncUserStorage.syncClearAdded();
                        tvTextStatus.setText(R.string.text_added_list_empty);
                        tvTextStatus.setVisibility(View.VISIBLE);
                        mAdapter.list.clear();
                        mAdapter.notifyDataSetChanged();
                        isEndList = false;
                        isLoading = false;
                        offset = 0;
                    }
                }).show();
    }

    RecyclerView.OnScrollListener onScrollListenerR = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!isLoading && !isEndList) {
                int visibleItemCount = mGridManager.getChildCount();
                int totalItemCount = mGridManager.getItemCount();
                int firstVisibleItem = mGridManager.findFirstVisibleItemPosition();

                // A page is loaded once the last visible position reaches the end. For example,
                // with a header plus 50 stickers the item count is 51, and with the first visible
                // item at 40 and 11 children visible, 40 + 11 ≥ 51 starts the load. The
                // visibleItemCount > 0 check stops a load before any children are laid out.
                if (visibleItemCount > 0 && visibleItemCount + firstVisibleItem >= totalItemCount) {
                    isLoading = true;
                    new ListLoader().execute();
                }
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Image downloads are paused during drags and flings, and the adapter is redrawn once
            // scrolling settles so that skipped items fetch their images.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                mAdapter.imageCache.ignoreDownload = true;
            } else {
                mAdapter.imageCache.ignoreDownload = false;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private Callback onItemClickCallback = new Callback() {
        @Override
        public void onCallback(Object object, int pos) {
            Attachment.Graffiti item = mAdapter.getItem(pos);
            // With a callback set, the sticker is passed to it with 0 as the int argument. Without
            // one, a separate screen is opened to pick a dialog, and it receives the sticker's
            // local database id.
            if (onStickerClickListener != null)
                onStickerClickListener.onCallback(item, 0);
            else {
                Intent intent = new Intent(getContext(), ActivitySelectDialogForSend.class);
                intent.putExtra("graffiti_added_id", item.local_db_id);
                startActivity(intent);
            }
        }
    };

    Callback onLongClickListener = new Callback() {
        @Override
        public void onCallback(Object obj, final int position) {
            View view = (View) obj;
            final Attachment.Graffiti sticker = mAdapter.getItem(position);
            PopupMenu popup = new PopupMenu(getContext(), view);
            popup.getMenu().add(0, 1, 0, R.string.menupopup_remove_added_sticker);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == 1) {
                        // position indexes mAdapter.list directly, while adapter notifications
                        // count the header rows, so getHeadersCount() is added. offset drops by
                        // one so that the next page query does not skip the row that moved into
                        // the removed slot. The range change rebinds the items after it, which
                        // keeps the positions their listeners receive up to date.
                        mAdapter.list.remove(position);
                        offset--;
                        mAdapter.notifyItemRemoved(position + mAdapter.getHeadersCount());
                        mAdapter.notifyItemRangeChanged(position + mAdapter.getHeadersCount(), mAdapter.list.size());
                        DBHelper.getInstance().removeAddedSticker(sticker);
                    }
                    return false;
                }
            });
        }
    };

    class ListLoader extends DataLoader {
        ArrayList<Attachment.Graffiti> list;
        int total = -1;

        @Override
        public void preExecute() {
            // Raised here as well as by its callers, which keeps overlapping loads blocked for any
            // path that executes a loader.
            isLoading = true;
            tvStatusDescription.setVisibility(View.GONE);
        }

        @Override
        public void doInBackground() {
            if (!isAdminGroup)
                list = DBHelper.getInstance().getAddedStickers(offset, 50);

            // The count is read only for the first page; offset has not yet been advanced at this
            // point, so total stays -1 on later pages and the header is left as it is.
            if (offset == 0)
                total = DBHelper.getInstance().getAddedStickersCount();

            if (list != null) {
                offset += list.size();
                // A short page means the table is exhausted. For example, 30 rows move offset from
                // 100 to 130 and end the paging.
                if (list.size() < 50) isEndList = true;
            } else {
                isEndList = true;
            }
        }

        @Override
        public void postExecute() {
            // The view may be gone by the time loading finishes, so UI updates are skipped if the
            // activity is missing or finishing.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // Three outcomes are handled. New rows are appended and the status text is hidden. An
            // empty result with an empty adapter shows the empty-list message and a hint. An empty
            // result after earlier pages only hides the status text.
            if (list != null && !list.isEmpty()) {
                mAdapter.list.addAll(list);
                mAdapter.notifyDataSetChanged();
                tvTextStatus.setVisibility(View.GONE);
            } else if (mAdapter.isEmpty()) {
                tvTextStatus.setText(R.string.text_added_list_empty);
                tvStatusDescription.setText(R.string.hint_add_save_stickers);
                tvTextStatus.setVisibility(View.VISIBLE);
                tvStatusDescription.setVisibility(View.VISIBLE);
            } else
                tvTextStatus.setVisibility(View.GONE);

            if (total > -1)
                tvHeader.setText(getString(R.string.title_saved_stickers_count) + ": " + total);
            isLoading = false;
        }
    }

    public void update() {
        // Resets the paging state and empties the adapter before reloading, so the new first page
        // replaces the old rows instead of being appended to them.
        isLoading = true;
        isEndList = false;
        offset = 0;
        mAdapter.list.clear();
        mAdapter.notifyDataSetChanged();
        new ListLoader().execute();
    }

    public void setIsAdminGroup(String group_id) {
        // Only the flag is set, and it makes later loads skip the query.
        this.isAdminGroup = true;
    }

    @Override
    public void onDestroy() {
        // mAdapter is created only once the view exists, so it is null if onViewCreated never ran.
        if (mAdapter != null)
            mAdapter.onDestroy();
        super.onDestroy();
    }
}
