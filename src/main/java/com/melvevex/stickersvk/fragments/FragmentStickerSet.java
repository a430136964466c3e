/*
 * Shows one sticker set: the host sets setIndex, setId or customSetLink, plus the flags, on the
 * instance from getInstance, and onSaveInstanceState and onCreate carry them across recreation.
 * onViewCreated builds a header with the title, count, description, buttons and related sets row,
 * puts it at the top of the sticker grid and starts LoadSet. LoadSet resolves the set from the DB
 * or the data server in the background, marks it as favourite and reads related sets; its
 * postExecute calls showSet and then loadStickers, which fetches the thumbnails into the grid.
 * Downloads run in ServiceDownloadStickerSet and report to a DownloadReceiver that draws the
 * progress at the bottom; a non-null loadingView means that view is on screen.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.adapters.AdapterRelatedStickerSets;
import com.melvevex.stickersvk.adapters.AdapterStickerSet;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.RelatedStickers;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetVk;
import com.melvevex.stickersvk.helpers.ShareImagePrinter;
import com.melvevex.stickersvk.helpers.StickerSetDownloadHelper;
import com.melvevex.stickersvk.services.ServiceDownloadStickerSet;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.DialogBigSticker;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.io.File;

/**
 * One sticker set's page, embedded in ActivityStickerSet or shown as a dialog: title, description, its stickers,
 * adding to the user's sets, download, share and the related sets. The set is given by setId, setIndex (the data
 * server's index) or customSetLink ("GRAF_cid_<name>").
 */
public class FragmentStickerSet extends BaseFragment {
    /**
     * The related row shows at most this many sets, plus a "more" tile when the DB reports more.
     */
    private static final int RELATED_COUNT = 10;

    /**
     * -1 means no index was given; LoadSet tries customSetLink first, then setIndex, then setId.
     */
    public int setIndex = -1;
    public String setId, customSetLink;
    /**
     * installedFromTop only decides whether adding the set sends an analytics report;
     * forceRefreshCustom makes a custom link skip the DB.
     */
    public boolean installedFromTop = false, forceRefreshCustom = false;

    /**
     * Null until LoadSet finds the set; the buttons that use it sit in the header, which is hidden
     * in onViewCreated and shown again only by showSet.
     */
    private StickerSet stickerSet;
    private AdapterStickerSet mAdapter;
    private AdapterRelatedStickerSets mRelatedAdapter;
    private GridLayoutManager mGridManager;
    private ProgressBar prgLoading;
    private TextView tvStatus, tvTitle, tvCount, tvDescription, tvRelatedTitle;
    private Button btnFavourite, btnDownload, btnShare;
    /**
     * Non-null while a DownloadReceiver's progress view is attached; updateButtons hides the
     * download button then.
     */
    private View loadingView;

    public static FragmentStickerSet getInstance() {
        return new FragmentStickerSet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are read back before setStyle, so a recreated instance keeps the same set and its
        // dialog style.
        if (savedInstanceState != null) {
            setIndex = savedInstanceState.getInt("set_index", -1);
            setId = savedInstanceState.getString("set_id");
            customSetLink = savedInstanceState.getString("custom_link");
            isShowAsDialog = savedInstanceState.getBoolean("FragmentIsShowAsDialog");
        }
        // setStyle has to run before the dialog is built, which is why it comes ahead of
        // super.onCreate.
        if (isShowAsDialog)
            setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("set_index", setIndex);
        // Once loaded, the set's own id is saved; LoadSet still prefers customSetLink and
        // setIndex, so the saved id is used only when both of those are unset.
        outState.putString("set_id", stickerSet != null ? stickerSet.set_id : setId);
        outState.putString("custom_link", customSetLink);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // As a dialog the window is stretched to full screen; embedded, getDialog is null.
        if (getDialog() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stickerset, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // As a dialog the toolbar gets a close button and, later, the title; embedded, it is
        // hidden and showSet puts the title on the activity.
        if (isShowAsDialog) {
            toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.ic_close_white_24dp, R.color.title_text));
            toolbar.setNavigationOnClickListener(v -> dismiss());
        } else {
            toolbar.setVisibility(View.GONE);
        }
        prgLoading = findViewById(R.id.prgLoading);
        tvStatus = findViewById(R.id.tvTextStatus);

