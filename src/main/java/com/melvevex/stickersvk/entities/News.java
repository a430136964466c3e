/*
 * Models one wall or feed post: counters and permission flags filled in from outside, the raw
 * body, and two parsed versions of it for display. setBody derives bodyOriginal and, for long
 * texts, a shortened bodyShort that ends in a link-styled marker. Post source lookups fall back to
 * the first repost.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.util.ArrayList;

public class News {
    public String from_id = "", signerId = "";
    public boolean isPostponed = false;
    public long date_ts = 0;
    public boolean isAdminPrivileges = false;
    public boolean isFavourite = false;
    public boolean isGroup = true;
    public boolean isPinned = false;
    public boolean isLiked = false,
            isReposted = false;
    public boolean can_post_comment = false;
    public boolean can_delete = false;
    public boolean can_edit = false;
    public boolean is_deleted = false;
    public boolean friends_only = false;
    public boolean final_post = false;
    public boolean isExternalSource = false;
    public String ownerId, postId;
    public int likes;
    public int countReposts;
    public int comments;
    public int views;
    private boolean hasText = false;
    private String date, hash = "";
    public String bodySource = "";
    public CharSequence bodyOriginal = "", bodyShort = "";
    public Attachment attachment = new Attachment(this);
    public ArrayList<News> reposts;
    public PostSource mPostSource = null;
    public boolean canShareToWall = true;
    public boolean isPostFromFeed=false;

    public boolean hasPostSource() {
        // Checks only the first repost, recursively; a null reposts list counts as having no
        // source.
        return mPostSource!=null || reposts!=null && reposts.get(0).hasPostSource();
    }

    /**
     * Precondition: hasPostSource() is true, because without its own source this reads
     * reposts.get(0).
     */
    public PostSource getPostSource() {
        if (mPostSource==null)
            return reposts.get(0).getPostSource();

        return mPostSource;
    }

    public String getDate() {
        // Formatted once from date_ts and cached, so later changes to date_ts are not reflected.
        if (date == null)
            date = CommonUtils.timestampToDate(date_ts);

        return date;
    }

    public boolean hasAttachments() {
        return attachment.hasAttachments();
    }

    public boolean hasText() {
        return hasText;
    }

    public void setBody(String body) {
        // An empty body returns before parsing, so bodyOriginal and bodyShort keep their current
        // values.
        hasText = body.length() > 0;
        bodySource = body;
        if (!hasText) {
            return;
        }

        this.bodyOriginal = LinkParser.parseLinks(body);
        boolean cutted = false;

        // Cuts the raw text, before link parsing, to 512 chars and then to 10 lines, e.g. a
        // 600-char body on 3 lines keeps its first 512 chars.
        if (body.length() > 512) {
            body = body.substring(0, 512);
            cutted = true;
        }

        if (Utils.getStringLinesCount(body) > 10) {
            body = Utils.getLinesFromString(body, 10);
            cutted = true;
        }

        // The appended club000000 markup becomes a link that LinkSpan.onClick recognises and does
        // not open. An uncut body simply shares bodyOriginal.
        if (cutted)
            this.bodyShort = LinkParser.parseLinks(body + "...\n[club000000|\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e...]");
        else
            this.bodyShort = this.bodyOriginal;
    }

}
