/*
 * Shows a full-screen, swipeable photo viewer built on a ViewPager, in one of two modes: a fixed
 * list of photos handed over through the static mStaticList map under a random key, or a VK album
 * fetched five photos at a time as the user reaches the last loaded page. Each page change runs
 * selectImage, which updates the description, like and comment counters and position label, starts
 * a per-photo info load when counts are unknown, and asks for the next album chunk. Menu actions
 * and the like button all act on adapter.get(selected_position). Network work runs in DataLoader
 * subclasses whose postExecute writes results into the views.
 */
package com.melvevex.stickersvk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterSinglePhoto;
import com.melvevex.stickersvk.helpers.DownloadToGalleryHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySingleImage extends ActivityExtended {

    ViewPager viewPager;

    AdapterSinglePhoto adapter;
    TextView tvLikesCount, tvPhotoCommentCount, tvImagesCount, tvDescription;
    ImageButton imgBtnLikes;
    View layoutInfo;
    ProgressBar mProgressLoadAlbum, mPrgLoadingMoreAlbum;

    /**
     * Key into mStaticList in photos mode, kept so onSaveInstanceState can store it and a
     * recreated activity can look up the same list; stays empty in album mode.
     */
    String list_tag = "";

    MyToast toast;
    /**
     * Also the index every menu action and the like button read through adapter.get, so it must
     * stay within the adapter's range.
     */
    int selected_position = 0;// selected item on viewpager
    /**
     * album_offset grows by the number of items each album fetch returns; album_size is the total
     * count reported by the server and is shown as the denominator of the position label instead
     * of the adapter count.
     */
    private int album_offset = 0, album_size = 0;
    /**
     * album_is_end becomes true once a fetch returns fewer than five items, which stops
     * selectImage from requesting more.
     */
    private boolean album_is_end = false, isAlbum = false;
    private String album_id, album_owner;
    /**
     * Guards against a second LoadAlbumPhotos running at once; it is set before each execute and
     * cleared at the end of postExecute.
     */
    private boolean album_is_loading = false;

    /**
     * Process-wide map from a random key to a photo list, so a list can reach the viewer without
     * being packed into the Intent; only the key travels as an extra.
     */
    public static HashMap<String, ArrayList<Attachment.Photo>> mStaticList = new HashMap<>();

    /**
     * The photo list is copied into a new ArrayList, so later changes to att.images do not change
     * the viewer's list, though the Photo objects themselves are shared.
     */
    public static void startNewInstance(Context c, Attachment att, int selected) {
        String key = UUID.randomUUID().toString();
        ArrayList<Attachment.Photo> items = new ArrayList<>(att.images);
        mStaticList.put(key, items);

        Intent i = new Intent(c, ActivitySingleImage.class);
        i.putExtra("list_tag", key);
        i.putExtra("selected", selected);
        i.putExtra("action", "photos");

        c.startActivity(i);
    }

    /**
     * Album mode carries only owner and album ids; the photos are fetched after the activity
     * starts.
     */
    public static void showPhotoAlbum(String owner_id, String album_id, Context c) {
        Intent i = new Intent(c, ActivitySingleImage.class);
        i.putExtra("action", "album");
        i.putExtra("owner_id", owner_id);
        i.putExtra("album_id", album_id);
        c.startActivity(i);
    }

    private boolean isNight() {
        return UiHelper.isNight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside night mode a dark overlay theme is applied, and the toolbar title, navigation
        // bar and like colours below are forced light-on-dark so the viewer looks dark in both
        // modes.
        if (!isNight()) {
            setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        }
        UiHelper.applyNightModeStyle(this);
        setContentView(R.layout.activity_image_full);

        toast = new MyToast(this);

        Toolbar toolbar = UIUtils.setToolbarWithBackArrow(this, R.id.toolbar, isNight() ? 0 : R.color.white);
        setTitle(R.string.title_image_view);

        toolbar.setBackgroundResource(R.color.black_half_transparent);
        if (!isNight()) toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isNight()) {
            // On API 26 and newer the light-navigation-bar flag is cleared so the bar's icons stay
            // readable on the black bar set just after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // FLAG_FULLSCREEN hides the status bar for the whole activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no saved state the launch Intent extras are read instead; onSaveInstanceState
        // stores the same keys, so either source can be read the same way.
        if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();

        // Chooses the mode; a missing or unknown action matches neither case, leaving mList empty
        // and isAlbum false.
        String action = UIUtils.getStringFromBundle(savedInstanceState, "action", "");
        ArrayList<Attachment.Photo> mList = new ArrayList<>();

        FIND_ACTION:
        {
            switch (action) {
                case "photos":
                    list_tag = savedInstanceState.getString("list_tag");
                    // The map lives only in memory, so after the process is recreated the key can
                    // map to nothing; a null or empty list ends the activity here.
                    mList = mStaticList.get(list_tag);

                    // Only photos mode stores "selected"; onSaveInstanceState omits it for albums,
                    // so a restored album starts at position 0.
                    if (savedInstanceState.containsKey("selected"))
                        selected_position = savedInstanceState.getInt("selected");
                    if (mList == null || mList.isEmpty()) {
                        finish();
                        return;
                    }
                    break;
                case "album":
                    album_owner = savedInstanceState.getString("owner_id");
                    album_id = savedInstanceState.getString("album_id");

                    isAlbum = true;
                    break;
            }
        }

        // Reached with an empty list only when the action matched neither case; finish() does not
        // return from this method, so the view setup below still runs.
        if (!isAlbum && mList.isEmpty()) finish();

        viewPager = (ViewPager) findViewById(R.id.pager);
        tvDescription = (TextView) findViewById(R.id.tvPhotoText);
        imgBtnLikes = (ImageButton) findViewById(R.id.imgBtnLike);
        tvLikesCount = (TextView) findViewById(R.id.tvLikesCount);
        tvPhotoCommentCount = (TextView) findViewById(R.id.tvPhotoCommentCount);
        layoutInfo = findViewById(R.id.layoutInfo);

        tvImagesCount = (TextView) findViewById(R.id.tvPhotosCount);
        mProgressLoadAlbum = (ProgressBar) findViewById(R.id.progressLoadAlbum);
        mPrgLoadingMoreAlbum = (ProgressBar) findViewById(R.id.prgLoadingMoreAlbum);

        tvPhotoCommentCount.setText("");

        tvDescription.setMovementMethod(new ScrollingMovementMethod());


        if (isNight())
            UIUtils.setTextColotRes(tvPhotoCommentCount, R.color.grey_dark);


        // Photos mode fills the adapter now; album mode starts empty and is filled by
        // LoadAlbumPhotos.postExecute.
        adapter = new AdapterSinglePhoto(this);
        adapter.mImages.addAll(mList);
        adapter.setOnPhotoClick(onClickListener);

        viewPager.addOnPageChangeListener(onPageChange);
        viewPager.setAdapter(adapter);

        tvPhotoCommentCount.setOnClickListener(onClickListener);
        // Without the "wall" permission the like button gets no listener, so tapping it does
        // nothing.
        if (VkApi.hasPermisson("wall"))
            imgBtnLikes.setOnClickListener(onClickListener);

        tvImagesCount.setVisibility(View.INVISIBLE);
        mPrgLoadingMoreAlbum.setVisibility(View.INVISIBLE);

        if (!isAlbum)
            mProgressLoadAlbum.setVisibility(View.GONE);

        // On an empty adapter selectImage returns at once, so in album mode the first real
        // selection happens when the first chunk arrives.
        selectImage(selected_position);// select initial photo

        // Moving to a non-zero page fires onPageSelected, which runs selectImage again for that
        // page; page 0 is skipped because the pager already shows it.
        if (selected_position != 0) viewPager.setCurrentItem(selected_position);

        if (isAlbum) {
            // Set before execute so selectImage, run later from page changes, cannot start a
            // second load for the same offset.
            album_is_loading = true;
            tvDescription.setText("Загрузка...");
            new LoadAlbumPhotos().execute();
            layoutInfo.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves the comments label, photo taps from the adapter and the like button,
     * branching on the view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvPhotoCommentCount:
                    if (adapter.isEmpty()) return;

                    Attachment.Photo p = adapter.get(selected_position);
                    showPhotoComments(mContext, p);
                    break;
                case R.id.imgDisplay:
                    // A photo tap toggles the info panel and the action bar together, so both are
                    // always shown or hidden as a pair.
                    if (layoutInfo.getVisibility() == View.VISIBLE) {
                        layoutInfo.setVisibility(View.INVISIBLE);
                        getSupportActionBar().hide();
                    } else {
                        layoutInfo.setVisibility(View.VISIBLE);
                        getSupportActionBar().show();
                    }

                    // if description is empty then hide it
                    if (adapter.get(selected_position).text.isEmpty())
                        tvDescription.setVisibility(View.INVISIBLE);
                    else
                        tvDescription.setVisibility(layoutInfo.getVisibility());
                    break;
                case R.id.imgBtnLike:
                    likePhoto();
                    break;
            }
        }


    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_image_view, menu);
        if (isNight()) {
            menu.findItem(R.id.menu_item_save_image).setIcon(UIUtils.getTintDrawable(this, R.drawable.ic_save_white_24dp, R.color.title_text));
            menu.findItem(R.id.menu_item_share_image).setIcon(UIUtils.getTintDrawable(this, R.drawable.ic_share_white_24dp, R.color.title_text));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean itemVisible = false;
        // The delete item is shown only for a photo owned by the current user that is not yet
        // marked deleted.
        if (adapter.getCount() > 0 || selected_position < adapter.getCount() && VkApi.hasPermisson("photos")) {
            Attachment.Photo p = adapter.get(selected_position);

            if (p.owner_id.equals(VkApi.getUserId()) && !p.is_deleted) itemVisible = true;
            menu.findItem(R.id.menu_save_photo_to_me).setVisible(true);
        }

        menu.findItem(R.id.menu_item_delete_photo).setVisible(itemVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_open:
                openImage();
                break;
            case R.id.menu_item_copy_url:
                copyImageUrl();
                break;
            case R.id.menu_save_photo_to_me:
                savePhotoToMe();
                break;
            case R.id.menu_item_delete_photo:
                deletePhoto();
                break;
            case R.id.menu_item_save_image:
                saveImage();
                break;
            case R.id.menu_item_share_image:
                shareImage();
                break;
            case android.R.id.home:
                // Home is handled like back: the adapter is destroyed before the activity closes.
                adapter.destroy();
                close();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePhotoToMe() {
        if (isAlbum && adapter.isEmpty()) return;

        Attachment.Photo p = adapter.get(selected_position);
        // Copies the photo into the user's own photos with photos.copy, passing the access key;
        // the callback runs on the UI thread and toasts either success or the API error.
        new VkApi(getActivity()).apiThreadWithUiCallback("photos.copy", new String[]{"owner_id", p.owner_id, "photo_id", p.id, "access_key", p.acc_key}, new VKCallback() {
            @Override
            public void onResult(VkApi vk) {
                if (vk.ok()) {
                    MyToast.toast(ActivitySingleImage.this, R.string.photo_saved_to_me);
                } else {
                    MyToast.toast(ActivitySingleImage.this, getString(R.string.toast_save_picture_error) + vk.getError());
                }
            }
        });
    }

    private void deletePhoto() {
        if (adapter.getCount() > 0 || selected_position < adapter.getCount()) {
            final Attachment.Photo p = adapter.get(selected_position);
            // The description text is replaced with the deleted label before the request is sent.
            p.text = getString(R.string.text_photo_deleted);

            new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() { // delete the photo
                public void onResult(VkApi vk) {
                    // Stays 0 if the response cannot be parsed, which leads to the error toast.
                    int response = 0;
                    try {
                        response = vk.getResponseAsObject().getInt("response");
                        // Marking the photo deleted hides the delete menu item at the next menu
                        // preparation.
                        if (response == 1) p.is_deleted = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MyToast.toast(mContext, response == 1 ? R.string.text_photo_deleted : R.string.toast_delete_error);

                    adapter.notifyDataSetChanged();
                }
            }, "photos.delete", "owner_id", p.owner_id, "photo_id", p.id);

        }
    }

    @Override
    public void onBackPressed() {
        adapter.destroy();
        close();
    }

    void openImage() {
        if (isAlbum && adapter.isEmpty()) return;

        Attachment.Photo p = adapter.get(selected_position);
        // Builds the web page of the photo as "photo<owner>_<id>", e.g. owner "-10" and id "7"
        // give "photo-10_7".
        Utils.openUrl(String.format("https://vk.com/photo%s_%s", p.owner_id, p.id), this);
    }

    void copyImageUrl() {
        if (adapter.isEmpty()) return;

        Utils.copyToClipboard(adapter.get(selected_position).getBigImageUrl(), this);
        MyToast.toast(this, R.string.link_was_copied);
    }

    private void repostImage() {

    }

    private void shareImage() {
        if (adapter.isEmpty()) return;

        Attachment.Photo ph = adapter.get(selected_position);
        // The cached file is looked up by the first 14 characters of the MD5 of the big image URL
        // plus ".jpg"; if it is not there yet, nothing is shared, the user is told to wait and
        // loading of that URL is forced.
        String filePath = ImageCache.getImageCacheDir(this);
        String fileName = Utils.getStringMD5(ph.getBigImageUrl()).substring(0, 14) + ".jpg";

        File f = new File(filePath, fileName);
        if (!f.exists()) {
            toast.fast("Дождитесь загрузки изображения");
            adapter.forceLoadImage(ph.getBigImageUrl());
            return;
        }

        // A FileProvider content URI with read-permission granted lets the receiving app open the
        // file without direct file access.
        final Uri mUri = FileProvider.getUriForFile(this, "com.melvevex.stickersvk.fileprovider", f);

        Intent imageShareIntent = new Intent();
        imageShareIntent.setAction(Intent.ACTION_SEND);
        imageShareIntent.setType("image/jpeg");
        imageShareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
        imageShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        imageShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Any failure to start the chooser, such as no app accepting images, is reported with a
        // toast instead of crashing.
        try {
            startActivity(Intent.createChooser(imageShareIntent, getString(R.string.action_share)));
        } catch (Exception e) {
            toast.fast("Отсутствует приложение для отправки изображений");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant for this request code reruns saveImage; a denial or an empty result shows a
        // toast explaining the permission is needed.
        if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                MyToast.toast(mContext, R.string.toast_required_externalstorage_permission);
            }
        }
    }

    private void saveImage() {
        if (adapter.isEmpty()) return;

        Attachment.Photo ph = adapter.get(selected_position);
        // The name is the first 12 characters of the MD5 of "owner_id_id", so the same photo
        // always maps to the same name and the existence check below can skip a repeat download.
        String fileName = Utils.getStringMD5(ph.owner_id + "_" + ph.id).substring(0, 12);

        File destinationFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File saveToFile = new File(destinationFile, fileName);

        if (saveToFile.exists()) {
            toast.fast("Изображение уже существует.\n" + saveToFile.getPath());
            return;
        }

        new DownloadToGalleryHelper(mContext, ph.getBigImageUrl()).setFileName(fileName).setExt("jpg").download();
    }


    // open photo comments fragment
    public static void showPhotoComments(Context c, Attachment.Photo p) {
        // The photo object goes into StaticStorage and only its storage id is sent in the Intent
        // to the comments screen.
        String id = StaticStorage.put(p);
        c.startActivity(new Intent(c, ActivityFragment.class)
                .putExtra("type", ActivityFragment.FragmentType.PHOTO_COMMENTS).putExtra("storage_id", id));
    }

    /**
     * Fetches like and comment data for one photo and writes it into that shared Photo object, so
     * selectImage shows cached values on later visits without a new request.
     */
    class LoadPhotoInfo extends DataLoader {
        Attachment.Photo p;

        LoadPhotoInfo(Attachment.Photo p) {
            this.p = p;
        }

        boolean ok = false;

        @Override
        public void doInBackground() {
            VkApi vk = new VkApi();
            // The request id is "owner_id_id" with "_acc_key" appended when a key exists, e.g.
            // "5_42" or "5_42_k1".
            String id = p.owner_id + "_" + p.id;
            if (!p.acc_key.isEmpty()) id += "_" + p.acc_key;
            vk.api_p("photos.getById", "photos=" + id, "extended=1");
            if (vk.ok()) {
                try {
                    JSONObject photo = vk.getResponseArray().getJSONObject(0);

                    JSONObject likes = photo.getJSONObject("likes");
                    p.likes_count = likes.getInt("count");
                    p.isLiked = likes.getInt("user_likes") == 1;

                    JSONObject comments = photo.getJSONObject("comments");
                    p.comments_count = comments.getInt("count");

                    p.can_comment = photo.optInt("can_comment") == 1;
                    ok = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For API error code 7 likes_count is set to 0, so selectImage treats the counts
                // as loaded and does not retry; other errors leave the loading marker -2 in place.
                if (vk.getError() == 7) p.likes_count = 0;
            }
        }

        @Override
        public void postExecute() {
            // Views are touched only when the response parsed fully.
            if (!ok) return;
            tvLikesCount.setText(String.valueOf(p.likes_count));
            tvPhotoCommentCount.setText(p.comments_count + " " + Utils.pluralValue(mContext, R.array.plurals_comments, p.comments_count));
            updateLikeIcon(p.isLiked);
        }
    }

    private void likePhoto() {
        if (adapter.isEmpty()) return;
        Attachment.Photo p = adapter.get(selected_position);
        // A negative count means the info is not loaded yet (-1 or -2), so a like is ignored until
        // it arrives.
        if (p.likes_count < 0) return;

        // The previous state is kept for the request while the count and flag are flipped and
        // shown at once, e.g. 10 not liked becomes 11 liked before the server replies.
        final boolean isLiked = p.isLiked;
        p.likes_count += p.isLiked ? -1 : 1;
        p.isLiked = !p.isLiked;

        tvLikesCount.setText(String.valueOf(p.likes_count));
        updateLikeIcon(p.isLiked);

        VkUtils.like(mContext, p.owner_id, p.id, "photo", isLiked, new Callback() {
            @Override
            public void onCallback(Object result, int code) {

            }
        });

    }

    /**
     * Liked uses the highlight colour for icon and count; otherwise grey in night mode and white
     * by day.
     */
    private void updateLikeIcon(boolean isLiked) {
        if (isLiked) {
            UIUtils.setImageViewTint(imgBtnLikes, R.drawable.icon_like_24, R.color.liked_item_color);
            UIUtils.setTextColotRes(tvLikesCount, R.color.liked_item_color);
        } else {
            int color = isNight() ? R.color.grey_dark : R.color.white;
            UIUtils.setImageViewTint(imgBtnLikes, R.drawable.icon_like_24, color);
            UIUtils.setTextColotRes(tvLikesCount, color);
        }
    }

    /**
     * Central per-page update, run at start, on every page change and when the first album chunk
     * arrives.
     */
    private void selectImage(int position) {
        if (adapter.getCount() == 0) return;

        selected_position = position;
        adapter.setSelected(position);// set selected item(photo)

        Attachment.Photo p = adapter.get(position);
        if (p.text.isEmpty())
            tvDescription.setVisibility(View.INVISIBLE);
        else {
            tvDescription.setText(p.text);
            tvDescription.setVisibility(View.VISIBLE);
        }
        // Counts use two markers: -1 means not loaded and -2 means a load is running; switching -1
        // to -2 before execute keeps a revisit during the request from starting a second one.
        if (p.likes_count == -1 || p.likes_count == -2) { // is not loaded => load it
            tvLikesCount.setText("");
            if (p.likes_count == -1) {
                p.likes_count = -2;
                new LoadPhotoInfo(p).execute();
            }

        } else {
            tvLikesCount.setText(String.valueOf(p.likes_count));
            tvPhotoCommentCount.setText(p.comments_count + " " + Utils.pluralValue(mContext, R.array.plurals_comments, p.comments_count));
            updateLikeIcon(p.isLiked);
        }

        // In album mode the server total is used, e.g. position 3 in a 120-photo album with 5
        // loaded shows "4/120".
        final int count = isAlbum ? album_size : adapter.getCount();
        tvImagesCount.setText((selected_position + 1) + "/" + count);
        tvImagesCount.setVisibility(View.VISIBLE);
        // The position label is shown briefly and hidden again 500 ms later.
        tvImagesCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvImagesCount.setVisibility(View.INVISIBLE);
            }
        }, 500);

        // Reaching the last loaded page requests the next chunk unless a load is running or the
        // album has ended.
        if (isAlbum && selected_position + 1 == adapter.getCount() && !album_is_loading && !album_is_end) {
            album_is_loading = true;
            new LoadAlbumPhotos().execute();
        }

        // Rebuilds the menu so the delete item matches the newly selected photo.
        supportInvalidateOptionsMenu();
    }

    ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int pos) {
            selectImage(pos);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads, so a restored activity takes the same path as a
        // fresh launch.
        outState.putString("list_tag", list_tag);
        outState.putString("action", isAlbum ? "album" : "photos");
        outState.putString("owner_id", album_owner);
        outState.putString("album_id", album_id);
        if (!isAlbum) outState.putInt("selected", selected_position);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the next five album photos starting at album_offset; counters are updated on the
     * background thread and the new photos are added on the UI thread.
     */
    private class LoadAlbumPhotos extends DataLoader {
        ArrayList<Attachment.Photo> pList;

        @Override
        public void preExecute() {
            // The small progress bar is used only when photos are already shown; the first load
            // relies on mProgressLoadAlbum instead.
            if (!adapter.isEmpty()) mPrgLoadingMoreAlbum.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            VkApi vk = new VkApi();
            // rev=1 asks for reverse order; with a 12-photo album offsets go 0, 5, 10 and the
            // third call returns 2 items, which marks the end.
            vk.api_p("photos.get", "owner_id=" + album_owner, "album_id=" + album_id, "rev=1", "count=" + 5, "offset=" + album_offset);

            if (vk.hasError()) {
                // On an API error pList stays null, which postExecute reports as a loading error.
                return;
            }
            pList = new ArrayList<>(5);
            try {
                album_size = vk.getResponseInt("count");

                JSONArray items = vk.getJsonResponse().getJSONArray("items");
                album_is_end = items.length() < 5;
                album_offset += items.length();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject photo = items.getJSONObject(i);

                    Attachment.Photo att = new Attachment.Photo();

                    VKParse.setImageInfo(att, photo);

                    pList.add(att);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void postExecute() {
            // Skips view updates once the activity is finishing.
            if (isFinishing()) return;
            mProgressLoadAlbum.setVisibility(View.GONE);

            if (pList != null) {
                adapter.mImages.addAll(pList);
                adapter.notifyDataSetChanged();

                // At position 0 the initial selectImage ran on an empty adapter, so it is rerun
                // here to fill the counters for the first photo.
                if (ActivitySingleImage.this.selected_position == 0) {
                    selectImage(0);
                    tvImagesCount.setText("1/" + album_size);
                    tvImagesCount.setVisibility(View.VISIBLE);
                }
            } else {
                tvDescription.setText(R.string.text_error_while_loading_image);
                tvDescription.setVisibility(View.VISIBLE);
            }
            if (mPrgLoadingMoreAlbum.getVisibility() == View.VISIBLE)
                mPrgLoadingMoreAlbum.setVisibility(View.INVISIBLE);
            // Cleared last, after any selectImage above, so that call cannot start another load
            // while this one is still being applied.
            album_is_loading = false;
        }
    }
}
