/*
 * Mirrors the user's added stickers, favourite sticker sets and a few app settings between the
 * local database and the VK storage key-value API. syncData runs on a new thread: it checks the
 * token, then pulls added stickers, then favourites, then app settings. Each pull is skipped while
 * a cached last-sync time is fresh, or when the server timestamp key equals the one stored
 * locally. Saving goes the other way: database rows are packed into comma-separated chunks and
 * sent as numbered list parameters to server-side execute procedures, with a Unix-seconds
 * timestamp that is also stored locally so the next pull of unchanged data is skipped. Preferences
 * in Sets and options in DBHelper hold the shared state, and reset clears both.
 */
package com.melvevex.stickersvk.utils;

import android.text.TextUtils;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetArchive;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Синхронизация списков добавленных и избранных стикер-паков пользователя через хранилище VK (storage).
 *
 * ## Добавленные стикеры
 *
 * Хранятся в ключах `added_list_X` в виде `[OWNER_ID]_[DOC_ID]_[ACCESS_KEY],...`
 * Сами документы получаются вызовом docs.getById
 *
 * ## Избранное
 *
 * Избранные стикер-паки хранятся в ключах `fave_list_X` (кастомные - в `fave_list_c_X`)
 * в виде `[ПОЗИЦИЯ]_[ID_СТИКЕР-ПАКА],...`
 */

public class SyncUserStorage {

    /**
     * Storage key holding the Unix-seconds time of the last save of the added list;
     * loadAddedsStickerFromStorage compares its value with OPTION_ADDED_SERVER_TS.
     */
    private static final String FIELD_ADDED_SERVER_TS = "added_list_timestamp";
    /**
     * Favourites counterpart of the added timestamp; saveFavourites sends the same name as the
     * fave_list_timestamp parameter.
     */
    private static final String FIELD_FAV_SERVER_TS = "fave_list_timestamp";
    /**
     * DBHelper option keys holding the last server timestamp seen or written; when it equals the
     * server value, the pull is skipped.
     */
    public static final String OPTION_FAV_SERVER_TS = "server_fave_ts";
    public static final String OPTION_ADDED_SERVER_TS = "server_added_ts";
    /**
     * Sets keys for the local millisecond time of the last sync, checked through
     * Utils.cacheExpired before a pull.
     */
    public static final String SYNC_FAVE_LAST_TIME = "sync.fave.last.ts";
    public static final String SYNC_ADDED_LAST_TIME = "sync.added.last.ts";

    /**
     * Because this is false, getAddedFromDb always strips the trailing comma.
     */
    private static final boolean isDebug = false;

    /**
     * Returns at once when sync isn't authorized; otherwise all work happens on a new thread, so
     * the caller is not blocked and gets no result.
     */
    public void syncData() {
        if(!VkApi.isSyncAuthorized())return;

        new Thread(){
            @Override
            public void run() {
                // An invalid token removes the user's sync token from the database and ends the
                // run before any storage request.
                if( !new VkApi(true).checkTokenValid() ){
                    DBHelper.getInstance().removeUserSyncToken(VkApi.getUserId());
                    return;
                }

                // Each pull has its own try, so an exception while loading added stickers does not
                // stop the favourites load; syncAppSettings runs after both.
                try{
                    loadAddedsStickerFromStorage();
                }catch (Exception e){e.printStackTrace();}

                try{
                    loadFavouritesStickerSets();
                }catch (Exception e){e.printStackTrace();}

                syncAppSettings();
            }
        }.start();
    }


    /**
     * Сохраняет добавленные стикеры в фоне (в отдельном потоке)
     */
    public void syncSaveAdded(){
        // No authorization check here; saveAddedStickersToStorage does it on the worker thread.
        new Thread(){
            @Override
            public void run() {
                saveAddedStickersToStorage();
            }
        }.start();
    }


