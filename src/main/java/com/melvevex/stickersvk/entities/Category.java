/*
 * Describes a category by key name, English and Russian titles, and an icon given either as a
 * resource id (-1 when unset) or as a source string.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.stickersvk.CommonUtils;

public class Category {
    public String mName;
    public String mTitle;
    public String mTitleRu;
    public int iconRES = -1;
    public String iconSrc = null;

    public Category() {
    }

    public Category(String name, String title, String title_ru, int iconRES) {
        this.mName = name;
        this.mTitle = title;
        this.mTitleRu = title_ru;
        this.iconRES = iconRES;
    }

    /**
     * Returns the Russian title when CommonUtils reports Russian, otherwise the English one.
     */
    public String getTitle() {
        return CommonUtils.isRuLang() ? mTitleRu : mTitle;
    }

}
