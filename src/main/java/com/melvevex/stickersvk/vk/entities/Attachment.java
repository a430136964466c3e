/*
 * Models the attachments of a post, comment or message, with one list or field per VK attachment
 * type, each a small nested data class. The parent post is fixed at construction and a message
 * parent can be set later. hasAttachments and hasGifDocs answer display questions, and the static
 * has* helpers test a message. toString serializes photos, gif docs, audios, videos, a wall post
 * and a product into one comma-separated id string. Photo picks URLs by size, with getMidImage
 * steered by the static closest_image_size shared by every Photo.
 */
package com.melvevex.stickersvk.vk.entities;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.entities.Avatar;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.entities.News;

import java.util.ArrayList;

public class Attachment
{

	public static class Photo extends AttachEntity
	{
		public String photo_75 = "";
		public String photo_130;
		public String photo_604;
		public String photo_807;
		public String photo_1280;
		public String photo_2560;
		/**
		 * Cache for getBigImageUrl. Once set, it is returned even if the size fields change later.
		 */
		private String bigImage;
		public int srcW,srcH;
		public int likes_count = -1;
		public int comments_count = 0;
		public boolean isLiked = false;
		public boolean can_comment = true;
		public String text;
		public boolean is_deleted = false;

		/* Возвращает URL максимальной версии изображения */
		public String getBigImageUrl()
		{
			if (bigImage != null)
				return bigImage;

			// Scans from largest to smallest and caches the first non-empty URL, e.g. with only
			// photo_130 and photo_604 set it gives photo_604. With none set it returns "" without
			// caching, so the next call scans again.
			final String[] images = new String[]{photo_75, photo_130, photo_604, photo_807, photo_1280, photo_2560};
			for (int i = images.length - 1; i >= 0; i--)
				if (images[i] != null && !images[i].isEmpty())
				{
					bigImage = images[i];
					return images[i];
				}
			return "";
		}

		/** Возвращает URL изображения, которое по размеру ближе к среднему.
		 * Если нет других размеров, то возвращает самое маленькое */
		public String getMidImage()
		{
			// photo_807 is chosen only when the shared closest_image_size is exactly "photo_807"
			// and the URL is non-empty. The default "" skips this branch.
			if (closest_image_size.equals("photo_807"))
				if (!TextUtils.isEmpty(photo_807))
					return photo_807;

			// Falls back to 604, then 130, then photo_75, which is returned even if empty.
			if (!TextUtils.isEmpty(photo_604))
				return photo_604;
			else if (!TextUtils.isEmpty(photo_130))
				return photo_130;
			else
				return photo_75;
		}
	}

	public static class Audio
	{
		public String id, owner_id, acc_key;
		public String song, artist, url;
	}

	public static class Gif extends Doc
	{
		public String videoSrc;
	}

	/**
	 * Lists start empty rather than null, so the size and isEmpty calls below need no null checks.
	 * Single-object types stay null when absent.
	 */
	public ArrayList<Photo> images = new ArrayList<>(0);
	public ArrayList<Audio> audios = new ArrayList<>(0);
	public ArrayList<Gif> gifs = new ArrayList<>(0);
	public ArrayList<Video> videos = new ArrayList<>(0);
	public ArrayList<Note> notes = new ArrayList<>(0);
	public ArrayList<Doc> docs = new ArrayList<>(0);
	public ArrayList<PhotoAlbum> albums = new ArrayList<>(0);
	public ArrayList<Voice> voices = new ArrayList<>(0);
	public Poll poll;
	public Link link;
	public WikiPage wikipage;
	public News wall;
	public WallReply wallreply = null;
	public Sticker sticker;
	public Graffiti graffiti;
	public Product product;
	public Geo geo;
	public Gift gift;
	public Story story;

	public Playlist playlist;
	public Podcast podcast;
	public Narrative narrative;

	public VKMessage messageParent;
	public VKCall call;

	public void setMessageParent(VKMessage messageParent)
	{
		this.messageParent = messageParent;
	}

	/**
	 * Any non-empty list or set single attachment counts, except wall, story, playlist and the
	 * parent fields. A message carrying only a wall post reports false.
	 */
	public boolean hasAttachments()
	{
		return images.size() > 0 || audios.size() > 0 || gifs.size() > 0 || videos.size() > 0 ||
				notes.size() > 0 || docs.size() > 0 || link != null || wikipage != null ||
				albums.size() > 0 || poll != null || sticker != null || wallreply != null ||
				graffiti != null || product != null || geo != null || gift != null
				|| voices.size() > 0 || call != null || podcast != null || narrative != null;
	}

