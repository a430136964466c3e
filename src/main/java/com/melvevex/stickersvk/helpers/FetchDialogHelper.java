/*
 * Binds one VKMessage onto a dialog-list row: unread markers, date, pinned icon, avatar, online
 * state, title, sender avatar and a one-line preview. Avatars come from the shared ImageCache. A
 * group chat with no avatar of its own goes through fetchChatAvatarFromUsers, which uses the lone
 * member's photo, a bitmap already cached under the peer id, or starts buildAvatar. buildAvatar
 * loads up to four member photos into a temporary cache and tiles them onto a square canvas. It
 * rounds the result, passes it to the shared cache under peer_id, then posts refreshAdapter so
 * rows bind again.
 */
package com.melvevex.stickersvk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterChatDialog;
import com.melvevex.stickersvk.adapters.AdapterDialogs;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/** Первичная обработка информации и отображение в списке диалогов */
public class FetchDialogHelper{

    private final Context mContext;
    final ImageCache imgCache;

    /**
     * Tile sizes come from the avatar dimension; getDimension returns float pixels and the cast
     * truncates.
     */
    public FetchDialogHelper(Context context, ImageCache ic){
        mContext = context;

        multi_chat_ava_px = (int) context.getResources().getDimension(R.dimen.dialog_avatar_size);
        // Half the edge minus one, e.g. a 50 px avatar gives 25 - 1 = 24.
        multi_chat_single_ava_px = multi_chat_ava_px/2 -1;

        imgCache = ic;
    }

    /**
     * Every branch sets visibility both ways, so a recycled holder never keeps state from the
     * dialog it showed before.
     */
    public void fetchDialog(final AdapterDialogs.DialogHolder vh, final VKMessage m) {
        final TextView tvDialogTitle = vh.tvDialogTitle;
        final EmojiTextView tvMessage = vh.tvMessage;
        final CircleImageView ivAvatar = vh.ivAvatar;
        final CircleImageView ivAvatarFrom = vh.ivAvatarFrom;
        final TextView tvUnreadCount = vh.tvUnreadCount;
        final ImageView ivOnline = vh.ivOnline;
        final ImageView ivPinnedDialog = vh.ivPinnedDialog;
        final TextView tvMsgDate = vh.tvMsgDate;

        //outgoing message is not read yet
        vh.imgUnreadIconOut.setVisibility(m.out && !m.isRead ? View.VISIBLE : View.GONE);

        // Zero or a negative count hides the badge.
        if (m.unread_count > 0) {
            tvUnreadCount.setText(String.valueOf(m.unread_count));
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            tvUnreadCount.setVisibility(View.GONE);
        }

        // A date of 0 means no timestamp. Otherwise the format depends on age: time only for
        // today, short date for this year, date with year for older messages.
        if (m.date==0) {
            tvMsgDate.setVisibility(View.GONE);
        } else{
            tvMsgDate.setVisibility(View.VISIBLE);
            if (Utils.isDateToday(m.date)) {
                tvMsgDate.setText(Utils.TimestampToDate(m.date, CommonUtils.getString(R.string.dateformat_today)));
            } else if (Utils.isDateThisYear(m.date)) {
                tvMsgDate.setText(Utils.TimestampToDate(m.date, CommonUtils.getString(R.string.dateformat_short_date)));
            } else {
                tvMsgDate.setText(Utils.TimestampToDate(m.date, CommonUtils.getString(R.string.dateformat_short_date_year)));
            }
        }

        ivPinnedDialog.setVisibility(m.isPinned ? View.VISIBLE : View.GONE);

        // Private dialog: the avatar is keyed by peer id, and online state is read from the cached
        // user's "online" and "online_mobile" params compared with "1".
        if (!m.isChat) {
            imgCache.setImageOrLoad(ivAvatar, VkUtils.getPhotoUrl(m.peer_id), R.drawable.camera_50);

            //Если друг в сети
            boolean isOnline = VkUtils.getUser(m.peer_id).getParam("online").equals("1");
            // INVISIBLE rather than GONE keeps the indicator's space in the layout.
            ivOnline.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);

            if(isOnline){
                if(VkUtils.getUser(m.peer_id).getParam("online_mobile").equals("1")){
                    ivOnline.setImageResource(R.drawable.ic_is_online_mobile_b);
                }else{
                    ivOnline.setImageResource(R.drawable.ic_is_online_b);
                }
            }
        }else{
            // Chats never show an online indicator.
            ivOnline.setVisibility(View.INVISIBLE);

            // A chat's own avatar wins; only without one is a composite of member photos used.
            if(!m.avatar.isEmpty()) {
                imgCache.setImageOrLoad(ivAvatar, m.avatar.getAvatar(), R.drawable.community_50);
            }else{
                fetchChatAvatarFromUsers(ivAvatar, m.chat_users, m.peer_id);
            }
        }
        
