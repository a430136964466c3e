/*
 * Handles the actions offered on one comment in a list: a popup menu built from the comment's
 * state, liking, deleting and restoring. The popup reads the VKComment and a Callback from tags on
 * the clicked view. It acts directly for the copy actions and hands reply, reply-to-user, delete
 * and restore back to the host through the Callback, along with the menu id. likeComment, delete
 * and restoreComment change the comment object first so the list can show the result at once, then
 * call the VK API and correct or undo the local state from the answer.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKComment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsHelper {

    /**
     * Shared click listener for comment rows; it posts to the view's message queue, so the popup
     * opens after the current click handling has returned.
     */
    public static View.OnClickListener onPopupClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    showPopupMenu(view);
                }
            });
        }
    };

    public static void showPopupMenuFromContextClick(View v){
        showPopupMenu(v);
    }

    /**
     * The view must carry the comment under R.id.id_comment_item and the callback under
     * R.id.id_callback_item. Item ids are what the listener switches on, and the third argument of
     * add sets display order, so copy text (order 1) sits between reply (0) and copy link (2).
     */
    private static void showPopupMenu(View view){
        Context context = view.getContext();
        final VKComment comment = (VKComment)view.getTag(R.id.id_comment_item);
        final Callback callback = (Callback)view.getTag(R.id.id_callback_item);

        PopupMenu popupMenu = new PopupMenu(context, view);
        Menu menu = popupMenu.getMenu();
        // A comment hidden locally after a delete offers only restore (id 8).
        if(comment.deleted_local) {
            menu.clear();
            menu.add(Menu.NONE, 8, 0, R.string.popup_msg_restore);
        }else{
            menu.add(Menu.NONE, 0, 0, R.string.popup_reply);
            menu.add(Menu.NONE, 9, 2, R.string.menu_title_copy_url);

            // A comment already deleted on the server keeps reply and copy link but gets no copy,
            // reply-to-user or delete items.
            if(!comment.is_deleted) {
                menu.add(Menu.NONE, 1, 1, R.string.popup_copy_msg);

                if(!comment.reply_to_user_id.isEmpty()) {
                    // The item's title is the name of the user being replied to, looked up from
                    // reply_to_user_id.
                    menu.add(Menu.NONE, 5, 3, VkUtils.getNameById(comment.reply_to_user_id));
                }

                // Delete is offered when the API marks the comment deletable or when the current
                // user wrote it.
                if(comment.can_delete || comment.from_id.equals(VkApi.getUserId())) {
                    menu.add(Menu.NONE, 6, 4, R.string.popup_msg_delete);
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()){
                case 0: // REPLY
                    // Reply is forwarded as id 0, and the host decides what replying does.
                    callback.onCallback(comment, 0);
                    break;
                case 1: //copy text
                    Utils.copyToClipboard(comment.bodyOriginal.toString(), context);
                    MyToast.toast(context, R.string.text_was_copied);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // These ids reach the host unchanged together with the comment, so 5 means
                    // reply to the addressed user, 6 delete and 8 restore.
                    callback.onCallback(comment, item.getItemId());
                    break;
                case 9:
                    String url = "";
                    // The link path depends on where the comment lives, filled with owner id,
                    // object id and comment id. For example, a wall comment with owner -5, object
                    // 10 and id 42 gives wall-5_10 with reply=42 and anchor reply42, while topic
                    // comments use post instead of reply.
                    switch (comment.mType){
                        case comment:
                            url = String.format("https://m.vk.com/wall%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                            break;
                        case photo_comment:
                            url = String.format("https://m.vk.com/photo%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                            break;
                        case video_comment:
                            url = String.format("https://m.vk.com/video%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                            break;
                        case market_comment:
                            url = String.format("https://m.vk.com/product%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                            break;
                        case topic_comment:
                            url = String.format("https://m.vk.com/topic%s_%s?post=%s#post%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                            break;
                    }
                    Utils.copyToClipboard(url, context);
                    MyToast.toast(context, context.getString(R.string.link_was_copied) + "\n" + url);
                    break;
            }
            return false;
        });

        popupMenu.show();
    }

    //like
    public static void likeComment(final VKComment comment, final TextView tvCount, final Object adapter){
        // isLiked is flipped and likes moved by one before the request, so the UI can show the
        // change immediately; is_like keeps the state from before the flip and is what
        // VkUtils.like receives.
        final Context context = tvCount.getContext();
        String type = comment.mType.name();
        boolean is_like = comment.isLiked;
        comment.isLiked = !comment.isLiked;
        comment.likes += comment.isLiked ? 1 : -1;

        VkUtils.like(context, comment.owner_id, comment.id, type, is_like, new Callback() {
            @Override
            public void onCallback(Object result, int likes) {
                // A non-negative count is the server's total, which replaces the local guess and
                // is shown in tvCount. Otherwise only the liked flag from result is taken, and the
                // count moves by one from its current value. For example, 7 likes and a tap gives
                // 8 locally, and a reply of (true, 8) keeps 8 and sets the text.
                if(likes > -1) {
                    comment.isLiked = (boolean) result;

                    comment.likes = likes;
                    tvCount.setText(String.valueOf(likes));
                }else{
                    comment.isLiked = (boolean) result;
                    comment.likes += comment.isLiked ? 1 : -1;
                }

                // adapter may be any object; only a BaseAdapter is refreshed here, so other
                // adapter types must redraw themselves.
                if(adapter instanceof BaseAdapter)
                    ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        });
    }


    public static void delete(final VKComment comment, final Activity activity){
        ArrayList<String> params;
        String method = "";
        // Every comment type sends comment_id; the switch adds the location parameters and picks
        // the API method from mType.
        params = VkApi.paramsAsList("comment_id=" + comment.id);

        switch (comment.mType){
            case comment:
                params.add("owner_id=" + comment.owner_id);
                method = "wall.deleteComment";
                break;
            case photo_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "photos.deleteComment";
                break;
            case video_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "video.deleteComment";
                break;
            case market_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "market.deleteComment";
                break;
            case topic_comment:
                // Board comments are addressed by topic and group rather than owner, with the
                // group id derived from owner_id through VKParse.getAbsGroupId.
                params.add("topic_id=" + comment.objectId);
                params.add("group_id=" + VKParse.getAbsGroupId(comment.owner_id));
                method = "board.deleteComment";
                break;
        }
        VkApi vkapi = new VkApi();

        //show deleted message
        comment.deleted_local = true;

        // deleted_local is reset to false, with an error toast, when the call reports an error or
        // the response body is anything other than 1.
        vkapi.apiThreadWithCallback(method, params, new VKCallback() {
            @Override
            public void onResult(VkApi response) {
                if(response.hasError()){
                    comment.deleted_local = false;
                    MyToast.toast(activity, R.string.toast_error_delete_comment);
                }else{//check pure response
                    try {
                        JSONObject res = response.getResponseAsObject();
                        if(res.getInt("response") != 1){
                            comment.deleted_local = false;
                            MyToast.toast(activity, R.string.toast_error_delete_comment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    public static void restoreComment(final VKComment comment, final Activity activity){
        ArrayList<String> params;
        String method = "";
        params = VkApi.paramsAsList("comment_id=" + comment.id);

        // Builds the same parameters as delete but calls the matching restoreComment method of
        // each section.
        switch (comment.mType){
            case comment:
                params.add("owner_id=" + comment.owner_id);
                method = "wall.restoreComment";
                break;
            case photo_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "photos.restoreComment";
                break;
            case video_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "video.restoreComment";
                break;
            case market_comment:
                params.add("owner_id=" + comment.owner_id);
                method = "market.restoreComment";
                break;
            case topic_comment:
                params.add("topic_id=" + comment.objectId);
                params.add("group_id=" + VKParse.getAbsGroupId(comment.owner_id));
                method = "board.restoreComment";
                break;
        }
        VkApi vkapi = new VkApi();

        //hide deleted message
        comment.deleted_local = false;

        // Mirror of delete: deleted_local is set back to true, with a toast, if the call fails or
        // returns anything other than 1.
        vkapi.apiThreadWithCallback(method, params, new VKCallback() {
            @Override
            public void onResult(VkApi response) {
                if(response.hasError()){
                    comment.deleted_local = true;
                    MyToast.toast(activity, R.string.toast_error_restore_comment);
                }else{//check pure response
                    try {
                        JSONObject res = response.getResponseAsObject();
                        if(res.getInt("response") != 1){
                            comment.deleted_local = true;
                            MyToast.toast(activity, R.string.toast_error_restore_comment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }
}
