/*
 * Adds a collapsible search field to a toolbar or to an activity's action bar and reports input
 * through overridable hooks. The search icon toggles the field: a first tap opens it with the
 * keyboard, and later taps clear the text and then close it. The go button and the Enter key hand
 * the trimmed query to onSearch. Each edit also schedules onRealtimeSearch, which runs only after
 * typing has paused for the search timeout. Every constructor builds the views and calls init,
 * which the other methods need before they can be used.
 */
package com.melvevex.stickersvk.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;

public abstract class SearchBar {

    private Activity mActivity;
    private final View abView;
    private EditText etSearchText;
    private ImageButton imgSearch;
    private RelativeLayout mLayerSearch;

    /**
     * Debounce delay in milliseconds for onRealtimeSearch; a change through setSearchTimeout
     * applies only to edits made afterwards.
     */
    private long mSearchTimeout = 350;


    public SearchBar(Toolbar toolBar, Activity context) {
        mActivity = context;
        abView = LayoutInflater.from(context).inflate(R.layout.search_bar, null);
        searchBarInFragmentToolbar(toolBar);
    }

    /**
     * Anything that is not a Fragment is cast to AppCompatActivity; a fragment must already have
     * its view with a toolbar, since the bar is added to it.
     */
    public SearchBar(Object object) {
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            mActivity = fragment.getActivity();
            abView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar, null);
            setDebugDayNightSwitcher(abView);
            searchBarInFragmentToolbar((Toolbar) UIUtils.getView(fragment.getView(), R.id.toolbar));
        } else {
            mActivity = (Activity) object;
            abView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar, null);
            setDebugDayNightSwitcher(abView);
            searchBarInActivityActionBar((AppCompatActivity) mActivity);
        }
    }

    public void showSearch() {
        imgSearch.performClick();
    }

    private void searchBarInFragmentToolbar(Toolbar toolBar) {
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        toolBar.addView(abView, layoutParams);
        init();
    }

    public void setSearchTimeout(long timeout) {
        mSearchTimeout = timeout;
    }

    private void searchBarInActivityActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(abView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        init();
    }

    public void hideSearch() {
        // The text is cleared while the layer is still visible, so the watcher still schedules
        // onRealtimeSearch with an empty query before the layer is hidden.
        etSearchText.setText("");
        UIUtils.hideKeyboard(mActivity);
        mLayerSearch.setVisibility(View.GONE);
        imgSearch.setImageResource(R.drawable.ic_search_white_24dp);
    }

    public void closeSearch() {
        hideSearch();
        onCloseSearch();
    }

    public boolean isOpened() {
        return mLayerSearch.getVisibility() != View.GONE;
    }

    private void init() {
        etSearchText = (EditText) abView.findViewById(R.id.etSearchText);
        imgSearch = (ImageButton) abView.findViewById(R.id.imageButtonSearch);
        ImageButton imgSearchGo = (ImageButton) abView.findViewById(R.id.imageButtonGoSearch);

        mLayerSearch = (RelativeLayout) abView.findViewById(R.id.searchlayer);

        UIUtils.setBatchVisibility(View.GONE, mLayerSearch, imgSearchGo);

        imgSearch.setImageResource(R.drawable.ic_search_white_24dp);
        imgSearch.setColorFilter(mActivity.getResources().getColor(R.color.title_text));
        imgSearch.setOnClickListener(view -> {
            if (mLayerSearch.getVisibility() == View.GONE) {
                mLayerSearch.setVisibility(View.VISIBLE);
                imgSearch.setImageResource(R.drawable.ic_close_white_24dp);
                etSearchText.requestFocus();
                UIUtils.showSoftKeyboard(etSearchText);
            } else {
                // With text present, a tap only clears it; a second tap on the empty field closes
                // the search.
                if (etSearchText.getText().length() > 0)
                    etSearchText.setText("");
                else
                    closeSearch();
            }
        });

        imgSearchGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = etSearchText.getText().toString().trim();
                // Blank or whitespace-only queries never reach onSearch.
                if (query.isEmpty()) return;
                onSearch(query);
            }
        });

        etSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    imgSearchGo.performClick();
                }
                // Returning false leaves the Enter key event to the field's own handling after the
                // search is triggered.
                return false;
            }
        });

        etSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The tag holds the time of the latest edit, which each delayed check compares
                // against.
                etSearchText.setTag(System.currentTimeMillis());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text changes made while the layer is hidden schedule no search.
                if (mLayerSearch.getVisibility() == View.GONE) {
                    return;
                }

                if (editable.length() > 0) {
                    imgSearchGo.setVisibility(View.VISIBLE);
                    imgSearch.setImageResource(R.drawable.ic_close_white_24dp);
                } else {
                    imgSearchGo.setVisibility(View.GONE);
                }

                // Fire the realtime search only once typing has paused for the timeout
                imgSearchGo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = Long.valueOf(etSearchText.getTag().toString());
                        // Only the check from the latest edit passes. With a timeout of 350 and
                        // edits at 0 and 200 ms, the first check runs at 350, sees 150 ms since
                        // the last edit, which is below 300, and returns; the second runs at 550,
                        // sees 350 and searches.
                        if ((System.currentTimeMillis() - startTime) < mSearchTimeout - 50)
                            return;
                        String query = etSearchText.getText().toString().trim();
                        // Unlike onSearch, this hook can receive an empty query, for example after
                        // the text is cleared.
                        onRealtimeSearch(query);
                    }
                }, mSearchTimeout);
            }
        });
    }

    /**
     * Setting the text while the layer is visible runs the watcher, which shows the go button and
     * schedules a realtime search for the query.
     */
    public void setSearch(String query) {
        mLayerSearch.setVisibility(View.VISIBLE);
        etSearchText.setText(query);
        imgSearch.setImageResource(R.drawable.ic_close_white_24dp);
    }

    /**
     * Hooks for subclasses to override; each one is empty by default.
     */
    public void onRealtimeSearch(String query) {
    }


    public void onSearch(String query) {
    }

    public void onCloseSearch() {
    }


    private void setDebugDayNightSwitcher(View abView) {
    }


}
