/*
 * Sticker set of VK type whose file ids arrive as one comma-separated string and are parsed once
 * into an Integer array.
 */
package com.melvevex.stickersvk.entities;

public class StickerSetVk extends StickerSet {
    public String fileIds = null;
    public Integer[] fileIdsList = null;

    @Override
    public Types getType() {
        return Types.VK;
    }

    /**
     * Parses only while fileIdsList is null, so later calls reuse the array; for example, "5,12"
     * gives {5, 12}. A null fileIds throws NullPointerException, and an empty or non-numeric entry
     * such as in "1,,2" throws NumberFormatException.
     */
    public void parseFileList() {
        if (fileIdsList == null) {
            String[] fnames = fileIds.split(",");
            fileIdsList = new Integer[fnames.length];
            for (int i = 0; i < fnames.length; i++)
                fileIdsList[i] = Integer.valueOf(fnames[i]);
        }
    }
}
