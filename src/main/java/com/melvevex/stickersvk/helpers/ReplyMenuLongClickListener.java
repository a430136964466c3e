/*
 * A long press on the view it is attached to opens a popup with a "reply as" submenu for sending
 * the comment as a community. Item 1 appears only when isAdmin is 1 and sends once as the owner
 * community. Item 2 opens a picker of the user's admin communities and sends as the chosen one.
 * All state is held in the shared FetchCommentsHelper, whose sender fields this menu reads and
 * changes directly.
 */
package com.melvevex.stickersvk.helpers;

import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.fragments.FragmentGroups;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.melvevex.stickersvk.vk.entities.VKGroup;

/** Контекстное меню комментирования, открываемое долгим нажатием */
class ReplyMenuLongClickListener implements View.OnLongClickListener {

    ReplyMenuLongClickListener(FetchCommentsHelper data) {
        fetchHelper = data;
    }

    final private FetchCommentsHelper fetchHelper;

    @Override
    public boolean onLongClick(View view) {
        // Built anew on every long press, so the admin item follows the current isAdmin value.
        PopupMenu popup = new PopupMenu(fetchHelper.mActivity, view);
        SubMenu sub = popup.getMenu().addSubMenu("Ответить от имени");
        if(fetchHelper.isAdmin == 1) sub.add(0, 1, 0, R.string.menu_action_reply_as_admin_group);
        sub.add(0, 2, 0, R.string.menu_action_reply_as_selected_group);
        popup.show();
        popup.setOnMenuItemClickListener(item -> {
            // The text is read when an item is clicked. The community-picker callback later sends
            // this captured text, not what the field holds then.
            final String msg = fetchHelper.mEditCommentText.getText().toString();

            switch (item.getItemId()){
                case 1:
                    // sendAsAdmin is forced on only for this one send and then restored.
                    // as_admin_group_id is also restored, so the chosen sender group is kept.
                    boolean backup = fetchHelper.sendAsAdmin;
                    String backupGroupId = fetchHelper.as_admin_group_id;
                    fetchHelper.sendAsAdmin = true;
                    // The owner id is turned into a community id by getAbsGroupId.
                    fetchHelper.as_admin_group_id = VKParse.getAbsGroupId(fetchHelper.mData.owner_id);
                    fetchHelper.sendComment(msg);
                    fetchHelper.sendAsAdmin = backup;
                    fetchHelper.as_admin_group_id = backupGroupId;

                    break;
                case 2:
                    // Only the comment type allows sending as a chosen community, and only when
                    // groups_can_post is set.
                    if(fetchHelper.mData.mCommentType != VKComment.CommentType.comment){
                        MyToast.toastL(fetchHelper.mActivity, R.string.toast_comment_on_content_disallowed);
                    }else if(!fetchHelper.groups_can_post){
                        MyToast.toastL(fetchHelper.mActivity, R.string.toast_group_comments_disallowed);
                    }else{
                        // Unlike item 1, the choice is kept: sendAsAdmin and as_admin_group_id
                        // stay set after sending, and updateSendAsAdminLayer is called first.
                        FragmentGroups.getInstanceForSelectAdminGroup(new Callback() {
                            @Override
                            public void onCallback(Object data, int state) {
                                VKGroup group = (VKGroup)data;
                                fetchHelper.sendAsAdmin = true;
                                fetchHelper.as_admin_group_id = group.id;
                                fetchHelper.updateSendAsAdminLayer();

                                fetchHelper.sendComment(msg);
                            }
                        }, VKParse.getAbsGroupId(fetchHelper.mData.owner_id)).show(fetchHelper.mActivity.getSupportFragmentManager(), "fgc");
                    }
                    break;
            }
            // Returning true marks the menu click as handled.
            return true;
        });

        // The long click is reported as consumed.
        return true;
    }
}
