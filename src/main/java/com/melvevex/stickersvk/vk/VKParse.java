/*
 * Converts VK API JSON into the app's entity objects: feed and wall posts, reposts, comments,
 * messages and dialogs, topics, and every supported attachment kind. parseFeedPost, parseComment,
 * parseVKMessage and the wall-reply reader pass a JSON object's "attachments" array to
 * parseResponseAttachments. That method runs one scanner per attachment type over the same array
 * and writes each result onto the shared Attachment. Wall and wall_reply attachments recurse back
 * into the post and attachment parsers. Profile and group arrays are written into the VkUtils
 * cache instead of being returned as objects, and contentOfAttachments turns a parsed Attachment
 * into a short localized label.
 */
package com.melvevex.stickersvk.vk;

import android.util.Log;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.entities.Avatar;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.entities.PostSource;
import com.melvevex.stickersvk.utils.NetUtilsApp;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.Attachment.Audio;
import com.melvevex.stickersvk.vk.entities.Attachment.Doc;
import com.melvevex.stickersvk.vk.entities.Attachment.Geo;
import com.melvevex.stickersvk.vk.entities.Attachment.Gif;
import com.melvevex.stickersvk.vk.entities.Attachment.Gift;
import com.melvevex.stickersvk.vk.entities.Attachment.Graffiti;
import com.melvevex.stickersvk.vk.entities.Attachment.Link;
import com.melvevex.stickersvk.vk.entities.Attachment.Narrative;
import com.melvevex.stickersvk.vk.entities.Attachment.Note;
import com.melvevex.stickersvk.vk.entities.Attachment.Photo;
import com.melvevex.stickersvk.vk.entities.Attachment.PhotoAlbum;
import com.melvevex.stickersvk.vk.entities.Attachment.Playlist;
import com.melvevex.stickersvk.vk.entities.Attachment.Podcast;
import com.melvevex.stickersvk.vk.entities.Attachment.Poll;
import com.melvevex.stickersvk.vk.entities.Attachment.PollAnswer;
import com.melvevex.stickersvk.vk.entities.Attachment.Product;
import com.melvevex.stickersvk.vk.entities.Attachment.Sticker;
import com.melvevex.stickersvk.vk.entities.Attachment.Story;
import com.melvevex.stickersvk.vk.entities.Attachment.VKCall;
import com.melvevex.stickersvk.vk.entities.Attachment.Video;
import com.melvevex.stickersvk.vk.entities.Attachment.Voice;
import com.melvevex.stickersvk.vk.entities.Attachment.WallReply;
import com.melvevex.stickersvk.vk.entities.Attachment.WikiPage;
import com.melvevex.stickersvk.vk.entities.VKComment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.melvevex.stickersvk.vk.entities.VKTopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKParse {

	static String photoSizeTag = "photo_604";
	/**
	 * Exact width getVideoImage looks for among a video's preview images; when no image has this
	 * width, the last image in the array is used.
	 */
	static int videoSizePrefer = 320;
	/**
	 * Extensions that make a doc count as an image. parseAttachedGifs keeps only docs with these
	 * extensions and parseAttachedDocs drops them, so such a doc goes to gifs and never to docs.
	 * Matching is case-sensitive, so "JPG" is not in the set.
	 */
	private static final Set<String> DOC_IMAGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
		    "gif", "jpg", "png"
	})));
	
	/**
	 * Maps a string resource id to its text. getAttachType fills it on first lookup and never
	 * clears it, so each label keeps the text it had when first resolved for the life of the
	 * process.
	 */
	private static HashMap<Integer,String> compiledAttachString = new HashMap<Integer, String>(6);

	/**
	 * isFromFeed selects the key names: feed items use source_id and post_id, wall objects use
	 * from_id and id. Feed items whose type is not photo, wall_photo or post return null, so
	 * callers must check. For photo items the images list is filled from "photos" first. If the
	 * item also has "attachments", parseResponseAttachments later replaces attachment.images with
	 * only the photo-type attachments.
	 */
	public static News parseFeedPost(JSONObject post, boolean isFromFeed) throws JSONException{
		String from_id = isFromFeed ? "source_id" : "from_id";
		String post_id = isFromFeed ? "post_id" : "id";

		News news = new News();

		if(isFromFeed){
			String postType = post.optString("type");
			if(postType.equals("photo") || postType.equals("wall_photo")){
				// photo items from the news feed carry their photos in "photos"
				parseFeedPhotos(news, post);
			}else if(postType.equals("post")){

			}else{
				// Unsupported feed types leave before any required key is read, so a missing date
				// or id on them cannot throw.
				return null;
			}
		}

		if(isFromFeed)
			news.isPostFromFeed = true;
		
		// Required key: getString throws JSONException when it is absent. For feed items the same
		// value also becomes the owner below.
		news.from_id = post.getString(from_id);

		if (isFromFeed)
			news.ownerId = news.from_id;
		else
			news.ownerId = post.optString("owner_id");

		// Negative ids denote communities. This line only clears isGroup for ids without a leading
		// minus and never sets it to true. A wall object with no owner_id gets "" from optString,
		// so isGroup is cleared.
		if (!news.ownerId.startsWith("-"))
			news.isGroup = false;

		news.date_ts = post.getLong("date");

		news.postId = post.getString(post_id);

		news.setBody(post.optString("text"));

		// optInt returns 0 for a missing key, so each flag defaults to false when the API omits
		// it.
		news.isPinned = post.optInt("is_pinned",0) == 1;
		news.signerId = post.optString("signer_id", "");
		news.can_delete = post.optInt("can_delete") == 1;
		news.can_edit = post.optInt("can_edit") == 1;
		news.final_post = post.optInt("final_post") == 1;
		news.friends_only = post.optInt("friends_only") == 1;

		if (post.has("views"))
			news.views = post.getJSONObject("views").optInt("count");

		// The results are written into news.attachment, so a new News must already carry its
		// Attachment object for this call to work.
		if (post.has("attachments"))
			parseResponseAttachments(news.attachment, post);

		// parsePostSource returns null for source types it does not recognise, leaving mPostSource
		// null.
		if(post.has("post_source"))
			news.mPostSource = parsePostSource(post);

		// optInt on the sub-object gives 0 for a missing count or user_likes, unlike
		// parseRepostItem, which uses getInt and throws.
		if (post.has("likes")) {
			news.likes = post.getJSONObject("likes").optInt("count");
			news.isLiked = post.getJSONObject("likes").optInt("user_likes") == 1;
		}

		if (post.has("reposts")) {
			news.countReposts = post.getJSONObject("reposts").optInt("count");
			news.isReposted = post.getJSONObject("reposts").optInt("user_reposted") == 1;
		}

		if (post.has("comments")) {
			news.comments = post.getJSONObject("comments").optInt("count");
			news.can_post_comment = post.getJSONObject("comments").optInt("can_post") == 1;
		}

		// Each copy_history entry becomes a lighter News holding owner, author, id, date, text,
		// signer, attachments and source. Likes, reposts, comments, views and flags are not read
		// for these entries. Array order is kept in news.reposts.
		if (post.has("copy_history")) {
			JSONArray reposts = post.getJSONArray("copy_history");

			news.reposts = new ArrayList<News>(reposts.length());

			for (int i = 0; i < reposts.length(); i++) {
				JSONObject obj = reposts.getJSONObject(i);

				News item = new News();
				item.ownerId = obj.getString("owner_id");
				item.from_id = obj.optString("from_id");

				// optString yields "" for a missing from_id; falling back to owner_id keeps the
				// author non-empty for an entry with an owner.
				if (item.from_id.isEmpty())
					item.from_id = item.ownerId;

				item.postId = obj.getString("id");
				item.date_ts = obj.getLong("date");
				item.setBody(obj.optString("text"));
				item.signerId = obj.optString("signer_id");

				if (!item.ownerId.startsWith("-"))
					item.isGroup = false;

				if (obj.has("attachments"))
					parseResponseAttachments(item.attachment, obj);

				if(obj.has("post_source"))
					item.mPostSource = parsePostSource(obj);

				news.reposts.add(item);
			}
		}

		return news;
	}

	/**
	 * Builds a News from a single repost object, using from_id as both author and owner. Counters
	 * are read with getInt, so a likes, reposts or comments object without its count or user flag
	 * throws JSONException instead of defaulting to 0.
	 */
	public static News parseRepostItem(JSONObject post) throws JSONException{
		News news = new News();

		news.from_id = post.getString("from_id");
		news.ownerId = news.from_id;

		if (!news.from_id.startsWith("-"))
			news.isGroup = false;

		news.date_ts = post.getLong("date");
		news.postId = post.getString("id");
		news.setBody(post.optString("text"));

		if (post.has("attachments"))
			parseResponseAttachments(news.attachment, post);

		if (post.has("likes")) {
			news.likes = post.getJSONObject("likes").getInt("count");
			news.isLiked = post.getJSONObject("likes").getInt("user_likes") == 1;
		}

		if (post.has("reposts")) {
			news.countReposts = post.getJSONObject("reposts").getInt("count");
			news.isReposted = post.getJSONObject("reposts").getInt("user_reposted") == 1;
		}

		if (post.has("comments")) {
			news.comments = post.getJSONObject("comments").getInt("count");
			news.can_post_comment = post.getJSONObject("comments").getInt("can_post") == 1;
		}

		return news;
	}
	
	/**
	 * id and date are always required. A comment marked deleted returns right after them with only
	 * reply_to_user_id added and is_deleted set, so from_id, text, likes and attachments stay
	 * unset on it.
	 */
	public static VKComment parseComment(JSONObject c) throws JSONException {
		VKComment comment = new VKComment();

		boolean isDeleted = c.optBoolean("deleted",false);
		
		comment.id = c.getString("id");
		comment.date_ts = c.getLong("date");
		
		// optString gives "" when the comment is not a reply to anyone.
		comment.reply_to_user_id = c.optString("reply_to_user");
		
		if (isDeleted) {
			comment.is_deleted = true;
			return comment;
		}
		
		comment.from_id = c.getString("from_id");
		comment.can_delete = c.optInt("can_edit") == 1;
		comment.can_edit   = c.optInt("can_edit") == 1;
		// text is required with getString for every comment that is not deleted.
		comment.setBody(c.getString("text"));

		if (c.has("likes")) {
			comment.likes = c.getJSONObject("likes").getInt("count");
			comment.isLiked = c.getJSONObject("likes").getInt("user_likes") == 1;
		}

		if (c.has("attachments"))
			parseResponseAttachments(comment.attachment, c);

		return comment;
	}

	/**
	 * Expects obj to contain a "post_source" object; callers check has first. Returns a PostSource
	 * only for type "widget" or for type "vk" whose data is "profile_photo". For a widget the link
	 * may still be null when "link" is absent, because parseAttachedLinkSingle returns null for
	 * null input. Every other type yields null.
	 */
	public static PostSource parsePostSource(JSONObject obj) throws JSONException {
		JSONObject src = obj.getJSONObject("post_source");
		String type = src.optString("type");
		PostSource postSource = null;

		if(type.equals("widget")){
			postSource = new PostSource();
			postSource.link = VKParse.parseAttachedLinkSingle(src.optJSONObject("link"));
		}else if(type.equals("vk")){
			String data = src.optString("data");
			if(data.equals("profile_photo")){
				postSource = new PostSource();
				postSource.data = data;
			}
		}
		
		return postSource;
	}

	/**
	 * Each scanner walks the whole array on its own, so cost grows with the number of types times
	 * the array length. List fields always receive a new list, empty when nothing matched.
	 * Single-valued fields receive the first match or null, and every field is overwritten. Each
	 * element must be an object with a "type" string, otherwise getJSONObject or getString throws.
	 */
	public static void parseResponseAttachments(Attachment attach, JSONObject json) throws JSONException{
		
		JSONArray attachments = json.getJSONArray("attachments");

		// A one-element array holding a Boolean is treated as no attachments. The method returns
		// before any field is replaced, so the Attachment keeps whatever it held before.
		if (attachments.length() == 1 && attachments.get(0) instanceof Boolean)
			return;

		attach.images = parseAttachedPhotos(attachments);
		attach.audios = parseAttachedAudios(attachments);
		attach.gifs   = parseAttachedGifs(attachments);

		attach.docs     = parseAttachedDocs(attachments);
		// The Attachment itself is passed so each Voice can copy attach.messageParent. That field
		// must be set before this call, as parseVKMessage does, or the voices get null.
		attach.voices   = parseAttachedVoice(attachments, attach);
		attach.graffiti = parseAttachedGraffiti(attachments);

		attach.poll   = parseAttachedPoll(attachments);
		attach.videos    = parseAttachedVideos(attachments);
		attach.link      = parseAttachedLink(attachments);
		attach.albums    = parseAttachedAlbums(attachments);

		attach.notes     = readAttachmentsNotes(attachments);

		attach.wikipage  = parseAttachedWikipage(attachments);

		attach.sticker = parseAttachedSticker(attachments);

		// Geo is read from the enclosing object's "geo" key, not from the attachments array, which
		// is why json is passed instead of attachments.
		attach.geo     = parseAttachedGeo(json);
		attach.gift    = parseAttachedGift(attachments);
		attach.wallreply = readAttachmentsWallReply(attachments);
		attach.wall    = readWallAttachments(attachments);
		attach.product = parseAttachedProduct(attachments);
		// The call parser needs the enclosing object's out and from_id to decide whether the call
		// was outgoing.
		attach.call    = parseVKCall(attachments, json);
		attach.story   = parseAttachedStory(attachments);
		attach.podcast = parseAttachedPodcast(attachments);
		attach.narrative = parseAttachedNarrative(attachments);
		attach.playlist = parseAttachedPlaylist(attachments);
	}

	/**
	 * Collects every "photo" attachment in array order, filling each Photo through setImageInfo.
	 */
	private static ArrayList<Photo> parseAttachedPhotos(JSONArray array) throws JSONException{
		ArrayList<Photo> photos = new ArrayList<Photo>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("photo")){
				JSONObject photo = obj.getJSONObject("photo");
				Photo img = new Photo();
				setImageInfo(img, photo);
				photos.add(img);
			}
		}

		return photos;
	}
	
	/**
	 * Feed photo items hold their photos under photos.items. Each entry is a bare photo object
	 * without the type wrapper used in attachment arrays, so it goes straight to setImageInfo.
	 */
	private static void parseFeedPhotos(News news, JSONObject post) throws JSONException{
		JSONArray array = post.getJSONObject("photos").getJSONArray("items");
		news.attachment.images	= new ArrayList<Photo>(array.length());
		
		for(int i = 0; i < array.length(); i++){
			JSONObject photo = array.getJSONObject(i);
			Photo img = new Photo();
			setImageInfo(img, photo);
			news.attachment.images.add(img);
		}
	}

	/**
	 * id, owner_id and sizes are required. Each size field gets the url of the size whose type
	 * letter is w, z, y, x, m or s respectively, or "" when that letter is absent. srcW and srcH
	 * come from setPhotoMaxSize.
	 */
	public static void setImageInfo(Photo img, JSONObject photo) throws JSONException {
		img.id = photo.getString("id");
		img.owner_id = photo.getString("owner_id");
		img.acc_key = photo.optString("access_key");
		img.text = photo.optString("text");
		
		JSONArray sizes = photo.getJSONArray("sizes");
		setPhotoMaxSize(img, sizes);
		
		img.photo_2560 = getPhotoSize(sizes, "w");
		img.photo_1280 = getPhotoSize(sizes, "z");
		img.photo_807  = getPhotoSize(sizes, "y");
		img.photo_604  = getPhotoSize(sizes, "x");
		img.photo_130  = getPhotoSize(sizes, "m");
		img.photo_75   = getPhotoSize(sizes, "s");
	}

	/**
	 * Tries the letters in the fixed priority w, z, y, x, m, s and takes width and height from the
	 * first letter present. The loop order, not array order, decides. Example: sizes listed as s,
	 * m, x give x's dimensions. A matched entry missing width or height falls back to 320 or 480.
	 * No match at all sets 320 by 480.
	 */
	private static void setPhotoMaxSize(Photo img, JSONArray sizes) throws JSONException {
		String[] type = new String[]{"w", "z", "y", "x", "m", "s"};
		boolean found = false;
		
		for(String t : type){
			for(int j=0; j<sizes.length(); j++){
				JSONObject size = sizes.getJSONObject(j);
				if(size.optString("type").equals(t)){
					img.srcW = size.optInt("width", 320);
					img.srcH = size.optInt("height", 480);
					found = true;
					break;
				}
			}
			// Stops the outer letter loop once a size matched, so a lower-priority letter cannot
			// overwrite it.
			if (found) break;
		}
		
		if(!found){
			img.srcW = 320;
			img.srcH = 480;
		}
	}

	/**
	 * Returns the url of the first entry whose type equals sizeType, or "" when none does. Callers
	 * test isEmpty for the fallback chain.
	 */
	private static String getPhotoSize(JSONArray sizes, String sizeType) throws JSONException {
		for(int j=0; j<sizes.length(); j++){
			JSONObject size = sizes.getJSONObject(j);
			if(size.optString("type").equals(sizeType)){
				return size.optString("url");
			}
		}

		return "";
	}
	
	/**
	 * Collects every "audio" attachment. id, url, artist and title are required and throw when
	 * absent; owner_id and access_key default to "".
	 */
	private static ArrayList<Audio> parseAttachedAudios(JSONArray array) throws JSONException{
		ArrayList<Audio> audios = new ArrayList<Audio>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("audio")){
				JSONObject audio = obj.getJSONObject("audio");
				Audio track = new Audio();

				track.id      = audio.getString("id");
				track.url     = audio.getString("url");
				track.artist  = audio.getString("artist");
				track.song    = audio.getString("title");
				track.owner_id= audio.optString("owner_id");
				track.acc_key = audio.optString("access_key");
				audios.add(track);
			}
		}

		return audios;
	}

	/**
	 * Despite the name, this keeps every doc whose ext is gif, jpg or png. The preview url comes
	 * from getMidDocPreview's m, s, o order and is null when the preview has none of those sizes.
	 * size is required and is also stored as a readable string through Utils.
	 */
	private static ArrayList<Gif> parseAttachedGifs(JSONArray array) throws JSONException{
		ArrayList<Gif> gifs = new ArrayList<Gif>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("doc")){
				JSONObject doc = obj.getJSONObject("doc");
				String parsedType = doc.getString("ext");
				
				if (DOC_IMAGES.contains(parsedType)) {
					Gif gif = new Gif();
					gif.id  = doc.getString("id");
					gif.url = doc.getString("url");
					gif.title = doc.getString("title");
					gif.ext = doc.getString("ext");
					gif.acc_key = doc.optString("access_key");
					JSONObject c = doc.optJSONObject("preview");

					if(c != null){
						// A preview object must contain photo.sizes, otherwise this throws. The
						// video source is optional and stays unset without it.
						gif.preview_url = getMidDocPreview(c.getJSONObject("photo").getJSONArray("sizes"));
						
						if (c.has("video")) {
							JSONObject video = c.getJSONObject("video");
							gif.videoSrc = video.optString("src");
						}
					} else {
						gif.preview_url = "";
					}

					gif.owner_id = doc.optString("owner_id");
					gif.sizeBytes = doc.getLong("size");
					gif.size = Utils.convertBytesToReadableSize(gif.sizeBytes);

					gifs.add(gif);
				}
			}
		}

		return gifs;
	}

	/**
	 * Returns only the first graffiti attachment. The title is built from the id, preview_url
	 * reuses the image url, and size is a fixed label rather than a measured one.
	 */
	private static Graffiti parseAttachedGraffiti(JSONArray array) throws JSONException{
		Graffiti graffiti;

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("graffiti")){
				JSONObject obj2 = obj.getJSONObject("graffiti");

				graffiti = new Graffiti();
				graffiti.id       = obj2.getString("id");
				graffiti.title    = "GRAF_"+graffiti.id;
				graffiti.owner_id = obj2.optString("owner_id");
				graffiti.url      = obj2.getString("url");
				graffiti.size     = "10 Kb";
				graffiti.acc_key  = obj2.optString("access_key");
				graffiti.preview_url = graffiti.url;

				return graffiti;
			}
		}

		return null;
	}

	/**
	 * Docs whose preview holds a "graffiti" entry are skipped entirely, and docs with an image
	 * extension are left to parseAttachedGifs. getDocFromJsonObject requires access_key and
	 * owner_id, so a doc without them throws here even though parseAttachedGifs tolerates a
	 * missing access_key.
	 */
	private static ArrayList<Doc> parseAttachedDocs(JSONArray array) throws JSONException{
		ArrayList<Doc> docs = new ArrayList<Doc>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("doc")){
				JSONObject doc = obj.getJSONObject("doc");

				if(doc.has("preview")){
					JSONObject subDoc = doc.getJSONObject("preview");
					if(subDoc.has("graffiti"))
						continue;
				}

				Doc d = getDocFromJsonObject(doc);

				if(!DOC_IMAGES.contains(d.ext))
					docs.add(d);
			}
		}

		return docs;
	}

	/**
	 * url holds the ogg link and link_mp3 the mp3 link. A transcript of 1 to 64 characters starts
	 * expanded; for example 40 characters expands, while "" or 65 characters does not.
	 */
	private static ArrayList<Voice> parseAttachedVoice(JSONArray array, Attachment attachment) throws JSONException{
		ArrayList<Voice> voices = new ArrayList<Voice>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("audio_message")){
				JSONObject doc = obj.getJSONObject("audio_message");
				Voice v = new Voice();

				v.id       = doc.getString("id");
				v.owner_id = doc.optString("owner_id");
				v.acc_key  = doc.optString("access_key");
				v.url      = doc.optString("link_ogg");
				v.link_mp3 = doc.optString("link_mp3");
				v.durationSec = doc.optInt("duration");
				v.transcript = doc.optString("transcript", "");
				if (v.transcript.length() > 0 &&  v.transcript.length() <= 64)
					v.isTranscriptExpanded = true;
				voices.add(v);

				// Set after the add; the list holds the same object, so the stored Voice still
				// sees this parent.
				v.messageParent = attachment.messageParent;
			}
		}

		return voices;
	}

	/**
	 * url, id, title, ext, owner_id, size and access_key are all required, so any missing key
	 * throws JSONException. size is kept only as a readable string.
	 */
	private static Doc getDocFromJsonObject(JSONObject doc) throws JSONException {
		Doc d = new Doc();

		d.url = doc.getString("url");
		d.id = doc.getString("id");

		d.title = doc.getString("title");
		d.ext = doc.getString("ext");
		d.owner_id = doc.getString("owner_id");

		long size = doc.getLong("size");
		
		d.acc_key = doc.getString("access_key");
		d.size = Utils.convertBytesToReadableSize(size);
		return d;
	}

	/**
	 * check json object contain note's
	 * @param array
	 * @return notes
	 * @throws JSONException 
	 */
	private static ArrayList<Note> readAttachmentsNotes(JSONArray array) throws JSONException {
		// Collects every "note" attachment in array order through parseNote.
		ArrayList<Note> notes = new ArrayList<Note>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("note")){
				JSONObject doc = obj.getJSONObject("note");
				Note note = parseNote(doc);
				notes.add(note);
			}
		}

		return notes;
	}

	/**
	 * id, owner_id, title and view_url are all required.
	 */
	private static Note parseNote(JSONObject obj) throws JSONException {
		Note n = new Note();

		n.id = obj.getString("id");
		n.owner_id = obj.getString("owner_id");
		n.title = obj.getString("title");
		n.view_url = obj.getString("view_url");
		return n;
	}
	
	/**
	 * Returns only the first "page" attachment; id, view_url and title are required.
	 */
	private static WikiPage parseAttachedWikipage(JSONArray array) throws JSONException{
		WikiPage page;

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("page")){
				page = new WikiPage();
				JSONObject p = obj.getJSONObject("page");
				page.id   = p.getString("id");
				page.view_url = p.getString("view_url");
				page.title = p.getString("title");
				return page;
			}
		}

		return null;
	}
	
	/**
	 * Returns the first "market" attachment parsed by parseProductItem, or null when none exists.
	 */
	private static Product parseAttachedProduct(JSONArray array) throws JSONException{

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("market")) {
				JSONObject product = obj.getJSONObject("market");
				return parseProductItem(product);
			}
		}

		return null;
	}
	
	/**
	 * Returns the first "call" attachment. out is set only when the enclosing object has out equal
	 * to 1 and its numeric from_id equals initiator_id. Example: out 1, from_id 42, initiator 42
	 * gives an outgoing call; initiator 7 leaves out false. A missing initiator_id reads as 0.
	 */
	private static VKCall parseVKCall(JSONArray array, JSONObject wallPost) throws JSONException{

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("call")) {
				JSONObject call = obj.getJSONObject("call");
				VKCall vkCall = new VKCall();
				vkCall.initiator_id = call.optInt("initiator_id");
				vkCall.video = call.optBoolean("video", false);

				if (wallPost.optInt("out") == 1 && wallPost.optInt("from_id") == vkCall.initiator_id)
					vkCall.out = true;

				return vkCall;
			}
		}

		return null;
	}
	
	/**
	 * An expired story returns with only id, owner_id and expires_at. A video story uses the last
	 * entry of video.image as its thumbnail plus the duration; a photo story uses the last size's
	 * url. A story of any other type does not return, so the loop goes on to later story
	 * attachments and may end with null.
	 */
	public static Story parseAttachedStory(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("story")) {
				JSONObject o = obj.getJSONObject("story");
				Story story = new Story();
				story.id = o.getString("id");
				story.owner_id = o.getString("owner_id");
				story.expires_at = o.getInt("expires_at");
				if (o.optBoolean("is_expired",false)) {
					story.is_expired = true;
					return story;
				}
				String type = o.optString("type");
				
				if (type.equals("video")) {
					JSONObject video = o.getJSONObject("video");
					JSONArray images = video.getJSONArray("image");
					story.thumb_url = images.getJSONObject(images.length()-1).getString("url");
					story.duration_sec = video.getInt("duration");
					return story;
				} else if (type.equals("photo")) {
					JSONArray sizes = o.getJSONObject("photo").getJSONArray("sizes");
					story.thumb_url = sizes.getJSONObject(sizes.length()-1).getString("url");
					return story;
				}
			}
		}
		
		return null;
	}

	/**
	 * id, owner_id, title, description, price.text and thumb_photo are required. url is built by
	 * inserting owner_id twice and id once into the market template. For example, owner -5 and id
	 * 7 give the market-5 and product-5_7 parts.
	 */
	public static Product parseProductItem(JSONObject obj) throws JSONException {
		Product prod = new Product();

		prod.id          = obj.getString("id");
		prod.owner_id    = obj.getString("owner_id");
		prod.title       = obj.getString("title");
		prod.description = obj.getString("description");
		prod.price       = obj.getJSONObject("price").getString("text");
		prod.url         = String.format("https://vk.com/market%s?w=product%s_%s", prod.owner_id, prod.owner_id, prod.id);
		prod.image_src   = obj.getString("thumb_photo");
		return prod;
	}
	
	/**
	 * Returns the first element that is a link or a mini_app. A link cover is filled by
	 * setImageInfo, and when its x-size url is empty the cover falls back to getMidPreview with
	 * "m" preferred, reading "src", width and height. A photo lacking id, owner_id or sizes throws
	 * out of this method, since only the mini_app branch catches errors.
	 */
	public static Link parseAttachedLink(JSONArray array) throws JSONException{
		Link link;

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("link")){
				link = new Link();
				JSONObject l = obj.getJSONObject("link");
				link.url         = l.getString("url");
				link.title       = l.getString("title");
				link.description = l.getString("description");
				link.image_src   = l.optString("image_src");

				if (l.has("photo")) {
					JSONObject photo = l.getJSONObject("photo");
					
					Photo cover = new Photo();
					setImageInfo(cover, photo);
					
					if (cover.photo_604.isEmpty() && photo.has("sizes")) {
						JSONArray sizes = photo.getJSONArray("sizes");
						JSONObject preview = getMidPreview(sizes, "m");
						if (preview != null) {
							cover.photo_604 = preview.optString("src");
							cover.srcW = preview.optInt("width", 640);
							cover.srcH = preview.optInt("height", 480);
						}
					}
					link.cover = cover;
				}
				return link;
				
			} else if (obj.getString("type").equals("mini_app")) {
				try{
					link = new Link();
					JSONObject l = obj.getJSONObject("mini_app");
					
					// The url is built from the numeric app id nested under "app".
					link.url = "https://vk.com/app"+(l.getJSONObject("app").getInt("id"));
					link.title = l.getString("title");
					link.description = l.getString("description");
					// Takes the first entry of "images"; an empty array throws and lands in the
					// catch below.
					link.image_src = l.getJSONArray("images").getJSONObject(0).getString("url");
					return link;
				}catch(Exception e){
					// A mini_app that fails to parse is reported with the whole array, and the
					// loop continues to later elements instead of returning.
					MyLog.reportLog(array.toString(), e);
				}
			}
		}

		return null;
	}
	
	/**
	 * Parses one link object, returning null for null input. url, title and description are
	 * required. Any failure while building the cover is reported to ACRA with the link JSON
	 * attached, and the link is still returned without a cover.
	 */
	public static Link parseAttachedLinkSingle(JSONObject l) throws JSONException {
		
		if (l == null)
			return null;
			
		Link link = new Link();
		
		link.url         = l.getString("url");
		link.title       = l.getString("title");
		link.description = l.getString("description");
		link.image_src   = l.optString("image_src");

		if (l.has("photo")) {
			try {
				JSONObject photo = l.getJSONObject("photo");
				
				Photo cover = new Photo();
				setImageInfo(cover, photo);
				
				if (cover.photo_604.isEmpty() && photo.has("sizes")) {
					JSONArray sizes = photo.getJSONArray("sizes");
					JSONObject preview = getMidPreview(sizes, "m");
					if (preview != null) {
						cover.photo_604 = preview.optString("src");
						cover.srcW = preview.optInt("width", 640);
						cover.srcH = preview.optInt("height", 480);
					}
				}
				link.cover = cover;
			} catch (Exception e) {
				ACRA.getErrorReporter().putCustomData("json", l.toString());
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		return link;
	}

	/**
	 * check json object contain photo album(s)
	 * @param array attachments array
	 * @return photo albums
	 * @throws JSONException 
	 */
	public static ArrayList<PhotoAlbum> parseAttachedAlbums(JSONArray array) throws JSONException {
		// Collects every "album" attachment. The thumbnail is chosen by getAlbumThumb from
		// thumb.sizes, and id, owner_id, thumb, size and title are all required.
		ArrayList<PhotoAlbum> albums = new ArrayList<PhotoAlbum>(1);

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("album")){
				PhotoAlbum pa = new PhotoAlbum();
				JSONObject mainAlbum = obj.getJSONObject("album");

				pa.id = mainAlbum.getString("id");
				pa.owner_id = mainAlbum.getString("owner_id");

				pa.thumb = getAlbumThumb(mainAlbum.getJSONObject("thumb"));
				pa.size = mainAlbum.getInt("size");

				pa.setTitle(mainAlbum.getString("title"));

				albums.add(pa);
			}
		}

		return albums;
	}

	/**
	 * Returns only the first "poll" attachment. question, id, owner_id and answers are required.
	 * Vote count, flags and end_date default to 0 or false when absent.
	 */
	private static Poll parseAttachedPoll(JSONArray array) throws JSONException{
		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("poll")){
				Poll poll = new Poll();
				JSONObject q = obj.getJSONObject("poll");

				poll.setQuestion(q.getString("question"));
				poll.id       = q.getString("id");
				poll.ownerId  = q.getString("owner_id");
				poll.totalVotes = q.optInt("votes");

				poll.canVote = q.optBoolean("can_vote");

				poll.isMultiple = q.optBoolean("multiple");
				poll.endDate = q.optInt("end_date");

				// A poll without answer_ids gets an empty array, so answer_ids becomes a
				// zero-length Integer array rather than null.
				JSONArray options = q.optJSONArray("answer_ids");
				if (options == null)
					options = new JSONArray();

				poll.answer_ids = new Integer[options.length()];

				for (int id=0; id<options.length(); id++){
					poll.answer_ids[id] = options.getInt(id);
				}

				poll.isAnonimous = q.optBoolean("anonymous");
				poll.disable_unvote = q.optBoolean("disable_unvote");

				JSONArray a = q.getJSONArray("answers");
				poll.answers = new ArrayList<PollAnswer>(a.length());

				// Each answer requires id and text; votes defaults to 0.
				for(int j = 0; j < a.length(); j++){
					JSONObject ans = a.getJSONObject(j);

					PollAnswer answer = new PollAnswer();
					answer.id    = ans.getInt("id");
					answer.text  = ans.getString("text");
					answer.votes = ans.optInt("votes");
					poll.answers.add(answer);
				}

				return poll;
			}
		}

		return null;
	}

	/**
	 * Collects every "video" attachment in array order through parseVideoObject.
	 */
	public static ArrayList<Video> parseAttachedVideos(JSONArray array) throws JSONException{
		ArrayList<Video> videos = new ArrayList<Video>();

		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("video")){
				videos.add(parseVideoObject(obj.getJSONObject("video")));
			}
		}

		return videos;
	}
	
	/**
	 * id, owner_id and title are required. The preview is chosen by getVideoImage with the
	 * preferred width, and duration and access_key default to 0 and "".
	 */
	public static Video parseVideoObject (JSONObject json) throws JSONException {
		Video video  = new Video();

		video.id		= json.getString("id");
		video.owner_id	= json.getString("owner_id");
		video.title		= json.getString("title");
		video.photo_url	= getVideoImage(json, videoSizePrefer);
		video.setDuration(json.optInt("duration"));
		video.acc_key	= json.optString("access_key");
		
		return video;
	}

	/**
	 * Tries size x, then m, then s, returning "" when none of the three exists.
	 */
	private static String getAlbumThumb(JSONObject photo) throws JSONException {
		JSONArray sizes = photo.getJSONArray("sizes");
		String url = getPhotoSize(sizes, "x");
		if (url.isEmpty())
			url = getPhotoSize(sizes, "m");
		if (url.isEmpty())
			url = getPhotoSize(sizes, "s");
		return url;
	}
	
	/**
	 * Starts from the last image and replaces it with the first one whose width equals targetWidth
	 * exactly. Example: widths 130, 320, 800 with target 320 give the 320 url; widths 130, 800
	 * give the 800 url. A missing or empty array gives "".
	 */
	private static String getVideoImage(JSONObject json, int targetWidth) throws JSONException {
		JSONArray image = json.optJSONArray("image");
		
		if (image == null || image.length() == 0)
			return "";
		
		String url = image.getJSONObject(image.length()-1).optString("url"); // last image by default

		for(int i = 0; i < image.length(); i++) {
			JSONObject img = image.getJSONObject(i);
			if (img.optInt("width") == targetWidth) {
				url = img.optString("url");
				break;
			}
		}
		return url;
	}
	
	/**
	 * Returns only the first sticker. Each image goes to the first bucket among 512, 352, 256, 128
	 * and 64 that matches its width or height, so a 512 by 256 image lands in photo_512. A later
	 * image in the same bucket overwrites an earlier one, and other sizes are ignored.
	 */
	public static Sticker parseAttachedSticker(JSONArray array) throws JSONException{
		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if(obj.getString("type").equals("sticker")){
				Sticker sticker = new Sticker();
				JSONObject s = obj.getJSONObject("sticker");
				sticker.id  = s.getString("sticker_id");
				sticker.product_id = s.getInt("product_id");

				JSONArray images = s.getJSONArray("images");

				for(int a = 0; a<images.length(); a++){
					JSONObject item = images.getJSONObject(a);
					String url = item.getString("url");
					int width = item.getInt("width");
					int height = item.getInt("height");
					
					if (width == 512 || height == 512) {
						sticker.photo_512 = url;
					} else if (width == 352 || height == 352) {
						sticker.photo_352 = url;
					} else if (width == 256 || height == 256) {
						sticker.photo_256 = url;
					} else if (width == 128 || height == 128) {
						sticker.photo_128 = url;
					} else if (width == 64 || height == 64) {
						sticker.photo_64 = url;
					}
				}

				return sticker;
			}
		}

		return null;
	}
	
	/**
	 * Only geo of type "point" is parsed; a geo object without "type" throws before the try. place
	 * is optional. Missing coordinates are caught and turn the result into null, while missing
	 * latitude or longitude default to 0.
	 */
	private static Geo parseAttachedGeo(JSONObject json) throws JSONException {
		if(!json.has("geo"))
			return null;
		
		JSONObject obj = json.getJSONObject("geo");
		
		if(!obj.getString("type").equals("point"))
			return null;
		
		Geo geo = null;
		
		try{
			geo = new Geo();
			JSONObject place = obj.optJSONObject("place");
			
			if(place != null){
				geo.title = place.optString("title");
				geo.country = place.optString("country");
				geo.city = place.optString("city");
			}
			
			JSONObject coords = obj.getJSONObject("coordinates");
			Double lat = coords.optDouble("latitude", 0);
			Double lng = coords.optDouble("longitude", 0);
			geo.latitude = lat;
			geo.longitude = lng;
			
		}catch(Exception e){
			e.printStackTrace();
			geo = null;
		}
		
		return geo;
	}
	
	/**
	 * obj is reset to null after every non-gift element, so it is non-null after the loop only
	 * when a gift was found. The thumbnails are mapped from 256, 96 and 48 onto the photo_200,
	 * photo_100 and photo_50 fields of gift.image.
	 */
	public static Gift parseAttachedGift(JSONArray array) throws JSONException{
		Gift gift;
		JSONObject obj = null;
		
		for(int i = 0; i < array.length(); i++){
			obj = array.getJSONObject(i);

			if(obj.getString("type").equals("gift")){
				break;
			}
			obj = null;
		}
		
		if(obj == null)
			return null;
		
		try{
			gift = new Gift();
			JSONObject g = obj.getJSONObject("gift");
			gift.image.photo_200 = g.optString("thumb_256");
			gift.image.photo_100 = g.optString("thumb_96");
			gift.image.photo_50	 = g.optString("thumb_48");
			gift.id			 = g.optString("id");
			gift.build_id    = g.optString("build_id");
			return gift;
		}catch(JSONException e){
			MyLog.log(e);
			gift = null;
		}

		return gift;
	}

	/**
	 * Returns the first podcast that parses. artist and title default to fixed placeholders. The
	 * cover uses size "b" when present, otherwise the first size. A failing podcast is reported
	 * with the whole array and the loop tries later elements.
	 */
	public static Podcast parseAttachedPodcast(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("podcast")) {
				try {
					Podcast podcast = new Podcast();
					JSONObject o = obj.getJSONObject("podcast");
					podcast.id = o.getString("id");
					podcast.owner_id = o.getString("owner_id");
					
					podcast.artist = o.optString("artist", "Artist");
					podcast.title = o.optString("title", "Title");
					podcast.duration = o.optInt("duration");
					if (o.has("podcast_info") && o.getJSONObject("podcast_info").has("cover")) {
						JSONArray sizes = o.getJSONObject("podcast_info").getJSONObject("cover").getJSONArray("sizes");
						String url = getPhotoSize(sizes, "b");
						if (url.isEmpty())
							url = sizes.getJSONObject(0).getString("url");
						podcast.cover_url = url;
					}
					return podcast;
				}catch(Exception e) {
					MyLog.reportLog(array.toString(), e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * id is read from the "id" key of the inner object. A missing photo or
	 * main_artists entry is only logged, and the playlist is still returned.
	 */
	public static Playlist parseAttachedPlaylist(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("audio_playlist")) {
				Playlist playlist = new Playlist();
				JSONObject o = obj.getJSONObject("audio_playlist");
				playlist.id = o.getString("id");
				playlist.owner_id = o.getString("owner_id");
				// access_key and count are required here, outside both try blocks, so their
				// absence throws out of the method.
				playlist.acc_key = o.getString("access_key");

				playlist.title = o.optString("title", "Title");
				playlist.description = o.optString("description", "");
				playlist.songsCount = o.getInt("count");
				try{
					playlist.cover = o.getJSONObject("photo").optString("photo_600");
				}catch(JSONException ignored){
					ignored.printStackTrace();
				}

				try{
					// Takes the name of the first main artist only; an empty or missing array
					// leaves artist unset.
					JSONArray main_artists = o.optJSONArray("main_artists");
					if(main_artists != null && main_artists.length() > 0)
						playlist.artist = main_artists.getJSONObject(0).getString("name");
					playlist.cover = o.getJSONObject("photo").optString("photo_600");
				}catch(JSONException ignored){
					ignored.printStackTrace();
				}
				return playlist;
			}
		}

		return null;
	}

	/**
	 * Returns the first narrative that parses; title defaults to "". The cover is the first entry
	 * of cover.cropped_sizes. A failure is reported with the whole array and later elements are
	 * still tried.
	 */
	public static Narrative parseAttachedNarrative(JSONArray array) throws JSONException {
		for(int i = 0; i < array.length(); i++){
			JSONObject obj = array.getJSONObject(i);

			if (obj.getString("type").equals("narrative")) {
				try{
					Narrative nar = new Narrative();
					JSONObject o = obj.getJSONObject("narrative");
					nar.title = o.optString("title");
					nar.id = o.getString("id");
					nar.owner_id = o.getString("owner_id");
					if(o.has("cover") && o.getJSONObject("cover").has("cropped_sizes")){
						JSONArray sizes = o.getJSONObject("cover").getJSONArray("cropped_sizes");
						nar.cover_url = sizes.getJSONObject(0).getString("url");
					}
					return nar;
				}catch(Exception e) {
					MyLog.reportLog(array.toString(), e);
				}
			}
		}

		return null;
	}
	
	/**
	 * Read users and groups from array into the VkUtils cache
	 * @param users JSONArray with users (feed)
	 * @throws JSONException parsing error
	 */
	public static String[] readUsers(JSONArray users, boolean asArray) throws JSONException {
		String[] profiles = null;
		
		if (asArray)
			profiles = new String[users.length()];
		
		for(int i=0; i<users.length(); i++){
			JSONObject user = users.getJSONObject(i);
			
			String type = user.optString("type");
			if(type.equals("group") || type.equals("event") || type.equals("page")){
				String groupName = user.optString("name");
				String groupId = user.optString("id");
				// The photo is keyed by the id with a minus prepended, while the name is stored
				// under the id as given.
				VkUtils.setPhotoUrl("-"+groupId, getPhoto(user, null));
				VkUtils.setGroupName(groupId, groupName);
			}else if(type.isEmpty() || type.equals("profile")){
				String name = user.getString("first_name") + " " + user.getString("last_name");
				String id   = user.getString("id");
				VkUtils.setPhotoUrl(id, getPhoto(user, null));
				VkUtils.setUserName(id, name);
				
				if(user.has("online")){
					// online and online_mobile are stored as strings of their integers, and
					// online_mobile is recorded only when online is also present.
					VkUtils.setParam(id, "online", ""+user.getInt("online"));
					if (user.has("online_mobile")) 
						VkUtils.setParam(id, "online_mobile", ""+user.getInt("online_mobile"));
				}
				if(user.has("sex")){
					VkUtils.setParam(id, "sex", ""+user.getInt("sex"));
				}
				if(user.has("last_seen")){
					// Stored as the string of last_seen.time, or "0" when that object lacks a
					// time.
					VkUtils.setParam(id, "last_seen", ""+user.getJSONObject("last_seen").optLong("time"));
				}
				
				if (asArray) 
					profiles[i] = id;

			}else{
				Log.d(MyLog.TAG, "not support type "+type+user);
			}
		}
		
		return profiles;
	}

	/**
	 * Caches profiles and groups without returning their ids.
	 */
	public static void parseProfilesAndGroupsInfo (JSONObject json) throws JSONException {
		parseProfilesAndGroupsInfo (json, false);
	}
	
	/**
	 * Every group id is prefixed with a minus before it is cached and returned. Entries whose type
	 * is not group, page or event, including entries with no type, are skipped and leave null
	 * slots when asArray is set.
	 */
	public static String[] readGroups(JSONArray groups, boolean asArray) throws JSONException{
		String[] groupIds = null;
		
		if (asArray)
			groupIds = new String[groups.length()];
		
		for(int i=0; i<groups.length(); i++){
			JSONObject user = groups.getJSONObject(i);
			
			String type = user.optString("type");
			if(type.equals("group") || type.equals("page") || type.equals("event")){
				String name = user.getString("name");
				String id   = "-" + user.getString("id");
				VkUtils.setPhotoUrl(id, getPhoto(user, null));
				VkUtils.setGroupName(id, name);
				
				if (asArray)
					groupIds[i] = id;
			}
		}
		
		return groupIds;
	}
	
	/**
	 * Reading profiles (info/photos) and groups (info/photos) from JSONObject
	 * @param json
	 * @param asArray true - return array of users/groups ids
	 * @return array of users/groups ids
	 * @throws JSONException
	 */
	public static String[] parseProfilesAndGroupsInfo (JSONObject json, boolean asArray) throws JSONException {

		String[] profiles = null;
		String[] groups = null;
		
		if (json.has("profiles"))
			profiles = readUsers(json.getJSONArray("profiles"), asArray);
		
		if (json.has("groups"))
			groups = readGroups(json.getJSONArray("groups"), asArray);
		

		if (asArray) {
			if (profiles == null)
				return groups;
			
			if (groups == null)
				return profiles;
			
			String[] combined = new String[profiles.length + groups.length];
			System.arraycopy(profiles, 0, combined, 0, profiles.length);
			System.arraycopy(groups, 0, combined, profiles.length, groups.length);
			return combined;

		} else {
			return null;
		}
	}

	/**
	 * Returns the prefer key when given and present, otherwise the first of photo_400_orig,
	 * photo_200, photo_100, photo_50 and photo that exists, and "" when none does.
	 */
	public static String getPhoto(JSONObject user, String prefer) throws JSONException {
		if (prefer != null && user.has(prefer)) 
			return user.getString(prefer);
		
		if(user.has("photo_400_orig"))
			return user.getString("photo_400_orig");
		if(user.has("photo_200"))
			return user.getString("photo_200");
		if(user.has("photo_100"))
			return user.getString("photo_100");
		if(user.has("photo_50"))
			return user.getString("photo_50");
		if(user.has("photo"))
			return user.getString("photo");
		return "";
	}


	/**
	 * Fetches the profile page through NetUtilsApp.post and returns the raw markup between the
	 * first '>' after the service message marker and the next closing div. Nothing is unescaped.
	 * It returns "" when either the marker or the closing tag is missing.
	 */
	public static String parseBlockedPage(String userId) {
		String html = new NetUtilsApp().post("https://vk.com/id"+userId);
		int start = html.indexOf("service_msg service_msg_null");
		if (start == -1) return "";
		
		start = html.indexOf(">", start);
		int end = html.indexOf("</div>", start);
		if (end == -1) return "";
		
		return html.substring(start+1, end);
	}

	/**
	 * groupId must include the leading minus, because each group's id is prefixed before
	 * comparing; for example "-15" matches id 15. Returns false when there is no "groups" array or
	 * no match.
	 */
	public static boolean checkIsAdmin(String groupId, JSONObject json) throws JSONException {
		if (json.has("groups")) {

			JSONArray groups = json.getJSONArray("groups");

			for(int i=0; i < groups.length(); i++){
				JSONObject group = groups.getJSONObject(i);
				
				String id = "-"+group.getString("id");
				
				if (id.equals(groupId)) {
					return group.optInt("is_admin") == 1;
				}
			}

		}
		
		return false;
	}

	/**
	 * Always returns an Avatar. Fields stay at their defaults when there is no "photo" object and
	 * become "" for missing sizes.
	 */
	public static Avatar getAvatarsList(JSONObject obj) {
		Avatar a = new Avatar();
		
		if (obj.has("photo")) {
			try{
				JSONObject avatar = obj.getJSONObject("photo");
				a.photo_50  = avatar.optString("photo_50");
				a.photo_100 = avatar.optString("photo_100");
				a.photo_200 = avatar.optString("photo_200");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return a;
	}

	/**
	 * Resolves the resource through the app context only on a cache miss, then stores it in
	 * compiledAttachString.
	 */
	public static String getAttachType(int resId){
		if(compiledAttachString.containsKey(resId)) return compiledAttachString.get(resId);

		String str = App.getContext().getString(resId);
		compiledAttachString.put(resId, str);
		return str;
	}

	/**
	 * Builds the label from the message's attachments alone; the message text plays no part.
	 */
	public static String contentOfMessage(VKMessage msg) {
		return contentOfAttachments(msg.attachments);
	}

	/**
	 * Returns the label of the first kind found in a fixed priority order, so audio outranks
	 * images; two photos plus a link give the plural images label. Gifs get the gif label only
	 * when hasGifDocs holds, otherwise an image label. Geo appends the place title, which may be
	 * empty. Anything unmatched gets the generic label.
	 */
	public static String contentOfAttachments(Attachment attacs) {
		if (!attacs.audios.isEmpty())
			return getAttachType(attacs.audios.size() == 1 ? R.string.attach_audio : R.string.attach_audios);

		if (!attacs.images.isEmpty())
			return attacs.images.size() == 1 ? getAttachType(R.string.attach_image) : getAttachType(R.string.attach_images);
		else if (!attacs.videos.isEmpty())
			return getAttachType(attacs.videos.size() == 1 ? R.string.attach_video : R.string.attach_videos);
		else if (!attacs.gifs.isEmpty()) {
			if (attacs.hasGifDocs()) {
				return getAttachType(attacs.gifs.size() == 1 ? R.string.attach_gif : R.string.attach_gifs);
			} else {
				return attacs.gifs.size() == 1 ? getAttachType(R.string.attach_image) : getAttachType(R.string.attach_images);
			}
		}
		else if (attacs.graffiti != null)
			return getAttachType(R.string.attach_sticker);
		else if (attacs.link != null)
			return getAttachType(R.string.attach_link);
		else if (!attacs.notes.isEmpty())
			return getAttachType(attacs.notes.size() == 1 ? R.string.attach_note : R.string.attach_notes);
		else if (attacs.gift != null)
			return getAttachType(R.string.attach_gift);
		else if(attacs.sticker != null)
			return getAttachType(R.string.attach_sticker);
		else if(attacs.wallreply != null)
			return getAttachType(R.string.attach_wall_comment);
		else if(attacs.wall != null)
			return getAttachType(R.string.attach_wall_post);
		else if (attacs.product != null)
			return getAttachType(R.string.attach_product);
		else if (attacs.docs != null && attacs.docs.size() > 0 && attacs.docs.get(0) instanceof Voice)
			return getAttachType(R.string.attach_voice);
		else if (attacs.geo != null)
			return getAttachType(R.string.attach_geotag) + " " + attacs.geo.title;
		else if (attacs.voices.size() > 0) // audio_msg
			return getAttachType(R.string.attach_voice);
		else if (attacs.call != null) {
			// The call label joins a camera or phone symbol, the direction text and the call type
			// text, separated by spaces.
			String res = attacs.call.video ? "🎥 " : "📞 ";
			res += getAttachType(attacs.call.out ? R.string.attach_call_outcoming : R.string.attach_call_incoming);
			res += " "+getAttachType(attacs.call.video ? R.string.attach_call_type_video : R.string.attach_call_type_audio);
			return res;
		} else if (attacs.story != null)
			return getAttachType(R.string.attach_story);
		else if (attacs.podcast != null)
			return getAttachType(R.string.attach_podcast);
		else if (attacs.narrative != null)
			return getAttachType(R.string.attach_narrative);
		else
			return getAttachType(R.string.attach_other);
	}
	
	/**
	 * Parses last_message and adds conversation state. An incoming message counts as read when its
	 * id is at most in_read, an outgoing one when its id is at most out_read; for example id 100
	 * with in_read 105 is read. major_id above 0 marks it pinned. Chats require chat_settings and
	 * take title and avatar from it.
	 */
	public static VKMessage parseVKDialog(JSONObject dialog) throws JSONException {
		VKMessage msg  = parseVKMessage(dialog.getJSONObject("last_message"));
		JSONObject obj = dialog.getJSONObject("conversation");


		msg.unread_count = obj.optInt("unread_count");

		int in_read  = obj.optInt("in_read");
		int out_read = obj.optInt("out_read");

		if (!msg.out && msg.id <= in_read) {
			msg.isRead = true;
		}else if (msg.out && msg.id <= out_read) {
			msg.isRead = true;
		}
		
		JSONObject sort_id = obj.optJSONObject("sort_id");

		if(sort_id != null && sort_id.has("major_id"))
			msg.isPinned = sort_id.optInt("major_id") > 0;

		if (msg.isChat) { // chat
			JSONObject chat_settings = obj.getJSONObject("chat_settings");

			// Joining active_ids with commas and splitting again gives the ids as strings; an
			// empty array yields a one-element array holding "".
			if(chat_settings.has("active_ids"))
				msg.chat_users = obj.getJSONObject("chat_settings").getJSONArray("active_ids").join(",").split(",");

			msg.title	 = chat_settings.getString("title");
			msg.avatar = getAvatarsList(chat_settings);
		}

		JSONObject can_write = obj.optJSONObject("can_write");
		if(can_write != null){
			boolean allowed = can_write.optBoolean("allowed", true);
			int reason = can_write.optInt("reason");
			// Only these two reason codes, together with allowed being false, mark the chat
			// read-only. A missing can_write or allowed leaves writing permitted.
			if(!allowed && (reason == 925 || reason == 945)){
				msg.isReadOnlyChat = true;
			}
		}

		return msg;
	}
	
	/**
	 * Parse message from JSON
	 * @param json VK response message json
	 * @return VKMessage
	 * @throws JSONException 
	 */
	public static VKMessage parseVKMessage(JSONObject json) throws JSONException {
		// Fields use opt getters, so absent keys default. peer_id falls back to from_id, which
		// falls back to "0". isChat parses peer_id as an int and throws NumberFormatException when
		// it is not one. Forwarded and reply messages are parsed recursively with this same
		// method.
		VKMessage msg = new VKMessage();
		msg.id  	  = json.optInt("id");
		msg.date	  = json.optLong("date");
		msg.out 	  = json.optInt("out") == 1;
		msg.from_id   = json.optString("from_id", "0");
		msg.peer_id   = json.optString("peer_id", msg.from_id);
		msg.setText(json.optString("text"));
		msg.conversation_message_id = json.optInt("conversation_message_id");
		msg.important = json.optBoolean("important");
		msg.isChat = Integer.parseInt(msg.peer_id) > LongPoll.CHAT_FROM;

		if(json.has("is_expired") && json.optBoolean("is_expired")){
			msg.isExpired = true;
			msg.action = "app_message_expired";
		}

		if(json.has("expire_ttl")){
			// expire_ttl is stored as an absolute time, date plus ttl; date 1000 with ttl 60 gives
			// 1060.
			msg.expire_ttl = json.optLong("date") + json.getInt("expire_ttl");
		}
		

		if (json.has("update_time") && json.getLong("update_time") > 0)
			msg.isEdited = true;

		// Outgoing messages stay editable for 24 hours, 86400 seconds, with date compared in
		// seconds against the current time. A message sent 3600 seconds ago is editable.
		if (msg.out 
				&& System.currentTimeMillis() / 1000 - Long.valueOf(msg.date) < 24 * 3600
		)
			msg.canEdit = true;
		
		if(json.has("attachments")){
			// messageParent is set before parsing so that parseAttachedVoice can link each voice
			// back to this message.
			msg.attachments = new Attachment(null);
			msg.attachments.messageParent = msg;
			VKParse.parseResponseAttachments(msg.attachments, json);
		}
		
		// parseResponseAttachments already reads geo when attachments exist; this covers messages
		// that carry geo without an attachments array and creates the Attachment then.
		if (json.has("geo")) {
			Geo geo = VKParse.parseAttachedGeo(json);
			if (geo != null) {
				if (msg.attachments == null)
					msg.attachments = new Attachment(null);
				msg.attachments.geo = geo;
			}
		}
		
		if(json.has("action")){
			JSONObject ac = json.optJSONObject("action");
			msg.action 	   = ac.optString("type");
			msg.action_text = ac.optString("text");
			msg.action_mid	= ac.optString("member_id");
			msg.action_old_text	= ac.optString("old_text");
			// A service action replaces the message text with the action type string.
			if(!msg.action.isEmpty()){
				msg.setText(msg.action);
			}
		}
		
		if (json.has("fwd_messages")) {
			JSONArray fwds = json.getJSONArray("fwd_messages");
			if (fwds.length() > 0) {
				ArrayList<VKMessage> messages = new ArrayList<VKMessage>(fwds.length());
				
				for(int j=0; j<fwds.length(); j++)
					messages.add(parseVKMessage(fwds.getJSONObject(j)));
				
				msg.fwdMessages = messages;
			}
		}
		
		// The reply is appended after any forwarded messages and flagged isReplyMsg, with the list
		// created when there were no forwards.
		if (json.has("reply_message")) {
			VKMessage reply = parseVKMessage(json.getJSONObject("reply_message"));
			
			if (msg.fwdMessages == null) // if no - then create
				msg.fwdMessages = new ArrayList<VKMessage>(1);
			
			reply.isReplyMsg = true;
			msg.fwdMessages.add(reply);
		}

		return msg;
	}

	/**
	 * Strips one leading minus: "-15" gives "15", and "15" is returned unchanged.
	 */
	public static String getAbsGroupId(String groupId){
		return groupId.startsWith("-") ?
				 groupId.substring(1)
				: groupId;
	}

	/**
	 * Parses the first "wall" attachment as a wall object, where isFromFeed is false, so
	 * parseFeedPost does not return null. ownerId is then replaced with to_id, "" when absent. Geo
	 * is read separately because parseFeedPost reads it only through parseResponseAttachments when
	 * the post has attachments.
	 */
	private static News readWallAttachments(JSONArray array) throws JSONException{
		for(int j = 0; j<array.length(); j++){
			JSONObject fromArray = array.getJSONObject(j);
			if(fromArray.getString("type").equals("wall")){
				JSONObject wallPost = fromArray.getJSONObject("wall");
				News news = VKParse.parseFeedPost(wallPost, false);
				if(news != null){
					news.ownerId = wallPost.optString("to_id");
					
					if(wallPost.has("geo")) 
						news.attachment.geo = VKParse.parseAttachedGeo(wallPost);
					
					return news;
				}
			}
		}

		return null;
	}

	/**
	 * Returns only the first wall_reply. Every field is read with optString, so missing keys give
	 * "", and date is kept as a string. A fresh Attachment is created even when the reply has no
	 * attachments.
	 */
	private static WallReply readAttachmentsWallReply(JSONArray array) throws JSONException{
		WallReply reply;
		
		for(int j = 0; j<array.length(); j++){
			JSONObject obj = array.getJSONObject(j);
			if(obj.getString("type").equals("wall_reply")){
				JSONObject r = obj.getJSONObject("wall_reply");
				reply = new WallReply();
				reply.id    = r.optString("id");
				reply.from_id = r.optString("from_id");
				reply.post_id	= r.optString("post_id");
				reply.owner_id = r.optString("owner_id");
				reply.date	= r.optString("date");
				reply.setText(r.optString("text"));
				
				reply.attachment = new Attachment(null);
				
				if(r.has("attachments"))
					VKParse.parseResponseAttachments(reply.attachment, r);

				return reply;
			}
		}

		return null;
	}
	
	/**
	 * Get preview of the preferred type, otherwise fall back to m, s, o
	 * @param sizes array of photo sizes
	 * @return found size object or null
	 * @throws JSONException 
	 */
	public static JSONObject getMidPreview(JSONArray sizes, String prefer) throws JSONException {
		for (int i=0; i < sizes.length(); i++) {
			JSONObject obj = sizes.getJSONObject(i);
			if (obj.optString("type").equals(prefer))
				return obj;
		}
		return getMidPreview(sizes);
	}
	
	/**
	 * Checks the types m, s and o in that order, and the first type present in the array wins
	 * regardless of its position.
	 */
	public static JSONObject getMidPreview(JSONArray sizes) throws JSONException {
		JSONObject obj;
		String[] sizeKeys = new String[]{"m", "s", "o"};
		
		for (String type : sizeKeys) {
			for (int i=0; i < sizes.length(); i++) {
				obj = sizes.getJSONObject(i);
				if (obj.optString("type").equals(type))
					return obj;
			}
		}
	
		return null;
	}

	/**
	 * Returns the "src" of the chosen size, or null when no m, s or o size exists.
	 */
	public static String getMidDocPreview(JSONArray sizes) throws JSONException{
		JSONObject preview = getMidPreview(sizes);
		return preview != null ? preview.optString("src") : null;
	}
	public static String getMidDocPreview(JSONArray sizes, String prefer) throws JSONException{
		JSONObject preview = getMidPreview(sizes, prefer);
		return preview != null ? preview.optString("src") : null;
	}

	/**
	 * id, title, updated, updated_by and comments are required. An empty or missing last_comment
	 * is replaced by the localized placeholder string resource.
	 */
	public static VKTopic parseVKTopic(JSONObject item) throws JSONException {

		VKTopic topic = new VKTopic();
		topic.id = item.getString("id");
		topic.title = item.getString("title");
		topic.last_comment = item.optString("last_comment");
		topic.first_comment = item.optString("first_comment");
		if(topic.last_comment.isEmpty()) topic.last_comment = App.getContext().getString(R.string.text_attachment_entity);
		topic.updated_ts = item.getLong("updated");
		topic.updated_by_id = item.getString("updated_by");
		topic.is_fixed = item.optInt("is_fixed") == 1;
		topic.is_closed = item.optInt("is_closed") == 1;
		topic.comments_count = item.getInt("comments");
		topic.created = item.optLong("created");
		topic.created_by = item.optInt("created_by");
		return topic;
	}

	/**
	 * ban_info is required. Reason codes 1 to 4 map to fixed Russian labels, and any other code,
	 * including a missing reason read as 0, gives "".
	 */
	public static String getGroupBanReason(JSONObject object) throws JSONException {
		JSONObject ban_info = object.getJSONObject("ban_info");
		int reason = ban_info.optInt("reason");
		switch (reason){
			case 1:
				return "Спам";
			case 2:
				return "Оскорбление участников";
			case 3:
				return "Нецензурные выражения";
			case 4:
				return "Сообщения не по теме";
		}
		return "";
	}

}
