/*
 * Shows a mixed list of news items, their comments, spacer rows and native ads in a RecyclerView,
 * all held in one list of objects. getItemViewType picks the row type from each object's class,
 * onViewHolderCreate builds the matching holder, and onViewHolderBind fills it through
 * bindNewsView or bindCommentView. Clicks on a news row, or on a comment row that walks back to
 * its news row, open the item's own screen by its type. Likes change the item at once and then
 * take the values returned by VkUtils.like. Adapter positions are offset by getHeadersCount, so
 * each list lookup subtracts it first.
 */
package com.melvevex.stickersvk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivitySingleImage;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.entities.NewsComments;
import com.melvevex.stickersvk.fragments.FragmentDiscussionTopicComments;
import com.melvevex.stickersvk.fragments.FragmentMarketProductComments;
import com.melvevex.stickersvk.fragments.FragmentVideoComments;
import com.melvevex.stickersvk.helpers.FetchPostHelper;
import com.melvevex.stickersvk.utils.AdHelper;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterNewsfeedComments extends BaseRecyclerAdapter {
	   /**
	    * Type codes returned by getItemViewType: 0 marks headers and unknown objects, and 1 marks
	    * a NewsComments row, which is checked as a literal 1 elsewhere.
	    */
	   private final int ITEM_TYPE_COMMENT = 2;
	   private final int ITEM_TYPE_DELIMETER = 3;
	   private final int ITEM_TYPE_AD = 4;
	     // Main data source
	    public ArrayList<Object> list = new ArrayList<>();
	    /**
	     * Native ads added by addNativeAd are recorded here so that onDestroy can take them back
	     * out of list.
	     */
	    private List<Object> nativeAdsList = new ArrayList<>();
	    public final ImageCache imageCache;
	    private final int text_color_like, text_color_liked;
	    private final Drawable mLikeIconLiked;
	    private final FetchPostHelper mFetchPost;
	   private Context ctx;
	    /**
	     * Handed to the image cache; it redraws every row.
	     */
	    private final Runnable refresh = new Runnable() {
	        public void run() {
	        	 AdapterNewsfeedComments.this.notifyDataSetChanged();
	        };
	    };
	    
	    
	    public boolean isEmpty(){
	    	// Locks on the class object, so it shares one lock with every other instance of this
	    	// adapter.
	    	synchronized (AdapterNewsfeedComments.class) {
	    		return list.isEmpty();
			}
	    }
	    
	    public void addNativeAd(int pos, Object item){
	    	synchronized (AdapterNewsfeedComments.class) {
	    		// pos is a list index, not an adapter position; a pos beyond the end is ignored
	    		// without error, while pos equal to the size appends.
	    		if(pos <= list.size()){
	    			nativeAdsList.add(item);
	    			list.add(pos, item);
	    		}
			}
	    }
	    
	    public void addAll(ArrayList<Object> newList){
	    	synchronized (AdapterNewsfeedComments.class) {
	    		list.addAll(newList);
			}
	    }
	    
	    public int getListSize(){
	    	synchronized (AdapterNewsfeedComments.class) {
	    		return list.size();
			}
	    }

		public AdapterNewsfeedComments(Context ctx) {
	    	this.ctx = ctx;
	    	// The two like text colours and the tinted like icon are resolved once here and shared
	    	// by all bound rows.
	    	text_color_like = ctx.getResources().getColor(R.color.grey_dark);
	        text_color_liked = ctx.getResources().getColor(R.color.prim);
	        mLikeIconLiked = UIUtils.getTintDrawable(ctx, R.drawable.icon_like_24, R.color.prim);
	    	// The cache gets the refresh runnable with a 250 refresh delay and the option to save
	    	// images as a URL hash set.
	    	imageCache = new ImageCache(ctx, refresh).setSaveImagesAsUrlHashSet(true).setRefreshDelay(250);
	        mFetchPost = new FetchPostHelper(this.ctx, imageCache);
	    }

	 

	    // Usually involves inflating a layout from XML and returning the holder
	    @Override
	    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
	      // The spacer holder needs no layout file: it is a bare vertical LinearLayout that
	      // ViewDelimeter sizes to 8 dp.
	      if(viewType == ITEM_TYPE_DELIMETER){
	    	  LinearLayout layout = new LinearLayout(this.ctx);
	    	  layout.setOrientation(LinearLayout.VERTICAL);
	          return new ViewDelimeter(layout);
	      }else if(viewType == ITEM_TYPE_COMMENT){
	    	  View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_comment, parent, false);
	          return new ViewComment(view);
	      }else if(viewType == ITEM_TYPE_AD){
	          return AdHelper.createNativeViewHolder(parent);
	          
	      }else{
	    	  // Type 1 and any other code, headers included, fall through to the news layout.
	    	  View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_comments_news, parent, false);
	 	      ViewNews contactView = new ViewNews(view);
	 	     // Reposts, friends-only and popup controls are hidden once at creation, because no
	 	     // bind step ever makes them visible again.
	 	     view.findViewById(R.id.layerReposts).setVisibility(View.GONE);
	 	     view.findViewById(R.id.ivPostFriendsOnly).setVisibility(View.GONE);
	 	     view.findViewById(R.id.btnPopup).setVisibility(View.GONE);
	 	      return contactView;
	      }

	   
	    }

	    private static class ViewDelimeter extends RecyclerView.ViewHolder{
	    	public ViewDelimeter(View itemView) {
				super(itemView);
				// Full width and a fixed 8 dp height, so each String in list draws as an empty
				// gap.
				itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getPixelsFromDp(8)));
			}
	    }
	    
	    // Involves populating data into the item through holder
	    @Override
	    public void onViewHolderBind(RecyclerView.ViewHolder viewHolder, int position) {
	    	// Converts the adapter position to a list index before the type check, so a header
	    	// position passed here would read a shifted or negative index.
	    	Object post = list.get(position - getHeadersCount());
	    	final int type = getItemViewType(position);
	    	
	    	// Spacer rows have no data to bind.
	    	if(type == ITEM_TYPE_DELIMETER){
	    	
	    	}else if(type == ITEM_TYPE_AD){
	    		AdHelper.bindNativeAdToHolderView(post, viewHolder);
	    	}
	    	
	    	if(type == ITEM_TYPE_COMMENT) {
	    		bindCommentView((VKComment) post, (ViewComment) viewHolder, position);  		
	    	}else if(type == 1){ // news item
	    		bindNewsView((NewsComments) post, (ViewNews) viewHolder, position);
	    	}

	        
	    }

	    
	    private void bindNewsView(NewsComments comment, ViewNews holder, int position){
	    	  
	        //feed source
	        String ownerId = "";
	        // Posts take their avatar and name from from_id; the other known types use ownerId;
	        // any other type keeps the empty string.
	        switch (comment.type) {
	            case "post":
	                ownerId = comment.from_id;
	                break;
	            case "photo":
	            case "video":
	            case "note":
	            case "market":
	            case "topic":
	                ownerId = comment.ownerId;
	                break;
	        }

	        //avatar
	        imageCache.setImageOrLoad(holder.ivOwnerAva, VkUtils.getPhotoUrl(ownerId), R.drawable.camera_50);

	        //news feed time
	        holder.tvNewsTime.setText(comment.getDate());

	        //feed owner name
	        holder.tvOwnerName.setText(VkUtils.getNameById(ownerId));

	        // Stores the item on the avatar for clickListener, which reads it back from this tag
	        // instead of from the adapter position.
	        holder.ivOwnerAva.setTag(R.id.item_id, comment);

	        //post source
	        if (comment.hasPostSource()) {

	            // A link source shows as clickable HTML; LinkMovementMethod is what makes the
	            // anchor respond to taps.
	            if (comment.getPostSource().link != null) {
	                String onPage = ctx.getString(R.string.text_comment_on_page);
	                holder.tvNewsPostSource.setText(Html.fromHtml(onPage+" <a href='" + comment.getPostSource().link.url + "'>" + comment.getPostSource().getTitle() + "</a>"));
	                holder.tvNewsPostSource.setVisibility(View.VISIBLE);
	                holder.tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
	            } else if (comment.getPostSource().data.equals("profile_photo")) {
	                holder.tvNewsPostSource.setText(R.string.user_avatar_updated);
	                holder.tvNewsPostSource.setVisibility(View.VISIBLE);
	                holder.tvNewsPostSource.setMovementMethod(LinkMovementMethod.getInstance());
	            } else holder.tvNewsPostSource.setVisibility(View.GONE);

	        } else {
	            holder.tvNewsPostSource.setVisibility(View.GONE);
	        }

	        // Runs after the post source block, so its text and visibility override whatever that
	        // block set.
	        if (comment.final_post) {
	            if (comment.hasText())
	                holder.tvNewsPostSource.setText(R.string.text_user_page_removed_with_words);
	            else
	                holder.tvNewsPostSource.setText(R.string.text_user_page_removed_silent);

	            holder.tvNewsPostSource.setVisibility(View.VISIBLE);
	        }
	        
	        //views
	        if (comment.views > 0) {
	            holder.tvViewsCount.setText(Utils.roundKiloFormat(comment.views));
	            holder.layerViewsCount.setVisibility(View.VISIBLE);
	        } else {
	            // INVISIBLE keeps the space of the views counter, so the rows line up whether or
	            // not a count is shown.
	            holder.layerViewsCount.setVisibility(View.INVISIBLE);
	        }

	        //text
	       if(comment.hasText()) {
		        holder.tvPostBody.setText(comment.bodyShort);
		        holder.tvPostBody.setVisibility(View.VISIBLE);
		        holder.tvPostBody.setTag(R.id.id_wallpost_item, comment);
	        }else {
	        	holder.tvPostBody.setVisibility(View.GONE);
	        }

	        //signer
	        if (comment.signerId.isEmpty()) {
	            holder.layoutSignerName.setVisibility(View.GONE);
	        } else {
	            holder.layoutSignerName.setVisibility(View.VISIBLE);
	            holder.tvSignerName.setText(VkUtils.getUserName(comment.signerId));
	            holder.tvSignerName.setTag(comment);
	        }

	        //stats
	        holder.tvLikesCount.setText(String.valueOf(comment.likes));



	        // A zero comment count shows blank text rather than "0".
	        if (comment.comments > 0)
	            holder.tvCommentsCount.setText(String.valueOf(comment.comments));
	        else holder.tvCommentsCount.setText("");


	        //like
	        if(!comment.isLiked){
	        	holder.imgBtnLike.setImageResource(R.drawable.icon_like_24);
	        }else{
	        	 // The tinted drawable is built once in the constructor and reused for every liked
	        	 // row.
	        	 holder.imgBtnLike.setImageDrawable(mLikeIconLiked.mutate());
	        }
	        // For example, a liked item with 12 likes shows "12" in the liked colour.
	        holder.tvLikesCount.setTextColor(comment.isLiked ? text_color_liked : text_color_like);


	        //attachment box
	        if (!comment.hasAttachments()) {
	            holder.layerAttachments.setVisibility(View.GONE);
	        } else {
	            holder.layerAttachments.setVisibility(View.VISIBLE);
	            //fetch attachments
	            mFetchPost.fetchView(comment.attachment, holder.layerAttachments);
	        }
	        
	        // Each bind sets likes visible again, since a recycled holder may have been hidden by
	        // a topic row before.
	        if(!comment.type.equals("topic"))
	        	holder.layerLikes.setVisibility(View.VISIBLE);
	        
	        if(comment.type.equals("topic")){
	        	// Topics replace any source text with the discussion title and hide likes, because
	        	// like() has no case for topics.
	        	holder.tvNewsPostSource.setText(R.string.title_discussion);
	            holder.tvNewsPostSource.setVisibility(View.VISIBLE);
	            holder.layerLikes.setVisibility(View.GONE);
	        }else if(comment.type.equals("photo")){
	        	 // Photos change only the text; the visibility is left as the steps above set it.
	        	 holder.tvNewsPostSource.setText(R.string.comments_on_photo);
	        	 holder.layerLikes.setVisibility(View.VISIBLE);
	        } 
	        
	    }
	    
	    private void bindCommentView(VKComment comment, ViewComment holder, int position){
	    	  
	        //date
	        holder.tvCommentTime.setText(comment.getDate());

	        // Deleted comments show a fixed notice and skip all later steps, so every view the
	        // normal path could have shown is reset here first.
	        if (comment.is_deleted) {
	        	imageCache.setImageOrLoad(holder.ivOwnerAva, VkUtils.getPhotoUrl(comment.from_id), R.drawable.camera_50);
	            imageCache.setImageOrLoad(holder.ivOwnerAva, "https://vk.com/images/wall/deleted_avatar_50.png", R.drawable.camera_50);
	            holder.tvOwnerName.setVisibility(View.GONE);
	            holder.tvCommentBody.setText(Html.fromHtml(
	                    "<i>Комментарий удалён пользователем или руководителем страницы</i>"
	            ));
	            holder.tvCommentBody.setVisibility(View.VISIBLE);
	            holder.viewAttachments.setVisibility(View.GONE);
	            holder.tvAttachments.setVisibility(View.GONE);
	            holder.tvReplyToUserName.setVisibility(View.GONE);
	            return;
	        }

	        // The normal path sets the name visible again, undoing the hide a deleted comment may
	        // have left on this recycled holder.
	        imageCache.setImageOrLoad(holder.ivOwnerAva, VkUtils.getPhotoUrl(comment.from_id), R.drawable.camera_50);
	        holder.tvOwnerName.setText(VkUtils.getNameById(comment.from_id));
	        holder.tvOwnerName.setVisibility(View.VISIBLE);

	        //body text
	        if (comment.hasText()) {
	            holder.tvCommentBody.setText(comment.bodyShort);
	            holder.tvCommentBody.setVisibility(View.VISIBLE);
	        } else{
	        	holder.tvCommentBody.setVisibility(View.GONE);
	        }

	        //reply to
	        if (!comment.reply_to_user_id.isEmpty()) {
	            holder.tvReplyToUserName.setText(App.getContext().getString(R.string.label_comment_reply_to, VkUtils.getNameById(comment.reply_to_user_id)));
	            holder.tvReplyToUserName.setVisibility(View.VISIBLE);
	        } else
	            holder.tvReplyToUserName.setVisibility(View.GONE);

	        //attachment; sticker & grafiti shows in comment thread
	        if (comment.hasAttachments()) {
	            holder.tvAttachments.setVisibility(View.VISIBLE);
	            // Attachments are first summarised as italic text.
	            String attachmentsBody = VKParse.contentOfAttachments(comment.attachment);
	            holder.tvAttachments.setText(Html.fromHtml("<i>"
	                    + attachmentsBody
	                    + "</i>"));

	            if (!comment.hasText()) {
	                holder.tvCommentBody.setVisibility(View.GONE);
	            }

	            // Stickers and graffiti are drawn as views instead of the text summary; for a
	            // comment with only a sticker, both body and summary end up hidden.
	            if (comment.attachment.sticker != null || comment.attachment.graffiti!= null) {
	                holder.viewAttachments.setVisibility(View.VISIBLE);
	                holder.tvAttachments.setVisibility(View.GONE);
	                //Fetch sticker
	                mFetchPost.fetchView(comment.attachment, holder.viewAttachments);

	            } else holder.viewAttachments.setVisibility(View.GONE);

	        } else {
	            holder.tvAttachments.setVisibility(View.GONE);
	            holder.viewAttachments.setVisibility(View.GONE);
	        }
	        	
	    }
	    
	    /**
	     * Holds the views of one news row and routes its clicks; it is an inner class so its
	     * handlers can read list and call like.
	     */
	    private class ViewNews extends RecyclerView.ViewHolder {
	        private final TextView tvOwnerName;
	        private final TextView tvNewsTime;
	        private final TextView tvNewsPostSource;
	        private final CircleImageView ivOwnerAva;
	        private final EmojiTextView tvPostBody;
	        private final TextView tvSignerName;
	        private final TextView tvCommentsCount;
	        private final ImageView imgBtnLike;
	        private final TextView tvLikesCount;
	        private final View layerComments;
	        private final View layoutSignerName;
	        private final View layerLikes;
	        final LinearLayout layerAttachments;
	        final TextView tvViewsCount;
	        final View layerViewsCount;

	        public ViewNews(View view) {
	            super(view);

	            tvOwnerName = (TextView) UIUtils.getView(view, R.id.tvOwnerName);
	            tvNewsTime = (TextView) UIUtils.getView(view, R.id.tvNewsTime);
	            tvNewsPostSource = (TextView) UIUtils.getView(view, R.id.tvNewsPostSource);

	            ivOwnerAva = (CircleImageView) UIUtils.getView(view, R.id.ivOwnerAva);

	            tvPostBody = (EmojiTextView) UIUtils.getView(view, R.id.tvPostBody);

	            tvSignerName = (TextView) UIUtils.getView(view , R.id.tvSignerName);
	            tvCommentsCount =(TextView) UIUtils.getView(view, R.id.tvCommentsCount);
	            imgBtnLike =(ImageView)  UIUtils.getView(view, R.id.imgBtnLike);
	            tvLikesCount = (TextView) UIUtils.getView(view, R.id.tvLikesCount);
	            layoutSignerName =  UIUtils.getView(view, R.id.layoutSignerName);
	            layerAttachments = (LinearLayout)UIUtils.getView(view, R.id.layerAttachments);
	            
	            layerComments = UIUtils.getView(view, R.id.layerComments);
	            
	            layerLikes =  UIUtils.getView(view, R.id.layerLikes);
	            tvViewsCount = (TextView) UIUtils.getView(view, R.id.tvViewsCount);
	            layerViewsCount =  UIUtils.getView(view, R.id.layerViewsCount);

	            // The listener fields below are set by field initializers, which Java runs after
	            // super(view) and before this body, so they are not null here.
	            view.setOnClickListener(onItemClickListener);
	            layerComments.setOnClickListener(onItemClickListener);
	            layerLikes.setOnClickListener(onItemClickListener);
	            
            	// The avatar uses the adapter-wide clickListener, which works from the view tag
            	// rather than the position.
            	ivOwnerAva.setOnClickListener(clickListener);
	        }

	       /**
	        * One handler serves the root view, the comments layer and the likes layer and branches
	        * on the clicked view's id.
	        */
	       private View.OnClickListener onItemClickListener = (view) -> {
	        	  
	        	   int position = getAdapterPosition();
	               // NO_POSITION comes back while the row is being removed or the data changed,
	               // and there is no item to act on then.
	               if (position == RecyclerView.NO_POSITION)
	                   return;

	               // The header count is subtracted from the adapter position to get the list
	               // index.
	               NewsComments wallPost = (NewsComments) list.get(position - getHeadersCount());

	               int id_res = view.getId();
	               
	               // The root view is matched by R.id.idNewsComment, so a tap on the row opens the
	               // item.
	               if(id_res == R.id.idNewsComment){
	            	   clickToNewsItem(wallPost);
	            	   
	               }else if(id_res == R.id.layerComments){
	            	   // The comments layer opens only these five types; "note" and unknown types
	            	   // do nothing.
	            	   switch(wallPost.type){
		            	   case "post":
		            	   case "topic":
		            	   case "photo":
		            	   case "video":
		            	   case "market":
	            		   		clickToNewsItem(wallPost);
		            	   		break;
		               }
	               }else if(id_res == R.id.layerLikes){
	            	   // The likes layer toggles the like.
	            	   like(wallPost);
	               } 

	        };
	        
	        
	    }
	    
	    /**
	     * Holds the views of one comment row and routes taps on its wrapper and avatar.
	     */
	    private class ViewComment extends RecyclerView.ViewHolder {
	        final CircleImageView ivOwnerAva;
	        final TextView tvOwnerName;
	        final TextView tvCommentTime;
	        final EmojiTextView tvCommentBody;
	        final TextView tvReplyToUserName;
	        final TextView tvAttachments;
	        final LinearLayout viewAttachments;
	        
	        /**
	         * Not read by the handlers below, which use getAdapterPosition instead.
	         */
	        int position;

	        public ViewComment(View view) {
	            super(view);
	           
	            ivOwnerAva = (CircleImageView) UIUtils.getView(view, R.id.ivOwnerAva);
	            tvOwnerName = (TextView) UIUtils.getView(view , R.id.tvOwnerName);
	            tvCommentTime = (TextView) UIUtils.getView(view , R.id.tvCommentTime);
	            tvCommentBody = (EmojiTextView) UIUtils.getView(view , R.id.tvCommentBody);
	            tvReplyToUserName = (TextView) UIUtils.getView(view , R.id.tvReplyToUserName);
	            tvAttachments =(TextView)  UIUtils.getView(view , R.id.tvAttachments);
	           
	            viewAttachments =(LinearLayout)  UIUtils.getView(view, R.id.viewAttachments);

	            view.findViewById(R.id.clickableWrapper).setOnClickListener(onClickListener);
	            
	            ivOwnerAva.setOnClickListener(onClickListener);
	        }

	        private View.OnClickListener onClickListener = (view) -> {
		    	   int id_res = view.getId();
		    	   
		    	   if(id_res == R.id.clickableWrapper){
		    		   int position = getAdapterPosition();
		    		   if (position == RecyclerView.NO_POSITION)
			            return; 
		    		   
		    		   // Sends a "NewsfeedClick" report with an empty label before navigating.
		    		   Analytics.sendReport("NewsfeedClick", "");
		    		   
		    		   // walk back to the news item this comment belongs to
		    		   	while (position >= 0){
		    		          // Walks up from the tapped row to the nearest type-1 row; with a
		    		          // news item at position 2 and the tapped comment at 5, rows 5, 4 and
		    		          // 3 are skipped and row 2 is opened. If none is found before index
		    		          // 0, nothing opens.
		    		          int type = AdapterNewsfeedComments.this.getItemViewType(position);
		    		          if(type == 1){
		    		        	  NewsComments wallPost = (NewsComments) list.get(position - getHeadersCount());
		    		        	  clickToNewsItem(wallPost);
		    		        	 break; 
		    		          }
		    		          position--;
		    		   }
		    	   }else if(id_res == R.id.ivOwnerAva){
		    		   int position = getAdapterPosition();
			            if (position == RecyclerView.NO_POSITION)
			                return;
		    		    // This index also subtracts the header offset, like the news item click
		    		    // handler.
		    		    VKComment comment = (VKComment) list.get(position - getHeadersCount());
		    		    // Opens the profile of the comment's author, from_id.
		    		    ActivityWallView.startProfileActivity(view.getContext(), comment.from_id);
		    	   }
		    	   
		       };
	    }
	  

	 
	    /**
	     * Adapter-wide avatar listener for news rows; the item comes from the tag set in
	     * bindNewsView, and the profile opened is the item's ownerId.
	     */
	    View.OnClickListener clickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {


	            int id_res = v.getId();
	            if(id_res == R.id.ivOwnerAva){
	            	 NewsComments item = (NewsComments) v.getTag(R.id.item_id);
	            	 ActivityWallView.startProfileActivity(v.getContext(), item.ownerId);
	            }

	        }
	    };
	 

	    @Override
	    public int getItemCount() {
	        // Headers come first, so the count is the data size plus their number.
	        return list.size() + getHeadersCount();
	    }


	    /**
	     * Releases the image cache and removes every recorded native ad from list, redrawing only
	     * when some were present.
	     */
	    public void onDestroy() {
	       imageCache.destroy();
	    	
	       if(!nativeAdsList.isEmpty()) {
	    	   for(Object item: nativeAdsList)
	    		   list.remove(item);
	    	   
	    	   notifyDataSetChanged();
	    	   nativeAdsList.clear();
	       }
	    }
	    
	    
	    @Override
	    public void onViewRecycled(RecyclerView.ViewHolder holder) {
	        super.onViewRecycled(holder);
	        // Called for every recycled holder, not only ad rows, so AdHelper decides whether the
	        // holder held an ad.
	        AdHelper.unregisterNativeViewForInteraction(holder);
	    }
	    
	    
	    @Override
	    public int getItemViewType(int position) {
	        // Headers and any object that matches no known class both report type 0.
	        if (isHeader(position)) return 0;

	        int pos = position - getHeadersCount();
	        Object itemObj = list.get(pos);
	        // The class of the list object decides the row: VKComment is a comment, NewsComments a
	        // news item, String a spacer, and AdHelper recognises native ads.
	        if (itemObj instanceof VKComment)
	            return ITEM_TYPE_COMMENT;
	        else if(itemObj instanceof NewsComments)
	        	return 1;
	        else if(itemObj instanceof String)
				return ITEM_TYPE_DELIMETER;
	        else if(AdHelper.isNativeAd(itemObj))
				return ITEM_TYPE_AD;
	        else
	            return 0;
	    }
	    
	    
    /**
     * Opens the screen for an item's type; types without a case, such as "note", do nothing.
     */
    private void clickToNewsItem(NewsComments item){
    	switch (item.type){
	    	 case "post":
	             ActivitySingleWallPost.loadPostAndStartNewInstance(item.ownerId, item.postId, ctx);
	             break;
	
	         case "photo":
	             // Photos and videos open from the first element of their attachment list, so that
	             // list must hold at least one entry.
	             Attachment.Photo photo = item.attachment.images.get(0);
	             ActivitySingleImage.showPhotoComments(ctx, photo);
	             break;
	
	         case "topic":
	             FragmentDiscussionTopicComments.loadTopicAndStartActivity(ctx, item.ownerId, item.postId);
	             break;
	            
	         case "video":
	        	 Attachment.Video video = item.attachment.videos.get(0);
	        	 FragmentVideoComments.startActivity(ctx, video);
	        	 break;
	         
	         case "market":
	        	 Attachment.Product product = item.attachment.product;
	        	 FragmentMarketProductComments.startActivity(ctx, product);
	        	 break;
    	}
    	
    }
    
    /**
     * Optimistic like: the item is flipped and counted at once, then corrected by the callback;
     * for example 10 likes not liked becomes 11 liked before the request.
     */
    private void like(final NewsComments wallPost) {
        // The state before the flip is what VkUtils.like receives, so it tells whether to add or
        // remove the like.
        final boolean _isLiked = wallPost.isLiked;
        wallPost.isLiked = !wallPost.isLiked;
        wallPost.likes += _isLiked ? -1 : 1;

        String _type = "";
        String _ownerId = "";
        String _itemId = "";
        // Each listed type uses ownerId and postId with the type name; topics and unknown types
        // leave all three empty.
        switch (wallPost.type) {
            case "post":
                _type = "post";
                _ownerId = wallPost.ownerId;
                _itemId = wallPost.postId;
                break;
            case "photo":
                _type = "photo";
                _ownerId = wallPost.ownerId;
                _itemId = wallPost.postId;
                break;
            case "video":
                _type = "video";
                _ownerId = wallPost.ownerId;
                _itemId = wallPost.postId;
                break;
            case "note": 
            	 _type = "note";
                 _ownerId = wallPost.ownerId;
                 _itemId = wallPost.postId;
            break;
            case "market": 
           	 	_type = "market";
                _ownerId = wallPost.ownerId;
                _itemId = wallPost.postId;
            break;
        }
        VkUtils.like(ctx, _ownerId, _itemId, _type, _isLiked, new Callback() {
            @Override
            public void onCallback(Object isLiked, int likesCount) {
                // A count above -1 means the server values replace the local ones; otherwise the
                // returned state is kept and the count moves by one toward it, so liked 11
                // reported as not liked goes back to 10.
                if (likesCount > -1) {
                    wallPost.likes = likesCount;
                    wallPost.isLiked = (boolean) isLiked;
                } else {
                    wallPost.isLiked = (boolean) isLiked;
                    wallPost.likes += wallPost.isLiked ? 1 : -1;
                    MyToast.toast(ctx, "Wall like error");
                }

                // Redraws every row, since the position of the item is not tracked here.
                notifyDataSetChanged();
            }
        });
    }
}
