/*
 * Hosts the recent-stickers and saved-stickers child fragments and switches between them with two
 * buttons that act as tabs. The chosen tab is stored as 1 (recent) or 2 (saved) under
 * "last_quick_fragment" and restored when the fragment is first created. setFragment detaches the
 * current primary child and attaches the requested one, creating it on first use, so both children
 * stay in the child manager and keep their state. Each child hands a picked sticker back through a
 * callback that opens ActivitySelectDialogForSend with the sticker's local id.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySelectDialogForSend;
import com.melvevex.stickersvk.vk.entities.Attachment;

/**
 * Recent and saved stickers. Merge of 2 Fragments in one.
 */

public class FragmentRecentAndSaved extends BaseFragment {
    /**
     * Tags used to find existing children in the child fragment manager, so each child is created
     * at most once.
     */
    private static final String TAG_FRAGMENT_RECENT = "frecent";
    private static final String TAG_FRAGMENT_SAVED = "fsaved";
    private TextView btnRecent, btnSaved;

    public FragmentRecentAndSaved() {
    }

    public static FragmentRecentAndSaved getInstance() {
        return new FragmentRecentAndSaved();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_and_saved, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btnRecent = (TextView) findViewById(R.id.btnRecent);
        btnSaved = (TextView) findViewById(R.id.btnSaved);

        // Each button switches the child, flips the selection highlight, saves the choice and
        // updates the activity title.
        btnRecent.setOnClickListener(v -> {
            setFragment(TAG_FRAGMENT_RECENT);
            v.setSelected(true);
            btnSaved.setSelected(false);
            Sets.set("last_quick_fragment", 1);
            getActivity().setTitle(R.string.section_recent);
        });
        btnSaved.setOnClickListener(v -> {
            setFragment(TAG_FRAGMENT_SAVED);
            v.setSelected(true);
            btnRecent.setSelected(false);
            Sets.set("last_quick_fragment", 2);
            getActivity().setTitle(R.string.section_saved);
        });

        // The initial tab is set only on first creation, because after recreation the child
        // manager restores the attached child itself. A stored 1 or no stored value picks recent,
        // and any other value picks saved.
        if (savedInstanceState == null) {
            if (Sets.getInteger("last_quick_fragment", 1) == 1) {
                setFragment(TAG_FRAGMENT_RECENT);
                btnRecent.setSelected(true);
            } else {
                setFragment(TAG_FRAGMENT_SAVED);
                btnSaved.setSelected(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Example: recent is shown and saved is tapped for the first time. Recent, the primary
     * fragment, is detached with its state kept, no child has the saved tag yet, so a new one is
     * added to fragmentContainer. Tapping recent later finds it by tag and only reattaches it.
     * commit is asynchronous, so onSelect runs on the child before the transaction has executed.
     */
    private void setFragment(String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment primaryNavigationFragment = fragmentManager.getPrimaryNavigationFragment();
        if (primaryNavigationFragment != null) {
            ft.detach(primaryNavigationFragment);
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment != null) {
            ft.attach(fragment);
        } else {
            if (tag.equals(TAG_FRAGMENT_RECENT))
                fragment = FragmentStickersKeyboardRecent.newInstance(onRecentStickerSelected);
            else if (tag.equals(TAG_FRAGMENT_SAVED))
                fragment = FragmentStickersSaved.newInstance(onSavedStickersCallback);

            ft.add(R.id.fragmentContainer, fragment, tag);
        }

        ft.setPrimaryNavigationFragment(fragment);
        ft.setReorderingAllowed(true);
        ft.commit();

        ((BaseFragment) fragment).onSelect(getActivity());
    }

    /**
     * Click on recent sticker from recent section and go to select dialog for sending
     */
    private Callback onRecentStickerSelected = new Callback() {
        @Override
        public void onCallback(Object data, int count) {
            // The recent child passes the picked sticker as an Attachment.Graffiti in data; count
            // is not used here.
            Attachment.Graffiti graffiti = (Attachment.Graffiti) data;

            Intent intent = new Intent(getContext(), ActivitySelectDialogForSend.class)
                    .putExtra("graffiti_local_id", graffiti.local_db_id);
            startActivity(intent);
        }
    };

    /**
     * Click on saved sticker to go to select dialog for sending.
     */
    private Callback onSavedStickersCallback = new Callback() {
        @Override
        public void onCallback(Object data, int count) {
            Attachment.Graffiti graffiti = (Attachment.Graffiti) data;

            // The two callbacks differ only in the extra key: "graffiti_added_id" here and
            // "graffiti_local_id" for recent stickers.
            Intent intent = new Intent(getContext(), ActivitySelectDialogForSend.class)
                    .putExtra("graffiti_added_id", graffiti.local_db_id);
            startActivity(intent);
        }
    };
}
