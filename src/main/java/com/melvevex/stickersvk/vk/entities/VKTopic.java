package com.melvevex.stickersvk.vk.entities;

/**
 * A board topic of a community, as filled by VKParse.parseVKTopic.
 */
public class VKTopic {
    /**
     * These are public fields with no defaults: strings stay null and numbers stay 0 until filled.
     */
    public String id, title, last_comment, first_comment, updated_by_id;
    /** The community id with a minus sign, set by the caller. */
    public String owner_id;
    public long updated_ts, created;
    public boolean is_fixed, is_closed;
    /** created_by 101 means the community itself created the topic. */
    public int comments_count, created_by;
}
