// Stand-in for the social network's Android SDK (com.vk.sdk): the access token of a sign-in, kept in
// memory only.
package com.vk.sdk;

public class VKAccessToken {
    private static VKAccessToken sCurrent;

    public final String accessToken;
    public final String userId;
    public final String email;
    /** Lifetime in seconds, 0 for a token that does not expire. */
    public final int expiresIn;
    public final long created = System.currentTimeMillis();

    public VKAccessToken(String accessToken, String userId, String email, int expiresIn) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
        this.expiresIn = expiresIn;
    }

    public static VKAccessToken currentToken() {
        return sCurrent;
    }

    /** Makes token the current one (null clears it) and tells the started trackers. */
    static void replace(VKAccessToken token) {
        VKAccessToken old = sCurrent;
        sCurrent = token;
        VKAccessTokenTracker.notifyChanged(old, token);
    }
}
