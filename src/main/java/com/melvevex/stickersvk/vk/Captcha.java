/*
 * Shows a captcha prompt and blocks the calling thread until the user answers, cancels or stays
 * idle for 180 seconds. showCaptcha() reads the captcha id and image URL from JSON, posts dialog
 * creation and the image download to the UI thread, then polls in_process every 500 ms. The send
 * button, image tap, Enter key and the dismiss and cancel listeners all clear in_process. The
 * caller then reads captcha_sid, captcha_key, isCancelled and isError. in_process is never set
 * back to true, so each instance serves one prompt.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Captcha {
	private ProgressBar prgLoadingCaptcha;
	private ImageView ivCaptcha;
	private Activity mActivity;
	public String captcha_key = "null";
	public String captcha_sid;
	public boolean isCancelled = true;
	public boolean isError = false;
	AlertDialog alertDialogCaptcha;
	private boolean in_process = true;
	private long captcha_show_timestart;
	private final float mDensity;
	
	public Captcha(Activity act) {
		mActivity = act;
		mDensity = mActivity.getResources().getDisplayMetrics().density;
	}

	/**
	 * With is_nested_json false the fields are read from an "error" object; with true they are
	 * read from the top level. A parse failure sets isError and returns without showing anything,
	 * leaving isCancelled true.
	 */
	public void showCaptcha(String json, boolean is_nested_json) {

        String captchaImgUrl;

		if(mActivity == null || mActivity.isFinishing())
			return;
		
		try {
			JSONObject res = new JSONObject(json);
			if (!is_nested_json) {
                JSONObject error = res.getJSONObject("error");
                captcha_sid = error.getString("captcha_sid");
                captchaImgUrl = error.getString("captcha_img");
            } else {
                captcha_sid = res.getString("captcha_sid");
                captchaImgUrl = res.getString("captcha_img");
            }
		} catch (JSONException e) {
			isError = true;
			return;
		}
		
		mActivity.runOnUiThread(() -> {
			dialogShowCaptcha();
			new DownloadCaptchaImage(captchaImgUrl).execute();
		});
		isCancelled = false;
		captcha_show_timestart = System.currentTimeMillis();

		// Must run off the UI thread, since it sleeps here. The 180 s limit counts from the last
		// text change, because the TextWatcher resets captcha_show_timestart on each edit.
		while (in_process) {
			Utils.sleep(500);
			if(System.currentTimeMillis() - captcha_show_timestart > 180 * 1000) {
				isCancelled = true;
				in_process = false;
				try{
					alertDialogCaptcha.dismiss();
				}catch(Exception e){}
			}
		}
	}


	private void dialogShowCaptcha() {
		
		alertDialogCaptcha = new AlertDialog.Builder(mActivity).create();
		alertDialogCaptcha.setTitle(R.string.title_captcha );
		LinearLayout root = new LinearLayout(mActivity);
		root.setBackgroundResource(R.color.background_activity);
		root.setOrientation(LinearLayout.VERTICAL);
		prgLoadingCaptcha = new ProgressBar(mActivity);
		root.addView(prgLoadingCaptcha);
		
		ivCaptcha = new ImageView(mActivity);
		
		root.addView(ivCaptcha);
		
		final EditText etCaptcha = new EditText(mActivity);
		etCaptcha.setSingleLine(true);
		etCaptcha.setHint(R.string.hint_enter_captcha );
		
		root.addView(etCaptcha);
		root.setPadding(5, 5, 5, 5);
		
		// Tapping the image submits the typed text, the same as the positive button.
		ivCaptcha.setOnClickListener(view -> {
				captcha_key = etCaptcha.getText().toString();
				in_process = false;
		});
		
		alertDialogCaptcha.setView(root);
		alertDialogCaptcha.setCancelable(false);
	
		alertDialogCaptcha.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.btnSend),(di, position) -> {
				captcha_key = etCaptcha.getText().toString();
				in_process = false;
		});
		
		alertDialogCaptcha.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.btnCancel), (di, position) -> {
				isCancelled = true;
				in_process = false;
			});
		
		// Dismissal ends the wait without touching isCancelled, so the caller tells submit from
		// cancel by that flag alone.
		alertDialogCaptcha.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					in_process = false;
				}
		});
		
		alertDialogCaptcha.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					in_process = false;
					isCancelled = true;
				}
		});
		
		etCaptcha.addTextChangedListener(new TextWatcher(){

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					captcha_show_timestart = System.currentTimeMillis();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {

				}
		});
		
		// If the activity is finishing or its window is not shown, the dialog is never displayed
		// and the wait ends as cancelled.
		if(mActivity.isFinishing() || !mActivity.getWindow().getDecorView().getRootView().isShown()) {
			in_process = false;
			isCancelled = true;
			return;
		}
		alertDialogCaptcha.show();
		if(mActivity instanceof ActivityExtended)
			((ActivityExtended)mActivity).assignAlertDialog(alertDialogCaptcha);

		// Enter or D-pad centre on key down submits and closes the dialog; other keys pass
		// through.
		etCaptcha.setOnKeyListener(new EditText.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							captcha_key = etCaptcha.getText().toString();
							in_process = false;
							alertDialogCaptcha.dismiss();
							return true;
						}
					}
					return false;
				}
		});
	}
	
	class DownloadCaptchaImage extends DataLoader {

		private String mImageUrl;
		private boolean error;
		private Bitmap captcha_img;
		
		DownloadCaptchaImage(String image_url) {
			mImageUrl = image_url;
		}
		
		@Override
		public void doInBackground() {
			try{
				// Any failure to open or decode the image leaves captcha_img null, which
				// postExecute treats as an error.
				InputStream inSM = new URL(mImageUrl).openStream();
				captcha_img = BitmapFactory.decodeStream(inSM);
				inSM.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		public void postExecute() {
			// A missing image marks the prompt cancelled and dismisses the dialog, whose dismiss
			// listener ends the wait.
			if(captcha_img == null) {
				MyLog.log("Show captcha error");
				isCancelled = true;
				alertDialogCaptcha.dismiss();
				MyToast.toast(mActivity, "Show captcha error");
			}else{
				prgLoadingCaptcha.setVisibility(View.GONE);
				// The image is scaled by screen density, so a 130x50 bitmap at density 2.0 becomes
				// 260x100 pixels.
				if(mDensity > 0) {
					captcha_img = Bitmap.createScaledBitmap(captcha_img, (int)(captcha_img.getWidth()*mDensity), (int)(captcha_img.getHeight()*mDensity), true);
				}
				ivCaptcha.setImageBitmap(captcha_img);
			}
		}
	}
}
