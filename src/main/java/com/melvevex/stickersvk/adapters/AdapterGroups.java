/*
 * Feeds a RecyclerView with one title header at position 0 followed by VK group rows, so a group's
 * adapter position is its list index plus one. Each group row shows the name, a thousands-split
 * follower count with a plural word, an optional messages-disabled label and an avatar from an
 * image cache whose callback redraws the whole list. Row clicks reach an
 * AdapterView.OnItemClickListener with the list index, and header.setText changes the title and
 * redraws.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.entities.VKGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterGroups extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<VKGroup> list = new ArrayList<VKGroup>();
	/** The plural forms of the count under each name; the albums list shows photo counts instead. */
	public String[] pluralMembersCount;
	public final ImageCache imageCache;
	/**
	 * When true the label appears only for groups with can_message false; when false it is hidden
	 * on every row.
	 */
	public boolean isShowGroupMessagesLabel = false;
	private AdapterView.OnItemClickListener onItemClickListener;
	public Header header = new Header();
	/**
	 * Rows placed before the first group; subtracted from adapter positions to get list indices.
	 */
	private static final int headersCount = 1;

	public AdapterGroups(Context ctx) {
		imageCache = new ImageCache(ctx)
		.setCallback(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			})
		.setSaveImagesAsUrlHashSet(true)
		.setUseAnimation(false)
		.setTagUrlToViews(true)
		.setCacheLimit(50)
		.setRefreshDelay(500);

		// Defaults to the follower plural forms; callers may replace the public array before
		// binding.
		pluralMembersCount = ctx.getResources().getStringArray(R.array.pluralFollowersCount);
	}

	public ArrayList<VKGroup> getList() {
		return list;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener cb) {
		this.onItemClickListener = cb;
	}

	public VKGroup getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 1 is returned only for position 0, the header.
		if(viewType == 1){
			View v = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.header_list_title_base, parent, false);
			return new VHHeader(v);
		}
		
		View v = LayoutInflater.from(parent.getContext())
		.inflate(R.layout.item_group, parent, false);

		final ViewHolder vh = new ViewHolder(v);
		// An empty starting tag keeps the tag comparison in onBindViewHolder from meeting a null
		// tag on the first bind.
		vh.ivGroupAvatar.setTag("");

		// The click handler is attached at creation, so a listener set after holders exist does
		// not reach those holders.
		if (onItemClickListener != null)
		{
			vh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {

						// The tag holds the adapter position written in onBindViewHolder; tag 3
						// gives list index 2. The size check drops clicks whose index no longer
						// fits a shrunk list.
						int idx = Integer.valueOf(p1.getTag().toString()) - headersCount;
						if (list.size() > idx)
							onItemClickListener.onItemClick(null, p1, idx, 0);
					}
				});
		}

		return vh;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
		// The header branch binds only the title text held by the header object.
		if(pos == 0 && getItemViewType(pos) == 1){
			VHHeader header = (VHHeader)vh;
			header.txtTitle.setText(AdapterGroups.this.header.text);
			return;
		}
		
		ViewHolder holder = (ViewHolder) vh;
		VKGroup item = getItem(pos - headersCount);

		// Saved for the click handler set up in onCreateViewHolder.
		holder.itemView.setTag(pos);
		holder.tvGroupName.setText(item.name);
		// Text is the thousands-split follower count, a space and the plural form chosen for that
		// count from pluralMembersCount.
		holder.tvMembersCount.setText(Utils.splitThousands("" + item.followers_count) + " " + Utils.pluralValue(item.followers_count, pluralMembersCount));

		if (!isShowGroupMessagesLabel)
			holder.tvGroupMessagesDisabled.setVisibility(View.GONE);
		else
			holder.tvGroupMessagesDisabled.setVisibility(!item.can_message ? View.VISIBLE : View.GONE);

		// The avatar is requested only when the view's tag differs from item.photo, so the tag
		// must carry the URL of the image last shown for a rebind of the same group to skip the
		// request.
		if (!holder.ivGroupAvatar.getTag().toString().equals(item.photo)) {
			imageCache.setImageOrLoad(holder.ivGroupAvatar, item.photo, R.drawable.camera_200);
		}
	}

	@Override
	public int getItemCount() {
		// Counts the header, so an empty list still reports 1.
		return list.size() + headersCount;
	}

	public int getListCount() {
		return list.size();
	}

	public boolean isEmpty() {
		// True when only the header row remains.
		return getItemCount() == 1;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void onDestroy() {
		imageCache.destroy();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView tvGroupName,
		tvMembersCount;
		private CircleImageView ivGroupAvatar;
		private TextView tvGroupMessagesDisabled;

		public ViewHolder(View view) {
			super(view);
			tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
			tvMembersCount = (TextView) view.findViewById(R.id.tvMembersCount);
			ivGroupAvatar = (CircleImageView) view.findViewById(R.id.ivGroupAvatar);
			tvGroupMessagesDisabled = (TextView) view.findViewById(R.id.tvGroupMessagesDisabled);
		}
	}

	@Override
	public long getItemId(int p) {
		// Positions double as ids, so they are not stable across list changes.
		return p;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == 0) 
			return 1;
		else 
			return 2;
	}
	
	class VHHeader extends RecyclerView.ViewHolder {
		TextView txtTitle;
		
		public VHHeader(View itemView) {
			super(itemView);
			txtTitle = (TextView) itemView.findViewById(R.id.txtHeader);
		}
	}
	

	public class Header {
		private String text = "";

		/** set header text */
		public void setText(String text) {
			// Redraws the whole list so the header row rebinds with the new text.
			this.text = text;
			notifyDataSetChanged();
		}
	}

}
