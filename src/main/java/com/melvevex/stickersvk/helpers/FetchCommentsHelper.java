/*
 * Runs the comment screen for one VK item (a photo, market product, video, board topic or wall
 * post): it pages comments into a RecyclerView, sends text, photo, document and sticker comments,
 * and can post on behalf of a group. setData must come first, because the GetData it builds
 * supplies the API method names, parameter names and ids that every load and send uses. Loads run
 * as CommentsLoader or CommentsThreadLoader tasks that merge their results into adapter.mList.
 * Each send path builds its parameters from GetData plus the shared reply target, attachment map
 * and send-as-group state. A successful send goes through onCommendSent, which clears that state
 * and starts a loader for the new comment.
 */
package com.melvevex.stickersvk.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.adapters.AdapterComments;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.fragments.FragmentDocuments;
import com.melvevex.stickersvk.fragments.FragmentGroups;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.view.StickersKeyboard;
import com.melvevex.stickersvk.vk.MsgAttach;
import com.melvevex.stickersvk.vk.UserLoader;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.Attachment.Graffiti;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.melvevex.stickersvk.vk.entities.VKComment.CommentType;
import com.melvevex.stickersvk.vk.entities.VKCommentThread;
import com.melvevex.stickersvk.vk.entities.VKGroup;
import com.melvevex.stickersvk.vk.entities.VKTopic;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views looked up from the hosting activity and the state shared by all send and load
 * paths, so every method here must run on the UI thread unless it starts its own worker thread.
 */
public class FetchCommentsHelper {

	/**
	 * Null until setData is called; every loader and send path reads it, so none of them may run
	 * before setData.
	 */
	GetData mData;
	private MyToast mToast;
	ActivityExtended mActivity;
	private RecyclerView mListViewComments;
	private ProgressBar prgLoadingComments;
	EmojiEditText mEditCommentText;
	private ImageButton btnSendComment,btnShowStickerKeyboard,btnShowAttachments;

	private LinearLayoutManager mLayoutManager;

	private AdapterComments adapter;
	/**
	 * Pending attachments for the next comment, keyed by MsgAttach.getRandomId(); each attachment
	 * tile stores the same key as the tag of its remove button. It is emptied after a successful
	 * send in onCommendSent.
	 */
	private HashMap<String,MsgAttach> msg_attaches = new HashMap<String,MsgAttach>();

	/**
	 * -1 means not yet known (no query made or the query failed), 0 or 1 come from the is_admin
	 * field of groups.getById. The sticker paths show the send-as dialog for any value other than
	 * 0, so -1 also prompts.
	 */
	int isAdmin = -1;
	/**
	 * When true, every send adds from_group with as_admin_group_id; both are set together by the
	 * admin menu, the group picker and the send-as dialog.
	 */
	boolean sendAsAdmin = false;
	/**
	 * Cleared once an upload meant for the group comes back owned by another id; after that,
	 * stickers are uploaded under the user even while sendAsAdmin is on.
	 */
	private boolean canUploadAsAdmin = true;
	String as_admin_group_id = "";
	private View mLayerCommentInput, layerReplyAsAdmin;
	private SwipyRefreshLayout swipyrefreshlayout;
	private LinearLayout mLayerReplies;
	public StickersKeyboard mStickersKeyboard;
	private ImageButton iBtnResetAsAdmin;
	private ViewGroup layerScrollMsgAttaches;
	private TextView tvAdminGroupTitle;
	private TextView tvCommentsStatus, tvListTitle;
	private Button btnLoadMore;
	private String avatar_small_size_vk_tag;
	/**
	 * Offset for the next descending page; each page load adds the number of items it got, and a
	 * pull from the top resets it to 0.
	 */
	private int comment_offset = 0;
	private News mNewsItem;
	private boolean comments_is_end = false;
	/**
	 * True while a top refresh or a thread load is running; onCommendSent skips its reload and the
	 * list ignores thread-holder clicks while it is set.
	 */
	private boolean flag_comments_is_loading = false;
	private boolean thread_comments_is_loading = false;
	private boolean can_post_comment = true;
	/**
	 * Id of the newest loaded comment, used as start_comment_id when fetching comments added after
	 * it; empty after a reset.
	 */
	private String last_comment_id = "";

