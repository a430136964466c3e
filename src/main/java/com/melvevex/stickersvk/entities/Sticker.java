/*
 * A sticker record that places an image within a numbered or a custom set.
 */
package com.melvevex.stickersvk.entities;

public class Sticker {
    public static final String PREFIX_STICKER = "GRAF_id_";
    public static final String PREFIX_CUSTOM = "GRAF_cid_";

    public int set_index;
    public String set_id;
    public String image_url;
    public String thumb_file;
    public int order;
    public String filename;
    public int custom_id=-1;

    /**
     * A negative set_index marks a custom sticker: set_id 'ab' with custom_id 4 gives 'ab_4'.
     * Otherwise set_index 12 gives 'GRAF_id_12'.
     */
    public String getTitleForDoc() {
        if (set_index < 0)
            return set_id+"_"+ custom_id;
        else
            return PREFIX_STICKER + set_index;
    }
}
