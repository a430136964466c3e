/*
 * Runs wall post actions against the VK API from the UI: restoring, deleting, reposting to the
 * wall or to chosen dialogs, and adding or removing bookmarks. Restore and delete set the post's
 * is_deleted flag before the request and revert it in the VKCallback when the call fails.
 * Bookmarking sets isFavourite from the result. Reposting starts from a popup menu. Its choice
 * opens either a wall-repost input dialog or a dialog picker, followed by a message input dialog.
 * Optional Callback objects receive an integer result so the caller can refresh its view.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;

public class VKHelper {
	/**
	 * Clears the deleted flag before the call and sets it back on failure; the callback reports 0 on
	 * failure, 1 on success.
	 */
	public static void restorePost(final News wallpost, final Context context, final Callback callback) {
		VkApi api = new VkApi(context);
		VKCallback vkcb = new VKCallback() {
			
			@Override
			public void onResult(VkApi result) {
				if(!result.response1isOk()) {
					wallpost.is_deleted = true;
					MyToast.toast(context, R.string.toast_error_restore_wall_post);
				} else {
					MyToast.toast(context, R.string.toast_wall_post_restored);
				}
				
				if(callback != null) {
					callback.onCallback(null, result.response1isOk() ? 1 : 0);
				}
			}
		};
		
		// The flag is cleared before the request, so the post counts as restored while the call
		// runs. onResult sets it back if the call fails.
		wallpost.is_deleted = false;
		api.apiThreadWithCallback(vkcb, "wall.restore", "owner_id", wallpost.ownerId, "post_id", wallpost.postId);
	}
	
	/**
	 * Mirror of restorePost: marks the post deleted before wall.delete and clears the mark on
	 * failure. A toast reports the outcome, and the callback gets 1 on success and 0 otherwise.
	 */
	public static void deletePost(final News wallpost, final Context context, final Callback callback) {
		VkApi api = new VkApi(context);
		VKCallback vkcb = new VKCallback() {
			
			@Override
			public void onResult(VkApi result) {
				if(!result.response1isOk()) {
					wallpost.is_deleted = false;
					MyToast.toast(context, R.string.toast_error_delete_wall_post);
				} else {
					MyToast.toast(context, R.string.toast_wall_post_deleted);
				}
				
				if(callback != null) {
					callback.onCallback(null, result.response1isOk() ? 1 : 0);
				}
			}
		};
		
		wallpost.is_deleted = true;
		api.apiThreadWithUiCallback(vkcb, "wall.delete", "owner_id", wallpost.ownerId, "post_id", wallpost.postId);
	}
	
	
	/**
	 * Shows a two-item menu. Item 1 reposts to the wall, and item 2 opens a dialog picker so the
	 * post can be sent as a message. The callback stored in the view's tag under id_callback_item
	 * is passed on only to the wall repost.
	 */
	public static void repostWallPost(final News wallpost, View v) {
		final Context context = v.getContext();
		final Callback callback = (Callback) v.getTag(R.id.id_callback_item);
		PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
		MenuItem mi = popupMenu.getMenu().add(0, 1, 0, R.string.menu_action_repost_to_wall);
		// Wall repost is disabled for a group post whose from_id differs from its owner.
		if(wallpost.isGroup && !wallpost.ownerId.equals(wallpost.from_id))
			mi.setEnabled(false);
		
		popupMenu.getMenu().add(0, 2, 0, R.string.menu_action_share_to_friend);
		popupMenu.show();
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case 1:
					// The menu item stays enabled when canShareToWall is false. That case is
					// caught only here and shows a long toast instead.
					if(wallpost.canShareToWall) {
						repostToWall(wallpost, context, callback);
					} else {
						MyToast.toastL(context, R.string.toast_share_public_denied);
					}
					break;
				case 2:
					FragmentDialogs fd = FragmentDialogs.newInstance(new Callback() {
						
						@Override
						public void onCallback(Object obj, int res) {
							// The picker returns either one VKMessage or a list of them. Both are
							// turned into a list for repostToDialog.
							ArrayList<VKMessage> dialogs = null;
							if(obj instanceof VKMessage) {
								VKMessage vkm = (VKMessage) obj;
								dialogs = new ArrayList<VKMessage>(1);
								dialogs.add(vkm);
							} else {
								dialogs = (ArrayList<VKMessage>) obj;
							}
							
							VKHelper.repostToDialog(wallpost, dialogs, context);
						}
					});
					
					fd.setSelectableDialogs();
					
					fd.show(((ActivityExtended)UIUtils.scanForActivity(context))
							.getSupportFragmentManager(), "repost");
					break;
				}
				// Returning false reports the click as not consumed.
				return false;
			}
		});
	}
	
	/**
	 * Asks for an optional text, then sends the post as a wall attachment to the chosen dialogs.
	 * For one dialog the title shows the chat title or the peer's name. For several dialogs it
	 * shows their count.
	 */
	private static void repostToDialog(final News wallpost, final ArrayList<VKMessage> dialogs, final Context context) {
		View dialogView = UIUtils.inflate(context, R.layout.dialog_input);
		TextView tvTitle = (TextView) UIUtils.getView(dialogView, R.id.tvTitleInput);
		
		if(dialogs.size() == 1) {
			VKMessage first = dialogs.get(0);
			tvTitle.setText(first.isChat ? first.title : VkUtils.getNameById(first.peer_id));
		} else {
			tvTitle.setText(String.format("Отправить пост в %d диалога?", dialogs.size()));
		}
		
		UIUtils.setTextColotRes(tvTitle, R.color.md_blue_500);
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.title_repost_to_message)
		.setView(dialogView)
		.setNegativeButton(R.string.btnCancel, null)
		.setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity act = UIUtils.scanForActivity(context);
				final ProgressDialog progress = 
						new ProgressDialogBuilder(context).setTitle(R.string.title_loading)
						.setMessage(R.string.text_please_wait).setCancelable(false)
						.setNegativeButton(R.string.btnCancel, null).build();
				progress.show();
				if(act != null && act instanceof ActivityExtended)
					((ActivityExtended)act).assignAlertDialog(progress);
				
				// The message parameter is built from the trimmed input. An empty input still
				// sends "message=" along with the attachment.
				final String msg = "message=" + ((EmojiEditText)((AlertDialog) dialog).findViewById(R.id.edtMessage)).getText().toString().trim();
				
				// A single dialog is sent with one request, and a successful result opens that
				// dialog. Several dialogs are sent one by one on a background thread.
				if(dialogs.size() == 1) {
					final VKMessage first = dialogs.get(0);
					// The attachment format is wall<owner>_<post>. For example, owner -5 and post
					// 42 give wall-5_42.
					new VkApi(context).apiThreadWithUiCallback("messages.send",
							VkApi.paramsAsList("peer_id=" + first.peer_id, "random_id=" + CommonUtils.getRandomId(),
									msg, "attachment=wall" + wallpost.ownerId + "_" + wallpost.postId),
							new VKCallback() {
						
						@Override
						public void onResult(VkApi result) {
							if(progress.isShowing())
								progress.dismiss();
							
							if(result.hasError()) {
								MyToast.toast(context, "Error: " + result.getErrorDescription());
							} else {
								MyToast.toast(context, R.string.toast_message_sent);
								ActivityDialog.showDialog(first, context);
							}
						}
					});
				} else {
					//множественная отправка
					new Thread() {
						@Override
						public void run() {
							final Handler mainHandler = new Handler(Looper.getMainLooper());
							VkApi api = new VkApi(context);
							// The pause between sends shrinks as the count grows. For example, 4
							// dialogs give 250 ms each, so the pauses add up to about one second
							// plus request time.
							int delay = 1000 / dialogs.size();
							for(VKMessage vkm : dialogs) {
								api.api("messages.send",
										VkApi.paramsAsList("peer_id=" + vkm.peer_id, "random_id=" + CommonUtils.getRandomId(),
												msg, "attachment=wall" + wallpost.ownerId + "_" + wallpost.postId));
								Utils.sleep(delay);
							}
							
							MyToast.toast(context, R.string.toast_message_sent);
							
							// Dismissal is posted to the main looper because the progress dialog
							// belongs to the UI thread.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(progress.isShowing())
										progress.dismiss();
								}
							});
						}
					}.start();
				}
			}
		}).show();
	}
	
	/**
	 * Asks for an optional comment and calls wall.repost with the same wall<owner>_<post> object.
	 * On success it marks the post reposted, increments its repost count and passes 5 to the
	 * callback.
	 */
	private static void repostToWall(final News wallpost, final Context context, final Callback callback) {
		View dialogView = UIUtils.inflate(context, R.layout.dialog_input);
		TextView tvTitle = (TextView) UIUtils.getView(dialogView, R.id.tvTitleInput);
		tvTitle.setText(R.string.text_wall_repost_dialog);
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.title_wall_repost_dialog)
		.setView(dialogView)
		.setNegativeButton(R.string.btnCancel, null)
		.setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity act = UIUtils.scanForActivity(context);
				final ProgressDialog progress = 
						new ProgressDialogBuilder(context).setTitle(R.string.title_loading)
						.setMessage(R.string.text_please_wait).setCancelable(false)
						.setNegativeButton(R.string.btnCancel, null).build();
				progress.show();
				if(act != null && act instanceof ActivityExtended)
					((ActivityExtended)act).assignAlertDialog(progress);
				
				String msg = ((EmojiEditText)((AlertDialog) dialog).findViewById(R.id.edtMessage)).getText().toString().trim();
				new VkApi(context).apiThreadWithUiCallback("wall.repost",
						VkApi.paramsAsList("object=wall" + wallpost.ownerId + "_" + wallpost.postId, "message=" + msg),
						new VKCallback() {
					
					@Override
					public void onResult(VkApi result) {
						// Progress is dismissed before either outcome is handled, so it never
						// stays open after the response.
						if(progress.isShowing())
							progress.dismiss();
						
						if(result.hasError()) {
							MyToast.toast(context, "Error: " + result.getErrorDescription());
						} else {
							wallpost.isReposted = true;
							wallpost.countReposts++;
							
							if(callback != null)
								callback.onCallback(null, 5);
							
							MyToast.toast(context, R.string.toast_repost_was_posted);
						}
					}
				});
			}
		}).show();
	}
	
	/**
	 * Chooses fave.addPost or fave.removePost from the flag. On success isFavourite takes the
	 * requested value, and on failure it takes the opposite. A long toast states which happened.
	 */
	public static void bookmarkWallPost(final News wallpost, final Context context, final boolean isAddToBookmark) {
		String method = isAddToBookmark ? "fave.addPost" : "fave.removePost";
		new VkApi(context).apiThreadWithUiCallback(method, 
				new String[]{"owner_id", wallpost.ownerId, "id", wallpost.postId}, 
				new VKCallback() {
			
			@Override
			public void onResult(VkApi result) {
				String toastText;
				if(result.ok()) {
					toastText = "Запись " + (isAddToBookmark ? "добавлена в закладки" : "удалена из закладок");
					wallpost.isFavourite = isAddToBookmark;
				} else {
					toastText = "Ошибка при " + (isAddToBookmark ? "добавлении в закладки" : "удалении из закладок");
					wallpost.isFavourite = !isAddToBookmark;
				}
				
				MyToast.toastL(context, toastText);
			}
		});
	}
}
