/*
 * Extends a post with a type string and a list of comments, appended in call order.
 */
package com.melvevex.stickersvk.entities;

import com.melvevex.stickersvk.vk.entities.VKComment;

import java.util.ArrayList;

public class NewsComments extends News {
    public String type;
    ArrayList<VKComment> mPostComments = new ArrayList<>(3);

    public void addComment(VKComment comment) {
        mPostComments.add(comment);
    }
}
