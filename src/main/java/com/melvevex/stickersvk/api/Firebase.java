/*
 * Keeps the local sticker database in step with remote JSON endpoints: app configuration,
 * categories, promos, sticker sets, deleted ids, update history and an alert message. Most steps
 * are throttled by timestamps and version numbers kept in Sets, and they write their results
 * through DBHelper. sync() must run readConfig() first, because syncCategories() and syncPromos()
 * compare the versions it stores. syncStickers() pages new sets in by index, then applies
 * deletions and getUpdates(). getUpdates() marks changed sets with a check date of 1, which
 * checkStickerSetModified() later treats as due for a recheck.
 */
package com.melvevex.stickersvk.api;

import android.text.TextUtils;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Category;
import com.melvevex.stickersvk.entities.Promo;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetArchive;
import com.melvevex.stickersvk.entities.StickerSetCustom;
import com.melvevex.stickersvk.entities.StickerSetVk;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.FirstInit;
import com.melvevex.stickersvk.utils.Huawei;
import com.melvevex.stickersvk.utils.NetUtilsApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Firebase {
    private static final String HOST = "https://stickers-data.example/vkstickers";
    /**
     * Host chosen on the first getStickersHost() call and kept for the life of the process, so
     * later changes to the mirror settings have no effect until restart.
     */
    private static String mActiveHost = null;
    /**
     * Custom-sets host read lazily from the host_custom setting; while that setting is empty it is
     * read again on every call.
     */
    private static String CUSTOM_HOST1 = "";
    /**
     * When true, the time and version throttles in readConfig, syncStickers,
     * resetStickersTimeCheckManually and getUpdates are bypassed, and alert messages count as
     * enabled.
     */
    private static Boolean DEBUG = false;
    /**
     * Highest sticker id reported by the server: 0 before readLastServerId() runs, and -1 after a
     * failed read, which syncStickers treats as "server unknown".
     */
    int mLastServerId = 0;


    /**
     * Returns the cached host when present; otherwise uses mirror_host if use_mirror is on and
     * mirror_host is non-empty, else the built-in HOST. Either way the choice is cached in
     * mActiveHost.
     */
    static String getStickersHost(){
        if(mActiveHost != null) return mActiveHost;

        // The lock is the constant HOST string; it only serializes the first resolution, while the
        // unlocked check above serves the cached value afterwards.
        synchronized (HOST){
            if(Sets.getBoolean("use_mirror", false)){
                String host = Sets.getString("mirror_host", "");
                if(TextUtils.isEmpty(host))
                    host = HOST;

                return mActiveHost = host;
            }else{
                return mActiveHost = HOST;
            }
        }

    }

    private static String getHost(){
        return HOST;
    }

    private static String getCustomSetsHost(){
        if(TextUtils.isEmpty(CUSTOM_HOST1))
            CUSTOM_HOST1 = Sets.getString("host_custom", "");
        return CUSTOM_HOST1;
    }


    public int getLastID() {
        return mLastServerId;
    }

    /**
     * Runs the config, category and promo steps in sequence and returns this, so calls can be
     * chained.
     */
    public Firebase sync(){

        // Must come first: it stores categories_version and promos_update_id, which the next two
        // calls compare against their database copies.
        readConfig();

        syncCategories();
        syncPromos();

        return this;
    }

    /**
     * Asks the server for the single entry with the highest index; the response is an object keyed
     * by id, so its first key is that id.
     */
    public void readLastServerId(){
        String url = getStickersHost() + "/stickers.json?orderBy=\"index\"&startAt=1&limitToLast=1";

        try {
            String resp = NetUtilsApp.getRequest(url);
            JSONArray arr = new JSONObject(resp).names();

            // An object with no keys leaves mLastServerId at its previous value, unless names()
            // fails, in which case the catch below sets -1.
            if (arr.length() > 0)
                mLastServerId = Integer.valueOf(arr.getString(0));

        } catch (Exception e) {
           // Any failure sets -1: a network error, a "null" body that is not a JSON object, or a
           // key that is not an integer.
           mLastServerId = -1;
        }
    }

    /**
     * Downloads the app configuration at most once per freq.check.cfg hours and copies its values
     * into Sets and DBHelper options. A newer wipe_db version also clears the database here.
     */
    private void readConfig(){
        int freqCfgHours = Sets.getInteger("freq.check.cfg", 48);
        long ts = Sets.getLong("ts_cfg_checking", 0);

        // Whole hours since the last successful config read. For example, a check 30 hours ago
        // with the default 48 gives diff 30, so the read is skipped.
        int diff = (int) ((System.currentTimeMillis() - ts) / 1000 / 60 / 60);

        // Throttling applies only while the database is enabled. With db_enabled false, the config
        // is fetched on every call, so a later config can switch it back on.
        if (diff < freqCfgHours && Sets.getBoolean("db_enabled", true) && !DEBUG)
            return;

        String url = getHost()+"/app_config.json";
        JSONObject json = null;
        try{
            String jsonStr = NetUtilsApp.getRequest(url);
            json = new JSONObject(jsonStr);
        }catch (Exception e){
            try {
                if (Utils.isNetworkExists(App.getContext())){
                    String jsonStr = NetUtilsApp.getRequest("https://app-configs.example/apps/vksticks/config.json");
                    json = new JSONObject(jsonStr);
                }
            } catch (Exception ex) {
                MyLog.log(ex);
                return;
            }
        }
        try {
            // These required getInt/getBoolean reads come before any write. A missing key
            // therefore aborts the whole update, and ts_cfg_checking stays old, so the next call
            // tries again.
            int check_freq = json.getInt("check_freq");
            int check_list_freq = json.getInt("check_list_freq");
            int categories_v = json.getInt("categories_v");
            int promos_v = json.getInt("promos_version");
            int interstitial_freq = json.getInt("interstitial_freq");
            int check_modified_freq = json.getInt("check_modified_freq_h");
            boolean db_enabled = json.optBoolean("db_enabled", true);
            boolean ads_native_enabled = json.getBoolean("ads_native_enabled");
            int freq_fast_refresh_min = json.getInt("freq_fast_refresh_min");
            int disableDbk = json.optInt("disable_db", 0);
            String forceFilter = json.optString("force_filter", null);
            int share_enabled = json.optInt("share_enabled_v2", 0);
            int wipeDbVersion = json.optInt("wipe_db", 0);

            JSONObject jsonShareText = json.optJSONObject("share_text");
            parseShareText(jsonShareText);

            String addLinks = json.optString("additional_links");
            DBHelper.getInstance().setOptionNoEmpty("additional_links", addLinks);

            JSONObject params = json.optJSONObject("params");

            // Each entry of params is written to Sets under its own key and with its raw JSON
            // value, so the server can set arbitrary settings.
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = params.opt(key);
                    Sets.set(key, value);
                }

            }

            // For remove_params it is the values, not the keys, that name the settings to remove.
            JSONObject removeParams = json.optJSONObject("remove_params");
            if (removeParams != null) {
                Iterator<String> keys = removeParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = removeParams.optString(key);
                    Sets.removeSetting(val);
                }
            }

            // bot_id_stickers_creator is kept only while the config carries it; it is removed as
            // soon as the key is gone.
            if(json.has("bot_id_stickers_creator")){
                Sets.set("bot_id_stickers_creator", json.getString("bot_id_stickers_creator"));
            }else{
                Sets.removeSetting("bot_id_stickers_creator");
            }

            Sets.set("freq.check.cfg", check_freq);
            Sets.set("check_list_freq", check_list_freq);
            Sets.set("ts_cfg_checking", System.currentTimeMillis());
            Sets.set("promos_update_id", promos_v);
            Sets.set("categories_version", categories_v);
            Sets.set("interstitial.freq", interstitial_freq);
            Sets.set("check_modified_freq", check_modified_freq);
            Sets.set("ads.native.enabled", ads_native_enabled);
            Sets.set("freq.fast_refresh_min", freq_fast_refresh_min);
            Sets.set("param_share_enabled", share_enabled);

            // A non-empty force_filter also clears ts_list_checking, so the next syncStickers call
            // ignores its hourly interval.
            if(TextUtils.isEmpty(forceFilter)){
                Sets.removeSetting("force_filter");
            }else{
                Sets.set("force_filter", forceFilter);
                Sets.removeSetting("ts_list_checking");
            }


            Sets.set("db_enabled", db_enabled);
            // A disable_db value of 81 overrides the db_enabled flag just written.
            if(disableDbk == 81) Sets.set("db_enabled", false);


            // The new wipe version is stored before the wipe so the same version does not wipe
            // again on the next read. getUpdates(true) then records only the current update id, so
            // history from before the wipe is not replayed against the new data.
            if(wipeDbVersion > Sets.getInteger("wipe_db", 0)){
                Sets.set("wipe_db", wipeDbVersion);
                CommonUtils.wipeDatabase();
                getUpdates(true);

            }

        }catch (Exception e){
            MyLog.log(e);
        }

    }

    /**
     * Downloads the category list only when the config version is higher than the one stored in
     * the database. For example, config 3 and local "2" trigger a download, while 3 and 3 return
     * early.
     */
    private void syncCategories(){
        int cat_version = Sets.getInteger("categories_version", 1);

        int localVersion = Integer.valueOf(DBHelper.getInstance().getOption("categories_version", "0"));
        // Integer.valueOf throws on a non-numeric stored option, and nothing here catches it; only
        // the network and parse block below is guarded.
        if(cat_version <= localVersion) return;

        try {
            String url = getHost()+"/categories/list.json";
            String jResult = NetUtilsApp.getRequest(url);
            JSONArray json_array = getFirebaseArray(jResult);
            ArrayList<Category> cats = parseCategories(json_array);
            DBHelper.getInstance().saveCategories(cats);
            DBHelper.getInstance().setOption("categories_version", ""+cat_version);

            // The version is stored only after the categories are saved, so a failed save leaves
            // the old version and the download is retried next time.
            Categories.getInstance().setChanged(); // Invalidate cats

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes local sets whose ids appear in the server's deleted list. It tracks progress through
     * the index stored in the last_deleted_id option.
     */
    private void syncDeletedIds(){
        String hostUrl = getStickersHost() + "/deleted_ids.json";
        // The first query fetches only the last entry by key, to learn the server's highest
        // deleted index cheaply.
        String url = hostUrl+"?orderBy=\"$key\"&startAt=\"0\"&limitToLast=1";

        JSONArray json_array;
        try {
            String jResult = NetUtilsApp.getRequest(url);
            json_array = getFirebaseArray(jResult);

            if(json_array.length() > 0){

                JSONObject obj = json_array.getJSONObject(json_array.length()-1);
                int fbIndex =  obj.getInt("index");
                int localIndex = Integer.parseInt(DBHelper.getInstance().getOption("last_deleted_id", "-1"));

                // For example, local index 40 and server index 250 page in 100 entries at a time,
                // starting at key "41", until a page comes back short.
                if(fbIndex > localIndex){
                    while(true) {
                        url = hostUrl + "?orderBy=\"$key\"&startAt=\"%d\"&limitToFirst=100";
                        // Each page starts after the index of the last entry processed on the
                        // previous page, because localIndex is overwritten by every entry in the
                        // loop above.
                        jResult = NetUtilsApp.getRequest(String.format(url, localIndex + 1));
                        json_array = getFirebaseArray(jResult);
                        ArrayList<String> ids = new ArrayList<String>(json_array.length());

                        for (int i = 0; i < json_array.length(); i++) {
                            if (json_array.isNull(i))
                                continue;

                            obj = json_array.getJSONObject(i);

                            int sid = obj.getInt("sid");
                            localIndex = obj.getInt("index");

                            ids.add(sid + "");

                        }

                        // The progress index is saved before the deletes, so a failure in
                        // deleteSets does not cause the same page to be fetched again.
                        DBHelper.getInstance().setOption("last_deleted_id", "" + localIndex);

                        if(!ids.isEmpty())
                            DBHelper.getInstance().deleteSets(ids);

                        // A page shorter than the 100 requested means the end of the list was
                        // reached.
                        if(json_array.length() < 100)
                            break;
                    }
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Lets the user force a sticker list refresh, but no more often than every
     * freq.fast_refresh_min minutes (default 5) unless force or DEBUG is set.
     */
    public static void resetStickersTimeCheckManually(boolean force){
        int freqMin = Sets.getInteger("freq.fast_refresh_min", 5);
        long ts = Sets.getLong("ts_reset_stickers_time", 0);
        int diff = (int) ((System.currentTimeMillis() - ts) / 1000 / 60);
        // For example, a reset 3 minutes ago with the default 5 returns here without changing
        // anything.
        if (diff < freqMin && !DEBUG && !force) return;

        Sets.set("ts_reset_stickers_time", System.currentTimeMillis());
        // Removing the timestamp makes syncStickers read 0, so its hours-since value is huge and
        // the interval check passes.
        Sets.removeSetting("ts_list_checking");
        Analytics.sendReport("Info", "ManuallyRefresh");
    }

    /**
     * Downloads new sticker sets in pages of 120 by index, then applies deletions and update
     * history. Returns the number of non-null entries read, deleted ones included. It returns 0
     * when skipped or already in step, and -1 when the database is not ok, the server id is
     * unknown, or the first page fails.
     */
    public int syncStickers(boolean force){
        if(!Sets.getBoolean("db_enabled", true))
            return 0;

        int listCheckFreqHours = Sets.getInteger("check_list_freq", 24);
        long ts = Sets.getLong("ts_list_checking", 0);
        int diff = (int) ((System.currentTimeMillis() - ts) / 1000 / 60 / 60);

        // Skipped when fewer than check_list_freq hours (default 24) have passed since the last
        // list check, unless forced or in DEBUG.
        if (diff < listCheckFreqHours && !force && !DEBUG) return 0;

        readLastServerId();
        
        int localLastId = DBHelper.getInstance().getLastSyncId();
        
        // A local id of 0 means an empty database, so FirstInit seeds it before the download,
        // provided DBHelper reports ok().
        if (localLastId == 0) {
            if (!DBHelper.getInstance().ok()) return -1;

            new FirstInit().initialize();
        }

        // Downloads when the ids differ and the server id is known, or when the database is empty
        // even if the server id is unknown. For example, local 500 and server 620 download, local
        // 500 and server -1 go to the else branch, and local 0 and server -1 still try.
        if (localLastId != mLastServerId && (mLastServerId != -1 || localLastId == 0)) {
            int count = 0;


            boolean isFbInitialized = Sets.getBoolean("fb_initialized", false);

            String host = null;

            // Before the first completed download, an alternative fb_init_host may be used; once
            // fb_initialized is set, getStickersHost() is always used.
            if(!isFbInitialized) host = Sets.getString("fb_init_host", null);

            if(TextUtils.isEmpty(host)){
                host = getStickersHost();
            }


            while (true) {
                String url = host + "/stickers.json?orderBy=\"index\"&startAt=%s&limitToFirst=%d";

                // A local id of 0 starts the page at index 0; otherwise it starts just after the
                // last stored index. For example, 500 requests indices from 501.
                int startIndex = localLastId == 0 ? 0 : localLastId+1;
                url = String.format(url, startIndex, 120);
                JSONArray json_array = null;
                try {
                    String jResult = NetUtilsApp.getRequest(url);

                    json_array = getFirebaseArray(jResult);


                    ArrayList<StickerSet> list = new ArrayList<>(json_array.length());

                    int maxIndex = -1;

                    for (int i = 0; i < json_array.length(); i++) {
                        if(json_array.isNull(i))
                            continue;

                        count++;
                        JSONObject json = json_array.getJSONObject(i);
                        maxIndex = Math.max(maxIndex, json.optInt("index", -1));
                        // Deleted entries still count and still raise maxIndex, but they are not
                        // parsed or saved.
                        if(json.has("deleted")) continue;

                        StickerSet set = null;
                        try {
                            set = parseStickerSet(json);
                            list.add(set);

                            if(set.index > maxIndex) maxIndex = set.index;

                        } catch (Exception e) {
                            // wrong type exception
                        }
                    }

                    // Every entry read, deleted ones too, raises maxIndex, so the next page starts after this one.
                    localLastId = maxIndex;

                    DBHelper.getInstance().saveStickers(list, maxIndex, true);

                    // A page with fewer than 120 entries is the last page.
                    if (json_array.length() < 120)
                        break;

                } catch (Exception e) {
                    e.printStackTrace();

                    // Entries counted from earlier pages are kept; -1 signals failure only when
                    // nothing was read at all.
                    if (count == 0)   count = -1;
                    break;
                }

            }

            if(!isFbInitialized) Sets.set("fb_initialized", true);


            Sets.set("ts_list_checking", System.currentTimeMillis());
            syncDeletedIds();

            getUpdates(false);

            return count;
        } else {
            // Even without new sets, the check time is refreshed and deletions and update history
            // are still applied.
            Sets.set("ts_list_checking", System.currentTimeMillis());
            syncDeletedIds();

            boolean isFbInitialized = Sets.getBoolean("fb_initialized", false);

            getUpdates(false);

            // Reports -1 when the server id could not be read, so callers can tell a failed check
            // from "nothing new".
            return mLastServerId == -1 ? -1 : 0;
        }

    }

    private void syncVKIndexes(){
    }

    /**
     * Synchronized so that concurrent calls do not fetch and save the promo list at the same time.
     */
    public synchronized void  syncPromos() {
        int new_version = Sets.getInteger("promos_update_id", 0);
        int cur_version = Integer.parseInt(DBHelper.getInstance().getOption("promos_update_id", "0"));

        // A config version of 0 or less disables versioning, so the list is fetched on every call.
        // Otherwise it is fetched only when the version rises; for example, 7 against a stored 5
        // fetches, while 5 against 5 does not.
        if (new_version <= 0 || new_version > cur_version) {

            try {
                // The version is recorded before the download starts.
                DBHelper.getInstance().setOption("promos_update_id", ""+new_version);

                String url = getHost()+"/promo.json";
                String resp = NetUtilsApp.getRequest(url);
                JSONObject json = new JSONObject(resp);
                JSONArray list = json.getJSONArray("list");

                ArrayList<Promo> items = new ArrayList<>();

                boolean isRuLang = CommonUtils.isRuLang();

                boolean lang_u = false;

                // Any language other than Russian prefers the _en title and text fields when the
                // item has them.
                if(isRuLang) lang_u = false;
                else lang_u = true;

                boolean huawei = Huawei.isHuaweiRelease();
                boolean uiUpdateRequired = json.optBoolean("ui_update");

                for (int i = 0; i < list.length(); i++) {

                    if (list.isNull(i)) continue;

                    JSONObject item = list.getJSONObject(i);
                    boolean enabled = item.optBoolean("enabled");

                    // On Huawei builds, items marked skip_huawei are dropped and h_url replaces
                    // url when present.
                    if(huawei){
                        boolean hwSkip = item.optBoolean("skip_huawei", false);
                        if(hwSkip) continue;
                    }

                    if (!enabled) continue;

                    Promo promo = new Promo();
                    if (lang_u && item.has("title_en")) {
                        promo.title = item.getString("title_en");
                    } else {
                        promo.title = item.getString("title");
                    }

                    if (lang_u && item.has("text_en")) {
                        promo.text = item.getString("text_en");
                    } else {
                        promo.text = item.getString("text");
                    }

                    if(huawei && item.has("h_url")){
                        promo.url = item.getString("h_url");
                    }else{
                        promo.url = item.getString("url");
                    }

                    promo.icon = item.getString("icon");
                    promo.isAd = item.optBoolean("ad");

                    items.add(promo);
                }

                // A missing title, text, url or icon makes getString throw, so one malformed
                // enabled item stops the whole list from being saved.
                DBHelper.getInstance().savePromo(items, new_version);

                // The UI is refreshed only when the config asks for it and the database is
                // enabled.
                if(uiUpdateRequired && Sets.getBoolean("db_enabled", true))
                    MainActivity.updatePromos();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds a StickerSet subclass from the JSON type field. Custom sets are finished inside their
     * case and return early, with a negated index (index 5 becomes -5) and category "custom". The
     * vk and archive sets fall through to the shared fields below.
     */
    public static StickerSet parseStickerSet(JSONObject json) throws JSONException {
        StickerSet set = null;

        String type = json.getString("type");

        switch (type) {
            case "vk":{
                set = new StickerSetVk();
                JSONObject vk_item = json.getJSONObject("vk");
                String range = vk_item.getString("range");

                // The range text is expanded by Utils.parseIntRanges, and the resulting ids are
                // stored as one comma-separated string.
                String strIds = TextUtils.join(",", Utils.parseIntRanges(range));
                ((StickerSetVk) set).fileIds = strIds;
                break;
            }
            case "archive":
                set = new StickerSetArchive();
                ((StickerSetArchive) set).thumbs_url = json.getJSONObject("archive").getString("thumbs");
                ((StickerSetArchive) set).files_url = json.getJSONObject("archive").getString("link");

                JSONObject archiveObj = json.getJSONObject("archive");

                JSONObject embeddedObj = archiveObj.optJSONObject("mirror");

                if(embeddedObj != null) {
                    ((StickerSetArchive) set).files_2 = embeddedObj.optString("link");
                    ((StickerSetArchive) set).thumbs_2 = embeddedObj.optString("thumbs");
                }

                if(archiveObj.has("t_ext"))
                    ((StickerSetArchive) set).thumb_ext = archiveObj.getString("t_ext");

                break;

            case "custom":
                set = new StickerSetCustom();
                ((StickerSetCustom) set).thumb_url = json.optString("thumb");
                ((StickerSetCustom) set).title = json.getString("title");

                ((StickerSetCustom) set).description = json.optString("desc", "");
                // The name gets the GRAF_cid_ prefix, which getCustomStickerSetByLink and
                // checkStickerSetModified strip again before building URLs.
                String name = json.getString("name");
                ((StickerSetCustom) set).set_id = "GRAF_cid_" + name;

                if(json.has("items")) {
                    JSONArray arr = getFirebaseArray(json.getString("items"));
                    ((StickerSetCustom) set).itemsStr = arr.toString();
                    ((StickerSetCustom) set).count = arr.length();
                }else{
                    JSONArray arr = new JSONArray();
                    ((StickerSetCustom) set).itemsStr = arr.toString();
                    ((StickerSetCustom) set).count = arr.length();
                }


                // The tags join the id, the title and the description words. For example, id
                // GRAF_cid_cats, title Cats and desc "fun pets" give "graf_cid_cats, cats, fun,
                // pets" after lowercasing.
                String tags = ((StickerSetCustom) set).set_id+", "+((StickerSetCustom) set).title+", "+((StickerSetCustom) set).description.replaceAll(" ", ", ");
                ((StickerSetCustom) set).tags = tags.trim().toLowerCase();

                // An empty description leaves "..., cats, ", which trim turns into a trailing
                // comma; this step removes it.
                if(((StickerSetCustom) set).tags.endsWith(",")) {
                    String str = ((StickerSetCustom) set).tags;
                    ((StickerSetCustom) set).tags = str.substring(0, str.length() - 1);
                }

                ((StickerSetCustom) set).category = "custom";
                ((StickerSetCustom) set).index = -json.getInt("index");

                JSONObject updJson = json.optJSONObject("updated");
                if(updJson != null){
                    set.modified_files_ts = updJson.optLong("files", 0);
                    set.modified_info_ts = updJson.optLong("info", 0);
                }

                set.canShare = json.optBoolean("canShare", true);
                return set;
        }

        // An unknown type leaves set null and fails here
        set.title = json.getString("title");
        set.titleEn = json.optString("title_en", null);
        set.description = json.optString("description", null);
        set.descriptionEn = json.optString("description_en", null);
        set.thumb_url = json.getString("thumb");
        set.set_id = json.getString("id");
        set.count = json.getInt("count");
        set.tags = json.getString("tags");
        set.category = json.getString("category");
        set.index = json.getInt("index");

        JSONObject updJson = json.optJSONObject("updated");
        if(updJson != null){
            set.modified_files_ts = updJson.optLong("files", 0);
            set.modified_info_ts = updJson.optLong("info", 0);
        }

        set.canShare = json.optBoolean("canShare", true);

        return set;
    }

    /**
     * Null slots are skipped. Missing fields become empty strings through optString, so any
     * non-null object yields a Category.
     */
    public static ArrayList<Category> parseCategories(JSONArray catArray) throws JSONException {
        ArrayList<Category> results = new ArrayList<>();

        for (int i = 0; i < catArray.length(); i++) {
            if(catArray.isNull(i))
                continue;

            JSONObject json = catArray.getJSONObject(i);

            Category cat = new Category();
            cat.mName = json.optString("name");
            cat.mTitleRu = json.optString("title_ru");
            cat.mTitle = json.optString("title_en");
            cat.iconSrc = json.optString("icon");

            results.add(cat);
        }

       return results;
    }

    /**
     * Turns a JSON object keyed by ids into an array of its values, sorted by key. Text that is
     * not an object, such as a JSON array, is parsed as an array instead.
     */
    static JSONArray getFirebaseArray(String source) throws JSONException {
        try {
            JSONObject jobj = new JSONObject(source);
            // The TreeMap sorts the keys as strings, not numbers. For example, {"3":a,"1":b} gives
            // [b,a], while "10" sorts before "9".
            SortedMap<String, Object> mapObj = new TreeMap<>();

            Iterator iter = jobj.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next().toString();
                    mapObj.put(key, jobj.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            List<Object> objects = new LinkedList<>(mapObj.values());
            JSONArray array = new JSONArray();
            for (Object entry : objects) {
                array.put(entry);
            }

            return array;
        } catch (Exception e) {

            // A body such as "null", which is neither an object nor an array, makes this parse
            // throw JSONException to the caller.
            return new JSONArray(source);
        }

    }

    /**
     * Fetches one set by its server index and optionally saves it. Only IO and JSON errors are
     * caught and turned into null; other exceptions reach the caller.
     */
    public StickerSet getStickerSetByIndex(int index, boolean save){
        String url = getStickersHost() + "/stickers/" + index + ".json";
        try{
            String resp = NetUtilsApp.getRequest(url);
            JSONObject json = new JSONObject(resp);
            StickerSet set = parseStickerSet(json);

            if(save)
                DBHelper.getInstance().saveStickerSet(set);

            return set;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Loads a custom set from the custom host by its id with the GRAF_cid_ prefix removed. Returns
     * null when no host is configured, the server marks the set deleted, or any step fails.
     */
    public StickerSetCustom getCustomStickerSetByLink(String link, boolean save){
        String set_id = link.replaceFirst("GRAF_cid_", "");

        String host = getCustomSetsHost();
        if(TextUtils.isEmpty(host))
            return null;

        String url = String.format(host + "/stickers/%s.json", set_id);
        try{
            String resp = NetUtilsApp.getRequest(url);
            JSONObject json = new JSONObject(resp);

            if(json.has("deleted") && json.getBoolean("deleted")){ // Complete delete if set marked as deleted
                DBHelper.getInstance().deleteSet(set_id);
                return null;
            }

            StickerSet set = parseStickerSet(json);

            StickerSet localSet = DBHelper.getInstance().getStickerSetById(link);

            // The loaded-stickers flag is carried over only when the files timestamp is unchanged,
            // so changed files are downloaded again.
            if(localSet !=null && localSet.isStickersLoaded
                    && localSet.modified_files_ts == set.modified_files_ts){ // Check files modified
                set.isStickersLoaded = true;
            }

            // Stamping the check time here restarts the check_modified_freq interval that
            // checkStickerSetModified uses for custom sets.
            set.modified_check_ts = System.currentTimeMillis();

            if(save)
                DBHelper.getInstance().insertOrUpdateStickerSet(set);

            return (StickerSetCustom) set;

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.log(e);
        }



        return null;

    }

    /**
     * Compares the server's updated timestamps with the local ones and, on a change, fetches,
     * stores and returns the new set. Returns null when nothing is due, nothing changed, or the
     * fetch failed.
     */
    public StickerSet checkStickerSetModified(StickerSet item, boolean force){
        // Without force, a non-custom set is checked only when its check date is exactly 1, the
        // marker that getUpdates writes for sets listed in the update history.
        if(!force && item.getType() != StickerSet.Types.Custom && item.modified_check_ts != 1)
            return null;

        // Without force, custom sets are throttled by hours since their last check. For example, a
        // check 10 hours ago with the default 48 returns null.
        if(item.getType() == StickerSet.Types.Custom) {
            int freqHours = Sets.getInteger("check_modified_freq", 48);
            long ts = item.modified_check_ts;
            int hoursAgo = (int) ((System.currentTimeMillis() - ts) / 1000 / 60 / 60);
            if (hoursAgo < freqHours && !force) {
                return null;
            }
        }

        String url;
        if(item.getType() == StickerSet.Types.Custom){
            String set_id = item.set_id.replaceFirst("GRAF_cid_", "");
            String host = Sets.getString("custom_host_2", "");

            if(TextUtils.isEmpty(host))
                host = getCustomSetsHost();

            if(TextUtils.isEmpty(host))
                return null;

             url = String.format(host + "/stickers/%s/updated.json", set_id);
        }else{
            url = String.format(getStickersHost()+"/stickers/%d/updated.json", item.index);
        }

        boolean downloadSuccess = false;

        try{
            String ts = NetUtilsApp.getRequest(url);

            // The text "null" means the server has no updated record; this falls through and only
            // the check date is refreshed.
            if(!ts.equals("null")) {

                JSONObject updatedTs = new JSONObject(ts);

                long tsInfo = updatedTs.optLong("info");
                long tsFiles = updatedTs.optLong("files");

                // A server timestamp of 0 or missing never counts as a change.
                boolean infoModified = tsInfo !=0 && tsInfo != item.modified_info_ts;
                boolean filesModified = tsFiles !=0 && tsFiles != item.modified_files_ts;

                if(infoModified || filesModified){
                    StickerSet updatedSet = null;

                    if(item.getType() == StickerSet.Types.Custom)
                        updatedSet = getCustomStickerSetByLink(item.set_id, false);
                    else
                        updatedSet = getStickerSetByIndex(item.index, false);

                    if(updatedSet != null) {

                        DBHelper.getInstance().updateStickerSet(updatedSet);
                        downloadSuccess = true;

                        // The zeroing happens after the database write, so the returned set shows
                        // which part changed: a zero timestamp means that part is unchanged.
                        // Changed files also clear the downloaded flag, so the files are fetched
                        // again.
                        if(!infoModified) updatedSet.modified_info_ts = 0;

                        if(!filesModified) updatedSet.modified_files_ts = 0;
                        else DBHelper.getInstance().setDownloaded(updatedSet.set_id, false);

                        return updatedSet;
                    }
                }
            }

        }catch (Exception e){
           e.printStackTrace();
        }

        // On failure or without changes only the check date is updated
        if(!downloadSuccess){
            DBHelper.getInstance().updateStickerSetModifiedCheckDate(item.set_id);
            item.modified_check_ts = System.currentTimeMillis();
        }

        return null;
    }


    public static void initConfig(){
    }

    public int getStickerSetIndexByVKSetId(int vkSetId){
        return -1;
    }


    /**
     * Returns the alert message settings to show, or null. The server is queried at most every 720
     * minutes, and in between the stored copy is used. The initial 1.2 second sleep and the
     * readConfig() call delay the result.
     */
    public Sets getAlertMsg() {
        Utils.sleep(1200);

        readConfig();

        Sets msgSets =  CommonUtils.getAlertMsgParam();

        long ts = msgSets.readLong("ts_alertmsg_checking", 0);

        int diff = (int) ((System.currentTimeMillis() - ts) / 1000 / 60);

        // Between server checks, the stored message is returned only while it is enabled and
        // younger than life_time_min (default 180), counted from the last check. For example, a
        // check 200 minutes ago with a lifetime of 180 gives null.
        if (diff < 720) { //Пока не пройдет определнное кол-во time
            if(!msgSets.readBool("enabled", false))
                return null;

            int lifeTimeMin = msgSets.readInt("life_time_min", 180);

            if(diff > lifeTimeMin)
                return null;

            return msgSets;
        }

        String url = getStickersHost()+"/new_alert_msg/v3/v.json";
        try {
            String alert_msg_v = NetUtilsApp.getRequest(url);
            // A "null" version still records the check time, so the server is not asked again for
            // 720 minutes.
            if(alert_msg_v.equals("null")) {
                msgSets.setParam("ts_alertmsg_checking", System.currentTimeMillis());

                return null;
            }
            int v = Integer.parseInt(alert_msg_v);

            int cur_v = msgSets.readInt("alert_msg_v", 0);

            // Only a changed version triggers the full download. The version and check time are
            // stored before the ignore_for list is read, so an ignored message is not fetched
            // again until the version changes.
            if (v != cur_v) {
                String resp = NetUtilsApp.getRequest(getStickersHost() + "/new_alert_msg/v3.json");
                JSONObject json = new JSONObject(resp);
                boolean enabled = json.getBoolean("enabled") || DEBUG;

                msgSets.setParam("alert_msg_v", v);
                msgSets.setParam("ts_alertmsg_checking", System.currentTimeMillis());

                // A version code of 81 in ignore_for disables the message and returns null before
                // the enabled flag is stored.
                JSONArray arr = json.getJSONArray("ignore_for");
                for (int i = 0; i < arr.length(); i++) {
                    int versionCode = arr.getInt(i);

                    if(versionCode == 81) {
                        msgSets.setParam("is_enabled", false);
                        return null;
                    }
                }


                msgSets.setParam("enabled", enabled);

                if (!enabled) return null;

                msgSets.setParam("is_enabled", enabled);
                msgSets.setParam("title", json.optString("title"));
                msgSets.setParam("ico", json.optString("ico"));
                msgSets.setParam("msg", json.optString("msg"));
                msgSets.setParam("btn_text", json.optString("btn_text"));
                msgSets.setParam("btn_action", json.optString("btn_action"));
                msgSets.setParam("is_alert", json.optBoolean("is_alert"));
                msgSets.setParam("image", json.optString("image", ""));
                msgSets.setParam("life_time_min", json.optInt("life_time_min", 180));
                msgSets.setParam("sub_title", json.optString("sub_title", ""));
                msgSets.setParam("can_close", json.optBoolean("can_close", false));

                return msgSets;
            } else {
                // With an unchanged version, only the check time moves; the stored enabled flag
                // decides the result.
                boolean enabled = msgSets.readBool("enabled", false);
                msgSets.setParam("ts_alertmsg_checking", System.currentTimeMillis());

                return enabled ? msgSets : null;
            }


        } catch (Exception e) {
            MyLog.log(e);
        }

        return null;

    }


    /**
     * With null data, all four share options are removed. Otherwise the Russian or English
     * variants are chosen by CommonUtils.isRuLang() and written through setOptionNoEmpty.
     */
    private static void parseShareText(JSONObject data){
        try {
            if(data == null){
                DBHelper.getInstance().removeOption("shareText");
                DBHelper.getInstance().removeOption("shareStickerText");
                DBHelper.getInstance().removeOption("share_img_id");
                DBHelper.getInstance().removeOption("share_pm");

            }else{
                String shareText        = data.optString(CommonUtils.isRuLang() ? "ru" : "en");
                String shareStickerText = data.optString(CommonUtils.isRuLang() ? "set_ru" : "set_en");
                String msgPm            = data.optString(CommonUtils.isRuLang() ? "pm_ru" : "pm_en");
                String shareImgId   = data.optString("share_img_id");

                DBHelper.getInstance().setOptionNoEmpty("shareText", shareText);
                DBHelper.getInstance().setOptionNoEmpty("shareStickerText", shareStickerText);
                DBHelper.getInstance().setOptionNoEmpty("share_img_id", shareImgId);

                DBHelper.getInstance().setOptionNoEmpty("share_pm", msgPm);
            }

        } catch (Exception e) {
            MyLog.log(e);
        }

    }


    /**
     * Reads the server's update id and, when it is ahead of the local one, marks each set in the
     * newer history entries with a check date of 1, so checkStickerSetModified will recheck them.
     * With onlyUpdateIdVersion true, it only records the server id.
     */
    private void getUpdates(boolean onlyUpdateIdVersion){

        // Check cache expire
        boolean isExpired = Utils.cacheExpired("cache_time_updates", Sets.getInteger("cachetime_modified_updates", 1440));

        // When the cache has not expired, the method returns after logging, except in DEBUG, where
        // it still runs.
        if(!isExpired){
            MyLog.log("Cache actual. Skip check updates");
            if(!DEBUG) return;
        }


       String host = Sets.getString("host_updates", "https://stickers-data.example/vkstickers");
       String link = host+"/updates/update_id.json";

        try {
           String httpRes = NetUtilsApp.getRequest(link);
           int id = Integer.parseInt(httpRes);

            if(onlyUpdateIdVersion) {
                DBHelper.getInstance().setOption("last_db_update_id", ""+id);
                return;
            }

            int currentId = Integer.parseInt(DBHelper.getInstance().getOption("last_db_update_id", "-1"));

            if(id > currentId){ // new ID from server
                int nextId = currentId+1;

                // History is requested from the entry after the stored id. For example, stored 10
                // and server 14 request entries starting at id 11, with limitToLast capping the
                // answer at 100 entries.
                link = host+"/updates/history.json?orderBy=\"id\"&startAt="+nextId+"&limitToLast=100";

                httpRes = NetUtilsApp.getRequest(link);

                JSONArray arr = getFirebaseArray(httpRes);

                int newLastUpdateId = -1;

                for(int i = 0; i < arr.length(); i++){
                    if (arr.isNull(i)) continue;

                    JSONObject entry = arr.getJSONObject(i);
                    String setId = entry.getString("set_id");

                    int entId = entry.getInt("id");

                    if(entId > newLastUpdateId) newLastUpdateId = entId;

                    // 1 is the marker value that checkStickerSetModified accepts for non-custom
                    // sets when not forced.
                    DBHelper.getInstance().setStickerSetModifiedCheckDate(setId, 1L);
                }

                // The stored value becomes the server's update id, and only when at least one
                // history entry was read.
                if(newLastUpdateId > -1)
                    DBHelper.getInstance().setOption("last_db_update_id", ""+id);

            }

        } catch (Exception e) {
            MyLog.log(e);
        }

    }

}
