// Stand-in for the social network's Android SDK (com.vk.sdk): the SDK's sign-in screen is not rebuilt;
// this screen closes at once with RESULT_CANCELED, which VKSdk.onActivityResult reports as a cancel.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

public class VKServiceActivity extends Activity {
    /** Told the id of the app chosen for sign-in; there is no app choice here, so it is never called. */
    public static VKCallback<String> onAppSelectCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
