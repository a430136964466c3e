/*
 * Imports a Telegram sticker set through the Bot API. getStickerSet gives the set's title, name
 * and sticker list, and getFile resolves each sticker's file path. Each WebP file is then
 * downloaded, re-encoded as PNG, and given a scaled PNG thumbnail under tg_packs/<set name> in the
 * app's files directory. Only after every sticker succeeds is a StickerSetTg record stored through
 * DBHelper. The activity field must be assigned before inputLink() is called, because it supplies
 * the files directory.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetTg;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelegramImportHelper {
    Activity activity;

    public TelegramImportHelper() {

    }

    /**
     * Returns true only when every sticker is converted and the set is saved; the first failed
     * step returns false, leaving files already written, and a missing required JSON key throws
     * JSONException.
     */
    public boolean inputLink() throws JSONException {
        String name = "animals";
        String taKey = null;

        String response = NetUtils.postRequest("https://api.telegram.org/bot" + taKey + "/getStickerSet", "name", name);

        JSONObject jsonObject = new JSONObject(response);
        // An "ok" value that is false or absent means the request failed.
        if (!jsonObject.optBoolean("ok")) {
            return false;
        }
        JSONObject result = jsonObject.getJSONObject("result");
        String title = result.getString("title");
        String set_name = result.getString("name");

        String packDir = activity.getFilesDir().getAbsolutePath() + "/tg_packs/" + set_name;
        // The folders are created before the animated check, so a rejected animated set leaves
        // empty folders behind.
        new File(packDir).mkdirs();
        new File(packDir + "/png").mkdirs();

        // Animated
        if (result.optBoolean("is_animated") == true) {
            return false;
        }

        JSONArray stickers = result.getJSONArray("stickers");

        if (stickers.length() == 0) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // хеш от идентификаторов файлов набора
        for(int i = 0; i < stickers.length(); i++) {
            sb.append(stickers.getJSONObject(i).getString("file_unique_id"));
        }
        Utils.getStringMD5(sb.toString());

        for (int i = 0; i < stickers.length(); i++) {
            JSONObject s = stickers.getJSONObject(i);
            String file_id = s.getString("file_id");

            String getFileRes = NetUtils.postRequest("https://api.telegram.org/bot" + taKey + "/getFile", "file_id", file_id);
            JSONObject sRes = new JSONObject(getFileRes);
            if (!sRes.optBoolean("ok")) {
                return false;
            }

            String filePath = sRes.getJSONObject("result").getString("file_path");

            // Indexes start at 0, so the first sticker's files use "000".
            String indexString = String.format("%03d", i);
            // The downloaded WebP is temporary and is deleted after conversion, whether the
            // conversion succeeded or not.
            File filePlace = new File(packDir + "/" + indexString + ".tmp.webp");
            // The converted PNG is written to this path and read back below to make the thumbnail.
            String pcgPlace = packDir + "/png/" + indexString + ".tmp" + ".webp";

            if (!DownloadFile.downloadToFile(filePath, filePlace)) {
                return false;
            }

            boolean isSaved = saveWebpAsPng(filePlace, new File(pcgPlace));
            filePlace.delete();

            if (!isSaved) {
                return false;
            }

            // The thumbnail width is fixed, and the height comes from the sticker's own width and
            // height through Utils.newHeightByWidth.
            int thumb_width = 112;
            int thumb_height = Utils.newHeightByWidth(s.getInt("width"), s.getInt("height"), thumb_width);
            saveThumbPng(pcgPlace, packDir + "/png/thumb_" + indexString + ".png", thumb_width, thumb_height);
        }

        StickerSet stickerSet = new StickerSetTg();
        // The record's count is the length of the sticker list.
        stickerSet.count = stickers.length();
        stickerSet.titleEn = title;
        stickerSet.title = title;
        stickerSet.set_id = set_name;
        stickerSet.canShare = false;
        stickerSet.category = "tgimport";
        DBHelper.getInstance().insertOrUpdateStickerSet(stickerSet);

        return true;
    }

    private boolean saveThumbPng(String from, String to, int width, int height) {
        Bitmap source = BitmapFactory.decodeFile(from);
        // extractThumbnail scales and center-crops the source to exactly width by height.
        Bitmap output = ThumbnailUtils.extractThumbnail(source, width, height);
        try {
            FileOutputStream out = new FileOutputStream(to);
            // PNG is lossless, so Bitmap.compress ignores the quality value for this format.
            output.compress(Bitmap.CompressFormat.PNG, 75, out);
            output.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the file with BitmapFactory and writes it as a full-quality PNG; on an exception,
     * the partial PNG is deleted and false is returned.
     */
    private static boolean saveWebpAsPng(File webpFile, File png) {
        Bitmap bitmap = BitmapFactory.decodeFile(webpFile.getAbsolutePath());

        try {
            FileOutputStream out = new FileOutputStream(png.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            png.delete();
            return false;
        }
    }
}
