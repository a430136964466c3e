/*
 * Shows one VK discussion-board topic: a header with title, author, first comment, and pinned or
 * closed icons, followed by its comments, which FetchCommentsHelper loads and shows. The topic
 * either comes through newInstance or, when opened by ids, is fetched by
 * loadTopicAndStartActivity. That method stores it in StaticStorage and starts ActivityFragment
 * with the storage id. After recreation the topic is read back from StaticStorage with the saved
 * id, and the activity finishes if it is gone. Activity results, menu callbacks, back presses and
 * destruction go to the helper once it exists.
 */
package com.melvevex.stickersvk.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.helpers.DialogSelectText;
import com.melvevex.stickersvk.helpers.FetchCommentsHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.vk.UserLoader;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKTopic;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentDiscussionTopicComments extends BaseFragment {

    /**
     * Opens the author's profile; when created_by is 101 the topic's owner_id is opened instead.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String id;

            if (topic.created_by == 101) id = topic.owner_id;
            else id = String.valueOf(topic.created_by);

            ActivityWallView.startProfileActivity(getContext(), id);
        }
    };
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Opens DialogSelectText on the first comment's text; returning true consumes the long
            // click.
            DialogSelectText.create(topic.first_comment, (AppCompatActivity) getActivity(), null);
            return true;
        }
    };
    /**
     * Set by newInstance or restored from StaticStorage in onCreateView; while it is null the view
     * sets nothing up.
     */
    private VKTopic topic;
    /**
     * Created in onViewCreated only when topic is non-null, which is why every callback checks it
     * for null.
     */
    FetchCommentsHelper mCommentsHelper;

    public static FragmentDiscussionTopicComments newInstance(VKTopic topic) {
        FragmentDiscussionTopicComments fragment = new FragmentDiscussionTopicComments();
        fragment.topic = topic;
        return fragment;
    }

    /**
     * Fetches one topic by ids through apiThreadWithCallback and then opens it in
     * ActivityFragment. The one-element array lets the Cancel button set a flag from inside the
     * listener; the callback checks it and drops the result.
     */
    public static void loadTopicAndStartActivity(final Context c, final String group_id, final String topicIds) {
        final boolean[] isCancel={false};
        final ProgressDialog progressDialog = new ProgressDialogBuilder(c)
                .setTitle(R.string.text_status_loading)
                .setCancelable(false)
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isCancel[0]=true;
                    }
                }).show();

        VKCallback callback = new VKCallback() {
            @Override
            public void onResult(VkApi api) {
                if (isCancel[0]) return;

                if (api.hasError()) {
                    MyToast.toast(c, "Error loading Topic");
                    return;
                }

                try {
                    JSONArray jsonArray = api.getArrayFromResponse("items");
                    // Only the first item is used; an empty items array makes getJSONObject throw
                    // JSONException, which is caught below.
                    VKTopic topic = VKParse.parseVKTopic(jsonArray.getJSONObject(0));
                    // owner_id is taken from the group_id argument; it is later used for the
                    // browser link and for topics with created_by 101.
                    topic.owner_id=group_id;

                    // Parses the profiles and groups of the extended response and loads the group
                    // through UserLoader; the header later reads names and photos through VkUtils.
                    VKParse.parseProfilesAndGroupsInfo(api.getJsonResponse());
                    new UserLoader().add(group_id).load();

                    // The dialog is dismissed through runOnUiThread on the activity found from c.
                    UIUtils.scanForActivity(c).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.dismissDialog(progressDialog);
                        }
                    });

                    // The topic is handed over as a StaticStorage key in the storage_id extra, not
                    // placed in the Intent itself.
                    String id = StaticStorage.put(topic);
                    Intent intent = new Intent(c, ActivityFragment.class).
                            putExtra("type", ActivityFragment.FragmentType.TOPIC_COMMENTS).putExtra("storage_id", id);
                    c.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // group_id passes through getAbsGroupId, and extended=1 requests the profiles and groups
        // parsed in the callback.
        new VkApi(c).apiThreadWithCallback(callback, "board.getTopics", "group_id", VKParse.getAbsGroupId(group_id), "topic_ids", topicIds,
                "preview", "1", "preview_length", "0", "extended", "1");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the topic again on each save under a new key; onCreateView reads it back with
        // this key.
        outState.putString("storage_id", StaticStorage.put(topic));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCommentsHelper != null)
            mCommentsHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comments_layout, container, false);

        setHasOptionsMenu(true);
        UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);

        // The topic is restored only when the field is null; if StaticStorage no longer holds it,
        // the host activity finishes.
        if (topic == null) {
            if (savedInstanceState != null) {
                String id = savedInstanceState.getString("storage_id");
                topic = (VKTopic) StaticStorage.get(id);
                if (topic == null) getActivity().finish();
            }
        }
        if (topic != null)
            getActivity().setTitle(topic.title);


        // The toolbar inside the inflated layout is hidden; the title is set on the activity
        // instead.
        v.findViewById(R.id.toolbar).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recViewComments = (RecyclerView) findViewById(R.id.recViewComments);
        // Without a topic nothing more is set up, and mCommentsHelper stays null.
        if (topic == null) return;

        mCommentsHelper = new FetchCommentsHelper(recViewComments, (ActivityExtended) getActivity());

        View topicHeader = UIUtils.inflate(getContext(), R.layout.topic_single_header);


        View ivPinnedTopic = topicHeader.findViewById(R.id.ivPinnedTopic);
        // The pinned and closed icons are hidden unless is_fixed or is_closed is set.
        if (!topic.is_fixed)
            ivPinnedTopic.setVisibility(View.GONE);

        View ivClosedTopic = topicHeader.findViewById(R.id.ivClosedTopic);
        if (!topic.is_closed)
            ivClosedTopic.setVisibility(View.GONE);


        View layerOwner = UIUtils.getView(topicHeader, R.id.layerOwner);
        TextView tvTopicTitle = (TextView) UIUtils.getView(topicHeader, R.id.tvTopicTitle);
        TextView tvOwner = (TextView) UIUtils.getView(topicHeader, R.id.tvOwner);
        TextView tvTopicCommentPreview = (TextView) UIUtils.getView(topicHeader, R.id.tvTopicCommentPreview);
        TextView tvTopicCommentDate = (TextView) UIUtils.getView(topicHeader, R.id.tvTopicCommentDate);
        ImageView ivOwnerAvatar = (ImageView) UIUtils.getView(topicHeader, R.id.ivOwnerAvatar);

        tvTopicTitle.setText(topic.title);

        // Links in the first comment become clickable; an empty comment hides the preview and its
        // long-click text selection.
        if (!TextUtils.isEmpty(topic.first_comment)) {
            tvTopicCommentPreview.setMovementMethod(LinkMovementMethod.getInstance());
            tvTopicCommentPreview.setText(LinkParser.parseLinks(topic.first_comment));
            tvTopicCommentPreview.setOnLongClickListener(onLongClickListener);
        } else tvTopicCommentPreview.setVisibility(View.GONE);


        layerOwner.setOnClickListener(onClickListener);
        tvTopicCommentDate.setText(CommonUtils.timestampToDate(topic.created));


        ImageCache ic = new ImageCache(getContext()).useThumbs(true);

        String url;
        // Same rule as the click listener: with created_by 101 the header shows the name and photo
        // of owner_id instead of a user.
        if (topic.created_by == 101) {
            url = VkUtils.getPhotoUrl(topic.owner_id);
            tvOwner.setText(VkUtils.getNameById(topic.owner_id));
        } else {
            url = VkUtils.getPhotoUrl(topic.created_by + "");
            tvOwner.setText(VkUtils.getNameById(topic.created_by + ""));
        }

        ic.loadImageToView(url, ivOwnerAvatar, R.drawable.camera_50);

        // The header is added first, then the topic is given to the helper and the first load
        // starts with true.
        mCommentsHelper.addHeaderToList(topicHeader, 0);
        mCommentsHelper.setData(topic);
        mCommentsHelper.loadComments(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource id also serves as the menu item id, and onOptionsItemSelected
        // matches on it.
        menu.add(0, R.string.menu_title_open_browser, 0, R.string.menu_title_open_browser);
        if (mCommentsHelper != null)
            mCommentsHelper.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Fills the topic URL pattern with owner_id and id; for example, -5 and 7 give topic-5_7.
        // The call then falls through to super.
        if (id == R.string.menu_title_open_browser) {
            Utils.openUrl(String.format("https://vk.com/topic%s_%s", topic.owner_id, topic.id), getContext());
        } else if (mCommentsHelper != null && mCommentsHelper.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mCommentsHelper != null)
            mCommentsHelper.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (mCommentsHelper != null)
            mCommentsHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Returns false when there is no helper, otherwise whatever onBackPress reports.
     */
    public boolean onBackPressed() {
        if (mCommentsHelper != null)
            return mCommentsHelper.onBackPress();
        return false;
    }
}