        View header = UIUtils.inflate(getContext(), R.layout.header_stickerset);
        tvTitle = UIUtils.getView(header, R.id.tvTitle);
        tvCount = UIUtils.getView(header, R.id.tvCount);
        tvDescription = UIUtils.getView(header, R.id.tvDescription);
        tvRelatedTitle = UIUtils.getView(header, R.id.tvRelatedTitle);
        btnFavourite = UIUtils.getView(header, R.id.btnFavourite);
        btnDownload = UIUtils.getView(header, R.id.btnDownload);
        btnShare = UIUtils.getView(header, R.id.btnShare);
        // The header and the status text stay hidden until a set loads or loading fails.
        UIUtils.setBatchVisibility(View.GONE, header, tvStatus);
        btnFavourite.setOnClickListener(v -> setFavourite(!stickerSet.isFavourite));
        btnDownload.setOnClickListener(v -> download());
        btnShare.setOnClickListener(this::showSharePopup);

        RecyclerView rvRelated = UIUtils.getView(header, R.id.rvRelated);
        rvRelated.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRelatedAdapter = new AdapterRelatedStickerSets(getContext());
        // The tapped tile may be the "more" marker, which openRelated tells apart.
        mRelatedAdapter.setOnItemClickListenet(new com.melvevex.apphelpers.Callback() {
            @Override
            public void onCallback(Object v, int position) {
                openRelated(mRelatedAdapter.list.get(position));
            }
        });
        rvRelated.setAdapter(mRelatedAdapter);

