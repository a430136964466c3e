/*
 * Extends NetUtils so requests carry a user agent shaped like the VK Android client's; the other
 * overrides pass straight through to the base class.
 */
package com.melvevex.stickersvk.utils;

import android.content.Context;
import android.os.Build;

import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;

import java.io.IOException;

public class NetUtilsApp extends NetUtils
{
    /**
     * Static, so it is built once and shared by every instance in the process.
     */
    private static String appUserAgent = "";

    @Override
    public synchronized String getUserAgent()
    {
        if(appUserAgent.isEmpty())
        {
            String model		= Build.MODEL;
            String release	= Build.VERSION.RELEASE;
            String sdk_int	= Build.VERSION.SDK_INT + "";
            String vk_version	= Sets.getString("vk_app_version", "6.15-6282");
            // For example, release 13, SDK 33, model X1 and the default version give
            // VKAndroidApp/6.15-6282 (Android 13; SDK 33; arm64-v8a; X1;).
            appUserAgent	= "VKAndroidApp/%version_code% (Android %release%; SDK %sdk_int%; arm64-v8a; %model%;)".replace("%release%", release).replace("%model%", model).replace("%sdk_int%", sdk_int).replace("%version_code%", vk_version);
        }

        return appUserAgent;
    }

    /**
     * Creates a fresh instance per request; the user agent still comes from the shared static
     * field.
     */
    public static String getRequest(String url) throws IOException {
        NetUtilsApp utils = new NetUtilsApp();
        return utils.get(url);
    }

    @Override
    public String get(String url) throws IOException {
        return super.get(url);
    }

    @Override
    public String post(String server, String data) {
        return super.post(server, data);
    }

    /**
     * Проверяет наличие соединения с инетом
     *
     * @param ctx
     * @return true - если подключен, false - не подключен
     */
    public static boolean isConnected(Context ctx) {
        return NetUtils.isConnected(ctx);
    }
}
