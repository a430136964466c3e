/*
 * A started service that downloads sticker sets in the background, one Downloader per set.
 * onStartCommand looks up the set by "set_id", registers a Downloader in the static bindedServices
 * map under that id, and queues its startDownload on a small fixed thread pool. Each Downloader
 * shows a foreground notification and passes StickerSetDownloadHelper progress to both that
 * notification and the caller's ResultReceiver. When its download completes, a Downloader removes
 * itself from the map. The map, always accessed under the class lock, lets UI code call
 * isDownloading and reattach through getDownloderInstance and rebindReceiver. The service stops
 * itself once the map is empty.
 */
package com.melvevex.stickersvk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.helpers.StickerSetDownloadHelper;
import com.melvevex.stickersvk.utils.Analytics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceDownloadStickerSet extends Service {
    /**
     * Maps set id to its running Downloader. The map is null rather than empty when no set is
     * registered. Every read and write is synchronized on ServiceDownloadStickerSet.class.
     */
    static ArrayMap<String, Downloader> bindedServices;
    /**
     * Result codes sent to the ResultReceiver, with bundle keys "max", "progress" or "code".
     */
    public static final int UPDATE_PROGRESS = 8344;
    public static final int ERROR = 8345;
    public static final int END = 8346;

    private final ThreadPoolExecutor mDecodeThreadPool;

    public ServiceDownloadStickerSet() {
        MyLog.log("DownloadService start");
        final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<>();
        // A fixed pool of 2 threads on single-core devices and 3 otherwise, since the core and
        // maximum sizes are equal. Its queue is unbounded, so extra sets wait there instead of
        // being rejected.
        final int poolSize = Runtime.getRuntime().availableProcessors() == 1 ? 2 : 3;
        mDecodeThreadPool = new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, mDecodeWorkQueue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.log("DownloadService Destroy");
    }


    public class Downloader {
        private StickerSetDownloadHelper downloader;
        private int max = 0;
        private final StickerSet stickerSet;
        private int currentProgress;
        NotificationCompat.Builder mNotificationBuilder;
        NotificationManagerCompat mNotificationManager;
        private ResultReceiver receiver;
        private final int random_id;

        Downloader(StickerSet set, ResultReceiver receiver) {
            stickerSet = set;
            this.receiver = receiver;
            // The value doubles as the notification id and the PendingIntent request code. Custom
            // sets are offset by 2000000 so they don't clash with other types sharing an index: a
            // Custom set with index 5 gets 2000005, a VK set with index 5 gets 5.
            random_id = (set.getType() == StickerSet.Types.Custom) ? 2000000 + set.index : set.index;
        }

        /**
         * Removes the notification, unregisters this set and stops the service once no set
         * remains.
         */
        void onStop() {
            NotificationManagerCompat.from(getBaseContext()).cancel(random_id);
            boolean noneLeft;
            // Removal and the emptiness check share one lock with onStartCommand's put, so a set
            // registered meanwhile is not lost when the map is set to null.
            synchronized (ServiceDownloadStickerSet.class) {
                if (stickerSet != null && bindedServices != null) {
                    bindedServices.remove(stickerSet.set_id);
                    if (bindedServices.isEmpty()) bindedServices = null;
                }
                noneLeft = bindedServices == null;
            }
            MyLog.log("call stopSelf");
            // stopSelf() with no start id stops the whole service, so it is only called when no
            // other set is still registered.
            if (noneLeft) stopSelf();
        }

        private void startDownload() {
            if (stickerSet != null) {
                MyLog.log("start download " + stickerSet.set_id);
            } else {
                // A null set is reported to the receiver as ERROR with code -1 and unregistered at
                // once.
                Bundle bundle = new Bundle();
                bundle.putInt("code", -1);
                receiver.send(ERROR, bundle);
                onStop();
                return;
            }

            downloader = new StickerSetDownloadHelper(null, stickerSet);
            downloader.setOnProgressUpdate(new Callback() {
                @Override
                public void onCallback(Object object, int code) {
                    Bundle bundle;
                    // VK and Custom sets report counts directly: code 0 carries the total in
                    // object, and any other code is the current count.
                    if (stickerSet.getType() == StickerSet.Types.VK || stickerSet.getType() == StickerSet.Types.Custom) {
                        // code == 0 delivers the total item count as object; any other code is the
                        // current progress value.
                        if (code == 0) {
                            // max is kept on the Downloader for later progress updates and for
                            // rebindReceiver.
                            max = (int) object;
                            updateProgress(max, 0);
                            bundle = new Bundle();
                            bundle.putInt("max", max);
                            receiver.send(UPDATE_PROGRESS, bundle);
                        } else {
                            updateProgress(max, code);
                            bundle = new Bundle();
                            bundle.putInt("progress", code);
                            receiver.send(UPDATE_PROGRESS, bundle);
                        }
                    }else if(stickerSet.getType() == StickerSet.Types.Archive){
                        // Archive progress arrives as a Long byte count and is turned into whole
                        // KiB so it fits an int progress bar. For example, 3,145,728 bytes becomes
                        // 3072.
                        long pr = (long) object;
                        if(code == 0){
                            max = (int) (pr / 1024L);
                            updateProgress(max, 0);

                            bundle = new Bundle();
                            bundle.putInt("max", max);
                            receiver.send(UPDATE_PROGRESS, bundle);
                        } else {
                            int prg = (int) (pr / 1024L);
                            updateProgress(max, prg);
                            bundle = new Bundle();
                            bundle.putInt("progress", prg);
                            receiver.send(UPDATE_PROGRESS, bundle);
                        }
                    }

                }
            });
            downloader.setOnCompleteCallback(new Callback() {
                @Override
                public void onCallback(Object o, int resultCode) {
                    MyLog.log("dwl complete");
                    Bundle bundle = new Bundle();
                    bundle.putInt("code", resultCode);
                    // Completion sets the progress to 100 whatever the result code.
                    currentProgress = 100;
                    // END or ERROR depends only on stickerSet.isStickersLoaded, and the helper's
                    // result code goes along in the bundle.
                    receiver.send(stickerSet.isStickersLoaded ? END : ERROR, bundle);
                    onStop();
                }
            });
            // The notification must exist before download starts, because progress callbacks use
            // mNotificationBuilder and mNotificationManager in updateProgress.
            createStatusNotification();
            downloader.download();
        }

        private void createStatusNotification() {

            MyLog.log("id " + random_id+"; "+stickerSet.set_id);
            Drawable drawable = ResourcesCompat.getDrawable(getBaseContext().getResources(), R.mipmap.ic_launcher, null);

            Intent intent = new Intent(getBaseContext(), ActivityFragment.class);
            intent.putExtra("type", ActivityFragment.FragmentType.DOWNLOAD_SET).putExtra("id", stickerSet.set_id);
            // FLAG_IMMUTABLE is added on Android 6+. FLAG_UPDATE_CURRENT refreshes the extras of
            // an existing PendingIntent with the same request code.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), random_id, intent,  flag);

            final String CHANNEL_ID = "Download StickerSet";

            // Notification channels exist only on Android 8+. Below that, CHANNEL_ID is passed to
            // the builder and has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Download Stickers for VK", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            mNotificationBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_short_title))
                    .setContentText("Downloading: " + stickerSet.getTitle())
                    .setProgress(0, 0, true)
                    .setLargeIcon(((BitmapDrawable) drawable).getBitmap())
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSound(null)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);


            mNotificationManager = NotificationManagerCompat.from(getBaseContext());

            // Promotes the service to the foreground using this set's notification, under the same
            // id that updateProgress and cancel use.
            startForeground(random_id, mNotificationBuilder.build());
        }

        private void updateProgress(int max, int value) {
            currentProgress = Utils.getPercentFrom(value, max);
            // A determinate bar replaces the indeterminate one set in createStatusNotification.
            mNotificationBuilder.setProgress(max, value, false);
            mNotificationBuilder.setContentInfo(Integer.toString(currentProgress) + "%");

            // Displays the progress bar in the notification
            mNotificationManager.notify(random_id, mNotificationBuilder.build());
        }

        public int getProgress() {
            return currentProgress;
        }

        /**
         * Swaps in a new receiver and sends it the current max at once, so a reattached screen can
         * size its progress bar before the next progress update.
         */
        public void rebindReceiver(ResultReceiver r) {
            this.receiver = r;
            Bundle bundle = new Bundle();
            bundle.putInt("max", max);
            receiver.send(UPDATE_PROGRESS, bundle);
        }

        /**
         * Only stops the helper and removes the notification; the bindedServices entry is removed
         * by onStop.
         */
        public void cancel() {
            //cancel download and notif
            if (downloader != null) {
                downloader.cancel();
            }
            if (mNotificationManager != null) mNotificationManager.cancel(random_id);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.log("ServiceDownloadStickerSet onStartCommand");
        // The starting intent must carry the "set_id" and "receiver" extras.
        String set_id = intent.getStringExtra("set_id");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        StickerSet stickerSet = DBHelper.getInstance().getStickerSetById(set_id);
        if (stickerSet == null) {
            Analytics.sendError("Download StickerSet is null", set_id);
            stopSelf();
            // 2 is START_NOT_STICKY, so the system doesn't recreate the service after killing it.
            return 2;
        }
        final Downloader downloader = new Downloader(stickerSet, receiver);
        synchronized (ServiceDownloadStickerSet.class) {
            if (bindedServices == null) bindedServices = new ArrayMap<>(1);
            // Starting the same set_id again replaces its map entry, while the earlier Downloader
            // keeps running in the pool.
            bindedServices.put(stickerSet.set_id, downloader);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                downloader.startDownload();
            }
        };
        mDecodeThreadPool.execute(run);
        return 2;
    }


    /**
     * Reads the shared map under the same class lock as onStartCommand and onStop.
     */
    public static boolean isDownloading(String set_id) {
        synchronized (ServiceDownloadStickerSet.class) {
            return bindedServices != null && bindedServices.containsKey(set_id);
        }
    }

    public static Downloader getDownloderInstance(String set_id) {
        synchronized (ServiceDownloadStickerSet.class) {
            return bindedServices != null ? bindedServices.get(set_id) : null;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers talk to the service through ResultReceiver and the
        // static lookups.
        return null;
    }


}
