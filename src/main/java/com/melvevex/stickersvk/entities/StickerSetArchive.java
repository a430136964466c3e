/*
 * Sticker set of Archive type, with URLs for its files and thumbnails and a thumbnail extension
 * that defaults to jpg.
 */
package com.melvevex.stickersvk.entities;

public class StickerSetArchive extends StickerSet {
    public String files_url, thumbs_url;
    public String thumb_ext = "jpg";
    public String files_2, thumbs_2;

    @Override
    public Types getType() {
        return Types.Archive;
    }
}