        String name = m.isChat ? m.title : VkUtils.getNameById(m.peer_id);

        tvDialogTitle.setText(name);

        // The sender's avatar shows for chats and for the user's own outgoing messages, taken from
        // from_id.
        if (m.isChat || m.out) {
            String fromId = m.from_id;

            ivAvatarFrom.setVisibility(View.VISIBLE);
            imgCache.setImageOrLoad(ivAvatarFrom, VkUtils.getPhotoUrl(fromId), R.drawable.camera_50);
        } else {
            ivAvatarFrom.setVisibility(View.GONE);
        }

        // Collects HTML for the attachment branch only.
        String msgText = "";

        // Action text is set first, so the forwarded check on the next line sees a message that is
        // no longer empty and keeps the action description.
        if( !m.action.isEmpty() ) m.setText(Html.fromHtml(AdapterChatDialog.getChatAction(m)).toString());
        if( m.fwdMessages!=null && m.isEmpty() ) m.setText(VKParse.getAttachType(R.string.attach_fwd_messages));

        // Text alone is shown unless a gift is attached. With a gift, the italic attachment type
        // is followed by the text.
        if(!m.isEmpty() && (m.attachments == null || m.attachments.gift==null) )//С подарком показывается тип вложения вместе с текстом
            tvMessage.setText(m.getBodyParsed());
        else if(m.attachments != null){
            msgText += "<i>"+VKParse.contentOfMessage(m)+"</i>";

            if(m.attachments.gift!=null){
                msgText += " " + m.getText();
            }

            tvMessage.setText(Html.fromHtml(msgText));
        }else
            tvMessage.setText("");

