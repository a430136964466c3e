/*
 * Lists a conversation's members in a dialog fragment. newInstance stores peer_id in the
 * arguments, and setCommunityId adds group_id to the same Bundle, so it has to be called after
 * newInstance and before the view is created, when loadMembers reads it. onViewCreated builds the
 * toolbar, the adapter with a sort checkbox as header, the search bar and the callbacks, then
 * loadMembers fetches messages.getConversationMembers in a DataLoader and turns each item into a
 * VKUser that carries its flags as string params. A kick asks for confirmation, calls
 * messages.removeChatUser and, on success, removes that same VKUser object from the adapter.
 */
package com.melvevex.stickersvk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterConversationUsers;
import com.melvevex.stickersvk.view.SearchBar;
import com.melvevex.stickersvk.vk.LongPoll;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members of a conversation, shown as a dialog: search, sort by last seen, kick (where allowed).
 * A tap on a member hands the VKUser to the mention callback and closes the dialog.
 */
public class FragmentChatUsers extends BaseFragment {

    private AdapterConversationUsers mAdapter;
    /**
     * Receives the chosen VKUser as its first argument and 0 as its second.
     */
    private Callback onUserMention;

    public static FragmentChatUsers newInstance(String peerId) {
        FragmentChatUsers f = new FragmentChatUsers();
        Bundle args = new Bundle();
        args.putString("peer_id", peerId);
        f.setArguments(args);
        return f;
    }

    /** The conversation is a community's one, read on behalf of that community */
    public void setCommunityId(String groupId) {
        // getArguments is only non-null after newInstance, and kick sends group_id from the same
        // Bundle.
        getArguments().putString("group_id", groupId);
    }

