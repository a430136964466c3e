/*
 * Keeps three avatar URLs by size, an empty string meaning absent, and picks one by preferred
 * size.
 */
package com.melvevex.stickersvk.entities;

public class Avatar {
    public String photo_50 = "";
    public String photo_100 = "";
    public String photo_200 = "";

    public boolean isEmpty(){
        return photo_50.isEmpty() && photo_100.isEmpty() && photo_200.isEmpty();
    }
    /**
     * Tries the largest first: 200, then 100, then 50. The result is empty only when isEmpty is
     * true.
     */
    public String getAvatar() {
        if (!photo_200.isEmpty())
            return photo_200;
        else if (!photo_100.isEmpty())
            return photo_100;

        return photo_50;
    }

    /**
     * Tries the smallest first, in the reverse order.
     */
    public String getAvatarSmall() {

        if (!photo_50.isEmpty())
            return photo_50;
        else if (!photo_100.isEmpty())
            return photo_100;

        return photo_200;
    }

}
