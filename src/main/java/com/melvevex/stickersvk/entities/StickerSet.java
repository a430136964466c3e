/*
 * Holds the fields shared by every kind of sticker set and chooses the text to show. When
 * CommonUtils.isRuLang() is false and an English variant is set, the English title or description
 * is returned; otherwise the default one is used. Subclasses report their kind through getType.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.stickersvk.CommonUtils;

import java.util.ArrayList;

public abstract class StickerSet {
    public enum Types {
        Archive, Custom, VK
    }

    public String set_id = null, title = "Sticker title", category, description = null, descriptionEn = null, tags;
    public String thumb_url = "";
    public int index, count = 0, position, top_install_count = 0;
    public boolean isFavourite=false, isPinned=false;
    public boolean canShare = true;
    public long modified_files_ts = 0, modified_info_ts=0, modified_check_ts=0;


    public ArrayList<Sticker> thumbs=new ArrayList<>();


    public boolean isStickersLoaded = false, isThumbsLoaded = false;

    public abstract Types getType();

    public String getTitle(){
        if(!CommonUtils.isRuLang() && titleEn!=null){
            return titleEn;
        }
        return title;
    }
    public String getDescription(){
        if(!CommonUtils.isRuLang() && descriptionEn!=null){
            return descriptionEn;
        }
        // A null description becomes an empty string, but getTitle returns title as it is, which
        // may be null.
        return description==null ? "" : description;
    }

    public String titleEn;
}
