/*
 * Shows the comments of one VK photo, with the photo image in a header row above the list.
 * Loading, menus, results and back handling all go to FetchCommentsHelper. The photo is held in a
 * plain field. On state save it is parked in StaticStorage under a key kept in the Bundle, and
 * after recreation it is read back from there. Comments load only once the "photos" permission is
 * granted. Otherwise the permission request repeats until the user accepts, and cancelling
 * finishes the activity.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.helpers.FetchCommentsHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

public class FragmentPhotoComments extends BaseFragment {

	private Attachment.Photo photo;
	FetchCommentsHelper mCommentsHelper;

	/**
	 * The photo goes into a field rather than arguments, so after process or configuration
	 * recreation it comes only from the StaticStorage key saved in onSaveInstanceState.
	 */
	public static FragmentPhotoComments newInstance(Attachment.Photo photo){
		FragmentPhotoComments fragment = new FragmentPhotoComments();
		fragment.photo = photo;

		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("storage_id", StaticStorage.put(photo));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);

		// A recreated fragment has a null photo. If StaticStorage no longer holds it, the screen
		// cannot be shown and the activity is closed.
		if(photo == null && savedInstanceState != null){
			photo = (Attachment.Photo) StaticStorage.get(savedInstanceState.getString("storage_id"));
			if(photo == null) getActivity().finish();
		}

		if(photo != null) getActivity().setTitle(R.string.title_comments);

		View parent = inflater.inflate(R.layout.comments_layout, container, false);
		// The layout's own toolbar is hidden because the activity toolbar, set above with a back
		// arrow, is used instead.
		parent.findViewById(R.id.toolbar).setVisibility(View.GONE);

		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		RecyclerView recyclerView = (RecyclerView) getView(R.id.recViewComments);

		View headerView = UIUtils.inflate(getContext(), R.layout.photo_comments_header);
		ImageView photoView = (ImageView) UIUtils.getView(headerView, R.id.imageViewPhotoInHeader);

		// Without a photo no helper is created. Every later delegation checks mCommentsHelper for
		// null and does nothing.
		if(photo != null) {
			mCommentsHelper = new FetchCommentsHelper(recyclerView, (ActivityExtended) getActivity());
			mCommentsHelper.addHeaderToList(headerView, 0);
			mCommentsHelper.setData(photo);
			setImageToView(photoView);
		}

		// With no "photos" permission, loading waits for the request's accept callback or for a
		// successful VK_ADD_PERMISSIONS result.
		if(VkApi.hasPermisson("photos")){
			loadComments();
		}else {
			requestVKPermissions();
		}
	}

	private void setImageToView(ImageView imageView){
		new ImageCache(getContext())
				.loadImageToView(photo.getMidImage(), imageView, R.drawable.camera_200);
	}

	private void loadComments(){
		if(mCommentsHelper != null)
			mCommentsHelper.loadComments(true);
	}

	void requestVKPermissions(){
		new VKPermissionsHelper(getActivity())
				.setOnAcceptedCallback(new Callback() {
					@Override
					public void onCallback(Object callback, int position) {
						loadComments();
					}
				})
				.setOnCancelCallback(new Callback() {
					@Override
					public void onCallback(Object callback, int position) {
						getActivity().finish();
					}
				})
				.requestPermissions(
						getString(R.string.title_permission_photos),
						getString(R.string.text_request_permission_photos_comments),
						CommonUtils.ADDITIONAL_SCOPES
				);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A refused permission result asks again instead of giving up. Only the cancel callback
		// ends the screen.
		if(requestCode == Const.VK_ADD_PERMISSIONS){
			if(resultCode == Activity.RESULT_OK){
				loadComments();
			}else {
				requestVKPermissions();
			}
		}

		// Every result, including the permission one, is also passed to the helper for its own
		// requests.
		if(mCommentsHelper != null)
			mCommentsHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(mCommentsHelper != null)
			mCommentsHelper.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(mCommentsHelper != null)
			mCommentsHelper.onOptionsItemSelected(item);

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
		if(mCommentsHelper != null)
			mCommentsHelper.onDestroy();
		super.onDestroy();
	}

	/**
	 * Returns true only when the helper consumed the back press. With no helper the caller handles
	 * it.
	 */
	public boolean onBackPressed(){
		if(mCommentsHelper != null){
			return mCommentsHelper.onBackPress();
		}else
			return false;
	}
}
