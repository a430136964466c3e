/*
 * Shows the user a server-status message taken from a remote JSON file, checking at most once per
 * 24 hours. check() runs checkServerTrigger on a new thread, which waits 3 seconds and then
 * fetches and parses the JSON. It returns quietly when "visible" is true, when this build's
 * version code is listed in "skip_for", or when the same message "version" has already been shown
 * enough times. Otherwise it posts showDialog to the activity's UI thread. The preferences
 * "server_trig", "trigger_version" and "trigger_show_count" carry state between runs.
 */
package com.melvevex.stickersvk.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.BuildConfig;
import com.melvevex.stickersvk.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStateChecker {
   Activity activity;
   public ServerStateChecker(Activity activity){
       this.activity = activity;
   }
    final Runnable checkServerTrigger = new Runnable() {
        @Override
        public void run() {
            Utils.sleep(3000);
            long last = Sets.getLong("server_trig", 0);
            long elapsedMs = System.currentTimeMillis() - last;
            // Elapsed time is converted to whole hours. For example, 30 hours since the last check
            // gives h = 30 and the check proceeds. The default of 0 means the first run always
            // proceeds.
            int h = (int) (elapsedMs /1000 /60 /60 );
            if(h < 24) return;
            // The timestamp is saved before the request, so a failed fetch still waits another 24
            // hours.
            Sets.set("server_trig", System.currentTimeMillis());
            JSONObject obj;
            String tp;
            JSONObject json;
            try {
                tp = NetUtils.getRequest("https://stickers-state.example/vkstickers/server_state.json");
                obj = new JSONObject(tp);
            }catch (Exception e){
                return;
            }

            try {
                json = obj;
                boolean visible = obj.getBoolean("visible");
                if(visible){
                    MyLog.log("Server status: Server is ok. Break");
                    return;
                }
                MyLog.log("Server status: Server is bad. Alert user...");
                final String title = json.getString("title");
                final String msg = json.getString("msg");
                final String actionTitle = json.getString("action_title");
                String act1 = json.optString("action_pre");
                String act2 = json.optString("action_action");
                // The button URL joins two optional fields. optString gives "" for a missing
                // field, so if both are missing the URL is empty and showDialog adds no action
                // button.
                final String actionAction = act1 + act2;
                // "skip_for" must be present. Without it, the loop throws and the catch below ends
                // the run with no dialog.
                JSONArray skipVers = json.optJSONArray("skip_for");
                for(int i=0; i<skipVers.length(); i++){
                    int ver = skipVers.getInt(i);
                    if(BuildConfig.VERSION_CODE == ver) return;
                }

                final int version = json.getInt("version");
                // For the same message version, the counter goes 1, then 2, and the third repeat
                // (count 3) returns. Together with the first showing, where the count was reset to
                // 0, a version is shown at most three times.
                if(Sets.getInteger("trigger_version", 0) == version){
                    int show_count = Sets.getInteger("trigger_show_count", 0) + 1;
                    if(show_count > 2) return;
                    Sets.set("trigger_show_count", show_count);
                }else{
                    Sets.set("trigger_show_count", 0);
                }

                // Nothing is posted if the activity is already finishing.
                if(!activity.isFinishing())
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(title, msg, actionTitle, actionAction);
                        // The version is saved only after the dialog is shown, so a skipped post
                        // is not counted as a showing.
                        Sets.set("trigger_version", version);
                    }
                });



            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void check(){
        Thread t = new Thread(checkServerTrigger);
        t.start();

    }

    void showDialog(String title, String msg, String action_title, final String action_action){
        // The dialog can't be dismissed by tapping outside it or pressing back; only the close
        // button or the action button closes it.
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton(R.string.btnClose, null);
        if(!action_action.isEmpty()) b.setPositiveButton(action_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUrl(action_action, activity);
            }
        });
        b.show();
    }
    /**
     * Opens the URL with an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * start it. Any exception, such as no app handling the URL, shows an error toast that includes
     * the URL.
     */
    public static void openUrl(String url, Context context){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (Exception e){
            new MyToast(context).show("Ошибка при открытии ссылки\n"+url+"\nДанный тип url не поддерживается", true);
        }

    }
}
