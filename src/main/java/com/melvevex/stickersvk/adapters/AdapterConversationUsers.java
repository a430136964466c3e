/*
 * Shows the members of a conversation in a RecyclerView, with optional header views placed before
 * them. Every member lives in users, while filteredUsers is the subset on screen; filterItems
 * rebuilds it after setFilter or sortUsers, and binds, clicks and getItem all index into
 * filteredUsers. Adapter positions below the header count belong to headers, so member positions
 * are shifted down by that count before indexing. Names, online state, last-seen time and avatars
 * are read through VkUtils at bind time. The image cache calls notifyDataSetChanged whenever an
 * avatar finishes loading.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapterConversationUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds every member in the current sort order; the visible subset in filteredUsers is rebuilt
     * from it.
     */
    private ArrayList<VKUser> users = new ArrayList<>(50);
    private ArrayList<VKUser> filteredUsers = new ArrayList<>();
    /**
     * Holds the header views, each shown at the adapter position equal to its index.
     */
    private ArrayList<View> headers = new ArrayList<>(1);

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Passed to the image cache, so each finished avatar load triggers a full rebind.
     */
    private final Runnable onRefresh = this::notifyDataSetChanged;
    /**
     * Holds the lower-cased search text; null or empty means no filtering.
     */
    private String filterText = null;

    private Callback onItemClickCalback;
    private Callback onKickUser;

    public ImageCache imageCache;


    public AdapterConversationUsers(Context context) {
        // Avatars are cut round and loaded as thumbnails.
        imageCache = new ImageCache(context)
                .setCallback(onRefresh)
                .setRounded(true)
                .useThumbs(true)
                .setSaveImagesAsUrlHashSet(true);
    }

    public void setItemClickCalback(Callback calback) {
        this.onItemClickCalback = calback;
    }

    public void setOnKickUser(Callback kickUser) {
        this.onKickUser = kickUser;
    }

    /**
     * Each header takes the next slot before the members, which shifts every member position by
     * one.
     */
    public void addHeader(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return headers.size();
    }

    /**
     * Positions 0 to headers.size()-1 are headers, so with two headers position 2 is the first
     * member.
     */
    public boolean isHeader(int position) {
        return position < headers.size();
    }


    /**
     * Releases the avatar cache that onRefresh is registered with.
     */
    public void onDestroy() {
        imageCache.destroy();

    }

    /**
     * text must not be null, because it is lower-cased here. An empty string clears the filter and
     * shows everyone. Both sides are lower-cased, so matching ignores case.
     */
    public void setFilter(String text) {
        filterText = text.toLowerCase();
        filterItems();
    }

    /**
     * Sorts the full list in place and then refilters, so the visible subset keeps the new order
     * and the current search text.
     */
    public void sortUsers(boolean lastSeen) {
        if(lastSeen) {
            Collections.sort(users, new LastSeenComparator());
        } else {
            Collections.sort(users, new JoinDateComparator());
        }
        filterItems();
    }

    /**
     * Orders members by most recent activity. Members without a last_seen value are split: ids
     * starting with "-" go first and the rest go last.
     */
    private static class LastSeenComparator implements Comparator<VKUser> {

        @Override
        public int compare(VKUser o1, VKUser o2) {
            // last_seen is read from the user record in VkUtils, not from the member object. It is
            // a numeric string or empty.
            String lastSeenT1 = VkUtils.getUser(o1.id).getParam("last_seen");
            String lastSeenT2 = VkUtils.getUser(o2.id).getParam("last_seen");

            // без last_seen: боты в начало, остальные в конец
            if(lastSeenT1.isEmpty() && lastSeenT2.isEmpty()) {
                // When both lack last_seen, Boolean.compare with swapped arguments puts a "-" id
                // ahead. For o1 "-5" and o2 "7" it returns compare(false, true) = -1, so o1 comes
                // first.
                return Boolean.compare(o2.id.startsWith("-"), o1.id.startsWith("-"));
            } else if(lastSeenT2.isEmpty()) {
                // When only o2 lacks last_seen, a "-" o2 moves before o1 (returns 1) and any other
                // o2 moves after it (returns -1).
                if(o2.id.startsWith("-"))
                    return 1;
                else
                    return -1;
            } else if(lastSeenT1.isEmpty()) {
                // When only o1 lacks last_seen, this mirrors the case above, so a "-" o1 goes
                // first and any other o1 goes last.
                if(o1.id.startsWith("-"))
                    return -1;
                else
                    return 1;
            }

            // Sorts descending by timestamp. For 200 against 100, compareTo gives 1, negated to
            // -1, so the more recent 200 comes first.
            return Long.valueOf(lastSeenT1).compareTo(Long.valueOf(lastSeenT2)) * -1;
        }

    }

    /**
     * Orders members by join_date ascending, placing members without a join date before all dated
     * ones.
     */
    private static class JoinDateComparator implements Comparator<VKUser> {

        @Override
        public int compare(VKUser o1, VKUser o2) {
            String joinDateT1 = o1.getParam("join_date");
            String joinDateT2 = o2.getParam("join_date");

            if(joinDateT1.isEmpty() && joinDateT2.isEmpty()) {
                return 0;
            } else if(joinDateT1.isEmpty()) {
                return -1;
            } else if(joinDateT2.isEmpty()) {
                return 1;
            } else {
                // Puts the earliest join first: "100" against "200" returns -1.
                return Long.valueOf(joinDateT1).compareTo(Long.valueOf(joinDateT2));
            }

        }
    }

    /**
     * Rebuilds filteredUsers from users in their current order, then refreshes the whole list.
     */
    private void filterItems() {
        filteredUsers.clear();

        if(TextUtils.isEmpty(filterText)) {
            filteredUsers.addAll(users);
            notifyDataSetChanged();
            return;
        }

        for (VKUser user : users) {
            // Matches the display name from VkUtils by substring, so "an" matches both "Anna" and
            // "Ivan".
            if(VkUtils.getNameById(user.id).toLowerCase().contains(filterText)) {
                filteredUsers.add(user);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Appends to both lists without applying the filter and without notifying. The new rows appear
     * at the next notify, such as the one filterItems makes.
     */
    public void addUsers(ArrayList<VKUser> users) {
        this.users.addAll(users);
        filteredUsers.addAll(users);
    }

    /**
     * Does not notify the RecyclerView.
     */
    public void clearList() {
        users.clear();
        filteredUsers.clear();
    }

    /**
     * position is an index into filteredUsers, not counting headers.
     */
    public VKUser getItem(int position) {
        return filteredUsers.get(position);
    }

    /**
     * Removes the row from the visible list, then removes the same object from the full list. No
     * notify is made here.
     */
    public void removeItem(int position) {
        users.remove(filteredUsers.remove(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Headers get an empty vertical wrapper, and the real header view is put into it at bind
        // time. This lets any header reuse any wrapper.
        if(viewType == TYPE_HEADER) {
            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            return new HeaderHolder(layout);

        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation_user, parent, false);

        ViewHolder vh = new ViewHolder(view);
        // One listener serves both the row and the kick button. It tells them apart by view id and
        // reads the row index from the tag set in onBindViewHolder.
        vh.itemView.setOnClickListener(onClickListener); // на нажатие в целом
        vh.btnKick.setOnClickListener(onClickListener);
        // Sets the gap between the mobile-online icon and the status text.
        vh.tvOnline.setCompoundDrawablePadding(UIUtils.getPixelsFromDp(2));

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(position < headers.size()) {
            HeaderHolder h = (HeaderHolder) holder;
            // The wrapper may be recycled from another header, so its old child is dropped first.
            h.parentView.removeAllViews();

            View view = headers.get(position);
            // A View can have only one parent, so the header is detached from whatever wrapper
            // held it before addView. Clearing that parent is enough, because each wrapper holds
            // only one header.
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            h.parentView.addView(view);

            return;
        }

        // From here on, position indexes filteredUsers: with one header, adapter position 3
        // becomes index 2.
        position -= headers.size();

        ViewHolder vh = (ViewHolder) holder;

        vh.position = position;

        // The tags carry the filtered index for onClickListener. They are reset on every bind
        // because holders are recycled.
        vh.itemView.setTag(position);
        vh.btnKick.setTag(position);


        VKUser user = filteredUsers.get(position);

        vh.tvUserName.setText(VkUtils.getNameById(user.id));


        // Every branch below sets the view state explicitly, so a recycled holder keeps no other
        // member's button, text or icon.
        if(user.getParam("canKick").equals("1")) {
            vh.btnKick.setVisibility(View.VISIBLE);
        } else {
            vh.btnKick.setVisibility(View.GONE);
        }

        boolean isAdmin = user.getParam("isAdmin").equals("1");

        // A member is labelled creator only when also flagged admin; otherwise the inviter line is
        // shown.
        if(isAdmin && user.getParam("isCreator").equals("1")) {
            vh.tvInvitedBy.setText(R.string.user_conversation_creator);
        } else {

            String invited_by = user.getParam("invited_by");

            String invitedByText;

            // The verb form follows the inviter's sex: value 2 picks the male string, and any
            // other value, including a missing one, picks the female string.
            int userSex = VkUtils.getUser(invited_by).getParamInt("sex");

            if(userSex == 2) { // male
                invitedByText = CommonUtils.getString(R.string.title_invited_by);
            } else {
                invitedByText = CommonUtils.getString(R.string.title_invited_by_female);
            }

            if(isAdmin) {
                // Admins who are not creators get the admin title in front, giving admin title +
                // ". " + the invited-by text.
                invitedByText = CommonUtils.getString(R.string.user_conversation_admin) + ". " + invitedByText;
            }

            vh.tvInvitedBy.setText(invitedByText + " " + VkUtils.getNameById(invited_by));
        }


        String joinDate = user.getParam("join_date");

        // join_date is a timestamp string; when it is empty, the field is cleared.
        if(!TextUtils.isEmpty(joinDate)) {
            String formattedDate = Utils.TimestampToDateFormat(joinDate, CommonUtils.getString(R.string.dateformat_full));
            String formattedText = vh.tvJoinDate.getContext().getString(R.string.joindate_title, formattedDate);

            vh.tvJoinDate.setText(formattedText);
        } else {
            vh.tvJoinDate.setText("");
        }

        String isUserOnline = VkUtils.getUser(user.id).getParam("online");
        if(isUserOnline.equals("1")) {
            UIUtils.setTextColotRes(vh.tvOnline, R.color.md_blue_600);
            vh.tvOnline.setText(R.string.text_status_online);

            if(VkUtils.getUser(user.id).getParam("online_mobile").equals("1")) {
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // to its minimum size first.
                Drawable mobileIcon = App.getContext().getResources().getDrawable(R.drawable.ic_is_online_mobile);
                mobileIcon.setBounds(0, 0, mobileIcon.getMinimumWidth(), mobileIcon.getMinimumHeight());
                vh.tvOnline.setCompoundDrawables(mobileIcon, null, null, null);
            } else {
                vh.tvOnline.setCompoundDrawables(null, null, null, null);
            }

        } else {
            UIUtils.setTextColotRes(vh.tvOnline, R.color.md_grey_400);
            vh.tvOnline.setCompoundDrawables(null, null, null, null);
            String lastSeenTimestamp = VkUtils.getUser(user.id).getParam("last_seen");

            // If last_seen is present, the phrase follows the member's own sex by the same
            // 2-means-male rule. If it is absent, groups read as bots and everyone else reads as
            // offline.
            if(!lastSeenTimestamp.isEmpty()) {

                String lastSeenDate = CommonUtils.formatUserLastSeen(Long.parseLong(lastSeenTimestamp));

                int userSex = VkUtils.getUser(user.id).getParamInt("sex");

                String lastSeenText;

                if(userSex == 2) { // male
                    lastSeenText = CommonUtils.getString(R.string.text_last_seen_male);
                } else {
                    lastSeenText = CommonUtils.getString(R.string.text_last_seen_female);
                }

                vh.tvOnline.setText(lastSeenText + " " + lastSeenDate);
            } else if(VkUtils.isGroup(user.id)) {
                vh.tvOnline.setText(R.string.text_status_bot);
            } else {
                vh.tvOnline.setText(R.string.text_status_offline);
            }

        }


        // set avatar
        imageCache.setImageOrLoad(vh.avatar, VkUtils.getPhotoUrl(user.id), R.drawable.camera_50);

    }

    public int getListSize() {
        return filteredUsers.size();
    }

    @Override
    public int getItemCount() {
        // Headers count toward the total: 2 headers and 5 filtered members give 7 rows.
        return getListSize() + headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers.size() ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Holds the views of one member row; position mirrors the filtered index stored in the tags.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserName;
        private ImageView avatar;
        private ImageButton btnKick;
        private TextView tvInvitedBy;
        private TextView tvOnline;
        private TextView tvJoinDate;

        int position;

        public ViewHolder(View v) {
            super(v);
            tvUserName = (TextView) UIUtils.getHolderView(v, R.id.tvUserName);
            avatar = (ImageView) UIUtils.getHolderView(v, R.id.imageAva);
            btnKick = (ImageButton) UIUtils.getHolderView(v, R.id.imgBtnKick);
            tvInvitedBy = (TextView) UIUtils.getHolderView(v, R.id.tvInvitedBy);
            tvOnline = (TextView) UIUtils.getHolderView(v, R.id.tvOnline);
            tvJoinDate = (TextView) v.findViewById(R.id.tvJoinDate);
        }

    }

    /**
     * Wraps the LinearLayout created in onCreateViewHolder; parentView is that same layout.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        public ViewGroup parentView;

        public HeaderHolder(ViewGroup itemView) {
            super(itemView);
            this.parentView = itemView;
        }

    }

    /**
     * Both click paths pass the filtered index, not the adapter position, to their callbacks.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // A kick passes the VKUser and its filtered index to onKickUser.
                case R.id.imgBtnKick:
                    int position = Integer.parseInt(v.getTag().toString());
                    VKUser user = filteredUsers.get(position);

                    onKickUser.onCallback(user, position);
                    break;

                // Row clicks arrive here only if the inflated row's root has the id parentLayout.
                // The callback then gets the clicked view and the filtered index.
                case R.id.parentLayout:

                    position = Integer.parseInt(v.getTag().toString());

                    onItemClickCalback.onCallback(v, position);
                    break;

            }

        }
    };
}
