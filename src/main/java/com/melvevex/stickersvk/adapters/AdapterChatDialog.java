/*
 * Renders the messages of one conversation as chat bubbles in a list. Each row shows either the
 * body text or a system action line, plus the time, the important, unread and send-state icons
 * and, in group chats, the sender's avatar and name. getView reuses or inflates a row and restyles
 * it for outgoing or incoming mail. It then empties the attachments container and refills it
 * through FetchPostHelper, drawRecursiveForwards and drawWallRepost/drawWallReply. Images load
 * through a shared ImageCache whose refresh runnable calls notifyDataSetChanged, so each finished
 * load rebinds the visible rows. The click listeners find their message or post in view tags that
 * rendering sets.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.fragments.FragmentSingleMessage;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.helpers.UiHelper;
import com.melvevex.stickersvk.view.EmojiTextViewTouchFix;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKSendMessage;

import java.util.ArrayList;

public class AdapterChatDialog extends BaseAdapter {
	/**
	 * Percentage of the display width a bubble may take; for a 1080 px wide display maxWidth
	 * becomes 1080 / 100 * 95 = 1026 px.
	 */
	static final private float MAX_SCREEN_WIDTH = 95;

	private final LayoutInflater inflater;
	private final int message_side_paddingPX;
	private final int paddingPX;
	private final int msg_item_padding;
	public final ImageCache imageCache;
	private final int COLOR_MSG_BGR_NIGHT;
	private final int COLOR_MESSAGE_TEXT;

	/**
	 * Backing list read by getCount and getItem; callers change it directly and must call
	 * notifyDataSetChanged afterwards for the list to redraw.
	 */
	public ArrayList<VKMessage> mList = new ArrayList<VKMessage>(10);

	private String admin_group_id;
	FetchPostHelper fetchPostHelper;

	public AdapterChatDialog(final Context context, final String admin_group_id) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.admin_group_id = admin_group_id;
		// refresh is an instance field initializer, so it already holds its runnable when the
		// constructor body passes it here, even though it is declared further down.
		this.imageCache = new ImageCache(context, refresh) //
				.setRefreshDelay(250) //
				.setCacheLimit(50)
				.setSaveImagesAsUrlHashSet(true);

		fetchPostHelper = new FetchPostHelper(context, imageCache)
				.setOnRefreshAdapterListener(refresh);

		// scanForActivity must find an activity behind the given context, because the display size
		// is taken from its window manager.
		Display display = UIUtils.scanForActivity(context).getWindowManager()
				.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		int maxWidth = (int) ((displayWidth / 100.0f) * MAX_SCREEN_WIDTH);

		// Displays shorter than 800 px load thumbnails instead of full images.
		if (displayHeight < 800)
			imageCache.useThumbs(true);

		paddingPX = context.getResources().getDimensionPixelSize(
				R.dimen.material_padding);
		// Wider padding on the tail side of a bubble: the material padding plus 14 raw pixels, not
		// density-scaled.
		msg_item_padding = paddingPX + 14;

		message_side_paddingPX = context.getResources().getDimensionPixelSize(
				R.dimen.message_side_padding);

		// Width that attachment images are forced to: the bubble's maximum width minus both side
		// paddings and four material paddings. With maxWidth 1026 and paddingPX 16,
		// msg_item_padding is 30 and the result is 1026 - 60 - 64 = 902 px.
		fetchPostHelper.setImageForceWidth((maxWidth - msg_item_padding * 2)
				- paddingPX * 4);

		// Zero marks day mode; getView checks for zero to decide whether bubble backgrounds need
		// the night tint.
		COLOR_MSG_BGR_NIGHT = UIUtils.isNightMode(context) ? context
				.getResources().getColor(R.color.color_message_tint_bgr) : 0;
		COLOR_MESSAGE_TEXT = context.getResources().getColor(
				R.color.color_message_text);
	}

	/**
	 * Long-pressing a chat avatar shows the sender's name as a toast, using the id getView stored
	 * under item_user_ava. Any other view id returns false, so the press is not consumed.
	 */
	private static final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean isConsumed = false;
			switch (v.getId()) {
				case R.id.avaUserInChat :
					String userId = v.getTag(R.id.item_user_ava).toString();
					String name = VkUtils.getNameById(userId);

					MyToast.toast(v.getContext(), name);

					isConsumed = true;
					break;
			}
			return isConsumed;
		}
	};

	/**
	 * Dispatches on the clicked view's id. Each branch reads its message or post from a tag that
	 * getView or a draw method set on the same view before attaching this listener.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userId = null;

			switch (v.getId()) {
				case R.id.tvShowAllForwarded :
					VKMessage message = (VKMessage) v.getTag(R.id.item_id);

					FragmentSingleMessage fragement = FragmentSingleMessage
							.getInstance(message.id, admin_group_id);
					fragement.show(((AppCompatActivity) UIUtils.scanForActivity(v.getContext()))
									.getSupportFragmentManager(), "fwdmsg");

					imageCache.freeMem(true);
					break;
				case R.id.ivRepostOwnerAva :
					// ivRepostOwnerAva occurs in both repost layouts. drawWallReply tags it with
					// id_news_attach, which opens the owner's profile; drawWallRepost tags it with
					// id_wallpost_item, which loads and opens the post.
					News news = (News) v.getTag(R.id.id_news_attach);
					if (news != null) {
						userId = news.ownerId;
						ActivityWallView.startProfileActivity(v.getContext(), userId, true);
					} else {
						News wall = (News) v.getTag(R.id.id_wallpost_item);
						if (wall != null)
							ActivitySingleWallPost.loadPostAndStartNewInstance(
									wall.ownerId, wall.postId, v.getContext());
					}

					break;
				case R.id.layerOwnerFwd :
				case R.id.ivOwnerAva :
					// layerOwnerFwd carries the forwarded message under id_repostid, set in
					// drawRecursiveForwards; the click opens its sender's profile.
					VKMessage msg = (VKMessage) v.getTag(R.id.id_repostid);
		            ActivityWallView.startProfileActivity(v.getContext(), msg.from_id, true);
					break;
				case R.id.avaUserInChat :
					 userId = v.getTag(R.id.item_user_ava).toString();
					ActivityWallView.startProfileActivity(v.getContext(), userId, true);
					break;
				case R.id.layoutRepostOwnerName : {
					News wallPost = (News) v.getTag(R.id.id_wallpost_item);
					ActivitySingleWallPost.loadPostAndStartNewInstance(
							wallPost.ownerId, wallPost.postId, v.getContext());
					break;
				}
			}
		}
	};

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		final VKMessage item = getItem(position);
		final boolean is_new_view = v == null;

		if (is_new_view) {
			// Deleted messages get a bare layout and no binding. getItemViewType gives them their
			// own type, so a recycled deleted row only comes back for another deleted message and
			// is returned unchanged.
			if (item.isDeleted) {
				v = inflater.inflate(R.layout.item_chat_message_deleted, null);
				return v;
			} else {
				v = inflater.inflate(R.layout.item_chat_message, null);
				// A non-chat row hides the avatar once at inflation; chat rows switch it below on
				// each bind.
				if (!item.isChat)
					v.findViewById(R.id.avaUserInChat).setVisibility(View.GONE);
			}
		} else if (item.isDeleted)
			return v;

		final EmojiTextViewTouchFix tvMessage = (EmojiTextViewTouchFix) UIUtils.getHolderView(v, R.id.tvMessageBody);
		final TextView tvTime = (TextView) UIUtils.getHolderView(v, R.id.tvTime);
		final ImageView img_send_state = (ImageView) UIUtils.getHolderView(v, R.id.imgSendState);
		final ImageView imgImportant = (ImageView) UIUtils.getHolderView(v, R.id.imgImportant);
		final ImageView avaUserInChat = (ImageView) UIUtils.getHolderView(v, R.id.avaUserInChat);
		final TextView tvShowAllForwards = (TextView) UIUtils.getHolderView(v, R.id.tvShowAllForwarded);
		final TextView tvMsgWasEdit = (TextView) UIUtils.getHolderView(v, R.id.tvMsgWasEdit);
		final ImageView imgUnreadIcon =  (ImageView) UIUtils.getHolderView(v, R.id.imgUnreadIcon);
		final TextView tvUserInChatName = (TextView) UIUtils.getHolderView(v, R.id.tvUsername);

		//	IN CHAT, if != of message, show user name/update ava
		if (item.isChat) {
			// In chats, outgoing messages hide the avatar and incoming ones show it. Visibility is
			// changed only when it differs from the needed state.
			if (item.out && avaUserInChat.getVisibility() == View.VISIBLE)
				avaUserInChat.setVisibility(View.GONE);
			else if (!item.out && avaUserInChat.getVisibility() == View.GONE)
				avaUserInChat.setVisibility(View.VISIBLE);

			if (item.out)
				tvUserInChatName.setVisibility(View.GONE);
			if (!item.out) {
				tvUserInChatName.setVisibility(View.VISIBLE);
				tvUserInChatName.setText(VkUtils.getNameById(item.from_id));
				imageCache.setImageOrLoad(avaUserInChat,
						VkUtils.getPhotoUrl(item.from_id), R.drawable.camera_50,
						true);

				// The sender id is stored for both avatar listeners, which read it back under
				// item_user_ava.
				avaUserInChat.setTag(R.id.item_user_ava, item.from_id);
			}
		} else if (is_new_view){
			tvUserInChatName.setVisibility(View.GONE);
		}


		tvMsgWasEdit.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);

		//	First time :(
		if (is_new_view) {
			// Listeners are attached once per inflated row. They read per-item data from tags, so
			// rebinding only needs fresh tags.
			avaUserInChat.setOnClickListener(onClickListener);
			avaUserInChat.setOnLongClickListener(onLongClickListener);
			tvMessage.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
			tvMessage.setHandleClicksToText(true);

			tvShowAllForwards.setOnClickListener(onClickListener);
		}


		// An empty action means an ordinary message: its body is shown in the normal text colour,
		// or hidden when item.isEmpty(). A non-empty action is a system event: getChatAction
		// builds its text, which is parsed as HTML and shown in gray.
		if (item.action.isEmpty()) {
			if (!item.isEmpty()) {
				if (tvMessage.getVisibility() != View.VISIBLE)
				    tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(item.getBodyText());

				tvMessage.setTextColor(COLOR_MESSAGE_TEXT);
			} else
				tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(Html.fromHtml(getChatAction(item)));
			tvMessage.setTextColor(Color.GRAY);

			tvMessage.setVisibility(View.VISIBLE);
		}

		// Outgoing text is aligned right and incoming text left; the gravity is set only when the
		// text view is visible.
		if (tvMessage.getVisibility() == View.VISIBLE) {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tvMessage
					.getLayoutParams();
			params1.gravity = (item.out ? Gravity.RIGHT : Gravity.LEFT);
			tvMessage.setLayoutParams(params1);
		}

		// Time
		if (Utils.isDateToday(item.date))
			tvTime.setText(Utils.TimestampToDate(item.date,
					tvTime.getContext().getString(R.string.dateformat_today)));
		else if (Utils.isDateThisYear(item.date))
			tvTime.setText(Utils.TimestampToDate(item.date,
					tvTime.getContext().getString(R.string.dateformat_short)));
		else
			tvTime.setText(CommonUtils.timestampToDate(item.date));

		// An expire_ttl of -1 or less means no expiry. Otherwise a second line is appended with an
		// emoji code point and a self-destruct notice ending in the expiry time, formatted with
		// the today pattern.
		if (item.expire_ttl > -1) {
			String now = "\n"
					+ new StringBuilder().appendCodePoint(0x1F4A3).toString();
			tvTime.append(now
					+ "Самоуничтожающееся сообщение до "
					+ Utils.TimestampToDate(item.expire_ttl, tvTime.getContext()
							.getString(R.string.dateformat_today)));
		}

		if (item.important) {
			if (imgImportant.getVisibility() == View.GONE)
				imgImportant.setVisibility(View.VISIBLE);
		} else {
			if (imgImportant.getVisibility() != View.GONE)
				imgImportant.setVisibility(View.GONE);
		}

		final RelativeLayout parent = (RelativeLayout) UIUtils.getHolderView(v, R.id.parent);
		final LinearLayout main_container = (LinearLayout) UIUtils.getHolderView(v, R.id.main_container);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parent
				.getLayoutParams();
		final LinearLayout layout = (LinearLayout) UIUtils.getHolderView(v, R.id.layerAttachments);

		// A recycled row still holds the previous message's attachment views, so the container is
		// emptied before anything is added below.
		if (layout.getChildCount() > 0)
			layout.removeAllViews();

		// Outgoing bubbles keep the side margin on their left and hug the right edge; incoming
		// bubbles mirror this.
		if (item.out) {
			layoutParams.setMargins(message_side_paddingPX, 0, 0, 0);
			main_container.setGravity(Gravity.RIGHT);
			parent.setGravity(Gravity.RIGHT);
			layoutParams.gravity = Gravity.RIGHT;
		} else {
			layoutParams.setMargins(0, 0, message_side_paddingPX, 0);
			main_container.setGravity(Gravity.LEFT);
			parent.setGravity(Gravity.LEFT);
			layoutParams.gravity = Gravity.LEFT;
		}

		final int bgr_res = item.out ? R.drawable.msg_bgr_out : R.drawable.msg_bgr_in;

		//	Сообщение не прочитано
		if (!item.isRead)
			imgUnreadIcon.setVisibility(View.VISIBLE);
		else
			imgUnreadIcon.setVisibility(View.GONE);

		// Rows marked mIsChecked get a highlight colour; others have their background cleared, so
		// a recycled row loses an earlier highlight.
		if (item.mIsChecked)
			parent.setBackgroundColor(v.getContext().getResources().getColor(R.color.fwd_checked_message_background));
		else
			parent.setBackgroundResource(0);

		//	Стикеры не заменяем :)
		if (!(Attachment.hasSticker(item) || Attachment.hasGraffiti(item))
				&& item.action.isEmpty()) {
			if (COLOR_MSG_BGR_NIGHT == 0)
				main_container.setBackgroundResource(bgr_res);
			else {
				Drawable drawable = inflater.getContext().getResources()
						.getDrawable(bgr_res);
				drawable.mutate().setColorFilter(
						new PorterDuffColorFilter(COLOR_MSG_BGR_NIGHT,
								PorterDuff.Mode.MULTIPLY));
				main_container.setBackground(drawable);
			}
		} else
			main_container.setBackgroundResource(0);

		parent.setLayoutParams(layoutParams);

		// The wider msg_item_padding goes on the tail side: right for outgoing, left for incoming.
		// The top padding is half the material padding.
		if (item.out) {
			main_container.setPadding(paddingPX, paddingPX / 2, msg_item_padding,
					paddingPX);
		} else {
			main_container.setPadding(msg_item_padding, paddingPX / 2, paddingPX,
					paddingPX);
		}

		// Attachment views come first in the container, followed by any wall reply of the message.
		if (item.attachments != null) {
			fetchPostHelper.fetchView(item.attachments, layout);
			fetchPostHelper.fetchMsgWallReply(item.attachments, layout);
		}

		// The counter must be reset before each bind, because drawRecursiveForwards only
		// increments it. With three forwarded messages the first two get rows, the count ends at 3
		// and the show-all button appears with that number.
		item.pDisplayedFwdCount = 0;
		drawRecursiveForwards(item, layout);

		if(item.pDisplayedFwdCount >= 3) {
			tvShowAllForwards.setTag(R.id.item_id, item);
			tvShowAllForwards.setVisibility(View.VISIBLE);
			String text = App.getContext().getString(R.string.text_show_all_forwards,
							item.pDisplayedFwdCount);
			tvShowAllForwards.setText(text);
		} else
			tvShowAllForwards.setVisibility(View.GONE);

		// The container width is reset to WRAP_CONTENT in both cases. Only a message with a wall
		// attachment also gets the repost block, added after its forwards.
		if (item.attachments == null || item.attachments.wall == null) {
			LinearLayout.LayoutParams _t = (LinearLayout.LayoutParams) layout.getLayoutParams();
			_t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layout.setLayoutParams(_t);
		} else {
			LinearLayout.LayoutParams _t = (LinearLayout.LayoutParams) layout.getLayoutParams();
			_t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layout.setLayoutParams(_t);

			drawWallRepost(item, layout);
		}


		// Если исходящее сообщение
		if (item instanceof VKSendMessage) {
			VKSendMessage m = (VKSendMessage) item;

			if (m.send_state != VKSendMessage.SEND_STATE.SENDED
					&& img_send_state.getVisibility() != View.VISIBLE)
				img_send_state.setVisibility(View.VISIBLE);

			if (m.send_state == VKSendMessage.SEND_STATE.SENDED)
				img_send_state.setVisibility(View.GONE);
			else if (m.send_state == VKSendMessage.SEND_STATE.ERROR)
				img_send_state.setImageResource(R.drawable.msg_state_error);
			else if (m.send_state == VKSendMessage.SEND_STATE.SENDING)
				img_send_state.setImageResource(R.drawable.msg_state_sending);

		} else if (img_send_state.getVisibility() != View.GONE)
			img_send_state.setVisibility(View.GONE);

        return v;
	}

	/**
	 * Turns a system action code into a localized line with the names of the users involved.
	 * Unknown codes are returned unchanged. getView passes the result to Html.fromHtml.
	 */
	public static String getChatAction(VKMessage msg) {
		String ret = "";

		switch (msg.action) {
			case "chat_pin_message" :
				ret = App.getContext().getString(R.string.text_user_pined_chat_message,
						VkUtils.getNameById(msg.from_id));
				break;
			case "chat_title_update":
				ret = App.getContext().getString(R.string.text_conversation_title_changed,
						VkUtils.getNameById(msg.from_id), msg.action_text);
				break;
			case "chat_kick_user":
				// A kick whose target equals the actor is reported as the user leaving. This needs
				// action_mid to be non-null.
				if (msg.action_mid.equals(msg.from_id))
					ret = App.getContext().getString(R.string.text_conversation_user_left,
							VkUtils.getNameById(msg.from_id));
				else
					ret = App.getContext().getString(R.string.text_conversaton_user_kicked,
							VkUtils.getNameById(msg.from_id), VkUtils.getNameById(msg.action_mid));
				break;
			case "chat_invite_user":
				// An invite whose target equals the actor is reported as the user returning.
				if (msg.from_id.equals(msg.action_mid))
					ret = App.getContext().getString(R.string.text_conversation_user_returned,
							VkUtils.getNameById(msg.from_id));
				else
					ret = App.getContext().getString(R.string.text_user_invited_to_conversation,
							VkUtils.getNameById(msg.from_id), VkUtils.getNameById(msg.action_mid));
				break;
			case "chat_photo_update" :
				ret = App.getContext().getString(R.string.text_conversation_cover_changed,
						VkUtils.getNameById(msg.from_id));
				break;
			case "chat_photo_remove" :
				ret = App.getContext().getString(R.string.text_conversation_cover_deleted,
						VkUtils.getNameById(msg.from_id));
				break;
			case "chat_create" :
				ret = App.getContext().getString(R.string.text_conversation_created,
						VkUtils.getNameById(msg.from_id), msg.action_text);
				break;
			case "chat_invite_user_by_link" :
				ret = VkUtils.getNameById(msg.from_id) + " " +
						CommonUtils.getString(R.string.text_user_joined_by_link);
				break;
			case "chat_screenshot" :
				ret = VkUtils.getNameById(msg.action_mid) + " " +
						CommonUtils.getString(R.string.text_user_take_screenshot);
				break;
			case "app_message_expired":
				ret = App.getContext().getString(R.string.text_message_was_expired, VkUtils.getNameById(msg.from_id));
				break;
			default :
				ret = msg.action;
		}

		return ret;
	}

	///////	Методы для прорисовки репостов!
	private void drawWallRepost(VKMessage item, LinearLayout layout) {
		News r = item.attachments.wall;

		View row = inflater.inflate(R.layout.chat_msg_repost_layer, null, false);
		layout.addView(row);

		ImageView userAva = (ImageView) UIUtils.getView(row, R.id.ivRepostOwnerAva);
		TextView tvUserName = (TextView) UIUtils.getView(row, R.id.tvRepostOwnerName);
		TextView tvTime = (TextView) UIUtils.getView(row, R.id.tvRepostNewsTime);
		EmojiTextViewTouchFix tvBody = (EmojiTextViewTouchFix) UIUtils.getView(row, R.id.tvRepostBody);

		LinearLayout layoutSignerName = (LinearLayout) UIUtils.getView(row, R.id.layoutRepostSignerName);
		LinearLayout layoutAtt = (LinearLayout) UIUtils.getView(row, R.id.repostLayerAttachments);
		View layoutRepostApp = UIUtils.getView(row, R.id.layoutRepostOwnerName);

		UIUtils.getView(row, R.id.layoutRepostOwnerName).setTag(R.id.id_wallpost_item, r);

		if(UiHelper.isNight())
			UIUtils.setImageViewTint((ImageView) UIUtils.getView(row, R.id.ivIconRepost), R.drawable.icon_repost, R.color.wallrepost_horizontal_border);

		LinearLayout.LayoutParams _t = (LinearLayout.LayoutParams) layoutAtt.getLayoutParams();
		_t.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutAtt.setLayoutParams(_t);

		// A postId of "0" marks a deleted post and shows that text instead of the owner's name.
		if (r.postId.equals("0"))
			tvUserName.setText(R.string.text_post_deleted);
		else
			tvUserName.setText(VkUtils.getNameById(r.from_id));

		imageCache.setImageOrLoad(userAva, VkUtils.getPhotoUrl(r.from_id), R.drawable.camera_50, true);

		tvTime.setText(r.getDate());

		tvBody.setMovementMethod(LinkMovementMethod.getInstance());
		tvBody.setHandleClicksToText(true);

		layoutRepostApp.setTag(R.id.id_wallpost_item, r);
		layoutRepostApp.setOnClickListener(onClickListener);

		userAva.setTag(R.id.id_wallpost_item, r);
		userAva.setOnClickListener(onClickListener);

		if (r.hasText()) {
			tvBody.setText(r.bodyShort);
			tvBody.setVisibility(View.VISIBLE);
		} else
			tvBody.setVisibility(View.GONE);

		if (r.signerId.isEmpty())
			layoutSignerName.setVisibility(View.GONE);
		else {
			layoutSignerName.setVisibility(View.VISIBLE);
			TextView tvSignerName = (TextView) UIUtils.getView(row, R.id.tvRepostSignerName);
			tvSignerName.setText(VkUtils.getUserName(r.signerId));
			tvSignerName.setTag(r);
		}

		// The attachment area is shown whenever the post has attachments or reposts, even though
		// the reposts are added to the outer container.
		if(r.hasAttachments() || r.reposts != null) {
			layoutAtt.setVisibility(View.VISIBLE);

			if (r.hasAttachments())
				fetchPostHelper.fetchView(r.attachment, layoutAtt);

			if(r.reposts != null)
				for(News news : r.reposts)
					drawWallReply(news, layout);
		} else
			layoutAtt.setVisibility(View.GONE);
	}

	/**
	 * Like drawWallRepost, but it uses the full bodyOriginal and tags the avatar with
	 * id_news_attach, so tapping it opens the owner's profile. It calls itself for the post's wall
	 * attachment and its reposts, each appended to the same outer container. A chain of nested
	 * posts therefore becomes one flat sequence, and the recursion ends at posts with neither.
	 */
	private void drawWallReply(News r, LinearLayout layout) {
		View row = inflater.inflate(R.layout.item_repost_on_pm, null, false);
		layout.addView(row);

		ImageView userAva = (ImageView) UIUtils.getView(row, R.id.ivRepostOwnerAva);
		TextView tvUserName = (TextView) UIUtils.getView(row, R.id.tvRepostOwnerName);
		TextView tvTime = (TextView) UIUtils.getView(row, R.id.tvRepostNewsTime);
		EmojiTextViewTouchFix tvBody = (EmojiTextViewTouchFix) UIUtils.getView(row, R.id.tvRepostBody);

		LinearLayout layoutSignerName = (LinearLayout) UIUtils.getView(row, R.id.layoutRepostSignerName);
		LinearLayout layoutAtt = (LinearLayout) UIUtils.getView(row, R.id.repostLayerAttachments);
		TextView tvSignerName = (TextView) UIUtils.getView(row, R.id.tvRepostSignerName);
		View layoutRepostApp = UIUtils.getView(row, R.id.layoutRepostOwnerName);

		layoutRepostApp.setTag(R.id.id_wallpost_item, r);
		layoutRepostApp.setOnClickListener(onClickListener);

		if(UiHelper.isNight())
			UIUtils.setImageViewTint((ImageView)row.findViewById(R.id.ivIconRepost), R.drawable.icon_repost, R.color.wallrepost_horizontal_border);

		if (r.postId.equals("0"))
			tvUserName.setText(R.string.text_post_deleted);
		else
			tvUserName.setText(VkUtils.getNameById(r.from_id));

		imageCache.setImageOrLoad(userAva, VkUtils.getPhotoUrl(r.from_id), R.drawable.camera_50, true);

		tvTime.setText(r.getDate());

		userAva.setTag(R.id.id_news_attach, r);
		userAva.setOnClickListener(onClickListener);

		if (r.hasText()) {
			tvBody.setText(r.bodyOriginal);
			tvBody.setVisibility(View.VISIBLE);
			tvBody.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
			tvBody.setHandleClicksToText(true);
		} else
			tvBody.setVisibility(View.GONE);

		if (r.signerId.isEmpty())
			layoutSignerName.setVisibility(View.GONE);
		else
			tvSignerName.setText(VkUtils.getNameById(r.signerId));

		if(r.hasAttachments() || r.reposts != null) {
			layoutAtt.setVisibility(View.VISIBLE);

			if (r.hasAttachments())
				fetchPostHelper.fetchView(r.attachment, layoutAtt);

			if(r.attachment.wall != null)
				drawWallReply(r.attachment.wall, layout);

			if(r.reposts != null)
				for(News news : r.reposts)
					drawWallReply(news, layout);
		} else
			layoutAtt.setVisibility(View.GONE);
	}

	/**
	 * Run by ImageCache and FetchPostHelper when images become ready; it redraws the list unless
	 * the cache has ignoreDownload set.
	 */
	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if(!imageCache.ignoreDownload)
				notifyDataSetChanged();
		}
	};

	/**
	 * Walks the forward tree depth first with one running counter, msg.pDisplayedFwdCount. A child
	 * copies the counter in, recurses and copies it back, so numbering continues across levels.
	 * Only items numbered below 3 get rows, but all are counted. Example: A forwards B, then C
	 * follows; A is 1 and drawn, B is 2 and drawn, C is 3 and only counted.
	 */
	private void drawRecursiveForwards(VKMessage msg, LinearLayout layout) {
		if (msg.fwdMessages == null)
			return;

		for (VKMessage fm : msg.fwdMessages) {
			msg.pDisplayedFwdCount++;

			if (msg.pDisplayedFwdCount < 3) {
				View row = inflater.inflate(R.layout.item_chat_fwd_message, null);

				EmojiTextViewTouchFix tvMessage = (EmojiTextViewTouchFix) UIUtils.getView(row, R.id.tvMessage);
				TextView tvTime = (TextView) UIUtils.getView(row, R.id.tvTime);
				ImageView ivOwnerAva = (ImageView) UIUtils.getView(row, R.id.ivOwnerAva);
				TextView tvOwnerName = (TextView) UIUtils.getView(row, R.id.tvOwnerName);
				LinearLayout layoutAtt = (LinearLayout) UIUtils.getView(row, R.id.layerAttachments);
				final View layoutOwner = row.findViewById(R.id.layerOwnerFwd);

				if (!fm.isEmpty()) {
					// Reply messages longer than two lines shrink to one ellipsized line. Tapping
					// the text opens the full view of the outer message msg, not of the reply.
					if(fm.isReplyMsg) {
						if(Utils.getStringLinesCount(fm.getText()) > 2) {
							tvMessage.setMaxLines(1);
							tvMessage.setEllipsize(TextUtils.TruncateAt.END);
							tvMessage.setSingleLine(true);
						}

						row.findViewById(R.id.fwdWTextWrapper).setOnClickListener(v -> {
							FragmentSingleMessage fragement = FragmentSingleMessage.getInstance(msg.id, admin_group_id);
							fragement.show(((AppCompatActivity) UIUtils.scanForActivity(v.getContext()))
									.getSupportFragmentManager(), "fwdmsg");
							imageCache.freeMem(true);
						});
					}

					tvMessage.setText(fm.getBodyText());
					tvMessage.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
					tvMessage.setHandleClicksToText(true);
				} else
					tvMessage.setVisibility(View.GONE);

				tvTime.setText(CommonUtils.timestampToDate(fm.date));
				tvOwnerName.setText(VkUtils.getNameById(fm.from_id));

	            layoutOwner.setTag(R.id.id_repostid, fm);
				layoutOwner.setOnClickListener(onClickListener);

				imageCache.setImageOrLoad(ivOwnerAva,
						VkUtils.getPhotoUrl(fm.from_id), R.drawable.camera_50,
						true);

				// The row is added before its wall reply, so the reply appears right under it in
				// the container.
				layout.addView(row);

				if (fm.attachments != null) {
					fetchPostHelper.fetchView(fm.attachments, layoutAtt);

					if(fm.attachments.wall != null) {
						drawWallReply(fm.attachments.wall, layout);
					}
				}
			}

			// Recursion continues past the display limit so the total count shown on the show-all
			// button stays correct.
			if(fm.fwdMessages != null) {
				fm.pDisplayedFwdCount = msg.pDisplayedFwdCount;
				drawRecursiveForwards(fm, layout);
				msg.pDisplayedFwdCount = fm.pDisplayedFwdCount;
			}
		}
	}

	////////////////////////////////////////////////////////////////// SIMPLE overrides
	@Override
	public int getItemViewType(int pos) {
		// Type 1 is a deleted message and type 0 a normal one; this must match the layout choice
		// in getView and the count of 2 below.
		return getItem(pos).isDeleted ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public VKMessage getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids are not stable when mList changes.
		return pos;
	}
}