        if(m.isRead){
        }
    }

    final int multi_chat_ava_px;
    final int multi_chat_single_ava_px;

    /**
     * users_id holds the chat members the caller passed; peer_id is the cache key of the finished
     * composite.
     */
    private void fetchChatAvatarFromUsers(ImageView img, final String[] users_id, final String peer_id) {
        if(users_id.length == 1){ //Если из всего чата выбрался 1 человек, то просто использовать его
            imgCache.setImageOrLoad(img, VkUtils.getPhotoUrl(users_id[0]), R.drawable.community_50);
            return;
        }

        //Check that is loaded or no
        if(imgCache.hasImage(peer_id)){
            img.setImageBitmap(imgCache.getBitmap(peer_id));
            return;
        }else{
            img.setImageResource(R.drawable.community_50);
        }

        // A build for this peer is already running; starting another would load the same photos
        // twice.
        if( imgCache.isLoading(peer_id) ) return;//Loading already progress

        // Marked before the asynchronous build so binds arriving meanwhile stop at the check
        // above.
        imgCache.setLoadingID(peer_id);
        buildAvatar(users_id, peer_id);
    }

    /**
     * Loads the photos asynchronously and composes them in the callback; nothing is returned.
     */
    private void buildAvatar(final String[] users_id, final String peer_id) {

        //Количество первых участников для конкатенации картинок
        int cnt = 4;
        final ArrayList<String> urls = new ArrayList<>(cnt);

        // At most the first four members are used, e.g. seven members give four URLs and two give
        // two.
        for(int i=0; i < Math.min(cnt, users_id.length); i++) urls.add( VkUtils.getPhotoUrl(users_id[i]) );

        // A separate cache with URL-hash naming holds the member photos; it is destroyed once the
        // tiles are drawn.
        final ImageCache cache = new ImageCache(mContext).setSaveImagesAsUrlHashSet(true);
        cache.loadBatchWithCallback(urls, new Runnable(){
            @Override
            public void run() {

                // URLs whose image failed to load are dropped. Walking backwards keeps remove(i)
                // from shifting indices not yet visited.
                for(int i = urls.size()-1; i >= 0; i--) {
                    if( !cache.hasImage(urls.get(i)) )urls.remove(i);
                }

                // When no photo loaded, nothing is stored and the row keeps the placeholder.
                if(urls.isEmpty()) return;

                Bitmap outBmp = Bitmap.createBitmap(multi_chat_ava_px, multi_chat_ava_px, Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(outBmp);

                Bitmap cropped = null;

                // Tile edge; with a 50 px avatar, tiles span 0–23 and 25–48, leaving one-pixel
                // gaps at 24 and 49.
                int edPx = multi_chat_ava_px/2-1;

                // Two members: each photo is cropped to a half-width, full-height strip, left and
                // right. A failure in one half is swallowed so the other still draws.
                if(urls.size() == 2){
                    Bitmap src = cache.getBitmap(urls.get(0));
                    try {
                        cropped = ImageUtils.cropImage(src, edPx, multi_chat_ava_px);
                        canvas.drawBitmap(cropped, 0,0, null);
                        cropped.recycle();
                    } catch(Exception e) {}

                    src = cache.getBitmap(urls.get(1));
                    try {
                        cropped = ImageUtils.cropImage(src, edPx, multi_chat_ava_px);
                        canvas.drawBitmap(cropped, multi_chat_ava_px/2,0, null);
                        cropped.recycle();
                    } catch(Exception e) {}
                }

                // Three members: top-left, top-right and bottom-left squares; the bottom-right
                // quarter stays transparent.
                if(urls.size() == 3){
                    Bitmap src = cache.getBitmap(urls.get(0));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, 0,0, null);
                    cropped.recycle();

                    src = cache.getBitmap(urls.get(1));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, multi_chat_ava_px/2,0, null);
                    cropped.recycle();

                    src = cache.getBitmap(urls.get(2));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, 0,multi_chat_ava_px/2, null);
                    cropped.recycle();
                }

                // Four members, filled in the order top-left, bottom-left, top-right,
                // bottom-right.
                if(urls.size() > 3){//4 аватарки по 2 ряда и 2 столбца
                    Bitmap src = cache.getBitmap(urls.get(0));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, 0,0, null);
                    cropped.recycle();

                    src = cache.getBitmap(urls.get(1));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, 0,multi_chat_ava_px/2, null);
                    cropped.recycle();

                    src = cache.getBitmap(urls.get(2));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, multi_chat_ava_px/2,0, null);
                    cropped.recycle();

                    src = cache.getBitmap(urls.get(3));
                    cropped = ImageUtils.bitmapScaled(src, edPx,edPx);
                    canvas.drawBitmap(cropped, multi_chat_ava_px/2, multi_chat_ava_px/2, null);
                    cropped.recycle();
                }

                //clear cache
                cache.destroy();

                // Rounded only after all tiles are drawn, so the corners of the whole composite
                // are clipped.
                Bitmap outRounded = ImageUtils.getRounded(outBmp);
                imgCache.putToQuie(peer_id, outRounded);

                // The refresh goes through the cache's handler instead of being called directly
                // from this callback.
                imgCache.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imgCache.refreshAdapter();
                    }
                });
            }
        });
    }
}
