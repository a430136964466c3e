/*
 * Opens a VK video by asking the video.get method for its player URL and launching that URL.
 * openVideo stores the activity and video, shows a progress dialog with a Cancel button, and
 * starts the request. The callback then dismisses the dialog and either opens the first item's
 * "player" link or shows an error toast. Cancelling only sets a flag that the callback checks; it
 * does not stop the request.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Используется для открытия видео.
 * 
 */
public class VideoOpenHelper {

	private Attachment.Video mVideo;
	/**
	 * Dismissed by the callback on API error and after a successful open.
	 */
	ProgressDialog prgDialog;
	private ActivityExtended mActivity;
	/**
	 * Reset on every openVideo, so a cancel from an earlier call does not suppress a new one.
	 */
	private boolean isCancel = false;

	public void openVideo(Activity activity, Attachment.Video video) {
		// The activity must be an ActivityExtended, otherwise this cast throws ClassCastException.
		mActivity = (ActivityExtended) activity;
		mVideo = video;
		isCancel = false;
		
		showLoading();
		loadVideoInfo();
	}

	private void showLoading() {
		prgDialog = new ProgressDialogBuilder(mActivity)
				.setIndeterminate(true).setTitle(R.string.title_loading)
				.setMessage(R.string.text_status_loading).setCancelable(false)
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only sets a flag; the request keeps running, but its result is ignored
						// once isCancel is set, so the player does not open.
						isCancel = true;
					}
				})
				.show();
		mActivity.assignAlertDialog(prgDialog);
	}

	private void loadVideoInfo() {
		VkApi api = new VkApi(mActivity);
		
		// The ID has the form owner_id, underscore, id, with the access key appended when present.
		// For example, owner -1, id 42, key "ab" gives "-1_42_ab".
		String videoID = mVideo.owner_id + "_" + mVideo.id;
		if(!TextUtils.isEmpty(mVideo.acc_key)) 
			videoID += "_"+mVideo.acc_key;
		api.apiThreadWithUiCallback("video.get", VkApi.paramsAsList("videos=" +videoID), new VKCallback() {

			@Override
			public void onResult(VkApi api) {
				if(isCancel)
					return;
				if(api.hasError()) {
					CommonUtils.dismissDialog(prgDialog);
					MyToast.toast(mActivity, "Open video error");
				}
				else {
					try {
						// Only the first item is used. An empty array makes getJSONObject(0) throw
						// JSONException, which is only printed, so the dialog stays open.
						JSONArray array = api.getArrayFromResponse("items");
						JSONObject object = array.getJSONObject(0);
						Utils.openUrl(object.getString("player"), mActivity);
						// Dismissed after openUrl, so an exception from openUrl would skip this.
						CommonUtils.dismissDialog(prgDialog);
					} catch (JSONException e) {
						e.printStackTrace();
						//parse error
					}
				}
			}
		});
	}
}
