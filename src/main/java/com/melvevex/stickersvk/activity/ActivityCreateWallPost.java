/*
 * Composes a wall post for one owner and submits it through the wall.post API method. onCreate
 * reads owner_id, admin_level and group_type from the saved state or the launching intent. Those
 * values decide which controls appear: post as group, sign, friends only and postponed time.
 * Onscreen it restores a stored draft. Text and the entries in msg_attaches are sent together by
 * sendMessage. Photos reach msg_attaches from a background upload thread and documents from a
 * picker fragment. Picking a sticker instead posts it at once as a graffiti document through
 * sendGraffiti, uploading it first when needed. Both send paths share mPostponedTimeToPost, the
 * checkbox states and a single progress dialog. On success they finish with RESULT_OK.
 */
package com.melvevex.stickersvk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.fragments.FragmentDocuments;
import com.melvevex.stickersvk.helpers.OpenFileHelper2;
import com.melvevex.stickersvk.helpers.UploadHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.view.StickersKeyboard;
import com.melvevex.stickersvk.vk.MsgAttach;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Expects extras owner_id, admin_level and group_type. On success the result intent carries
 * is_postponed=true when a publish time was set.
 */
public class ActivityCreateWallPost extends ActivityExtended {

	ImageButton btnShowAttachments, btnPostponed, btnShowStickersKbrd;
	CheckBox chkFriendsOnly, chkPostAsAdmin, chkSignPost;
	ViewGroup layerScrollMsgAttaches, layerFriendsOnly;
	EmojiEditText mEditMsg;
	ProgressDialog prdSending;
	TextView tvPostPonedTime;
	StickersKeyboard mStickersKeyboard;
	boolean isOpened = false;
	/**
	 * Wall owner id. VkUtils.isGroup decides group or user handling, and the id is also part of
	 * the draft key "draft_msg_wall_" + owner_id.
	 */
	private String owner_id;
	/**
	 * Attachments to send with the text. Each key comes from MsgAttach.getRandomId() and is also
	 * stored as the tag of that thumbnail's remove button, so the button can drop the matching
	 * entry.
	 */
	private HashMap<String, MsgAttach> msg_attaches = new HashMap<String, MsgAttach>();
	/**
	 * Scheduled publish time in epoch milliseconds; 0 means publish now. It is sent divided by
	 * 1000, so 1700000000123 becomes publish_date=1700000000.
	 */
	private long mPostponedTimeToPost;
	private boolean isGroup;
	private String group_type;
	/**
	 * For groups, values of 2 or more unlock the post-as-group, signature and postponed options.
	 */
	private int admin_level = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The same keys serve as intent extras, because onCreate reads whichever bundle is present
		// with identical getters.
		outState.putString("owner_id", owner_id);
		outState.putInt("admin_level", admin_level);
		outState.putLong("postponed_time", mPostponedTimeToPost);
		outState.putString("group_type", group_type);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_wall_post);
		setToolbarCustomView(UIUtils.setToolbarWithBackArrow(this, R.id.toolbar));

		// After recreation the saved bundle replaces the intent extras entirely.
		Bundle extras = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		owner_id = extras.getString("owner_id");
		admin_level = extras.getInt("admin_level");
		group_type = extras.getString("group_type");

		isGroup = VkUtils.isGroup(owner_id);

		setTitle(R.string.title_create_new_post);
		mEditMsg = (EmojiEditText) findViewById(R.id.editMsg);
		btnShowAttachments = (ImageButton) findViewById(R.id.btnShowAttachments);
		layerScrollMsgAttaches = (ViewGroup) findViewById(R.id.layerScrollMsgAttaches);
		chkPostAsAdmin = (CheckBox) findViewById(R.id.chkPostAsAdmin);
		chkSignPost = (CheckBox) findViewById(R.id.chkSignPost);

		btnPostponed = (ImageButton) findViewById(R.id.btnPostponed);
		tvPostPonedTime = (TextView) findViewById(R.id.tvPostPonedTime);

		layerFriendsOnly = (ViewGroup) findViewById(R.id.layerFriendsOnly);
		chkFriendsOnly = (CheckBox) findViewById(R.id.chkFriendsOnly);
		btnShowStickersKbrd = (ImageButton) findViewById(R.id.btnShowStickersKbrd);

		btnShowAttachments.setOnClickListener(onClickListener);
		layerFriendsOnly.setVisibility(View.GONE);

		tvPostPonedTime.setVisibility(View.GONE);

		UIUtils.setBatchClickListener(onClickListener, chkPostAsAdmin, chkSignPost, btnPostponed, tvPostPonedTime);

		setStickersKeyboard();

		// admin features
		if (!isGroup || admin_level < 2) {
			// Users' walls, and groups where admin_level is below 2, get neither the post-as-group
			// nor the signature checkbox.
			UIUtils.setBatchVisibility(View.GONE, chkPostAsAdmin, chkSignPost);
		}

		// On user walls this check does not apply; the user branch below decides instead.
		if (isGroup && admin_level < 2) // hide postponed feature if non admin
			btnPostponed.setVisibility(View.GONE);

		// A public page always posts as itself, so the box is checked and locked. Since
		// from_group=1 is sent whenever the box is checked, this holds even when the box is
		// hidden.
		if (group_type != null && group_type.equals("page")) { // public page
			chkPostAsAdmin.setChecked(true);
			chkPostAsAdmin.setEnabled(false);
			chkSignPost.setEnabled(true);
		}

		// Admins start with posting as the group preselected, which also makes signing available.
		if (admin_level > 1) {
			chkPostAsAdmin.setChecked(true);
			chkSignPost.setEnabled(true);
		}

		// Example: own profile with admin_level 0. The admin boxes are hidden above, the postponed
		// button stays, and friends-only is shown. On another user's wall postponing is hidden
		// instead.
		if (!isGroup) { // user only
			if (owner_id.equals(VkApi.getUserId())) { // my profile
				layerFriendsOnly.setVisibility(View.VISIBLE);
			} else {
				btnPostponed.setVisibility(View.GONE);
			}
		}

		// The draft is loaded only into an empty field and then deleted from storage. onPause
		// writes it back if text is still there when leaving.
		if (mEditMsg.getText().length() == 0) {
			String msg = DBHelper.getInstance().getOption("draft_msg_wall_" + owner_id, "");
			if (!TextUtils.isEmpty(msg)) {
				mEditMsg.setText(msg);
				DBHelper.getInstance().removeOption("draft_msg_wall_" + owner_id);
			}
		}
	}

	/**
	 * The send button gets the id R.id.btnSendMsg so the shared onClickListener can route it to
	 * sendMessage.
	 */
	private void setToolbarCustomView(Toolbar toolbar) {
		Drawable drawable = UIUtils.getTintDrawable(mContext, R.drawable.ic_send_black_24dp, R.color.title_text);
		ImageButton btnSend = new ImageButton(mContext);
		btnSend.setId(R.id.btnSendMsg);
		btnSend.setImageDrawable(drawable);
		int padDp = UIUtils.getPixelsFromDp(8);
		btnSend.setBackgroundResource(UIUtils.getResourceAttr(mContext, android.R.attr.selectableItemBackground));
		btnSend.setPadding(padDp, 0, padDp, 0);
		btnSend.setOnClickListener(onClickListener);

		toolbar.addView(btnSend, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	}

	/**
	 * A single listener serves every button, dispatching on view id.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSendMsg:
				sendMessage();
				break;
			case R.id.btnShowAttachments:
				showAttachmentsSelectPopup(v);
				break;
			case R.id.chkPostAsAdmin:
				// Signing only applies to posts made as the group, so the signature box follows
				// the post-as-group box.
				chkSignPost.setEnabled(chkPostAsAdmin.isChecked());
				break;
			case R.id.tvPostPonedTime:
			case R.id.btnPostponed:
				dialogSetTime();
				break;
			}
		}
	};

	/**
	 * Wires the sticker keyboard to the message field. A sticker from a local set goes through
	 * SendSticker, which may upload it first. Recent and added stickers are already uploaded
	 * graffiti documents and are posted directly. An existing keyboard instance is reused.
	 */
	private void setStickersKeyboard() {
		if (mStickersKeyboard == null) {
			mStickersKeyboard = new StickersKeyboard(getActivity());
		}

		mStickersKeyboard.setEmojiconEditText(mEditMsg);
		mStickersKeyboard.setOnStickerSelected(new Callback() {

			@Override
			public void onCallback(Object sticker, int id) {
				Sticker stkr = (Sticker) sticker;
				sendGraffiti(stkr);
			}
		});

		mStickersKeyboard.setOnRecentStickerSelected(new Callback() {

			@Override
			public void onCallback(Object recentSticker, int id) {
				Attachment.Graffiti grf = (Attachment.Graffiti) recentSticker;
				sendGraffiti(grf);
			}
		});

		mStickersKeyboard.setOnAddedStickerClick(new Callback() {

			@Override
			public void onCallback(Object addedSticker, int id) {
				Attachment.Graffiti grf = (Attachment.Graffiti) addedSticker;
				sendGraffiti(grf);
				// Posting an added sticker also refreshes the keyboard's recent list.
				mStickersKeyboard.updateRecent();
			}
		});

		// The keyboard is inflated into its container, and btnShowStickersKbrd becomes its
		// show/hide toggle.
		mStickersKeyboard.inflateTo((ViewGroup) getView(R.id.layoutStickersFragments));
		mStickersKeyboard.setOnShowKeyBoardListener(this, btnShowStickersKbrd);
	}

	/**
	 * Show dialog to set post time
	 */
	private void dialogSetTime() {
		// Edits happen on a local Calendar c and are committed to mPostponedTimeToPost only by the
		// OK button. The negative button clears the timer back to 0. Reopening the dialog starts
		// from the committed time if one exists.
		View v = getLayoutInflater().inflate(R.layout.dialog_postponed_time, null);
		final Button btnDate = (Button) UIUtils.getView(v, R.id.btnDate);
		final Button btnTime = (Button) UIUtils.getView(v, R.id.btnTime);
		final Calendar c = Calendar.getInstance();
		if (mPostponedTimeToPost != 0) {
			c.setTimeInMillis(mPostponedTimeToPost);
		} else {
			// With no time set, the default is one hour ahead: 3600 * 1000 = 3,600,000 ms.
			c.setTimeInMillis(System.currentTimeMillis() + (3600 * 1000));
		}
			
		// Calendar.MONTH is zero-based, hence the +1. For example, day 5, month 0, year 2030 shows
		// as 05/01/2030.
		btnDate.setText(String.format("%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));
		btnTime.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));

		UIUtils.setBatchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnDate:
					// The date picker opens at the date currently held in c.
					final int year = c.get(Calendar.YEAR);
					final int month = c.get(Calendar.MONTH);
					final int day = c.get(Calendar.DAY_OF_MONTH);

					DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							// The change is tried on a copy so a rejected date leaves c untouched.
							// Only the date fields change; the hour and minute already in c are
							// kept.
							Calendar newCal = Calendar.getInstance();
							newCal.setTimeInMillis(c.getTimeInMillis());
							newCal.set(Calendar.YEAR, year);
							newCal.set(Calendar.MONTH, month);
							newCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

							// A combined date and time earlier than now is refused with a toast,
							// and the button text stays as it was.
							if (newCal.getTimeInMillis() < System.currentTimeMillis()) {
								MyToast.toast(getApplicationContext(), "Отложенное время должно быть больше текущей даты");
								return;
							}

							c.setTimeInMillis(newCal.getTimeInMillis());
							btnDate.setText(String.format("%02d/%02d/%d", dayOfMonth, month + 1, year));

						}
					};

					new DatePickerDialog(getActivity(), mDateSetListener, year, month, day).show();
					break;
				case R.id.btnTime:
					final int hours = c.get(Calendar.HOUR_OF_DAY);
					final int minutes = c.get(Calendar.MINUTE);

					TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hours, int minutes) {
							// Same pattern as the date picker: only hour and minute change on the
							// copy, and the date in c is kept.
							Calendar newCal = Calendar.getInstance();
							newCal.setTimeInMillis(c.getTimeInMillis());
							newCal.set(Calendar.HOUR_OF_DAY, hours);
							newCal.set(Calendar.MINUTE, minutes);

							if (newCal.getTimeInMillis() < System.currentTimeMillis()) {
								MyToast.toast(getApplicationContext(), "Отложенное время должно быть больше текущей даты");
								return;
							}

							c.setTimeInMillis(newCal.getTimeInMillis());
							btnTime.setText(String.format("%02d:%02d", hours, minutes));
						}
					};

					// The final true makes the picker use a 24-hour clock, matching the %02d:%02d
					// label.
					new TimePickerDialog(getActivity(), mTimeSetListener, hours, minutes, true).show();
					break;
				}
			}
		}, btnDate, btnTime);

		new AlertDialog.Builder(mContext).setTitle("Время публикации").setView(v).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// timestampToDate is given seconds, hence the division by 1000.
				mPostponedTimeToPost = c.getTimeInMillis();
				tvPostPonedTime.setVisibility(View.VISIBLE);

				String strDate = CommonUtils.timestampToDate(mPostponedTimeToPost / 1000);
				tvPostPonedTime.setText("Отложенная запись. " + strDate);
			}
		}).setNegativeButton("Убрать таймер", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPostponedTimeToPost = 0;
				tvPostPonedTime.setVisibility(View.GONE);
			}
		}).show();
	}

	/**
	 * Does nothing if a dialog is already showing. This lets SendSticker.preExecute and the
	 * sendGraffiti call that follows it share one dialog.
	 */
	private void createSendingDialog() {
		if (prdSending != null)
			return;

		assignAlertDialog(prdSending = new ProgressDialogBuilder(mContext).setTitle(R.string.text_status_loading)
				.setMessage(R.string.text_sending_message).setCancelable(false).setNegativeButton(R.string.btnCancel, null).show());
	}

	/**
	 * Clearing the field lets the next createSendingDialog build a fresh dialog.
	 */
	private void dismissSendingDialog() {
		CommonUtils.dismissDialog(prdSending);
		prdSending = null;
	}

	/**
	 * Rejects the post only when both the trimmed text and msg_attaches are empty. A post with
	 * attachments but no text is still sent, with an empty message value.
	 */
	private void sendMessage() {
		String tempMsg = mEditMsg.getText().toString().trim();
		if (tempMsg.isEmpty() && msg_attaches.isEmpty()) {
			MyToast.toast(mContext, R.string.toast_message_is_empty);
			return;
		}

		VkApi api = new VkApi(getActivity());
		ArrayList<String> params = VkApi.paramsAsList("message=" + tempMsg, "owner_id=" + owner_id);

		if (!msg_attaches.isEmpty())
			params.add("attachments=" + MsgAttach.compileAttachments(msg_attaches));

		if (mPostponedTimeToPost != 0) {
			// The API expects seconds, so the millisecond time is divided by 1000.
			params.add("publish_date=" + mPostponedTimeToPost / 1000);
		}

		if (chkFriendsOnly.isChecked()) {
			params.add("friends_only=1");
		}

		// Each flag is added only when its box is checked. A box hidden in onCreate but checked
		// there still adds its flag.
		if (chkSignPost.isChecked()) {
			params.add("signed=1");
		}

		if (chkPostAsAdmin.isChecked()) {
			params.add("from_group=1");
		}

		createSendingDialog();

		// The request runs off the UI thread, and the callback is delivered back to the UI thread.
		api.apiThreadWithUiCallback("wall.post", params, new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				// If the activity is already finishing, the result is dropped without touching its
				// views.
				if (isFinishing())
					return;

				dismissSendingDialog();
				if (api.hasError()) {
					// Error 214 whose description contains "already scheduled" gets its own
					// message; every other error shows the generic post error.
					if (api.getError() == 214 && api.getErrorDescription().contains("already scheduled")) {
						MyToast.toastL(getActivity(), R.string.error_postponed_alredy_scheduled);
					} else {
						MyToast.toast(getActivity(), R.string.add_post_error);
					}
				} else {
					// Clearing the field before finish keeps onPause from saving the sent text as
					// a new draft. The stored draft is removed as well.
					mEditMsg.setText("");
					DBHelper.getInstance().removeOption("draft_msg_wall_" + owner_id);

					Intent i = new Intent();
					// is_postponed tells the caller the post was scheduled rather than published.
					if (mPostponedTimeToPost != 0) {
						i.putExtra("is_postponed", true);
					}

					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}

	/**
	 * A sticker from a local set goes through SendSticker, which reuses or uploads the graffiti
	 * and then calls the overload below.
	 */
	private void sendGraffiti(Sticker stkr) {
		new SendSticker(stkr).execute();
	}

	/**
	 * Posts a wall entry whose only attachment is this graffiti document. It uses the same owner,
	 * time and flag parameters as sendMessage, but neither the typed text nor msg_attaches is
	 * sent.
	 */
	private void sendGraffiti(Attachment.Graffiti grf) {
		createSendingDialog();
		VkApi api = new VkApi(getActivity());
		ArrayList<String> params = VkApi.paramsAsList("attachments=doc" + grf.getID());
		params.add("owner_id=" + owner_id);

		if (mPostponedTimeToPost != 0) {
			params.add("publish_date=" + mPostponedTimeToPost / 1000);
		}

		if (chkFriendsOnly.isChecked()) {
			params.add("friends_only=1");
		}

		if (chkSignPost.isChecked()) {
			params.add("signed=1");
		}

		if (chkPostAsAdmin.isChecked()) {
			params.add("from_group=1");
		}

		// On success the activity finishes without clearing the text field, so onPause keeps that
		// text as a draft.
		api.apiThreadWithUiCallback("wall.post", params, new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				if (isFinishing())
					return;

				dismissSendingDialog();
				if (api.hasError()) {
					MyToast.toast(getActivity(), "Post sticker error");
				} else {
					Intent i = new Intent();
					if (mPostponedTimeToPost != 0) {
						i.putExtra("is_postponed", true);
					}

					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}

	/**
	 * Each menu item uses its title's string resource id as its item id, so the click switch can
	 * compare against the same constants.
	 */
	private void showAttachmentsSelectPopup(View v) {

		PopupMenu pm = new PopupMenu(this, v);

		pm.getMenu().add(0, R.string.action_title_photo, 0, R.string.action_title_photo);
		pm.getMenu().add(0, R.string.action_title_document, 0, R.string.action_title_document);
		pm.getMenu().add(0, R.string.menu_send_image_as_sticker, 0, R.string.menu_send_image_as_sticker);

		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.string.action_title_photo:
					// Photo and sticker choices both go through selectImageAsSticker; the flag
					// selects the request code, which later decides between photo attachment and
					// sticker.
					selectImageAsSticker(false);
					break;
				case R.string.action_title_document:
					showDocumentsForAttachment();
					break;
				case R.string.menu_send_image_as_sticker:
					selectImageAsSticker(true);
					break;
				}
				return true;
			}
		});

		pm.show();
	}

	/**
	 * Opens the documents picker. Each chosen document gets a thumbnail row in
	 * layerScrollMsgAttaches and a "doc" entry in msg_attaches holding its owner_id and id.
	 */
	void showDocumentsForAttachment() {
		FragmentDocuments.newInstance(new Callback() {

			@Override
			public void onCallback(Object doc_id, int id) {
				final Attachment.Doc doc = (Attachment.Doc) doc_id;

				final View thumbView = getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);
				layerScrollMsgAttaches.addView(thumbView);
				final TextView tvPercent = (TextView) UIUtils.getView(thumbView, R.id.tvPercentUpload);
				tvPercent.setVisibility(View.GONE);
				final ImageView ivPreview = (ImageView) UIUtils.getView(thumbView, R.id.image);
				final View removeBtn = UIUtils.getView(thumbView, R.id.remove);
				removeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag holds the map key set below. When the tag is present, the
						// matching attachment entry is dropped before the view animates away.
						if (v.getTag() != null) {
							String id = v.getTag().toString();
							msg_attaches.remove(id);
						}

						// The thumbnail shrinks to zero around its centre over 120 ms, and the
						// view is removed only when the animation ends.
						Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setDuration(120);
						anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								layerScrollMsgAttaches.removeView(thumbView);
							}
						});
						thumbView.startAnimation(anim);
					}
				});

				// A document without a preview shows its title in the label along with a generic
				// tinted file icon.
				if (TextUtils.isEmpty(doc.preview_url)) {
					tvPercent.setText(doc.title);
					tvPercent.setVisibility(View.VISIBLE);
					ivPreview.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_file, R.color.md_blue_grey_500));
				} else {
					new ImageCache(getActivity()).useThumbs(true).loadImageToView(doc.preview_url, ivPreview, R.drawable.sticker_loading);
				}

				MsgAttach attach = new MsgAttach();
				attach.type = "doc";
				attach.owner_id = doc.owner_id;
				attach.media_id = doc.id;

				// The key is also stored as the remove button's tag, linking the view to its
				// entry.
				msg_attaches.put(attach.getRandomId(), attach);
				removeBtn.setTag(attach.getRandomId());
			}
		}).show(getSupportFragmentManager(), "docs");
	}

	/**
	 * A plain photo goes straight to uploadPhoto. Sticker mode first shows a confirmation dialog
	 * with a preview, and only the positive button starts the upload.
	 */
	void dialogSendImageAsSticker(final String path, boolean isSticker) {

		if (!isSticker) {
			uploadPhoto(path);
			return;
		}

		ScrollView scrl = new ScrollView(this);
		final LinearLayout main_ll = new LinearLayout(this);
		scrl.addView(main_ll);
		main_ll.setOrientation(LinearLayout.VERTICAL);
		int pad = UIUtils.getPixelsFromDp(8);
		main_ll.setPadding(pad, pad, pad, pad);

		TextView tvInfo = new TextView(this);
		tvInfo.setText(R.string.text_info_image_as_sticker);
		main_ll.addView(tvInfo);

		final ImageView ivPrev = new ImageView(this);
		main_ll.addView(ivPrev);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivPrev.getLayoutParams();
		// Set in raw pixels, not dp. The cast works only because ivPrev was added to main_ll
		// first, which gives it LinearLayout parameters.
		lp.height = lp.width = 128;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		ivPrev.setAdjustViewBounds(true);
		ivPrev.setScaleType(ImageView.ScaleType.FIT_CENTER);

		Bitmap b = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inSampleSize 2 decodes at half width and height, a quarter of the pixels. If memory
			// runs out the error is swallowed and the preview stays blank.
			opt.inSampleSize = 2;
			b = BitmapFactory.decodeFile(path, opt);
			ivPrev.setImageBitmap(b);
		} catch (OutOfMemoryError e) {
		}

		final Bitmap bm = b;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons release the preview bitmap. The positive one also starts
				// uploadImageAsSticker on a new thread, because that method does its network work
				// synchronously and posts its UI work back through onUiThread.
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					ivPrev.setImageBitmap(null);
					if (bm != null && !bm.isRecycled())
						bm.recycle();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Analytics.sendReport("Info", "sendedImageAsSticker");
					createSendingDialog();
					new Thread() {
						public void run() {
							uploadImageAsSticker(path);
						}
					}.start();
					ivPrev.setImageBitmap(null);
					if (bm != null && !bm.isRecycled())
						bm.recycle();
					break;
				}
			}
		};

		new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.btnSendSticker).setView(scrl)
				.setNegativeButton(R.string.btnCancel, onClickListener).setPositiveButton(R.string.btnSendSticker, onClickListener).show();

	}

	/**
	 * Checks in order that the file exists, that the photos permission is granted and that fewer
	 * than 10 attachments are held. Only then does it add a thumbnail and start the upload.
	 */
	private void uploadPhoto(final String path) {
		if (!new File(path).exists()) {
			MyToast.toast(getActivity(), R.string.toast_error_file_not_found);
			return;
		}

		// After the user accepts the permission request, the callback calls uploadPhoto again with
		// the same path.
		if (!VkApi.hasPermisson("photos")) {
			VKPermissionsHelper vkHelper = new VKPermissionsHelper(this);

			vkHelper.setOnAcceptedCallback(new Callback() {

				@Override
				public void onCallback(Object data, int msgId) {
					uploadPhoto(path);
				}
			}).assignToOnResult(getActivity()).requestPermissions(getString(R.string.title_upload_photo),
					getString(R.string.text_request_permission_photos), CommonUtils.ADDITIONAL_SCOPES);
			return;
		}

		if (msg_attaches.size() >= 10) {
			MyToast.toast(mContext, R.string.toast_attachmnets_limit);
			return;
		}

		final View thumbView = getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);
		layerScrollMsgAttaches.addView(thumbView);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Requests a subsampled decode; the decoder may round the factor to a power of two.
		// ThumbnailUtils then centre-crops the result to 148 by 148.
		opt.inSampleSize = 3;
		final Bitmap b = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, opt), 148, 148);
		final ImageView iv = (ImageView) UIUtils.getView(thumbView, R.id.image);
		iv.setImageBitmap(b);

		final TextView tvPercent = (TextView) UIUtils.getView(thumbView, R.id.tvPercentUpload);
		tvPercent.setText("loading...");
		final View removeBtn = UIUtils.getView(thumbView, R.id.remove);
		removeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					String id = v.getTag().toString();
					msg_attaches.remove(id);
				}

				Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(120);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The thumbnail bitmap is recycled only after the view has stopped drawing
						// it.
						if (b != null) {
							iv.setImageBitmap(null);
							b.recycle();
						}
						layerScrollMsgAttaches.removeView(thumbView);
					}
				});
				thumbView.startAnimation(anim);
			}
		});

		new Thread() {
			public void run() {
				// Runs three steps off the UI thread: get an upload URL (passing group_id for
				// groups), upload the file while reporting progress, and save with
				// photos.saveWallPhoto. Every view change goes through onUiThread.
				VkApi api = new VkApi(getActivity());
				try {
					// 1) getting upload url
					if (!isGroup)
						api.api_p("photos.getWallUploadServer");
					else
						api.api_p("photos.getWallUploadServer", "group_id=" + VKParse.getAbsGroupId(owner_id));

					// A failure here only marks the thumbnail in red; no attachment entry is
					// created.
					if (api.hasError()) {
						onUiThread(new Runnable() {
							public void run() {
								tvPercent.setText(R.string.label_error_short);
								UIUtils.setTextColotRes(tvPercent, R.color.md_red_400);
							}
						});
						return;
					}

					// 2) uploading
					String url = api.getResponseString("upload_url");

					// Progress arrives as a percentage. 100 means the file is sent and saving is
					// still pending, so "loading..." is shown again.
					api.uploadPhoto(url, path, new Callback() {
						@Override
						public void onCallback(Object data, final int loadedSize) {
							onUiThread(new Runnable() {
								public void run() {
									if (loadedSize == 100) {
										tvPercent.setText("loading...");
									} else {
										tvPercent.setText(loadedSize + " %");
									}
								}
							});
						}
					});

					String text = api.getResponse();

					// The upload reply must hold server, photo and hash, which are passed
					// unchanged to saveWallPhoto. A missing key throws, and the catch below marks
					// the thumbnail as an error.
					JSONObject obj = new JSONObject(text);
					String server = obj.getString("server");
					final String photo = obj.getString("photo");
					String hash = obj.getString("hash");

					// saving
					String params;
					// A group wall saves with group_id and a user wall with user_id.
					if (VkUtils.isGroup(owner_id)) {
						params = "group_id=" + VKParse.getAbsGroupId(owner_id);
					} else {
						params = "user_id=" + owner_id;
					}
					api.api_p("photos.saveWallPhoto", "photo=" + photo, "server=" + server, "hash=" + hash, params);

					if (api.hasError()) {
						onUiThread(new Runnable() {
							public void run() {
								tvPercent.setText("error");
								UIUtils.setTextColotRes(tvPercent, R.color.md_red_400);
							}
						});
						return;
					}

					// The first element of the response array holds the saved photo's owner_id and
					// id.
					JSONObject data = api.getResponseArray().getJSONObject(0);
					String ownerId = data.getString("owner_id");
					String mediaId = data.getString("id");

					MsgAttach attach = new MsgAttach();
					attach.type = "photo";
					attach.owner_id = ownerId;
					attach.media_id = mediaId;

					// The photo is added to msg_attaches only after saving succeeds, so a failed
					// upload leaves a thumbnail with nothing to send.
					msg_attaches.put(attach.getRandomId(), attach);
					removeBtn.setTag(attach.getRandomId());

					onUiThread(new Runnable() {
						public void run() {
							// INVISIBLE hides the label but keeps its space in the row.
							tvPercent.setVisibility(View.INVISIBLE);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					onUiThread(new Runnable() {
						public void run() {
							tvPercent.setText("error");
							UIUtils.setTextColotRes(tvPercent, R.color.md_red_400);
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Runs on a worker thread. uploadGraffiti yields an Attachment.Graffiti on success; null or a
	 * VkApi is treated as failure. On success the post goes out on the UI thread, and the graffiti
	 * is stored under the "custom" category with key owner_id_id.
	 */
	private void uploadImageAsSticker(String path) {
		final File file = new File(path);

		if (!file.exists()) {
			MyToast.toast(this, R.string.toast_error_file_not_found);
			return;
		}

		UploadHelper uploadHelper = new UploadHelper(getActivity());

		Object o = uploadHelper.uploadGraffiti(file.getPath());

		if (o == null || o instanceof VkApi) {
			MyToast.toast(mContext, "Send sticker error");
			onUiThread(new Runnable() {
				public void run() {
					dismissSendingDialog();
				}
			});
			return;
		}

		final Attachment.Graffiti grf = (Attachment.Graffiti) o;

		onUiThread(new Runnable() {

			@Override
			public void run() {
				sendGraffiti(grf);
			}
		});

		// save for "custom" category
		DBHelper.getInstance().saveStickerIdentifier("custom", grf.owner_id + "_" + grf.id, grf);

		// When the setting is on (the default), the graffiti is added to the added-stickers list,
		// and the added_stickers_changed flag is set so the change can be noticed.
		if (Sets.getBoolean("setting_autoadd_imagesticker", true)) {
			DBHelper.getInstance().addExternalSticker(grf);
			Sets.set("added_stickers_changed", true);
		}
	}

	/**
	 * On API 23 and above, a missing storage permission triggers a request and returns.
	 * onRequestPermissionsResult then reopens the attachment popup so the user can choose again.
	 */
	private void selectImageAsSticker(boolean withLaunch) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				MyToast.toast(mContext, R.string.toast_required_externalstorage_permission_read);
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Const.ACTION_REQUEST_PERMISSION_API23);
				return;
			}

		showImageChooser(withLaunch ? Const.ACTION_SELECT_IMAGE_FOR_STICKER : Const.ACTION_SELECT_IMAGE_FOR_ATTACH);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. After a grant the popup is reopened, unless the
		// activity is finishing, and the cache and files directories are cleared.
		if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (!isFinishing())
				btnShowAttachments.performClick();
			FileUtils2.clearFolder(mContext, mContext.getCacheDir().toString());
			FileUtils2.clearFolder(mContext, mContext.getFilesDir().toString());
		}
	}

	/**
	 * Requests any openable image through a chooser; the result returns to onActivityResult under
	 * the given request code.
	 */
	private void showImageChooser(int reqestCode) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.hint_select_image)), reqestCode);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Opening gallery error", Toast.LENGTH_SHORT).show();
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("file/*");
			startActivityForResult(intent, reqestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Both image request codes resolve a file path from the returned URI. The code itself says
		// whether the image becomes a sticker or a photo attachment.
		case Const.ACTION_SELECT_IMAGE_FOR_STICKER:
		case Const.ACTION_SELECT_IMAGE_FOR_ATTACH:
			if (resultCode == Activity.RESULT_OK) {
				String path = OpenFileHelper2.getPath(this, data.getData());
				boolean withLaunch = requestCode == Const.ACTION_SELECT_IMAGE_FOR_STICKER;

				if (path != null) {
					dialogSendImageAsSticker(path, withLaunch);
				} else {
					MyToast.toast(getActivity(), "Select file error null");
				}
			}
			break;
		// Returning from the stickers list refreshes the keyboard's stickers.
		case Const.ACTION_STICKERS_LIST:
			if (mStickersKeyboard != null)
				mStickersKeyboard.updateStickers();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible sticker keyboard and resets its toggle icon; only a second
		// press leaves the screen.
		if (mStickersKeyboard.isVisible()) {
			mStickersKeyboard.hide();
			btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.ic_stickers_keybrd, R.color.color_chat_button));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Only non-empty text is stored. An empty field leaves any earlier stored draft in place.
		String msg = mEditMsg.getText().toString();
		if (msg.length() > 0) {
			DBHelper.getInstance().setOption("draft_msg_wall_" + owner_id, msg);
		}
		super.onPause();
	}

	/**
	 * Posts a sticker from a local set. preExecute reuses a graffiti already uploaded for this
	 * set_id, filename and user. Otherwise the file is uploaded in doInBackground, and postExecute
	 * posts it or closes the dialog.
	 */
	private class SendSticker extends DataLoader {
		private File file;
		private Sticker sticker;
		private Attachment.Graffiti uploadedGraffiti;

		SendSticker(Sticker sticker) {
			this.sticker = sticker;
		}

		@Override
		public void preExecute() {
			// loading from Database if exists
			Attachment.Graffiti grf = DBHelper.getInstance().getStickerById(sticker.set_id, sticker.filename, VkApi.getUserId());
			// The cached graffiti is posted directly, and cancel() stops the upload steps.
			if (grf != null) {
				ActivityCreateWallPost.this.sendGraffiti(grf);
				cancel();
				return;
			}

			// Local sticker files live at the stickers directory plus set_id/filename.
			file = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);

			if (!file.exists()) {
				MyToast.toast(ActivityCreateWallPost.this.mContext, R.string.toast_error_file_not_found);
				ActivityCreateWallPost.this.prdSending = null;
				cancel();
				return;
			}

			ActivityCreateWallPost.this.createSendingDialog();
		}

		@Override
		public void doInBackground() {
			UploadHelper uploadHelper = new UploadHelper(ActivityCreateWallPost.this.getActivity());
			String title = sticker.getTitleForDoc();
			// Uploads with the sticker's document title; the same null-or-VkApi check as
			// uploadImageAsSticker marks failure.
			Object obj = uploadHelper.uploadGraffiti(file.getPath(), title, null);

			if (obj == null || obj instanceof VkApi) {
				MyToast.toast(ActivityCreateWallPost.this.mContext, "Send sticker error");
				return;
			}

			uploadedGraffiti = (Attachment.Graffiti) obj;
			// save identifier to database
			DBHelper.getInstance().saveStickerIdentifier(sticker.set_id, sticker.filename, uploadedGraffiti);
		}

		@Override
		public void postExecute() {
			// If the upload failed, uploadedGraffiti is still null, so only the progress dialog is
			// closed.
			if (uploadedGraffiti != null) {
				ActivityCreateWallPost.this.sendGraffiti(uploadedGraffiti);
			} else {
				ActivityCreateWallPost.this.dismissSendingDialog();
			}
		}
	}
}
