/*
 * Shows a downloaded document as an image or as a looping video, either inside a dialog with its
 * own toolbar or embedded in an activity. onViewCreated reads its values from the saved state or
 * the arguments and then takes one path: a video source goes to setVideoView, a gif url is passed
 * to Utils.openUrl and the activity finishes, and anything else is loaded from the cache folder or
 * fetched by DownloadGif. DownloadGif writes a ".tmp" file, renames it into the cache, and then
 * either shows the image or saves the video file. The UI handlers and the loader share the loaded,
 * isVideo, filename and stop_download fields, and close sets stop_download so that a running
 * download halts.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.helpers.DownloadToGalleryHelper;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FragmentGifView extends BaseFragment {
    /**
     * Filled in onViewCreated from the keys that onSaveInstanceState writes, so a rebuilt view
     * reads the same values.
     */
    String title, url, acc_key, owner, id, videoSrc, ext;
    long size_bytes;
    TouchImageView baseImageView;
    TextView tvPercent, tvSize;
    VideoView videoView;
    ProgressBar prgLoading;

    /**
     * close sets stop_download, and the download loop checks it after every chunk. added keeps the
     * add-document action to one call.
     */
    boolean stop_download = false, added = false;
    boolean loaded = false;
    boolean isVideo = false;
    MyToast toast;

    /**
     * Cache path of the document that saveFile hands to the gallery helper. doInBackground sets it
     * before the transfer starts, not after it ends.
     */
    String filename = "";
    private boolean isGif;

    /**
     * Only ACTION_DOWN is handled, so one press of Back closes the dialog once instead of on both
     * down and up.
     */
    private final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                close();
                return true;
            }
            return false;
        }
    };

    public FragmentGifView() {
    }

    /**
     * A missing "ext" argument throws a NullPointerException at equals. isGif and isVideo are
     * preset here so that they are already set when the dialog is shown.
     */
    @Deprecated
    public static void createUnused(Context context, Bundle args) {
        FragmentGifView fr = new FragmentGifView();

        final AppCompatActivity a = (AppCompatActivity) UIUtils.scanForActivity(context);
        fr.setArguments(args);
        fr.isGif = args.getString("ext").equals("gif");
        fr.isVideo = args.getString("video") != null;
        fr.show(a.getSupportFragmentManager(), "gif");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog);
        // The retained instance keeps its fields through rotation. Bundle values are still saved
        // so that onViewCreated can reread them.
        setRetainInstance(true);        //ORIENTATION SAVING
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // safety check
        if (isGif && isShowAsDialog && getDialog() != null) {
            // Only a gif shown as a dialog is stretched to full screen. A video in that dialog
            // also gets no dim behind it.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //animation set
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            if (isVideo) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.dimAmount = 0f;
                getDialog().getWindow().setAttributes(params);
            }
        }
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putString("url", url);
        outState.putLong("size", size_bytes);
        outState.putString("ext", ext);
        outState.putString("acc_key", acc_key);
        outState.putString("owner", owner);
        outState.putString("id", id);
        outState.putString("video", videoSrc);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gif_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isShowAsDialog) {
            getView().findViewById(R.id.toolbar).setVisibility(View.GONE);
            UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);
            getActivity().setTitle(R.string.action_title_document);
        } else {
            // In dialog mode the fragment's own toolbar holds the menu and a close button, because
            // the activity's action bar is not used.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setOnMenuItemClickListener(onToolbarMenuClickListener);
            toolbar.inflateMenu(R.menu.menu_gif_view);
            tintingMenu(toolbar.getMenu());

            ImageButton closeButton = new ImageButton(getActivity());
            closeButton.setImageResource(R.drawable.ic_close_white_24dp);
            closeButton.setBackgroundResource(R.drawable.btn_selector_transparent);
            toolbar.addView(closeButton);
            closeButton.setOnClickListener(v -> close());
        }

        // onCreateOptionsMenu then inflates the menu, but only when the fragment is not a dialog,
        // so the menu never appears twice.
        setHasOptionsMenu(true);//call to onCreateOptionMenu

        // The saved state wins over the arguments, so values restored after recreation are used
        // first.
        Bundle b = savedInstanceState;

        if (b == null) {
            b = getArguments();
        }

        title = b.getString("title");
        url = b.getString("url");
        size_bytes = b.getLong("size");
        ext = b.getString("ext");
        acc_key = b.getString("acc_key");
        owner = b.getString("owner");
        id = b.getString("id");
        videoSrc = b.getString("video");
        toast = new MyToast(getActivity());
        // ext must be present here, or equals throws.
        isGif = ext.equals("gif");


        tvPercent = (TextView) findViewById(R.id.tvPersent);

        baseImageView = (TouchImageView) findViewById(R.id.baseImageView);
        tvSize = (TextView) findViewById(R.id.tvLoadedSize);
        videoView = (VideoView) findViewById(R.id.videoView);
        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);

        baseImageView.setImageBitmap(null);
        // AUDIOFOCUS_NONE (API 26+) lets the video play without requesting audio focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);

        tvSize.setVisibility(View.GONE);
        tvPercent.setText("0%");

        if (isShowAsDialog) getDialog().setOnKeyListener(onKeyListener);

        // A video source takes priority, and the return skips the cache lookup for the image.
        if (!TextUtils.isEmpty(videoSrc)) {
            setVideoView();
            return;
        }

        if (isGif) {// gifs are opened by url outside
            Utils.openUrl(url, getContext());
            getActivity().finish();
            return;
        }

        videoView.setVisibility(View.GONE);//hide videoView
        // Built the same way as in doInBackground: cache dir + "docs" + url path + "." + ext. For
        // example, url path "/d/12/file" with ext "jpg" gives "<cache>docs/d/12/file.jpg", so a
        // file fetched earlier is shown without network access.
        String fn = FileUtils2.getCacheDir(getActivity()) + "docs" + Uri.parse(url).getPath() + "." + ext;

        if (new File(fn).exists()) {
            setImageView(fn);
            tvPercent.setVisibility(View.INVISIBLE);
            prgLoading.setVisibility(View.GONE);
            loaded = true;
            filename = fn;
        } else
            new DownloadGif().execute();

    }

    /**
     * Icons are tinted with title_text only outside night mode, where the white icons would not
     * stand out against the toolbar.
     */
    private void tintingMenu(Menu menu) {
        if (!UiHelper.isNight()) {
            menu.findItem(R.id.menu_item_savedoc).setIcon(UIUtils.getTintDrawable(getContext(), R.drawable.ic_save_white_24dp, R.color.title_text));
            menu.findItem(R.id.menu_item_add_doc).setIcon(UIUtils.getTintDrawable(getContext(), R.drawable.ic_ab_add, R.color.title_text));
        }
    }

    private void setVideoView() {
        Uri videoURI = Uri.parse(videoSrc);

        // Once prepared, the spinner is hidden and playback loops. isVideo becomes true only at
        // this point, so the save action knows to download the file.
        videoView.setOnPreparedListener(mp -> {
            prgLoading.setVisibility(View.GONE);
            mp.setLooping(true);
            isVideo = true;
            videoView.start();
        });
        // When playback fails, the document is downloaded instead and shown as an image, because
        // isVideo is now false. Returning false leaves VideoView's default error handling in
        // place.
        videoView.setOnErrorListener((mediaPlayer, i, i1) -> {
            videoView.setVisibility(View.GONE);
            isVideo = false;
            new DownloadGif().execute();
            return false;
        });

        videoView.setVideoURI(videoURI);
        baseImageView.setVisibility(View.INVISIBLE);
        tvPercent.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isShowAsDialog) {
            inflater.inflate(R.menu.menu_gif_view, menu);
            tintingMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action-bar items go through the same listener as the dialog toolbar, so both modes
        // behave alike.
        return onToolbarMenuClickListener.onMenuItemClick(item);
    }

    Toolbar.OnMenuItemClickListener onToolbarMenuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_savedoc:
                    // If an image is not loaded yet, only the wait toast appears, since its
                    // download is already running. A video starts a download here, and postExecute
                    // then calls saveFile because isVideo is true.
                    if (!loaded) {
                        toast.fast(R.string.text_please_wait);
                        if (isVideo) {
                            prgLoading.setVisibility(View.VISIBLE);
                            new DownloadGif().execute();
                        }
                    } else {
                        saveFile();
                    }
                    break;

                case R.id.menu_item_add_doc:
                    if (!added) {
                        CommonUtils.addDocument(getContext(), owner, id, acc_key);
                        // The icon becomes a check mark and added blocks repeat calls for the life
                        // of this fragment.
                        item.setIcon(R.drawable.ic_ab_done);
                        added = true;
                    }
                    break;

                case android.R.id.home:
                    close();
                    break;
            }
            return true;
        }
    };

    void close() {
        // The flag is set before dismiss so that the loader stops writing and postExecute leaves
        // the views alone.
        stop_download = true;
        dismiss();
    }

    /**
     * publishProgress passes nothing, so mProgress and downloaded_size are the fields that carry
     * progress from doInBackground to onProgressUpdate.
     */
    private class DownloadGif extends DataLoader {

        boolean error_occurred = false;
        long downloaded_size = 0;
        private String mProgress;
        private String file_path;

        @Override
        public void preExecute() {
            tvSize.setText("");
            tvSize.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            File file = null;
            try {
                // Define Saved File
                String folder = FileUtils2.getCacheDir(getActivity()) + "docs";
                File f = new File(folder);

                if (!f.exists()) f.mkdirs();
                String t = Uri.parse(url).getPath();

                File fl = new File(folder, t + "." + ext);
                // the URL's path may hold folders of its own
                fl.getParentFile().mkdirs();

                filename = fl.getAbsolutePath();
                // Writing goes to a ".tmp" sibling, so the path that onViewCreated checks only
                // ever holds a complete file.
                file = new File(filename + ".tmp");

                // Init Down
                URL mUrl = new URL(url);
                URLConnection connection = mUrl.openConnection();
                connection.connect();

                FileOutputStream fos = new FileOutputStream(file);

                InputStream is = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int len1;
                long timer = System.currentTimeMillis();

                // read returns -1 at end of stream, so the loop ends. Each pass writes at most
                // 1024 bytes.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                    downloaded_size += len1;

                    // Progress is published at most once every 200 ms. For example, 512000 of
                    // 1024000 bytes gives "50.0%". If size_bytes is 0, the float division yields
                    // Infinity, and the text shows that. The format uses the default locale's
                    // decimal separator.
                    if (System.currentTimeMillis() - timer > 200) {
                        mProgress = String.format("%.1f", (float) downloaded_size / size_bytes * 100) + "%";
                        publishProgress();
                        timer = System.currentTimeMillis();
                    }

                    // Stopping returns without publishing, so postExecute sees no error and
                    // returns early because stop_download is set.
                    if (stop_download) {
                        fos.close();
                        file.delete();
                        return;
                    }

                }

                fos.close();

                // The rename happens only after the whole stream has been written, and it turns
                // the temporary file into the cached one.
                file.renameTo(fl);//rename from tmp
                mProgress = "100%";
                publishProgress();
                file_path = fl.getAbsolutePath();

                if (isGif == false)//short pause for non-gif files
                    Utils.sleep(150);

            } catch (Exception e) {
                error_occurred = true;
                if (file != null) file.delete();
                MyLog.log(e);
            }
        }

        @Override
        public void onProgressUpdate() {
            tvPercent.setText(mProgress);
            String ss = Utils.convertBytesToReadableSize(downloaded_size) + "/" + Utils.convertBytesToReadableSize(size_bytes);
            tvSize.setText(ss);
        }

        @Override
        public void postExecute() {
            // After close, the dialog may already be gone, so no view is touched.
            if (stop_download) return;
            if (error_occurred) {
                tvPercent.setText(R.string.loading_data_error);
                tvPercent.setTextColor(Color.RED);
            } else {

                // A video download is saved to the gallery instead of being displayed, because the
                // VideoView is already playing it.
                if (!isVideo) setImageView(file_path);
                else saveFile();

                tvPercent.setVisibility(View.INVISIBLE);
                loaded = true;
            }
            tvSize.setVisibility(View.GONE);
            prgLoading.setVisibility(View.GONE);
        }
    }

    /**
     * The helper receives this fragment, so a permission it requests reports back to
     * onRequestPermissionsResult below.
     */
    private void saveFile() {
        DownloadToGalleryHelper saveHelper = new DownloadToGalleryHelper(getContext(), null);
        saveHelper.setFragment(this).saveFileToGallery(getActivity(), filename);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23) {
            // Saving is retried when the first result is granted or when the results array is
            // empty.
            if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            }
        }
    }

    void setImageView(String filename) {
        baseImageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        File f = new File(filename);

        try {
            // The integer division makes the threshold strictly over 500 KiB. At 512000 bytes,
            // 512000/1024 = 500, so the file is decoded at full size. At 513024 bytes the quotient
            // is 501, so the full decode is scaled and cropped to 1024x768.
            Bitmap bm = (f.length() / 1024 > 500) ?
                    ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filename), 1024, 768) : BitmapFactory.decodeFile(filename);

            baseImageView.setImageBitmap(bm);
        } catch (OutOfMemoryError e) {
            tvPercent.setText(e.getMessage());
            tvPercent.setVisibility(View.VISIBLE);
            MyToast.toast(getActivity(), e.getMessage());
        } catch (Exception e) {
            tvPercent.setText(e.getMessage());
            tvPercent.setVisibility(View.VISIBLE);
            MyToast.toast(getActivity(), e.getMessage());
        }
    }
}
