/*
 * Builds and shows a list dialog whose rows map to integer ids chosen by the caller. The addItem
 * and addItems calls collect labels and ids in two parallel lists. show() then turns the labels
 * into the builder's list and installs its own row click handler. A tapped row records its id, may
 * dismiss the dialog, and passes the id to the selection callback. The positive button later hands
 * the last recorded id to its listener.
 */
package com.melvevex.apphelpers.ui;

import android.content.Context;
import android.content.DialogInterface;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

public class DialogItems {

    /**
     * items and item_ids stay the same length and share indexes, so list position i maps to
     * item_ids.get(i).
     */
    private ArrayList<String>  items = new ArrayList<>(2);
    private ArrayList<Integer> item_ids = new ArrayList<>(2);
    private String title;
    private AlertDialog.Builder builder;
    private boolean closeOnSelect = true;
    private Callback onItemSelected;
    /**
     * Id of the last tapped row, or -1 until a row is tapped. It is not reset by show().
     */
    private int mSelectedID = -1;
    /**
     * Used only when isCheckedItems is true, as the row that starts checked. A value of -1 checks
     * no row.
     */
    private int checkedItemPosition = -1;
    private boolean isCheckedItems = false;

    Context mContext;

    public DialogItems(Context context) {
        mContext = context;
        builder = new AlertDialog.Builder(mContext);
    }

    /**
     * The string resource id doubles as the item id.
     */
    public DialogItems addItem(@StringRes int resID) {
        items.add(mContext.getString(resID));
        item_ids.add(resID);
        return this;
    }

    public DialogItems addItem(@StringRes int title, int itemId) {
        items.add(mContext.getString(title));
        item_ids.add(itemId);
        return this;
    }

    public DialogItems addItem(String title, int itemId) {
        items.add(title);
        item_ids.add(itemId);
        return this;
    }

    public DialogItems addItems(String[] items,int checked){
        addItems(items);
        checkedItemPosition = checked;
        isCheckedItems = true;
        return this;
    }

    /**
     * Ids are the index within this call's array, not within the whole list. For example,
     * addItem("a") followed by addItems("b", "c") yields ids 0, 0 and 1.
     */
    public DialogItems addItems(String... items){
        for (int i = 0; i < items.length; i++) {
            this.items.add(items[i]);
            item_ids.add(i);
        }
        return this;
    }

    /**
     * The id is the item's list position, so the first item added gets 0.
     */
    public DialogItems addItem(String title) {
        items.add(title);
        item_ids.add(items.size()-1);
        return this;
    }

    public DialogItems setOnItemSelected(Callback callback){
        onItemSelected = callback;
        return this;
    }

    public AlertDialog show(){
        if (title != null) {
            builder.setTitle(title);
        }
        String[] arr = items.toArray(new String[0]);

        // Row taps are handled by the list-view listener installed after create(), which replaces
        // any listener the builder set. That is why the listener passed here stays empty.
        if (isCheckedItems) {
            builder.setSingleChoiceItems(arr, checkedItemPosition, null);
        } else builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // create() must run before getListView(), because the list view exists only once the
        // builder's parameters are applied to the dialog.
        final AlertDialog alert = builder.create();
        alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the callback runs. The callback receives null
                // data and the mapped id.
                mSelectedID = item_ids.get(position);
                if (closeOnSelect) alert.dismiss();
                if (onItemSelected != null)
                    onItemSelected.onCallback(null, mSelectedID);
            }
        });
        alert.show();
        return alert;
    }

    public DialogItems setPositiveButton(@StringRes int resID, final DialogInterface.OnClickListener onClickListener) {
        setPositiveButton(mContext.getString(resID), onClickListener);
        return this;
    }

    public DialogItems setPositiveButton(String title, final DialogInterface.OnClickListener onClickListener) {
        builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button's own which argument is dropped, and the listener gets mSelectedID
                // instead, which is -1 if no row was tapped. While closeOnSelect stays true, a row
                // tap dismisses the dialog, so this button sees a real id only after
                // setCloseOnSelect(false).
                onClickListener.onClick(dialog, mSelectedID);
            }
        });
        return this;
    }

    public DialogItems setNegativeButton(@StringRes int resID, DialogInterface.OnClickListener onClickListener) {
        setNegativeButton(mContext.getString(resID), onClickListener);
        return this;
    }

    public DialogItems setNegativeButton(String title, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(title, onClickListener);
        return this;
    }

    public DialogItems setTitle(@StringRes int resID) {
        setTitle(mContext.getString(resID));
        return this;
    }

    /**
     * Stored here and applied to the builder only in show().
     */
    public DialogItems setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogItems setCloseOnSelect(boolean clickCloses) {
        this.closeOnSelect = clickCloses;
        return this;
    }
}
