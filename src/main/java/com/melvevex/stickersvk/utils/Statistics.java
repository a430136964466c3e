/*
 * Records sticker set install and remove events in a local database queue under an MD5 of the VK
 * user id, then uploads them in batches to the stat endpoint of host_api. Recording is gated by
 * one settings flag for app sets and another for custom sets. Each recorded event starts a thread
 * that tries to flush the queue. A flush deletes rows only when the server answers ok and keeps
 * going while more batches remain.
 */
package com.melvevex.stickersvk.utils;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.vk.VkApi;

import java.net.UnknownHostException;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
    public static void stickerSetInstalled(String set_id){
        if(Sets.getBoolean("stats_enabled", false))
            sendStat("install_app_set", "set_id=" + set_id);
    }

    public static void stickerSetRemoved(String set_id){
        if(Sets.getBoolean("stats_enabled", false))
            sendStat("remove_app_set", "set_id=" + set_id);
    }

    public static void customStickerSetInstalled(String set_id){
        if(Sets.getBoolean("stats_enabled_custom", false))
            sendStat("install_set", "set_id=" + set_id);
    }

    public static void customStickerSetRemoved(String set_id){
        if(Sets.getBoolean("stats_enabled_custom", false))
            sendStat("remove_set", "set_id=" + set_id);
    }


    /**
     * Nothing is stored when no VK user id is available.
     */
    private static void sendStat(String type, String data){
        String vk_uid = VkApi.getUserId();
        if(vk_uid.isEmpty()) return;

        vk_uid = Utils.getStringMD5(vk_uid);
        DBHelper.getInstance().putStat(vk_uid, type, data );
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                    // The lock makes flushes started from recorded events run one at a time;
                    // uploadStat calls sendStat without it.
                    synchronized (Statistics.class) {
                        sendStat();
                    }
                } catch (Exception e) {
                    MyLog.log(e);
                }
            }
        };
        t.start();
    }

    /**
     * Returns without sending unless Utils.cacheExpired reports the stats_cache_ts window, sized
     * by stats_cache_time (default 10), as passed, or when host_api is empty.
     */
    public static void sendStat() throws Exception {
        // Определяем нужно ли отправлять в сети
        if( !Utils.cacheExpired("stats_cache_ts", Sets.getInteger("stats_cache_time", 10)) )
            return;

        String server = Sets.getString("host_api", "");
        if(server.isEmpty())
            return;

        String url = server + "stat";

        do {
            StaticStorage.Storage storage = DBHelper.getInstance().getStats();
            // Null means there is nothing queued to send.
            if (storage == null)
                return;

            String items = (String) storage.release("items");
            NetUtilsApp utils = new NetUtilsApp();
            // Sends the batch as stat_data with the protocol field v set to 81.
            String response = utils.post(url, "stat_data", items, "v", "81");

            JSONObject obj = null;
            try {
                obj = new JSONObject(response);
            } catch (JSONException e) {
                // A response that is not JSON ends the flush, so the batch stays in the database
                // for a later attempt.
                if (utils.hasError())
                    Analytics.sendError("sendStat Error", utils.mLastError);
                else if (!response.isEmpty()) { // Обработана ошибка в hasError()
                    ACRA.getErrorReporter().putCustomData("json", response);
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                MyLog.log(e);
                return;
            }

            // Sent rows are removed only on an ok response; any other answer stops the flush and
            // keeps them.
            if (obj.optBoolean("ok")) {
                String ids = (String) storage.release("ids");
                DBHelper.getInstance().removeStatIds(ids);
            } else {
                return;
            }

            // Another batch is fetched only while the storage reports hasNext.
            if (! (boolean) storage.release("hasNext"))
                break;

        } while (true);
    }

    public static void uploadStat(){
        Thread t = new Thread(){
            @Override
            public void run() {
                try {
                    sendStat();
                } catch (Exception e) {
                    MyLog.log(e);
                    // Failures are reported only when a network exists and the error is not an
                    // unknown host, so offline and DNS failures are just logged.
                    if(Utils.isNetworkExists(App.getContext()) && !(e instanceof UnknownHostException))
                        ACRA.getErrorReporter().handleSilentException(e);
                }
            }
        };
        t.start();
    }
}
