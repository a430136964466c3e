// Stand-in for the social network's Android SDK (com.vk.sdk.dialogs): the share dialog is not rebuilt,
// only its listener interface, which the app implements.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKShareDialogBuilder {
    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }
}