	/**
	 * Tri-state cache: 0 means not computed, 1 means every gif has extension "gif", 2 means some
	 * gif does not. It is computed once, so gifs must be filled before the first call.
	 */
	private byte hasOnlyGifDocs = 0;
	public boolean hasGifDocs()
	{
		if(hasOnlyGifDocs>0) return hasOnlyGifDocs == 1;

		for(Gif g: gifs)
		{
			if(!g.ext.equals("gif"))
			{
				hasOnlyGifDocs = 2;
				break;
			}
		}
		// An empty gif list ends here as 1, so hasGifDocs reports true.
		if(hasOnlyGifDocs == 0) hasOnlyGifDocs = 1;
		return hasOnlyGifDocs == 1;
	}

	public static boolean hasImage(VKMessage msg)
	{
		return msg.attachments != null && !msg.attachments.images.isEmpty();
	}

	public static boolean hasSticker(VKMessage msg)
	{
		return msg.attachments != null && msg.attachments.sticker != null;
	}

	public static boolean hasGraffiti(VKMessage msg)
	{
		return msg.attachments != null && msg.attachments.graffiti != null;
	}

	public static class AttachEntity
	{
		public String id;
		public String owner_id;
		public String acc_key;

		/**
		 * For example, owner "-1", id "5" and acc_key "ab" give "-1_5_ab". An empty or null key
		 * gives "-1_5".
		 */
		public String getID()
		{
			if(TextUtils.isEmpty(acc_key))
				return owner_id + "_" + id;
			else
				return owner_id + "_" + id + "_" + acc_key;
		}
	}

	public static class Voice extends Doc
	{
		public int durationSec;
		public String link_mp3;
		public VKMessage messageParent;
		public String transcript;
		public boolean isTranscriptExpanded = false;
	}

	public static class Doc extends AttachEntity
	{
		public String title;
		public String url;
		public String preview_url;
		public String ext, size = "";
		public long sizeBytes;
		public long date;
	}

	public static class Graffiti extends Doc
	{
		public long local_db_id = 0;
		public String localType = "";
		public int info_state = 0;

		public String getTitle()
		{
			return TextUtils.isEmpty(title) ? "" : title;
		}
	}

	public static class PollAnswer
	{
		public int votes, id;
		public String text;
	}

	public static class Poll
	{
		String question;
		public ArrayList<PollAnswer> answers;
		public Integer[] answer_ids;
		public int totalVotes;
		public String ownerId;
		public String id;
		public int endDate;
		public boolean isAnonimous, isMultiple;
		public boolean canVote;
		public boolean disable_unvote;
		public Spanned parsedQuestion;

		public boolean isAnswered()
		{
			return answer_ids != null && answer_ids.length > 0;
		}

		/**
		 * The question is inserted into the HTML as-is after the localized poll label, so any tags
		 * inside it are rendered too.
		 */
		public void setQuestion(String question)
		{
			this.question = question;
			parsedQuestion = Html.fromHtml(CommonUtils.getString(R.string.poll_title) + ": <b>" + question + "</b>");
		}
	}

	public static class Video extends AttachEntity
	{
		public String photo_url;
		public String title;
		public String duration; // считаем сами, vk отдает в секундах

		public void setDuration(final int sec)
		{
			duration = Utils.convertSecToReadableDate(sec);
		}
	}

	public static class Note
	{
		public String id, owner_id;
		public String title;
		public String view_url;
	}

	public static class Product extends Link
	{
		public String id, owner_id;
		public String price;
		public String description;
	}

	public static class Sticker
	{
		public String photo_64, photo_128, photo_256, photo_352, photo_512;
		public String id;

		/**
		 * Prefers 512, then 352, then photo_256, which may be null.
		 */
		public String getMax()
		{
			if (!TextUtils.isEmpty(photo_512))
				return photo_512;
			else if (!TextUtils.isEmpty(photo_352))
			{
				// Стандартный URL размера 352 заменяем на URL размера 512
				final String vk352 = String.format("https://vk.com/sticker/1-%s-352", id);
				// Only an exact match on the id-built pattern is rewritten. For example, id 7 with
				// the standard 352 address for 7 yields the 512 address for 7.
				if(photo_352.equals(vk352))
					return String.format("https://vk.com/sticker/1-%s-512", id);
				else return photo_352;
			}

			// 256
			return photo_256;
		}
		public int product_id = -1;
	}

