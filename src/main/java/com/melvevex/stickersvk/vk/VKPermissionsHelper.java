/*
 * Checks that the VK session holds the given permissions before an action runs. If they are
 * already granted, the accepted callback fires at once. Otherwise a non-cancelable dialog asks for
 * them, and accepting opens the login screen with the new scopes. The login screen's result
 * reaches this helper through assignToOnResult, which routes it to the accepted or cancel
 * callback. Set the callbacks before requestPermissions, since it may call them immediately.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityLogin;
import com.vk.sdk.VKScope;

public class VKPermissionsHelper {
	private Activity mActivity;
	private Callback onAcceptedCallback, onCancelCallback;
	
	public VKPermissionsHelper(Activity act) {
		mActivity = act;
	}
	
	public VKPermissionsHelper setOnCancelCallback(Callback callback) {
		onCancelCallback = callback;
		return this;
	}
	
	/**
	 * Both callbacks receive null and 0. They signal only which branch was taken.
	 */
	public VKPermissionsHelper requestPermissions(String title, String message, final String... permissions) {
	
		if(VkApi.hasPermisson(permissions)) {
			if(onAcceptedCallback != null)
				onAcceptedCallback.onCallback(null, 0);
		} else {
			new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(message)
			.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(onCancelCallback != null)
						onCancelCallback.onCallback(null, 0);
				}
			})
			.setPositiveButton(R.string.btnAllowPermission, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mActivity, ActivityLogin.class);
					intent.putExtra("auto", true);
					// The permissions are packed into one integer through the SDK before being
					// passed as an extra.
					intent.putExtra("newScopes", VKScope.permissionsListToInteger(permissions));
					// request code for the login screen
					mActivity.startActivityForResult(intent, Const.VK_ADD_PERMISSIONS);
				}
			})
			.setCancelable(false)
			.show();
		}
		
		return this;
	}
	
	public VKPermissionsHelper setOnAcceptedCallback(Callback onAccepted) {
		onAcceptedCallback = onAccepted;
		return this;
	}
	
	public VKPermissionsHelper assignToOnResult(ActivityExtended act) {
		act.assignToOnResult(new Callback() {
			
			@Override
			public void onCallback(Object obj, int res) {
				// obj carries the request code. Results for other request codes are ignored here.
				int requestId = (Integer) obj;
				if(requestId == Const.VK_ADD_PERMISSIONS) {
					if(res == Activity.RESULT_OK) { //all ok
						onAcceptedCallback.onCallback(null, 0);
					} else {
						if(onCancelCallback != null)
							onCancelCallback.onCallback(null, 0);
					}
				}
			}
		});
		
		return this;
	}
}
