/*
 * Plain data for a promo entry; isAd defaults to false.
 */
package com.melvevex.stickersvk.entities;

public class Promo {
    public String text, title;
    public String icon, url;
    public boolean isAd = false;
}
