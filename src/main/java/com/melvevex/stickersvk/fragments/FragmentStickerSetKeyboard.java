/*
 * Shows one sticker set as a grid page inside the sticker keyboard pager. The set comes from
 * newInstance, or after recreation from DBHelper by its saved id. onViewCreated builds the grid,
 * then loadStickers loads thumbs, or first loads a custom set's details when its count is -1. A
 * tap on a sticker goes to onStickerClick only once the set's files are installed. Otherwise the
 * user is asked to install, which starts ServiceDownloadStickerSet with a DownloadReceiver; the
 * receiver shows a progress overlay and blocks taps until the download ends. Each onSelect with
 * loaded thumbs runs CheckSetModified, which may swap in an updated set and reload it.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterStickerSet;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.helpers.StickerSetDownloadHelper;
import com.melvevex.stickersvk.services.ServiceDownloadStickerSet;
import com.melvevex.stickersvk.utils.CustomStickersLoader;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.DialogBigSticker;
import com.melvevex.stickersvk.view.StickersKeyboard;
import com.melvevex.stickersvk.view.ViewPagerNonSwipeable;

import java.io.File;

public class FragmentStickerSetKeyboard extends BaseFragment {

    /**
     * Set true whenever a DownloadReceiver is constructed and cleared when it gets ERROR or END;
     * while true, item taps are ignored.
     */
    private boolean isFilesLoading = false;

    /**
     * Replaced in place by CheckSetModified and by the custom set loader, so code must re-read
     * this field rather than keep a copy.
     */
    private StickerSet stickerSet;

    /**
     * Gets the tapped Sticker with int argument 0; replaced on every onSelect(Object).
     */
    private Callback onStickerClick;
    LinearLayoutTouchHandler gridTouchWrapper;
    private RecyclerView rvGridRecent;

    private AdapterStickerSet mAdapter;
    private TextView tvLoadError;
    private TextView tvHeaderTitle;
    private ProgressBar prgLoading;

    /**
     * Starts with 4 spans; calculateItemWidth later replaces the span count.
     */
    private GridLayoutManager mGridManager;

    /**
     * Assigned from outside; it must be set before onViewCreated for the touch wrapper to get it,
     * and CheckSetModified uses it to update this page's pager item.
     */
    public ViewPagerNonSwipeable parentViewPager;


    /**
     * The set and callback are kept in fields, not arguments; setRetainInstance keeps these fields
     * across configuration changes, and only the set id is written to the saved state as a
     * fallback.
     */
    public static FragmentStickerSetKeyboard newInstance(StickerSet stickerSet, Callback onStickerClick) {
        FragmentStickerSetKeyboard baseFragment = new FragmentStickerSetKeyboard();
        baseFragment.stickerSet = stickerSet;
        baseFragment.onStickerClick = onStickerClick;
        baseFragment.setRetainInstance(true);
        return baseFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onViewCreated reloads the full set from DBHelper when the field is
        // empty.
        if (stickerSet != null) {
            outState.putString("set_id", stickerSet.set_id);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stickerset_keyboard, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On a first attach the grid does not exist yet, so this does nothing; it takes effect
        // when a retained instance is attached again.
        calculateItemWidth();
    }

    /**
     * Runs only once the grid exists and the fragment is added; called from onAttach,
     * onViewCreated and onSelect(Activity).
     */
    private void calculateItemWidth() {
        if (rvGridRecent != null && isAdded()) {
            CommonUtils.calculateStickerPreviewWidth(rvGridRecent, true, new Callback() {
                @Override
                public void onCallback(Object result, int itemWidth) {
                    // The adapter gets the item width and the grid takes the callback's intParam
                    // as its span count, then every item is bound again so the new sizes apply.
                    mAdapter.setItemWidth(itemWidth);
                    mGridManager.setSpanCount(intParam);
                    rvGridRecent.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tvLoadError = (TextView) findViewById(R.id.tvTextStatus);
        gridTouchWrapper = (LinearLayoutTouchHandler) findViewById(R.id.gridTouchWrapper);
        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);

        UIUtils.setTextColotRes(tvLoadError, R.color.md_red_600);
        // The catalog button from the shared status layout has no use on this page.
        findViewById(R.id.btnShowStickersCatalog).setVisibility(View.GONE);
        tvLoadError.setVisibility(View.GONE);
        tvLoadError.setText(R.string.text_load_stickerset_error);
        // The error text doubles as a retry button through onClickListener.
        tvLoadError.setOnClickListener(onClickListener);

        // A null set means the fragment was recreated without its fields; only the saved id can
        // bring it back.
        if (stickerSet == null) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("set_id")) {
                    String set_id = savedInstanceState.getString("set_id");
                    stickerSet = DBHelper.getInstance().getStickerSetById(set_id);
                }
            }

            // Leaving here means the grid, adapter and loads are never set up; a tap on the error
            // text then returns at once because the set is still null.
            if (stickerSet == null) {
                tvLoadError.setVisibility(View.VISIBLE);
                prgLoading.setVisibility(View.GONE);
                return;
            }
        }


        DBHelper.getInstance().updateStickersetLastAccess(stickerSet.set_id);

        // 4 is only the first span count, used until calculateItemWidth runs.
        mGridManager = new GridLayoutManager(getActivity(), 4);
        rvGridRecent = (RecyclerView) findViewById(R.id.rvGridStickers);
        rvGridRecent.setLayoutManager(mGridManager);
        mAdapter = new AdapterStickerSet(getActivity(), R.layout.item_sticker_image);
        mAdapter.setStickerSet(stickerSet);
        rvGridRecent.setAdapter(mAdapter);
        // The grid now exists, so this call does its work, unlike the one from onAttach.
        calculateItemWidth();

        // The header is added before any stickers, so it sits ahead of every sticker row.
        setHeaderStickersetTitle();

        mGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isHeaderFooter = (mAdapter.isHeader(position) || mAdapter.isFooter(position));
                // Header and footer rows fill the whole row; with 4 spans a header takes 4 cells
                // and each sticker takes 1.
                return isHeaderFooter ? mGridManager.getSpanCount() : 1;
            }
        });

        mAdapter.onLongClickCallback = onLongClickCallback;
        mAdapter.onItemClickCallback = onItemClickCallback;

        gridTouchWrapper.init(getActivity(), mAdapter, rvGridRecent);
        gridTouchWrapper.setNonSwipeViewPager(parentViewPager);


        loadStickers();
        // Acts only if thumbs are already loaded, as with a retained set whose download service is
        // still running, and then attaches a new receiver to it.
        checkServiceDownloader();
    }

    private void setHeaderStickersetTitle() {
        View header_base = UIUtils.inflate(getContext(), R.layout.header_list_title_base);
        tvHeaderTitle = (TextView) UIUtils.getView(header_base, R.id.txtHeader);

        mAdapter.addHeader(tvHeaderTitle);
        updateTitle();
    }

    /**
     * A Custom set with count -1 has not had its details loaded yet, so the title shows a loading
     * text until the custom loader calls this again.
     */
    private void updateTitle() {

        if (stickerSet.getType() == StickerSet.Types.Custom && stickerSet.count == -1) {
            tvHeaderTitle.setText(R.string.text_status_loading);
        } else {
            tvHeaderTitle.setText(stickerSet.getTitle());
        }
    }

    @Override
    public void onSelect(Object callbackObject) {
        // The new callback is stored before delegating, so taps after this selection go to it.
        onStickerClick = (Callback) callbackObject;
        onSelect(getActivity());
    }

    /**
     * Two paths: a Custom set with count -1 goes through LoadCustomStickerSetAsFavourite, which
     * calls back into here once the count is known; any other set downloads its thumbs.
     */
    private void loadStickers() {
        if (stickerSet.getType() == StickerSet.Types.Custom && stickerSet.count == -1) {
            new LoadCustomStickerSetAsFavourite().execute();
            return;
        }

        new StickerSetDownloadHelper(getActivity(), stickerSet).setOnCompleteCallback(new Callback() {
            @Override
            public void onCallback(Object object, int errorCode) {
                onThumbsLoaded();
            }
        }).downloadThumbs();
    }

    private void onThumbsLoaded() {
        prgLoading.setVisibility(View.GONE);

        if (!stickerSet.isThumbsLoaded) {
            tvLoadError.setVisibility(View.VISIBLE);
        } else {
            // Thumbs are appended without clearing; CheckSetModified empties the list before it
            // calls loadStickers again.
            mAdapter.list.addAll(stickerSet.thumbs);
            mAdapter.notifyDataSetChanged();

            // A Custom set that loaded with count 0 is empty, so the error text is reused for the
            // empty message; a tap on it still retries the load.
            if(stickerSet.getType() == StickerSet.Types.Custom && stickerSet.count == 0){
                if(hasActivity()) tvLoadError.setText(R.string.toast_stickerset_empty);
                tvLoadError.setVisibility(View.VISIBLE);
            }

            // Runs here as well because in onViewCreated the thumbs were not loaded yet, so a
            // download already in progress would get no receiver.
            if(hasActivity()) checkServiceDownloader();
        }
    }


    private void checkServiceDownloader() {
        if (stickerSet != null && stickerSet.isThumbsLoaded) {
            if (ServiceDownloadStickerSet.isDownloading(stickerSet.set_id)) {
                ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(stickerSet.set_id);
                // Each new DownloadReceiver builds its own overlay and sets isFilesLoading, so
                // rebinding restores the progress view for this fragment.
                if(downloader!=null) downloader.rebindReceiver(new DownloadReceiver(new Handler()));
            }
        }
    }


    @Override
    public void onSelect(Activity activity) {
        if (activity == null) return;

        // The modification check runs on every selection, but only after the thumbs are loaded.
        if (stickerSet != null && stickerSet.isThumbsLoaded) {
            new CheckSetModified().execute();
        }

        calculateItemWidth();
    }


    /**
     * With "setting.show_download_confirm" true (the default) a dialog asks first; otherwise the
     * download starts at once.
     */
    private void dialogRequireInstall() {
        if (Sets.getBoolean("setting.show_download_confirm", true)) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_install_stickerset)
                    .setView(R.layout.dialog_with_checkbox)
                    .setMessage(R.string.text_install_stickerset_required)
                    .setPositiveButton(R.string.btnDownload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox is read from the dialog at click time; if checked,
                            // later installs skip this dialog.
                            AlertDialog dig = (AlertDialog) dialog;
                            CheckBox chkConfirm = (CheckBox) UIUtils.getView(dig, R.id.checkBox);

                            if (chkConfirm.isChecked()) {
                                Sets.set("setting.show_download_confirm", false);
                            }

                            dialogDownloadStickerSet();
                        }
                    })
                    .setNegativeButton(R.string.btnCancel, null)
                    .show();

            // The dialog's views exist only after show(), so the checkbox is found and pre-checked
            // here; accepting without unchecking turns the prompt off.
            CheckBox chkConfirm = (CheckBox) UIUtils.getView(dialog, R.id.checkBox);
            chkConfirm.setChecked(true);
        } else {
            dialogDownloadStickerSet();
        }
    }


    private void dialogDownloadStickerSet() {
        Intent intent = new Intent(getContext(), ServiceDownloadStickerSet.class);
        intent.putExtra("set_id", stickerSet.set_id);
        // Creating the receiver at once shows the overlay and blocks taps, before the service
        // reports anything.
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        getContext().startService(intent);
    }

    @Override
    public void onDestroy() {
        // The adapter is null when onViewCreated left early with no set.
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }

        super.onDestroy();
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no set there is nothing to retry; otherwise the error is hidden, the spinner
            // shown and loading starts again.
            if (stickerSet == null) return;
            tvLoadError.setVisibility(View.GONE);
            prgLoading.setVisibility(View.VISIBLE);
            loadStickers();
        }
    };


    private final Callback onLongClickCallback = new Callback() {
        @Override
        public void onCallback(Object object, int result) {

            Sticker sticker = mAdapter.getItem(result);
            if (stickerSet.isStickersLoaded) {
                // The file path is the stickers dir, then the set id, then the file name; set id
                // "abc" and file "1.png" give stickersDir/abc/1.png.
                File img = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
                DialogBigSticker.showSticker(getActivity(), img.getPath(), null);
            } else {
                // Without installed files there is no large image to show, so the user is asked to
                // install.
                dialogRequireInstall();
            }

        }
    };

    private final Callback onItemClickCallback = new Callback() {
        @Override
        public void onCallback(Object object, int result) {
            // Positions not below the list size are ignored, and so is every tap while a download
            // is running.
            if (result < mAdapter.list.size() && !isFilesLoading) {
                Sticker sticker = mAdapter.getItem(result);

                if (stickerSet.isStickersLoaded) {
                    if (onStickerClick != null) onStickerClick.onCallback(sticker, 0);
                } else {
                    dialogRequireInstall();
                }
            }
        }
    };


    /**
     * Receiver for StickerSet download service
     */
    private class DownloadReceiver extends ResultReceiver {
        /**
         * Holds the last nonzero max, because a progress update may carry max 0; it drives both
         * the percent and the count text.
         */
        int mMax = 0;

        /**
         * These stay null if the fragment had no view when the receiver was built.
         */
        TextView tvPercent, tvProgress;
        ProgressBar prgProgress;
        Button btnCancel;
        View loadingView;

        public DownloadReceiver(Handler handler) {
            super(handler);
            createLoadingView();
            isFilesLoading = true;
        }

        /**
         * Shown only with an activity and while "setting.show_downloaded_dialog" is true; the
         * "don't show again" box comes pre-checked.
         */
        private void successDialog() {
            if (!hasActivity()) return;

            if (Sets.getBoolean("setting.show_downloaded_dialog", true)) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_stickers_loaded)
                        .setView(R.layout.dialog_with_checkbox)
                        .setMessage(getString(R.string.text_stickerset_load_success, stickerSet.title))
                        .setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dig = (AlertDialog) dialog;
                                CheckBox chkConfirm = (CheckBox) UIUtils.getView(dig, R.id.checkBox);

                                if (chkConfirm.isChecked()) {
                                    // The choice is kept both in local settings and in
                                    // SyncUserStorage as "show_set_downloaded_dlg" = "0".
                                    Sets.set("setting.show_downloaded_dialog", false);

                                    SyncUserStorage.storageSave("show_set_downloaded_dlg", "0");
                                }

                            }
                        })
                        .show();

                CheckBox chkConfirm = (CheckBox) UIUtils.getView(dialog, R.id.checkBox);
                chkConfirm.setText(R.string.checkbox_dont_show_again);
                chkConfirm.setChecked(true);
            }
        }

        private void errorDialog() {
            if (!hasActivity()) return;

            // No error is shown when the set's files were already installed.
            if (!stickerSet.isStickersLoaded) {

                MyToast.toast(getActivity(), "Stickerset download error!");

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_dwl_sticker_error)
                        .setMessage(R.string.text_download_stickerset_error)
                        .setPositiveButton(R.string.btnClose, null)
                        .show();
            }
        }

        void createLoadingView() {
            ViewGroup parent = (ViewGroup) getView();
            // Without a fragment view no overlay is built and the view fields stay null.
            if(parent == null) return;

            // Any view with this id is removed first, so a rebind does not stack a second overlay.
            View existingLayer = parent.findViewById(R.id.layerDownloadPlaceholder);
            if(existingLayer!=null){
                parent.removeView(existingLayer);
            }

            loadingView = UIUtils.inflate(getContext(), R.layout.downloading_placeholder);
            parent.addView(loadingView);

            // The overlay is pinned to the bottom at full width for FrameLayout or RelativeLayout
            // roots; other root types keep the inflated layout params.
            if(parent instanceof FrameLayout){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                loadingView.setLayoutParams(params);

            } else if(parent instanceof RelativeLayout){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                loadingView.setLayoutParams(params);
            }


            tvPercent = (TextView) UIUtils.getView(loadingView, R.id.tvPercent);
            tvProgress = (TextView) UIUtils.getView(loadingView, R.id.tvProgress);
            prgProgress = (ProgressBar) UIUtils.getView(loadingView, R.id.prgProgress);
            btnCancel = (Button) UIUtils.getView(loadingView, R.id.btnCancel);

            View tvHintBackground = loadingView.findViewById(R.id.tvHintBackground);
            tvHintBackground.setVisibility(View.GONE);


            tvPercent.setText("0 %");
            // The count text starts at zero out of the set's count, before the service sends a
            // max.
            tvProgress.setText("0/" + stickerSet.count);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceDownloadStickerSet.Downloader downloader = ServiceDownloadStickerSet.getDownloderInstance(stickerSet.set_id);
                    // The downloader is null when no download for this set is running.
                    if (downloader != null) downloader.cancel();
                }
            });

        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == ServiceDownloadStickerSet.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                int max = resultData.getInt("max");

                // A max of 0 leaves the last max and the bar's indeterminate state unchanged.
                if (max != 0) {
                    prgProgress.setMax(max);
                    prgProgress.setIndeterminate(false);
                    mMax = max;
                }

                // A progress of 0 leaves the texts as they are; with progress 5 and max 8 the
                // count text becomes "5 /  8", since the second value is padded to width 2.
                if (progress != 0) {
                    prgProgress.setProgress(progress);
                    tvPercent.setText(Utils.getPercentFrom(progress, mMax) + "%");

                    if (stickerSet.getType() == StickerSet.Types.Archive) { //archive download, progress in Kb
                        tvProgress.setText(String.format("%1d / %2d Kb", progress, mMax));
                    }else{
                        tvProgress.setText(String.format("%1d / %2d", progress, mMax));
                    }
                }

            }

            // isFilesLoading is always cleared on ERROR and END, but removing the overlay and the
            // dialogs happen only while both the view and the overlay exist.
            if (resultCode == ServiceDownloadStickerSet.ERROR || resultCode == ServiceDownloadStickerSet.END) {
                isFilesLoading = false;
                if (getView() != null && loadingView != null) {
                    ViewGroup parent = (ViewGroup) getView();
                    parent.removeView(loadingView);

                    if (resultCode == ServiceDownloadStickerSet.END) {
                        // From now on taps send stickers instead of asking to install.
                        stickerSet.isStickersLoaded = true;
                        successDialog();
                    } else {
                        int errorCode = resultData.getInt("code");
                        if(errorCode!=-1){ //-1 is not reported as an error
                            MyToast.toast(getContext() , "StickerSet download error");
                            errorDialog();
                        }

                    }
                }
            }
        }
    }


    /**
     * Runs in the background: after a 2.5 s wait, and only if still added, it asks Firebase
     * whether the set changed. A changed set has its cached files cleared first when
     * modified_files_ts is positive; then progressUpdate swaps it in and reloads.
     */
    private class CheckSetModified extends DataLoader {
        private StickerSet mStickerSetUpdated = null;
        private FileUtils2.ClearCallback clearCacheCallback = new FileUtils2.ClearCallback() {
            @Override
            public void onCallback() {
                // Called only after the cached files are cleared, so the reload does not pick up
                // old files.
                progressUpdate();
                MyLog.log(mStickerSetUpdated.set_id + " stickerSet was updated");
            }
        };

        @Override
        public void doInBackground() {
            Utils.sleep(2500);
            if (!isAdded()) return;
            mStickerSetUpdated = new Firebase().checkStickerSetModified(stickerSet, false);

            if (mStickerSetUpdated != null) {

                if (mStickerSetUpdated.modified_files_ts > 0) { // sticker files changed, clear them first
                    CommonUtils.clearStickerFiles(stickerSet.set_id, clearCacheCallback);
                } else {
                    progressUpdate();
                }

            }
        }

        @Override
        public void onProgressUpdate() {
            prgLoading.setVisibility(View.VISIBLE);
            // The old stickers are dropped before the swap, as onThumbsLoaded only appends.
            mAdapter.list.clear();

            if(parentViewPager != null && parentViewPager.getAdapter() != null
                    && parentViewPager.getAdapter() instanceof StickersKeyboard.PagerAdapterStickers){
                StickersKeyboard.PagerAdapterStickers adapter = (StickersKeyboard.PagerAdapterStickers) parentViewPager.getAdapter();

                if(adapter!=null){
                    // The pager adapter gets the old and the updated set; this must come before
                    // the field is replaced.
                    adapter.updateItem(stickerSet, mStickerSetUpdated);
                }
            }

            stickerSet = mStickerSetUpdated;
            mAdapter.setStickerSet(stickerSet);
            mAdapter.notifyDataSetChanged();
            // Both flags are reset so loadStickers downloads thumbs again and taps ask to install
            // the new files.
            stickerSet.isStickersLoaded = false;
            stickerSet.isThumbsLoaded = false;

            // Cached images are dropped so old thumbnails are not shown for the new set.
            mAdapter.imageCache.clear();

            loadStickers();
        }
    }


    /**
     * Загружает информацию о наборе стикеров через CustomStickersLoader,
     * затем загружает сами стикеры.
     */
    private class LoadCustomStickerSetAsFavourite extends DataLoader {
        @Override
        public void doInBackground() {
            CustomStickersLoader csl = CustomStickersLoader.getInstance();

            // The second argument is the set id with "kb" added, so id "42" becomes "42kb".
            csl.getStickerSet(stickerSet.set_id, stickerSet.set_id + "kb", true, new Callback() {
                @Override
                public void onCallback(Object set_id, int errorCode) {

                    // Error code -1 still calls progressUpdate, with the set unchanged, so the
                    // page shows the error instead of waiting.
                    if (errorCode == -1) {
                        progressUpdate();
                        return;
                    }

                    // Results for another set id are ignored.
                    if (set_id.equals(stickerSet.set_id)) {
                        // The set is replaced by the loader's copy; if that is null,
                        // onProgressUpdate shows the error text.
                        stickerSet = csl.getStickerSet(stickerSet.set_id);
                        mAdapter.setStickerSet(stickerSet);

                        progressUpdate();
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate() {
            if(stickerSet == null) {
                tvLoadError.setVisibility(View.VISIBLE);
                return;
            }

            // The adapter may hold a new set from the background callback, so it is redrawn before
            // the title is updated.
            mAdapter.notifyDataSetChanged();

            updateTitle();

            // Once the custom set has its real count, loadStickers goes on to the thumb download
            // instead of running this loader again. If the count is still -1, the error text is
            // shown, and a tap on it tries again.
            if (stickerSet.getType() == StickerSet.Types.Custom && stickerSet.count == -1) {
                prgLoading.setVisibility(View.GONE);
                tvLoadError.setVisibility(View.VISIBLE);
                return;
            }
            loadStickers();
        }
    }
}
