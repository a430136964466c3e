/*
 * Receives the VK SDK share dialog's result for an image drawn by a ShareImagePrinter, reading
 * that printer's printedImagePath, sSet and mActivity fields directly. Completion and cancel both
 * delete the temporary file and recycle the bitmap, and completion also reports the share and
 * shows a success toast. An error only shows the code and message, leaving the file and bitmap
 * untouched.
 */
package com.melvevex.stickersvk.helpers;

import android.graphics.Bitmap;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.utils.Analytics;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;

class ShareImageVkListener implements VKShareDialogBuilder.VKShareDialogListener {
    final ShareImagePrinter printer;
    /**
     * Recycled in onVkShareComplete and onVkShareCancel, so it must not be drawn after either
     * callback.
     */
    final Bitmap bitmap;

    ShareImageVkListener(ShareImagePrinter printer, Bitmap bitmap) {
        this.printer = printer;
        this.bitmap = bitmap;
    }

    @Override
    public void onVkShareComplete(int postId) {
        new File(printer.printedImagePath).delete();
        Analytics.sendReport("Share", "StickerSet", printer.sSet.set_id);
        bitmap.recycle();
        MyToast.toast(printer.mActivity, R.string.repost_sticker_success);
    }

    @Override
    public void onVkShareCancel() {
        new File(printer.printedImagePath).delete();
        bitmap.recycle();
    }

    @Override
    public void onVkShareError(VKError error) {
        MyToast.toast(printer.mActivity, "Share error code " + error.errorCode + "\n" + error.errorMessage);
    }
}
