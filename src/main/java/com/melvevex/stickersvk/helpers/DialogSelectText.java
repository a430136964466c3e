/*
 * Shows a block of text, with an optional title, in a screen-filling dialog fragment with a close
 * button. create() packs the text and title into the fragment arguments and shows the fragment.
 * onCreate reads them back, onStart stretches the window, and onCreateView fills the inflated
 * layout.
 */
package com.melvevex.stickersvk.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;

/**
 * Dialog for copy text
 */
public class DialogSelectText extends DialogFragment {

    /**
     * Set by create() and kept in the fragment arguments, so it is restored if the system
     * recreates the fragment.
     */
    String text;
    private String customTitle;

    /**
     * A null customTitle keeps the layout's own title text; the fragment is shown under the tag
     * "copytext".
     */
    public static void create(String text, AppCompatActivity activity, String customTitle) {
        DialogSelectText d = new DialogSelectText();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("customTitle", customTitle);
        d.setArguments(args);
        d.text = text;
        if(customTitle != null)
            d.customTitle = customTitle;
        d.show(activity.getSupportFragmentManager(), "copytext");
    }

    @Override
    public void onStart() {
        // Done before super.onStart shows the window, so the dialog opens at full size with the
        // DialogAnimation style.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle must run before the dialog is created; it drops the title bar and applies the
        // Holo light dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString("text");
            customTitle = args.getString("customTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_copyselect_text, null);

        ((TextView)UIUtils.getView(view, R.id.textViewTextToSelect)).setText(text);
        ((Button)UIUtils.getView(view, R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if(customTitle != null) {
            ((TextView)UIUtils.getView(view, R.id.tvTitle)).setText(customTitle);
        }
        return view;
    }
}