    public void setOnUserMentionCallback(Callback callback) {
        onUserMention = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle has to run before the dialog is built, so it comes ahead of super.onCreate.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_group_members);
        toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.md_white_1000));
        toolbar.setNavigationOnClickListener(v -> dismiss());

        mAdapter = new AdapterConversationUsers(getContext());
        RecyclerView rvUsers = findViewById(R.id.rvUsers);
        rvUsers.setLayoutManager(new LinearLayoutManager(getContext()));
        rvUsers.setAdapter(mAdapter);

        // A new CheckBox starts unchecked, which matches the sortUsers(false) done after loading;
        // checking it re-sorts with sortUsers(true).
        CheckBox sortLastSeen = new CheckBox(getContext());
        sortLastSeen.setText(R.string.check_sort_by_last_seen);
        sortLastSeen.setOnCheckedChangeListener((b, checked) -> mAdapter.sortUsers(checked));
        mAdapter.addHeader(sortLastSeen);

        // The position given by the adapter is resolved with getItem, so the mention callback gets
        // the VKUser itself, and then the dialog closes.
        mAdapter.setItemClickCalback(new Callback() {
            @Override
            public void onCallback(Object v, int position) {
                if (onUserMention != null) onUserMention.onCallback(mAdapter.getItem(position), 0);
                dismiss();
            }
        });
        // The adapter passes the VKUser as the first argument; the kick waits for the dialog's
        // confirmation.
        mAdapter.setOnKickUser(new Callback() {
            @Override
            public void onCallback(Object user, int position) {
                confirmKick((VKUser) user);
            }
        });

        // Both the final and the live search set the same filter, and closing the search clears it
        // with an empty query.
        new SearchBar(this) {
            @Override
            public void onSearch(String query) {
                mAdapter.setFilter(query);
            }

            @Override
            public void onRealtimeSearch(String query) {
                mAdapter.setFilter(query);
            }

            @Override
            public void onCloseSearch() {
                mAdapter.setFilter("");
            }
        };

        // The toolbar is passed along so postExecute can put the member count into its subtitle.
        loadMembers(toolbar);
    }

    private void loadMembers(final Toolbar toolbar) {
        // photo_100, online, last_seen and sex are requested so that VKParse fills the profile
        // data the adapter shows.
        final ArrayList<String> params = VkApi.paramsAsList("peer_id=" + getArguments().getString("peer_id"),
                "fields=photo_100,online,last_seen,sex");
        // group_id is sent only if setCommunityId was called.
        if (getArguments().getString("group_id") != null) params.add("group_id=" + getArguments().getString("group_id"));

        new DataLoader() {
            ArrayList<VKUser> users;
            VkApi api;

            @Override
            public void doInBackground() {
                // The VkApi is kept in a field so postExecute can read its error description when
                // parsing fails.
                api = new VkApi(getActivity()).vkapi("messages.getConversationMembers", params);
                try {
                    JSONObject response = api.getJsonResponse();
                    // profiles fill the VkUtils cache the adapter reads names, online and last_seen from
                    VKParse.parseProfilesAndGroupsInfo(response);
                    // A response without "items" throws JSONException, which leaves users null and
                    // shows the API error in a toast.
                    JSONArray items = response.getJSONArray("items");
                    users = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        VKUser user = new VKUser();
                        user.id = item.getString("member_id");
                        // Each flag is stored as "1" or "0", and the API's is_owner goes under the
                        // key "isCreator".
                        user.setParam("canKick", flag(item, "can_kick"));
                        user.setParam("isAdmin", flag(item, "is_admin"));
                        user.setParam("isCreator", flag(item, "is_owner"));
                        user.setParam("invited_by", item.optString("invited_by"));
                        user.setParam("join_date", item.optString("join_date"));
                        users.add(user);
                    }
                } catch (JSONException e) {
                    users = null;
                }
            }

            @Override
            public void postExecute() {
                // The dialog may be closed by the time the load ends, and then nothing is touched.
                if (!hasActivity()) return;
                findViewById(R.id.prgLoading).setVisibility(View.GONE);
                if (users == null) {
                    MyToast.toast(getContext(), api.getErrorDescription());
                    return;
                }
                mAdapter.addUsers(users);
                mAdapter.sortUsers(false);
                // With 12 members the subtitle reads "12 " followed by the plural form from
                // plural_chat_users.
                toolbar.setSubtitle(users.size() + " " + Utils.pluralValue(getContext(), R.array.plural_chat_users, users.size()));
            }
        }.execute();
    }

    /** "1" or "0"; the API gives these flags as booleans */
    private static String flag(JSONObject item, String key) {
        // true gives "1", 1 gives "1", and false, 0 or a missing key give "0".
        return item.optBoolean(key) || item.optInt(key) == 1 ? "1" : "0";
    }

    /**
     * The confirmation names the member through VkUtils.getNameById; only the positive button
     * starts kick.
     */
    private void confirmKick(final VKUser user) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_kick_chat_member)
                .setMessage(getString(R.string.text_ask_kick_chat_user, VkUtils.getNameById(user.id)))
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnKick, (dialog, which) -> kick(user))
                .show();
    }

    private void kick(final VKUser user) {
        String peerId = getArguments().getString("peer_id"), groupId = getArguments().getString("group_id");
        // chat_id is the peer id minus LongPoll.CHAT_FROM; a community member goes as member_id
        ArrayList<String> params = VkApi.paramsAsList("chat_id=" + (Long.parseLong(peerId) - LongPoll.CHAT_FROM),
                (VkUtils.isGroup(user.id) ? "member_id=" : "user_id=") + user.id);
        if (groupId != null) params.add("group_id=" + groupId);

        // The callback checks hasActivity first, because the dialog may already be gone when the
        // result arrives.
        new VkApi(getActivity()).apiThreadWithUiCallback("messages.removeChatUser", params, new VKCallback() {
            @Override
            public void onResult(VkApi api) {
                if (!hasActivity()) return;
                if (!api.ok()) {
                    MyToast.toast(getContext(), api.getErrorDescription());
                    return;
                }
                MyToast.toast(getContext(), R.string.toast_user_was_kicked);
                // The row is matched by identity against the VKUser passed to confirmKick, and the
                // loop stops at the first match, so one row at most is removed.
                for (int i = 0; i < mAdapter.getListSize(); i++)
                    if (mAdapter.getItem(i) == user) {
                        mAdapter.removeItem(i);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
            }
        });
    }

    @Override
    public void onDestroy() {
        // mAdapter is null when the view was never created.
        if (mAdapter != null) mAdapter.onDestroy();
        super.onDestroy();
    }
}
