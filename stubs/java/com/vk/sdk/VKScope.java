// Stand-in for the social network's Android SDK (com.vk.sdk): access scope names and their bit values.
package com.vk.sdk;

import java.util.ArrayList;

public class VKScope {
    private static final String[] NAMES = {"notify", "friends", "photos", "audio", "video", "stories", "pages",
            "status", "notes", "messages", "wall", "ads", "offline", "docs", "groups", "notifications", "stats",
            "email", "market"};
    private static final int[] BITS = {1, 2, 4, 8, 16, 64, 128, 1024, 2048, 4096, 8192, 32768, 65536, 131072,
            262144, 524288, 1048576, 4194304, 134217728};

    /** Sums the standard bit values of the named scopes; unknown names count as 0. */
    public static int permissionsListToInteger(String... permissions) {
        int result = 0;
        for (String p : permissions)
            for (int i = 0; i < NAMES.length; i++)
                if (NAMES[i].equals(p))
                    result |= BITS[i];
        return result;
    }

    /** The names of the scopes whose bits are set in the mask. */
    public static ArrayList<String> parseVkPermissionsFromInteger(int permissions) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++)
            if ((permissions & BITS[i]) != 0)
                result.add(NAMES[i]);
        return result;
    }
}