    /**
     *  Удаляет все добавленные стикеры на сервере
     */
    public static void syncClearAdded(){
        // The changed flag is cleared before the authorization check, so it is reset even when
        // nothing is sent.
        Sets.set("added_stickers_changed", false);

        if(!VkApi.isSyncAuthorized())return;

        ArrayList<String> params = new ArrayList<>(10);

        // Sends ten empty parameters, list1 to list10, so the server procedure receives empty
        // values for all ten added lists; no timestamp is sent and the response is not read here.
        for (int index = 0; index < 10; index++) {
            params.add( String.format("list%d=%s",index + 1, "" ) );
        }
        VkApi api = new VkApi(true); 
        api.threadApi("execute.saveAddedIds", params);
    }

    /**
     *  Сохраняет перечень всех добавленных стикеров в Storage VK.Com
     */
    private void saveAddedStickersToStorage(){
        if(!VkApi.isSyncAuthorized())return;

        Sets.set("added_stickers_changed", false);

        ArrayList<String> params = new ArrayList<>(10);
        boolean isEmpty = false;

        // Builds up to ten pages of 100 stickers each (offsets 0, 100, ..., 900), so at most 1000
        // added stickers are saved. After one page comes back empty, isEmpty makes every later
        // list an empty string without another query. Example: 250 stickers give list1 and list2
        // with 100 ids each and list3 with 50. The query at offset 300 returns nothing, so list4
        // is empty, and list5 to list10 are empty without queries.
        for (int index = 0; index < 10; index++) {
            final String stickers = isEmpty ? ""  : getAddedFromDb(index * 100);

            if(stickers.isEmpty())
                isEmpty = true;

            params.add( String.format("list%d=%s",index+1, stickers ) );
        }
        // The seconds timestamp is both sent and stored locally before the request, so this
        // device's next load sees a matching value and does not download its own upload.
        long ts = System.currentTimeMillis()/1000;
        params.add(FIELD_ADDED_SERVER_TS + "=" + ts);
        DBHelper.getInstance().setOption(OPTION_ADDED_SERVER_TS, String.valueOf(ts));

        VkApi api = new VkApi(true);
        // The response is only logged, and SYNC_ADDED_LAST_TIME is updated whatever the outcome.
        api.api("execute.saveAddedIds", params);
        MyLog.log("sync save done:" + api.getResponse());
        Sets.set(SYNC_ADDED_LAST_TIME, System.currentTimeMillis());
    }

    /**
     * Вспомогательная функция для преобразования списка добавленных стикеров
     * @param offset Смещение позиции
     * @return идентификаторы добавленных стикеров через запятую
     */
    private static String getAddedFromDb(int offset){
        // Joins getID() of each sticker in the page with commas. A null result from the database
        // gives an empty string, which the caller treats as the end of the list.
        ArrayList<Attachment.Graffiti> addeds = DBHelper.getInstance().getAddedStickers(offset, 100);
        String stickers = "";

        if(addeds==null)return "";

        for (Attachment.Graffiti graf : addeds){
            stickers += graf.getID() + ",";
        }
        if(!isDebug && stickers.endsWith(",")){
            stickers = stickers.substring(0, stickers.length() - 1);
        }
        return stickers;
    }

