package com.melvevex.apphelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs or local paths on a small shared thread pool, keeping them in an
 * LRU memory cache and the downloaded files in a disk cache. The disk file of a URL is
 * {@code md5(url).substring(0, 14) + "." + ext} in getImageCacheDir (or the custom path) when
 * setSaveImagesAsUrlHashSet(true) is set. Public methods are meant for the UI thread unless noted.
 */
public class ImageCache {
    /** Side of the bitmaps decoded with useThumbs(true). */
    private static final int THUMB_SIZE = 200;
    /**
     * Shared by all instances: at most 4 loads run at once across the app; daemon threads do not
     * keep the process alive.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ImageCache");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** While true no new downloads start (e.g. during a scroll); images on disk or in memory still load. */
    public boolean ignoreDownload = false;

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Memory cache in access order; memBytes is the sum of its bitmap sizes. */
    private final LinkedHashMap<String, Bitmap> mem = new LinkedHashMap<>(32, 0.75f, true);
    private long memBytes = 0;
    /**
     * Keys with a load queued or running; blocks duplicate requests for the same key.
     */
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<>());
    /**
     * Failed keys; request skips them until remove or clear.
     */
    private final Set<String> errors = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> keepQuality = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Point> sizes = new ConcurrentHashMap<>();
    /** The cache key each view waits for. */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * With lockDownload, every download of this instance waits on this lock.
     */
    private final Object downloadLock = new Object();
    /** Bumped by clear(); results of loads started before are dropped. */
    private volatile int generation = 0;

    private Runnable callback;
    private BaseAdapter adapter;
    private int refreshDelay = 0, cacheLimit = 0, cacheParts = 8;
    private boolean hashNames, thumbs, original, rounded, tagUrl, notifyErrors, ignoreUpdates, refreshPending;
    private boolean useAnimation = true, lockDownload = true;
    private String ext = "jpg", customPath, imagesDir;

    public ImageCache(Context context) {
        // The application context keeps the cache from holding an Activity.
        ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** onLoaded runs (throttled by setRefreshDelay) after images load. */
    public ImageCache(Context context, Runnable onLoaded) {
        this(context);
        callback = onLoaded;
    }

    public ImageCache setCallback(Runnable onLoaded) { callback = onLoaded; return this; }

    /** Calls adapter.notifyDataSetChanged() after images load. */
    public ImageCache withAdapterToRefresh(BaseAdapter adapter) { this.adapter = adapter; return this; }

    /** The refresh after loads runs at most once per ms milliseconds. */
    public ImageCache setRefreshDelay(int ms) { refreshDelay = ms; return this; }

    /** At most count bitmaps in memory; 0 means no count limit. */
    public ImageCache setCacheLimit(int count) { cacheLimit = count; return this; }

    /** The memory cache may take 1/parts of the heap (default 8). */
    public ImageCache setCacheSize(int parts) { cacheParts = Math.max(1, parts); return this; }

    /** Disk files are named by the URL's MD5 rather than by the URL itself. */
    public ImageCache setSaveImagesAsUrlHashSet(boolean hash) { hashNames = hash; return this; }

    /** Decodes small bitmaps (THUMB_SIZE), for icons and avatars. */
    public ImageCache useThumbs(boolean use) { thumbs = use; return this; }

    /** Decodes at full resolution instead of at most the screen size. */
    public ImageCache useOriginalImages(boolean use) { original = use; return this; }

    /** Crops every image to a circle. */
    public ImageCache setRounded(boolean round) { rounded = round; return this; }

    /** Fades in images that arrive after the view was bound. */
    public ImageCache setUseAnimation(boolean use) { useAnimation = use; return this; }

    /** Sets the URL as the plain tag of a view showing its image, and "" while it shows the placeholder. */
    public ImageCache setTagUrlToViews(boolean tag) { tagUrl = tag; return this; }

    /** Failed loads run the refresh callback too, so that isErrorImage can be shown. */
    public ImageCache setNotifyOnErrors(boolean notify) { notifyErrors = notify; return this; }

    /** Extension of the hashed disk file names, with or without the dot. */
    public ImageCache setCustomExt(String ext) { this.ext = ext.startsWith(".") ? ext.substring(1) : ext; return this; }

    /** When true (default), this cache downloads one file at a time; false downloads in parallel. */
    public ImageCache withLockDownload(boolean lock) { lockDownload = lock; return this; }

    /** Keeps the disk files in dir instead of getImageCacheDir. */
    public ImageCache withCustomPath(String dir) { customPath = dir; return this; }

    /** Decodes url at about w x h. */
    public ImageCache setSize(String url, int w, int h) {
        // Stored under the plain url; reqSize looks it up by url, so the round variant shares the
        // size.
        if (url != null) sizes.put(url, new Point(w, h));
        return this;
    }

    /** url is decoded at full resolution. */
    public void setKeepQuality(String url) {
        if (url != null) keepQuality.add(url);
    }

    /** While true, loads do not run the refresh callback. */
    public void setIgnoreUpdates(boolean ignore) { ignoreUpdates = ignore; }

    public static String getImageCacheDir(Context ctx) {
        String dir = FileUtils2.getCacheDir(ctx) + "images/";
        new File(dir).mkdirs();
        return dir;
    }

    /** Loads url into iv with a one-off cache. */
    public static void setImageToView(ImageView iv, String url, int placeholderRes) {
        // A one-off instance: its memory cache is lost after this load, while the disk file stays.
        new ImageCache(iv.getContext()).loadImageToView(url, iv, placeholderRes);
    }

    public void setImageOrLoad(ImageView iv, String url, int placeholderRes) {
        setImageOrLoad(iv, url, placeholderRes, false);
    }

    /** Shows the cached image of url, or the placeholder and loads it into iv; round crops it to a circle. */
    public void setImageOrLoad(ImageView iv, String url, int placeholderRes, boolean round) {
        show(iv, url, placeholderRes, round, false);
    }

    public void setImageOrLoadWithSize(ImageView iv, String url, int placeholderRes, int w, int h) {
        setSize(url, w, h);
        show(iv, url, placeholderRes, false, false);
    }

    public void setImageOrLoadWithSizeRounded(ImageView iv, String url, int placeholderRes, int w, int h) {
        setSize(url, w, h);
        show(iv, url, placeholderRes, true, false);
    }

    /** Like setImageOrLoad, but loads even while ignoreDownload is set. */
    public void loadImageToView(String url, ImageView iv, int placeholderRes) {
        show(iv, url, placeholderRes, false, true);
    }

    private void show(ImageView iv, String url, int placeholderRes, boolean round, boolean force) {
        if (iv == null) return;
        // Round loads use their own key, so a plain and a round image of one url can both be
        // cached.
        Bitmap bmp = TextUtils.isEmpty(url) ? null : fromMem(key(url, round));
        if (bmp != null) {
            // Ends any earlier wait of a reused view, so a late load of another url cannot
            // overwrite this image.
            views.remove(iv);
            iv.setImageBitmap(bmp);
            if (tagUrl) iv.setTag(url);
            return;
        }
        if (placeholderRes != 0) iv.setImageResource(placeholderRes);
        else iv.setImageDrawable(null);
        if (tagUrl) iv.setTag("");
        if (TextUtils.isEmpty(url)) {
            views.remove(iv);
            return;
        }
        // Last call wins: a recycled view waits only for its newest key.
        views.put(iv, key(url, round));
        request(url, null, round, force);
    }

    /** The cached bitmap of url; null while it loads (the load is started here). */
    public Bitmap getBitmap(String url) {
        return getBitmap(url, null);
    }

    /** Like getBitmap(url), keeping the disk file as fileName in the cache folder. */
    public Bitmap getBitmap(String url, String fileName) {
        if (TextUtils.isEmpty(url)) return null;
        // Looks up the plain url, so only non-round images are found here.
        Bitmap bmp = fromMem(url);
        if (bmp == null) request(url, fileName, false, false);
        return bmp;
    }

    /** Decodes a local file on the calling thread, scaled like loaded images, and keeps it in memory. */
    public Bitmap getImageFromFile(String path) {
        return fromFile(path, true);
    }

    /** Like getImageFromFile, at full resolution. */
    public Bitmap getImageFromFileSrc(String path) {
        return fromFile(path, false);
    }

    private Bitmap fromFile(String path, boolean scaled) {
        if (TextUtils.isEmpty(path)) return null;
        Bitmap bmp = fromMem(path);
        if (bmp == null && new File(path).isFile()) {
            // Decoding here blocks the calling thread.
            bmp = decode(path, scaled ? reqSize(path) : null);
            if (bmp != null) put(path, bmp);
        }
        return bmp;
    }

    /** Loads url in the background and calls back on the UI thread with the bitmap (null on failure) and data. */
    public void loadWithDataCallback(final String url, final Object data, final DataCallback cb) {
        // Captured now: a clear() before the result arrives drops the callback.
        final int gen = generation;
        pool.execute(() -> {
            final Bitmap bmp = obtain(url, null, false, true, gen);
            handler.post(() -> { if (gen == generation) cb.onCallback(bmp, data); });
        });
    }

    /** Loads all urls, then runs cb on the worker thread; hasImage/getBitmap then tell which loaded. */
    public void loadBatchWithCallback(final ArrayList<String> urls, final Runnable cb) {
        final int gen = generation;
        // Copied so that later changes to urls do not reach the worker.
        final ArrayList<String> list = new ArrayList<>(urls);
        pool.execute(() -> {
            // force is true, so these loads run even while ignoreDownload is set.
            for (String url : list) obtain(url, null, false, true, gen);
            // cb runs on the pool thread, not the UI thread.
            if (gen == generation) cb.run();
        });
    }

    /** Loads all urls, then calls cb on the UI thread with their bitmaps in order (null for failures). */
    public void loadBatchWithCallback(final ArrayList<String> urls, final BatchCallback cb) {
        final int gen = generation;
        final ArrayList<String> list = new ArrayList<>(urls);
        pool.execute(() -> {
            final ArrayList<Bitmap> result = new ArrayList<>(list.size());
            for (String url : list) result.add(obtain(url, null, false, true, gen));
            handler.post(() -> { if (gen == generation) cb.onCompleted(result); });
        });
    }

    /** Keeps bmp in memory under the joined keys. */
    public void addBitmapToCache(ArrayList<String> keys, Bitmap bmp) {
        // Example: keys ["a", "b"] are stored as "a|b".
        if (bmp != null) put(TextUtils.join("|", keys), bmp);
    }

    /** Keeps a bitmap built elsewhere under key and ends its setLoadingID mark; any thread. */
    public void putToQuie(String key, Bitmap bmp) {
        if (bmp != null) put(key, bmp);
        // Removed even when bmp is null, so the key can be requested again.
        loading.remove(key);
    }

    public boolean hasImage(String key) {
        return fromMem(key) != null;
    }

    public boolean isLoading(String key) {
        return loading.contains(key);
    }

    /** Marks key as loading, for images that the caller builds itself. */
    public void setLoadingID(String key) {
        loading.add(key);
    }

    public boolean isErrorImage(String url) {
        return errors.contains(url);
    }

    /** Drops url from memory and forgets a failure, so the next request loads it again. */
    public synchronized void remove(String url) {
        // Covers both the plain and the round key of url.
        for (String k : new String[]{url, key(url, true)}) {
            Bitmap old = mem.remove(k);
            if (old != null) memBytes -= old.getByteCount();
            errors.remove(k);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /** Runs the refresh callback and notifies the adapter now. */
    public void refreshAdapter() {
        if (callback != null) callback.run();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Halves the memory cache. */
    public void freeMem() {
        freeMem(false);
    }

    /** Empties the memory cache when all, else halves it. */
    public synchronized void freeMem(boolean all) {
        // Example: with 40 MB cached, the least recently used bitmaps go until at most 20 MB
        // remain or one is left.
        trim(all ? 0 : memBytes / 2, 0);
    }

    public void onPause() {
        freeMem(false);
    }

    /** Empties the memory cache and forgets failures and pending loads; running loads are dropped. */
    public void clear() {
        // Bumped first, so workers finishing during the clear see the new generation and skip put.
        generation++;
        synchronized (this) {
            trim(0, 0);
        }
        loading.clear();
        errors.clear();
        views.clear();
        // The pending refresh is cancelled, and refreshPending is reset so that later loads can
        // schedule one again.
        handler.removeCallbacks(refreshTask);
        refreshPending = false;
    }

    /** clear() and forgets the per-URL sizes and quality marks too. */
    public void destroy() {
        clear();
        sizes.clear();
        keepQuality.clear();
    }

    public interface DataCallback {
        void onCallback(Bitmap bmp, Object data);
    }

    public interface BatchCallback {
        void onCompleted(ArrayList<Bitmap> bitmaps);
    }

    private String key(String url, boolean round) {
        // When every image is rounded anyway, round needs no key of its own.
        return round && !rounded ? url + "#round" : url;
    }

    private synchronized Bitmap fromMem(String key) {
        return mem.get(key);
    }

    private synchronized void put(String key, Bitmap bmp) {
        Bitmap old = mem.put(key, bmp);
        if (old != null) memBytes -= old.getByteCount();
        memBytes += bmp.getByteCount();
        // Byte budget example: a 256 MB heap with 8 parts allows 32 MB.
        trim(Runtime.getRuntime().maxMemory() / cacheParts, cacheLimit);
    }

    /** Drops the least recently used bitmaps (never the newest one unless maxBytes is 0). */
    private void trim(long maxBytes, int maxCount) {
        Iterator<Map.Entry<String, Bitmap>> it = mem.entrySet().iterator();
        // maxBytes 0 empties everything; otherwise one entry always stays, so a just-added bitmap
        // over budget is kept.
        while (it.hasNext() && (maxBytes == 0 || mem.size() > 1)
                && (memBytes > maxBytes || (maxCount > 0 && mem.size() > maxCount))) {
            memBytes -= it.next().getValue().getByteCount();
            it.remove();
        }
    }

    /** Starts a background load of url unless it is loading, has failed, or is paused by ignoreDownload. */
    private void request(final String url, final String fileName, final boolean round, final boolean force) {
        final String k = key(url, round);
        // add returns false when k is already loading, so each key has at most one load.
        if (errors.contains(k) || !loading.add(k)) return;
        // While downloads are paused, only sources already on disk load; the key is freed so that
        // a later call retries.
        if (ignoreDownload && !force && localFile(url) == null && !diskFile(url, fileName).exists()) {
            loading.remove(k);
            return;
        }
        final int gen = generation;
        pool.execute(() -> {
            // Skips the work when clear() ran while the task waited in the queue.
            final Bitmap bmp = gen == generation ? obtain(url, fileName, round, force, gen) : null;
            handler.post(() -> {
                if (gen != generation) return;
                // Removed on the UI thread with the result, so isLoading stays true until views
                // are updated.
                loading.remove(k);
                // Iterating a synchronized map needs the map's own lock.
                if (bmp != null) synchronized (views) {
                    for (Iterator<Map.Entry<ImageView, String>> it = views.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<ImageView, String> e = it.next();
                        // Only views still waiting for this key get the bitmap; one bitmap may
                        // fill several views.
                        if (!k.equals(e.getValue())) continue;
                        ImageView iv = e.getKey();
                        iv.setImageBitmap(bmp);
                        if (tagUrl) iv.setTag(url);
                        if (useAnimation) {
                            // The fade runs only for views bound before the image arrived; cached
                            // hits in show appear at once.
                            iv.setAlpha(0f);
                            iv.animate().alpha(1f).setDuration(200);
                        }
                        it.remove();
                    }
                }
                // A null result that is not an error, such as a skipped download, causes no
                // refresh.
                if (bmp != null || (notifyErrors && errors.contains(k))) scheduleRefresh();
            });
        });
    }

    private final Runnable refreshTask = () -> {
        // Cleared before running, so loads finishing during the refresh can schedule the next one.
        refreshPending = false;
        refreshAdapter();
    };

    private void scheduleRefresh() {
        // At most one refresh is pending; loads finishing within refreshDelay share it.
        if (ignoreUpdates || refreshPending || (callback == null && adapter == null)) return;
        refreshPending = true;
        handler.postDelayed(refreshTask, refreshDelay);
    }

    /**
     * Worker thread: memory, else the local file or the disk cache, else a download. Failures are
     * remembered in errors; a download skipped because of ignoreDownload is not a failure.
     */
    private Bitmap obtain(String url, String fileName, boolean round, boolean force, int gen) {
        if (TextUtils.isEmpty(url)) return null;
        String k = key(url, round);
        Bitmap bmp = fromMem(k);
        if (bmp != null) return bmp;
        File f = localFile(url);
        if (f == null) {
            f = diskFile(url, fileName);
            if (!f.exists()) {
                // Checked again on the worker, since ignoreDownload or the generation may have
                // changed after the load was queued.
                if ((ignoreDownload && !force) || gen != generation) return null;
                boolean ok;
                if (lockDownload) {
                    synchronized (downloadLock) {
                        // Checked again inside the lock: another thread may have downloaded the
                        // same file while this one waited.
                        ok = f.exists() || DownloadFile.downloadToFile(url, f);
                    }
                } else ok = DownloadFile.downloadToFile(url, f);
                if (!ok) {
                    // The error is kept under k, so the plain and round variants fail separately.
                    errors.add(k);
                    return null;
                }
            }
        }
        // The size is looked up by url, not by key.
        bmp = decode(f.getPath(), reqSize(url));
        // Rounding runs after decoding, on the subsampled bitmap.
        if (bmp != null && (round || rounded)) bmp = ImageUtils.getRounded(bmp);
        if (bmp == null) errors.add(k);
        else if (gen == generation) put(k, bmp);
        return bmp;
    }

    /** The file of a local source (a path or a file: URL); null for http(s) URLs. */
    private static File localFile(String url) {
        // Anything that is not http(s) is read as a file path; a file: URL is reduced to its path.
        if (url.startsWith("http://") || url.startsWith("https://")) return null;
        return new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }

    private File diskFile(String url, String fileName) {
        if (fileName == null) {
            // Names are 14 characters plus ext, whatever the url length.
            if (hashNames) fileName = Utils.getStringMD5(url).substring(0, 14) + "." + ext;
            else {
                fileName = url.replaceAll("[^\\w.-]+", "_");
                // Longer names keep their end, where the url's own file name is.
                if (fileName.length() > 120) fileName = fileName.substring(fileName.length() - 120);
            }
        }
        if (customPath != null) return new File(customPath, fileName);
        // Resolved once per instance, on first use.
        if (imagesDir == null) imagesDir = getImageCacheDir(ctx);
        return new File(imagesDir, fileName);
    }

    /** The size to decode url at; null for full resolution. */
    private Point reqSize(String url) {
        Point p = sizes.get(url);
        if (p != null) return p;
        if (original || keepQuality.contains(url)) return null;
        if (thumbs) return new Point(THUMB_SIZE, THUMB_SIZE);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The default target is the screen size, so decode never subsamples below it.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Decodes with the largest power-of-two subsampling that keeps the bitmap at least size. */
    private Bitmap decode(String path, Point size) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A zero or negative size decodes at full resolution.
        if (size != null && size.x > 0 && size.y > 0) {
            o.inJustDecodeBounds = true;
            // This bounds-only pass reads the dimensions without allocating pixels.
            BitmapFactory.decodeFile(path, o);
            o.inJustDecodeBounds = false;
            int s = 1;
            while (o.outWidth / (s * 2) >= size.x && o.outHeight / (s * 2) >= size.y) s *= 2;
            o.inSampleSize = s;
        }
        try {
            return BitmapFactory.decodeFile(path, o);
        } catch (OutOfMemoryError e) {
            MyLog.log(e);
            // On out-of-memory the whole memory cache is dropped; the null result puts the key
            // into errors.
            freeMem(true);
            return null;
        }
    }
}
