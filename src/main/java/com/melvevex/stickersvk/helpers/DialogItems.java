/*
 * Collects titles and numeric ids in two parallel lists and shows them as a list dialog; tapping
 * an entry reports that entry's id, not its position, through the Callback.
 */
package com.melvevex.stickersvk.helpers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

public class DialogItems {
    private Callback onItemSelected;
    /**
     * items and item_ids stay index-aligned because every add method appends to both.
     */
    private ArrayList<String> items = new ArrayList<>(2);
    private ArrayList<Integer> item_ids = new ArrayList<>(2);
    private String title;

    Context mContext;
    public DialogItems(Context context){
        this.mContext = context;
    }

    /**
     * The string resource id doubles as the item id.
     */
    public DialogItems addItem(int resStrId){
        items.add(mContext.getString(resStrId));
        item_ids.add(resStrId);
        return this;
    }

    public DialogItems addItem(int resStrId, int id){
        items.add(mContext.getString(resStrId));
        item_ids.add(id);
        return this;
    }

    public DialogItems addItem(String title, int id){
        items.add(title);
        item_ids.add(id);
        return this;
    }

    /**
     * Ids here are positions within this call, starting at 0, regardless of any items added
     * before.
     */
    public DialogItems addItems(String... titles){
        for (int i = 0; i < titles.length; i++){
            items.add(titles[i]);
            item_ids.add(i);
        }
        return this;
    }

    public DialogItems setTitle(String title){
        this.title = title;
        return this;
    }

    public DialogItems setOnItemSelected(Callback listener){
        this.onItemSelected = listener;
        return this;
    }

    public AlertDialog show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if(title != null) builder.setTitle(title);
        builder.setItems(items.toArray(new String[1]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int id = item_ids.get(which);
                // The Callback receives null as its object and the chosen id as its number.
                onItemSelected.onCallback(null, id);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