    /**
     * Загружает и добавляет все добавленные стикеры из хранилища VK.COM в БД
     */
    private void loadAddedsStickerFromStorage(){
        if(!VkApi.isSyncAuthorized())return;

        // Skips the whole pull while the last sync time is within the cache period, default 10
        // from "vk_sync_added_cache_time" (the unit is decided by Utils.cacheExpired).
        if(!Utils.cacheExpired(SYNC_ADDED_LAST_TIME, Sets.getInteger("vk_sync_added_cache_time", 10)))
            return;

        final VkApi api = new VkApi(true);

        //Получаю дату изменения списка добавленных стикеров (необходима для синхронизации)
        api.api( "storage.get", "key", FIELD_ADDED_SERVER_TS);
        // If the timestamp request fails or its response can't be parsed, the method still goes on
        // and downloads the lists. An equal or empty timestamp ends the pull. Otherwise the new
        // value is stored before the lists are fetched, so it counts as seen even if the fetch
        // later fails.
        if(api.ok()){
            try{
                String timestamp = api.getResponseAsObject().getString("response");

                if(DBHelper.getInstance().getOption(OPTION_ADDED_SERVER_TS, "0").equals(timestamp) || timestamp.isEmpty())//если не изменился то не загружаем..
                    return;

                DBHelper.getInstance().setOption(OPTION_ADDED_SERVER_TS, timestamp);
            }catch (JSONException e)
            {e.printStackTrace();}
        }
        // clear() lets the same VkApi object be reused for the list request.
        api.clear();

        // получаю перечень стикеров
        String[] keys = new String[10];

        // The pre-increment inside the assignment fills keys[0] to keys[9] with added_list_1 to
        // added_list_10; index advances only there.
        for (int index = 0;index<keys.length;) {
            keys[index] = "added_list_" + ++index;
        }
        String fields = "keys=";
        fields += TextUtils.join(",", keys);

        // api_p receives the ready "keys=..." string rather than a name and value pair.
        api.api_p("storage.get", fields);

        if(api.hasError())
            return;

        int counted = 0;

        try{
            JSONArray response = api.getResponseArray();
            JSONObject resp;

            // Walks the storage values from the last key back to the first, and each value's
            // documents are also walked backwards, so stickers are inserted in reverse of their
            // saved order.
            for (int index = response.length() - 1; index >= 0 ;index--){
                String stickers = response.getJSONObject(index).getString("value");
                if(stickers.isEmpty()) continue;

                // Maps owner_doc to access key for entries that split into at least three parts;
                // entries with only two parts get no mapping and end up with an empty acc_key.
                HashMap<String, String> accKeys = new HashMap<>();
                String[] splited = stickers.split(",");

                for (String key : splited){
                    // Example: "123_456_abc" gives the map key "123_456" and the access key "abc";
                    // parts after the third are ignored.
                    String[] acc_key = key.split("_");
                    if(acc_key.length > 2){
                        //0 __ owner_id, 1 __ doc_id,							2++ __ acc_key
                        accKeys.put(acc_key[0]+"_"+acc_key[1],acc_key[2]);
                    }
                }

                // The whole stored value, access keys included, is passed as the docs parameter in
                // one docs.getById call per storage key. If the call fails, that key is skipped
                // and nothing is counted for it.
                VkApi docsApi = new VkApi(true).vkapi("docs.getById", "docs=" + stickers);
                if(!docsApi.hasError()){
                    JSONArray documents = docsApi.getResponseArray();
                    Attachment.Graffiti graf;
                    ArrayList<Attachment.Graffiti> grafs = new ArrayList<>(documents.length());

                    for (int i = documents.length()-1; i >= 0; i--){
                        resp = documents.getJSONObject(i);
                        graf = new Attachment.Graffiti();

                        String id = resp.getString("id");
                        String owner_id = resp.getString("owner_id");
                        String url = resp.optString("url");

                        graf.id = id;
                        graf.owner_id = owner_id;
                        graf.url = url;

                        // VKParse.getMidDocPreview picks the preview URL from the
                        // preview.photo.sizes array.
                        graf.preview_url = VKParse.getMidDocPreview(resp.optJSONObject("preview").getJSONObject("photo").getJSONArray("sizes"));

                        // getID() has to produce the same owner_doc form as the map keys;
                        // otherwise the access key is not restored.
                        if(accKeys.containsKey(graf.getID()))
                            graf.acc_key = accKeys.get(graf.getID());
                        else
                            graf.acc_key = "";

                        grafs.add(graf);
                    }
                    // Stickers are inserted in one batch per storage key.
                    if(!grafs.isEmpty())
                        DBHelper.getInstance().insertAddedStickersBatch(grafs);

                    counted += grafs.size();
                }
            }
            MyLog.log("load added sync: " + counted);
        }catch (JSONException e){
            // A JSON error stops processing of the remaining keys, is reported under
            // loadAddedError, and stickers already inserted stay in the database.
            e.printStackTrace();
            Analytics.sendError("loadAddedError", e);
        }
    }