	/**
	 * Binds the comment input, progress bar, refresh layout and reply layers by id from the
	 * activity's own layout, so the activity must have inflated a layout that contains all of
	 * them. Two header rows (status/title and the load-more button) are added before the adapter
	 * is attached.
	 */
	public FetchCommentsHelper(final RecyclerView list, ActivityExtended activity){
		mActivity  = activity;
		mListViewComments = list;

		// Kept in a field because the loaders scroll through it after inserting rows.
		mLayoutManager = new LinearLayoutManager(mActivity);
		list.setLayoutManager(mLayoutManager);

		adapter = new AdapterComments(mActivity);
		mToast = new MyToast(mActivity);
		avatar_small_size_vk_tag = mActivity.getString(R.string.small_avatar_size);

		prgLoadingComments = (ProgressBar) mActivity.findViewById(R.id.progressBarLoadingComments);
		btnSendComment = (ImageButton) mActivity.findViewById(R.id.btnSendComment);
		mEditCommentText = (EmojiEditText) mActivity.findViewById(R.id.etComment);
		mLayerCommentInput = mActivity.findViewById(R.id.layerCommentInput);
		swipyrefreshlayout = (SwipyRefreshLayout) mActivity.findViewById(R.id.swipyrefreshlayout);
		mLayerReplies = (LinearLayout) mActivity.findViewById(R.id.layerReplies);
		btnShowStickerKeyboard = (ImageButton) mActivity.findViewById(R.id.btnShowStickerKeyboard);
		btnShowAttachments = (ImageButton) mActivity.findViewById(R.id.btnShowAttachments);
		layerScrollMsgAttaches = (ViewGroup) mActivity.findViewById(R.id.layerScrollMsgAttaches);

		layerReplyAsAdmin = mActivity.findViewById(R.id.layerReplyAsAdmin);
		tvAdminGroupTitle = (TextView) layerReplyAsAdmin.findViewById(R.id.tvAdminGroupTitle);
		iBtnResetAsAdmin = (ImageButton) layerReplyAsAdmin.findViewById(R.id.iBtnResetAsAdmin);

		tvAdminGroupTitle.setText("");

		btnSendComment.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_send_black_24dp, R.color.color_chat_button));
		btnShowStickerKeyboard.setImageDrawable(UIUtils.getTintDrawable(mActivity,R.drawable.ic_stickers_keybrd,R.color.color_chat_button));
		btnShowAttachments.setImageDrawable(UIUtils.getTintDrawable(mActivity,R.drawable.ic_attach_file_black_36dp,R.color.color_chat_button));

		layerReplyAsAdmin.setVisibility(View.GONE);
		mLayerReplies.setVisibility(View.GONE);

		swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTH);

		// Gives focus to a placeholder view so the comment field does not start out focused.
		mActivity.findViewById(R.id.dummyFocusLayout).requestFocus();

		View headerView = mActivity.getLayoutInflater().inflate(R.layout.comments_item_header,null);
		tvCommentsStatus = UIUtils.getView(headerView, R.id.tvCommentsStatus);
		tvListTitle = UIUtils.getView(headerView, R.id.tvListTitle);
		View headerLoadMore = mActivity.getLayoutInflater().inflate(R.layout.comments_item_load_more,null);
		btnLoadMore = UIUtils.getView(headerLoadMore, R.id.btnLoadMore);

		// Both headers sit before the comment rows; the loaders add adapter.getHeadersCount() when
		// turning an index of adapter.mList into a list position.
		adapter.addHeader(headerView,-1);
		adapter.addHeader(headerLoadMore,-1);
		list.setAdapter(adapter);

		adapter.setOnItemClickCallback(onListItemClickCallback);
		adapter.onPopupClickCallback = onPopupClickCallback;

		// A pull from the top resets paging and clears the list before loading the newest page; a
		// pull from the bottom loads only comments newer than last_comment_id.
		swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				CommentsLoader loader = new CommentsLoader();
				if(direction==SwipyRefreshLayoutDirection.TOP){
					comments_is_end = false;
					comment_offset = 0;
					last_comment_id = "";
					// Set here so that a send finishing during the reload does not start a second
					// loader; postExecute clears it.
					flag_comments_is_loading = true;
					adapter.mList.clear();
					adapter.notifyDataSetChanged();
				}else{
					loader.after_add_new_comment = true;
				}
				loader.execute();
			}
		});

		prgLoadingComments.setVisibility(View.GONE);
		list.addOnScrollListener(onScrollListener);
		tvCommentsStatus.setText(R.string.text_loading_comments);

		btnSendComment.setOnClickListener(onClickListener);
		btnSendComment.setOnLongClickListener(onLongClickListener);
		btnShowAttachments.setOnClickListener(onClickListener);
		
		btnLoadMore.setVisibility(View.GONE);
		btnLoadMore.setOnClickListener(onClickListener);

		tvAdminGroupTitle.setOnClickListener(onClickListener);
		iBtnResetAsAdmin.setOnClickListener(onClickListener);


		// Tints the send button blue while the field holds text and back to the default colour
		// when it is empty.
		mEditCommentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0)
					UIUtils.setImageViewTint(btnSendComment,R.drawable.ic_send_black_24dp,R.color.md_blue_500);
				else
					UIUtils.setImageViewTint(btnSendComment, R.drawable.ic_send_black_24dp, R.color.color_chat_button);
			}
		});

		setStickersKeyboard();
	}

	/**
	 * Inserts an extra header row at the given position through the adapter.
	 */
	public void addHeaderToList(View view, int pos){
		adapter.addHeader(view, pos);
	}

	/**
	 * Creates the sticker keyboard only once and wires its three pick callbacks. Each callback
	 * shows the send-as dialog when the user may be an admin (isAdmin not 0) and no group is
	 * chosen yet; otherwise it sends at once.
	 */
	private void setStickersKeyboard() {
		if(mStickersKeyboard==null)
			mStickersKeyboard = new StickersKeyboard(mActivity);

		mStickersKeyboard.setEmojiconEditText(mEditCommentText);
		mStickersKeyboard.setOnStickerSelected(new Callback() {
			@Override
			public void onCallback(Object obj, int id) {
				final Sticker sticker= (Sticker) obj;
				if(isAdmin != 0 && !sendAsAdmin){
					askSendAsAdmin(sticker);
				}else{
					sendGraffiti(sticker);
				}
			}
		});
		mStickersKeyboard.setOnRecentStickerSelected(new Callback() {
			@Override
			public void onCallback(Object item, int id) {
				final Graffiti graffiti = (Graffiti) item;
				if(isAdmin != 0 && !sendAsAdmin){
					askSendAsAdmin(graffiti,false);
				}else{
					sendGraffiti(graffiti);
				}
			}
		});
		mStickersKeyboard.setOnAddedStickerClick(new Callback() {
			@Override
			public void onCallback(Object item, int id) {
				final Graffiti graffiti = (Graffiti) item;
				if(isAdmin != 0 && !sendAsAdmin){
					askSendAsAdmin(graffiti,true);
				}else{
					sendGraffiti(graffiti);
					// Sending an added sticker also refreshes the keyboard's recent list.
					mStickersKeyboard.updateRecent();
				}
			}
		});

		// The keyboard is placed in the activity's layoutStickersFragments container and toggled
		// by the sticker button.
		mStickersKeyboard.inflateTo((ViewGroup) mActivity.findViewById(R.id.layoutStickersFragments));
		mStickersKeyboard.setOnShowKeyBoardListener(mActivity, btnShowStickerKeyboard);

	}

	/**
	 * Shortcut for stickers: the recent list is not refreshed after the send.
	 */
	private void askSendAsAdmin(Sticker sticker) {
		askSendAsAdmin(sticker, false);
	}

	/**
	 * Offers three choices: index 0 sends as the user, index 1 as the group that owns the item,
	 * index 2 opens a group picker. The picker's callback stores the chosen group, turns
	 * sendAsAdmin on, updates the banner and then sends, so the sticker goes out only after a
	 * group is picked.
	 */
	private void askSendAsAdmin(final Object graffitiObject, final boolean removeFromAdded){
		String[] msgs = new String[]{mActivity.getString(R.string.popup_reply_as_user),mActivity.getString(R.string.menu_action_reply_as_admin), mActivity.getString(R.string.menu_action_reply_as_selected_group)};
		final Callback callback = new Callback() {
			public void onCallback(Object value, int id) {
				VKGroup gr = (VKGroup) value;
				as_admin_group_id = gr.id;
				sendAsAdmin = true;
				updateSendAsAdminLayer();

				sendGraffitiAsAdmin(graffitiObject, removeFromAdded);
			}
		};
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.title_send_sticker)
		.setItems(msgs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final int disallowedMsg = R.string.toast_comment_on_content_disallowed;
				// Choosing another group is allowed only for wall comments, and only when the last
				// load reported groups_can_post.
				if(which==2){
					if(mData.mCommentType!=CommentType.comment){
						MyToast.toastL(mActivity, disallowedMsg);
						return;
					}
					if(!groups_can_post){
						MyToast.toastL(mActivity, R.string.toast_group_comments_disallowed);
						return;
					}
					final FragmentGroups fgc = FragmentGroups.getInstanceForSelectAdminGroup(callback, VKParse.getAbsGroupId(mData.owner_id));
					fgc.show(mActivity.getSupportFragmentManager(), "fgc");
					return;
				}

				// Sending as the owner group needs a group-owned item; for a user-owned item the
				// dialog shows a toast and nothing is sent.
				if(which==1){
					if(mData.ownerIsGroup()){
						sendAsAdmin = true;
						as_admin_group_id = VKParse.getAbsGroupId(mData.owner_id);
						updateSendAsAdminLayer();
					}else{
						MyToast.toastL(mActivity, disallowedMsg);
						return;
					}
				}

				// Index 0 reaches here without changing sendAsAdmin, which the callers left false,
				// so the sticker goes out as the user.
				sendGraffitiAsAdmin(graffitiObject, removeFromAdded);
			}
		})
		.setCancelable(false)
		.setNegativeButton(R.string.btnCancel, null) 
		.create().show();
	}

	/*
	 * removeFromAdded
	 * - when set, the recent stickers are refreshed after sending a graffiti
	 * */
	private void sendGraffitiAsAdmin(Object graffitiObject, boolean removeFromAdded) {
		// Sends by object type: a Graffiti is already uploaded and is posted directly, while a
		// Sticker goes through the cached-upload path.
		if(graffitiObject instanceof Attachment.Graffiti){
			sendGraffiti((Attachment.Graffiti) graffitiObject);
			if(removeFromAdded)
				mStickersKeyboard.updateRecent();
		}else{
			sendGraffiti((Sticker) graffitiObject);
		}
	}

	/**
	 * One listener for the load-more button, attachment button, group title, reset button and send
	 * button, told apart by view id.
	 */
	private final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLoadMore:
				// The load-more button is hidden while loading; postExecute shows it again unless
				// the end was reached.
				CommentsLoader loader = new CommentsLoader();
				loader.loadMoreComment = true;
				loader.execute();
				v.setVisibility(View.GONE);
			break;
			case R.id.btnShowAttachments:
				showAttachmentsSelectPopup(v);
			break;
			case R.id.tvAdminGroupTitle:
				showDialogSelectGroupForAdmin();
			break;
			case R.id.iBtnResetAsAdmin:
				// Turns off sending as a group; the banner stays visible and now reads as the
				// user, and the options menu is rebuilt to uncheck its item.
				sendAsAdmin = false;
				updateSendAsAdminLayer();
				mActivity.invalidateOptionsMenu();
			break;
			case R.id.btnSendComment:
				String text = mEditCommentText.getText().toString();
				sendComment(text);
			break;
			}
		}
	};

	/**
	 * Besides storing the item, the GetData constructor sets can_post_comment, mNewsItem and the
	 * list title on this helper, so the input layer can only be checked after it. The admin query
	 * runs only for group-owned items.
	 */
	public void setData(Object obj){
		mData = new GetData(obj);

		if(!can_post_comment){
			mLayerCommentInput.setVisibility(View.GONE);
		}
		getCommentAdminPermission();
	}

	/**
	 * Asks groups.getById once (only while isAdmin is -1) and reads is_admin from the first
	 * element of the response array. A value of 1 rebuilds the options menu; a failed call or a
	 * JSON error leaves isAdmin at -1.
	 */
	private void getCommentAdminPermission() {
		if(!mData.ownerIsGroup())
			return;

		String owner_id = VKParse.getAbsGroupId(mData.owner_id);
		if(isAdmin==-1){
			new VkApi(mActivity).apiThreadWithUiCallback(new VKCallback() {
				@Override
				public void onResult(VkApi api) {
					if(api.ok()){
						try {
							JSONArray response = api.getResponseArray();
							final JSONObject obj = response.getJSONObject(0);
							isAdmin = obj.getInt("is_admin");
							if(isAdmin==1){
								createAdminMenu();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} ,"groups.getById","group_id",owner_id);
		}
	}

	/**
	 * Posts the typed text with any pending attachments, and refuses when both are empty. The
	 * field is cleared before the request; on failure the sent text is put back above anything
	 * typed since, e.g. sent "hi" and typed "more" meanwhile gives "hi\nmore".
	 */
	final void sendComment(final String text){
		if(text.isEmpty() && msg_attaches.isEmpty()){
			mToast.fastOnUi(R.string.toast_message_is_empty);
			return;
		}
		mEditCommentText.setText("");
		prgLoadingComments.setVisibility(View.VISIBLE);
		VkApi api = new VkApi(mActivity);
		VKCallback callback = new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				prgLoadingComments.setVisibility(View.GONE);
				btnSendComment.setEnabled(true);

				// Only a successful send says that the comment was sent; a failure shows the
				// error alone.
				if(api.ok()){
					mToast.fastOnUi(R.string.comments_was_sent);
					onCommendSent(api);
				}else{
					mToast.longOnUi("Ошибка при отправке комментария!\nError Code:"+api.getError());
					String now_text = mEditCommentText.getText().toString().trim();
					if(now_text.isEmpty()){
						now_text = text;
					}else{
						now_text = text+"\n"+now_text;
					}
					mEditCommentText.setText(now_text);
				}					
			}
		};
		// Re-enabled in the callback, so a second send cannot start while one is running.
		btnSendComment.setEnabled(false);
		final String method = mData.getCreateCommentMethod();
		ArrayList<String> params = new ArrayList<String>(6);
		// The owner parameter name and value depend on the item type; for topics it is group_id
		// with the value from getOwnerId.
		params.add(mData.get_owner_field+"="+mData.getOwnerId());
		params.add(mData.get_item_field+"="+mData.item_id);

		// All pending attachments go into one attachments parameter through
		// MsgAttach.compileAttachments.
		if(!msg_attaches.isEmpty()) 
			params.add("attachments="+MsgAttach.compileAttachments(msg_attaches));

		if(replyToCommentID!=null){
			params.add("reply_to_comment="+replyToCommentID.id);
			if(mData.mCommentType==CommentType.topic_comment){
				// In topics the reply mention is written into the text: the first occurrence of
				// the replied-to author's first name becomes a link, e.g. first name "First",
				// comment 55, text "First, hi" gives "[post55|First], hi".
				String reply_to_user = VkUtils.getNameById(replyToCommentID.from_id).split(" ",2)[0];
				String text_with_reply = text.replaceFirst(reply_to_user, "[post"+replyToCommentID.id+"|"+reply_to_user+"]");
				params.add(mData.message_field+"="+text_with_reply);
			}else{
				params.add(mData.message_field+"="+text);
			}
		}else{
			params.add(mData.message_field+"="+text);
		}
		
		if(sendAsAdmin)
			params.add("from_group="+as_admin_group_id);

		api.apiThreadWithUiCallback(method,params,callback);
		UIUtils.hideKeyboard(mActivity);
	}

	/**
	 * True only when the call succeeded and its "response" value is a number above 0. If reading
	 * that value throws, the send is counted as a success; a failed call is always false.
	 */
	private static boolean isCommentSentSuccess(VkApi api){
		boolean isSentSuccess = false;
		if(api.ok()){
			try {
				isSentSuccess = api.getResponseAsObject().getInt("response")>0;
			} catch (Exception e) {
				e.printStackTrace();
				isSentSuccess = true; // error while search key "response", assume sent success
			}
		}
		return isSentSuccess;
	}

	/**
	 * Posts an already uploaded graffiti document as a comment, with any typed text. The cancel
	 * button only closes the progress dialog; the request that is already started goes on.
	 */
	private void sendGraffiti(final Graffiti graffiti){
		final ProgressDialog prgLoading = new ProgressDialogBuilder(mActivity)
		.setTitle(R.string.dialog_title_sending)
		.setMessage(R.string.text_loading_and_sending_sticker)
		.setCancelable(false)
		.setNegativeButton(R.string.btnCancel,null).show();

		mActivity.assignAlertDialog(prgLoading);

		ArrayList<String> params = new ArrayList<String>(6);
		String method = mData.getCreateCommentMethod();

		final String get_owner_field = mData.get_owner_field;
		final String get_item_field = mData.get_item_field;


		params.add(get_owner_field+"="+mData.getOwnerId());
		params.add(get_item_field+"="+mData.item_id);

		// In topics the document must belong to the current user or to the chosen group; otherwise
		// it is downloaded and uploaded again, and that path calls back here with the new copy.
		// Other item types attach the document by graffiti.getID() as it is.
		if(mData.mCommentType==CommentType.topic_comment){
			if(!(graffiti.owner_id.equals(VkApi.getUserId()) || graffiti.owner_id.equals(as_admin_group_id))){
				downloadGraffitiAndReupload(graffiti, prgLoading);
				return;
			}else{
				params.add("attachments=doc"+graffiti.owner_id+"_"+graffiti.id);
			}
		}else{
			params.add("attachments=doc"+graffiti.getID());
		}
		// Unlike sendComment, the text goes along only when not empty, except in a topic reply,
		// where the rewritten text is always sent.
		final String text = mEditCommentText.getText().toString().trim();
		mEditCommentText.setText("");

		if(replyToCommentID!=null){
			params.add("reply_to_comment="+replyToCommentID.id);
			if(mData.mCommentType==CommentType.topic_comment){
				String reply_to_user = VkUtils.getNameById(replyToCommentID.from_id).split(" ",2)[0];
				String text_with_reply = text.replaceFirst(reply_to_user, "[post"+replyToCommentID.id+"|"+reply_to_user+"]");
				params.add(mData.message_field+"="+text_with_reply);
			}else{

				if(!text.isEmpty())
					params.add(mData.message_field+"="+text);
			}
		}else{
			if(!text.isEmpty())
				params.add(mData.message_field+"="+text);
		}

		if(sendAsAdmin)
			params.add("from_group="+as_admin_group_id);

		btnSendComment.setEnabled(false);

		VkApi api = new VkApi(mActivity);
		api.apiThreadWithUiCallback(method,params,new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				prgLoading.dismiss();
				btnSendComment.setEnabled(true);

				// Uses isCommentSentSuccess, so a response without a usable "response" number
				// still counts as sent.
				if(isCommentSentSuccess(api)){
					mToast.fastOnUi(R.string.toast_sticker_sent);
					onCommendSent(api);
				}else{
					mToast.longOnUi("Ошибка при отправке стикера! Error code:"+api.getError());
					String now_text = mEditCommentText.getText().toString().trim();
					if(now_text.isEmpty()){
						now_text = text;
					}else{
						now_text = text+"\n"+now_text;
					}
					mEditCommentText.setText(now_text);
				}
			}
		});
	}

	/**
	 * Finishes a successful send: it clears the reply target first, then reloads. A reply on a
	 * wall post fetches only the new comment (its comment_id from the response) and places it
	 * under its parent; any other send loads the comments newer than the last known one, unless a
	 * load is already running.
	 */
	private void onCommendSent(VkApi api){
		String reply_comment_id = "";
		if(replyToCommentID!=null){
			reply_comment_id = replyToCommentID.id;
			replyToCommentID = null;
			mLayerReplies.removeAllViews();
			mLayerReplies.setVisibility(View.GONE);
		}

		if(api.ok()){
			// Attachments are cleared only on these branches; when a page load is running, the
			// reply target is cleared but the attachments stay.
			if(!reply_comment_id.isEmpty() && mData.mCommentType==CommentType.comment){
				if(!msg_attaches.isEmpty()){
					layerScrollMsgAttaches.removeAllViews();
					msg_attaches.clear();
				}
				try {
					int comment_id = api.getJsonResponse().getInt("comment_id");
					CommentsLoader loader = new CommentsLoader();
					loader.setLoadSingleComment(comment_id, Integer.parseInt(reply_comment_id));
					loader.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				if (!flag_comments_is_loading){
					comments_is_end = false;

					// Keeps the wall post's comment count in step before the reload replaces it
					// with the server total.
					if(mNewsItem!=null)
						mNewsItem.comments++;

					if(!msg_attaches.isEmpty()){
						layerScrollMsgAttaches.removeAllViews();
						msg_attaches.clear();
					}

					CommentsLoader loader = new CommentsLoader();
					loader.after_add_new_comment = true;
					loader.execute();
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. The file is cached under the MD5 of the graffiti URL plus ".png",
	 * so sending the same graffiti again skips the download. The new upload goes to the chosen
	 * group when group uploads are still allowed, and on success the copy is sent on the UI
	 * thread.
	 */
	private void downloadGraffitiAndReupload(final Graffiti graffiti, final ProgressDialog prgLoading) {
		new Thread(){
			@Override
			public void run() {
				String graffitiUrl = graffiti.url;
				String hash = Utils.getStringMD5(graffitiUrl);

				File file = new File(FileUtils2.getCacheDir(mActivity), hash+".png");

				if(!file.exists()){
					if(!DownloadFile.downloadToFile(graffitiUrl, file)){
						prgLoading.dismiss();
						MyToast.toastL(mActivity, "Send sticker error #3");
						return;
					}
				}

				String owner_id = null;
				if(sendAsAdmin && canUploadAsAdmin)
					owner_id = as_admin_group_id;

				Object obj = new UploadHelper(mActivity).uploadGraffiti(file.getPath(), "graffiti", null, owner_id);

				Graffiti new_graffiti = null;
				if(obj instanceof Graffiti){
					new_graffiti = (Graffiti) obj;
					// An upload meant for the group that comes back with another owner turns off
					// group uploads for this helper from then on.
					if(sendAsAdmin && canUploadAsAdmin){
						if(!new_graffiti.owner_id.equals(VKParse.getAbsGroupId(as_admin_group_id))){
							canUploadAsAdmin = false;
						}
					}
				}else if(obj instanceof VkApi){
					VkApi api = (VkApi) obj;
					String r = api.getResponse();
					// A known API error text about document uploads to the group gets its own
					// toast; the general error toast follows as well.
					if(r.contains("User can't upload docs to this group")){
						MyToast.toastL(mActivity, "Send sticker error\nДля отправки граффити от имени группы включите раздел Файлы в группе от имени которой отправляете коммент");
					}
				}

				prgLoading.dismiss();
				if(new_graffiti!=null){
					final Graffiti graff = new_graffiti;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendGraffiti(graff);
						}
					});
				}else{
					MyToast.toastL(mActivity, "Send sticker error");
				}
			};
		}.start();
	}

	/**
	 * Public entry for sending a sticker from outside this helper; the same rule about asking to
	 * send as a group applies.
	 */
	public void sendGraffitiToComments(final Sticker sticker) {
		if(isAdmin!=0 && !sendAsAdmin){
			askSendAsAdmin(sticker,false);
		}else{
			sendGraffiti(sticker);
		}
	}

	/**
	 * Sends a sticker file from the local stickers directory. When the app setting says so, it is
	 * posted as a photo instead. Otherwise a document already uploaded for this sticker and sender
	 * is reused from the database; only when none exists is the file uploaded, its id saved and
	 * the sticker sent.
	 */
	private void sendGraffiti(final Sticker sticker) {
		if (CommonUtils.sendGraffitiAsImage()) {
			File sfile = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
			sendGraffitiAsImage(sfile.getAbsolutePath());
			return;
		}

		// The sender used as cache key is the group only while sending as a group and group
		// uploads are still allowed, so user and group uploads are cached separately.
		final String from_user_id = sendAsAdmin && canUploadAsAdmin ? as_admin_group_id : VkApi.getUserId();

		Graffiti graffiti = DBHelper.getInstance().getStickerById(sticker.set_id,sticker.filename,from_user_id);
		if(graffiti!=null){
			sendGraffiti(graffiti);
			return;
		}

		final File file = new File(CommonUtils.getStickersDir(),sticker.set_id+"/"+sticker.filename);
		if(!file.exists()){
			MyToast.toast(mActivity, R.string.toast_error_file_not_found);
			return;
		}
		// A one-element array so the dialog's cancel listener and the worker thread can share the
		// flag.
		final boolean[] task_cancelled = {false};
		final ProgressDialog prgLoading = new ProgressDialogBuilder(mActivity)
		.setTitle(R.string.dialog_title_sending)
		.setMessage(R.string.text_loading_and_sending_sticker)
		.setCancelable(false)
		.setNegativeButton(R.string.btnCancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				task_cancelled[0] = true;
				btnSendComment.setEnabled(true);
			}
		}).show();

		mActivity.assignAlertDialog(prgLoading);
		btnSendComment.setEnabled(false);

		new Thread(){
			@Override
			public void run() {
				String owner_id = null;
				if(sendAsAdmin && canUploadAsAdmin)
					owner_id = VKParse.getAbsGroupId(from_user_id);

				Object obj = new UploadHelper(mActivity).uploadGraffiti(file.getPath(), sticker.getTitleForDoc(), null, owner_id);
				Graffiti graffiti = null;
				if(obj==null || obj instanceof VkApi){
					MyToast.toastL(mActivity, "Send sticker error");
					mActivity.onUiThread(new Runnable() {
						@Override
						public void run() {
							prgLoading.dismiss();
							btnSendComment.setEnabled(true);
						}
					});
					return;
				}else{
					graffiti = (Graffiti) obj;
					// The identifier is saved before the cancel check, so a cancelled send still
					// leaves the upload cached for the next try.
					DBHelper.getInstance().saveStickerIdentifier(sticker.set_id, sticker.filename, graffiti);
					if(sendAsAdmin && canUploadAsAdmin){
						if(!graffiti.owner_id.equals(VKParse.getAbsGroupId(from_user_id))){
							canUploadAsAdmin = false;
						}
					}
				}
				// Cancel is seen only once the upload has returned; a cancelled send posts nothing
				// and leaves the dialog to the cancel button.
				if(task_cancelled[0])
					return;

				final Graffiti graff = graffiti;
				// Switches back to the UI thread to post through the Graffiti overload, which
				// shows its own progress dialog.
				mActivity.onUiThread(new Runnable() {
					@Override
					public void run() {
						sendGraffiti(graff);
						mStickersKeyboard.updateRecent();
						prgLoading.dismiss();
					}
				});
			};
		}.start();				
	}

	/**
	 * Starts the first page load; with scrolling requested, postExecute scrolls to position 3, or
	 * 0 when the list holds 3 items or fewer.
	 */
	public void loadComments(boolean scroll_to_bottom_after_load){
		CommentsLoader loader = new CommentsLoader();
		if(scroll_to_bottom_after_load){
			loader.scroll_after_load = true;
		}
		loader.execute();
	}

	/**
	 * The send-as-group item is added hidden; onPrepareOptionsMenu shows it.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		MenuItem item_as_admin= menu.add(0, R.id.id_menu_item_comment_as_admin, 1, R.string.menu_action_reply_as_admin);
		item_as_admin.setCheckable(true);
		item_as_admin.setVisible(false);
	}

	/**
	 * Shows the item whenever it is in the menu and mirrors sendAsAdmin in its check mark.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item= menu.findItem(R.id.id_menu_item_comment_as_admin);
		if(item!=null){
			item.setVisible(true);
			item.setChecked(sendAsAdmin);
		}
	}

	/**
	 * Only rebuilds the options menu so onPrepareOptionsMenu runs again.
	 */
	private void createAdminMenu() {
		mActivity.supportInvalidateOptionsMenu();
	};

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.id_menu_item_comment_as_admin) {
			// The item can become checked only when it was unchecked and isAdmin is 1; unchecking
			// always works. The group is always set to the item's owner group.
			item.setChecked(!item.isChecked() && isAdmin == 1);
			sendAsAdmin = item.isChecked();

			as_admin_group_id = VKParse.getAbsGroupId(mData.owner_id);
			updateSendAsAdminLayer();
		}
		// Returns false so the activity's own menu handling still runs.
		return false;
	}

	/**
	 * Always shows the banner; its reset button is visible only while sending as a group. The
	 * group name is looked up with a "-" prefix added to the stored id, and the title fades in
	 * over 250 ms.
	 */
	final void updateSendAsAdminLayer(){
		layerReplyAsAdmin.setVisibility(View.VISIBLE);
		iBtnResetAsAdmin.setVisibility(sendAsAdmin ? View.VISIBLE : View.GONE);

		if(sendAsAdmin)
			tvAdminGroupTitle.setText(VkUtils.getGroupName(("-"+as_admin_group_id)));
		else
			tvAdminGroupTitle.setText("Пользователя");

		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setFillAfter(true);
		anim.setDuration(250);

		tvAdminGroupTitle.setAnimation(anim);
	}

	/**
	 * Lets the user pick another group to post as; the same limits as in the send-as dialog apply
	 * (wall comments only, groups_can_post set). Unlike the dialog, picking a group only switches
	 * the mode and sends nothing.
	 */
	private void showDialogSelectGroupForAdmin(){
		if(mData.mCommentType!=CommentType.comment){
			MyToast.toastL(mActivity, R.string.toast_comment_on_content_disallowed);
			return;
		}

		if(!groups_can_post){
			MyToast.toastL(mActivity, R.string.toast_group_comments_disallowed);
			return;
		}

		FragmentGroups fgc = FragmentGroups.getInstanceForSelectAdminGroup(new Callback() {
			@Override
			public void onCallback(Object value, int id) {
				VKGroup gr = (VKGroup) value;
				as_admin_group_id = gr.id;
				sendAsAdmin = true;
				updateSendAsAdminLayer();
			}
		}, VKParse.getAbsGroupId(mData.owner_id));

		fgc.show(mActivity.getSupportFragmentManager(), "fgc");
	}

	/**
	 * One background load of comments, used once per execute. Its flags pick the mode: a page of
	 * older comments prepended (default), newer comments appended (after_add_new_comment), a
	 * further page (loadMoreComment) or one new reply under its parent (single comment). Fields
	 * filled in doInBackground are read in postExecute; list stays null on failure.
	 */
	private class CommentsLoader extends DataLoader{

		ArrayList<Object> list;
		boolean comments_denied = false, post_was_deleted = false;
		int total = 0;
		boolean after_add_new_comment = false;
		boolean loadMoreComment = false;
		boolean scroll_after_load = false;
		/**
		 * Id of the comment to fetch on its own and id of the parent it goes under; both stay 0
		 * for page loads.
		 */
		int single_comment_id = 0, s_parent_id;

		public void preExecute() {
			prgLoadingComments.setVisibility(View.VISIBLE);
		}

		/**
		 * Builds the query for page loads. Newer comments are fetched in ascending order from
		 * last_comment_id with offset 1, skipping the anchor, but only when an anchor exists and
		 * the list is not empty; otherwise a descending page at comment_offset, e.g. offset 10
		 * after a first page of 10 gets the next older ones.
		 */
		ArrayList<String> getParams(){
			ArrayList<String> params = new ArrayList<String>(7);
			params.add(mData.get_owner_field+"="+mData.getOwnerId());
			params.add(mData.get_item_field+"="+mData.item_id);
			params.add("need_likes=1");
			params.add("extended=1");
			params.add("fields="+avatar_small_size_vk_tag);

			if(mData.hasAccessKey())
				params.add("access_key="+mData.access_key);

			// Wall comments come with up to 2 thread replies each, which matches the tCount-2 left
			// count in doInBackground.
			if(mData.mCommentType==CommentType.comment)
				params.add("thread_items_count=2");

			if(after_add_new_comment && last_comment_id!="" && !adapter.isEmptyItems()){
				params.add("sort=asc");
				params.add("offset=1");
				params.add("start_comment_id="+last_comment_id);
			}else{
				params.add("sort=desc");
				params.add("offset="+comment_offset);
			}
				
			return params;
		}

		private void setLoadSingleComment(int single_comment_id,int s_parent_id){
			this.single_comment_id = single_comment_id;
			this.s_parent_id = s_parent_id;
		}

		@Override
		public void doInBackground() {
			CalcExec captureExecTime = CalcExec.newInstance().start();
			ArrayList<String> params = null;

			String method;
			int comments_count_load = 0;
			// A single comment is fetched with wall.getComment by the item owner and comment id,
			// and no paging counters change.
			if(single_comment_id!=0){
				params = VkApi.paramsAsList("owner_id="+mData.owner_id,"comment_id="+single_comment_id,"extended=1","fields="+avatar_small_size_vk_tag);
				method = "wall.getComment";
			}else{
				params = getParams();
				method = mData.getGetCommentMethod();
				// The first page asks for 10 comments, later pages for 100; a page shorter than
				// that marks the end.
				comments_count_load = adapter.isEmptyItems() ? 10 : 100;
				params.add("count="+comments_count_load);

			}
			try {
				VkApi api = new VkApi();
				api.api(method, params);
				if(api.hasError()){
					// Error codes 212 or 7 show comments as closed; code 15 whose description
					// contains "post was deleted" shows the post as deleted. Any API error returns
					// with list left null.
					if(api.getError()==212 || api.getError()==7)
						comments_denied = true;
					else if(api.getError()==15 && api.getErrorDescription().contains("post was deleted"))
						post_was_deleted = true;
					return;
				}else{
					JSONObject response = api.getJsonResponse();

					VKParse.parseProfilesAndGroupsInfo(response);
					JSONArray items = response.getJSONArray("items");

					list = new ArrayList<Object>(items.length());
					// Missing from the response means groups cannot post; this replaces the
					// default true.
					groups_can_post = response.optBoolean("groups_can_post",false);
					if(single_comment_id==0){
						// The server total also replaces the wall post's comment count.
						total = api.getResponseInt("count");

						if(mNewsItem!=null)
							mNewsItem.comments = total;

						comment_offset+=items.length();
						if(items.length() < comments_count_load)
							comments_is_end = true;
					}

					VKComment comment;
					UserLoader uLoader = new UserLoader();

					JSONObject commentObject;
					//Ids of the first and the last comment of the loaded page
					String l_last_comment_id_top = "0";
					String l_last_comment_id_bottom = "";

					// Walks the items from last to first, so a descending page ends up oldest
					// first in list. The loop leaves l_last_comment_id_bottom at the first item
					// handled and l_last_comment_id_top at items[0].
					for(int x = items.length()-1 ; x >= 0 ; x--){
						commentObject = items.getJSONObject(x);
						comment = VKParse.parseComment(commentObject);
						comment.owner_id = mData.owner_id;
						comment.mType = mData.mCommentType;
						comment.objectId = mData.item_id;

						// A single fetched comment is a reply, so it is shown as a thread row.
						if(single_comment_id>0){
							comment.isThreadComment = true;
						}

						l_last_comment_id_top = comment.id;
						if(l_last_comment_id_bottom.isEmpty())
							l_last_comment_id_bottom = comment.id;

						// An admin may delete every comment, so the flag is forced on each one.
						if(isAdmin==1)
							comment.can_delete = true;

						list.add(comment);
						// Collects reply-to user ids so that preload can fetch their names in one
						// go after the loop.
						uLoader.add(comment.reply_to_user_id);

						//Load thread comments
						if(commentObject.has("thread")){
							JSONObject thread = commentObject.getJSONObject("thread");
							int tCount = thread.optInt("count");
							// A thread object with no replies adds nothing.
							if(tCount==0)
								continue;
							JSONArray tItems = thread.getJSONArray("items");
							JSONObject tCommentObject;
							String lastTcommentID = "";
							for(int c = 0; c < tItems.length(); c++){
								tCommentObject = tItems.getJSONObject(c);
								comment = VKParse.parseComment(tCommentObject);
								comment.isThreadComment = true;
								// Thread replies take their owner from their own JSON instead of
								// from the item.
								comment.owner_id = tCommentObject.getString("owner_id");
								comment.mType = mData.mCommentType;
								comment.objectId = mData.item_id;
								uLoader.add(comment.reply_to_user_id);
								if(isAdmin==1)
									comment.can_delete = true;

								list.add(comment);
								lastTcommentID = comment.id;
							}
							//Add thread holder
							if(tCount>2){
								VKCommentThread ct = new VKCommentThread();
								ct.total_count = tCount;
								ct.count_left = tCount-2;
								ct.owner_id = mData.owner_id;
								ct.post_id = mData.item_id;
								ct.comment_id = commentObject.optString("id");
								ct.last_comment_id = lastTcommentID;
								list.add(ct);
							}
						}
					}


					// Both cases store the newest comment: the first descending page's newest is
					// items[0] (top), and an ascending page's newest is its last item (bottom).
					if(adapter.isEmptyItems() && !list.isEmpty()){
						last_comment_id = l_last_comment_id_top;
					}else if(after_add_new_comment && !list.isEmpty()){
						last_comment_id = l_last_comment_id_bottom;
					}


					uLoader.preload();
				}
			} catch (JSONException e) {
				mToast.fastOnUi(e.getMessage());
			}catch (Exception e) {
				mToast.fastOnUi(e.getMessage());
			}
			captureExecTime.current();
			// A newer-comments load lasts at least one second, e.g. a load of 300 ms sleeps
			// another 700 ms.
			if(after_add_new_comment && captureExecTime.getExecTime() < 1000L){
				Utils.sleep(1000L - captureExecTime.getExecTime());
			}
		}

		@Override
		public void postExecute() {
			// -1 means no scrolling after the merge.
			int scroll_to = -1;
			if(list!=null){
				// Places the single reply right after its parent in adapter.mList; the index just
				// after the parent becomes the scroll target.
				if(single_comment_id!=0){
					String reply_to_id = String.valueOf(s_parent_id);
					for (int x = 0; x <= adapter.mList.size()-1; x++) {
						Object obj = adapter.mList.get(x);
						if(obj instanceof VKComment){
							VKComment c = (VKComment) obj;
							if(c.id.equals(reply_to_id)){
								scroll_to = x+1;
								adapter.mList.addAll(scroll_to, list);
								break;
							}
						}
					}
				}else{
					// Older pages go in front; newer comments are appended in reverse, which
					// restores the server's ascending order after the reversed parse.
					if(!after_add_new_comment){
						adapter.mList.addAll(0, list);
					}else{
						for(int x = list.size()-1 ; x >= 0 ; x--){
							adapter.mList.add(list.get(x));
						}
					}
				}

				adapter.notifyDataSetChanged();
				// Requests a native ad for a page of 10 or more older comments when the setting is
				// on. It goes 4 rows before the end of the page after load more, e.g. index 96 for
				// 100 items, otherwise 3 rows before the end of the list, and is dropped while a
				// thread load runs.
				if(list.size()>=10 && !after_add_new_comment && Sets.getBoolean("ads.native.enabled", true)){
					AdHelper.getNativeAds(mActivity, new Callback() {
						@Override
						public void onCallback(Object obj, int id) {

							if(thread_comments_is_loading)
								return;

							List<?> ads = (List<?>) obj;

							if(loadMoreComment){
								adapter.addNativeAd(list.size()-4, ads.get(0));
							}else{
								adapter.addNativeAd(adapter.mList.size()-3, ads.get(0));
							}
						}
					});
				}

				// Turns the index in adapter.mList into an adapter position by adding the header
				// rows.
				if(single_comment_id>0){
					scroll_to+=adapter.getHeadersCount();
				}else{
					if(after_add_new_comment){
						// Scrolls to the first appended comment and announces the count when more
						// than one came in.
						scroll_to = adapter.getItemCount() - list.size();
						if(list.size()>1)
							MyToast.toast(mActivity, list.size()+" "+Utils.pluralValue(mActivity, R.array.plurals_comments, list.size()));
					}else if(loadMoreComment){
						// After load more, this keeps the previous top comment in view; the new
						// page now sits above it.
						scroll_to = list.size() + adapter.getHeadersCount();
					}else if(scroll_after_load){
						scroll_to = adapter.getItemCount()>3 ? 3 : 0;
					}
				}

				if(scroll_to > -1){
					final int _scroll_to = scroll_to;
					// Posted so the scroll runs after the list has laid out the new rows.
					mListViewComments.post(new Runnable() {
						@Override
						public void run() {
							mLayoutManager.scrollToPosition(_scroll_to);
						}
					});
				}

				// When posting is closed the status row always explains why; otherwise it is
				// hidden once comments exist, or says there are none.
				if(!can_post_comment){
					int text_no_can_comment = (mData.mCommentType==CommentType.topic_comment ? R.string.text_topic_commenct_closed : R.string.text_write_comments_disabled);
					tvCommentsStatus.setText(text_no_can_comment);
					tvCommentsStatus.setVisibility(View.VISIBLE);
				}else if(!adapter.isEmptyItems()){
					tvCommentsStatus.setVisibility(View.GONE);
				}else{
					tvCommentsStatus.setText(R.string.text_no_cooments);
				}
			}

			// A failed load shows closed, deleted or a network-aware error text; an error with
			// rows already shown keeps its current status text.
			if(list==null){
				if(comments_denied)
					tvCommentsStatus.setText(R.string.text_commenct_closed);
				else if(post_was_deleted){
					tvCommentsStatus.setText(R.string.text_post_deleted);
					UIUtils.setTextColotRes(tvCommentsStatus, R.color.red);
				}else if(adapter.isEmptyItems()){
					if(NetUtils.isConnected(mActivity))
						tvCommentsStatus.setText(R.string.loading_data_error);
					else
						tvCommentsStatus.setText(mActivity.getString(R.string.errro_loading_comments) + "\n" + mActivity.getString(R.string.toast_no_internet_connection));
				}
				tvCommentsStatus.setVisibility(View.VISIBLE);
			}
			prgLoadingComments.setVisibility(View.GONE);

			// Reaching the server total also marks the end, even when the last page was full.
			if(adapter.mList.size()==total)
				comments_is_end = true;

			flag_comments_is_loading = false;

			if(!comments_is_end){
				btnLoadMore.setVisibility(View.VISIBLE);
				if(total>0){
					// The button offers up to 100 more; e.g. total 250 with 10 in the list offers
					// 100, with 230 in the list offers 20. The total is formatted by
					// Utils.splitThousands.
					int comments_to_load = Math.min(100, total-adapter.mList.size());
					String s = Utils.pluralValue(mActivity, R.array.plurals_comments, comments_to_load);
					String s_total = Utils.splitThousands(String.valueOf(total), "'");
					String btn_text = mActivity.getString(R.string.btnLoadMoreComments, comments_to_load, s, adapter.mList.size(),s_total );
					btnLoadMore.setText(btn_text);
				}
			}

			if(swipyrefreshlayout.isRefreshing())
				swipyrefreshlayout.setRefreshing(false);

		}
	}

	//Comment thread loader
	//Load and display more comments on same level (inside comments thread)
	private class CommentsThreadLoader extends DataLoader{

		/**
		 * Stays null when the API call fails, which postExecute reports as a load error.
		 */
		private ArrayList<VKComment> list;
		private VKCommentThread cthread;
		/**
		 * Index of the thread holder in adapter.mList, where the new replies are inserted.
		 */
		int itemListPos;

		/**
		 * Clears a previous error so the holder row can show loading again on retry.
		 */
		CommentsThreadLoader(VKCommentThread cthread, int itemListPos){
			this.cthread = cthread;
			this.itemListPos = itemListPos;
			cthread.isLoadError = false;
		}

		@Override
		public void doInBackground() {
			VkApi api = new VkApi();
			ArrayList<String> params = new ArrayList<String>(7);
			params.add("owner_id="+cthread.owner_id);
			params.add("post_id="+cthread.post_id);
			params.add("comment_id="+cthread.comment_id);
			params.add("need_likes=1");
			params.add("sort=asc");
			params.add("extended=1");
			params.add("fields="+avatar_small_size_vk_tag);
			
			// Continues from the last shown reply; the loop below skips index 0 and leaves it out
			// of the count, so the reply already on screen is not added again.
			params.add("start_comment_id="+Integer.parseInt(cthread.last_comment_id));
			// Asks for 11 when more than 26 remain, else 26; e.g. 40 left gives 10 new replies
			// after the skip, 5 left gets them all.
			params.add("count="+(cthread.count_left>26 ? 11 : 26));

			api.api("wall.getComments",params);

			if(api.hasError())
				return;

			try{
				JSONObject response = api.getJsonResponse();
				VKParse.parseProfilesAndGroupsInfo(response);
				JSONArray items = api.getJsonResponse().getJSONArray("items");
				list = new ArrayList<VKComment>(items.length());
				UserLoader uLoader = new UserLoader();
				// e.g. 40 left and 11 items returned leaves 30.
				cthread.count_left-=items.length()-1;
				String lastID = "";
				for(int i = 0; i < items.length(); i++){
					if(i==0)
						continue;

					VKComment comment = VKParse.parseComment(items.getJSONObject(i));
					comment.mType = mData.mCommentType;
					comment.owner_id = cthread.owner_id;
					comment.isThreadComment = true;
					comment.objectId = mData.item_id;

					if(isAdmin==1)
						comment.can_delete = true;

					list.add(comment);
					uLoader.add(comment.reply_to_user_id);
					lastID = comment.id;
				}
				// The holder's anchor moves to the last reply added, so the next click goes on
				// from there.
				cthread.last_comment_id = lastID;
			}catch (Exception e) {
				// Any parse failure marks the holder as failed; list may still hold the replies
				// parsed before it.
				cthread.isLoadError = true;
			}
		}

		@Override
		public void postExecute() {
			cthread.isLoading = false;

			if(list==null)
				cthread.isLoadError = true;

			// With nothing left the holder row is removed before inserting, so the replies take
			// its place; otherwise they go above it, e.g. holder at 12 with 10 new replies moves
			// to 22.
			if(cthread.count_left<=0)
				adapter.mList.remove(itemListPos);

			if(list!=null)
				adapter.mList.addAll(itemListPos, list);


			adapter.notifyDataSetChanged();
			// Clears both flags set by the click that started this load, so other loads and thread
			// clicks can run again.
			flag_comments_is_loading = false;
			thread_comments_is_loading = false;
		}

	};

	/**
	 * Written by each successful CommentsLoader from the response, with false when the field is
	 * missing.
	 */
	boolean groups_can_post = true;

	/**
	 * A comment row opens its popup menu. Any other row is treated as a thread holder and starts a
	 * thread load, but only when no page or thread load is running. The position indexes
	 * adapter.mList, so the header count is added for the row change.
	 */
	private final Callback onListItemClickCallback = new Callback() {
		@Override
		public void onCallback(Object view, int position) {

			View holder = (View) view;
			Object item = adapter.getItem(position);

			if(item instanceof VKComment){
				View btn = holder.findViewById(R.id.btnPopup);
				CommentsHelper.showPopupMenuFromContextClick(btn);
			}else if(!flag_comments_is_loading && !thread_comments_is_loading){
				VKCommentThread cthread = (VKCommentThread) item;
				flag_comments_is_loading = true;
				thread_comments_is_loading = true;
				cthread.isLoading = true;
				adapter.notifyItemChanged(adapter.getHeadersCount()+position);
				new CommentsThreadLoader(cthread, position).execute();
			}
		}
	};

	/**
	 * The comment being replied to; read by every send path and cleared by onCommendSent or the
	 * remove button of the reply preview.
	 */
	private VKComment replyToCommentID = null;

	/**
	 * Handles the comment popup by action id: 6 deletes and 8 restores through CommentsHelper, 0
	 * starts a reply, 5 opens the profile of reply_to_user_id, and 1 and 2 only redraw the list.
	 */
	final Callback onPopupClickCallback = new Callback() {
		@Override
		public void onCallback(Object obj, int id) {
			VKComment comment = obj == null ? null : (VKComment) obj;

			switch (id) {
			case 6:
				CommentsHelper.delete(comment, mActivity);
				adapter.notifyDataSetChanged();
				break;
			case 8:
				CommentsHelper.restoreComment(comment, mActivity);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 0:
				replyTo(comment);
				break;
			case 5:
				ActivityWallView.startProfileActivity(mActivity, comment.reply_to_user_id);
				break;
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Scroll state: isHolded marks that a drag or fling started after the last idle; posting marks
	 * a pending resume.
	 */
	boolean isHolded = false;
	boolean posting = false;

	/**
	 * Pauses image downloads while the list moves. On idle it schedules one resume 150 ms later,
	 * which turns downloads on and redraws only if no new scroll began meanwhile.
	 */
	RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			if(scrollState==RecyclerView.SCROLL_STATE_DRAGGING || scrollState==RecyclerView.SCROLL_STATE_SETTLING){
				isHolded = true;
				adapter.imgCache.ignoreDownload = true;
			}else{
				if(posting)
					return;
				posting = true;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						posting = false;
						if(isHolded)
							return;

						adapter.imgCache.ignoreDownload = false;
						adapter.notifyDataSetChanged();
					}
				}, 150);
				// Cleared after scheduling; a drag within the 150 ms sets it again and makes the
				// pending resume skip.
				isHolded = false;
			}
		}
	};

	/**
	 * Shows a reply preview above the input and stores the target comment. For a live comment it
	 * puts the author's first name and ", " into the field, e.g. "First Last" gives "First, ",
	 * added on a new line after any text already there.
	 */
	private void replyTo(final VKComment comment){
		mLayerReplies.removeAllViews();

		TextView tvReplyTitle = new TextView(mActivity);
		tvReplyTitle.setText(R.string.text_reply_to_comment);

		mLayerReplies.addView(tvReplyTitle);

		View view = UIUtils.inflate(mActivity, R.layout.msg_fwd_reply);
		TextView tvOwnerName = UIUtils.getView(view, R.id.tvOwnerName);
		TextView tvMessage = UIUtils.getView(view, R.id.tvMessage);
		ImageButton btnRemove = UIUtils.getView(view, R.id.btnRemove);

		String name_of_reply = "";
		replyToCommentID = comment;
		// A deleted comment gets no name and no prefill, but it is still the reply target.
		if(!comment.is_deleted){
			name_of_reply = VkUtils.getNameById(comment.from_id);
			//Keep only the first word of the name
			if(name_of_reply.indexOf(" ")>0){
				name_of_reply = name_of_reply.substring(0,name_of_reply.indexOf(" "));
			}
		}

		tvOwnerName.setText(name_of_reply);
		tvMessage.setText(comment.bodyShort);

		mLayerReplies.addView(view);
		mLayerReplies.setVisibility(View.VISIBLE);


		if(!comment.is_deleted){
			String curTxt = mEditCommentText.getText().toString();

			String fullTxt = "";
			if(curTxt.isEmpty()){
				fullTxt = name_of_reply+", ";
			}else{
				fullTxt = curTxt.trim()+"\n"+name_of_reply+", ";
			}
			mEditCommentText.setText(fullTxt);
			mEditCommentText.setSelection(fullTxt.length());
		}

		// Opens the soft keyboard only when the sticker keyboard is hidden.
		if(!mStickersKeyboard.isVisible()){
			mEditCommentText.requestFocus();
			UIUtils.showSoftKeyboard(mEditCommentText);
		}

		final String _name = name_of_reply; 
		btnRemove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyToCommentID = null;
				mLayerReplies.removeAllViews();
				mLayerReplies.setVisibility(View.GONE);

				String curTxt = mEditCommentText.getText().toString();
				// Removing the reply also takes out every "Name," the prefill added, if it is
				// still in the text.
				if(!comment.is_deleted && curTxt.contains(_name+",")){
					curTxt = curTxt.replace(_name+",","");
					mEditCommentText.setText(curTxt);
				}
			}
		});
	}


	/**
	 * A long press on send offers two pickers, an image chooser and a generic file picker; both
	 * return under the attachment request code.
	 */
	private final OnLongClickListener onLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.btnSendComment:
				Dialog dialog = new AlertDialog.Builder(mActivity)
				.setItems(new CharSequence[]{"Выбрать фото",mActivity.getString(R.string.dialog_title_stick_to_top)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							showImageChooser(Const.ACTION_SELECT_IMAGE_FOR_ATTACH);
						}else{
							Intent i = new Intent();
							i.setAction(Intent.ACTION_GET_CONTENT);
							i.setType("file/*");
							mActivity.startActivityForResult(i, Const.ACTION_SELECT_IMAGE_FOR_ATTACH);
						}
						
					}
				}).create();
				
				mActivity.assignAlertDialog(dialog);
				dialog.show();
				break;
			}
			return true;
		}
	};

	/**
	 * Must be called from the activity's onActivityResult. A stickers-list result reloads the
	 * keyboard; a picked image is resolved to a file path, and the request code decides between
	 * sending it as a sticker and attaching it as a photo.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==Const.ACTION_STICKERS_LIST){
			mStickersKeyboard.updateStickers();
		}
		if (resultCode == Activity.RESULT_OK && (requestCode == Const.ACTION_SELECT_IMAGE_FOR_STICKER || requestCode == Const.ACTION_SELECT_IMAGE_FOR_ATTACH)) {
			Uri selectedImageURI = data.getData();
			String selectedImagePath = OpenFileHelper2.getPath(mActivity, selectedImageURI);
			boolean image_as_sticker = requestCode == Const.ACTION_SELECT_IMAGE_FOR_STICKER;

			if(selectedImagePath!=null){
				dialogSendImageAsSticker(selectedImagePath, image_as_sticker);
			} else {
				MyToast.toast(mActivity, "Select file error null");
			}
		}
	}

	/**
	 * Calls the adapter's own teardown and, when the added stickers changed, syncs them to the
	 * user's storage.
	 */
	public void onDestroy(){
		if(adapter!=null) 
			adapter.onDestroy();

		if(Sets.getBoolean("added_stickers_changed", false))
			new SyncUserStorage().syncSaveAdded();
	}

	/**
	 * Maps the item type to its API method names and parameter names. An unknown type leaves
	 * everything null, and the later calls on it would then fail.
	 */
	class GetData{
		final String item_id, owner_id;
		final String createCommentMethod, get_owner_field, getCommentMethod, get_item_field;
		final Object item;
		final CommentType mCommentType;
		/**
		 * Always "message" for the item types handled here.
		 */
		String message_field = "message";
		String access_key;

		public GetData(Object att) {
			item = att;
			if(att instanceof Attachment.Photo){
				Attachment.Photo a = (Attachment.Photo) att;
				owner_id = a.owner_id;
				item_id = a.id;
				createCommentMethod = "photos.createComment";
				get_owner_field = "owner_id";
				get_item_field = "photo_id";
				getCommentMethod = "photos.getComments";
				// Photo, topic and post items also set the helper's can_post_comment; product and
				// video items leave it unchanged.
				can_post_comment = a.can_comment;
				access_key = a.acc_key;
				mCommentType = CommentType.photo_comment;
			}else if(att instanceof Attachment.Product){
				Attachment.Product p = (Attachment.Product) att;
				owner_id = p.owner_id;
				item_id = p.id;
				createCommentMethod = "market.createComment";
				get_owner_field = "owner_id";
				get_item_field = "item_id";
				getCommentMethod = "market.getComments";
				mCommentType = CommentType.market_comment;
			}else if(att instanceof Attachment.Video){
				Attachment.Video v = (Attachment.Video) att;
				owner_id = v.owner_id;
				item_id = v.id;
				createCommentMethod = "video.createComment";
				get_owner_field = "owner_id";
				get_item_field = "video_id";
				getCommentMethod = "video.getComments";
				access_key = v.acc_key;
				mCommentType = CommentType.video_comment;
			}else if(att instanceof VKTopic){
				VKTopic to = (VKTopic) att;
				owner_id = to.owner_id;
				item_id = to.id;
				createCommentMethod = "board.createComment";
				// Board methods take the group under group_id, whose value getOwnerId passes
				// through VKParse.getAbsGroupId.
				get_owner_field = "group_id";
				get_item_field = "topic_id";
				getCommentMethod = "board.getComments";
				can_post_comment = !to.is_closed;
				tvListTitle.setText(R.string.title_discussion);
				mCommentType = CommentType.topic_comment;
			}else if(att instanceof News){
				News n = (News) att;
				owner_id = n.ownerId;
				item_id = n.postId;
				createCommentMethod = "wall.createComment";
				get_owner_field = "owner_id";
				get_item_field = "post_id";
				getCommentMethod = "wall.getComments";
				can_post_comment = n.can_post_comment;
				mCommentType = CommentType.comment;
				// Kept so loads and sends can update the post's comment count.
				mNewsItem = n;
			}else{
				owner_id = null;
				item_id = null;
				createCommentMethod = null;
				get_owner_field = null;
				get_item_field = null;
				getCommentMethod = null;
				mCommentType = null;
			}
		} 

		/**
		 * Wall posts carry their own group flag; other items are checked by VkUtils.isGroup on the
		 * owner id.
		 */
		boolean ownerIsGroup(){
			if(item instanceof News){
				return ((News)item).isGroup;
			}else{
				return VkUtils.isGroup(owner_id);
			}
		}

		public String getCreateCommentMethod() {
			return createCommentMethod;
		}

		/**
		 * Value for the owner parameter: for group_id it is the owner id passed through
		 * VKParse.getAbsGroupId, otherwise the stored owner id.
		 */
		public String getOwnerId() {
			if(get_owner_field.equals("group_id"))
				return VKParse.getAbsGroupId(owner_id);
			else
				return owner_id;
		}

		public String getGetCommentMethod(){
			return getCommentMethod;
		}


		public boolean hasAccessKey(){
			return !TextUtils.isEmpty(access_key);
		}
	}

	/**
	 * The popup's item ids are the string resource ids of their titles, which the click switch
	 * matches.
	 */
	private void showAttachmentsSelectPopup(View v) {
		PopupMenu popupMenu = new PopupMenu(mActivity, v);
		popupMenu.getMenu().add(0,R.string.action_title_photo,0,R.string.action_title_photo);
		popupMenu.getMenu().add(0,R.string.action_title_document,0,R.string.action_title_document);
		popupMenu.getMenu().add(0,R.string.menu_send_image_as_sticker,0,R.string.menu_send_image_as_sticker);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.string.action_title_photo:
						selectImageAsSticker(false);
					break;
					case R.string.menu_send_image_as_sticker:
						selectImageAsSticker(true);
					break;
					case R.string.action_title_document:
						showDocumentsForAttachment();
					break;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Opens the document picker; each picked document adds a tile with a preview or a file icon
	 * and registers a "doc" attachment under the key stored on its remove button.
	 */
	void showDocumentsForAttachment() {
		FragmentDocuments fragmentDocuments = FragmentDocuments.newInstance(new Callback() {
			@Override
			public void onCallback(Object obj, int id) {
				final Attachment.Doc doc = (Attachment.Doc) obj;
				final View view = mActivity.getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);
				layerScrollMsgAttaches.addView(view);

				final TextView tvPercent = UIUtils.getView(view, R.id.tvPercentUpload);
				tvPercent.setVisibility(View.GONE);
				ImageView image = UIUtils.getView(view, R.id.image);
				final View btnRemove = UIUtils.getView(view, R.id.remove);

				btnRemove. setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The attachment is dropped at once; the tile leaves after a 120 ms shrink
						// animation.
						if(v.getTag()!=null){
							String tag = v.getTag().toString();
							msg_attaches.remove(tag);
						}

						ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setDuration(120);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {  }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								layerScrollMsgAttaches.removeView(view);
							}
						});
						view.startAnimation(anim);
					}
				});

				if(TextUtils.isEmpty(doc.preview_url)){
					tvPercent.setText(doc.title);
					tvPercent.setVisibility(View.VISIBLE);
					image.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_file, R.color.md_blue_grey_500));
				}else{
					ImageCache imgCache = new ImageCache(mActivity);
					imgCache.useThumbs(true).loadImageToView(doc.preview_url,image,R.drawable.sticker_loading);
				}

				MsgAttach msga = new MsgAttach();
				msga.type = "doc";
				msga.owner_id = doc.owner_id;
				msga.media_id = doc.id;
				msg_attaches.put(msga.getRandomId(), msga);
				btnRemove.setTag(msga.getRandomId());
			}
		});
		fragmentDocuments.show(mActivity.getSupportFragmentManager(), "docs");
	}

	/**
	 * On API 23 and above, without storage permission it only requests it and returns, so the user
	 * has to pick again after granting.
	 */
	private void selectImageAsSticker(boolean as_sticker){
		if(Build.VERSION.SDK_INT>=23){
			if(mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
				MyToast.toast(mActivity, R.string.toast_required_externalstorage_permission_read);
				mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
				return;
			}
		}

		// The request code tells onActivityResult whether to send the image as a sticker or attach
		// it as a photo.
		int requestCode = Const.ACTION_SELECT_IMAGE_FOR_ATTACH;
		if(as_sticker)
			requestCode = Const.ACTION_SELECT_IMAGE_FOR_STICKER;
		showImageChooser(requestCode);
	}

	/**
	 * Returns true when it closed the sticker keyboard, so the activity should not handle back
	 * itself.
	 */
	public boolean onBackPress() {
		if(mStickersKeyboard.isVisible()){
			mStickersKeyboard.hide();
			btnShowStickerKeyboard.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_stickers_keybrd, R.color.color_chat_button));
			return true;
		}else{
			return false;
		}
	}

	/**
	 * If the chooser cannot start, it falls back to a plain file picker with the same request
	 * code.
	 */
	private void showImageChooser(int requestCode) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			mActivity.startActivityForResult(Intent.createChooser(intent, mActivity.getString(R.string.hint_select_image)), requestCode);
		} catch (Exception e) {
			Toast.makeText(mActivity, "Opening gallery error", Toast.LENGTH_SHORT).show();
			Intent i = new Intent();
			i.setAction(Intent.ACTION_GET_CONTENT);
			i.setType("file/*");
			mActivity.startActivityForResult(i, requestCode);
		}
	}

	/**
	 * Attach mode uploads the photo right away. Sticker mode shows a confirm dialog with a 128 px
	 * preview decoded at half size; an out-of-memory decode leaves it without a preview. Both
	 * buttons clear and recycle the preview bitmap.
	 */
	void dialogSendImageAsSticker(final String imagePath, boolean image_as_sticker){
		if(!image_as_sticker){
			uploadPhoto(imagePath);
			return;
		}

		ScrollView sv = new ScrollView(mActivity);
		LinearLayout layout = new LinearLayout(mActivity);
		sv.addView(layout);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = UIUtils.getPixelsFromDp(8);
		layout.setPadding(padding, padding, padding, padding);

		TextView tvInfo = new TextView(mActivity);
		tvInfo.setText(R.string.text_info_image_as_sticker);
		layout.addView(tvInfo);

		final ImageView ivPrev = new ImageView(mActivity);
		layout.addView(ivPrev);
		// The params exist once the view is added to the LinearLayout, which gives them that type.
		LinearLayout.LayoutParams lprams = (LinearLayout.LayoutParams) ivPrev.getLayoutParams();
		lprams.height = 128;
		lprams.width = 128;
		lprams.gravity = Gravity.CENTER_HORIZONTAL;
		ivPrev.setAdjustViewBounds(true);
		ivPrev.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bm = null;

		try {
			BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inSampleSize = 2;
			bm = BitmapFactory.decodeFile(imagePath, options);
			ivPrev.setImageBitmap(bm);			
		} catch (java.lang.OutOfMemoryError e) {
			bm = null;
		}

		final Bitmap bitmap = bm;

		new AlertDialog.Builder(mActivity)
		.setCancelable(false)
		.setTitle(R.string.btnSendSticker)
		.setView(sv)
		.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ivPrev.setImageBitmap(null);
				if(bitmap!=null && !bitmap.isRecycled())
					bitmap.recycle();
			}
		})
		.setPositiveButton(R.string.btnSendSticker, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.sendReport("Info", "sendedImageAsSticker");

				// The upload runs off the UI thread; uploadImageAsSticker switches back itself for
				// UI work.
				new Thread(){
					@Override
					public void run() {
						uploadImageAsSticker(imagePath);
					};
				}.start();

				ivPrev.setImageBitmap(null);
				if(bitmap!=null && !bitmap.isRecycled())
					bitmap.recycle();
			}
		})
		.show();
	}

	/**
	 * Runs on a worker thread. The uploaded document is saved under the "custom" set with
	 * "owner_id_id" as its name, added to the user's stickers when the setting allows (flagging a
	 * sync on destroy), and then sent on the UI thread with the usual send-as prompt.
	 */
	private void uploadImageAsSticker(String path) {
		if(CommonUtils.sendGraffitiAsImage()){
			mActivity.onUiThread(new Runnable() {
				@Override
				public void run() {
					sendGraffitiAsImage(path);
				}
			});
			return;
		}

		File file = new File(path);
		if(!file.exists()){
			MyToast.toast(mActivity, R.string.toast_error_file_not_found);
			return;
		}

		Object obj = new UploadHelper(mActivity).uploadGraffiti(file.getPath());

		if(obj==null || obj instanceof VkApi){
			MyToast.toast(mActivity, "Send sticker error");
			return;
		}

		Graffiti graffiti = (Graffiti) obj;
		DBHelper.getInstance().saveStickerIdentifier("custom", graffiti.owner_id+"_"+graffiti.id, graffiti);
		boolean add_to_added = Sets.getBoolean("setting_autoadd_imagesticker", true);
		final Graffiti finalG = graffiti;
		if(add_to_added){
			DBHelper.getInstance().addExternalSticker(finalG);
			Sets.set("added_stickers_changed",true);
		}

		final boolean fAdd = add_to_added;
		mActivity.onUiThread(new Runnable() {
			@Override
			public void run() {
				if(isAdmin!=0 && !sendAsAdmin){
					askSendAsAdmin(finalG,true);
				}else{
					sendGraffiti(finalG);
					mStickersKeyboard.updateRecent();
				}
				if(fAdd && mStickersKeyboard!=null)
					mStickersKeyboard.updateAdded();
			}
		});

	}

	/**
	 * Posts a sticker image as a photo comment: the worker thread uploads it for the item owner,
	 * then creates the comment with the photo attached and any typed text. The text is taken and
	 * cleared before the upload starts.
	 */
	private void sendGraffitiAsImage(String path) {
		final ProgressDialog prgLoading = new ProgressDialogBuilder(mActivity)
		.setTitle(R.string.dialog_title_sending)
		.setMessage(R.string.text_loading_and_sending_sticker)
		.setCancelable(false)
		.setNegativeButton(R.string.btnCancel,null).show();

		mActivity.assignAlertDialog(prgLoading);

		final String text = mEditCommentText.getText().toString().trim();
		mEditCommentText.setText("");
		btnSendComment.setEnabled(false);

		new Thread(){
			public void run() {
				// Group owners are passed as "-" plus the group id from VKParse.getAbsGroupId.
				String owner = mData.ownerIsGroup() ? "-"+VKParse.getAbsGroupId(mData.owner_id) : mData.owner_id;

				Object ret = new UploadHelper(mActivity).uploadGraffitiAsImage(path, null, null, owner);

				if(ret instanceof Attachment.Photo){
					Attachment.Photo p = (Attachment.Photo) ret;
					ArrayList<String> params = new ArrayList<String>(6);
					String method = mData.getCreateCommentMethod();

					final String get_owner_field = mData.get_owner_field;
					final String get_item_field = mData.get_item_field;
					params.add(get_owner_field+"="+mData.getOwnerId());
					params.add(get_item_field+"="+mData.item_id);
					params.add("attachments=photo"+p.owner_id+"_"+p.id);

					if(sendAsAdmin)
						params.add("from_group="+as_admin_group_id);

					if(replyToCommentID!=null){
						params.add("reply_to_comment="+replyToCommentID.id);
						if(mData.mCommentType==CommentType.topic_comment){
							String reply_to_user = VkUtils.getNameById(replyToCommentID.from_id).split(" ",2)[0];
							String text_with_reply = text.replaceFirst(reply_to_user, "[post"+replyToCommentID.id+"|"+reply_to_user+"]");
							params.add(mData.message_field+"="+text_with_reply);
						}else{

							if(!text.isEmpty())
								params.add(mData.message_field+"="+text);
						}
					}else{
						if(!text.isEmpty())
							params.add(mData.message_field+"="+text);
					}

					VkApi vkapi = new VkApi(mActivity);
					vkapi.api(method,params);

					// Results are shown on the UI thread: a failed call and a call without a
					// positive response get separate error toasts, and only a success goes through
					// onCommendSent.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							prgLoading.dismiss();
							btnSendComment.setEnabled(true);

							if(!vkapi.ok()){
								MyToast.toast(mActivity, "Upload sticker image error #5");
							}else{
								if(isCommentSentSuccess(vkapi)){
									mToast.fastOnUi(R.string.toast_sticker_sent);
									onCommendSent(vkapi);
								}else{
									MyToast.toast(mActivity, "Upload sticker image error #6");
								}
							}
						}
					});

				}else{
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							prgLoading.dismiss();
							btnSendComment.setEnabled(true);
							MyToast.toast(mActivity, "Upload sticker image error #4");
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Attaches a photo to the next comment, allowing at most 2 pending attachments. Without the
	 * photos permission it asks for it and calls itself again once accepted. The upload runs in
	 * three calls on a worker thread: get an upload server, upload the file with progress, then
	 * save it as a wall photo.
	 */
	private void uploadPhoto(final String path){

		File file = new File(path);
		if(!file.exists()){
			MyToast.toast(mActivity, R.string.toast_error_file_not_found);
			return;
		}

		if(!VkApi.hasPermisson("photos")){
			new VKPermissionsHelper(mActivity)
			.setOnAcceptedCallback(new Callback() {
				@Override
				public void onCallback(Object obj, int id) {
					uploadPhoto(path);
				}
			})
			.assignToOnResult(mActivity)
			.requestPermissions(mActivity.getString(R.string.title_upload_photo),mActivity.getString(R.string.text_request_permission_photos), CommonUtils.ADDITIONAL_SCOPES);
			return;
		}

		if(msg_attaches.size()>=2){
			MyToast.toast(mActivity, R.string.toast_attachmnets_limit);
		}else{
			final View view = UIUtils.inflate(mActivity, R.layout.msg_send_photo_attached);
			layerScrollMsgAttaches.addView(view);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The image is decoded at a third of its size and cropped to a 148 px square thumbnail
			// for the tile.
			options.inSampleSize = 3;
			Bitmap bm = BitmapFactory.decodeFile(path,options);
			final Bitmap thumb = ThumbnailUtils.extractThumbnail(bm, 148, 148);

			final ImageView iv = UIUtils.getView(view, R.id.image);
			iv.setImageBitmap(thumb);

			final TextView tvPercent = UIUtils.getView(view, R.id.tvPercentUpload);
			tvPercent.setText("loading...");

			final View btnRemove = UIUtils.getView(view, R.id.remove);
			// Lets the upload thread see that the tile was removed before it finished.
			final boolean[] removed = {false};
			btnRemove. setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					removed[0] = true;
					if(v.getTag()!=null){
						String tag = v.getTag().toString();
						msg_attaches.remove(tag);
					}

					ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(120);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {  }
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							if(thumb!=null){
								iv.setImageBitmap(null);
								thumb.recycle();
							}
							layerScrollMsgAttaches.removeView(view);
						}
					});
					view.startAnimation(anim);
				}
			});

			// Tapping a failed tile removes it and starts the whole upload again.
			final OnClickListener onErrorClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnRemove.performClick();
					uploadPhoto(path);
				}
			};

			new Thread(){
				@Override
				public void run() {
					final VkApi api = new VkApi(mActivity);
					try {
						if(!mData.ownerIsGroup()){
							api.api_p("photos.getWallUploadServer");
						}else{
							// Group-owned items ask for the group's upload server; user items use
							// the user's own.
							api.api_p("photos.getWallUploadServer","group_id="+VKParse.getAbsGroupId(mData.owner_id));
						}

						if(api.hasError()){
							throw new Exception(api.getResponse());
						}

						api.uploadPhoto(api.getResponseString("upload_url"), path, new Callback() {
							@Override
							public void onCallback(Object obj, final int progress) {
								mActivity.onUiThread(new Runnable() {
									@Override
									public void run() {
										// At 100 percent the label goes back to loading while the
										// save call runs.
										if(progress==100)
											tvPercent.setText("loading...");
										else
											tvPercent.setText(progress+" %");
									}
								});
							}
						});

						String uploadResponse = api.getResponse();
						JSONObject resp = new JSONObject(uploadResponse);
						String server = resp.getString("server");
						String photo = resp.getString("photo");
						String hash = resp.getString("hash");

						// The save names the owner as group_id or user_id, with the id passed
						// through VKParse.getAbsGroupId.
						String prefix = mData.ownerIsGroup() ? "group_id" : "user_id";
						String f_owner_id = prefix+"="+VKParse.getAbsGroupId(mData.owner_id);

						api.api_p("photos.saveWallPhoto","photo="+photo,"server="+server,"hash="+hash,f_owner_id);

						if(api.hasError())
							throw new Exception(api.getResponse());
						else{
							JSONArray ra = api.getResponseArray();
							JSONObject obj = ra.getJSONObject(0);
							String p_owner_id = obj.getString("owner_id");
							String p_id = obj.getString("id");

							MsgAttach msga = new MsgAttach();
							msga.type = "photo";
							msga.owner_id = p_owner_id;
							msga.media_id = p_id;

							// The attachment is registered and the remove tag is set on the UI
							// thread. A tile removed, or cleared by a send, before the upload
							// finishes adds nothing.
							mActivity.onUiThread(new Runnable() {
								@Override
								public void run() {
									if(removed[0] || view.getParent() == null)
										return;
									msg_attaches.put(msga.getRandomId(), msga);
									btnRemove.setTag(msga.getRandomId());
									tvPercent.setVisibility(View.INVISIBLE);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						mActivity.onUiThread(new Runnable() {
							@Override
							public void run() {
								tvPercent.setText(R.string.label_upload_photo_error);
								UIUtils.setTextColotRes(tvPercent,R.color.md_red_400);
								iv.setOnClickListener(onErrorClick);
							}
						});
					}
				};
			}.start();
		}
	}
}
