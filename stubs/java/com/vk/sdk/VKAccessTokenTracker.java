// Stand-in for the social network's Android SDK (com.vk.sdk): observer of current token changes.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public abstract class VKAccessTokenTracker {
    private static final List<VKAccessTokenTracker> sTracking = new ArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!sTracking.contains(this)) sTracking.add(this);
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        for (VKAccessTokenTracker t : new ArrayList<>(sTracking))
            t.onVKAccessTokenChanged(oldToken, newToken);
    }
}
