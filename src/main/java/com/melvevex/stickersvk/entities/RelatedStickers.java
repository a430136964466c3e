/*
 * A list of sticker sets with a total count; the list starts null.
 */
package com.melvevex.stickersvk.entities;

import java.util.ArrayList;

public class RelatedStickers {
    public ArrayList<StickerSet> list;
    public int totalCount = 0;
}
