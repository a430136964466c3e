// Stand-in: ads in the app's screens; no ad service is connected, so no ad is ever shown or delivered.
// The activity-closing calls still close the activity.
package com.melvevex.stickersvk.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;

public class AdHelper {

    /** Name of the ad network in use; empty: none. */
    public static String type() {
        return "";
    }

    public static void showBanner(View container) {
        // GONE rather than INVISIBLE, so the banner slot takes no space in the layout.
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Would call back on the UI thread with a non-empty list of ads; there are none, so it never does. */
    public static void getNativeAds(Activity activity, Callback callback) {
    }

    public static boolean isNativeAd(Object item) {
        // No item is ever an ad, so list adapters never route a row to the native holder.
        return false;
    }

    /** An empty row of no height. */
    public static RecyclerView.ViewHolder createNativeViewHolder(ViewGroup parent) {
        // ViewHolder is abstract, hence the empty subclass. A Space draws nothing.
        return new RecyclerView.ViewHolder(new Space(parent.getContext())) {
        };
    }

    public static void bindNativeAdToHolderView(Object ad, RecyclerView.ViewHolder holder) {
    }

    public static void unregisterNativeViewForInteraction(RecyclerView.ViewHolder holder) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onCloseActivity(Activity activity) {
        // Screens close through this call, so it must keep finishing the activity.
        activity.finish();
    }

    /** Exit from the drawer: closes the activity and the rest of its task. */
    public static void onAppExit(Activity activity) {
        // This finishes this activity and the ones below it in the task that share its affinity.
        activity.finishAffinity();
    }

    public static void initializeVideo(Activity activity) {
    }

    public static void showAdVideo(Activity activity) {
    }

    public static void showInterstitial(Activity activity) {
    }
}
