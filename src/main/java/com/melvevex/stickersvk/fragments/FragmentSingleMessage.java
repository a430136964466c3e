package com.melvevex.stickersvk.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialog;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterChatDialog;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.VKMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog with one message and all its forwarded messages (messages.getById), drawn by
 * AdapterChatDialog. Each forward at any depth gets its own row, because a row draws at most two.
 */
public class FragmentSingleMessage extends BaseFragment {

    private AdapterChatDialog mAdapter;

    /** adminGroupId: the community whose conversation this is, or null */
    public static FragmentSingleMessage getInstance(int messageId, String adminGroupId) {
        FragmentSingleMessage f = new FragmentSingleMessage();
        Bundle args = new Bundle();
        args.putInt("message_id", messageId);
        args.putString("group_id", adminGroupId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate, so the dialog built later in onCreateDialog uses
        // this dialog theme.
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_Dialog);
        super.onCreate(savedInstanceState);
    }

    /** An AppCompat dialog, as a plain one hides the title under this theme */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getContext(), getTheme());
        dialog.setTitle(R.string.title_forwarded_messages);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String groupId = getArguments().getString("group_id");

        FrameLayout root = new FrameLayout(getContext());
        ListView list = new ListView(getContext());
        list.setDivider(null);
        mAdapter = new AdapterChatDialog(getContext(), groupId);
        list.setAdapter(mAdapter);
        root.addView(list);
        final ProgressBar prgLoading = new ProgressBar(getContext());
        root.addView(prgLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The request parameters are built on the UI thread, and the loader only reads them.
        // group_id is added only for a community conversation; with a null id the request goes
        // without it.
        final ArrayList<String> params = VkApi.paramsAsList("message_ids=" + getArguments().getInt("message_id"),
                "extended=1", "fields=photo_100");
        if (groupId != null) params.add("group_id=" + groupId);
        new DataLoader() {
            ArrayList<VKMessage> rows;

            @Override
            public void doInBackground() {
                try {
                    JSONObject response = new VkApi(getActivity()).vkapi("messages.getById", params).getJsonResponse();
                    VKParse.parseProfilesAndGroupsInfo(response);
                    ArrayList<VKMessage> list = new ArrayList<>();
                    // Only the first returned item is used. If items is empty, getJSONObject(0)
                    // throws, which leaves rows null, so the dialog shows an error toast and
                    // closes.
                    addRows(VKParse.parseVKMessage(response.getJSONArray("items").getJSONObject(0)), list);
                    // rows is assigned only after the whole tree is flattened, so a parse failure
                    // gives null rather than a partial list.
                    rows = list;
                } catch (JSONException e) {
                    MyLog.log(e);
                }
            }

            @Override
            public void postExecute() {
                // The dialog may already be closed when the load ends.
                if (!hasActivity()) return;
                prgLoading.setVisibility(View.GONE);
                if (rows == null) {
                    MyToast.toast(getContext(), R.string.loading_data_error);
                    dismiss();
                    return;
                }
                mAdapter.mList.addAll(rows);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();

        return root;
    }

    /**
     * The message, then its forwards depth-first. Every row is a chat row, so a reused row shows its own sender:
     * the message as it was sent (no name on my own), each forward with its sender's name and avatar.
     */
    private static void addRows(VKMessage msg, ArrayList<VKMessage> rows) {
        ArrayList<VKMessage> forwards = msg.fwdMessages;
        // The list is taken before it is cleared. Clearing it stops the row from drawing forwards
        // inline, since every forward gets a row of its own.
        msg.fwdMessages = null;
        msg.isRead = true;
        msg.isChat = true;
        rows.add(msg);
        if (forwards == null) return;
        for (VKMessage fwd : forwards) {
            // Forwards are drawn as incoming messages with their sender. The top message keeps its
            // own out flag. Example: A forwards B and D, and B forwards C, which gives the rows A,
            // B, C, D.
            fwd.out = false;
            addRows(fwd, rows);
        }
    }

    @Override
    public void onDestroy() {
        // mAdapter is null if the view was never created.
        if (mAdapter != null) mAdapter.imageCache.destroy();
        super.onDestroy();
    }
}
