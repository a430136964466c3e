/*
 * Shows the comments of a market product in a fragment hosted by ActivityFragment. startActivity
 * parks the product in StaticStorage and sends only its key, while newInstance sets the product
 * directly. After recreation, onCreateView reads the product back through the key that
 * onSaveInstanceState stored. If the token has the "market" permission the comment list is built
 * at once; otherwise that permission is requested first, and the activity finishes on cancel.
 * FetchCommentsHelper then owns the list, and menu, activity-result, back-press and destroy events
 * are forwarded to it behind null checks, because it exists only after setCommentsView.
 */
package com.melvevex.stickersvk.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.helpers.FetchCommentsHelper;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.helpers.StaticStorage;
import com.melvevex.stickersvk.vk.VKPermissionsHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentMarketProductComments extends BaseFragment {

	/**
	 * Product whose comments are shown; null after recreation until restored from StaticStorage.
	 */
	private Attachment.Product product;
	FetchCommentsHelper mCommentsHelper;
	RecyclerView recViewComments;
	
	public static BaseFragment newInstance(Attachment.Product product) {
		FragmentMarketProductComments f = new FragmentMarketProductComments();
		f.product = product;
		return f;
	}
	
	/**
	 * The product itself is not put into the Intent; only the key returned by StaticStorage.put
	 * is.
	 */
	public static void startActivity(Context context, Attachment.Product product){
		String storageId = StaticStorage.put(product);
		Intent intent = new Intent(context, ActivityFragment.class)
				.putExtra("type", ActivityFragment.FragmentType.PRODUCT_COMMENTS)
				.putExtra("storage_id", storageId);
		context.startActivity(intent);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreateView later passes this key to StaticStorage.get to restore the product.
		outState.putString("storage_id", StaticStorage.put(product));
		super.onSaveInstanceState(outState);  
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mCommentsHelper != null)
			mCommentsHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.comments_layout, container, false);
		

		setHasOptionsMenu(true); 
		UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);

		// Restores only when the field is empty; if the lookup fails the activity is finished, but
		// this method still returns the view.
		if(product == null && savedInstanceState != null){
			product = (Attachment.Product) StaticStorage.get(savedInstanceState.getString("storage_id"));
			if(product == null) getActivity().finish();
		}

		if(product != null){
			getActivity().setTitle(R.string.attach_product);
			 
		}
		
		// The layout's own toolbar is hidden, and the title above is set on the activity instead.
		v.findViewById(R.id.toolbar).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recViewComments = (RecyclerView) getView(R.id.recViewComments);

		// With a null product neither branch runs, and the list stays empty.
		if(product != null && VkApi.hasPermisson("market")){ 
			setCommentsView();
		}else if(product != null){
			requestMarketPermission();
		}
	}
	
	/**
	 * toArray gets a one-element array, and since the list always holds at least "market", a
	 * correctly sized array comes back.
	 */
	private void requestMarketPermission(){
		// The defaults are copied into an ArrayList because the list from Arrays.asList is
		// fixed-size and add would throw.
		List<String> scopes = new ArrayList<>(Arrays.asList(CommonUtils.ADDITIONAL_SCOPES)); // get default scopes and add new
		scopes.add("market");

		// assignToOnResult ties the helper to the activity's results; acceptance builds the
		// comment list and cancellation finishes the activity.
		new VKPermissionsHelper(getActivity())
				.assignToOnResult((ActivityExtended) getActivity())
				.setOnAcceptedCallback(new Callback() {
					@Override
					public void onCallback(Object data, int callbackId) {
						setCommentsView();
					}
				}).setOnCancelCallback(new Callback() {
			@Override
			public void onCallback(Object data, int callbackId) {
				getActivity().finish(); // close comments
			}
		}).requestPermissions(
				getString(R.string.title_vk_market),
				getString(R.string.text_request_permission_market),
				scopes.toArray(new String[1])
		);
	}
	
	private void setCommentsView(){
		// Created here, and not in onCreate, so every forwarding method below is a no-op until
		// permission is settled.
		mCommentsHelper = new FetchCommentsHelper(recViewComments, (ActivityExtended)getActivity());
		ImageCache imageCache = new ImageCache(getContext());
		FetchPostHelper fetchPostHelper = new FetchPostHelper(getActivity(), imageCache);
		fetchPostHelper.isLoadImageToView = true;
		
		// An empty LinearLayout is registered as header 0 first, then fetchProduct renders the
		// product card into it.
		LinearLayout viewForProductModel = new LinearLayout(getContext());
		// Add to comments list and load 
		mCommentsHelper.addHeaderToList(viewForProductModel, 0);
		fetchPostHelper.fetchProduct(product, viewForProductModel);
		
		// Binds the product as the comment source, then starts loading with true.
		mCommentsHelper.setData(	 product  );
		mCommentsHelper.loadComments(true);   
	}
	

	// --------------------------------------------------------------
	//   Menu override
	// --------------------------------------------------------------
	 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(mCommentsHelper != null) mCommentsHelper.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(mCommentsHelper != null && mCommentsHelper.onOptionsItemSelected(item)){
			return true;
		}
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
	 * Returns false when there is no helper, which leaves back handling to the caller.
	 */
	public boolean onBackPressed() {
		if(mCommentsHelper != null)
			return mCommentsHelper.onBackPress();
		return false;
	};
}
