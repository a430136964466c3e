/*
 * Sticker set with no fields of its own that also reports the Custom type.
 */
package com.melvevex.stickersvk.entities;

public class StickerSetTg extends StickerSet {

    @Override
    public Types getType() {
        return Types.Custom;
    }
}
