/*
 * Declares a callback that is told when a sticker has been added.
 */
package com.melvevex.stickersvk.view;

public interface StickerKeyboardUpdate {

    interface OnUpdateAdded {
        void onStickerAdded();
    }
}
