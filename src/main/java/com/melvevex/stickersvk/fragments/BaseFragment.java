/*
 * A DialogFragment base class that remembers whether it was shown as a dialog: show() sets the
 * flag, and it is saved to and restored from the instance state. onAttach and onDetach track
 * attachment so that hasActivity() can guard runOnUi, and the class also offers view-lookup
 * helpers and empty onSelect hooks for subclasses.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseFragment extends DialogFragment {
    
    /**
     * Kept in the saved-state bundle under "FragmentIsShowAsDialog", so it survives the fragment
     * being recreated.
     */
    public boolean isShowAsDialog = false;
    private boolean isAttached = false;
    private Context mContext;

    /**
     * Вызывается фрагментом при выборе, например, из диалога
     */
    public void onSelect() {};
    
    /**
     * Вызывается фрагментом при выборе, например, из диалога с передачей аргументов
     */
    public void onSelect(Object args) {}

    /**
     * Called by the host activity when this fragment becomes the shown one
     */
    public void onSelect(Activity activity) {}
   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FragmentIsShowAsDialog", isShowAsDialog);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The containsKey check leaves the default false when the saved state has no value for
        // this key.
        if(savedInstanceState!=null && savedInstanceState.containsKey("FragmentIsShowAsDialog")) {
            isShowAsDialog = savedInstanceState.getBoolean("FragmentIsShowAsDialog");
        }
        super.onCreate(savedInstanceState);
    }
    
    public void runOnUi(Runnable r) {
        // When there is no live activity the runnable is dropped without running, and the caller
        // is not told.
        if(hasActivity()) {
            getActivity().runOnUiThread(r);
        }
    }
    
    /**
     * The cast is unchecked, so choosing the wrong T fails only at the caller. Both helpers need
     * the fragment's view, which does not exist before onCreateView or after the view is
     * destroyed.
     */
    public <T> T getView(int id) {
        return (T) getView().findViewById(id);
    }
    
    public <T extends View> T findViewById(@IdRes int id) {
        return getView().findViewById(id);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // remember that this fragment is shown as a dialog
        this.isShowAsDialog = true;
        super.show(manager, tag);
    }
    
    public boolean hasActivity() {
        // Requires all four conditions: a host activity, being added, the activity not finishing,
        // and being between onAttach and onDetach.
        return getActivity()!=null && isAdded() && !getActivity().isFinishing() && isAttached;
    }
    
    @Override
    public void onAttach(Context context) {
        // Set before the super call, so the flag is already true when the framework's attach logic
        // runs.
        isAttached = true;
        super.onAttach(context);
    }
    
    @Override
    public void onDetach() {
        isAttached = false;
        super.onDetach();
    }
    
    @Override
    public Context getContext() {
        Context ret = super.getContext();
        if(ret!=null) {
            return ret;
        }
        return mContext;
    }
}