    /**
     * Сохраняет список избранных стикер-паков в VK.COM Storage
     */
    public void syncSaveFavourites(){
        // Runs saveFavourites on a new thread; its throttle may make the call do nothing.
        new Thread(){
            @Override
            public void run() {
                saveFavourites();
            }
        }.start();
    }

    private void saveFavourites(){
        if(!VkApi.isSyncAuthorized())return;

        int syncFavMinutes = Sets.getInteger("vk_sync_fav_s", 5);
        long lastSaveTs = Sets.getLong("sync.fav.save.last.ts", 0);
        long diffMin = (System.currentTimeMillis()-lastSaveTs) / 1000 / 60;

        // diffMin is in minutes, so the "vk_sync_fav_s" setting acts as a minute interval.
        // Example: a save 3 minutes after the last one is skipped under the default of 5.
        if((int)diffMin < syncFavMinutes)
            return;//Ограничение, сохранять не чаще чем в n минут


        // The save time and the changed flag are written before any data is sent, so a failed
        // upload still counts toward the throttle.
        Sets.set("sync.fav.save.last.ts", System.currentTimeMillis());
        Sets.set("favourite_stickers_changed", false);

        // LIST_COUNT, default 10, is how many fave_list keys are written;
        // loadFavouritesStickerSets reads the same setting, so both sides use the same number of
        // keys.
        int LIST_COUNT = Sets.getInteger("vk_fave_list_count", 10);
        int offset = 0;
        String[] storage = new String[LIST_COUNT];
        int index = 0;
        String stickers = "";

        //Раздел обычных стикеров
        collect:
        while (true){
            // Pages through the regular favourites 100 at a time and appends a "position_setId,"
            // entry for each one to the current chunk.
            ArrayList<StickerSet> favourites = DBHelper.getInstance().getFavouritesForSync(offset, 100, false);
            offset += 100;

            for (StickerSet sticker : favourites) {
                final String stick =sticker.position+"_"+sticker.set_id+",";

                // A chunk is closed before it would pass 4096 characters, without its trailing
                // comma. Example: with 4090 characters collected, a 10-character entry would reach
                // 4100, so the chunk is stored and a new one starts with that entry. Once
                // LIST_COUNT chunks are full, collection stops and the remaining favourites are
                // not saved.
                if((stickers.length()+stick.length())>4096){ // Переполняем
                    storage[index] = stickers.substring(0, stickers.length()-1);
                    stickers = "";
                    index++;
                    if(index==LIST_COUNT)
                        break collect;
                }
                stickers += stick;
            }
            // A page with fewer than 100 rows is the last one; an exact multiple of 100 costs one
            // extra empty query.
            if(favourites.size() < 100) break;
        }
        // A break at LIST_COUNT always follows stickers being emptied, so this write only happens
        // while index is below LIST_COUNT.
        if(!stickers.isEmpty())
            storage[index] = stickers.substring(0, stickers.length() - 1);

        // Обработка и загрузка на сервер
        int listIndex = 0;
        int startFrom = 0;
        ArrayList<String> params = new ArrayList<>();
        long ts = 0;
        VkApi api = new VkApi(true);

        // Chunks go out in batches of ten parameters, list_1 to list_10, plus start_from (the
        // batch number), fave_list_timestamp and func_v=2. Example: LIST_COUNT 25 gives three
        // calls with 10, 10 and 5 lists and start_from 0, 1 and 2, and list numbering restarts at
        // 1 in each batch.
        for (int i = 0;  i < LIST_COUNT; i++) {
            // Unused slots are sent as empty strings, so server lists beyond the current data are
            // overwritten with nothing.
            if( storage[i] == null )
                storage[i] = "";

            params.add( String.format("list_%d=%s",++listIndex, storage[i] ) );

            if((params.size()==10) || (i == LIST_COUNT-1)){
                ts = System.currentTimeMillis()/1000;
                params.add("start_from=" + (startFrom++));
                params.add("fave_list_timestamp=" + ts);
                params.add("func_v=2");

                api.api( "execute.saveFavourites", params );
                api.getResponse();
                params.clear();
                // Waits half a second between batch requests.
                Utils.sleep(500);
                listIndex = 0;
            }
        }
        // Stores the timestamp of the last batch, so the next load treats this device's own upload
        // as unchanged.
        DBHelper.getInstance().setOption(OPTION_FAV_SERVER_TS, String.valueOf(ts));

        //Раздел кастомных разделов
        offset = 0;
        storage = new String[LIST_COUNT];
        index = 0;
        stickers = "";

        collectCustom:
        while (true){
            ArrayList<StickerSet> favourites = DBHelper.getInstance().getFavouritesForSync(offset, 100, true);
            offset += 100;

            for (StickerSet sticker : favourites) {
                // The "GRAF_cid_" prefix is stripped from custom set ids before storage; the load
                // adds it back.
                final String stick = sticker.position + "_" + sticker.set_id.replaceFirst("GRAF_cid_", "") + ",";

                if ((stickers.length() + stick.length()) > 4096) { // Переполняем
                    storage[index] = stickers.substring(0, stickers.length() - 1);
                    stickers = "";
                    index++;
                    if (index == LIST_COUNT)
                        break collectCustom;
                }
                stickers += stick;
            }
            if(favourites.size() < 100) break;
        }
        if(!stickers.isEmpty())
            storage[index] = stickers.substring(0, stickers.length()-1);
        // Обработка и загрузка на сервер

        listIndex = 0;
        startFrom = 0;

        params.clear();

        for (int i = 0;  i < LIST_COUNT; i++) {
            if(storage[i] == null)
                storage[i] = "";

            params.add( String.format("list_%d=%s",++listIndex, storage[i]) );

            // Custom batches are sent with the lists and start_from only, without a timestamp or
            // func_v.
            if((params.size()==10) || (i == LIST_COUNT-1)){
                ts = System.currentTimeMillis() / 1000;
                params.add("start_from=" + (startFrom++));

                api.api("execute.saveFavouritesCustom", params);
                api.getResponse();
                params.clear();
                Utils.sleep(500);
                listIndex = 0;
            }
        }
    }

