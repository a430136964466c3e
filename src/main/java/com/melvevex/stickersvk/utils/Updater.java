/*
 * Checks a remote JSON file for a newer app build, offers it to the user, downloads the APK and
 * hands it to the package installer. autoUpdate or forceUpdate starts a background thread in
 * checkVersion; checkVersionThread parses the server answer and posts dialogs or a notification
 * back to the UI thread. Accepting the offer runs download, which starts the mDownloadProcess
 * worker; that worker then drives the shared progress dialog through runOnUiThread. Fields such as
 * download_link, versionName, download_canceled and mPrgDlgDownload are written on one thread and
 * read on another, so the check must finish before download starts.
 */
package com.melvevex.stickersvk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {

    /**
     * Key in Sets under which the time of the last automatic check is stored, in seconds since the
     * epoch.
     */
    private final String UPDATE_TAG = "fupd";

    /**
     * The same object is kept as mContext; later code casts mContext back to Activity, which works
     * only because the constructor assigns both from one Activity.
     */
    Activity activity;
    Context mContext;
    /**
     * Filled by checkVersionThread from the server JSON and read later by the download worker to
     * build the request URL and file name.
     */
    String download_link = "";
    String versionName = "";

    NotificationManager mNotificationManager;
    NotificationCompat.Builder mNotificationBuilderCompat;

    private ProgressDialog mPrgDlgDownload;
    private final String site_url;
    private final String download_filename;
    private final String json_data_url;
    /**
     * Minimum number of days between automatic checks.
     */
    private final int check_freq;
    /**
     * Set by the Cancel button of either progress dialog and polled by the worker threads; nothing
     * in this class sets it back to false.
     */
    private boolean download_canceled = false;

    /**
     * Downloaded size in kilobytes, written by the download thread and read on the UI thread by
     * mUpdateProgressUi.
     */
    private long current_download_bytes = 0;


    public Updater(Activity activity) {
        this.activity = activity;
        this.mContext = activity;

        site_url = mContext.getString(R.string.updater_page_url);
        download_filename = "StickersVKApp";
        json_data_url = "https://updates.example/app/ota_update.json";
        check_freq = 5;
    }

    /**
     * An "update" extra on the launching intent comes from the notification built in
     * showNotification, so tapping it runs a visible check at once. Otherwise a silent check runs
     * only after at least check_freq days, and the new timestamp is saved before the check so a
     * failing check is not retried on every launch.
     */
    public void autoUpdate() {
        final Intent intent = activity.getIntent();
        if (intent != null && intent.hasExtra("update"))
            checkVersion(false);
        else {
            int days = getDaysFromNow(UPDATE_TAG, check_freq, mContext);
            if (days >= check_freq) {
                // update timestamp
                Sets.set(UPDATE_TAG, System.currentTimeMillis() / 1000);
                checkVersion(true);  // autoupdate
            }
        }
    }

    /**
     * Returns whole days since the stored timestamp, or defaultVal when none is stored, so a first
     * run with defaultVal equal to check_freq triggers a check. Integer division drops the
     * fraction: 2.9 days gives 2, which is below 5. Math.abs turns a stored time in the future
     * into a positive count.
     */
    public static int getDaysFromNow(String dayTag, int defaultVal, Context c) {
        final long last_check_ts = Sets.getLong(dayTag, 0) * 1000;
        if (last_check_ts != 0) {
            long current = System.currentTimeMillis();
            int days = (int) ((current - last_check_ts) / 86400000);
            defaultVal = Math.abs(days);
        }

        return defaultVal;
    }

    /**
     * Must be called on the UI thread because it shows the waiting dialog directly;
     * checkVersionThread dismisses that dialog after the fetch.
     */
    public void forceUpdate() {
        waitingDialogShow.run();
        checkVersion(false);
    }

    void checkVersion(final boolean isAutoUpdate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersionThread(isAutoUpdate);
            }
        }).start();
    }

    /**
     * Indeterminate dialog shown while the version file is fetched; its Cancel button sets
     * download_canceled, which checkVersionThread tests after the fetch.
     */
    Runnable waitingDialogShow = new Runnable() {
        @Override
        public void run() {
            mPrgDlgDownload = new ProgressDialog(mContext);
            mPrgDlgDownload.setCancelable(false);
            mPrgDlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPrgDlgDownload.setTitle(R.string.updater_downloading_title);
            mPrgDlgDownload.setMessage(mContext.getString(R.string.updater_downloading_msg));
            mPrgDlgDownload.setIndeterminate(true);
            mPrgDlgDownload.setButton(ProgressDialog.BUTTON_POSITIVE, mContext.getString(R.string.updater_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download_canceled = true;
                }
            });
            mPrgDlgDownload.show();
        }
    };

    /**
     * Runs off the UI thread, so every dialog it opens goes through runOnUiThread or errorDialog.
     * In silent mode (isAutoUpdate true) failures and "no update" end quietly; in manual mode they
     * produce the error dialog or a toast.
     */
    private void checkVersionThread(boolean isAutoUpdate) {
        // Build number compared with the server's "v" value.
        int local_version = 7;

        try {
            String serverData = getLastVersion();

            // One-second pause before the waiting dialog is dismissed and the cancel flag is read.
            TimeUnit.SECONDS.sleep(1);
            if (!isAutoUpdate)
                closeDialogProgress();

            if (download_canceled)
                return;

            // getUrl returns an empty string on a network failure, so this is the "server
            // unreachable" case.
            if (serverData.length() == 0) {
                if (!isAutoUpdate)
                    errorDialog();
                return;
            }

            final JSONObject json = new JSONObject(serverData);
            // optInt yields 0 when "v" is absent or not a number, which falls through to the error
            // branch at the end.
            int serverVersion = json.optInt("v");
            boolean newAvail = serverVersion > local_version;

            if (isAutoUpdate && !newAvail)
                return;

            if (newAvail) {
                //  check if this version on ignore list
                JSONArray ignor = json.getJSONArray("ignore_for");
                for (int i = 0; i < ignor.length(); i++) {
                    int v = ignor.getInt(i);
                    if (v == local_version)
                        return;
                }

                // The key for the change text comes from a string resource, so each app language
                // can read a different field of the JSON.
                final String newVersionInfo = json.optString(mContext.getString(R.string.updater_version_text_tag));
                final String size = json.optString("sz");

                download_link = json.optString("dwl_link");
                versionName = json.optString("vname");


                // A silent check shows both the notification and, if the activity is still alive,
                // the dialog.
                if (isAutoUpdate) {
                    showNotification();
                }

                // The activity may have been closed while the request was in flight; posting a
                // dialog to a finishing activity is skipped.
                Activity a = ((Activity) mContext);
                if (!a.isFinishing()) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogNewVersionAvail(newVersionInfo, size);
                        }
                    });
                }
            } else if (serverVersion > 0) {
                showNoUpdate();
            } else
                errorDialog();


        } catch (Exception e) {
            // Parsing and network exceptions end up here; only a manual check reports them.
            if (!isAutoUpdate) {
                errorDialog();
            }
        }

    }

    void showNotification() {
        // The launcher icon is cast to BitmapDrawable further down, so this resource must decode
        // to a bitmap.
        Drawable largeIcon = mContext.getResources().getDrawable(R.mipmap.ic_launcher);


        // Reopens the same activity class with the "update" extra, which autoUpdate turns into a
        // manual check.
        Intent intent = new Intent(mContext, mContext.getClass()).putExtra("update", true);
        // Request code 11 and FLAG_IMMUTABLE on API 23 and later; older versions get no flags.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 11, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        boolean staticNotify = false;
        final String title = mContext.getString(R.string.updater_notification_new_version);
        final String msg = mContext.getString(R.string.updater_notification_action);
        final String appTitle = mContext.getString(R.string.app_name);

        mNotificationBuilderCompat = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentInfo(appTitle)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(((BitmapDrawable) largeIcon).getBitmap())
                .setAutoCancel(true)
                .setOngoing(staticNotify)
                .setOnlyAlertOnce(false)
                .setContentIntent(pIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(appTitle);
            bigTextStyle.bigText(title + "\n" + msg);
            mNotificationBuilderCompat.setStyle(bigTextStyle);
        }

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mNotificationBuilderCompat.getNotification();
        // A fixed id makes a later notification replace the earlier one instead of stacking.
        final int id = 544;
        mNotificationManager.notify(id, notification);


    }


    /**
     * Builds the offer dialog from versionName and the values taken from the JSON, with the manual
     * download page appended below a separator line.
     */
    private void dialogNewVersionAvail(final String newVersionInfo, final String size) {
        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setTitle(R.string.updater_newversion_title);
        dialog.setMessage(mContext.getString(R.string.updater_newversion_msg, versionName, size, newVersionInfo)
                + "\n\n__________________\n" + site_url);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.updater_action_install), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the storage permission is missing, the request is made and nothing
                // downloads now; storageGranted is expected to restart the flow after the grant.
                if (checkStoragePermissions()) {
                    download();
                    Analytics.sendReport("Updater", "Download");
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.updater_action_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.sendReport("Updater", "Canceled");
            }
        });


        dialog.show();
    }

    /**
     * Before API 23 the permission is granted at install time, so the result is true there.
     * Otherwise it shows a toast and asks the hosting activity for the permission with
     * Const.ACTION_REQUEST_PERMISSION_STORAGE as the request code, returning false until the user
     * answers.
     */
    private boolean checkStoragePermissions() {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStorage = mContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (hasWriteStorage != PackageManager.PERMISSION_GRANTED) {
                success = false;
                MyToast.toast(mContext, R.string.toast_requared_externalstorage_permission);
                UIUtils.scanForActivity(mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_STORAGE);
            }
        }


        return success;
    }

    /**
     * Callable from any thread: the dialog is built inside a Runnable and posted to the UI thread,
     * and nothing is shown if the activity is finishing.
     */
    private void errorDialog() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.updater_title);
                dialog.setMessage(mContext.getString(R.string.updater_downloading_error, site_url));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.updater_manual_goto), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(site_url);
                        Analytics.sendReport("Updater", "OpenUrl");
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.updater_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog.show();
            }

        };

        Activity a = ((Activity) mContext);
        if (!a.isFinishing())
            a.runOnUiThread(r);
    }

    /**
     * Runs on the UI thread from the Install button. The dialog stays indeterminate with max 1
     * until setDialogProgress learns the real size, then the worker thread takes over.
     */
    private void download() {
        mPrgDlgDownload = new ProgressDialog(mContext);
        mPrgDlgDownload.setCancelable(false);
        mPrgDlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPrgDlgDownload.setTitle(R.string.updater_downloading_title);
        mPrgDlgDownload.setMessage(mContext.getString(R.string.updater_downloading_msg));
        mPrgDlgDownload.setProgress(0);
        mPrgDlgDownload.setMax(1);
        mPrgDlgDownload.setIndeterminate(true);
        mPrgDlgDownload.setButton(ProgressDialog.BUTTON_POSITIVE, mContext.getString(R.string.updater_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                download_canceled = true;
            }
        });

        mPrgDlgDownload.show();
        new Thread(mDownloadProcess).start();
    }

    private final Runnable mDownloadProcess = new Runnable() {
        @Override
        public void run() {
            FileOutputStream fos = null;
            // For a versionName of 1.8 the path is the Download folder plus StickersVKApp_1.8.apk.
            String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + download_filename + "_" + versionName + ".apk";
            // Data goes to a .tmp file that is renamed only after the whole body has been read, so
            // a cut-off download never carries the .apk name.
            File fileNew = new File(downloadPath + ".tmp");

            new File(fileNew.getParentFile().getAbsoluteFile() + "").mkdirs();

            try {

                int count;
                long length, readed = 0;
                long time = System.currentTimeMillis();

                URL url = new URL(download_link);
                URLConnection conex = url.openConnection();
                conex.connect();
                // The size in bytes reported by the server sets the dialog maximum in kilobytes.
                length = conex.getContentLength();
                setDialogProgress(length);

                fos = new FileOutputStream(fileNew);


                InputStream in = conex.getInputStream();

                byte data[] = new byte[1024];

                while ((count = in.read(data)) > 0) {
                    fos.write(data, 0, count);
                    readed += count;

                    // Progress is posted at most about once every 700 ms so the UI thread is not
                    // flooded with one update per 1 KB buffer.
                    if (System.currentTimeMillis() - time > 700) {
                        current_download_bytes = readed / 1024;
                        updateDialogProgress();
                        time = System.currentTimeMillis();
                    }

                    // Cancelling closes and deletes the partial file before leaving.
                    if (download_canceled) {
                        fos.close();
                        fileNew.delete();
                        MyToast.toast(mContext, R.string.updater_canceled);
                        closeDialogProgress();
                        return;
                    }
                }


                fos.close();

                final File fileFinal = new File(downloadPath);
                fileNew.renameTo(fileFinal);

                // fill the progress bar up to the full size
                current_download_bytes = length / 1024;
                updateDialogProgress();

                openUpdateFile(fileFinal);


            } catch (Exception e) {
                // Any failure during connect, read, write or rename closes the stream, removes the
                // temporary file and replaces the progress dialog with the error dialog.
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e1) {
                }
                fileNew.delete();  // delete not completed file

                closeDialogProgress();
                errorDialog();
            }
        }
    };


    private void showNoUpdate() {
        MyToast.toast(mContext, R.string.updater_no_new_version);
    }

    /**
     * If no installer activity accepts the intent, the toast tells the user where the APK was
     * saved. The progress dialog is closed in both cases.
     */
    private void openUpdateFile(final File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 a file URI in an intent throws, so the installer reads the file through the FileProvider
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(mContext, "com.melvevex.stickersvk.fileprovider", file) : Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the intent start from a non-activity context, and the read grant lets
            // the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
            Analytics.sendReport("Updater", "Installing", file.getAbsolutePath());
        } catch (Exception e) {
            MyToast mToast = new MyToast(mContext);
            mToast.longOnUi(mContext.getString(R.string.updater_file_saved_msg, file.getAbsolutePath()));
        }

        closeDialogProgress();
    }

    private void setDialogProgress(final long fileSize) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maximum in kilobytes, matching the units of current_download_bytes; for example
                // a 5,242,880-byte file gives 5120.
                mPrgDlgDownload.setMax((int) (fileSize / 1024));
                mPrgDlgDownload.setIndeterminate(false);
            }
        });

    }

    private void closeDialogProgress() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismiss can throw, for example when no dialog was created because the check
                // started from the notification extra; the failure is ignored.
                try {
                    mPrgDlgDownload.dismiss();
                } catch (Exception e) {
                }

            }
        });
    }

    private void updateDialogProgress() {
        ((Activity) mContext).runOnUiThread(mUpdateProgressUi);
    }

    final Runnable mUpdateProgressUi = new Runnable() {
        @Override
        public void run() {
            // Adds the difference between the downloaded kilobytes and the shown progress, which
            // sets progress to current_download_bytes: at 100 shown and 250 downloaded it adds
            // 150. The secondary bar grows by one per update.
            int incTo = (int) (current_download_bytes - mPrgDlgDownload.getProgress());
            mPrgDlgDownload.incrementProgressBy(incTo);
            mPrgDlgDownload.incrementSecondaryProgressBy(1);

        }
    };

    private String getLastVersion() {
        return getUrl(json_data_url);
    }

    private boolean checkJson(String json) {
        boolean success = true;

        try {
            new JSONObject(json);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * The "\A" delimiter matches only at the start of the input, so the first token is the whole
     * response body. An empty body or an IOException gives an empty string instead of an
     * exception.
     */
    public static String getUrl(String url) {
        String str = "";

        try {
            InputStream is = new URL(url).openStream();
            Scanner scanner = new Scanner(is).useDelimiter("\\A");
            str = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            str = "";
            e.printStackTrace();
        }

        return str;
    }

    /**
     * A failure to open the link is shown as a long toast with the exception message and the URL.
     */
    private void openUrl(final String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        } catch (Exception e) {
            new MyToast(mContext).longToast(e.getMessage() + "Open url error\n" + url);
        }
    }

    /**
     * Restarts a manual version check after the storage permission is granted, so the offer dialog
     * appears again and Install can proceed.
     */
    public void storageGranted() {
        checkVersion(false);
    }
}
