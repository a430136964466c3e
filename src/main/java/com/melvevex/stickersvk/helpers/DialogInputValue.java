/*
 * Asks the user for a whole number in a dialog built in code, with optional lower and upper
 * bounds. Callers chain setValue, setMin, setMax, setDefault and onApply, then call showDialog,
 * which shows the window and fills in the bounds label. While the dialog is visible, a text
 * watcher checks each edit against the bounds. When the number is outside them, it turns the label
 * red and disables Apply. Apply, and the Reset button that setDefault adds, pass the chosen number
 * to the SetValueCallback.
 */
package com.melvevex.stickersvk.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;

public class DialogInputValue extends AlertDialog {
    public interface SetValueCallback{
        void onSetValue(int value);
    }

    private int value = 0;
    private int min = 0, max = 0;
    private int defaultValue = 0;
    private boolean isMinSet = false, isMaxSet = false;

    private EditText editValue;
    private TextView textMinMax;

    private boolean isShow = false;
    private SetValueCallback onSetValueCallback;

    /**
     * Runs after every edit. Text that is not a number, such as an empty field, throws and is
     * caught, leaving Apply and the label as they were. With min 1 and max 10, typing 12 disables
     * Apply and colours the label red, and typing 5 re-enables it and restores the colour.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!(isShow && isMinSet || isMaxSet)) return;
            try{
                int val = Integer.parseInt(s.toString());
                boolean outRange = false;
                if(isMinSet && val < min){
                    outRange = true;
                }
                if(isMaxSet && val > max){
                    outRange = true;
                }

                // The dialog's buttons only exist once it has been shown, which is why the watcher
                // is attached in onShow.
                getButton(BUTTON_POSITIVE).setEnabled(!outRange);

                if(outRange){
                    textMinMax.setTextColor(Color.RED);
                }else{
                    textMinMax.setTextColor((ColorStateList)textMinMax.getTag());
                }

            }catch(NumberFormatException e){
                e.printStackTrace();
            }
        }
    };

    public DialogInputValue(final Context context){
        super(context);

        setTitle(R.string.title_input_value);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        int p1 = UIUtils.getPixelsFromDp(32), p2 = UIUtils.getPixelsFromDp(8);
        layout.setPadding(p1, p2, p1, p2);

        TextView tv = new TextView(context);
        tv.setText(R.string.label_enter_value);

        layout.addView(tv);

        editValue = new EditText(context);
        editValue.setInputType(InputType.TYPE_CLASS_NUMBER);

        // After 300 ms the text is selected and focused and the soft keyboard opened, giving the
        // dialog time to appear first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editValue.selectAll();
                editValue.requestFocus();
                UIUtils.showSoftKeyboard(editValue);
            }
        }, 300);

        layout.addView(editValue);

        textMinMax = new TextView(context);
        textMinMax.setText("MinMax: 0");
        textMinMax.setTextSize(10);
        // Keeps the label's default text colours as its tag, so the watcher can restore them after
        // an out-of-range warning.
        textMinMax.setTag(textMinMax.getTextColors());
        layout.addView(textMinMax);

        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(R.string.btnApply), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Invalid or empty input shows a toast and returns before the callback, so no
                    // value is reported.
                    int val = Integer.valueOf(editValue.getText().toString());
                    setValue(val);
                }catch (Exception e){
                    MyToast.toast(context, "Number format exception");
                    return;
                }

                if(onSetValueCallback != null)
                    onSetValueCallback.onSetValue(value);
            }
        });


        setButton(BUTTON_NEGATIVE, context.getString(R.string.btnCancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Attaching the watcher only once the dialog is showing means a setValue call made while
        // configuring does not trigger validation.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                editValue.addTextChangedListener(textWatcher);
            }
        });


    }

    /**
     * Stores the number and writes it into the field; Apply and Reset also go through here, so
     * value matches what the callback receives.
     */
    public DialogInputValue setValue(int value){
        this.value = value;
        editValue.setText(value+"");
        return this;
    }

    public DialogInputValue onApply(SetValueCallback callback){
        onSetValueCallback = callback;
        return this;
    }

    public DialogInputValue showDialog(){
        super.show();
        isShow = true;
        updateMinMax();
        return this;
    }

    public DialogInputValue setMin(int min){
        this.min = min;
        isMinSet = true;
        return this;
    }
    public DialogInputValue setMax(int max){
        this.max = max;
        isMaxSet = true;
        return this;
    }

    /**
     * Adds a Reset button that restores defaultValue and reports it through the callback at once,
     * without the bounds check.
     */
    public DialogInputValue setDefault(int defaultValue){
        this.defaultValue = defaultValue;

        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.btnReset), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int val = DialogInputValue.this.defaultValue;
                setValue(val);
                if(onSetValueCallback != null)
                    onSetValueCallback.onSetValue(value);
            }
        });

        return this;
    }



    /**
     * Picks the label from which bounds were set, e.g. min 1 and max 10 give "1 - 10", and hides
     * the label when neither was set.
     */
    void updateMinMax(){
        if(isMaxSet && isMinSet) textMinMax.setText(min + " - " + max);
        else if(isMinSet) textMinMax.setText("Min: " + min);
        else if(isMaxSet) textMinMax.setText("Max: " + max);

        if(isMinSet || isMaxSet)
            textMinMax.setVisibility(View.VISIBLE);
        else
            textMinMax.setVisibility(View.GONE);
    }
}
