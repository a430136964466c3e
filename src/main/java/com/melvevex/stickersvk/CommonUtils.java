/*
 * Static helpers for the sticker app, grouped around sticker file storage, VK API actions and
 * small dialogs. The sticker directory path is resolved once from a setting and cached in a static
 * field; the move, count and clear routines all build their paths from it, and moving storage
 * resets the cache so the next lookup re-reads the setting. Slow work (network calls, file copies,
 * cache cleanup) runs on plain threads, VK API callbacks or DataLoader tasks, and results reach
 * the UI through toasts, dialogs or runOnUiThread. The nested announce checker reads a remote JSON
 * document and turns its version counters into resets of locally stored settings and timestamps.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.activity.ActivityLogin;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.fragments.FragmentStickerSet;
import com.melvevex.stickersvk.helpers.UploadHelper;
import com.melvevex.stickersvk.helpers.VoiceOpenHelper;
import com.melvevex.stickersvk.services.ServerStateChecker;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.StickerKeyboardUpdate;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKUploadUtils;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKUser;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Extra VK permission names kept as a public constant for callers that request access beyond
     * the default login.
     */
    public final static String[] ADDITIONAL_SCOPES = {"wall", "groups", "photos", "status"};

    /**
     * Cached sticker root path, filled lazily by getStickersDir and reset to null by
     * moveStickersStorageCache so the storage setting is read again.
     */
    private static String stickersDir;
    /**
     * Starts true and is only ever switched to false by initializeLanguage, so it stays true
     * unless that method runs with an English resource set and a country outside the Russian and
     * Ukrainian cases.
     */
    private static boolean LANG_IS_RU = true;

    /**
     * Picks the files dir when "protect_storage_from_cleaners" is set and the cache dir otherwise,
     * then keeps the result; changing the setting later has no effect until stickersDir is reset
     * to null.
     */
    public static String getStickersDir() {
        if (stickersDir == null) {
            if (Sets.getBoolean("protect_storage_from_cleaners", false)) {
                stickersDir = FileUtils2.getFilesDir(App.getContext()) + "stickers";
            } else {
                stickersDir = FileUtils2.getCacheDir(App.getContext()) + "stickers";
            }
        }
        return stickersDir;
    }

    /**
     * @param toFilesDir  - true to move from the cache dir to the files dir; false for move from the files dir to the cache dir
     * @return status of moving. 1 - success moved.<br/>
     * 0 - files not moved (or not exists).<br/>
     * -1 - not have free space on target location.
     *<br/>-2 - some error
     */
    public static short moveStickersStorageCache(boolean toFilesDir) {
        // Both locations are computed every time, independent of the cached stickersDir, so the
        // move works whatever the current setting says.
        String dirInternal = FileUtils2.getFilesDir(App.getContext()) + "stickers";
        String dirExternal = FileUtils2.getCacheDir(App.getContext()) + "stickers";

        File fromDir;
        File dest;
        if (toFilesDir) {
            fromDir = new File(dirExternal);
            dest = new File(dirInternal);
        } else {
            fromDir = new File(dirInternal);
            dest = new File(dirExternal);
        }

        // A missing source directory is reported as 0 (nothing moved), and the cache is left
        // untouched.
        if (!fromDir.exists()) {
            return 0;
        }

        try {
            long size = FileUtils2.getDirectorySize(fromDir);
            // Index 0 is the free byte count at the target; getStorageFreeSize returns 0 when
            // StatFs fails.
            long free = getStorageFreeSize(dest.getAbsolutePath())[0];
            // Requiring free > 0 means an unreadable free size (0) is not treated as a full disk,
            // and the move is still attempted.
            if (size > free && free > 0) return -1; // no free space

            // A rename is tried first because it is cheap on one filesystem; when it fails (for
            // example across mount points), the tree is copied and then the source is emptied.
            if (!fromDir.renameTo(dest)) {
                FileUtils2.copyDirectory(fromDir, dest);
                FileUtils2.clearFolder(App.getContext(), fromDir.getAbsolutePath(), false);
            }

            // Clearing the cache forces getStickersDir to pick the directory again from the
            // setting, which the caller is expected to have updated to match the move.
            stickersDir = null;
            return 1;

        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Returns the free space in storage on @param path.
     * @return the result array with size = 2: free size in bytes and total size in bytes
     */
    public static long[] getStorageFreeSize(String path) {
        // Any StatFs failure, such as a path that does not exist, is logged and turns into {0, 0}
        // rather than an exception.
        try {
            StatFs statfs = new StatFs(path);
            long blockSize;
            long availableCount;
            long totalCount;

            // The long-returning StatFs getters exist from API 18; older devices fall back to the
            // int getters.
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = statfs.getBlockSizeLong();
                availableCount = statfs.getAvailableBlocksLong();
                totalCount = statfs.getBlockCountLong();
            } else {
                blockSize = statfs.getBlockSize();
                availableCount = statfs.getAvailableBlocks();
                totalCount = statfs.getBlockCount();
            }

            // Bytes are block count times block size, e.g. 1000 available blocks of 4096 bytes
            // give 4,096,000 free bytes.
            long sizeBytes = (availableCount * blockSize);
            long totalBytes = (totalCount * blockSize);

            return new long[] {sizeBytes, totalBytes};
        } catch (Exception e) {
            MyLog.log(e);
            return new long[]{0, 0};
        }
    }

    /**
     * Highest id handed out so far, shared by all callers within the process.
     */
    private static long max_rand = 0;

    /**
     * Returns the current Unix time in seconds, bumped forward until it exceeds the last issued
     * id, so ids within one process run rise strictly. Example: max_rand is 100 and the clock
     * reads 100, so the loop yields 101; a later call at clock 100 yields 102.
     */
    public static long getRandomId() {
        long ts = System.currentTimeMillis() / 1000L;

        while (max_rand >= ts) {
            ts += 1;
        }

        max_rand = ts;
        return ts;
    }

    public static Boolean sendGraffitiAsImage() {
        return Sets.getBoolean("graffiti_as_image", false);
    }

    public static void likeWallPost(final News wallPost, final Context context, final Callback callback) {
        // Captures the state before the optimistic change; VkUtils.like receives this old value to
        // decide between like and unlike.
        final boolean likeLiked = wallPost.isLiked;

        // Flips the flag and adjusts the counter at once, so the UI can redraw before the server
        // answers.
        wallPost.isLiked = !wallPost.isLiked;
        wallPost.likes += likeLiked ? -1 : 1;

        VkUtils.like(context, wallPost.ownerId, wallPost.postId, "post", likeLiked, new Callback() {
            @Override
            public void onCallback(Object object, int likes) {
                // A count of -1 or lower marks failure; otherwise the server's count and liked
                // state replace the optimistic ones.
                if (likes > -1) {
                    wallPost.likes = likes;
                    wallPost.isLiked = (boolean) object;
                } else {
                    // On failure the liked flag is taken from the callback's object, and the
                    // counter moves by one in the direction that flag indicates.
                    wallPost.isLiked = (boolean) object;
                    wallPost.likes += wallPost.isLiked ? 1 : -1;
                    MyToast.toast(context, "Wall like error");
                }

                // The caller's callback fires on both paths, with no result data, so it can
                // refresh the view.
                callback.onCallback(null, 0);
            }
        });
    }

    /**
     * Uploads the image through UploadHelper and, when a Graffiti comes back, also registers it in
     * the local DB as an external sticker; any other result or exception shows an error toast and
     * returns null.
     */
    public static Attachment.Graffiti addImageAsSticker(Activity act, String path) {
        try {
            Object uploaded = new UploadHelper(act).uploadGraffiti(path);

            if (uploaded instanceof Attachment.Graffiti) {
                Attachment.Graffiti g = (Attachment.Graffiti) uploaded;
                DBHelper.getInstance().addExternalSticker(g);
                return g;
            } else
                MyToast.toast(act, "Error");


        } catch (Exception e) {
            MyToast.toast(act, "Error\n" + e.getMessage());
        }

        return null;
    }

    /**
     * Runs on a new thread because it queries the DB and deletes files; the force and allCache
     * flags are passed straight to the DBHelper selection queries.
     */
    public static void clearAppOldCache(boolean force, boolean allCache) {
        new Thread() {
            @Override
            public void run() {
                // получаем пачки, для которых прошло много времени
                ArrayList<String> list = DBHelper.getInstance().getSetsForDelete(force, true);
                // With allCache, sets picked by last-access age are added to the delete list, and
                // the chats cache is wiped as well.
                if (allCache) {
                    ArrayList<String> recentLastAccessSets = DBHelper.getInstance().getStickersetsWithOldLastAccess(force, false);
                    if (!recentLastAccessSets.isEmpty())
                        list.addAll(recentLastAccessSets);
                    DBHelper.getInstance().clearChatsCache();
                }

                DBHelper.getInstance().clearCachedCustomSets();
                DBHelper.getInstance().clearOldRecent();

                //clear old cached voice files
                FileUtils2.clearFolder(App.getContext(), VoiceOpenHelper.getVoiceCache(App.getContext()), true);

                // File deletion happens last, after all DB cleanup, and uses clearStickerFiles so
                // each set's thumbs folder goes too.
                for (String id : list) {
                    clearStickerFiles(id, null);
                }
            }
        }.start();
    }

    /**
     * Sums the on-disk size of the sets that a forced cleanup would select: for each set id, both
     * its folder and its "_thumbs" folder are counted.
     */
    public static long countStickersCacheSize() {
        ArrayList<String> list = DBHelper.getInstance().getSetsForDelete(true, false);
        ArrayList<String> recentOldSets = DBHelper.getInstance().getStickersetsWithOldLastAccess(true, true);
        if (!recentOldSets.isEmpty())
            list.addAll(recentOldSets);

        long size = 0;

        String sticker_folder = getStickersDir() + "/";
        for (String id : list) {
            File folder = new File(sticker_folder + id);
            long folderSize = FileUtils2.getDirectorySize(folder);
            folderSize += FileUtils2.getDirectorySize(new File(sticker_folder + "/" + id + "_thumbs"));
            size += folderSize;
        }

        return size;
    }

    /**
     * Deletes the set folder first, and only in that clear's completion callback deletes the
     * "<id>_thumbs" folder; the caller's clearCallback is handed to the second clear, so it fires
     * after both are done.
     */
    public static void clearStickerFiles(final String id, final FileUtils2.ClearCallback clearCallback) {
        String path = getStickersDir() + "/"+id;
        FileUtils2.clearFolder(App.getContext(), path, false, new FileUtils2.ClearCallback() {
            @Override
            public void onCallback() {
                String thumbsPath = getStickersDir() + "/"+id + "_thumbs";
                FileUtils2.clearFolder(App.getContext(), thumbsPath, false, clearCallback);
            }
        });
    }

    public static void saveStickerAsGraffiti(final Activity act, final Attachment.Sticker sticker) {
        new Thread() {
            @Override
            public void run() {
                // A random number in the name keeps parallel saves from writing to the same
                // temporary file.
                int num = new Random().nextInt(Integer.MAX_VALUE);
                File tmp_file = new File(ImageCache.getImageCacheDir(App.getContext()), num+"tmp.sticker.png");
                // Downloads the largest version of the sticker; on failure the partial file is
                // removed and nothing is uploaded.
                boolean ok = DownloadFile.downloadToFile(sticker.getMax(), tmp_file);
                if (!ok) {
                    MyToast.toast(act, "Error downloading sticker");
                    tmp_file.delete();
                    return;
                }

                // Runs synchronously on this worker thread; the temporary file is deleted right
                // after the upload call returns.
                CommonUtils.addImageAsSticker(act, tmp_file.getPath());
                tmp_file.delete();
                MyToast.toast(act, R.string.toast_sticker_added);
                // The hosting activity is notified on the UI thread, and only when it implements
                // OnStickerAdded.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (act instanceof StickerKeyboardUpdate.OnUpdateAdded)
                            ((StickerKeyboardUpdate.OnUpdateAdded) act).onStickerAdded();
                    }
                });
            }
        }.start();
    }

    /**
     * Рассчитывает ширину превью стикеров
     * @param view контейнер превью
     * */
    public static void calculateStickerPreviewWidth(final View view, final boolean thumbsOpts, final Callback callback) {
        // The view's width is only known after layout, so the calculation waits for the next
        // global layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the callback runs once per call and not
                // on every later layout.
                UIUtils.removeGlobalLayoutListener(view, this);

                boolean isLandscape = view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Thumbnail mode uses more, smaller columns: 5 portrait and 7 landscape, against 4
                // and 5 otherwise.
                int min_columns_portrait = thumbsOpts ? 5 : 4;
                int min_columns_landscape = thumbsOpts ? 7 : 5;
                int min_columns = isLandscape ? min_columns_landscape : min_columns_portrait;

                int container_availible_width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                // Example: a 1080 px wide view with no padding in portrait, not in thumb mode,
                // gives 1080 / 4 = 270 px per column, and with 8 dp = 24 px at density 3 the
                // sticker is 246 px.
                int sticker_size_with_margin = container_availible_width / min_columns;
                int sticker_size = sticker_size_with_margin - UIUtils.getPixelsFromDp(8);

                int real_spans = min_columns;
                int real_item_size = sticker_size;

                boolean auto_size = Sets.getBoolean("sticker_thumb_autosize", true);

                // With auto size off, the user's pixel size is used, capped at the container
                // width, and the span count is how many size-plus-margin cells fit; 64 is a
                // fallback divisor if that sum is not positive.
                if (!auto_size) {
                    int thumb_size = Sets.getInteger("sticker_thumb_size", sticker_size);
                    if (thumb_size > container_availible_width) thumb_size = container_availible_width;
                    real_item_size = thumb_size;
                    int thumb_size_with_margin = thumb_size + UIUtils.getPixelsFromDp(8);
                    real_spans = container_availible_width / (thumb_size_with_margin > 0 ? thumb_size_with_margin : 64);
                } else {
                    // Auto size caps items at 192 px; in the 246 px example the item becomes 192
                    // px and spans become 1080 / (192 + 24) = 5.
                    if(sticker_size > 192) {
                        real_item_size  = 192;
                        real_spans = container_availible_width / ((192 + UIUtils.getPixelsFromDp(8)) > 0 ? (192 + UIUtils.getPixelsFromDp(8)) : 64);
                    }
                }


                // At least one span is returned even when the item is wider than the container.
                real_spans=Math.max(1, real_spans);
                // The span count travels in the callback's intParam field and the item size in the
                // int argument of onCallback.
                callback.intParam=real_spans;

                callback.onCallback(null, real_item_size);
            }
        });
    }

    /**
     * Skips null or hidden dialogs; IllegalArgumentException from dismiss, raised when the
     * dialog's window is no longer attached, is caught and printed.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
    }

    public static void dismissDialog(DialogFragment dialog) {
        // IllegalStateException, thrown when dismissing after the host's state is saved, is caught
        // so callers need no guard.
        try { dialog.dismiss(); } catch (IllegalStateException e) { e.printStackTrace(); }
    }

    /**
     * Lookup order: the user's "sticker_size", then the remotely supplied "sticker_size_remote",
     * then Const.DEFAULT_STICKER_SIZE.
     */
    public static int getStickerSize() {
        return Sets.getInteger("sticker_size", getDefaultStickerSize());
    }

    public static int getDefaultStickerSize() {
        return Sets.getInteger("sticker_size_remote", Const.DEFAULT_STICKER_SIZE);
    }


    /**
     * Full date pattern from resources, read once on first use and then reused.
     */
    private static String dateFormatFull = null;
    public static String timestampToDate(long ts) {
        if (dateFormatFull == null)
            dateFormatFull = App.getContext().getString(R.string.dateformat_full);

        return Utils.TimestampToDate(ts, dateFormatFull);
    }

    public static String timestampToDate(String ts) {
        // The string must be a decimal number; Long.valueOf throws NumberFormatException
        // otherwise.
        return timestampToDate(Long.valueOf(ts));
    }

    public static boolean isRuLang() {
        return LANG_IS_RU;
    }

    /**
     * Only acts when the app resources report "en": some countries are switched to Russian
     * resources, Ukraine keeps the Russian flag without a locale change, and every other country
     * clears LANG_IS_RU.
     */
    public static void initializeLanguage(Context ctx) {
    	final String lang = ctx.getString(R.string.lang_code);

        if (lang.equals("en")) {
            String country = "en";
            try {
                // getISO3Country throws MissingResourceException when no three-letter code exists;
                // the "en" fallback then matches no list entry and is not "UKR", so the flag is
                // cleared.
                country = Locale.getDefault().getISO3Country();
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }

            List<String> ru_countries = Arrays.asList("KAZ", "BLR", "MDA", "UZB");
            if (ru_countries.contains(country)) {
                Resources resources = ctx.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration conf = resources.getConfiguration();
                // setLocale exists from API 17; older versions assign the public locale field
                // directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(new Locale("ru"));
                else
                    conf.locale = new Locale("ru");
                // Applies the Russian locale to this context's Resources only, using its current
                // display metrics.
                resources.updateConfiguration(conf, dm);
            } else if (!country.equals("UKR"))
                LANG_IS_RU = false;
        }
    }

    public static void addGraffitiToDoc(Context ctx, Attachment.Graffiti g) {
        addDocument(ctx, g.owner_id, g.id, g.acc_key);
    }

    public static void addDocument(final Context ctx, String owner_id, String doc_id, String acc_key) {
        VkApi api = new VkApi(ctx);
        ArrayList<String> params = VkApi.paramsAsList("owner_id=" + owner_id, "doc_id=" + doc_id);
        // The access key is sent only when present; empty or null keys leave it out.
        if (!TextUtils.isEmpty(acc_key)) params.add("access_key=" + acc_key);

        api.apiThreadWithCallback("docs.add", params, new VKCallback() {
            @Override
            public void onResult(VkApi response) {
                if (response.hasError()) {
                    // The duplicate case is recognised by a substring of the API error
                    // description, and gets its own toast; any other error shows the generic
                    // add-failed toast.
                    if (response.getErrorDescription().contains("this document already added"))
                        MyToast.toast(ctx, R.string.toast_err_doc_already_added);
                    else
                        MyToast.toast(ctx, R.string.toast_error_add);
                } else {
                    MyToast.toast(ctx, R.string.toast_doc_added);
                }
            }
        });
    }

    public static String getString(int resID) {
        return App.getContext().getString(resID);
    }

    public static void SDKLogout(Context ctx) {
        // The SDK is initialized with the app id and API version before logout, so logout works
        // even if the SDK was not set up earlier in this process.
        VKSdk.customInitialize(ctx, ActivityLogin.getAppID(), "5.130");
        VKSdk.logout();
    }

    public static boolean isDebug() {
        // Debug builds are recognised by the install_source string resource being exactly "debug".
        return App.getContext().getString(R.string.install_source).equals("debug");
    }

    public static void showStickerSetByOfficialStickers(final int product_id, final Activity act) {
        // Cancelable progress dialog; the cancel button only sets isCancelled, the lookup thread
        // still runs to the end.
        final ProgressDialogBuilder p = new ProgressDialogBuilder(act);
        p.setCancelable(true);
        p.setTitle(R.string.title_loading);
        p.setIndeterminate(true);
        p.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                p.isCancelled = true;
            }
        });
        p.show();

        new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; a negative index means the VK set id was not found.
                final int index = new Firebase().getStickerSetIndexByVKSetId(product_id);
                act.runOnUiThread(()-> {
                    // Dismissed only when not cancelled, since a cancelled dialog is already
                    // closed.
                    if(!p.isCancelled) p.getDialog().dismiss();
                    if(index > -1) {
                        // Opens the set fragment with the found index; act must be a
                        // FragmentActivity or the cast fails, and the tag is the index plus "f".
                        FragmentStickerSet f = FragmentStickerSet.getInstance();
                        f.setIndex = index;
                        f.show(((FragmentActivity) act).getSupportFragmentManager(), index+"f");
                    }

                });
            }
        }.start();
    }

    /**
     * Returns a new Sets instance bound to the separate "alert_message" settings file, so alert
     * state is kept apart from the main settings.
     */
    public static Sets getAlertMsgParam() {
        Sets s = new Sets();
        s.init(App.getContext());
        s.setSettingsFile("alert_message");
        return s;
    }

    /**
     * Zeroing the check timestamp and the message version lets the next alert check run and treat
     * any message as new.
     */
    public static void resetAlertMsg() {
        getAlertMsgParam().setParam("ts_alertmsg_checking", (long)0);
        getAlertMsgParam().setParam("alert_msg_v", 0);
    }

    /**
     * Clears stickers in the DB and the sync timestamps (DB options and settings) so that the lists
     * are fetched again, then deletes the files and syncs the cleared added list.
     */
    public static void wipeDatabase() {
        // Sticker rows go first, then every sync timestamp in both the DB options and Sets, so the
        // next sync fetches full lists.
        DBHelper.getInstance().clearAllStickers();
        Sets.removeSetting("fb_initialized");
        Sets.removeSetting("ts_list_checking");
        Sets.removeSetting("ts_reset_stickers_time");
        DBHelper.getInstance().removeOption(SyncUserStorage.OPTION_ADDED_SERVER_TS);
        DBHelper.getInstance().removeOption(SyncUserStorage.OPTION_FAV_SERVER_TS);
        Sets.removeSetting("sync.added.last.ts");
        Sets.removeSetting("sync.fave.last.ts");

        // Files are removed after the DB is cleared, then the now empty added list is pushed by
        // syncClearAdded.
        FileUtils2.clearFolder(App.getContext(), getStickersDir());
        SyncUserStorage.syncClearAdded();
    }

    /**
     * Checks a remote announce document, at most once per cache period, and applies its version
     * counters; the activity is needed for the API call and to start ServerStateChecker.
     */
    public static class CheckExtraAnnounce {
        private Activity act;

        public CheckExtraAnnounce(Activity act) {
            this.act = act;
        }

        public void checkAnnounce() {
            // Returns early while the "check_announce" cache is fresh; its period defaults to 5
            // when sync is authorized and 180 otherwise, unless "check_announce_cache" overrides
            // it.
            if(!Utils.cacheExpired("check_announce", Sets.getInteger("check_announce_cache", VkApi.isSyncAuthorized() ? 5 : 180)))
                return;

            // Unauthorized users read the document over plain HTTP; authorized users get it from
            // the "execute.checkAnnounce" VK method.
            if(!VkApi.isSyncAuthorized())
                checkExtraAnnounceFirebase();
            else
                checkExtraAnnounceVKExec();
        }

        private void checkExtraAnnounceVKExec() {
            // The callback runs on the UI thread; an API error is ignored silently and the next
            // check retries after the cache period.
            new VkApi(act, true).apiThreadWithUiCallback("execute.checkAnnounce", new String[]{}, new VKCallback() {
                @Override
                public void onResult(VkApi response) {
                    if(response.hasError()) return;

                    try {
                        JSONObject resp = response.getJsonResponse();
                        parseExtraAnnounceVersion(resp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLog.log(e);
                    }
                }
            });
        }

        private void checkExtraAnnounceFirebase() {
            // The host comes from the "extra_ann_host" setting, falling back to a built-in
            // default.
            final String host = Sets.getString("extra_ann_host", "https://announce-db.example/data");
            new Thread(()-> {
                try {
                    // A small timestamp file is fetched first so the full document is downloaded
                    // only when it changed.
                    String res = NetUtils.getRequest(host + "/vkstickers/extra_announce/ts.json");
                    if (!Utils.isNumeric(res)) return; // not numeric
                    int ts = Integer.parseInt(res); // ts

                    // Equal or older timestamps stop here; e.g. a stored 120 and a remote 120 skip
                    // the full download.
                    if (ts <= Sets.getInteger("extra_announce_ts", 0)) return; // not updated yet

                    res = NetUtils.getRequest(host + "/vkstickers/extra_announce.json");
                    // If parsing throws, the timestamp is not saved and the next check downloads
                    // the document again.
                    JSONObject resp = new JSONObject(res);
                    parseExtraAnnounceVersion(resp);
                    // Stored under the key compared above, so the same ts is not applied again.
                    Sets.set("extra_announce_ts", ts);
                } catch (Exception e) {
                    MyLog.log(e);
                }
            }).start();
        }

        /**
         * Each section has its own version counter and acts only when the remote value exceeds the
         * stored one, with 1 as the default. The keys v, cfv, reset_modified_items and list_v are
         * required; a missing one throws and stops the later sections while keeping the earlier
         * writes.
         */
        private void parseExtraAnnounceVersion(JSONObject resp) throws JSONException {
            boolean enabled = resp.optBoolean("enabled");
            int extra_version = resp.getInt("v");
            // The stored version is raised before acting, so a given version triggers its effects
            // once.
            if (extra_version > Sets.getInteger("extra_announce_v", 1)) {
                Sets.set("extra_announce_v", extra_version);

                // A disabled announce clears the alert check timestamp and "server_trig", then
                // runs the server state check unless the activity is finishing.
                if(!enabled) {
                    // go check alert messages
                    getAlertMsgParam().removeParam("ts_alertmsg_checking");
                    Sets.removeSetting("server_trig");

                    if (!act.isFinishing())
                        new ServerStateChecker(act).check();
                }
            }

            int cfg_version = resp.getInt("cfv");
            // Removing "ts_cfg_checking" forces a config reload on the next check.
            if (cfg_version > Sets.getInteger("fcfg_version", 1)) {
                Sets.removeSetting("ts_cfg_checking");
                Sets.set("fcfg_version", cfg_version);
            }

            int mod_ext = Sets.getInteger("mod_v_extra", 1);
            JSONObject m = resp.getJSONObject("reset_modified_items");
            int mod = m.getInt("v");
            // Each listed set gets a modified-check date of 1, an old timestamp, so its
            // modification is checked again; a missing "items" array only bumps the version.
            if (mod > mod_ext) {
                Sets.set("mod_v_extra", mod);
                JSONArray m_list = m.optJSONArray("items");
                if (m_list != null) {
                    for (int i = 0; i < m_list.length(); i++) {
                        String item_id = m_list.getString(i);
                        DBHelper.getInstance().setStickerSetModifiedCheckDate(item_id, 1L);
                    }
                }
            }

            int list_v = resp.getInt("list_v");
            // A newer list version removes the list timestamps, so the sticker list is fetched
            // again.
            if (Sets.getInteger("reset_list_v", 1) < list_v) {
                Sets.set("reset_list_v", list_v);
                Sets.removeSetting("ts_reset_stickers_time");
                Sets.removeSetting("ts_list_checking");
            }

            // Unlike the sections above, this flag has no version and clears the alert check
            // timestamp every time it is true.
            boolean reset_am = resp.optBoolean("reset_am", false);
            if(reset_am)
                getAlertMsgParam().removeParam("ts_alertmsg_checking");

            // Rewritten on every parse; optString yields an empty string when "pin_ids" is absent.
            Sets.set("tag_pinned_sets", resp.optString("pin_ids"));

            //trending tag
            JSONObject trending_tag_data = resp.optJSONObject("trending_tag");
            // When enabled, all four fields are required and saved together; otherwise all four
            // are removed, so a partial trending tag is never stored.
            if(trending_tag_data != null && trending_tag_data.optBoolean("enabled")) {
                String tag = trending_tag_data.getString("tag");
                String title = trending_tag_data.getString("title");
                String img = trending_tag_data.getString("img");
                String text = trending_tag_data.getString("text");

                Sets.set("trending_tag", tag);
                Sets.set("trending_title", title);
                Sets.set("trending_img", img);
                Sets.set("trending_text", text);
            } else {
                Sets.removeSetting("trending_tag");
                Sets.removeSetting("trending_title");
                Sets.removeSetting("trending_img");
                Sets.removeSetting("trending_text");
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with title, HTML text with clickable links, an action button
     * and an optional image; only the buttons close it.
     */
    public static void showAlertMsg(MainActivity act, String title, String text, String button, String url, String img) {
        View view = UIUtils.inflate(act, R.layout.dialog_with_image);
        TextView tvTitle = (TextView) view.findViewById(R.id.dialogTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.dialogMessage);
        ImageView imgv = (ImageView) view.findViewById(R.id.dialogImage);

        tvTitle.setText(title);
        tvMessage.setText(LinkParser.parseLinks(Html.fromHtml(text)));
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setView(view).setCancelable(false);
        // The action button opens the url only when it is non-empty and not the literal text
        // "null"; otherwise it just closes the dialog.
        b.setPositiveButton(button, (dialog, which) -> {
                if (!TextUtils.isEmpty(url) && !url.equals("null"))
                    Utils.openUrl(url, act);
            });
        b.setNegativeButton(R.string.btnClose, null);
        b.show();

        // An empty img hides the image view; otherwise the image loads after show with camera_200
        // as placeholder.
        if (img.isEmpty())
            imgv.setVisibility(View.GONE);
        else
            ImageCache.setImageToView(imgv, img, R.drawable.camera_200);
    }

    public static void reportStickerSet(String set_id, final String msg) {
        // Strips the first "GRAF_cid_" occurrence so graffiti ids are reported in the same form as
        // set ids.
        set_id = set_id.replaceFirst("GRAF_cid_", "");

        // The analytics event is sent before the host check, so it goes out even when no report
        // endpoint is set.
        Analytics.sendReport("Report", set_id);

        final String host = Sets.getString("host_api", "");
        if (host.isEmpty()) return;

        // The endpoint is host + "report", so "host_api" must end with a path separator.
        final String api_url = host + "report";

        final String set_id_clean = set_id;
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject().put("msg", msg).put("set_id", set_id_clean);
                    obj.put("u_id", VkApi.getUserId()).put("app_v", 81);
                    // The JSON is sent as the "data" form field on a background thread; only JSON
                    // errors are caught here.
                    NetUtils.postRequest(api_url, "data", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /** checks which app the saved profile's token belongs to
     *
     * @return false if the profile was removed
     * */
    public static boolean checkProfileApp() {
        // No saved token, no stored profile or a profile version above 1 all return true without
        // any network call.
        String cur_token = Sets.getString("token", "");
        if (cur_token.isEmpty()) return true; // not logged

        VKUser profile = DBHelper.getInstance().getProfileVersion(cur_token);
        if (profile == null) return true;
        if (profile.getParamInt("version") > 1) return true; // already checked for profile

        try {
            // Makes a blocking API call with the profile's own token, so the caller must be on a
            // worker thread.
            VkApi api = new VkApi(profile.getParam("token"));
            api.api("apps.get");
            JSONObject resp = api.getJsonResponse();
            int count = resp.optInt("count");
            if (count > 0) {
                JSONArray arr = resp.getJSONArray("items");
                // Only the first app returned is compared against the two ids this method handles.
                int app = arr.getJSONObject(0).getInt("id");
                if (app == 5559883) {
                    // One id deletes the profile, clears the active profile and recent items, and
                    // returns false so the caller knows the user is logged out.
                    DBHelper.getInstance().deleteProfile(profile.id);
                    VkApi.clearProfile();
                    DBHelper.getInstance().clearRecent();
                    return false;
                } else if (app == 2274003) {
                    // The other id marks the profile as version 2, which the check above uses to
                    // skip later calls.
                    DBHelper.getInstance().setProfileVersion(profile.id, 2);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Errors, an empty list or any other app id leave the version unchanged, so the check
        // repeats next time.
        return true;
    }

    public static void showEditVoiceTranscriptionDialog(final Context ctx, final Attachment.Voice voice) {
        View view = UIUtils.inflate(ctx, R.layout.dialog_input);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitleInput);
        final EditText edtMessage = (EditText) view.findViewById(R.id.edtMessage);

        // The field starts with the current transcript.
        edtMessage.setText(voice.transcript);
        tvTitle.setText(R.string.attach_voice);
        UIUtils.setTextColotRes(tvTitle, R.color.md_grey_500);


        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final AlertDialog dialog = builder.setTitle(R.string.title_edit_message)
                .setView(view).setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSave, (dialog1, which) -> {
                        String message = edtMessage.getText().toString().trim();
                        // Empty or whitespace-only input shows a toast and reopens a fresh dialog
                        // from the voice's unchanged transcript.
                        if (message.isEmpty()) {
                            MyToast.toast(ctx, R.string.toast_message_is_empty);
                            showEditVoiceTranscriptionDialog(ctx, voice); // again
                            return;
                        }

                        editVoiceTranscriptionText(ctx, voice, message);
                    })
                .create();

        // On show, the cursor is moved to the end of the text and the soft keyboard is opened.
        dialog.setOnShowListener((_dialog)-> {
                edtMessage.requestFocus();
                edtMessage.setSelection(edtMessage.getText().length());
                UIUtils.showSoftKeyboard(edtMessage);
        });

        dialog.show();

    }

    /**
     * Sends the new transcription for the message that owns this voice attachment; the local
     * transcript is replaced before the request and is not restored if the request fails.
     */
    private static void editVoiceTranscriptionText(final Context ctx, final Attachment.Voice voice, String s) {
        VkApi api = new VkApi(ctx);
        voice.transcript = s;
        VKMessage m = voice.messageParent;
        // This call uses API version 5.137, set on this VkApi instance only.
        api.setApiCallVersion("5.137");
        // Parameters are passed as alternating name and value strings.
        api.apiThreadWithUiCallback("messages.editAudioMessageTranscription", new String[]{
                "peer_id", m.peer_id, "conversation_message_id", m.conversation_message_id + "", "transcription", s
        }, new VKCallback() {
            @Override
            public void onResult(VkApi response) {
                try {
                    // Success is a "response" value of 1; anything else takes the error path.
                    if (response.getResponseAsObject().has("response") && response.getResponseAsObject().optInt("response") == 1) {
                        MyToast.toast(ctx, R.string.toast_audiomessage_text_edited_success);
                    } else {
                        String error_msg;
                        // Error 959 with the size message gets a fixed text saying the input does
                        // not fit the voice message length; other errors show their code and
                        // description.
                        if (response.getError() == 959 && response.getErrorDescription().contains("transcription size not allowed")) {
                            error_msg = "Ошибка, введённый текст сообщения не соответствует длине голосового сообщения";
                        } else {
                            error_msg = "Ошибка при редактировании голосового сообщения\n#" + response.getError() + ": " + response.getErrorDescription();
                        }
                        MyToast.toastL(ctx, error_msg);
                    }
                } catch (Exception e) {
                    MyLog.log(e);
                }
            }
        });
    }

    /**
     * Moves set folders from the files-dir "stickers" folder into the current sticker dir,
     * renaming the "thumbs_<id>" layout to "<id>_thumbs", the name clearStickerFiles expects.
     */
    public static void moveOldStickersCache(Context ctx) {
        String dirInternal = FileUtils2.getFilesDir(App.getContext()) + "stickers";

        File oldDir = new File(dirInternal);
        if (!oldDir.exists()) return;

        File dirs[] = new File(dirInternal).listFiles();
        if (dirs == null || dirs.length == 0) return;

        String to = getStickersDir();
        // When the current dir is the same folder, nothing moves; this is the case when storage is
        // protected from cleaners.
        if (new File(to).equals(oldDir)) return;
        new File(to).mkdirs();

        // Only directories are moved; the result of renameTo is ignored, and loose files stay
        // behind.
        for (File from : dirs) {
            if (from.isDirectory()) {
                String folder = from.getName();
                MyLog.log(folder);
                File dest;
                if (folder.startsWith("thumbs_"))
                    dest = new File(to, folder.replaceFirst("thumbs_", "") + "_thumbs");
                else
                    dest = new File(to, folder);

                from.renameTo(dest);
            }
        }

        // Clears whatever is left in the files dir, then logs the counters the clear callback
        // carries.
        FileUtils2.clearFolder(ctx, dirInternal, false, new FileUtils2.ClearCallback() {
            @Override
            public void onCallback() {
                MyLog.log("Deleted files: " + removedFilesCount + "; size: " + removedFilesSize);
            }
        });
    }

    public static void downloadStickerAndAddToDoc(final Context c, final Attachment.Sticker st) {
        final ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(c);
        final DataLoader loader = new DataLoader() {
            boolean isOk = false;

            @Override
            public void doInBackground() {
                // Picks the image closest to the size setting: e.g. 300 falls in the 250 to 349
                // range, so photo_256 is used.
                int size = Sets.getInteger("sticker_size", Const.DEFAULT_STICKER_SIZE);
                String url;
                if (size >= 500)
                    url = st.photo_512;
                else if (size >= 350)
                    url = st.photo_352;
                else if (size >= 250)
                    url = st.photo_256;
                else if (size >= 100)
                    url = st.photo_128;
                else
                    url = st.photo_64;

                // Fallback title, used when the store lookup below fails.
                String file_name = "sticker_" + st.product_id + ".png";
                VkApi api = new VkApi();

                try {
                    api.api_p("store.getStockItems", "type=stickers", "product_ids=" + st.product_id, "extended=0");
                    MyLog.log(api.getResponse());
                    // The document title becomes the sticker pack title plus "_" and the sticker
                    // id; only JSONException is caught here.
                    file_name = api.getArrayFromResponse("items").getJSONObject(0).getJSONObject("product").getString("title") + "_" + st.id;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The temporary name is passed through setValidFilename, so the product and
                // sticker ids cannot form an invalid path.
                File tmp_file = new File(FileUtils2.getCacheDir(c), FileUtils2.setValidFilename("sticker_" + st.product_id + "_" + st.id + ".png"));

                // Remote urls are downloaded with "b" appended; "file:" urls are copied from local
                // storage instead.
                if (!url.startsWith("file:"))
                    DownloadFile.downloadToFile(url + "b", tmp_file);
                else {
                    try {
                        FileUtils2.copyFile(new File(Uri.parse(url).getPath()), tmp_file);
                    } catch (Exception e) {
                        MyLog.log(e);
                    }
                }
                // Cancellation is checked only after the transfer, which deletes the file and
                // skips the upload.
                if (cancelled) { tmp_file.delete(); return; }

                // A missing file means the download or copy failed, so isOk stays false and the
                // error toast shows.
                if (tmp_file.exists()) {
                    Object uploaded = VKUploadUtils.uploadDoc(new VkApi(c), tmp_file.getAbsolutePath(), null, null);
                    tmp_file.delete();
                    if (uploaded instanceof Attachment.Doc) {
                        Attachment.Doc doc = (Attachment.Doc) uploaded;
                        // Success is set once the upload returns a Doc; the docs.edit rename runs
                        // afterwards on its own thread and its result is not checked.
                        isOk = true;
                        new VkApi(c).threadApi("docs.edit", "owner_id", doc.owner_id, "doc_id", doc.id, "title", file_name);
                    }
                }
            }

            // Dismisses the progress dialog and shows the added or error toast from isOk.
            @Override public void postExecute() {
                progressDialog.dismiss();
                if (isOk)
                    MyToast.toast(c, R.string.toast_doc_added);
                else
                    MyToast.toast(c, R.string.toast_error_add);
            }
        };

        // The dialog cannot be dismissed by back or outside taps; only the cancel button, which
        // cancels the loader.
        progressDialog.setTitle(R.string.title_loading).setCancelable(false)
        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) { loader.cancel(); }
        })
        .show();
        loader.execute();
    }

    public static void downloadGraffityAndAddToDoc(final Context c, final Attachment.Graffiti g) {
        final ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(c);
        final DataLoader loader = new DataLoader() {
            boolean isOk = false;

            @Override
            public void doInBackground() {
                // A missing title defaults to "graffiti" and is saved back onto the graffiti
                // object.
                if (g.title == null) g.title = "graffiti";
                String url = g.url;
                // Any ".png" is removed before one is appended, so "cat.png" and "cat" both become
                // "cat.png".
                File tmp_file = new File(FileUtils2.getCacheDir(c), FileUtils2.setValidFilename(g.title.replace(".png", "") + ".png"));

                if (!url.startsWith("file:"))
                    DownloadFile.downloadToFile(url, tmp_file);
                else {
                    try {
                        FileUtils2.copyFile(new File(Uri.parse(url).getPath()), tmp_file);
                    } catch (Exception e) {
                        MyLog.log(e);
                    }
                }
                // Same cancellation point as the sticker upload: after the transfer and before the
                // upload.
                if (cancelled) {tmp_file.delete(); return; }

                if (tmp_file.exists()) {
                    Object uploaded = VKUploadUtils.uploadDoc(new VkApi(c), tmp_file.getAbsolutePath(), null, null);
                    tmp_file.delete();
                    // Unlike the sticker path, the uploaded document keeps the file's name and is
                    // not renamed.
                    if (uploaded instanceof Attachment.Doc) {
                        isOk = true;
                    }
                }
            }

            @Override public void postExecute() {
                progressDialog.dismiss();
                if (isOk)
                    MyToast.toast(c, R.string.toast_doc_added);
                else
                    MyToast.toast(c, R.string.toast_error_add);
            }
        };

        // Same non-cancelable dialog as the sticker upload, closed through loader.cancel.
        progressDialog.setTitle(R.string.title_loading).setCancelable(false)
        .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {loader.cancel();}
        })
        .show();
        loader.execute();
    }

    public static boolean isAutoClearCacheEnabled() {
        return Sets.getBoolean("param_clear_cache_auto", true);
    }

    /**
     * Tracks progress in info_state: 1 while loading, 2 on any error, 3 once the title is stored
     * in g.title.
     */
    public static void loadGraffitiTitle(final Attachment.Graffiti g, final View view) {
        g.info_state = 1; // loading
        final String id = g.getID();
        final VKCallback callback = new VKCallback() {
            @Override
            public void onResult(VkApi response) {
                if (response.hasError()) {
                    g.info_state = 2; // error
                } else {
                    try {
                        // The title comes from the first document in the docs.getById response; a
                        // missing field counts as an error.
                        String title = response.getResponseArray().getJSONObject(0).getString("title");
                        g.title = title;
                        g.info_state = 3; // ok
                    } catch (Exception e) {
                        e.printStackTrace();
                        g.info_state = 2; // error
                    }
                }

                // The callback runs on the UI thread, and performClick runs the view's click
                // handler again so it can act on the new info_state.
                view.performClick();
            }
        };

        // The graffiti id from getID is sent as the "docs" parameter.
        new VkApi(view.getContext()).apiThreadWithUiCallback(callback, "docs.getById", "docs", id);
    }

    /**
     * Today and yesterday get a prefix with the time-of-day pattern, other dates this year use the
     * short pattern, and older dates the full one.
     */
    public static String formatUserLastSeen(long ts) {
        String string;
        if (Utils.isDateToday(ts)) {
            string = getString(R.string.text_today_at) + " " + Utils.TimestampToDate(ts, getString(R.string.dateformat_today));
        } else if (Utils.isDateYesterday(ts)) {
            string = getString(R.string.text_yesterday_at) + " " + Utils.TimestampToDate(ts, getString(R.string.dateformat_today));
        } else if (Utils.isDateThisYear(ts)) {
            string = Utils.TimestampToDate(ts, getString(R.string.dateformat_short));
        } else {
            string = Utils.TimestampToDate(ts, getString(R.string.dateformat_full));
        }
        return string;
    }

    public static void registerPushChannel(Context ctx) {
        // Channels exist from API 26; older versions need none.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("push_channel", "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // The channel has no sound; lock-screen visibility is public and lights are on.
            mChannel.setSound(null, null);
            mChannel.enableLights(true); // enable lights by default

            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not replace the user's settings for it,
            // so calling this at every start is harmless.
            manager.createNotificationChannel(mChannel);
        }
    }

    public static void debugResetHelpDialogs() {
        // Removing these flags makes each help and confirmation dialog show again as if for the
        // first time.
        Sets.removeSetting("pack_loaded_dialog_showed");
        Sets.removeSetting("dialog_faq_autoshowed");
        Sets.removeSetting("setting.show_download_confirm");
        Sets.removeSetting("setting.show_downloaded_dialog");
    }
}