	public static class Link
	{
		public String url, image_src, title, description;
		public Photo cover;
	}

	public static class Geo
	{
		/**
		 * Boxed, so coordinates may be null.
		 */
		public Double latitude, longitude;
		public String title = "", country = "", city = "";
	}

	public static class PhotoAlbum
	{
		public String thumb, id, owner_id, thumb_access_key;
		private String title;
		public int size;
		public String parsedTitle;

		/**
		 * Reads size for the plural form, so size must be set first. For example, size 3 gives the
		 * album label, the title, a line break, then 3 and the plural word for photos.
		 */
		public void setTitle(String title)
		{
			parsedTitle = CommonUtils.getString(R.string.attach_album) + ": " + title +
					"\n" +
					size +
					" " +
					Utils.pluralValue(App.getContext(), R.array.photos_count, size);
		}
	}

	public static class WallReply
	{
		/**
		 * Both start as "" so hasText and getText work before setText.
		 */
		public String textSource = "";
		public CharSequence textCompiled = "";

		public String id, from_id, owner_id, date;
		public String post_id;
		public Attachment attachment;

		public boolean hasText()   {
			return !textSource.isEmpty();
		}

		/**
		 * hasText checks the raw text, while getText returns the LinkParser result.
		 */
		public void setText(String text)
		{
			textSource = text;
			textCompiled = LinkParser.parseLinks(text);
		}

		public CharSequence getText()
		{
			return textCompiled;
		}
	}

	public static class VKCall
	{
		/** incoming / outgoing */
		public boolean out, video;
		/** whose id */
		public int initiator_id;
	}

	public static class WikiPage
	{
		public String id, view_url, group_id;
		public String title;
		public String created, edited;
		public String who_can_view, who_can_edit;
		public String views;
	}

	public static class Playlist extends AttachEntity
	{
		public String artist, title, description, cover;
        public int songsCount;

		/**
		 * Formats owner_id, id and acc_key in that order. A null acc_key prints as "null".
		 */
		public String getUrl()
		{
			return String.format("https://vk.com/music/album/%s_%s_%s", owner_id, id, acc_key);
		}
	}

	public static class Podcast extends AttachEntity
	{
		public String artist;
		public String title;
		public int duration;
		public String cover_url;
	}

	public static class Narrative extends AttachEntity
	{
		public String title;
		public String cover_url;
	}

	public static class Gift
	{
		public String id;
		public String build_id;
		public Avatar image = new Avatar();
	}

	public static class Story extends AttachEntity
	{
		public boolean is_expired;
		public String thumb_url;
		public int duration_sec;
		public int expires_at;
	}

	/**
	 * Shared by every Photo. Only the value "photo_807" changes what getMidImage returns.
	 */
	public static String closest_image_size = "";

	/**
	 * attachParent may be null, since VKComment builds one with null.
	 */
	public Attachment(final News attachParent)
	{
		this.attachParent = attachParent;
	}

	public final News attachParent;

	/* Возвращает аттачи в виде строки.
	*  Все relevant аттачи должны быть проинициализированы */
	@Override
	public String toString()
	{
		// Output order is photos, gif docs, audios, videos, wall post, product, comma-separated
		// with no leading comma. For example, photo 1_2 plus video 3_4 gives "photo1_2,video3_4".
		// Docs, voices and other types are left out.
		String out = "";
		if (!images.isEmpty())
		{
			for (Photo e : images)
			{
				if (!out.isEmpty())
					out += ",";
				out += "photo" + e.getID();
			}
		}

		if (!gifs.isEmpty())
		{
			for (Gif e : gifs)
			{
				if (!out.isEmpty())
					out += ",";
				out += "doc" + e.getID();
			}
		}

		if (!audios.isEmpty())
		{
			for (Audio e : audios)
			{
				if (!out.isEmpty())
					out += ",";
				// Audio ids skip the access key that getID would add.
				out += "audio" + e.owner_id + "_" + e.id;
			}
		}

		if (!videos.isEmpty())
		{
			for (Video e : videos)
			{
				if (!out.isEmpty())
					out += ",";
				out += "video" + e.getID();
			}
		}

		if (wall != null)
		{
			out += (out.isEmpty() ? "" : ",") + "wall" + wall.ownerId + "_" + wall.postId;
		}

		if (product != null)
			out += (out.isEmpty() ? "" : ",") + "market" + product.owner_id + "_" + product.id;

		return out;
	}
}
