/*
 * Supplies list rows for VK users: each row shows the name, an avatar requested from an image
 * cache that is handed this adapter through withAdapterToRefresh, and either an online icon
 * (mobile or desktop) or a last-seen line. The caller fills the public list directly, and
 * onDestroy must be called to destroy the cache when the adapter is no longer used.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.VKUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterFriends extends BaseAdapter{

	public ArrayList<VKUser> list = new ArrayList<>();
	public final ImageCache imageCache;
	private final LayoutInflater inflater;

	public AdapterFriends(Context ctx){
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageCache = new ImageCache(ctx).withAdapterToRefresh(this)
		.setSaveImagesAsUrlHashSet(true)
		.useThumbs(true);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VKUser getItem(int p) {
		return list.get(p);
	}

	@Override
	public long getItemId(int p) {
		// Ids are plain positions, so they change whenever the list is reordered or edited.
		return p;
	}

	@Override
	public View getView(int p, View v, ViewGroup par) {
		// A recycled row is reused as is; only a missing one is inflated, so every bound field
		// below must be set on each call.
		if(v == null)
			v = inflater.inflate(R.layout.item_user, par, false);

		CircleImageView ivUserAvatar = (CircleImageView)UIUtils.getHolderView(v, R.id.ivUserAvatar);
		TextView tvUserName = (TextView)UIUtils.getHolderView(v, R.id.tvUserName);
		ImageView ivOnlineStatus = (ImageView)UIUtils.getHolderView(v, R.id.ivOnlineStatus);
		TextView tvLastSeen = (TextView)UIUtils.getHolderView(v, R.id.tvLastSeen);

		VKUser item = getItem(p);
		tvUserName.setText(item.getName());
		imageCache.setImageOrLoad(ivUserAvatar, VkUtils.getPhotoUrl(item.id), R.drawable.camera_50);
		ivOnlineStatus.setVisibility(item.isOnline() ? View.VISIBLE : View.INVISIBLE);
		// Online users hide the last-seen line; an online_mobile parameter equal to "1" picks the
		// mobile icon, anything else the plain online icon.
		if(item.isOnline()){
			tvLastSeen.setVisibility(View.INVISIBLE);
			// mobile?
			if(item.getParam("online_mobile").equals("1"))
				ivOnlineStatus.setImageResource(R.drawable.ic_is_online_mobile_b);
			else
				ivOnlineStatus.setImageResource(R.drawable.ic_is_online_b);
		}
		else{
			tvLastSeen.setVisibility(View.VISIBLE);

			// An empty last_seen parameter shows the offline text instead; otherwise the value is
			// parsed as a long and passed to formatUserLastSeen.
			if(!item.getParam("last_seen").isEmpty()){
				String lastSeen = CommonUtils.formatUserLastSeen(Long.parseLong(item.getParam("last_seen")));

				// Any sex value other than "1", including an empty one, keeps the male wording;
				// for sex "1" the text is text_last_seen_female, a space, then the formatted time.
				int sex = 2;
				if(item.getParam("sex").equals("1")) sex = 1;

				tvLastSeen.setText(CommonUtils.getString(

				sex == 2 ? R.string.text_last_seen_male : R.string.text_last_seen_female) 

				+ " " + lastSeen);

			}
			else // если онлайн не показывается, написать "Оффлайн.."
				tvLastSeen.setText(R.string.text_status_offline);
		}
			

		return v;
	}
	
	/**
	 * Destroys the image cache; call this when the owning screen goes away.
	 */
	public void onDestroy(){
		imageCache.destroy();
	}

}