    /**
     * Загружает список избранных стикер-паков из VK Storage
     */
    private void loadFavouritesStickerSets(){
        if(!VkApi.isSyncAuthorized())return;

        // Uses the same cache check as the added pull, keyed by SYNC_FAVE_LAST_TIME and
        // "vk_sync_fav_cache_time".
        if(!Utils.cacheExpired(SYNC_FAVE_LAST_TIME, Sets.getInteger("vk_sync_fav_cache_time", 10)))
            return;

        VkApi api = new VkApi(true);

        //Получаю дату изменения списка избранных стикер-паков (необходима для синхронизации)
        api.api("storage.get", "key", FIELD_FAV_SERVER_TS);
        // One timestamp gate controls both the regular and the custom favourite lists.
        if(api.ok()){
            try{
                String timestamp = api.getResponseAsObject().getString("response");

                if(DBHelper.getInstance().getOption(OPTION_FAV_SERVER_TS, "0").equals(timestamp) || timestamp.isEmpty())//если не изменился то не загружаем..
                    return;

                DBHelper.getInstance().setOption(OPTION_FAV_SERVER_TS, timestamp);
            }catch (JSONException e)
            { e.printStackTrace();}
        }

        // This must match the count used by saveFavourites, or some written keys are not read.
        int LIST_COUNT = Sets.getInteger("vk_fave_list_count", 10);

        // получаю перечень стикеров
        String[] keys = new String[LIST_COUNT];

        for (int index = 0; index < keys.length; ) {
            keys[index] = "fave_list_" + ++index;
        }

        api.clear();
        api.api("storage.get","keys",TextUtils.join(",", keys));

        if(api.hasError())
            return;

        int counted = 0;

        try{
            JSONArray response = api.getResponseArray();

            for (int index = 0;index < response.length(); index++) {
                String stickers = response.getJSONObject(index).getString("value");

                if(!stickers.isEmpty()){
                    String[] sliptedStickers = stickers.split(",");
                    ArrayList<StickerSet> favourites = new ArrayList<>(sliptedStickers.length);

                    for (String s : sliptedStickers) {
                        // Splits each entry at its first underscore. Example: "3_abc_def" gives
                        // position 3 and set id "abc_def". An entry with no underscore makes
                        // substring throw, and that exception is not a JSONException, so it leaves
                        // this method and is caught in syncData.
                        int firstUnderseperator = s.indexOf("_");
                        String pos = s.substring(0, firstUnderseperator);//get position
                        String setId = s.substring(firstUnderseperator+1, s.length()); //get set_id by position
                        // Regular entries become StickerSetArchive objects that carry only set_id
                        // and position, and they are passed to setFavourites one storage key at a
                        // time.
                        StickerSet set = new StickerSetArchive();
                        set.set_id = setId;
                        set.position = Integer.valueOf(pos);

                        favourites.add(set);
                    }
                    DBHelper.getInstance().setFavourites(favourites);
                    counted += favourites.size();
                }
            }

            MyLog.log("favourites loaded: " + counted);
        }catch (JSONException e){
            // A JSON error here is reported under loadFaveError, and the custom lists are still
            // loaded afterwards.
            e.printStackTrace();
            Analytics.sendError("loadFaveError", e);
        }


        // The second pass reads fave_list_c_1 to fave_list_c_N with the same entry format.
        keys = new String[LIST_COUNT];

        for (int index = 0; index < keys.length; ) {
            keys[index] = "fave_list_c_" + ++index;
        }

        api.clear();
        api.api("storage.get", "keys", TextUtils.join(",", keys));

        if (api.hasError())
            return;

        counted = 0;

        try{
            JSONArray response = api.getResponseArray();

            for (int index = 0; index < response.length(); index++) {
                String stickers = response.getJSONObject(index).getString("value");

                if(!stickers.isEmpty()){
                    String[] sliptedStickers = stickers.split(",");
                    ArrayList<StickerSet> favourites = new ArrayList<>(sliptedStickers.length);

                    for (String s : sliptedStickers) {
                        int firstUnderseperator = s.indexOf("_");
                        String pos = s.substring(0, firstUnderseperator);//get position
                        String setId = s.substring(firstUnderseperator+1, s.length()); //get set_id by position
                        StickerSet set = new StickerSetCustom();
                        // Restores the prefix that saveFavourites removed.
                        set.set_id =  "GRAF_cid_" + setId;
                        set.position = Integer.valueOf(pos);

                        favourites.add(set);
                    }
                    DBHelper.getInstance().setFavourites(favourites);
                    counted += favourites.size();

                }
            }
            // After the custom favourites are loaded, each id returned by
            // getMissingFavouritesCustom is saved through saveStickers as a StickerSetCustom with
            // count and index set to -1.
            ArrayList<String> missingFaves = DBHelper.getInstance().getMissingFavouritesCustom();
            if(missingFaves!=null && !missingFaves.isEmpty()){
                ArrayList<StickerSet> favourites = new ArrayList<>(missingFaves.size());

                for (String set_id : missingFaves) {
                    StickerSet set = new StickerSetCustom();
                    set.set_id =  set_id;
                    set.count = -1;
                    set.index = -1;

                    favourites.add(set);
                }

                DBHelper.getInstance().saveStickers(favourites, -1, false);
            }

            MyLog.log("favourites loaded: " + counted);
        }catch (JSONException e){
            e.printStackTrace();
            Analytics.sendError("loadFaveError", e);
        }

    }

