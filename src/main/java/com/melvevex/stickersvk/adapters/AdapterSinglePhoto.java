/*
 * Pages full-size photos in a ViewPager, inflating one zoomable view for each Attachment.Photo in
 * mImages. Each page first tries the big image from the cache, then the mid-size one. If neither
 * is available and the big image is marked as failed, the page shows a reload button. Cache
 * completions and button actions call notifyDataSetChanged. Because getItemPosition returns
 * POSITION_NONE, this rebuilds every page and repeats the lookup. A deleted photo gets a restore
 * button that calls the photos.restore API method. setSelected evicts cached big images two pages
 * away from the current page.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.view.TouchImageView;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;

import org.json.JSONException;

public class AdapterSinglePhoto extends PagerAdapter {

	public final ArrayList<Attachment.Photo> mImages;
	private LayoutInflater inflater;
	/**
	 * Registered with the ImageCache in the constructor, so each finished load redraws all pages.
	 */
	private final Runnable onLoadCompleteCallback = new Runnable(){

		@Override
		public void run() {
			notifyDataSetChanged();
		}

	};

	private View.OnClickListener onPhotoClick;

	final ImageCache imageCache;
	final MyToast myToast;

	public AdapterSinglePhoto(Context context){
		// The cache requests original images and names files by a URL hash with the jpg extension.
		imageCache = new ImageCache(context, onLoadCompleteCallback)
								.useOriginalImages(true)
								.setNotifyOnErrors(true)
								.setSaveImagesAsUrlHashSet(true)
								.setCustomExt("jpg")
								.setCacheSize(2);
		mImages = new ArrayList<Attachment.Photo>(2);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myToast = new MyToast(context);
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	public Attachment.Photo get(int pos){
		return mImages.get(pos);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.item_full_image, container, false);

			TouchImageView imgDisplay = (TouchImageView) itemView.findViewById(R.id.imgDisplay);
			ProgressBar prBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
			View layoutError = itemView.findViewById(R.id.layoutErrorRepeat);
			Button btnReload = (Button) itemView.findViewById(R.id.btnReload);
		TextView tvStatus = (TextView) itemView.findViewById(R.id.tvLoadingText);
			Button btnRestore = (Button) UIUtils.getView(itemView, R.id.btnRestoreDeleted);

			// Every new page starts with the error layout hidden. It becomes visible only when the
			// big image is marked as failed.
			layoutError.setVisibility(View.INVISIBLE);
			btnRestore.setOnClickListener(btnClickListener);
			imgDisplay.setOnClickListener(onPhotoClick);

		Attachment.Photo photo = mImages.get(position);


			if(photo.is_deleted){
				btnRestore.setVisibility(View.VISIBLE);
				// The tag carries the position to btnClickListener, which looks the photo up again
				// in mImages.
				btnRestore.setTag(position);
			}else{
				btnRestore.setVisibility(View.INVISIBLE);
			}

			// If the big image is not available, the mid-size image is tried and shown in its
			// place.
			Bitmap bm = imageCache.getBitmap(photo.getBigImageUrl());

            if (bm != null) {
                imgDisplay.setImageBitmap(bm);
                prBar.setVisibility(View.INVISIBLE);
				tvStatus.setVisibility(View.INVISIBLE);
            } else {

				bm = imageCache.getBitmap(photo.getMidImage());
                if (bm != null) {
                    imgDisplay.setImageBitmap(bm);
                    prBar.setVisibility(View.INVISIBLE);
					tvStatus.setVisibility(View.INVISIBLE);
                } else {
                    // With neither image available, the progress bar stays visible unless the big
                    // URL is marked as failed.
                    tvStatus.setVisibility(View.INVISIBLE);

                    if (imageCache.isErrorImage(photo.getBigImageUrl())) {
                        layoutError.setVisibility(View.VISIBLE);
                        btnReload.setOnClickListener(btnClickListener);
                        btnReload.setTag(position);
                        prBar.setVisibility(View.INVISIBLE);

                        // The no-connection toast and status text appear only on pages whose big
                        // image failed.
                        if (!NetUtils.isConnected(container.getContext())) {
                            myToast.fast(R.string.toast_no_internet_connection);
                            tvStatus.setVisibility(View.VISIBLE);
                            tvStatus.setText(R.string.toast_no_internet_connection);
                        }

                    }
                }

            }

		container.addView(itemView);
		return itemView;
	}

	/**
	 * Only a URL that returns no bitmap and is marked as failed is cleared and requested again.
	 * Any other URL is left as the first getBitmap call found it.
	 */
	public void forceLoadImage(String url){
		Bitmap bitm = imageCache.getBitmap(url);
		if(bitm == null && imageCache.isErrorImage(url)){
			imageCache.remove(url);
			imageCache.getBitmap(url);
		}
	}


	/**
	 * Shared by every page's reload and restore buttons. Both branches read the photo position
	 * from the button tag.
	 */
	private final View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btnReload){
				int pos = Integer.valueOf(view.getTag().toString());
				Attachment.Photo photo = mImages.get(pos);
				// Dropping the failed entry and rebuilding the pages makes instantiateItem ask the
				// cache for the big image again.
				imageCache.remove(photo.getBigImageUrl());
				AdapterSinglePhoto.this.notifyDataSetChanged();
			}else if(id == R.id.btnRestoreDeleted){
				int pos = Integer.valueOf(view.getTag().toString());
				Attachment.Photo photo = mImages.get(pos);
				// The button is hidden at once. Because the result handler rebuilds the pages, it
				// reappears only if is_deleted is still true afterwards.
				view.setVisibility(View.INVISIBLE);

				restorePhoto(view.getContext(), photo);
			}

		}
	};

	private void restorePhoto(final Context ctx, final Attachment.Photo photo){

		// A response other than 1, or JSON without an integer response field, leaves is_deleted
		// unchanged. The pages are redrawn and the toast is shown in every case.
		new VkApi(ctx).apiThreadWithUiCallback(new VKCallback(){

			@Override
			public void onResult(VkApi result) {
				try {
					int resp = result.getResponseAsObject().getInt("response");
					if(resp == 1){
						photo.is_deleted = false;
						}

				} catch (JSONException e) {
					e.printStackTrace();
				}


				notifyDataSetChanged();
				MyToast.toast(ctx, R.string.btnRestore);
			}

		}, "photos.restore", "owner_id", photo.owner_id,  "photo_id", photo.id);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		MyLog.log("onDestroy full image view");
		// The cast requires the root of item_full_image to be a RelativeLayout.
		container.removeView((RelativeLayout) object);
	}

	public void onDestroy(){
		imageCache.destroy();
	}

	/**
	 * Only the photos exactly two positions away lose their cached big image. For example, with 6
	 * photos and position 1, index -1 is skipped and photo 3 is evicted. Pages nearer than that
	 * keep their big images.
	 */
	public void setSelected(int position){
		int offset = -2;
		int newPos = position+offset;
		if(newPos >= 0) imageCache.remove(mImages.get(newPos).getBigImageUrl());
		offset = 2;
		newPos = position+offset;
		if(newPos <= getCount()-1) imageCache.remove(mImages.get(newPos).getBigImageUrl());
		notifyDataSetChanged();
	}

	public void setOnPhotoClick(View.OnClickListener click){
		this.onPhotoClick = click;
	}

	public void destroy(){
		imageCache.destroy();
	}

	public boolean isEmpty(){
		return mImages.isEmpty();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-create all
		// pages, which is how cache callbacks and button actions refresh what is shown.
		return POSITION_NONE;
	}

}
