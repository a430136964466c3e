/*
 * Shows a bottom sheet that previews a VK chat from an invite link and lets the user join it. When
 * the view is created, an authorized user gets a messages.getChatPreview request whose callback
 * fills the title, member count and avatar, then swaps the loading layer for the content layer. An
 * unauthorized user has the link opened through Utils.openUrl and the sheet is dismissed. Pressing
 * join sends messages.joinChatByInviteLink. Both the already-joined path and the join path open
 * the chat with ActivityDialog.showDialog, passing LongPoll.CHAT_FROM plus the chat's id.
 */
package com.melvevex.stickersvk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.vk.LongPoll;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VkApi;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class FragmentJoinChatDialog extends BottomSheetDialogFragment{
	Button btnJoin;
	CircleImageView ivAvatar;
	ProgressBar prgLoadingChat;
	View layerLoadingSplash, layerContent;
	TextView tvLoadingStatus, tvChatTitle, tvChatMembersCount;
	/**
	 * Invite link sent by both API calls; getInstance sets it and onCreate rereads it from the
	 * arguments.
	 */
	private String link;

	public static FragmentJoinChatDialog getInstance(String link){
		FragmentJoinChatDialog dialog = new FragmentJoinChatDialog();
		// The link is kept in fragment arguments so a recreated dialog can restore it.
		dialog.link = link;
		Bundle args = new Bundle();
		args.putString("link", link);
		dialog.setArguments(args);
		return dialog; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_joinchat_dialog, container, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument value wins, and the field is only the fallback for a missing key, so a
		// fragment recreated without getInstance still gets its link back.
		Bundle args = getArguments();
		if(args != null)
			link = args.getString("link", link);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		layerLoadingSplash = view.findViewById(R.id.layerLoadingSplash);
		layerContent = view.findViewById(R.id.layerContent);
		prgLoadingChat = (ProgressBar) view.findViewById(R.id.prgLoadingChat);
		tvLoadingStatus = (TextView) view.findViewById(R.id.tvLoadingStatus);
		
		tvChatTitle = (TextView) view.findViewById(R.id.tvChatTitle);
		tvChatMembersCount = (TextView) view.findViewById(R.id.tvChatMembersCount);
		ivAvatar = (CircleImageView) view.findViewById(R.id.ivAvatar);
		btnJoin = (Button) view.findViewById(R.id.btnJoin);
		
		// Content starts hidden, and only a successful preview in parseInviteLinkResponse reveals
		// it, so the user sees the loading splash until then.
		layerContent.setVisibility(View.GONE);

		UIUtils.setBatchClickListener(onClickListener, btnJoin);
		// No API call is made without authorization; the link is handed off and the sheet closes
		// straight away.
		if(VkApi.isAuthorized()){
			loadChatInfo();
		}else{
			Utils.openUrl(link, getContext());
			dismiss();
		}
	}
	
	/**
	 * Shared listener registered through setBatchClickListener; it dispatches on view id, and only
	 * btnJoin is handled.
	 */
	View.OnClickListener onClickListener = (View view) ->{
		switch(view.getId()){
			case R.id.btnJoin:
				actionJoinChat();
				break;
		}
	};
	
	private void loadChatInfo(){
		// Requests the chat preview for the link; the callback parses the result first and then
		// logs the raw response.
		new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				parseInviteLinkResponse(api);
				MyLog.log(api.getResponse());
			}
		}, "messages.getChatPreview", "link", link);

	}
	
	private void parseInviteLinkResponse(VkApi vkapi){
		try {
			
			// On an API error the spinner hides but the splash stays; only code 100 closes the
			// sheet, while 917 and any other code leave a message in tvLoadingStatus.
			if(vkapi.hasError()){
				prgLoadingChat.setVisibility(View.GONE);
				
				int errCode = vkapi.getError();
				if(errCode == 100){
					MyToast.toastL(getContext(), "Ошибка, чат не найден по данной ссылке");
					dismiss(); // Chat not found
				}else if(errCode == 917){
					tvLoadingStatus.setText("Ошибка, вы были исключены из этой беседы");
				}else{
					tvLoadingStatus.setText("Error code "+vkapi.getError()+"\n"+vkapi.getErrorDescription());
				}
			}else{
				
				JSONObject data = vkapi.getJsonResponse();
				// A response without a "preview" object changes nothing, so the splash and spinner
				// stay visible.
				if(data.has("preview")){
					JSONObject preview = data.getJSONObject("preview");
					
					// A missing title shows the literal text "null" and a missing members_count
					// shows 0.
					String chatTitle = preview.optString("title", "null");
					int chatMembers = preview.optInt("members_count");
					
					// A joined chat with a nonzero local_id skips the preview and opens the chat;
					// joined with local_id 0 falls through to the normal join UI.
					if(preview.optBoolean("joined", false)){
						// redirect to chat window
						int local_id = preview.optInt("local_id", 0);
						if(local_id != 0){
							// For local_id 3 the dialog id is the decimal string of CHAT_FROM + 3.
							ActivityDialog.showDialog(Long.toString(LongPoll.CHAT_FROM + local_id), getActivity());
							dismiss(); // we had joined to chat, redirect
							return;
						}
					}
					
					// The avatar is requested only when a photo object is present; otherwise
					// ivAvatar keeps whatever the layout gives it.
					if(data.getJSONObject("preview").has("photo"))
						loadAvatar(data.getJSONObject("preview").getJSONObject("photo")
								.optString("photo_200"));
					
					tvChatTitle.setText(chatTitle);
					// Prints the count followed by the word that Utils.pluralValue picks from
					// plural_chat_users for that count.
					tvChatMembersCount.setText(
							chatMembers + " " + Utils.pluralValue(getContext(), R.array.plural_chat_users, chatMembers)
					);

					layerLoadingSplash.setVisibility(View.GONE);
					layerContent.setVisibility(View.VISIBLE);
				}
				
			}
				
		} catch (Exception e) {
			// Any JSON or view failure while parsing ends in a toast with the exception message
			// and a dismissal.
			e.printStackTrace();
			MyToast.toastL(getContext(), "При загрузке произошла ошибка\n"+e.getMessage());
			dismiss();
		}
	}
	
	private void actionJoinChat(){ 
		// Brings the loading splash back during the join; on an API error the content stays hidden
		// and the code and description replace the status text.
		layerLoadingSplash.setVisibility(View.VISIBLE);
		layerContent.setVisibility(View.GONE);
		
		new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() {
			
			@Override
			public void onResult(VkApi api) {
				if(api.hasError()){
					prgLoadingChat.setVisibility(View.GONE);
					tvLoadingStatus.setText("Error code "+api.getError()+"\n"+api.getErrorDescription());
				}else{
					int chat_id = 0;
					try {
						// If reading the response throws, chat_id stays 0 and the "Incorrect chat
						// id" branch runs.
						chat_id = api.getJsonResponse().optInt("chat_id", 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(chat_id != 0){
						ActivityDialog.showDialog(Long.toString(LongPoll.CHAT_FROM + chat_id), getActivity());
						dismiss();
					}else{
						MyToast.toastL(getContext(), "Incorrect chat id");
						dismiss();
					}
				}
			}
		}, "messages.joinChatByInviteLink", "link", link);
		
	}
	
	
	/**
	 * Loads the chat photo into ivAvatar, with camera_200 passed as the default drawable.
	 */
	private void loadAvatar(String url){
		new ImageCache(getActivity())
		.setSaveImagesAsUrlHashSet(true)
		.useThumbs(true)
		.loadImageToView(url, ivAvatar, R.drawable.camera_200);
	}
}