    /**
     * Сброс всех внутренних переключателей
     */
    public SyncUserStorage reset(){
        // Clears the change flags, the local last-sync times, the app-settings throttle time and
        // both stored server timestamps, so a matching stored timestamp no longer blocks the next
        // pull. Returns this so calls can be chained.
        Sets.set("added_stickers_changed", false);
        Sets.set("favourite_stickers_changed", false);
        Sets.removeSetting(SYNC_ADDED_LAST_TIME);
        Sets.removeSetting(SYNC_FAVE_LAST_TIME);
        Sets.removeSetting("sync.apps.params.ts");

        DBHelper.getInstance().removeOption(OPTION_FAV_SERVER_TS);
        DBHelper.getInstance().removeOption(OPTION_ADDED_SERVER_TS);

        return this;
    }

    /**
     * Синхронизирует настройки приложения
     */
    private static void syncAppSettings(){
        int syncAppParamsH = Sets.getInteger("sync_app_params_h", 24);
        long lastSyncAppParams = Sets.getLong("sync.apps.params.ts", 0);
        // diffHours counts hours. Settings are pulled at most once per "sync_app_params_h"
        // hours, 24 by default, and the timestamp is recorded before the request is sent.
        long diffHours = (System.currentTimeMillis()- lastSyncAppParams) / 1000 / 60 / 60;

        if((int)diffHours < syncAppParamsH)
            return;//Ограничение, не чаще чем в n часов

        Sets.set("sync.apps.params.ts", System.currentTimeMillis());

        VkApi api = new VkApi(true);
        // Requests four keys. The callback copies each non-empty value into a local setting, where
        // "1" means true for the flags. recent_count goes through Integer.parseInt, and a
        // non-numeric value throws NumberFormatException, which the JSONException handler does not
        // catch.
        api.apiThreadWithCallback("storage.get", VkApi.paramsAsList(
                "keys=" + "recent_count,filter_enabled,show_download_set_confirm,show_set_downloaded_dlg"),
                new VKCallback() {
                    @Override
                    public void onResult(VkApi api) {
                        if(api.hasError())return;

                        try{
                            JSONArray response = api.getResponseArray();

                            String value;
                            JSONObject storage;

                            for (int index = 0;index < response.length(); index++){
                                storage = response.getJSONObject(index);
                                value = storage.getString("value");
                                final String key;

                                // Empty values are skipped, so keys not set on the server leave
                                // the local settings unchanged.
                                if(value.isEmpty()) continue;
                                key = storage.getString("key");

                                switch (key){
                                    case "recent_count":
                                        Sets.set("recent_stickers_count", Integer.parseInt(value));
                                        break;
                                    case "filter_enabled":
                                        Sets.set("setting.adult.enabled", value.equals("1"));
                                        break;
                                    case "show_download_set_confirm":
                                        Sets.set("setting.show_download_confirm", value.equals("1"));
                                        break;
                                    case "show_set_downloaded_dlg":
                                        Sets.set("setting.show_downloaded_dialog", value.equals("1"));
                                        break;
                                }

                            }
                        }catch (JSONException e){e.printStackTrace();}
                    }
                });
        api.api("storage.get", "key", "filter_enabled");

    }

    /* For syncing settings */

    public static void storageSave(final String key, final String value){
        // Writes one key with storage.set only when sync is authorized; the keys written by the
        // helpers below are the ones syncAppSettings reads back.
        if(!VkApi.isSyncAuthorized())return;
        new VkApi(true).threadApi("storage.set", "key", key, "value", value);
    }

    public static void saveRecentCount(int count){
        // Stored as a decimal string and read back into recent_stickers_count.
        storageSave("recent_count", count+"");
    }

    public static void saveMatureFilter(boolean isEnabled){
        // The flag is stored as "1" or "0" to match the value.equals("1") check in
        // syncAppSettings.
        storageSave("filter_enabled", isEnabled ? "1" : "0");
    }

}