        RecyclerView rvGrid = findViewById(R.id.rvGridStickers);
        mGridManager = new GridLayoutManager(getContext(), 4);
        // A header spans the whole row: with 4 columns it takes 4 spans and each sticker takes 1.
        mGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.isHeader(position) ? mGridManager.getSpanCount() : 1;
            }
        });
        rvGrid.setLayoutManager(mGridManager);
        mAdapter = new AdapterStickerSet(getActivity(), R.layout.item_sticker_image);
        mAdapter.addHeader(header);
        // clickToItem, called from the gesture detector below, ends up here with the list index.
        mAdapter.onItemClickCallback = new com.melvevex.apphelpers.Callback() {
            @Override
            public void onCallback(Object o, int position) {
                showBigSticker(mAdapter.getItem(position));
            }
        };
        rvGrid.setAdapter(mAdapter);
        // A tap on a sticker shows it large.
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a child carrying the R.id.id_position tag counts as a sticker; other taps
                // are ignored.
                View child = rvGrid.findChildViewUnder(e.getX(), e.getY());
                Object pos = child == null ? null : child.getTag(R.id.id_position);
                if (pos != null)
                    mAdapter.clickToItem((Integer) pos);
                // Returning false here and from onInterceptTouchEvent lets the grid keep scrolling
                // and its children keep getting the events.
                return false;
            }
        });
        rvGrid.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
        // The callback gives the cell width as its second argument and the span count in intParam;
        // the grid is then redrawn.
        CommonUtils.calculateStickerPreviewWidth(rvGrid, true, new com.melvevex.apphelpers.Callback() {
            @Override
            public void onCallback(Object result, int itemWidth) {
                mAdapter.setItemWidth(itemWidth);
                mGridManager.setSpanCount(intParam);
                mAdapter.notifyDataSetChanged();
            }
        });

        // LoadSet is started only once the views exist, since its postExecute writes to them.
        new LoadSet().execute();
    }

    /** Reads the set from the DB, or from the data server when the DB has no such set (or a custom set is renewed). */
    private class LoadSet extends DataLoader {
        private StickerSet set;
        private RelatedStickers related;

        @Override
        public void doInBackground() {
            if (customSetLink != null) {
                // forceRefreshCustom skips the DB, and a stored set with count -1 is also fetched
                // again from the data server.
                set = forceRefreshCustom ? null : DBHelper.getInstance().getStickerSetById(customSetLink);
                if (set == null || set.count == -1)
                    set = new Firebase().getCustomStickerSetByLink(customSetLink, true);
            } else if (setIndex > -1) {
                set = DBHelper.getInstance().getStickerSetByIndex(setIndex);
                if (set == null)
                    set = new Firebase().getStickerSetByIndex(setIndex, true);
            } else if (setId != null) {
                // A set given only by id is read from the DB alone, so an unknown id ends with the
                // status text.
                set = DBHelper.getInstance().getStickerSetById(setId);
            }
            if (set == null)
                return;
            // Every favourite set is scanned (limit Integer.MAX_VALUE) and compared by set_id.
            for (StickerSet favourite : DBHelper.getInstance().getStickerSetsFavourite(0, Integer.MAX_VALUE))
                if (favourite.set_id.equals(set.set_id))
                    set.isFavourite = true;
            // Related sets are looked up only when the set has tags; otherwise related stays null
            // and the row is hidden.
            if (set.tags != null)
                related = DBHelper.getInstance().getRelated(set, 0, RELATED_COUNT);
            // The last access time is updated on every successful open.
            DBHelper.getInstance().updateStickersetLastAccess(set.set_id);
        }

        @Override
        public void postExecute() {
            // The page may have been closed while loading, and then nothing is touched.
            if (!isAdded())
                return;
            // Not found: the spinner goes away and the status text is shown, while the header
            // stays hidden.
            if (set == null) {
                prgLoading.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                return;
            }
            stickerSet = set;
            showSet(related);
            loadStickers();
        }
    }

    private void showSet(RelatedStickers related) {
        if (isShowAsDialog)
            ((Toolbar) findViewById(R.id.toolbar)).setTitle(stickerSet.getTitle());
        else
            getActivity().setTitle(stickerSet.getTitle());
        tvTitle.setText(stickerSet.getTitle());
        // A count of 24 reads "24 " followed by the plural form from pluralStickersCount.
        tvCount.setText(stickerSet.count + " " + Utils.pluralValue(getContext(), R.array.pluralStickersCount, stickerSet.count));
        tvDescription.setText(stickerSet.getDescription());
        tvDescription.setVisibility(stickerSet.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        // Sharing needs both the set's canShare and an authorized VK session.
        btnShare.setVisibility(stickerSet.canShare && VkApi.isAuthorized() ? View.VISIBLE : View.GONE);
        updateButtons();

        mRelatedAdapter.list.clear();
        if (related != null && !related.list.isEmpty()) {
            mRelatedAdapter.list.addAll(related.list);
            // With totalCount 15 and 10 sets loaded, an 11th tile is added with count 15; its
            // thumb_url "more" marks it for openRelated.
            if (related.totalCount > related.list.size()) {
                // The last tile opens the whole list of related sets.
                StickerSet more = new StickerSetVk();
                more.thumb_url = "more";
                more.title = getString(R.string.text_all_related);
                more.count = related.totalCount;
                mRelatedAdapter.list.add(more);
            }
        }
        mRelatedAdapter.notifyDataSetChanged();
        tvRelatedTitle.setVisibility(mRelatedAdapter.list.isEmpty() ? View.GONE : View.VISIBLE);
        ((View) tvTitle.getParent()).setVisibility(View.VISIBLE);
        // The header's content changed, so the grid holding it is redrawn.
        mAdapter.notifyDataSetChanged();
    }

    private void updateButtons() {
        btnFavourite.setText(stickerSet.isFavourite ? R.string.action_remove_from_my_sets : R.string.action_add_to_my_sets);
        // The download button is hidden once the stickers are on the device or while a download
        // view is shown.
        btnDownload.setVisibility(stickerSet.isStickersLoaded || loadingView != null ? View.GONE : View.VISIBLE);
    }

    private void loadStickers() {
        // The adapter gets the set before the thumbnails arrive; the grid list is filled only in
        // the completion callback.
        mAdapter.setStickerSet(stickerSet);
        new StickerSetDownloadHelper(getActivity(), stickerSet).setOnCompleteCallback(new com.melvevex.apphelpers.Callback() {
            @Override
            public void onCallback(Object object, int errorCode) {
                if (!isAdded())
                    return;
                prgLoading.setVisibility(View.GONE);
                // The error code is not used; only isThumbsLoaded decides between the grid and the
                // status text.
                if (!stickerSet.isThumbsLoaded) {
                    tvStatus.setVisibility(View.VISIBLE);
                    return;
                }
                mAdapter.list.clear();
                mAdapter.list.addAll(stickerSet.thumbs);
                mAdapter.notifyDataSetChanged();
                // A download already running for this set gets a new receiver, whose constructor
                // puts the progress view on this page.
                if (ServiceDownloadStickerSet.isDownloading(stickerSet.set_id)) {
                    ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(stickerSet.set_id);
                    if (downloader != null)
                        downloader.rebindReceiver(new DownloadReceiver(new Handler()));
                }
            }
        }).downloadThumbs();
    }

    private void setFavourite(boolean favourite) {
        if (favourite) {
            DBHelper.getInstance().addStickerSetToFavourite(stickerSet.set_id);
            // The analytics report is sent only when adding, and only if the page was opened from
            // the top list.
            if (installedFromTop)
                Analytics.sendReport("StickerSetInstalledFromTop", stickerSet.set_id);
        } else {
            DBHelper.getInstance().removeStickerSetFromFavourite(stickerSet.set_id);
        }
        stickerSet.isFavourite = favourite;
        // The in-memory flag is set after the DB write, then FragmentStickerSets is told, so the
        // sets list and this page agree.
        FragmentStickerSets.updateStickersetInstalled(stickerSet);
        MyToast.toast(getContext(), favourite ? R.string.toast_stickerset_added : R.string.toast_stickerset_removed);
        updateButtons();
    }

    private void download() {
        // The receiver is created here, and its constructor shows the progress view at once,
        // before the service starts.
        Intent intent = new Intent(getContext(), ServiceDownloadStickerSet.class);
        intent.putExtra("set_id", stickerSet.set_id);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        getContext().startService(intent);
    }

    private void showBigSticker(Sticker sticker) {
        // The downloaded file is at <stickers dir>/<set_id>/<filename>; without it, the sticker is
        // shown from its URL.
        File file = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
        Attachment.Graffiti graffiti = null;
        if (!file.exists()) {
            graffiti = new Attachment.Graffiti();
            // When custom_id is -1 the URL is switched from the 128b.png image to 512b.png, e.g.
            // ".../128b.png" becomes ".../512b.png"; otherwise the URL is kept as is.
            graffiti.url = sticker.custom_id == -1 ? sticker.image_url.replace("128b.png", "512b.png") : sticker.image_url;
        }
        DialogBigSticker.showSticker(getActivity(), file.exists() ? file.getPath() : null, graffiti);
    }

    private void showSharePopup(View anchor) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        // Item ids 1 and 2 tell the two actions apart; any id other than 1 shares to a friend.
        popup.getMenu().add(0, 1, 0, R.string.menu_action_repost_to_wall);
        popup.getMenu().add(0, 2, 0, R.string.menu_action_share_to_friend);
        popup.setOnMenuItemClickListener(item -> {
            ShareImagePrinter printer = new ShareImagePrinter(stickerSet, (ActivityExtended) getActivity());
            if (item.getItemId() == 1)
                printer.shareToWall();
            else
                printer.shareToFriend();
            return true;
        });
        popup.show();
    }

    private void openRelated(StickerSet set) {
        // The "more" tile opens the full list of sets related to this one; any other tile opens
        // that set's own page.
        if (set.thumb_url.equals("more"))
            startActivity(new Intent(getContext(), ActivityFragment.class)
                    .putExtra("type", ActivityFragment.FragmentType.STICKERS)
                    .putExtra("related_for_id", stickerSet.set_id));
        else
            startActivity(new Intent(getContext(), ActivityStickerSet.class).putExtra("set_id", set.set_id));
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null)
            mAdapter.onDestroy();
        // As in the catalogue and my sets, changed favourites are synced once, when the page closes.
        if (Sets.getBoolean("favourite_stickers_changed", false))
            new SyncUserStorage().syncSaveFavourites();
        super.onDestroy();
    }

    /** Progress of the download service, shown at the bottom of the page with a Cancel button. */
    private class DownloadReceiver extends ResultReceiver {
        private ProgressBar prgProgress;
        private TextView tvPercent, tvProgress;

        /**
         * new Handler() is bound to the thread that builds the receiver, the main thread here, so
         * onReceiveResult runs where views can be changed.
         */
        DownloadReceiver(Handler handler) {
            super(handler);
            FrameLayout root = (FrameLayout) getView();
            // Without a view no progress view is added, loadingView stays as it was, and
            // updateButtons is skipped.
            if (root == null)
                return;
            loadingView = UIUtils.inflate(getContext(), R.layout.downloading_placeholder);
            // The fragment's root has to be a FrameLayout for this cast and the bottom gravity.
            root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            loadingView.findViewById(R.id.tvHintBackground).setVisibility(View.GONE);
            prgProgress = UIUtils.getView(loadingView, R.id.prgProgress);
            tvPercent = UIUtils.getView(loadingView, R.id.tvPercent);
            tvProgress = UIUtils.getView(loadingView, R.id.tvProgress);
            tvPercent.setText("0 %");
            // The start state reads "0 %" and "0/<count>" with the set's sticker count.
            tvProgress.setText("0/" + stickerSet.count);
            loadingView.findViewById(R.id.btnCancel).setOnClickListener(v -> {
                // The downloader is looked up again at click time; it is null once the download
                // has ended.
                ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(stickerSet.set_id);
                if (downloader != null)
                    downloader.cancel();
            });
            updateButtons();
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Results that come after the progress view was removed, or when none was added, are
            // ignored.
            if (loadingView == null)
                return;
            if (resultCode == ServiceDownloadStickerSet.UPDATE_PROGRESS) {
                int max = resultData.getInt("max");
                int progress = resultData.getInt("progress");
                // A zero max or progress leaves the earlier value in place; with max 24 and
                // progress 6 the text shows "6/24".
                if (max != 0)
                    prgProgress.setMax(max);
                if (progress != 0) {
                    prgProgress.setProgress(progress);
                    tvPercent.setText(Utils.getPercentFrom(progress, prgProgress.getMax()) + " %");
                    tvProgress.setText(progress + "/" + prgProgress.getMax());
                }
                return;
            }
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            loadingView = null;
            if (resultCode == ServiceDownloadStickerSet.END) {
                stickerSet.isStickersLoaded = true;
                if (isAdded())
                    MyToast.toast(getContext(), getString(R.string.text_stickerset_load_success, stickerSet.getTitle()));
            } else if (resultData.getInt("code") != -1) {
                MyToast.toast(getContext(), R.string.text_download_stickerset_error);
            }
            // The download button comes back unless END marked the stickers as loaded.
            if (isAdded())
                updateButtons();
        }
    }
}
