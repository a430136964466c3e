/*
 * Keeps one lazily loaded, in-memory list of categories read through DBHelper. The list is sorted
 * by title ignoring case, and icons marked with a "d-" prefix get their drawable ids resolved.
 * Later calls return the same list until setChanged drops it and tells MainActivity to refresh.
 */
package com.melvevex.stickersvk.api;

import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.MainActivity;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Categories {

    private ArrayList<Category> categories = null;

    public static Categories mInstance;
    public static Categories getInstance(){
        if (mInstance==null)
            mInstance = new Categories();

        return mInstance;
    }

    public ArrayList<Category> getCategories(){
        if(categories != null)
            return categories;

        // A null or empty result is returned as is, and a null result leaves the cache empty, so
        // the next call queries the database again.
        categories = DBHelper.getInstance().getCategories();
        if(categories != null && !categories.isEmpty()){

            //sorting by alphabet
            if(categories.size()>1)
                Collections.sort(categories, new CategoryAlphabetComporator());

            for (Category category : categories) {
                // For iconSrc "d-star" the prefix is cut to "star" and looked up as a drawable in
                // the app package. getIdentifier yields 0 when no such resource exists.
                if(category.iconSrc.startsWith("d-")){
                    String resStr = category.iconSrc.substring(2);
                    category.iconRES = App.getContext().getResources().getIdentifier(resStr, "drawable", "com.melvevex.stickersvk");
                }
            }

        }

        return categories;
    }

    public void setChanged(){
        categories = null;
        MainActivity.updateCategories();
    }

    private static class CategoryAlphabetComporator implements Comparator<Category> {

        @Override
        public int compare(Category o1, Category o2) {
            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }
    }

}
