/*
 * Seeds the local database on first run from a zip bundled in the assets. Each entry is read as
 * UTF-8 text and passed by name to a handler for sticker sets, categories or the database update
 * version; each handler parses it and writes through DBHelper. initialize marks the app
 * initialized and pads the run to about 1.5 s, and initializeWithCallback runs it on a worker
 * thread and posts the completion runnable back through a Handler.
 */
package com.melvevex.stickersvk.utils;

import android.os.Handler;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.Flavors;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Category;
import com.melvevex.stickersvk.entities.StickerSet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstInit {

    public void initializeWithCallback( final Runnable onCompleteCallback)
    {
        // A Handler created this way uses the calling thread's Looper, so this must be called from
        // a Looper thread, and the callback runs there.
        final Handler handler = new Handler();
        Thread t = new Thread(){

            @Override
            public void run() {
                initialize();
                handler.post( onCompleteCallback);
            }
        };
        t.start();
    }

    public void initialize() {
        final CalcExec ee = CalcExec.newInstance().start();
        processInitialize();
        // Set even when processing failed, because processInitialize catches its own errors.
        Sets.set("app.initialized", true);
        // When the measured time is under 1500 ms the thread sleeps the difference; for example,
        // 400 ms measured gives a 1100 ms sleep.
        if (ee.current() < 1500L) {
            Utils.sleep(1500L - ee.getExecTime());
        }
    }

    private void processInitialize(){
        try {
            InputStream inst = App.getContext().getAssets().open("initialization_data.zip");
            ZipInputStream zis = new ZipInputStream(inst);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // The reader wraps the zip stream itself and is never closed, since closing it
                // would close the stream; reading to -1 stops at the end of the current entry.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                int byteContent;

                while ((byteContent = reader.read()) != -1)
                    sb.append((char) byteContent);
                String json = sb.toString();

                // Any name containing db_p is treated as a sticker file, so several such entries
                // are each loaded; names matching no branch are skipped.
                if (filename.contains("db_p")) {
                    MyLog.log("read stickers file " + filename);
                    initializeStickers(json);
                }
                else if (filename.equals("categories.json")) {
                    initializeCategories(json);
                }
                else if (filename.equals("db_update_version.json")){
                    saveDbUpdateVersion(json);
                }
            }

            zis.close();
            inst.close();
            MyLog.log("init complete");
        } catch (OutOfMemoryError | Exception e) {
            MyLog.log(e);
            Analytics.sendError("ReadInitError", e);
        }
    }

    /**
     * The entry must be a bare integer; text such as "12" followed by a newline fails to parse and
     * no option is saved.
     */
    private void saveDbUpdateVersion(String json) {
        try {
            int updateId = Integer.parseInt(json);
            DBHelper.getInstance().setOption("last_db_update_id", String.valueOf(updateId));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void initializeCategories(String json) {
        try{
            ArrayList<Category> categories = Firebase.parseCategories(new JSONArray(json));
            DBHelper.getInstance().saveCategories(categories);
            // The version option is written only after the categories are saved.
            DBHelper.getInstance().setOption("categories_version", "1");
        }catch (JSONException ex){
            ex.printStackTrace();
            Analytics.sendError("CategoriesInitError", ex);
        }
    }

    private void initializeStickers(String json){
        try {
            final JSONArray json_main = new JSONArray(json.trim());
            final ArrayList<StickerSet> sets = new ArrayList<>(json_main.length());
            // top_id starts at the last sync id and rises to the largest set index; last sync 40
            // with indices 35 and 52 saves 52.
            int top_id = DBHelper.getInstance().getLastSyncId();
            for(int i=0; i<json_main.length(); i++)
            {
                if(json_main.isNull(i)) continue;
                JSONObject js = json_main.getJSONObject(i);
                // Entries marked deleted are skipped unless their type is vk and the flavor allows
                // vk types.
                if(js.has("deleted")){
                    if (!(js.optString("type").equals("vk") && Flavors.vkTypeAllow()))
                        continue;
                }
                StickerSet set = null;
                try{
                    set = Firebase.parseStickerSet(js);
                }catch(JSONException e){
                    MyLog.log(e + js.toString()); // не обрываем весь цикл из-за 1 ошибки
                    continue;
                }
                if(set.index > top_id) top_id = set.index;
                sets.add(set);
            }
            DBHelper.getInstance().saveStickers(sets, top_id, false);
        }catch (JSONException ex){
            ex.printStackTrace();
            Analytics.sendError("MainListInitError", ex);
        }
    }

}
