/*
 * Builds a text-entry alert dialog from the dialog_input layout, with a title line, an edit field
 * and an OK button. The constructor inflates the layout and wires OK. Chained setters then adjust
 * the field, and the caller displays the dialog through the exposed builder. Tapping OK passes the
 * field's current text to the registered callback.
 */
package com.melvevex.apphelpers.ui;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.uihelplib.R;

public class DialogInputText {

    private Context mContext;
    private AlertDialog.Builder builder;
    private Callback onInputCallback;
    private EditText editTextInput;
    private int maxLength;
    private TextView tvTitleInput;

    public DialogInputText(Context context){
        mContext = context;
        builder = new AlertDialog.Builder(mContext);
        View view = UIUtils.inflate(mContext, R.layout.dialog_input);
        builder.setView(view);
        tvTitleInput = (TextView) UIUtils.getView(view, R.id.tvTitleInput);
        editTextInput = (EditText) UIUtils.getView(view, R.id.editTextInput);
        // The callback is read when OK is tapped, not now, so setOnInputCallback may come after
        // construction. It receives the text and a fixed 0 as its int.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onInputCallback != null) {
                    onInputCallback.onCallback(editTextInput.getText().toString(), 0);
                }
            }
        });
    }

    public DialogInputText setMessage(String message) {
        tvTitleInput.setText(message);
        return this;
    }

    /**
     * No show method exists here, so callers create or show the dialog through this builder after
     * calling the setters they need.
     */
    public AlertDialog.Builder builder(){
        return  builder;
    }

    public DialogInputText setInputType(int type){
        editTextInput.setInputType(type);
        return this;
    }

    public DialogInputText setOnInputCallback(Callback c){
        onInputCallback = c;
        return this;
    }

    /**
     * Setting both the line count and max lines fixes the field at exactly that many rows. Only a
     * value of 1 also switches to single-line mode.
     */
    public DialogInputText setLines(int lines){
        editTextInput.setLines(lines);
        editTextInput.setMaxLines(lines);
        if (lines == 1) editTextInput.setSingleLine(true);
        return this;
    }

    /**
     * A null text leaves whatever the field already holds.
     */
    public DialogInputText defaultText(String text){
        if (text != null)
            editTextInput.setText(text);
        return this;
    }

    /**
     * Sets Length of chars user can input
     * @param count chars max
     * @return this
     */
    public DialogInputText setMaxLength(int count) {
        // The new one-element array replaces every filter on the field, so earlier filters are
        // dropped. A count of 10 limits typed or pasted input to 10 characters.
        maxLength = count;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(count);
        editTextInput.setFilters(FilterArray);
        return this;
    }

    /**
     * Sets a title for dialog
     * @param title title of dialog
     * @return this
     */
    public DialogInputText setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

}
