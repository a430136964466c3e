/*
 * Plays a VK voice attachment in a modal dialog, caching the audio under the voice cache directory
 * first. The constructor stops any earlier helper held in the static instance, builds the dialog,
 * then either plays the cached file or starts a background download that posts playVoice back
 * through mHandlerUI. Playback first tries the Opus player. A zero probed duration, a load failure
 * or event 1003 switches isOGG off, so the mp3 link is downloaded and played with MediaPlayer.
 * Minimizing while playing tags btnMinimize and posts a notification, so the static instance
 * outlives the dismissed dialog until playback ends.
 */
package com.melvevex.stickersvk.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.services.ReceiverDismissVoiceListening;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import top.oply.opuslib.OpusEvent;
import top.oply.opuslib.OpusPlayer;
import top.oply.opuslib.OpusTool;

public class VoiceOpenHelper {

    /**
     * Cast from the constructor argument; its durationSec, transcript, url, link_mp3, owner_id and
     * id drive playback, the dialog and the notification.
     */
    private final Attachment.Voice docVoice;
    /**
     * Shared by the downloader and both players, and deleted when playback fails so the next
     * opening downloads it again.
     */
    private final File audio_file;
    private final Context mContext;
    private AlertDialog dialog;
    private Button btnMinimize;
    private ImageButton btnPlay;
    private ProgressBar prgLoadingVoice;
    private TextView tvVoiceStatus;
    /**
     * Bound to the looper of the constructing thread; the download thread, the timer and the Opus
     * callbacks post UI changes through it.
     */
    private Handler mHandlerUI = new Handler();
    private OpusPlayer opusPlayer;
    /**
     * Set by Back and Close; the download loop checks it after each chunk and then drops the
     * partial file.
     */
    private boolean download_canceled = false;
    private MediaPlayer mp;
    /**
     * Set when the completion listener releases mp, so isPlaying and stopVoice do not query a
     * released player.
     */
    private boolean mPlayerIsReleased = false;
    /**
     * Picks both the player and the URL the downloader fetches; the code only ever sets it from
     * true to false.
     */
    private boolean isOGG = true;
    /**
     * Always milliseconds; Opus durations arrive in seconds and are scaled on assignment.
     */
    private long soundDurationMillis = 0;
    /**
     * Tells a pause apart from a finished track, so Play resumes instead of restarting.
     */
    private boolean isPaused = false;

    public VoiceOpenHelper(Context context, Attachment.Doc docVoice) {
        // Only one helper stays live: the previous one has its playback stopped and notification
        // removed before this one takes over.
        if (instance != null) stopInstance();

        instance = this;
        mContext = context;
        // Throws ClassCastException if the Doc is not a Voice.
        this.docVoice = (Attachment.Voice) docVoice;
        // For example, owner_id 5 and id 7 give voice_5_7.voice, so reopening the same attachment
        // reuses the cached file.
        audio_file = new File(getVoiceCache(context), "voice_" + docVoice.owner_id + "_" + docVoice.id + ".voice");

        if (this.docVoice.durationSec < 1) {
            isOGG = false; //если длительность не указана, то воспроизводим через MediaPlayer
        }

        // The dialog must exist first, because playVoice and cachingVoice both update its views.
        showDialog();

        // A partial download cannot match here, because the downloader writes to a .tmp file and
        // renames it only on success.
        if (audio_file.exists()) {
            playVoice();
        } else {
            cachingVoice();
        }
    }

