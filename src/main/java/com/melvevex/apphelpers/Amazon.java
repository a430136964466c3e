package com.melvevex.apphelpers;

import android.app.Activity;

/** Amazon Appstore links for builds distributed there. */
public class Amazon {
    /** Opens the developer's app list in the Amazon Appstore app, or on the web without it. */
    public static void openOtherApps(Activity activity) {
        String query = "?showAll=1&p=" + activity.getPackageName();
        // A false result from openUrl falls back to the web store with the same query.
        if (!Utils.openUrl("amzn://apps/android" + query, activity))
            Utils.openUrl("https://www.amazon.com/gp/mas/dl/android" + query, activity);
    }
}
