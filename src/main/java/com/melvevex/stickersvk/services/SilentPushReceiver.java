/*
 * Handles a silent push whose string extra ".extra.payload" is a plain command or a JSON object.
 * parsePayload checks for the plain command reset_pinned_msg first. Otherwise it dispatches on the
 * JSON "action" and then handles the optional del_param and del_db_param keys. The payload is
 * processed the same way from a broadcast or from any intent passed to handlePayload.
 */
package com.melvevex.stickersvk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.db.DBHelper;

import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Здесь обрабатывается Silent Push
 */
public class SilentPushReceiver extends BroadcastReceiver {

    /**
     * Null and empty payloads are ignored here just as in onReceive.
     */
    public static void handlePayload(Intent intent){
        String payload = intent.getStringExtra(".extra.payload");
        if( payload!=null && !payload.isEmpty() ) {
            parsePayload(payload);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra(".extra.payload");
        if( payload!=null && !payload.isEmpty() ) {
            parsePayload(payload);
        }
    }

    public static void parsePayload(String payload){
        MyLog.log("push payload: " + payload);
        // This plain-string command is not JSON, so it must be checked before parsing; it resets
        // the alert message check timestamp to 0.
        if( payload.equals("reset_pinned_msg") ){
            CommonUtils.getAlertMsgParam().setParam("ts_alertmsg_checking", 0L);
            return;
        }

        // Any JSON error, such as a malformed payload or a missing params or set_id, stops
        // processing at that point. Changes already applied stay, and the exception is sent as a
        // silent report.
        try {
            JSONObject json = new JSONObject(payload);
            // A missing action becomes "", so no branch matches but the deletion keys below still
            // apply; for example, {"del_param":"x"} only removes setting x.
            String action = json.optString("action", "");
            if( action.equals("update_params") ){
                JSONObject jsonParams = json.getJSONObject("params");
                // Every key in params is stored as a setting, with its value passed as JSONObject
                // parsed it (number, string, boolean or nested object).
                for (Iterator<String> iterator = jsonParams.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object value = jsonParams.opt(key);
                    Sets.set(key, value);
                    MyLog.log("push value for: " + key + " " + value);
                }
            } else if( action.equals("update_set") ){
                String setId = json.getString("set_id");
                DBHelper.getInstance().setStickerSetModifiedCheckDate(setId, 1L);
            } else if( action.equals("del_set") ){
                String setId = json.getString("set_id");
                DBHelper.getInstance().deleteSet(setId);
            } else if( action.equals("reset_alert_msg") ){
                CommonUtils.resetAlertMsg();
            }

            //Удалим настройку, если была такая команда
            if( json.has("del_param") ) {
                String param = json.getString("del_param");
                Sets.removeSetting(param);
            }

            //Удалим параметр из базы, если такая команда была
            if( json.has("del_db_param") ){
                String param = json.getString("del_db_param");
                DBHelper.getInstance().removeOption(param);
            }
        } catch (Exception e) {
            // The payload is attached as custom data before the report so it is sent along with
            // the exception.
            ACRA.getErrorReporter().putCustomData("pushpayloaderror", payload);
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }
}