    private void cachingVoice() {
        // Grey play icon marks the loading state until playVoice swaps it for the black pause
        // icon.
        btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.md_grey_500));
        tvVoiceStatus.setText(R.string.text_status_loading);
        new Thread(mDownloadCacheProcess).start();
    }

    public static String getVoiceCache(Context context) {
        // Appends "voice" directly to the cache directory string, with no separator added here.
        return FileUtils2.getCacheDir(context) + "voice";
    }

    private void showDialog() {
        View llContent = UIUtils.inflate(mContext, R.layout.dialog_voice_listen);
        Button btnClose = (Button) UIUtils.getView(llContent, R.id.btnClose);
        btnPlay = (ImageButton) UIUtils.getView(llContent, R.id.btnPlay);
        prgLoadingVoice = (ProgressBar) UIUtils.getView(llContent, R.id.prgLoadingVoice);
        tvVoiceStatus = (TextView) UIUtils.getView(llContent, R.id.tvVoiceStatus);
        btnMinimize = (Button) llContent.findViewById(R.id.btnMinimize);
        EditText tvVoiceText = (EditText) llContent.findViewById(R.id.tvVoiceTranscript);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Not cancelable, so Back is handled only by the key listener below.
        dialog = builder.setTitle(R.string.attach_voice).setCancelable(false).setView(llContent).show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts on key-down only, so one press does not dismiss twice; it also cancels any
                // download and stops playback.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    download_canceled = true;
                    stopVoice();
                    return true;
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A tag on btnMinimize means the user minimized during playback; instance is then
                // kept so stopInstance and onCloseActivity can still reach the player.
                boolean minimized = btnMinimize.getTag() != null;
                if (!minimized) {
                    instance = null;
                }
            }
        });

        btnMinimize.setOnClickListener(v -> minimize());

        // Voices shorter than 3 seconds get no minimize button.
        if (docVoice.durationSec < 3) {
            btnMinimize.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(v -> {
            dialog.dismiss();
            download_canceled = true;
            // Stops the player only if isPlaying reports true, which excludes a paused Opus
            // player.
            if (isPlaying()) {
                stopVoice();
            }
        });

        btnPlay.setOnClickListener(v -> {
            // No player yet: start playback. Playing: pause it. Otherwise, resume after a pause or
            // replay from the start.
            if (mp == null && opusPlayer == null) {
                playVoice();
            } else {
                if (isPlaying()) {
                    isPaused = true;
                    if (isOGG) {
                        opusPlayer.pause();
                    } else {
                        mp.pause();
                    }
                    btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.black));
                } else {
                    if (isPaused) {
                        isPaused = false;

                        if (isOGG) {
                            opusPlayer.resume();
                        } else {
                            // MediaPlayer resume restarts the progress timer, since the old timer
                            // cancelled itself once isPlaying turned false during the pause.
                            mp.start();
                            startOnPlayerProgressListener();
                        }
                    } else {
                        playVoice();
                    }
                    btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.pause_sound, R.color.black));
                }
            }
        });

        btnMinimize.setOnClickListener(v -> minimize());

        if (docVoice.durationSec < 3) {
            btnMinimize.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty also covers a null transcript.
        if (!TextUtils.isEmpty(docVoice.transcript)) {
            tvVoiceText.setText(docVoice.transcript);
        } else {
            tvVoiceText.setVisibility(View.GONE);
        }
    }

    private void minimize() {
        if (isPlaying()) {
            // Tag is set before dismiss so the dismiss listener keeps instance; when not playing,
            // minimize just closes the dialog.
            btnMinimize.setTag(Boolean.TRUE);
            createVoiceNotification();
        }
        dialog.dismiss();
    }

    private void playVoice() {
        prgLoadingVoice.setVisibility(View.GONE);
        btnPlay.setEnabled(true);

        btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.pause_sound, R.color.black));

        if (isOGG) {
            // Probes the file by opening it and reading its total duration, then closes it before
            // handing the path to the player.
            try {
                OpusTool opusTool = new OpusTool();
                opusTool.openOpusFile(audio_file.getAbsolutePath());
                long durationVoice = opusTool.getTotalDuration();
                opusTool.closeOpusFile();

                if (durationVoice == 0) { //нулевая длительность - файл не OGG
                    isOGG = false;
                    new Thread(mDownloadCacheProcess).start(); //скачиваем mp3 и поехали отображать
                } else {
                    // OpusPlayer is a shared singleton, so the event sender set here replaces any
                    // earlier one.
                    opusPlayer = OpusPlayer.getInstance();
                    opusPlayer.setEventSender(new OpusEvent(mContext) {

                        @Override
                        public void sendEvent(int event) {
                            switch (event) {
                                // On event 1001, stops playback, resets the UI on the main thread
                                // and drops the static instance if the dialog was minimized.
                                case 1001:
                                    stopVoice();
                                    mHandlerUI.post(onVoiceStop);
                                    boolean minimized = btnMinimize.getTag() != null;
                                    if (minimized) instance = null;
                                    break;

                                // On event 1003, the cached Opus file is removed and the mp3 link
                                // is fetched into the same path.
                                case 1003:
                                    isOGG = false;
                                    audio_file.delete();
                                    new Thread(mDownloadCacheProcess).start(); //скачиваем mp3 и поехали отображать
                                    break;
                            }
                        }

                        @Override
                        public void sendProgressEvent(long position, long totalTime) {
                            // Position and total arrive in seconds and are scaled to milliseconds
                            // before formatting, as for soundDurationMillis.
                            String seek = Utils.milliSecondsToTimer(position * 1000, !isOGG);
                            String total = Utils.milliSecondsToTimer(totalTime * 1000, !isOGG);
                            mHandlerUI.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvVoiceStatus.setText(seek + " - " + total);
                                }
                            });
                        }
                    });
                    opusPlayer.play(audio_file.getAbsolutePath());
                    // For example, a 12-second voice gives 12000.
                    soundDurationMillis = opusPlayer.getDuration() * 1000; //получаем в секундах, но чтобы отображать было одинаково
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                isOGG = false;
                audio_file.delete();
                new Thread(mDownloadCacheProcess).start(); //скачиваем mp3 и поехали отображать
            }
        } else { //mp3 проигрывание

            mp = new MediaPlayer();

            try {
                mp.setDataSource(audio_file.getAbsolutePath());
                // Synchronous prepare, so the duration is available at once.
                mp.prepare();
                soundDurationMillis = mp.getDuration();
            } catch (IOException e) {
                mp = null;
                audio_file.delete();
                MyLog.log(e);
                e.printStackTrace();
                Utils.openUrl(docVoice.url, mContext);
                dialog.dismiss();
            }

            if (mp == null) {
                MyToast.toast(mContext, "Play voice error");
                dialog.dismiss();
                return;
            }

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Release and null mp first; the flag keeps isPlaying and stopVoice off the
                    // released player.
                    mPlayerIsReleased = true;
                    if (VoiceOpenHelper.this.mp != null) {
                        VoiceOpenHelper.this.mp.release();
                        VoiceOpenHelper.this.mp = null;
                    }
                    btnPlay.setEnabled(true);

                    onVoiceStop.run();

                    boolean minimized = btnMinimize.getTag() != null;
                    if (minimized) instance = null;
                }
            });

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    VoiceOpenHelper.this.mp = null;
                    dialog.dismiss();
                    audio_file.delete();
                    MyToast.toast(mContext, "Play audio message error");
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // resets the play icon and status.
                    return false;
                }
            });

            // Cleared before start so a flag left by an earlier completion does not make isPlaying
            // report false.
            mPlayerIsReleased = false;
            mp.start();

            startOnPlayerProgressListener();
        }
    }

    private boolean isPlaying() {
        try {
            if (isOGG) {
                // A paused Opus player counts as not playing; any exception from a player also
                // reads as false.
                return opusPlayer != null && opusPlayer.isWorking() && !isPaused;
            } else {
                return mp != null && !mPlayerIsReleased && mp.isPlaying();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void stopVoice() {
        try {
            if (isOGG) {
                // Opus is released only while it is working; mp is stopped and released only while
                // it is still playing.
                if (opusPlayer != null && opusPlayer.isWorking()) {
                    opusPlayer.release();
                }
            } else {
                if (!mPlayerIsReleased && mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
            }
        } catch (Exception e) {
        }
    }

    private void startOnPlayerProgressListener() {
        // New timer on each call: first tick after 100 ms, then every 150 ms. Ticks run on the
        // timer thread and post text through mHandlerUI.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Ends the timer and resets the UI once playback stops, including pause,
                // completion and release.
                if (!isPlaying()) {
                    mHandlerUI.post(onVoiceStop);
                    cancel();
                    return;
                }

                if (VoiceOpenHelper.this.mp == null) {
                    cancel();
                    return;
                }

                long mCurrentDurationMillis = 0;

                try {
                    mCurrentDurationMillis = mp.getCurrentPosition();
                } catch (IllegalStateException e) {
                    cancel(); //плеер не готов, отключаем таймер
                }

                final String seek = Utils.milliSecondsToTimer(mCurrentDurationMillis, true);
                final String total = Utils.milliSecondsToTimer(soundDurationMillis, true);

                mHandlerUI.post(new Runnable() {
                    @Override
                    public void run() {
                        tvVoiceStatus.setText(seek + " - " + total);
                    }
                });
            }
        }, 100, 150); // обновляем статус каждые 150 мс
    }

    public void createVoiceNotification() {
        // Notification channels exist only from Android 8.0 (API 26); on older versions the
        // channel id passed to the builder is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("VoiceListen", "Listening voice", importance);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        final String from = VkUtils.getNameById(docVoice.owner_id);

        final NotificationCompat.Builder b = new NotificationCompat.Builder(mContext, "VoiceListen");

        b.setContentTitle(mContext.getString(R.string.attach_voice)).setContentText("Воспроизведение").setSmallIcon(R.drawable.microphone_64).setAutoCancel(true).setOngoing(false).setOnlyAlertOnce(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Falls back to the fixed text when the looked-up name is empty or the literal string
        // "null".
        if (!from.isEmpty() && !from.equals("null")) {
            b.setContentText(from);
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

        // The Stop action and swiping the notification away both send the same broadcast to
        // ReceiverDismissVoiceListening.
        Intent intent = new Intent(mContext, ReceiverDismissVoiceListening.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        b.addAction(0, "Остановить", pendingIntent);
        b.setDeleteIntent(pendingIntent);

        // A fixed id lets closeNotification cancel this exact notification.
        notificationManager.notify(Const.NOTIFICATION_VOICE_LISTEN_ID, b.build());
    }

    private void closeNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.cancel(Const.NOTIFICATION_VOICE_LISTEN_ID);
    }

    /**
     * Runs on the UI thread: shows the play icon and the full duration, and removes any
     * notification.
     */
    private final Runnable onVoiceStop = new Runnable() {
        @Override
        public void run() {
            btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.black));
            tvVoiceStatus.setText(Utils.milliSecondsToTimer(soundDurationMillis, !isOGG));
            closeNotification();
        }
    };

    /**
     * The single live helper. It is cleared on a non-minimized dismiss, when minimized playback
     * ends, by stopInstance, or by onCloseActivity when idle.
     */
    private static VoiceOpenHelper instance;

    public static void stopInstance() {
        if (instance != null) {
            instance.closeNotification();
            instance.stopVoice();
            instance = null;
        }
    }

    /**
     * When the host screen closes during playback, playback continues behind a notification,
     * unless it is already minimized; an idle helper is simply dropped.
     */
    public static synchronized void onCloseActivity() {
        if (instance == null)
            return;

        if (instance.isPlaying()) {
            boolean isShowing = instance.btnMinimize.getTag() != null;
            if (!isShowing) {
                instance.minimize();
            }
        } else {
            instance = null;
        }

    }

    private final Runnable mDownloadCacheProcess = new Runnable() {

        @Override
        public void run() {
            String outputFile = audio_file.getAbsolutePath();
            // Downloads into a .tmp file and renames it at the end, so audio_file only appears
            // once complete.
            File tmpFile = new File(outputFile + ".tmp");
            new File(tmpFile.getParentFile().getAbsoluteFile() + "").mkdirs();

            FileOutputStream fos = null;

            try {
                URLConnection connection = null;
                // The Opus URL while isOGG holds, otherwise the mp3 link; the result goes to the
                // same audio_file path.
                if (isOGG) {
                    connection = new URL(docVoice.url).openConnection();
                } else {
                    connection = new URL(docVoice.link_mp3).openConnection();
                }
                connection.connect();

                fos = new FileOutputStream(tmpFile);

                InputStream input = connection.getInputStream();

                int count;
                byte buffer[] = new byte[1024];

                // Stops when read returns -1 at end of stream; cancellation is checked after each
                // chunk of up to 1 KB is written.
                while ((count = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);

                    if (download_canceled) {
                        fos.close();
                        tmpFile.delete();
                        return;
                    }
                }

                fos.close();

                tmpFile.renameTo(new File(outputFile));

                // playVoice touches views, so it is posted to the handler's thread rather than run
                // on the download thread.
                mHandlerUI.post(new Runnable() {
                    public void run() {
                        playVoice();
                    }
                });

            } catch (Exception e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
                // Any failure removes the partial .tmp file and leaves audio_file as it was.
                tmpFile.delete();
                MyToast.toast(mContext, "При загрузке аудиосообщения произошла ошибка");
            }
        }
    };

}
