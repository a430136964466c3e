/*
 * Opens app pages in the Huawei AppGallery through its appmarket scheme, falling back to a web
 * page when the store link cannot be opened.
 */
package com.melvevex.stickersvk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.R;

public class Huawei {
    public static void openStore(Context context) {
        if (!openAppInAppGallery(context, context.getPackageName()))
            Utils.openUrl("https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID", context);
    }

    public static boolean openAppInAppGallery(Context context, String id){
        try{
            String url = "appmarket://details?id=" + id;
            // The new-task flag lets a non-activity context start this; any exception, such as no
            // app handling the scheme, yields false.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Decided by the install_source string resource.
     */
    public static boolean isHuaweiRelease() {
        return App.getContext().getString(R.string.install_source).equals("huawei");
    }

    public static void tryOpenLinkInStore(Context context, String link){
        boolean open = false;
        try{
            // The store id comes from the link's id query parameter.
            String id = Uri.parse(link).getQueryParameter("id");
            open = openAppInAppGallery(context, id);
        }catch (Exception e){
            MyLog.log(e);
        }
        if(!open)
            Utils.openUrl(link, context);
    }

}
