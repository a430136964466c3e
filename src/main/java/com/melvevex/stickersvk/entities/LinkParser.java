/*
 * Turns VK-style post text into clickable spans and routes taps on those links to in-app screens.
 * parseLinks rewrites a SpannableStringBuilder in passes chosen by a bitmask: bracketed vk.com
 * links, plain URLs (shortened for display), hashtags, then [id|Name], [setid_|Title] and
 * board-reply markup. Each pass replaces markup with its visible text and attaches a LinkSpan that
 * keeps the target. Tapping a LinkSpan calls openVKLink, which matches the target against known
 * link forms to open sticker sets, profiles, wall posts, topics or chat invites, and otherwise
 * falls back to a browser URL. stripMentions gives the plain-text counterpart, removing mention
 * markup without adding spans.
 */
package com.melvevex.stickersvk.entities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.activity.ActivityStickerSet;
import com.melvevex.stickersvk.activity.ActivityWallView;
import com.melvevex.stickersvk.fragments.FragmentDiscussionTopicComments;
import com.melvevex.stickersvk.fragments.FragmentJoinChatDialog;
import com.melvevex.stickersvk.fragments.FragmentStickerSet;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.vk.VkApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser {
    /**
     * Matches bare or http(s) domains, including Cyrillic ones, with an optional path and query.
     * The trailing lookbehind keeps sentence punctuation such as a final '.' or ',' out of the
     * match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(?:http(?:s)?:\\/\\/)?(?:(?:[a-z\u0430-\u044f]|[a-z\u0430-\u044f0-9_-]{2,})\\.)+(?:[a-z][a-z0-9-]{1,20}|\u0440\u0444)(?:\\/[!a-z0-9\u0430-\u044f\u0451_z%~:\\.,-]*)*(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|+!-]*))*(?<![\\.,:!?-])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Group 1 is the id or club reference and group 2 the shown name, e.g. [id1|Ann] gives id1 and
     * Ann.
     */
    private static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+)\\|([^\\]]+)\\]");
    /**
     * Works like the mentions pattern but for board replies carrying a :bp suffix, e.g.
     * [club5:bp-5_10|Bob]; only stripMentions uses it.
     */
    private static final Pattern BOARD_REPLIES_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+):bp[0-9_-]+\\|([^\\]]+)\\]");
    /**
     * Accepts both the plain and the :bp mention forms; group 1 is the reference and group 3 the
     * shown name.
     */
    private static final Pattern STRING_PATTERN_REPLY = Pattern.compile("\\[((id|club)[0-9]+)(?::bp[-_0-9]+)?\\|([^\\]]+)\\]");

    /**
     * Matches bracketed sticker-set links such as [setid_abc|Title], case-insensitively.
     */
    private static final Pattern PATTERN_CUSTOM_LINKS = Pattern.compile("\\[((?:setid_)[a-z0-9_]+)\\|([^\\]]+)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_INTERNAL_LINK = Pattern.compile("\\[((?:https?://)?(?:(?:m\\.)?vk\\.(?:com|me))(?!//)(?!/doc[\\d\\-])(?!/page[\\d\\-])(?!/away[.?])(?:/[-._~:/?#\\[\\]@!$&'()*+,;=%\\w]*)*)\\|([^]\\s]|[^]\\s][^]\\n\\t]*[^]\\s]+)]");
    private static final Pattern HASHTAGS_PATTERN = Pattern.compile("(#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0454\u0404\u0490\u0491\u0407\u0457\u0406\u0456\u0408\u0458\u040e\u045e_\\d]*[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+|" +
            "#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]*)" +
            "(?:@([a-zA-Z0-9\\._]{2,}))?(?<![\\.,:-])");

    /**
     * These are bit flags for the mask argument of parseLinks; ALL (7) is their union and enables
     * every pass.
     */
    private static final int URLS = 0x1;
    private static final int VK_MENTIONS = 0x2;
    private static final int HASHTAGS = 0x4;
    private static final int ALL = 7;


    /**
     * Runs every pass with the default LinkSpan color.
     */
    public static CharSequence parseLinks(CharSequence text) {
        return parseLinks(text, ALL, null);
    }

    public static CharSequence parseLinks(CharSequence text, String linkColor) {
        return parseLinks(text, ALL, linkColor);
    }

    /**
     * Returns a new SpannableStringBuilder built from a copy of text. Later passes rely on the
     * fixed order: bracketed vk links run first, so their URL text is gone before the plain URL
     * pass. URLs run before hashtags, so hashtag matches inside URLs can be skipped via
     * foundRanges. Mention markup is handled last.
     */
    public static CharSequence parseLinks(CharSequence text, int mask, String linkColor) {
        // Holds the display ranges of linked URLs in builder coordinates after the URL pass; only
        // the hashtag pass reads them.
        List<CharRange> foundRanges = new ArrayList<>();

        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        if ((mask & VK_MENTIONS) > 0) {
            // The matcher scans a fixed snapshot string while the builder shrinks, so each match
            // is shifted by offset, the total length change so far, to locate it in the builder.
            Matcher m = PATTERN_INTERNAL_LINK.matcher(builder.toString());
            for (int offset = 0; m.find(); ) {
                int start = m.start() + offset;
                int end = m.end() + offset;
                String urlString = m.group(1);
                String replaceString = m.group(2);

                LinkSpan link = new LinkSpan(urlString, linkColor);
                builder = builder.replace(start, end, replaceString);
                builder.setSpan(link, start, start + replaceString.length(), 0);
                // Example: replacing a 30-char match with 4-char text adds 4 - 30 = -26, so the
                // next match lands 26 chars earlier in the builder.
                offset += replaceString.length() - (end - start);
            }
        }
        if ((mask & URLS) > 0) {
            Matcher m = URL_PATTERN.matcher(builder.toString());
            for (int offset = 0; m.find(); ) {

                if (m.start() > 0 && builder.charAt((m.start() - 1) - offset) == '@')
                    continue;

                // The span keeps the full matched URL; only the visible text may be shortened
                // below.
                LinkSpan link = new LinkSpan(m.group(), linkColor);
                String shortString = m.group().toString();

                // skip the scheme ("http://" is the shortest) when looking for the path start
                int index = shortString.startsWith("http:") || shortString.startsWith("https:") ? shortString.indexOf('/', 7) : shortString.indexOf('/');
                if (index != -1 && (shortString.length() - index) > 30) {
                    shortString = shortString.substring(0, index + 30);
                    shortString += "...";
                }
                builder = builder.replace(m.start() - offset, m.end() - offset, shortString);
                builder.setSpan(link, m.start() - offset, m.start() - offset + shortString.length(), 0);
                // Recorded before offset is updated, so the range points into the rewritten builder
                // for the hashtag check below.
                foundRanges.add(new CharRange(m.start() - offset, m.start() - offset + shortString.length()));
                // offset grows by the number of chars removed, and stays unchanged when the URL
                // was kept whole.
                offset += (m.group().length() - shortString.length());

            }
        }
        if ((mask & HASHTAGS) > 0) {
            // This pass changes no text, so the matcher runs on the builder itself and its
            // positions need no offset.
            Matcher m = HASHTAGS_PATTERN.matcher(builder);
            while (m.find()) {

                int start = m.start();
                int end = m.end();

                // skip hashtags that lie inside already linked URLs
                boolean underURLs = false;
                for (CharRange urlRange : foundRanges) {
                    // A tag overlaps a URL when either of its ends falls inside the URL's range,
                    // ends included, e.g. a '#fragment' at the end of a link.
                    if ((start >= urlRange.start && start <= urlRange.end)
                            || (end >= urlRange.start && end <= urlRange.end)) {
                        underURLs = true;
                        break;
                    }
                }
                if (!underURLs)
                    if (m.group(2) == null)
                        builder.setSpan(new LinkSpan("vkontakte://search/" + m.group(), linkColor), m.start(), m.end(), 0);
                    else {
                        builder.setSpan(new LinkSpan("vkontakte://vk.com/" + m.group(2) + "/" + Uri.encode(m.group(1).substring(1)), linkColor), m.start(), m.end(), 0);
                    }
            }
        }

        if ((mask & VK_MENTIONS) > 0) {

            // Convert all internal VK replies like [id1234|Name]
            Matcher m = MENTIONS_PATTERN.matcher(builder.toString());
            for (int offset = 0; m.find(); ) {

                String replyVkId = m.group(1);
                String url = replyVkId.startsWith("setid") ? "vkstickers://" : "vkontakte://vk.com/";
                LinkSpan link = new LinkSpan(url + replyVkId, linkColor);
                builder = builder.replace(m.start() - offset, m.end() - offset, m.group(2));
                builder.setSpan(link, m.start() - offset, m.start() - offset + m.group(2).length(), 0);
                offset += m.group().length() - m.group(2).length();
            }

            m = PATTERN_CUSTOM_LINKS.matcher(builder.toString());
            for (int offset = 0; m.find(); ) {
                String replyVkId = m.group(1);
                String url = "vkstickers://";
                LinkSpan link = new LinkSpan(url + replyVkId, linkColor);
                builder = builder.replace(m.start() - offset, m.end() - offset, m.group(2));
                builder.setSpan(link, m.start() - offset, m.start() - offset + m.group(2).length(), 0);
                offset += m.group().length() - m.group(2).length();
            }

            m = STRING_PATTERN_REPLY.matcher(builder.toString());
            for (int offset = 0; m.find(); ) {
                LinkSpan link = new LinkSpan("vkontakte://vk.com/" + m.group(1), linkColor);
                builder = builder.replace(m.start() - offset, m.end() - offset, m.group(3));
                builder.setSpan(link, m.start() - offset, m.start() - offset + m.group(3).length(), 0);
                offset += m.group().length() - m.group(3).length();
            }

        }

        return builder;
    }

    /**
     * Replaces mention markup with the bare name in two passes: first [id1|Ann], then board
     * replies like [id1:bp-1_5|Ann], each giving 'Ann'. quoteReplacement keeps a '$' or backslash
     * in a name literal.
     */
    public static String stripMentions(String source) {
        Matcher matcher = MENTIONS_PATTERN.matcher(source);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(2)));
        }
        matcher.appendTail(sb);

        // A fresh buffer is needed because appendReplacement would otherwise append to the first
        // pass's output.
        source = sb.toString();
        sb = new StringBuffer();

        matcher = BOARD_REPLIES_PATTERN.matcher(source);
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(2)));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static void openVKLink(Context context, String link) {
        try {
            String link_lc = link.toLowerCase();

            if (link_lc.contains("vkstickers://setid_")) {
                String custom_link = "GRAF_cid_" + link.substring(link.toLowerCase().indexOf("vkstickers://setid_") + "vkstickers://setid_".length());
                Activity activity = UIUtils.scanForActivity(context);
                if (activity instanceof ActivityDialog || activity instanceof ActivitySingleWallPost) { // not to open stickerset twice (old dialog)
                    AppCompatActivity dialog = (AppCompatActivity) activity;
                    // A stored setting supplies the creator bot id, with a fixed default. In a
                    // dialog whose peer_id equals it, the fragment is told to force-refresh the
                    // custom set.
                    String creatorID = Sets.getString("bot_id_stickers_creator", "-137418870");
                    FragmentStickerSet set = FragmentStickerSet.getInstance();
                    if (activity instanceof ActivityDialog && creatorID.equals(((ActivityDialog) activity).peer_id)) {
                        set.forceRefreshCustom = true;
                    }
                    set.customSetLink = custom_link;
                    set.show(dialog.getSupportFragmentManager(), "custom_stickerset");
                } else {
                    context.startActivity(new Intent(context, ActivityStickerSet.class).putExtra("custom_link", custom_link));
                }

                return;
            } else if (link_lc.contains("vk.com/melvevex/stickers?sid=")) {
                // Only a numeric sid opens a set; a non-numeric one returns without opening
                // anything.
                String index = Uri.parse(link).getQueryParameter("sid");
                if (Utils.stringIsNumeric(index)) {
                    int i = Integer.parseInt(index);
                    context.startActivity(new Intent(context, ActivityStickerSet.class).putExtra("set_index", i));
                    return;
                }
                return;
            }

            // Bare vk.com/... links get a scheme so that the '://vk.com/' branch below can match
            // them.
            if (!link.contains("://") && link_lc.startsWith("vk.com/")) {
                link = "http://" + link;
                link_lc = link.toLowerCase();
            }

            // A numeric id with no query opens the profile directly, e.g. vk.com/id42 gives id 42.
            // Otherwise the link falls through to openUrl at the end.
            if (link_lc.contains("vk.com/id")) {
                int index = link.toLowerCase().indexOf("vk.com/id") + "vk.com/id".length();
                if (link.indexOf("?", index) == -1) {
                    String pid = link.substring(index);
                    if (Utils.isNumeric(pid)) {
                        ActivityWallView.startProfileActivity(context, pid);
                        return;
                    }
                }
            } else if (link_lc.contains("vk.com/club")) {
                // Communities use negative ids, so club7 opens the profile for -7. Public links
                // below are handled the same way.
                int index = link.toLowerCase().indexOf("vk.com/club") + "vk.com/club".length();
                if (link.indexOf("?", index) == -1) {
                    String pid = link.substring(index);
                    if (Utils.isNumeric(pid)) {
                        ActivityWallView.startProfileActivity(context, "-" + pid);
                        return;
                    }
                }
            } else if (link_lc.contains("vk.com/public")) {
                int index = link.toLowerCase().indexOf("vk.com/public") + "vk.com/public".length();
                if (link.indexOf("?", index) == -1) {
                    String pid = link.substring(index);
                    if (Utils.isNumeric(pid)) {
                        ActivityWallView.startProfileActivity(context, "-" + pid);
                        return;
                    }
                }
            } else if (link_lc.contains("vk.com/event")) {
                Utils.openUrl(link, context);
                return;
            } else if (link.contains("/topic-") && VkApi.isAuthorized()) {
                String path = Uri.parse(link).getPath();
                int start = path.indexOf("/topic") + "/topic".length();
                int lastIdx = path.indexOf("_", start);
                if (start != -1 && lastIdx != -1) {
                    String owner_id = path.substring(start, lastIdx);
                    String title = path.substring(lastIdx + 1, path.length());
                    FragmentDiscussionTopicComments.loadTopicAndStartActivity(context, owner_id, title);
                    return;
                }
            } else if (link_lc.contains("vk.me/join/")) {
                // The context must be an AppCompatActivity; otherwise the cast throws and the
                // catch block opens the link as a plain URL.
                FragmentJoinChatDialog.getInstance(link).show(((AppCompatActivity) context).getSupportFragmentManager(), "joinchat");
                return;
            } else if (link_lc.contains("://vk.com/") || link_lc.contains("://m.vk.com/")) {
                int index;
                // 12 and 10 are the lengths of '://m.vk.com/' and '://vk.com/', so index points at
                // the start of the path.
                if (link_lc.contains("://m.vk.com/"))
                    index = link.indexOf("://m.vk.com/") + 12;
                else
                    index = link.indexOf("://vk.com/") + 10;

                // links like {ownerId}_{postId}
                if (link.contains("-") && link.contains("_")) {

                    // Example: .../wall-1_25?reply=3 gives ownerId -1 and postId 25, since
                    // everything from the first non-digit after the underscore is cut.
                    if (link_lc.contains("w=wall") || link_lc.contains("/wall")) {
                        int wallIdx = link.toLowerCase().indexOf("wall") + 4;
                        int sepIdx = link.indexOf("_", wallIdx);
                        String ownerId = link.substring(wallIdx, sepIdx);
                        String postId = link.substring(sepIdx + 1).replaceAll("[^0-9].*$", "");
                        ActivitySingleWallPost.loadPostAndStartNewInstance(ownerId, postId, context);
                        return;
                    }

                    // Other links containing both '-' and '_' go to the browser and skip the
                    // username parsing below.
                    Utils.openUrl(link, context);
                    return;
                }

                String username;
                // The username is the path up to any query, e.g. vk.com/name?x=1 gives 'name'.
                int theIdx = link.indexOf("?", index);
                if (theIdx == -1)
                    username = link.substring(index);
                else
                    username = link.substring(index, theIdx);

                MyLog.log(username);

                // A path like wall5_9 opens post 9 of owner 5. Any other name opens a profile by
                // screen name, passing the full link as well.
                if (username.startsWith("wall")) {
                    ActivitySingleWallPost.loadPostAndStartNewInstance(
                            username.substring(4, username.indexOf("_")),
                            username.substring(username.indexOf("_") + 1, username.length()), context);
                    return;
                } else
                    ActivityWallView.startProfileActivity(context, username, link);
                return;
            }

            // A false result from openUrl is turned into an exception so it reaches the same
            // fallback as thrown errors.
            if (!Utils.openUrl(link, context))
                throw new Exception("");

        } catch (Exception e2) {
            if (link.startsWith("vkontakte")) {
                link = link.substring(link.indexOf("://") + 3);
                if (link.startsWith("search")) {
                    String query = link.substring(link.indexOf("search") + 7);
                    try {
                        link = "m.vk.com/feed?section=search&q=" + URLEncoder.encode(query, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                link = "http://" + link;
            } else if (!link.contains("://"))
                link = "http://" + link;


            try {

                Utils.openUrl(link, context);

            } catch (Exception e) {
                // On a second failure, a toast shows the link and a BadLink analytics report
                // records it.
                new MyToast(context).fast("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u0440\u044b\u0442\u0438\u0438 \u0441\u0441\u044b\u043b\u043a\u0438:\n" + link);
                Analytics.sendReport("BadLink", link);
            }
        }
    }

    /**
     * A clickable span that stores its target and hands taps to openVKLink.
     */
    public static class LinkSpan extends ClickableSpan {
        private String link;
        /**
         * Default link color, replaced in the constructor when a color string is given.
         */
        private int COLOR = Color.parseColor("#4c75a3");

        /**
         * Color.parseColor throws on a malformed string. Any white color, whether '0' or e.g.
         * '#ffffff', ends up as Color.WHITE, which updateDrawState treats as "keep the text
         * color".
         */
        public LinkSpan(String url, String color) {
            this.link = url;
            if (color != null)   // "0" - keep the text color, null - default blue, otherwise the given color
                COLOR = color.equals("0") ? Color.WHITE : Color.parseColor(color);
        }

        @Override
        public void onClick(View widget) {
            // Marks the view's click-state tag before navigating. The placeholder club links below
            // reset it to '0' and open nothing; one of them is the marker that News.setBody
            // appends to shortened text.
            widget.setTag(R.id.id_text_click_state, "1");
            final Context ctx = widget.getContext();
            if (link.equals("vkontakte://vk.com/club000000") || link.equals("vkontakte://vk.com/club0000001")) {
                widget.setTag(R.id.id_text_click_state, "0");
                return;
            }

            openVKLink(ctx, link);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's default link color and underline are not
            // applied; only a non-white COLOR is set.
            if (COLOR != Color.WHITE)
                ds.setColor(COLOR);
        }
    }

    /**
     * Start and end offsets of a shortened URL in the builder; the hashtag check counts both ends
     * as inside.
     */
    private static class CharRange {
        int start, end;

        public CharRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

}
