/*
 * Shows one sticker set. It takes one identifier (set_index, set_id or custom_link) from saved
 * state or intent extras and, on first creation only, passes it to a new FragmentStickerSet. A
 * banner appears one second later, and the back key goes to the sub drawer before closing.
 */
package com.melvevex.stickersvk.activity;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.SubDrawer;
import com.melvevex.stickersvk.fragments.FragmentStickerSet;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.utils.AdHelper;

//============================================================
//Страница набора стикеров
public class ActivityStickerSet extends ActivityExtended {

	/**
	 * -1 means no index. Only one identifier is saved, checked in the order index, id, link.
	 */
	private int setIndex = -1;
	private String setId = null, customSetLink = null;

	private SubDrawer mSubDrawer;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (setIndex > -1)
			outState.putInt("set_index", setIndex);
		else if (setId != null)
			outState.putString("set_id", setId);
		else if (customSetLink != null)
			outState.putString("custom_link", customSetLink);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiHelper.applyNightModeStyle(ActivityStickerSet.this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stickerset);

		UIUtils.setToolbarWithBackArrow(this, R.id.toolbar, R.color.title_text);

		mSubDrawer = new SubDrawer().create(this);

		boolean top = false;
		// set_id is read before set_index, the reverse of the save order; only one key is ever
		// saved, so the outcome is the same. from_top is not saved, so it reads false after
		// recreation.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("set_id"))
				setId = extras.getString("set_id");
			else if (extras.containsKey("set_index"))
				setIndex = extras.getInt("set_index", -1);
			else if (extras.containsKey("custom_link"))
				customSetLink =  extras.getString("custom_link");
			top = extras.getBoolean("from_top");
		}

		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			// Создаём фрагмент набора стикеров
			FragmentStickerSet f = FragmentStickerSet.getInstance();

			if (setIndex > -1)
				f.setIndex = setIndex;
			else if (setId != null)
				f.setId = setId;
			else if (customSetLink != null)
				f.customSetLink = customSetLink;


			if (top)
				f.installedFromTop = top;

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.fragment, f);
			trans.commit();
		}
		// The banner is shown 1000 ms after creation.
		new Handler().postDelayed(
				()-> AdHelper.showBanner(findViewById(R.id.layerBanner))
		,1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.onResume(this);
	}

	@Override
	public void close() {
		// super.close() is not called here; AdHelper.onCloseActivity is the only action.
		AdHelper.onCloseActivity(this);
	}

	@Override
	public void onBackPressed() {
		// onBackPress returns true when the sub drawer handled the press.
		if (!mSubDrawer.onBackPress())
			close();
	}
}
