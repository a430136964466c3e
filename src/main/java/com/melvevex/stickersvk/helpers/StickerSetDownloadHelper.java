/*
 * Downloads a sticker set's images, or builds its thumbnail list, into per-set folders under the
 * stickers directory, choosing a worker by the set's type: archive, VK or custom. download() and
 * downloadThumbs() wrap the matching inner worker in a Runnable. With an activity, the Runnable
 * runs on a new thread and completion is posted back through a Handler made on the calling thread;
 * without one, download() runs it inline. The workers name files "001.png", "002.png" and so on,
 * update the set's loaded flags and its downloaded state in DBHelper, and poll the shared
 * isDownloadCancelled flag between steps. Both callbacks should be set before download() is
 * called, because they are invoked without null checks.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetArchive;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.entities.StickerSetVk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSetDownloadHelper {

    /**
     * Each inner worker casts this to its own subtype, so its runtime class must match what
     * getType() reports.
     */
    private StickerSet stickerSet;
    /**
     * new Handler() binds to the looper of the thread that calls download() or downloadThumbs(),
     * so posted completion callbacks run on that thread.
     */
    private Handler mHandler;
    private Callback onCompleteCallback;
    /**
     * Set only by the archive worker, so cancel() can stop an archive transfer already in
     * progress.
     */
    private DownloadFile downloadFileProcess;
    /**
     * Set to true by the archive download(), after which archive progress goes to
     * onProgressUpdate; it stays true for the rest of this helper's life, so later thumbnail
     * archives also report progress.
     */
    private boolean downloadWithCallback = false;
    /**
     * Set by cancel(). The workers check it between files, and onDownloadEnded checks it so that a
     * cancelled run does not report 0 after cancel() has already reported -1.
     */
    private boolean isDownloadCancelled = false;
    private Callback onProgressUpdate;

    /**
     * True when no activity is given: download() then does its work synchronously on the caller's
     * thread and calls the completion callback directly, without a Handler.
     */
    private boolean isBackground = false;

    public StickerSetDownloadHelper(Activity activity, StickerSet stickerSet) {
        this.stickerSet = stickerSet;

        if (activity == null)
            isBackground = true;
    }

    /**
     * Обработчик. Сработает после завершения
     *
     * @param callback После завершения загрузки с параметром 0, если отменено, то -1
     */
    public StickerSetDownloadHelper setOnCompleteCallback(Callback callback) {
        this.onCompleteCallback = callback;
        return this;
    }

    /**
     * Reports -1 at once rather than waiting for the worker; the worker stops at its next check of
     * the flag, and onDownloadEnded then suppresses the later 0.
     */
    public void cancel() {
        isDownloadCancelled = true;

        if (downloadFileProcess != null)
            downloadFileProcess.cancel();

        onCompleteCallback.onCallback(null, -1);
    }

    public void download() {
        // A set already marked loaded is reported complete with 0 without touching any files.
        if (stickerSet.isStickersLoaded) {
            onCompleteCallback.onCallback(null, 0);
            return;
        }

        Runnable obj = null;

        // A Handler is needed only when work moves to another thread; in background mode nothing
        // is posted.
        if(!isBackground)
            mHandler = new Handler();

        if (stickerSet.getType() == StickerSet.Types.Archive) {

            obj = new Runnable() {
                @Override
                public void run() {
                    DownloadStickerSetArchive downloadO = new DownloadStickerSetArchive();
                    downloadO.download();
                    onDownloadEnded();
                }
            };

        } else if (stickerSet.getType() == StickerSet.Types.VK) {
            obj = new Runnable() {
                @Override
                public void run() {
                    new DownloadStickerSetVK().download();
                    onDownloadEnded();
                }
            };
        } else if (stickerSet.getType() == StickerSet.Types.Custom) {
            obj = new Runnable() {
                @Override
                public void run() {
                    new DownloadStickerSetCustom().download();
                    onDownloadEnded();
                }
            };
        }

        // In background mode download() returns only after the files are written and the callback
        // has fired.
        if(isBackground) {
            obj.run();
        } else {
            Thread thread = new Thread(obj);
            thread.start();
        }
    }

    /**
     * Runs on the worker's thread after a worker returns, whether it succeeded or not; the result
     * code is 0 either way, and the actual outcome is in stickerSet.isStickersLoaded.
     */
    private void onDownloadEnded() {
        if (isDownloadCancelled)
            return;

        if(isBackground) {
            onDownloadEnd.run();
        } else {
            mHandler.post(onDownloadEnd);
        }
    }

    /**
     * Shared completion action; it is either posted through mHandler or run directly, depending on
     * the mode.
     */
    Runnable onDownloadEnd = new Runnable() {
        @Override
        public void run() {
            onCompleteCallback.onCallback(null, 0);
        }
    };

    /**
     * Скачивание превьюшек
     */
    public void downloadThumbs() {

        // Unlike download(), this always creates a Handler and always starts a thread, whatever
        // isBackground is, so it must be called from a thread that has a Looper.
        mHandler = new Handler();

        // Existing thumbnails are reported complete synchronously on the caller's thread, without
        // re-checking the files.
        if (!stickerSet.thumbs.isEmpty()) {
            onDownloadEnd.run();
            return;
        }

        Runnable obj = null;

        if (stickerSet.getType() == StickerSet.Types.Archive) {
            obj = new Runnable() {
                @Override
                public void run() {
                    new DownloadStickerSetArchive().downloadThumbs();
                    mHandler.post(onDownloadEnd);
                }
            };
        } else if (stickerSet.getType() == StickerSet.Types.VK) {
            obj = new Runnable() {
                @Override
                public void run() {
                    new DownloadStickerSetVK().downloadThumbs();
                    mHandler.post(onDownloadEnd);
                }
            };
        } else if (stickerSet.getType() == StickerSet.Types.Custom) {
            obj = new Runnable() {
                @Override
                public void run() {
                    new DownloadStickerSetCustom().downloadThumbs();
                    mHandler.post(onDownloadEnd);
                }
            };
        }

        new Thread(obj).start();
    }

    public void setOnProgressUpdate(Callback onProgressUpdate) {
        this.onProgressUpdate = onProgressUpdate;
    }

    /**
     * VK worker: parseFileList fills fileIdsList, and each id yields one sticker whose image is
     * fetched from a URL built from that id.
     */
    private class DownloadStickerSetVK {
        StickerSetVk sSet;

        DownloadStickerSetVK() {
            sSet = (StickerSetVk) stickerSet;
        }

        void downloadThumbs() {
            // Creates the thumbs folder, but nothing is downloaded here; each sticker only records
            // a remote thumbnail URL.
            File stickerDirThumbs = new File(CommonUtils.getStickersDir(), sSet.set_id + "_thumbs");
            stickerDirThumbs.mkdirs();

            sSet.parseFileList();

            Sticker sObj;
            for (int i = 0; i < sSet.fileIdsList.length; i++) {
                sObj = new Sticker();
                sObj.set_id = sSet.set_id;
                sObj.order = i + 1;
                sObj.set_index = sSet.index;
                sObj.image_url = String.format("http://vk.com/images/stickers/%s/128b.png", sSet.fileIdsList[i]);
                // For example, index 0 gives order 1 and filename "001.png", the same name
                // download() writes, so thumbnails and full images line up.
                sObj.filename = String.format("%03d", i + 1) + ".png";
                sSet.thumbs.add(sObj);
            }

            sSet.isThumbsLoaded = true;

            checkStickeSetFiles();
        }

        /**
         * If a set is marked loaded but its folder, or the "NNN.png" file for any id, is missing,
         * this clears the loaded flag in memory and in the database so the set will be downloaded
         * again; it stops at the first missing file.
         */
        private void checkStickeSetFiles() {
            if (sSet.isStickersLoaded) {
                File stickerSetDir = new File(CommonUtils.getStickersDir(), sSet.set_id);
                if (!stickerSetDir.exists()) {
                    sSet.isStickersLoaded = false;
                    DBHelper.getInstance().setDownloaded(sSet.set_id, false);
                    return;
                }

                StringBuilder sb;
                for (int i = 0; i < sSet.fileIdsList.length; i++) {
                    sb = new StringBuilder();
                    sb.append(String.format("%03d", i + 1)).append(".png");
                    File file = new File(stickerSetDir, sb.toString());

                    if (!file.exists()) {
                        sSet.isStickersLoaded = false;
                        DBHelper.getInstance().setDownloaded(sSet.set_id, false);
                        return;
                    }
                }
            }
        }

        public void download() {

            // файлики в папке
            File stickerSetDir = new File(CommonUtils.getStickersDir(), sSet.set_id);
            stickerSetDir.mkdirs();
            // Starts as false if the folder could not be created, so the set cannot end up marked
            // loaded without a folder.
            boolean downloadSucess = stickerSetDir.exists();

            sSet.parseFileList();

            // Sends the total with 0 done before the loop, so the listener knows the range before
            // the first file arrives.
            onProgressUpdate.onCallback(sSet.fileIdsList.length, 0);

            for (int i = 0; i < sSet.fileIdsList.length; i++) {
                // Cancelling returns without updating the flag or the database; files saved so far
                // stay on disk.
                if (isDownloadCancelled)
                    return;

                StringBuilder sb = new StringBuilder();

                sb.append("https://vk.com/images/stickers/").append(sSet.fileIdsList[i]).append("/512b.png");
                String link = sb.toString();

                sb.setLength(0);
                sb.append(String.format("%03d", i + 1)).append(".png");

                File orginalF = new File(stickerSetDir, sb.toString());
                // Files that already exist are skipped, so a repeated download fetches only the
                // missing ones.
                if (!orginalF.exists()) {
                    // Writing to a .tmp file and renaming it afterwards keeps a partly downloaded
                    // file from passing the exists() check as a finished sticker.
                    String tmpFname = orginalF.getAbsolutePath() + ".tmp";
                    File tmpFile = new File(tmpFname);

                    // The first failed file stops the loop, and the set is recorded as not loaded.
                    if (!DownloadFile.downloadToFile(link, tmpFile)) {
                        downloadSucess = false;
                        tmpFile.delete();
                        break;
                    }

                    tmpFile.renameTo(orginalF);
                }

                if (onProgressUpdate != null)
                    onProgressUpdate.onCallback(sSet.fileIdsList.length, i + 1);
            }
            sSet.isStickersLoaded = downloadSucess;
            DBHelper.getInstance().setDownloaded(sSet.set_id, downloadSucess);
        }
    }

    /**
     * Archive worker: images come as one zip per set from a primary URL, with an optional mirror
     * URL.
     */
    private class DownloadStickerSetArchive {
        StickerSetArchive sSet;

        DownloadStickerSetArchive() {
            sSet = (StickerSetArchive) stickerSet;
        }

        void downloadThumbs() {

            boolean downloadSuccess;
            downloadSuccess = downloadAndExctractArchive(sSet.set_id + "_thumbs", "." + sSet.thumb_ext, sSet.thumbs_url);
            // Falls back to thumbs_2 only when the primary archive fails, a mirror is set, and the
            // user has not cancelled.
            if (!downloadSuccess && sSet.thumbs_2 != null && !isDownloadCancelled) {
                downloadSuccess = downloadAndExctractArchive(sSet.set_id + "_thumbs", "." + sSet.thumb_ext, sSet.thumbs_2);
            }

            if(downloadSuccess) {
                // сделать превьюшки
                Sticker sObj;

                // Thumbnails are built from count, not from the zip's contents. For example, count
                // 3 gives orders 1 to 3, thumb_file values "001.<thumb_ext>" to "003.<thumb_ext>",
                // and filenames "001.png" to "003.png".
                for (int i = 1; i <= sSet.count; i++) {
                    sObj = new Sticker();
                    sObj.set_id = sSet.set_id;
                    sObj.set_index = sSet.index;
                    sObj.order = i;
                    sObj.thumb_file = String.format("%03d", i) + "." + sSet.thumb_ext;
                    sObj.filename = String.format("%03d", i) + ".png";
                    sSet.thumbs.add(sObj);
                }

                sSet.isThumbsLoaded = true;
            }

            if (sSet.isStickersLoaded) {
                checkStickeSetFiles();
            }
        }

        /**
         * Проверка целостности набора, все ли файлы есть на месте
         */
        private void checkStickeSetFiles() {
            // Same rule as the VK check, but numbering runs from 1 to count; the first missing
            // file is logged and clears the loaded state.
            if (sSet.isStickersLoaded) {
                File stickerSetDir = new File(CommonUtils.getStickersDir(), sSet.set_id);

                if (!stickerSetDir.exists()) {
                    sSet.isStickersLoaded = false;
                    DBHelper.getInstance().setDownloaded(sSet.set_id, false);
                    return;
                }

                StringBuilder sb;
                for (int i = 1; i <= sSet.count; i++) {
                    sb = new StringBuilder();
                    sb.append(String.format("%03d", i)).append(".png");
                    File file = new File(stickerSetDir, sb.toString());

                    if (!file.exists()) {
                        MyLog.log("not loaded: " + sSet.set_id + " file:" + file.getName());
                        sSet.isStickersLoaded = false;
                        DBHelper.getInstance().setDownloaded(sSet.set_id, false);
                        return;
                    }
                }
            }
        }

        void download() {

            // Turns on progress reporting before the archive transfer starts.
            downloadWithCallback = true;

            boolean downloadSuccess = downloadAndExctractArchive(sSet.set_id, ".png", sSet.files_url);

            // The mirror is tried only when it is non-empty and the user has not cancelled; on
            // failure the loaded state is left unchanged.
            if (!downloadSuccess && !isDownloadCancelled && !TextUtils.isEmpty(sSet.files_2)) {
                downloadSuccess = downloadAndExctractArchive(sSet.set_id, ".png", sSet.files_2);
            }

            if(downloadSuccess) {
                sSet.isStickersLoaded = true;
                DBHelper.getInstance().setDownloaded(sSet.set_id, true);
            }
        }

        /**
         * Скачивание и распаковка
         *
         * @param filesUrl
         * @return TRUE если скачивание и распаковка прошли успешно
         */
        private boolean downloadAndExctractArchive(String dirName, String imgExt, String filesUrl) {
            // Returns true without any network access if the folder already holds every file from
            // "001"+imgExt to count+imgExt; with count 0, an existing folder is enough.
            File stickerSetDir = new File(CommonUtils.getStickersDir(), dirName);
            boolean downloadSucess = false;

            // проверяем, скачаны ли уже все файлы. Если не все, то скачиваем архив
            if (stickerSetDir.exists()) {
                downloadSucess = true;
                for (int i = 1; i <= sSet.count; i++) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("%03d", i)).append(imgExt);
                    File imgF = new File(stickerSetDir, sb.toString());
                    if(!imgF.exists()) {
                        downloadSucess = false;
                        break;
                    }
                }
            }

            if (downloadSucess)
                return true;

            // The temporary zip is named by the MD5 of its URL inside the cache dir, so the
            // primary and mirror downloads never share a file.
            File zipTmpF = new File(FileUtils2.getCacheDir(App.getContext()), Utils.getStringMD5(filesUrl) + ".zip.tmp");

            downloadFileProcess = new DownloadFile();
            downloadSucess = downloadFileProcess.downloadWithProgressCallback(filesUrl, zipTmpF, (downloadWithCallback) ? onProgressUpdate : null);

            // Cancellation is checked before success so that a partly written zip is deleted.
            if (downloadFileProcess.isCancelled()) {
                zipTmpF.delete();
                return false;
            }

            if (!downloadSucess)
                return false;

            // Распаковываем
            stickerSetDir.mkdirs();

            try {
                FileInputStream fin = new FileInputStream(zipTmpF);
                ZipInputStream zin = new ZipInputStream(fin);

                // Reset so that the result is true only if at least one file entry is written. A
                // true result does not mean that all count files are present.
                downloadSucess = false; // для того чтобы проверить
                ZipEntry ze;
                // The trailing separator keeps the prefix test below from accepting a sibling
                // folder whose name merely starts with this folder's name.
                String dirPath = stickerSetDir.getCanonicalPath() + File.separator;

                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        continue;
                    }

                    String fileName = ze.getName();
                    // пропускаем записи, которые ведут за пределы папки набора
                    if (!new File(stickerSetDir, fileName).getCanonicalPath().startsWith(dirPath)) {
                        zin.closeEntry();
                        continue;
                    }
                    FileOutputStream fout = new FileOutputStream(stickerSetDir.getAbsoluteFile() + "/" + fileName);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = zin.read(buffer)) != -1) {
                        bufout.write(buffer, 0, read);
                    }

                    bufout.close();
                    zin.closeEntry();
                    fout.close();

                    if (!downloadSucess)
                        downloadSucess = true;
                }
                zin.close();
            } catch (Exception e) {
                MyLog.log(e);
                downloadSucess = false;
            }

            // The temporary zip is deleted whether extraction succeeded or failed.
            zipTmpF.delete();

            return downloadSucess;
        }
    }

    /**
     * Custom worker: stickers come from the JSON array in itemsStr, where each item has id, thumb
     * and file keys.
     */
    private class DownloadStickerSetCustom {
        StickerSetCustom sSet;

        DownloadStickerSetCustom() {
            sSet = (StickerSetCustom) stickerSet;
        }

        void downloadThumbs() {
            File stickerDirThumbs = new File(CommonUtils.getStickersDir(), sSet.set_id + "_thumbs");
            stickerDirThumbs.mkdirs();

            File stickerSetDir = new File(CommonUtils.getStickersDir(), sSet.set_id);

            try {
                JSONArray items = new JSONArray(sSet.itemsStr);
                HashSet<String> fileSet = new HashSet<>(items.length());

                for (int i = 0; i < items.length(); i++) {
                    // Null items are skipped, but order stays i + 1, so positions keep their gaps:
                    // items [a, null, b] give orders 1 and 3.
                    if (items.isNull(i))
                        continue;

                    JSONObject obj = items.getJSONObject(i);

                    Sticker sObj = new Sticker();
                    sObj.set_id = sSet.set_id;
                    sObj.order = i + 1;
                    sObj.set_index = sSet.index;
                    sObj.custom_id = obj.getInt("id");
                    sObj.thumb_file = obj.getString("thumb");
                    sObj.image_url = obj.getString("file");

                    // The name joins the order with the MD5 of the thumb value. For example, order
                    // 2 gives "002_<md5>.png", so a changed thumb produces a new name and the old
                    // file becomes stale.
                    String newFilename = String.format("%03d", sObj.order) + "_"
                            + Utils.getStringMD5(sObj.thumb_file) + ".png";
                    sObj.filename = newFilename;

                    fileSet.add(newFilename); // для проверки набора

                    sSet.thumbs.add(sObj);
                }

                sSet.isThumbsLoaded = true;

                // проверяем наличие файлов, чтобы удалить не нужные
                clearTrashFiles(stickerDirThumbs, fileSet);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every sticker's file must exist in the set folder; with no stickers, an existing
            // folder passes. Any miss resets a set marked loaded, in memory and in the database.
            boolean downloadSucess = stickerSetDir.exists();

            // если проверка показала что-то не так, сбрасываем статус загрузки стикеров
            if(downloadSucess) {
                for(Sticker sObj : sSet.thumbs) {
                    File stickerFile = new File(stickerSetDir, sObj.filename);
                    if(!stickerFile.exists()) {
                        downloadSucess = false;
                        break;
                    }
                }
            }

            if (!downloadSucess && sSet.isStickersLoaded) {
                sSet.isStickersLoaded = false;
                DBHelper.getInstance().setDownloaded(sSet.set_id, false);
            }

        }

        private void clearTrashFiles(File stickerDirThumbs, HashSet<String> fileSet) {
            // Both callers create the folder just before calling this.
            for (File file : stickerDirThumbs.listFiles()) {
                String filename = file.getName();
                if (!fileSet.contains(filename)) {
                    file.delete();
                    MyLog.log("deleted old file " + filename);
                }
            }
        }

        public void download() {

            // Builds the sticker list when it is empty, so download() works without a prior
            // downloadThumbs().
            if(sSet.thumbs.isEmpty())
                downloadThumbs();

            File stickerSetDir = new File(CommonUtils.getStickersDir(), sSet.set_id);
            stickerSetDir.mkdirs();
            boolean downloadSucess = stickerSetDir.exists();

            int setSize = sSet.thumbs.size();
            HashSet<String> fileSet = new HashSet<>(setSize);

            onProgressUpdate.onCallback(setSize, 0);

            for (int i = 0; i < sSet.thumbs.size(); i++) {
                if (isDownloadCancelled)
                    return;

                Sticker sObj = sSet.thumbs.get(i);

                // Скачиваем cтикер
                String link = sObj.image_url;
                File orginalF = new File(stickerSetDir, sObj.filename);

                if(!orginalF.exists()) {
                    String tmpFname = orginalF.getAbsolutePath() + ".tmp";
                    File tmpFile = new File(tmpFname);

                    // Success is judged by whether the .tmp file exists afterwards, not by the
                    // value this call returns.
                    DownloadFile.downloadToFile(link, tmpFile);

                    if(!tmpFile.exists()) {
                        downloadSucess = false;
                        break;
                    }

                    tmpFile.renameTo(orginalF);
                }

                // A second check after each file, so a cancel during a transfer stops the loop
                // before progress is reported.
                if (isDownloadCancelled) {
                    return;
                }

                // Records the names that the final clearTrashFiles call keeps; every other file in
                // the set folder is deleted.
                fileSet.add(sObj.filename);

                onProgressUpdate.onCallback(setSize, i + 1);
            }

            sSet.isStickersLoaded = downloadSucess;
            DBHelper.getInstance().setDownloaded(sSet.set_id, downloadSucess);
            clearTrashFiles(stickerSetDir, fileSet);
        }
    }
}
