/*
 * Shows one VK video with its comment thread. The video reaches the fragment directly through
 * newInstance, or when launched through startActivity, as a StaticStorage key in the intent. On
 * recreation it is recovered from the key saved in onSaveInstanceState. Once the view exists, the
 * comments screen is built right away if the "video" permission is held; otherwise the permission
 * is requested first and a refusal finishes the activity. FetchCommentsHelper owns the comment
 * list, and the menu, back, activity-result and destroy hooks forward to it once it exists.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.helpers.FetchCommentsHelper;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.helpers.VideoOpenHelper;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

public class FragmentVideoComments extends BaseFragment {

    RecyclerView recViewComments;
    FetchCommentsHelper mCommentsHelper;

    private Attachment.Video video;

    public static BaseFragment newInstance(Attachment.Video video){
        FragmentVideoComments frag = new FragmentVideoComments();
        // The video is set on the field, not in fragment arguments, so recreation depends on the
        // key written in onSaveInstanceState.
        frag.video = video;
        return frag;
    }

    public static void startActivity(Context ctx, Attachment.Video video){
        // The video is put in StaticStorage and only the returned key travels in the extras,
        // together with the VIDEO fragment type.
        String key = StaticStorage.put(video);
        ctx.startActivity(new Intent(ctx, ActivityFragment.class)
                .putExtra("type", ActivityFragment.FragmentType.VIDEO)
                .putExtra("storage_id",  key));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current video and saves its key so onCreateView can look it up after
        // recreation.
        outState.putString("storage_id", StaticStorage.put(video));
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The helper stays null until setCommentsView has run.
        if(mCommentsHelper != null)
        mCommentsHelper.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comments_layout, container, false);
        setHasOptionsMenu(true);
        UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);

        // When video is null and there is saved state, it is looked up by the saved key, and the
        // activity is finished if that lookup fails. With no saved state the field stays null and
        // onViewCreated loads nothing.
        if (video == null) {
            // Что не передали можно попытаться восстановить здесь
            if (savedInstanceState != null && (video = (Attachment.Video) StaticStorage.get(savedInstanceState.getString("storage_id"))) == null) {
                getActivity().finish();
            }
        }


        if(video != null)
            getActivity().setTitle(R.string.attach_video);

        // The layout's own toolbar is hidden after being set up with the back arrow above.
        v.findViewById(R.id.toolbar).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recViewComments = findViewById(R.id.recViewComments);

        // The permission check comes before any loading; without a video, neither branch runs.
        if(video != null && VkApi.hasPermisson("video"))
            setCommentsView();
        else if(video != null)
            requestVideoPermission();
    }



    /**
     * Attaches the permission helper to the host activity's result flow. Accepting builds the
     * comments view and cancelling finishes the activity. The host must be an ActivityExtended or
     * the cast fails.
     */
    private void requestVideoPermission(){
        VKPermissionsHelper vkPermissionsHelper = new VKPermissionsHelper(getActivity());
        vkPermissionsHelper.assignToOnResult((ActivityExtended) getActivity()).setOnAcceptedCallback(new Callback() {
            @Override
            public void onCallback(Object result, int which) {
                setCommentsView();
            }
        }).setOnCancelCallback(new Callback() {
            @Override
            public void onCallback(Object result, int which) {
                getActivity().finish();
            }
        }).requestPermissions(getString(R.string.attach_video), getString(R.string.text_request_permission_videos), "video");

    }

    /**
     * Order matters here. The header is registered at position 0 before fetchVideos fills it, and
     * comments load only after setData gives the helper its video. The click listener at the end
     * expects fetchVideos to have put a view with id_video_item into the header by then.
     */
    private void setCommentsView() {
        mCommentsHelper = new FetchCommentsHelper(recViewComments, (ActivityExtended) getActivity());
        ImageCache imageCache = new ImageCache(getContext());
        FetchPostHelper mPostHelper = new FetchPostHelper(getActivity(), imageCache);
        mPostHelper.isLoadImageToView = true;

        LinearLayout headerLayout = new LinearLayout(getContext());

        mCommentsHelper.addHeaderToList(headerLayout, 0);
        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // fetchVideos takes an Attachment, so the single video is wrapped in an otherwise empty
        // one.
        Attachment tempAttach = new Attachment(null);
        tempAttach.videos.add(video);

        mPostHelper.fetchVideos(tempAttach, headerLayout);
        mCommentsHelper.setData(video);
        mCommentsHelper.loadComments(true);

        headerLayout.findViewById(R.id.id_video_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the rendered video opens it through VideoOpenHelper.
                VideoOpenHelper vh = new VideoOpenHelper();
                vh.openVideo(getActivity(), video);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Helper items are added before the browser item, which uses its string resource id as the
        // menu item id.
        if(mCommentsHelper != null)
            mCommentsHelper.onCreateOptionsMenu(menu);

        menu.add(0, R.string.menu_title_open_browser, 0, R.string.menu_title_open_browser);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper sees each selection first, and only selections it does not consume reach the
        // browser check.
        if(mCommentsHelper != null && mCommentsHelper.onOptionsItemSelected(item))
            return true;

        if(item.getItemId() == R.string.menu_title_open_browser)
            Utils.openUrl(String.format("https://vk.com/video%s_%s", video.owner_id, video.id), getContext());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(mCommentsHelper != null)
            mCommentsHelper.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The helper is released before super.onDestroy, and only if the comments view was ever
        // built.
        if(mCommentsHelper != null)
            mCommentsHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Returns true only when the helper consumed the back press; with no helper, false leaves back
     * handling to the caller.
     */
    public boolean onBackPressed() {
        if (mCommentsHelper != null) {
            return mCommentsHelper.onBackPress();
        }
        return false;
    }
}
