/*
 * Sticker set of Custom type whose items are kept in one string, which is null until set.
 */
package com.melvevex.stickersvk.entities;

public class StickerSetCustom extends StickerSet {
    public String itemsStr = null;


    @Override
    public Types getType() {
        return Types.Custom;
    }
}
