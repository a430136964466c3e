/*
 * Holds one comment with its flags, like count, author photo and an Attachment that has no parent
 * News. setBody turns the raw body into two display forms: a full link-parsed body, and a short
 * one cut to 512 characters and 10 lines with a read-more link appended. hasText reports whether
 * the last body set was non-empty.
 */
package com.melvevex.stickersvk.vk;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.entities.LinkParser;

public class VKComment {
    public enum CommentType { comment, photo_comment }
    public boolean can_delete = false, can_edit, deleted = false;
    public boolean isLiked;
    public int likes = 0;
    public String id, date, from_id, owner_id, reply_to_user_id;
    public CommentType mType;

    public Attachment.Photo mCommentOwnerPhoto;

    public Attachment attachment = new Attachment(null);

    private boolean hasBody = false;
    public CharSequence bodyOriginal = "", bodyShort = "";

    public boolean hasText() {
        return hasBody;
    }

    /**
     * body must be non-null. An empty body only clears hasBody and leaves the earlier bodies in
     * place. Example: a 600-character body of 3 lines is cut to 512 characters and flagged, so
     * bodyShort becomes those characters plus "..." and the link markup, run through LinkParser. A
     * body that needs no trimming shares bodyOriginal.
     */
    public void setBody(String body) {
        hasBody = body.length() > 0;
        if(hasBody) {
            bodyOriginal = LinkParser.parseLinks(body);
            boolean needReadMore = false;
            if(body.length() > 512) {
                body = body.substring(0, 512);
                needReadMore = true;
            }
            int linesCount = Utils.getStringLinesCount(body);
            if(linesCount > 10) {
                body = Utils.getLinesFromString(body, 10);
                needReadMore = true;
            }
            if(needReadMore) {
                bodyShort = LinkParser.parseLinks(body + "...\n[club0000001|Показать полностью...]");
            }else bodyShort = bodyOriginal;
        }
    }

    public boolean hasAttachments(){
        return attachment.hasAttachments();
    }

}
