/*
 * Models the kinds of content that can hang off a post or comment, one nested class per kind. Most
 * are plain public fields filled in by the caller, plus a few setters that precompute display text
 * or formatted values. An Attachment holds lists for kinds that can repeat and single references
 * for the rest, and hasAttachments reports whether any of the counted kinds is present. The static
 * closest_image_size is shared by every Photo and steers which mid-size URL getMidImage returns.
 */
package com.melvevex.stickersvk.vk;

import android.text.Html;
import android.text.Spanned;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.entities.Avatar;
import com.melvevex.stickersvk.entities.LinkParser;
import com.melvevex.stickersvk.entities.News;

import java.util.ArrayList;

public class Attachment {
    /**
     * Adds nothing to News; it only gives a wall item its own type name inside Attachment.
     */
    public static class Wall extends News {

    }

    public static class Sticker {
        public String
                id,
                photo_128,
                photo_352,
                photo_64,
                photo_256,
                width,
                height;

        /**
         * Prefers the 352 URL and falls back to the 256 one when it is empty; photo_352 must be
         * non-null because isEmpty is called on it.
         */
        public String getMax() {
            return !photo_352.isEmpty() ? photo_352 : photo_256;
        }
    }

    public static class Gift {
        public String
                id,build_id;
        /**
         * Starts as an empty Avatar, so a new Gift never has a null image.
         */
        public Avatar image = new Avatar();
    }

    public static class Geo {
        public String
                latitude,
                longitude,
                country,
                city,
                title;
    }

    public static class PhotoAlbum {
        public String
                id,
                owner_id,
                thumb,
                thumb_access_key,
                parsedTitle;
        public int size;

        /**
         * Builds the label from size, so size must be assigned before this call. For example, size
         * 3 and title "Trip" give the prefix, "Trip", a line break, then "3" and the plural word
         * picked by Utils.pluralValue. The title argument itself is not stored.
         */
        public void setTitle(String title) {
            parsedTitle = "Альбом: "+title+ "\n"+size+" "+Utils.pluralValue(size, Utils.pluralPhotos);
        }

        private String title;
    }


    public static class WallReply {
        public Attachment attachment;
        public String
                id,
                date,
                owner_id,
                from_id,
                post_id;
        /**
         * hasText checks the raw text, while textCompiled holds the link-parsed form for display;
         * setText keeps the two in step.
         */
        public String textSource = "";
        public CharSequence textCompiled = "";

        public boolean hasText() {
            return !textSource.isEmpty();
        }

        public void setText(String s) {
            textSource = s;
            textCompiled = LinkParser.parseLinks(s);
        }

        public CharSequence getText() {
            return textCompiled;
        }
    }

    public static class Poll {
        public String id;
        public String ownerId;
        public Spanned parsedQuestion;
        public String question;
        public boolean isAnonimous = false;
        public ArrayList<PollAnswer> answers;
        public String answerId;
        public String totalVotes;

        /**
         * An answerId of "0" means no vote was cast; answerId must be set before this is called.
         */
        public boolean isAnswered() {
            return !answerId.equals("0");
        }

        public void setQuestion(String question) {
            this.question = question;
            // Keeps the raw question and a Spanned copy in which the question is wrapped in bold
            // after a fixed label.
            parsedQuestion = Html.fromHtml("Голосование: <b>"+question+"</b>");
        }
    }

    public static class PollAnswer {
        public String id;
        public String text;
        public int votes;
    }


    public static class Photo {
        public String id, owner_id, acc_key;
        public int likes_count = -1, comments_count = 0;
        public boolean isLiked = false;
        public boolean can_comment = true;
        public String text;

        public String
                photo_75,
                photo_130,
                photo_604,
                photo_807,
                photo_1280,
                photo_2560;

        public int srcW, srcH; // width and height of the source image
        /**
         * Caches the URL picked by getBigImageUrl; null means no pick has been made yet.
         */
        private String bigImage;

