/*
 * Describes where a post came from; getTitle shows the link title, or its url when the title is
 * blank.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.stickersvk.vk.entities.Attachment;

public class PostSource {
    public String type, data ="";
    public Attachment.Link link;

    public String getTitle() {
        return link.title.trim().isEmpty() ? link.url : link.title;
    }
}