        /**
         * Scans from photo_2560 down to photo_75 and caches the first non-null, non-empty URL. For
         * example, photo_2560 null, photo_1280 empty and photo_807 set gives photo_807. When none
         * qualify it returns "" without caching, so the next call scans again. After a hit, later
         * changes to the size fields do not change the result.
         */
        public String getBigImageUrl() {
            if(bigImage == null) {
                String[] arr = {photo_75, photo_130, photo_604, photo_807, photo_1280,photo_2560};
                for(int i = 5; i >= 0; i--) {
                    if(arr[i] != null && !arr[i].isEmpty()) {
                        bigImage = arr[i];
                        break;
                    }
                }
                return bigImage == null ? "" : bigImage;
            }else
                return bigImage;
        }

        /**
         * Returns photo_807 only when the shared closest_image_size is "photo_807" and that URL is
         * non-empty. Otherwise it takes the first non-empty of photo_604 and photo_130, and falls
         * back to photo_75 even if that is empty. photo_604 and photo_130 must be non-null, as
         * must photo_807 when that size is selected.
         */
        public String getMidImage() {
            return closest_image_size.equals("photo_807") && !photo_807.isEmpty() ? photo_807 : !photo_604.isEmpty() ? photo_604 : !photo_130.isEmpty() ? photo_130 : photo_75;
        }
    }

    public static class Audio {
        public String owner_id, id, artist, song, url;
    }

    public static class Link {
        public String
                url,
                title,
                image_src,
                description;
    }

    public static class Video {
        public String
                id,
                owner_id,
                title,
                access_key,
                photo_url,
                duration;

        /**
         * Stores the text from Utils.convertSecToReadableDate, so duration holds display text
         * rather than a number of seconds.
         */
        public void setDuration(int duration_sec) {
            this.duration = Utils.convertSecToReadableDate(duration_sec);
        }
    }

    public static class WikiPage {
        public String
                id,
                title,
                view_url,
                who_can_view,
                who_can_edit,
                created,
                edited,
                group_id,
                views;

    }

    public static class Note {
        public String
                id,
                owner_id,
                title,
                view_url;
    }

    /**
     * A Doc with two extra local fields, starting at 0 and an empty string.
     */
    public static class Graffiti extends Doc{
        public long local_db_id = 0;
        public String localType = "";
    }

    public static class Doc {
        public String
                id,
                owner_id,
                title,
                size = "",
                ext,
                preview_url,
                url,
                acc_key;
        public long sizeBytes;
    }


    /**
     * The owning News item; it may be null, as VKComment builds its Attachment with no parent.
     */
    public final News attachParent;

    public Attachment(News parent) {
        this.attachParent = parent;
    }

    /**
     * Static, so one assignment changes getMidImage for every Photo; only the value "photo_807"
     * alters its choice.
     */
    public static String closest_image_size = "";

    /**
     * Repeating kinds start as empty lists, so callers can add without null checks; single kinds
     * stay null until assigned.
     */
    public ArrayList<Photo> images = new ArrayList<Photo>(0);
    public ArrayList<Audio> audios = new ArrayList<Audio>(0);
    public ArrayList<Doc> gifs = new ArrayList<Doc>(0);
    public ArrayList<Video> videos = new ArrayList<Video>(0);
    public ArrayList<Note> notes = new ArrayList<Note>(0);
    public Gift gift;
    public ArrayList<Doc> docs = new ArrayList<Doc>(0);
    public ArrayList<PhotoAlbum> albums = new ArrayList<PhotoAlbum>(0);
    public Graffiti graffiti;
    public Link link;
    public WikiPage wikipage;
    public Geo geo;
    public Poll poll;
    public Sticker sticker;
    public Wall wall;
    public WallReply wallreply = null;


    /**
     * True when any list is non-empty or when link, wikipage, poll, sticker or wallreply is set.
     * gift, graffiti, geo and wall are not checked, so an Attachment holding only those reports
     * false.
     */
    public boolean hasAttachments() {
        return images.size() > 0 ||
                audios.size() > 0 ||
                gifs.size() > 0 ||
                videos.size() > 0 ||
                notes.size() > 0 ||
                docs.size() > 0 ||
                link != null ||
                wikipage != null ||
                albums.size() > 0 ||
                poll != null ||
                sticker != null ||
                wallreply != null;
    }

}
