/*
 * Builds Android view trees for the attachments of a VK post, message or comment: for each kind of
 * content present it adds widgets to a given LinearLayout and wires taps to viewers, popup menus,
 * web links or poll vote requests. fetchView is the entry point; when no width is known it waits
 * for the parent's first layout, stores the measured width in mWidth and then calls fetch, which
 * clears the parent and runs one builder per attachment kind in a fixed top-to-bottom order.
 * Photo, gif, video, album and story sizes are all derived from mWidth, so every later render
 * through the same helper shares that value. Builders keep their data in view tags, and listener
 * objects read those tags back on click, so one listener serves every view of its kind. Polls are
 * changed in place: vote handlers update the counts on the Poll object, redraw its answers and
 * send the matching API request, while unsubmitted checkbox choices wait in pendingPollAnswers.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.activity.ActivitySingleImage;
import com.melvevex.stickersvk.activity.ActivitySingleWallPost;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.News;
import com.melvevex.stickersvk.fragments.FragmentStickerSet;
import com.melvevex.stickersvk.fragments.FragmentVideoComments;
import com.melvevex.stickersvk.view.StickerKeyboardUpdate;
import com.melvevex.stickersvk.vk.VKParse;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.vanniktech.emoji.EmojiTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.acra.ACRA;

public class FetchPostHelper {

    /**
     * Drawable id passed to the image cache as the fallback image for photos, videos, gifs,
     * albums, stories, podcast covers, narrative covers and link covers.
     */
    private final int image_camera_200;
    private Context context;
    private ImageCache imgCache;
    /**
     * Content width in pixels that every image layout is computed from. The value -1 means unknown
     * and makes fetchView measure the parent first. Once measured it stays for every later call on
     * this helper, so parents of another width reuse the first measured value.
     */
    private int mWidth = -1; // pixels
    /**
     * Chooses how a poll that belongs to a News item is drawn: false gives the short preview that
     * opens the post, true gives the full answer list with voting controls.
     */
    private boolean isSingle = false;
    /**
     * When true, video and product thumbnails go through imgCache.loadImageToView instead of
     * setImageOrLoad, and video previews get the id id_video_item instead of the click listener
     * that opens the video screen.
     */
    public boolean isLoadImageToView = false;
    /**
     * Callback run by refreshAdapter; null means refreshAdapter does nothing. Set through
     * setOnRefreshAdapterListener.
     */
    private Runnable onAdapterRefresh = null;
    /**
     * Width in pixels read from an integer resource. It caps the video preview width and replaces
     * a measured parent width of 0 in initParentSizes.
     */
    private final int videoWidthPX;
    /**
     * Sticker and graffiti box size: 128 dp converted to pixels once, so the sticker URL chosen in
     * fetchSticker depends on screen density.
     */
    private final int stickerSizePX;
    /**
     * Display width in pixels read in the constructor; only onVoiceTranscriptClick uses it, to
     * size an expanded transcript.
     */
    private int mScreenWidth = -1;
    /**
     * Answer ids ticked on a multiple-choice poll but not yet submitted, keyed by the Poll object.
     * Weak keys let an entry disappear once nothing else holds the poll. drawPollAnswers removes
     * the entry on every redraw, so ticks do not survive a redraw.
     */
    private final Map<Attachment.Poll, ArrayList<Integer>> pendingPollAnswers = new WeakHashMap<>();


    /**
     * The context must resolve to an Activity through UIUtils.scanForActivity, because the screen
     * width is read from that activity's window manager.
     */
    public FetchPostHelper(Context context, ImageCache imgCache) {

        this.context = context;
        this.imgCache = imgCache;
        // Attachment.closest_image_size is a static field, so creating any helper sets the
        // preferred photo size for every Attachment in the process.
        Attachment.closest_image_size = context.getString(R.string.photo_mid_size);
        MyLog.log("Selected image size:" + Attachment.closest_image_size);
        System.gc();

        image_camera_200 = R.drawable.camera_200;
        videoWidthPX = context.getResources().getInteger(R.integer.video_width);
        stickerSizePX = UIUtils.getPixelsFromDp(128); // default sticker size
        context.getResources().getDimensionPixelSize(R.dimen.sticker_size_dialog);

        // The display size is read once here; rotating the screen does not update mScreenWidth for
        // an existing helper.
        Display display = UIUtils.scanForActivity(context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

    }

    /**
     * Runs the callback registered with setOnRefreshAdapterListener; without one this is a no-op.
     */
    private void refreshAdapter() {
        if (onAdapterRefresh != null)
            onAdapterRefresh.run();
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public FetchPostHelper setOnRefreshAdapterListener(Runnable runnable) {
        onAdapterRefresh = runnable;
        return this;
    }

    /**
     * Any value other than -1 makes fetchView skip measuring the parent; passing -1 turns
     * measuring back on. Unlike setWidth, this setter also accepts 0 and negative values.
     */
    public void setImageForceWidth(int pixels) { // fetchView() - set auto
        this.mWidth = pixels;
    }

    /**
     * With an unknown width, every call registers a layout listener and renders later. With a
     * known width it renders at once, unless the parent's tag is true, which marks a deferred
     * render still waiting in initParentSizes; this stops a second call from drawing over the
     * pending one.
     */
    public void fetchView(Attachment attachment, LinearLayout parent) {        // Init base views

        if (mWidth == -1)
            initParentSizes(attachment, parent);
        else {
            // The parent's tag must be null or a Boolean here; initParentSizes is what sets it to
            // true and back to false.
            boolean isInit = parent.getTag() != null && ((Boolean) parent.getTag());
            if (!isInit)
                fetch(attachment, parent);
        }
    }

    /**
     * Marks the parent as pending, waits for its next global layout, then renders once. The
     * listener removes itself first so later layout passes do not render again. If the parent
     * measures 0, for example before it is shown, videoWidthPX is used instead; the tag is reset
     * to false after fetch so later fetchView calls render directly.
     */
    void initParentSizes(Attachment att, LinearLayout parent) {
        ViewTreeObserver vto = parent.getViewTreeObserver();

        parent.setTag(true);
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                UIUtils.removeGlobalLayoutListener(parent, this);
                // Another listener or a setter may already have filled mWidth before this layout
                // pass; in that case the earlier value is kept and this parent's width is ignored.
                if (mWidth == -1) // width set
                    mWidth = parent.getWidth();

                if (mWidth == 0)
                    mWidth = videoWidthPX;

                fetch(att, parent);
                parent.setTag(false);
            }
        });
    }

    /**
     * Builds every section of one Attachment into parent. Existing children are removed first, so
     * calling it again for a recycled parent redraws instead of appending. The order of the checks
     * below is the order the sections appear on screen.
     */
    void fetch(Attachment att, LinearLayout parent) {
        if (parent.getChildCount() > 0)
            parent.removeAllViews();

        // Add Poll
        News newsParent = att.attachParent;

        // A poll attached to a News item is drawn as a preview in lists and in full when
        // setSingle(true) was called; a poll without a News parent is always drawn in full.
        if(newsParent != null) {
            if (att.poll != null) {
                if(!isSingle)
                    fetchPollPreview(newsParent, parent);
                else
                    fetchPollFull(att.poll, parent);
            }
        } else {
            if (att.poll != null)
                fetchPollFull(att.poll, parent);
        }

        // Albums
        if (!att.albums.isEmpty())
            fetchAlbums(att, parent);

        // Images
        if (att.images.size() > 0)
            try {
                // Photo layout failures are sent to ACRA without crashing, so the sections after
                // the images are still drawn.
                fetchPhotos(att, parent);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }

        // Videos
        if (!att.videos.isEmpty())
            fetchVideos(att, parent);

        //gifs
        if (!att.gifs.isEmpty())
            fetchGifs(att, parent);

        // Audios
        if (!att.audios.isEmpty())
            fetchAudios(att, parent);

        // notes
        if (att.notes.size() > 0)
            fetchNotes(att, parent);

        // wikipage
        if (att.wikipage != null)
            fetchWikipage(att, parent);

        // Voices
        if (att.voices.size() > 0)
            fetchVoices(att, parent);

        // docs
        if (!att.docs.isEmpty())
            fetchDocuments(att, parent);

        // Links
        if (att.link != null)
            fetchLink(att.link, parent);

        // Product
        if (att.product != null)
            fetchProduct(att.product, parent);

        // Sticker
        if (att.sticker != null)
            fetchSticker(att.sticker, parent);

        // Geo Location
        if (att.geo != null)
            fetchGeoLocation(att.geo, parent);

        // Gift
        if (att.gift != null)
            fetchGift(att.gift, parent);

        // Graffiti
        if (att.graffiti != null)
            fetchGraffiti(att.graffiti, parent);

        // VKCall
        if (att.call != null)
            fetchVKCall(att.call, parent);

        // Storis
        if (att.story != null)
            fetchStoris(att.story, parent);

        // Podcast and narrative sections come last, below every other attachment kind.
        if (att.podcast != null)
            fetchPodcast(att.podcast, parent);

        if (att.narrative != null)
            fetchNarrative(att.narrative, parent);
    }

    /**
     * Adds one sticker image of stickerSizePX square, centred, that opens the sticker menu on tap
     * or long press.
     */
    private void fetchSticker(final Attachment.Sticker sticker, LinearLayout parent) {

        ImageView iv = new ImageView(context);
        parent.addView(iv);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();

        lp.width = stickerSizePX;
        lp.height = stickerSizePX;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        String imageSrc = "";
        // Picks the smallest variant that still covers the box. For example at 2x density the box
        // is 256 px, which is not above 256 but above 128, so photo_256 is used; at 3x density it
        // is 384 px and photo_352 is used; at 1x it is 128 px and photo_128 is used.
        if (stickerSizePX > 256) {
            imageSrc = sticker.photo_352;
        } else if (stickerSizePX > 128) {
            imageSrc = sticker.photo_256;
        } else if (stickerSizePX > 64) {
            imageSrc = sticker.photo_128;
        } else {
            imageSrc = sticker.photo_64;
        }

        if (UiHelper.isNight())
            imageSrc = imageSrc + "b"; // auto-select theme item images

        iv.setAdjustViewBounds(true);
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgCache.setKeepQuality(imageSrc);
        imgCache.setImageOrLoad(iv, imageSrc, R.drawable.sticker_loading);
        // The sticker rides on the view under the key item_graffiti; onStickerClick reads it back
        // with the same key.
        iv.setTag(R.id.item_graffiti, sticker);

        iv.setOnClickListener(onStickerClick);
        iv.setOnLongClickListener(onStickerLongClick);
    }

    /**
     * Tap handler for stickers: shows a popup with three actions. Item ids 1, 4 and 5 map to the
     * cases below; returning false leaves the item click to the menu's default handling.
     */
    private final View.OnClickListener onStickerClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            final Attachment.Sticker sticker = (Attachment.Sticker) p1.getTag(R.id.item_graffiti);
            final Activity act = UIUtils.scanForActivity(p1.getContext());

            PopupMenu popup = new PopupMenu(p1.getContext(), p1);
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.action_add_sticker);
            popup.getMenu().add(Menu.NONE, 4, Menu.NONE, R.string.action_add_to_doc);
            popup.getMenu().add(Menu.NONE, 5, Menu.NONE, R.string.action_menu_save_image);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1: // add to graffiti
                            CommonUtils.saveStickerAsGraffiti(act, sticker);
                            break;

                        case 3: // open sticker set
                            CommonUtils.showStickerSetByOfficialStickers(sticker.product_id, act);

                            break;
                        case 4: // add to doc
                            CommonUtils.downloadStickerAndAddToDoc(context, sticker);
                            break;
                        case 5: // sticker save
                            // Saves the largest variant with the "b" suffix whatever the theme,
                            // named "sticker_" plus the sticker id after filename cleaning, with a
                            // png extension.
                            new DownloadToGalleryHelper(context, sticker.getMax() + "b")
                                    .setFileName(FileUtils2.setValidFilename("sticker_" + sticker.id))
                                    .setExt("png")
                                    .download();
                            break;
                    }

                    return false;
                }
            });
        }
    };

    /**
     * A long press shows the same menu as a tap and returns true so no further long-click handling
     * runs.
     */
    private static final View.OnLongClickListener onStickerLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            view.performClick();

            return true;
        }
    };

    /**
     * Adds one graffiti image in its own vertical wrapper, sized like a sticker, with tap and
     * long-press handlers.
     */
    private void fetchGraffiti(Attachment.Graffiti graf, LinearLayout parent) {

        LinearLayout lv = new LinearLayout(context);
        lv.setOrientation(LinearLayout.VERTICAL);
        parent.addView(lv);

        ImageView iv = new ImageView(context);
        lv.addView(iv);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();

        lp.width = stickerSizePX;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.height = stickerSizePX;

        iv.setAdjustViewBounds(true);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(lp);
        // A file: URL points to a local image, which is decoded right away from the URI path; if
        // decoding returns null the loading drawable stays. Other URLs go through the image cache.
        if(graf.url.startsWith("file:")){ // full local file
            Uri uri = Uri.parse(graf.url);
            Bitmap bmp = imgCache.getImageFromFileSrc(uri.getPath());
            if(bmp != null)
                iv.setImageBitmap(bmp);
            else
                iv.setImageResource(R.drawable.sticker_loading);
        } else {
            imgCache.setKeepQuality(graf.url);
            imgCache.setImageOrLoad(iv, graf.url, R.drawable.sticker_loading);
        }
        iv.setTag(R.id.item_graffiti, graf);
        iv.setOnClickListener(onGraffitiClick);
        iv.setOnLongClickListener(onGraffitiLongClick);
    }

    /**
     * Long press always opens the graffiti menu and consumes the event.
     */
    private static final View.OnLongClickListener onGraffitiLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View p1) {
            onGraffityLongClick(p1);
            return true;
        }
    };
    /**
     * Tap handler for graffiti. Without an owner_id nothing happens. The title decides the action:
     * a sticker set id opens that set, a custom graffiti id opens the custom set, anything else
     * falls back to the long-press menu.
     */
    private static final View.OnClickListener onGraffitiClick = p1 -> {
        final Attachment.Graffiti graffiti = (Attachment.Graffiti) p1.getTag(R.id.item_graffiti);

        if (graffiti.owner_id == null) return;

        // info_state 0 starts loading the title for this view; 1 means a load is running, so the
        // tap is ignored and repeated taps start no second load. Only 2 and above reach the title
        // parsing.
        if (graffiti.info_state <= 1) { // title not loaded yet or loading
            if (graffiti.info_state == 0)
                CommonUtils.loadGraffitiTitle(graffiti, p1);
            return;
        }

        final Context ctx = p1.getContext();
        final String title = graffiti.getTitle();
        if(title.contains("_id_")){ // Стикердовские графити
            // Example: title "pack_id_42.png" gives fromIndex 4 + 4 = 8 and toIndex 10 (the last
            // dot), so the substring is "42", which is numeric and opens set 42.
            int fromIndex = graffiti.title.indexOf("_id_") + 4;
            int toIndex = graffiti.title.lastIndexOf(".");
            if (toIndex > fromIndex) { // попробуем распарсить номер стикерпака
                String indexValue = graffiti.title.substring(fromIndex, toIndex);
                if (Utils.isNumeric(indexValue)) {
                    int index = Integer.parseInt(indexValue);
                    FragmentStickerSet fStickerSet = FragmentStickerSet.getInstance();
                    fStickerSet.setIndex = index;

                    FragmentActivity fra = (FragmentActivity) UIUtils.scanForActivity(ctx);
                    // The dialog is only shown while the activity is not finishing; the cast
                    // requires the context to resolve to a FragmentActivity.
                    if(!fra.isFinishing())
                        fStickerSet.show(fra.getSupportFragmentManager(), "stickerdlg");
                    return;
                }
            }
        } else if(title.contains("GRAF_cid_")) { // пользовательские графити
            // Example: title "GRAF_cid_abc_1" gives fromIndex 0 + 9 = 9 and toIndex 12 (the last
            // underscore), so cid is "abc" and the link becomes "GRAF_cid_abc". For "GRAF_cid_abc"
            // the last underscore is at 8, below 9, so the tap falls through to the long-press
            // menu.
            int fromIndex = graffiti.title.indexOf("GRAF_cid_") + "GRAF_cid_".length();
            int toIndex = graffiti.title.lastIndexOf("_");
            if (toIndex > fromIndex) {
                final String cid = graffiti.title.substring(fromIndex, toIndex);

                FragmentStickerSet stdlg = FragmentStickerSet.getInstance();
                stdlg.customSetLink = "GRAF_cid_" + cid;

                FragmentActivity fra = (FragmentActivity) UIUtils.scanForActivity(ctx);
                if(!fra.isFinishing())
                    stdlg.show(fra.getSupportFragmentManager(), "stickerdlg");
                return;
            }
        }

        // Any graffity item
        p1.performLongClick();
    };

    /**
     * Builds the graffiti popup. Items 1, 4 and 2 are always present; item 3, which opens a
     * sticker set, is added only when the title yields a numeric sticker set id or a custom
     * graffiti id, using the same parsing as onGraffitiClick. Those ids are copied into finals for
     * the lambda.
     */
    private static void onGraffityLongClick(final View p1) {
        final Attachment.Graffiti graffiti = (Attachment.Graffiti) p1.getTag(R.id.item_graffiti);
        if (graffiti.owner_id == null) return;

        final Context context = p1.getContext();
        PopupMenu popup = new PopupMenu(p1.getContext(), p1);
        // 0 doubles as "no sticker set id", so a parsed id of 0 leaves setIndex untouched in case
        // 3.
        int stickerId = 0;
        String customGraffiti = null;
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.action_add_sticker);
        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, R.string.action_add_to_doc);
        popup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.action_menu_save_image);

        // Stickers
        String graffityTitle = graffiti.getTitle();
        if(graffityTitle.contains("_id_")){ // Стикердовские графити
            int fromIndex = graffiti.title.indexOf("_id_") + 4;
            int toIndex = graffiti.title.lastIndexOf(".");
            if (toIndex > fromIndex) {
                String indexValue = graffiti.title.substring(fromIndex, toIndex);
                if (Utils.isNumeric(indexValue)) {
                    stickerId = Integer.valueOf(indexValue);
                    popup.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.action_show_sticker_set);
                }
            }
        } else if(graffityTitle.contains("GRAF_cid_")) { // пользовательские графити
            int fromIndex = graffiti.title.indexOf("GRAF_cid_") + "GRAF_cid_".length();
            int toIndex = graffiti.title.lastIndexOf("_");
            if (toIndex > fromIndex) {
                customGraffiti = graffiti.title.substring(fromIndex, toIndex);
                popup.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.action_show_sticker_set);
            }
        }

        popup.show();


        // Save var
        final int  _stickerId = stickerId;
        final String _customGraffiti = customGraffiti;

        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                // Stores the graffiti as an external sticker, records the change in the
                // "added_stickers_changed" setting, and refreshes the keyboard right away when the
                // context implements OnUpdateAdded.
                case 1: // Добавить в стикеры
                    DBHelper.getInstance().addExternalSticker(graffiti);
                    MyToast.toast(context, R.string.toast_sticker_added);
                    Sets.set("added_stickers_changed", true);
                    if(context instanceof StickerKeyboardUpdate.OnUpdateAdded) // refresh keyboard if can
                        ((StickerKeyboardUpdate.OnUpdateAdded)context).onStickerAdded();
                    break;
                case 2:
                    // The file name joins the title without its extension, the owner id and the
                    // graffiti id, cleaned into a valid filename, saved as png.
                    String imageTitle = FileUtils2.getBaseName(graffiti.title);
                    new DownloadToGalleryHelper(context, graffiti.url)
                            .setFileName(FileUtils2.setValidFilename(imageTitle + "_" + graffiti.owner_id + "_" + graffiti.id))
                            .setExt("png").download();
                    break;
                case 3:
                    FragmentStickerSet fStickerSet = FragmentStickerSet.getInstance();
                    // A sticker set id wins over a custom graffiti id; the title parsing can only
                    // produce one of them anyway.
                    if(_stickerId != 0 )
                        fStickerSet.setIndex = _stickerId;
                    else if(_customGraffiti != null){
                        fStickerSet.customSetLink = "GRAF_cid_" + _customGraffiti;
                    }

                    fStickerSet.show(((FragmentActivity) UIUtils.scanForActivity(context)).getSupportFragmentManager(), "stickerdlg");
                    break;

                case 4:
                    // Graffiti owned by the current user goes through downloadGraffityAndAddToDoc;
                    // anyone else's goes through addGraffitiToDoc.
                    if (graffiti.owner_id.equals(VkApi.getUserId()))
                        CommonUtils.downloadGraffityAndAddToDoc(context, graffiti);

                    else
                        CommonUtils.addGraffitiToDoc(context, graffiti);
            }

            return false;
        });
    }

    /**
     * Adds a tappable location block: label, pin icon, optional place title and a second line with
     * country and city or raw coordinates. The Geo object is the block's tag, read by onGeoClick.
     */
    private void fetchGeoLocation(final Attachment.Geo location, LinearLayout parent) {
        LinearLayout ll = new LinearLayout(context);
        parent.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).setMargins(0, 5, 0, 5);

        ll.setOnClickListener(onGeoClick);
        ll.setTag(location);
        UIUtils.setBackgroundResource(ll, android.R.attr.selectableItemBackground);
        ll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        TextView attachType = new TextView(context);
        attachType.setText(R.string.attach_geotag);
        ll.addView(attachType);
        attachType.setTextColor(context.getResources().getColor(R.color.md_grey_500));

        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(l2);
        // This second setPadding replaces the 3 px left padding set above with 4 px top and bottom
        // padding.
        ll.setPadding(0, 4, 0, 4);

        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_attached_geo);
        l2.addView(iv);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 0);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).width = 50;
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).height = 50;


        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.VERTICAL);
        l2.addView(l3);
        l3.setGravity(Gravity.TOP);


        // The place title line is added only when the title is not empty.
        if (!location.title.isEmpty()) {
            TextView tv2 = new TextView(context);
            tv2.setGravity(Gravity.TOP);
            tv2.setText(location.title);
            tv2.setTextColor(Color.GRAY);
            l3.addView(tv2);
            tv2.setMaxLines(2);
            UIUtils.setTextColotRes(tv2, R.color.md_blue_500);
        }
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.TOP);

        // Coordinates are shown only when both country and city are empty. Example: empty country
        // and city give "55.7,37.6"; country "X" with an empty city gives "X, ".
        if (location.country.isEmpty() && location.city.isEmpty()) { // Location
            tv.setText(location.latitude + "," + location.longitude);
        } else {
            tv.setText(location.country + ", " + location.city);
        }

        tv.setTextColor(Color.GRAY);
        tv.setMaxLines(2);
        l3.addView(tv);
    }

    // Implementation click
    private static final View.OnClickListener onGeoClick = new View.OnClickListener() {
        // Builds a "geo:latitude,longitude" URI and opens it with ACTION_VIEW. Any exception, such
        // as no installed app handling geo URIs, is caught and shown as a toast asking to install
        // a maps app.
        @Override
        public void onClick(View v) {
            Attachment.Geo loc = (Attachment.Geo) v.getTag();
            final String src = String.format(Locale.ENGLISH, "geo:%s,%s", loc.latitude, loc.longitude);

            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(src));
                v.getContext().startActivity(i);
            } catch (Exception e) {
                MyToast.toast(v.getContext(), "Ошибка при открытии гео-ссылки.\nУстановите приложение для показа карт (Яндекс.Карты либо GoogleMaps)");
            }
        }
    };

    /**
     * Adds a gift label and the gift's 200 px picture, centred, 256 px high.
     */
    private void fetchGift(Attachment.Gift gift, LinearLayout parent) {
        TextView tv = new TextView(context);
        tv.setText(R.string.attach_gift);
        UIUtils.setTextColotRes(tv, R.color.md_blue_300);
        parent.addView(tv);


        ImageView iv = new ImageView(context);
        iv.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(iv);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.weight = 256;
        lp.height = 256;
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgCache.setImageOrLoad(iv, gift.image.photo_200, 0);
    }

    /**
     * Short poll form for lists: question with a poll icon and a total votes line. Tapping the
     * question opens the full post, where the poll is drawn in full. The poll is read from
     * news.attachment, not from the attachment passed to fetch.
     */
    private void fetchPollPreview(final News news, LinearLayout parent) {
        final Attachment.Poll _opros = news.attachment.poll;

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));
        parent.addView(ll);

        TextView question = new TextView(context);
        ll.addView(question);
        UIUtils.setTextColotRes(question, R.color.title_text);
        question.setText(_opros.parsedQuestion);
        question.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poll, 0, 0, 0);
        question.setCompoundDrawablePadding(5);
        question.setTag(R.id.id_wallpost_item, news);
        question.setOnClickListener(onPollPreviewClick);

        TextView votes = new TextView(context);
        ll.addView(votes);
        // The anonymous and public wording differ; both strings take the total vote count as their
        // only argument.
        if (_opros.isAnonimous)
            votes.setText(context.getString(R.string.poll_anonimous_votes, _opros.totalVotes));
        else
            votes.setText(context.getString(R.string.poll_votes, _opros.totalVotes));
        votes.setTextColor(Color.GRAY);

    }

    /**
     * Opens ActivitySingleWallPost for the News stored under id_wallpost_item, passing true as its
     * third argument.
     */
    static final View.OnClickListener onPollPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            News item = (News) p1.getTag(R.id.id_wallpost_item);
            ActivitySingleWallPost.startNewInstance(p1.getContext(), item, true);
        }
    };

    /**
     * Full poll form: question, optional end date line, total votes line, an optional note that
     * unvoting is disabled, then the answers container that drawPollAnswers fills.
     */
    private void fetchPollFull(Attachment.Poll _opros, LinearLayout parent) {
        final Context ctx = context;

        TextView question = new TextView(ctx);
        UIUtils.setTextColotRes(question, R.color.title_text);
        question.setText(_opros.parsedQuestion);
        question.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poll, 0, 0, 0);
        question.setCompoundDrawablePadding(5);

        parent.addView(question);

        // endDate is in seconds since the epoch; 0 or less means the poll has no end date, so no
        // line is shown. A date earlier than now switches the text to the "finished" form.
        if (_opros.endDate > 0) {
            String dateStops = ctx.getString(R.string.dateformat_full);
            String endsText = "Опрос продлится до " + Utils.TimestampToDate(_opros.endDate, dateStops);

            if (_opros.endDate < (System.currentTimeMillis() / 1000))
                endsText = "Опрос завершён " + Utils.TimestampToDate(_opros.endDate, dateStops);

            TextView endsTxt = new TextView(ctx);
            endsTxt.setText(endsText);
            endsTxt.setTextColor(Color.GRAY);
            parent.addView(endsTxt);
        }

        TextView votes = new TextView(ctx);
        if (_opros.isAnonimous)
            votes.setText(ctx.getString(R.string.poll_anonimous_votes, _opros.totalVotes));
        else
            votes.setText(ctx.getString(R.string.poll_votes, _opros.totalVotes));

        votes.setTextColor(Color.GRAY);
        parent.addView(votes);

        if (_opros.disable_unvote) { // Show that unvote disabled
            TextView disableVote = new TextView(ctx);
            disableVote.setId(R.id.tv_poll_disable_unvote);
            disableVote.setText(R.string.poll_unvote_disabled);
            UIUtils.setTextColotRes(disableVote, R.color.colorPrimary);
            parent.addView(disableVote);
        }

        LinearLayout options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        parent.addView(options);

        // The vote handlers later take this total votes view from the container's tag to update it
        // without rebuilding the whole poll.
        options.setTag(R.id.poll_total_votes_view, votes); // save for future using

        drawPollAnswers(options, _opros);
    }

    /**
     * Fills the answers container for a poll and sets the container's own tap and long-press
     * behaviour. Every vote handler clears the container and calls this again after changing the
     * poll, so it must rebuild the rows from the Poll object alone.
     */
    private void drawPollAnswers(LinearLayout options, final Attachment.Poll _opros) {
        final Context ctx = context;
        // Clearing the pending ticks here means every redraw starts multiple-choice checkboxes
        // unticked with no stored selection.
        pendingPollAnswers.remove(_opros);

        // An answered poll takes taps on the container for hints and long presses for retracting
        // the vote.
        if (_opros.isAnswered()) { // disable click options
            options.setOnClickListener(v -> {
                if(_opros.disable_unvote){
                    new MyToast(ctx).fast(R.string.poll_unvote_disabled_toast);
                } else if(_opros.canVote) {
                    new MyToast(ctx).fast(R.string.poll_hint_retract_vote);
                }
            });
            // Retracting is only possible while voting is allowed and unvoting is not disabled;
            // otherwise false lets the long press fall through.
            options.setOnLongClickListener(v -> {
                if(_opros.canVote && !_opros.disable_unvote) {
                    // The user's first chosen answer id is sent with the delete request. Locally,
                    // every answer the user chose is decremented.
                    new VkApi(options.getContext()).threadApi("polls.deleteVote", "owner_id", _opros.ownerId, "poll_id", _opros.id, "answer_id", _opros.answer_ids[0] + "");
                    new MyToast(options.getContext()).fast("Голос удалён");
                    // Local counts change right after the request is queued, without waiting for
                    // its result: the total drops by one and each answer the user chose drops by
                    // one.
                    _opros.totalVotes--;
                    for (Attachment.PollAnswer answer : _opros.answers) {
                        for (int userAnswer : _opros.answer_ids) {
                            if (answer.id == userAnswer) {
                                answer.votes--;
                                break;
                            }
                        }
                    }
                    // An empty answer_ids makes the redraw below show voting controls again when
                    // canVote is true.
                    _opros.answer_ids = new Integer[0];

                    // Force recreate
                    options.removeAllViews();
                    drawPollAnswers(options, _opros);
                    return true; // remove vote
                }

                return false;
            });
        } else { // unvote allow
            // An unanswered poll leaves the container without handlers; the answer controls take
            // the taps.
            options.setOnClickListener(null);
            options.setOnLongClickListener(null);
        }

        // options
        final int usersCount = _opros.totalVotes;
        float votePercent = 0;
        if (usersCount > 0)
            votePercent = 100f / usersCount;

        // The pattern always prints at least one integer digit and exactly one decimal, for
        // example "0.0", "37.5" or "100.0".
        DecimalFormat df = new DecimalFormat("##0.0");

        // progress bars are scaled to the answer with the most votes
        int maxVotesAnswer = 0;
        for (Attachment.PollAnswer answer : _opros.answers)
            if (answer.votes > maxVotesAnswer) maxVotesAnswer = answer.votes;

        for (final Attachment.PollAnswer answer : _opros.answers) {
            int votes = answer.votes;
            String votePercentStr = df.format(votes * votePercent);

            LinearLayout llOption = new LinearLayout(ctx);
            llOption.setOrientation(LinearLayout.VERTICAL);
            options.addView(llOption);

            TextView voteCount = new TextView(ctx);

            // Controls are shown only while the user may vote and has no recorded answer:
            // checkboxes for multiple choice, radio buttons otherwise. Each row holds its own
            // button, so radio buttons are not grouped with each other.
            if (_opros.canVote && _opros.answer_ids.length == 0) {
                CompoundButton compoundButton;
                if (_opros.isMultiple) {
                    compoundButton = new CheckBox(ctx);
                } else {
                    compoundButton = new RadioButton(ctx);
                }

                compoundButton.setText(answer.text);

                llOption.addView(compoundButton);
                // The poll, answer, count view and container ride on the button's tags so the
                // shared mPollVoteClick listener can work without other state.
                compoundButton.setTag(R.id.poll_id, _opros);
                compoundButton.setTag(R.id.poll_answer_id, answer);
                compoundButton.setTag(R.id.poll_countview_id, voteCount);
                compoundButton.setTag(R.id.poll_layer_id, options);

                compoundButton.setOnCheckedChangeListener(mPollVoteClick);
            } else {
                TextView option = new TextView(ctx);
                llOption.addView(option);

                option.setText(answer.text);
                option.setPadding(5, 10, 0, 0);

                // In the read-only form, every answer the user chose is drawn bold in the active
                // colour.
                for (int userAnswer : _opros.answer_ids) {
                    if (answer.id == userAnswer) { // selected answer (vote)
                        UIUtils.setTextColotRes(option, R.color.btn_text_active_color);
                        option.setTypeface(null, Typeface.BOLD);
                    }
                }

            }

            ProgressBar bar = new ProgressBar(
                    ctx,
                    null,
                    android.R.attr.progressBarStyleHorizontal);

            bar.setProgressDrawable(
                    ctx.getResources().getDrawable(R.drawable.progressba_poll_style));
            bar.setMax(100);
            int max = 100;
            // Bars are scaled to the answer with the most votes. Example: a top answer with 4
            // votes gives 25 per vote, so 3 votes fill 75 and the top answer fills 100. When every
            // answer has 0 votes, 100/0f is Infinity and Infinity times 0 is NaN, which the int
            // cast turns into 0, so all bars are empty.
            float coefficient = max / (float) maxVotesAnswer;
            bar.setProgress((int) (coefficient * answer.votes));
            llOption.addView(bar);
            // The bar is 10 px high; the params are set again so the new height is applied.
            bar.getLayoutParams().height = 10;
            bar.setLayoutParams(bar.getLayoutParams());
            llOption.addView(voteCount);

            voteCount.setPadding(20, 0, 0, 0);
            UIUtils.setTextColotRes(voteCount, R.color.md_blue_800);
            // Example text for 3 of 8 votes: "3", the plural word from plural_poll_votes for 3, ".
            // 37.5%".
            voteCount.setText(
                    answer.votes
                            + " "
                            + Utils.pluralValue(ctx, R.array.plural_poll_votes, answer.votes)
                            + ". "
                            + votePercentStr + "%"
            );
        }

        // Multiple-choice polls get a submit button, because ticking a checkbox only records the
        // choice. Once the user has voted the button is shown disabled with a different label.
        if (_opros.isMultiple && _opros.canVote) { // add button when can multiple vote
            Button btn = new Button(ctx);
            btn.setText("Проголосовать");
            options.addView(btn);

            if (_opros.answer_ids.length > 0) { // If I vote, can't vote again
                btn.setText("Вы уже проголосовали");
                btn.setEnabled(false);
            }
            // The poll and the container ride on the button's tags for
            // onPollMultipleSendAnswersClick.
            btn.setTag(R.id.poll_id, _opros);
            btn.setTag(R.id.poll_layer_id, options);

            UIUtils.setTextColotRes(btn, R.color.md_teal_500);
            btn.setBackgroundResource(UIUtils.getResourceAttr(ctx, R.attr.selectableItemBackground));
            btn.setOnClickListener(onPollMultipleSendAnswersClick);
        }
    }

    /**
     * Submits the checkboxes collected for the poll. The local counts are updated and the poll
     * redrawn before the request is sent, so the UI does not wait for the network.
     */
    private final View.OnClickListener onPollMultipleSendAnswersClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pending list is looked up by the Poll object from the button's tag; no entry or
            // an empty one shows a toast and sends nothing.
            ArrayList<Integer> pending = pendingPollAnswers.get(v.getTag(R.id.poll_id));
            if (pending == null || pending.isEmpty()) {
                MyToast.toast(v.getContext(), "Выберите вариант ответа для голосования");
                return;
            }

            // User vote
            v.setVisibility(View.GONE);
            LinearLayout parent = (LinearLayout) v.getTag(R.id.poll_layer_id);
            final TextView countview = (TextView) parent.getTag(R.id.poll_total_votes_view);


            final Attachment.Poll _opros = (Attachment.Poll) v.getTag(R.id.poll_id);
            // Example: pending [2, 5] with 10 total votes makes answers 2 and 5 gain one vote
            // each, sets answer_ids to [2, 5] and the total to 12.
            _opros.answer_ids = pending.toArray(new Integer[0]);
            // recalculate
            for (int existVoteId : _opros.answer_ids)
                for (Attachment.PollAnswer answer : _opros.answers)
                    if (answer.id == existVoteId) {
                        answer.votes++;
                    }

            _opros.totalVotes += _opros.answer_ids.length;
            countview.setText(
                    _opros.isAnonimous ?
                            "Анонимное, проголосовало: " + _opros.totalVotes :
                            "Проголосовало: " + _opros.totalVotes);

            // The redraw removes the pending entry for this poll and rebuilds the rows as
            // read-only text with a disabled submit button, since answer_ids is no longer empty.
            parent.removeAllViews();

            drawPollAnswers(parent, _opros);

            // Example: answer_ids [2, 5] is sent as "2,5".
            String answer_ids = TextUtils.join(",", _opros.answer_ids);
            new VkApi(context).threadApi("polls.addVote", "owner_id", _opros.ownerId, "poll_id", _opros.id, "answer_ids", answer_ids);
            MyToast.toastL(v.getContext(), "Ваш голос учтён");
        }
    };

    /**
     * A checkbox only records its id until the vote button is pressed: checking lists the id once,
     * unchecking takes it out. A radio button votes at once.
     */
    private final CompoundButton.OnCheckedChangeListener mPollVoteClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Attachment.Poll _opros = (Attachment.Poll) buttonView.getTag(R.id.poll_id);
            Attachment.PollAnswer ans = (Attachment.PollAnswer) buttonView.getTag(R.id.poll_answer_id);

            // Removing before adding keeps each id at most once in the pending list, whatever
            // order the check events come in.
            if (_opros.isMultiple) { // all checkboxes will update at buttonClick()
                ArrayList<Integer> pending = pendingPollAnswers.get(_opros);
                if (pending == null) {
                    pending = new ArrayList<>();
                    pendingPollAnswers.put(_opros, pending);
                }
                pending.remove(Integer.valueOf(ans.id));
                if (isChecked) pending.add(ans.id);
            } else { // radiobuttons
                // A radio button is only drawn before voting, but if the poll already has an
                // answer the tick is undone. setChecked(false) fires this listener again, and that
                // second call changes nothing because the button is already unticked.
                if (_opros.answer_ids.length > 0) // already voted
                    buttonView.setChecked(false);
                else {
                    // answer_ids is empty on this path, so the new array holds exactly this
                    // answer's id.
                    ArrayList<Integer> userAnswers = new ArrayList<Integer>(Arrays.asList(_opros.answer_ids));
                    userAnswers.add(ans.id);
                    _opros.answer_ids = userAnswers.toArray(new Integer[1]);

                    LinearLayout parent = (LinearLayout) buttonView.getTag(R.id.poll_layer_id);
                    final TextView countview = (TextView) parent.getTag(R.id.poll_total_votes_view);
                    // The total and the chosen answer each gain one vote, the request carries the
                    // single answer id, and the redraw replaces the radio buttons with read-only
                    // rows.
                    _opros.totalVotes++;
                    ans.votes++;
                    new MyToast(context).fast("Ваш голос учтён");

                    new VkApi(context).threadApi("polls.addVote", "owner_id", _opros.ownerId, "poll_id", _opros.id, "answer_ids", ans.id + "");

                    countview.setText(
                            _opros.isAnonimous ?
                                    context.getString(R.string.poll_anonimous_votes, _opros.totalVotes) :
                                    context.getString(R.string.poll_votes, _opros.totalVotes));

                    parent.removeAllViews();
                    drawPollAnswers(parent, _opros);
                }
            }
        }
    };

    /**
     * Adds one album card per album, in list order.
     */
    void fetchAlbums(Attachment att, LinearLayout parent) {


        for (Attachment.PhotoAlbum album : att.albums) {
            fetchSingleAlbum(album, parent);
        }

    }

    /**
     * Adds an album card: the thumbnail fills a box at most 400 px wide and 264 px high, with the
     * title over a half-transparent band. Tapping opens the album through onAlbumClick.
     */
    private void fetchSingleAlbum(Attachment.PhotoAlbum album, LinearLayout parent) {
        RelativeLayout rl = new RelativeLayout(context);
        parent.addView(rl);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();

        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 5;
        lp.rightMargin = 4;
        lp.topMargin = 3;
        rl.setLayoutParams(lp);

        // Example: a 300 px parent gives a 300 px card; a 1080 px parent gives 400 px. The params
        // object is already attached to rl, so setting it after setLayoutParams still takes
        // effect.
        lp.width = Math.min(400, mWidth);
        lp.height = 264;
        ImageView iv_pre = new ImageView(context);
        imgCache.setImageOrLoad(iv_pre, album.thumb, image_camera_200);
        rl.addView(iv_pre);
        rl.setPadding(3, 2, 3, 0);
        iv_pre.setAdjustViewBounds(true);
        iv_pre.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_pre.setBackgroundColor(Color.WHITE);
        iv_pre.setTag(album);
        iv_pre.setOnClickListener(onAlbumClick);

        iv_pre.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        iv_pre.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        iv_pre.setAdjustViewBounds(true);
        iv_pre.setScaleType(ImageView.ScaleType.CENTER_CROP);

        TextView tv_title = new TextView(context);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setMaxLines(3);
        tv_title.setText(album.parsedTitle);
        tv_title.setGravity(Gravity.BOTTOM);
        tv_title.setPadding(10, 0, 4, 2);
        tv_title.setBackgroundResource(R.color.black_half_transparent);
        rl.addView(tv_title);
        RelativeLayout.LayoutParams lpTv = (RelativeLayout.LayoutParams) tv_title.getLayoutParams();
        lpTv.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Opens the photo album from the PhotoAlbum stored as the thumbnail's tag.
     */
    static final View.OnClickListener onAlbumClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Attachment.PhotoAlbum album = (Attachment.PhotoAlbum) p1.getTag();

            ActivitySingleImage.showPhotoAlbum(album.owner_id, album.id, p1.getContext());
        }
    };

    /**
     * Lays out 1 to 10 photos as rows of one, two or three tiles; any other count adds nothing.
     * Rows after the first are pushed down by 2 px. Rows of two placed under rows of three get
     * mWidth - 16 as their base width.
     */
    private void fetchPhotos(Attachment att, LinearLayout parent) {
        switch (att.images.size()) {
            case 1:
                fetchSingleImage(att, 0, parent, 0);
                break;
            case 2:
                fetch2Image(att, 0, parent, 0, 0);
                break;
            case 3: {
                // The third photo is drawn at the pair's total width so both rows line up.
                // Example: mWidth 700 with similar source heights gives two 345 px tiles, so
                // usedWidth is 345 + 345 + 10 = 700.
                int usedWidth = fetch2Image(att, 0, parent, 0, 0);
                fetchSingleImage(att, 2, parent, usedWidth);
            }
            break;
            case 4: {
                fetch2Image(att, 0, parent, 0, 0);
                fetch2Image(att, 2, parent, 2, 0);
            }
            break;
            case 5: {
                fetch3Image(att, 0, parent, 0);
                // Example: mWidth 700 gives a base of 684, so each of the two tiles is (684 - 10)
                // / 2 = 337 px.
                fetch2Image(att, 3, parent, 2, mWidth - 16);
            }
            break;
            case 6: {
                fetch3Image(att, 0, parent, 0);
                fetch3Image(att, 3, parent, 2);
            }
            break;
            case 7: {
                fetch3Image(att, 0, parent, 0);
                int usedWidth = mWidth - 16;
                fetch2Image(att, 3, parent, 2, usedWidth);
                fetch2Image(att, 5, parent, 2, usedWidth);
                break;
            }
            case 8: {
                fetch3Image(att, 0, parent, 0);
                fetch3Image(att, 3, parent, 2);
                int usedWidth = mWidth - 16;
                fetch2Image(att, 6, parent, 2, usedWidth);
                break;
            }
            case 9:
                fetch3Image(att, 0, parent, 0);
                fetch3Image(att, 3, parent, 2);
                fetch3Image(att, 6, parent, 2);
                break;
            case 10: {
                fetch3Image(att, 0, parent, 0);
                fetch3Image(att, 3, parent, 2);
                int usedWidth = mWidth - 16;
                fetch2Image(att, 6, parent, 2, usedWidth);
                fetch2Image(att, 8, parent, 2, usedWidth);
                break;
            }
        }
    }

    /**
     * Adds one preview per video: a thumbnail with a play icon in the centre, the title at the top
     * left and the duration at the bottom right. Tapping opens the video's comments screen unless
     * isLoadImageToView is set.
     */
    public void fetchVideos(Attachment att, LinearLayout parent) {
        for (Attachment.Video video : att.videos) {
            LinearLayout ll_parent = new LinearLayout(context);
            ll_parent.setOrientation(LinearLayout.VERTICAL);
            ll_parent.setGravity(Gravity.CENTER_HORIZONTAL);
            parent.addView(ll_parent);

            RelativeLayout rl = new RelativeLayout(context);
            ll_parent.addView(rl);
            rl.setPadding(2, 2, 2, 2);
            rl.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();

            // The preview is no wider than videoWidthPX or the content width; a width of 0 or
            // less, for example after setImageForceWidth(0), falls back to videoWidthPX. The
            // height comes from the 320×240 reference size through Utils.newHeightByWidth.
            lp.width = Math.min(videoWidthPX, mWidth);
            if (lp.width <= 0) lp.width = videoWidthPX;
            lp.height = Utils.newHeightByWidth(320, 240, lp.width);
            lp.setMargins(0, 5, 0, 5);

            ImageView iv_previewPhoto = new ImageView(context);
            rl.addView(iv_previewPhoto);
            iv_previewPhoto.setAdjustViewBounds(true);
            iv_previewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv_previewPhoto.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            iv_previewPhoto.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (!isLoadImageToView) {
                imgCache.setImageOrLoad(iv_previewPhoto, video.photo_url, image_camera_200);
                iv_previewPhoto.setOnClickListener(onVideoClick);
            } else {
                imgCache.loadImageToView(video.photo_url, iv_previewPhoto, R.drawable.camera_200);
                iv_previewPhoto.setId(R.id.id_video_item);
            }

            // The Video object is read back from this tag by onVideoClick.
            iv_previewPhoto.setTag(video);


            ImageView iv_playButton = new ImageView(context);
            iv_playButton.setImageResource(R.drawable.video_play);
            rl.addView(iv_playButton);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) iv_playButton.getLayoutParams();
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

            TextView titleView = new TextView(context);
            titleView.setTextColor(Color.WHITE);
            titleView.setText(video.title);
            titleView.setPadding(10, 0, 4, 2);
            titleView.setBackgroundResource(R.color.black_half_transparent);
            titleView.setMaxLines(3);

            rl.addView(titleView);

            RelativeLayout.LayoutParams lpView = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lpView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleView.setLayoutParams(lpView);

            TextView tv = new TextView(context);
            rl.addView(tv);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundResource(R.color.black_half_transparent);
            tv.setText(video.duration);
            tv.setGravity(Gravity.BOTTOM);
            tv.setPadding(2, 2, 2, 2);

            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // -1 is RelativeLayout.TRUE, so these are plain "align to parent right and bottom"
            // rules.
            lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            ((RelativeLayout.LayoutParams) tv.getLayoutParams()).setMargins(0, 0, 4, 2);
        }
    }


    /**
     * Adds gif tiles in horizontal rows, about 200 px per tile. The tile view carries the gif as
     * its tag, and onGifClick opens it in the gif screen.
     */
    void fetchGifs(Attachment att, LinearLayout parent) {

        LinearLayout ll_parent = null;

        int counter = 1;
        // Example: mWidth 700 gives 3 tiles per row and a tile width of (700 - 5 * 2) / 3 = 230
        // px, capped at 640. Below 200 px, maxImagesCount is 0 but rowSize is 1, so one full-width
        // tile per row.
        int maxImagesCount = mWidth / 200; // 200 - image width
        int rowSize = Math.max(1, maxImagesCount);
        int tileWidth = Math.min((mWidth - 5 * (rowSize - 1)) / rowSize, 640);
        for (Attachment.Doc gif : att.gifs) {
            if (counter == 1) {
                ll_parent = new LinearLayout(context);
                ll_parent.setOrientation(LinearLayout.HORIZONTAL);
                parent.addView(ll_parent);
                ll_parent.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // counter is the tile's place in its row plus one; once it passes maxImagesCount it
            // goes back to 1, so the next gif starts a new row. Example with 3 per row: gifs 1, 2
            // and 3 share a row, and gif 4 starts the next.
            counter++;
            if (counter > maxImagesCount) counter = 1;


            RelativeLayout rl = new RelativeLayout(context);
            ll_parent.addView(rl);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rl.getLayoutParams();
            lp2.width = tileWidth;
            lp2.height = Utils.newHeightByWidth(320, 240, lp2.width);
            // The tile that ends a row leaves counter at 1 and gets no right margin; the others
            // get 5 px.
            lp2.setMargins(0, 5, counter == 1 ? 0 : 5, 5);
            rl.setBackgroundColor(Color.WHITE);

            ImageView imageView = new ImageView(context);
            rl.addView(imageView);
            RelativeLayout.LayoutParams lp_rl = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lp_rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp_rl.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            // Retrieve image
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgCache.setImageOrLoad(imageView, gif.preview_url, image_camera_200);

            imageView.setOnClickListener(onGifClick);
            imageView.setTag(gif);
            imageView.bringToFront();

            TextView tv2 = new TextView(context);
            tv2.setText("." + gif.ext);
            rl.addView(tv2);
            lp_rl = (RelativeLayout.LayoutParams) tv2.getLayoutParams();
            // RelativeLayout.LayoutParams.MATCH_PARENT is -1, the same value as
            // RelativeLayout.TRUE, so these lines only set alignment rules.
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);


            tv2.setBackgroundResource(R.color.black_half_transparent);
            tv2.setTextColor(Color.WHITE);

            tv2.setPadding(1, 0, 2, 0);
            tv2.setId(R.id.id_gif_textview);

            TextView tv3 = new TextView(context);
            tv3.setSingleLine(true);
            tv3.setText(gif.title);

            rl.addView(tv3);
            lp_rl = (RelativeLayout.LayoutParams) tv3.getLayoutParams();
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The title stops left of the extension label, found by the id given to it above, so
            // the two do not overlap.
            lp_rl.addRule(RelativeLayout.LEFT_OF, R.id.id_gif_textview);
            lp_rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;


            tv3.setBackgroundResource(R.color.black_half_transparent);
            tv3.setTextColor(Color.WHITE);

            tv3.setPadding(1, 0, 0, 0);

            TextView tv_size = new TextView(context);
            tv_size.setText(gif.size);

            rl.addView(tv_size);
            lp_rl = (RelativeLayout.LayoutParams) tv_size.getLayoutParams();
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp_rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);


            tv_size.setBackgroundResource(R.color.black_half_transparent);
            tv_size.setTextColor(Color.WHITE);
            tv_size.setPadding(1, 1, 1, 0);
        }
    }

    /**
     * Copies the gif's title, URL, size, extension, access key, owner, id and video source into a
     * Bundle and starts ActivityFragment with type GIF.
     */
    private static final View.OnClickListener onGifClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Attachment.Gif gif = (Attachment.Gif) p1.getTag();

            Bundle args = new Bundle();

            args.putString("title", gif.title);
            args.putString("url", gif.url);
            args.putLong("size", gif.sizeBytes);
            args.putString("ext", gif.ext);
            args.putString("acc_key", gif.acc_key);
            args.putString("owner", gif.owner_id);
            args.putString("id", gif.id);
            args.putString("video", gif.videoSrc);

            args.putBoolean("gifFragment", true);
            args.putSerializable("type", ActivityFragment.FragmentType.GIF);
            p1.getContext().startActivity(new Intent(p1.getContext(), ActivityFragment.class).putExtras(args));
        }
    };

    /**
     * Adds one tappable row per audio with an icon, the artist and the song name; the Audio object
     * is the row's tag.
     */
    void fetchAudios(Attachment att, LinearLayout parent) {
        for (Attachment.Audio audio : att.audios) {
            LinearLayout l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            parent.addView(l2);

            l2.setPadding(3, 0, 0, 0);
            ((LinearLayout.LayoutParams) l2.getLayoutParams()).setMargins(0, 0, 0, 2);
            ((LinearLayout.LayoutParams) l2.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.ic_audio);

            iv.setPadding(0, 8, 4, 8);
            l2.addView(iv);
            l2.setTag(audio);
            l2.setOnClickListener(onAudioClick);

            LinearLayout l3 = new LinearLayout(context);
            l3.setOrientation(LinearLayout.VERTICAL);
            l2.addView(l3);
            l3.setPadding(0, 0, 2, 0);

            l3.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));

            TextView tv1 = new TextView(context);
            l3.addView(tv1);
            tv1.setText(audio.artist);
            tv1.setTextColor(context.getResources().getColor(R.color.title_text));
            tv1.setMaxLines(1);

            TextView tv = new TextView(context);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this is 12 sp.
            tv.setTextSize(2, 12);
            tv.setText(audio.song);
            tv.setMaxLines(1);

            l3.addView(tv);
        }
    }

    private static final View.OnClickListener onAudioClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Object obj = p1.getTag();
            final Attachment.Audio audio = (Attachment.Audio) obj;

            Snackbar bar = Snackbar.make(p1.getRootView().findViewById(android.R.id.content), R.string.toast_audio_copyrightsholder, 5000)
                    .setAction(R.string.title_button_open, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openUrl("https://vk.com/audio" + audio.owner_id + "_" + audio.id, p1.getContext());
                        }
                    });

            View sbView = bar.getView();

            bar.setActionTextColor(p1.getContext().getResources().getColor(R.color.vk_color));
            TextView txt = (TextView) sbView.findViewById(R.id.snackbar_text);
            txt.setMaxLines(4);
            txt.setTextSize(2, 13);
            TextView btn = (TextView) sbView.findViewById(R.id.snackbar_action);
            btn.setTextSize(2, 11.5f);
            UIUtils.setBackgroundResource(btn, android.R.attr.selectableItemBackground);
            bar.show();
        }
    };

    /**
     * Adds one photo centred in its own wrapper. baseWidth 0 lets the photo choose its width; any
     * other value forces it, as fetchPhotos does for the third of three photos. Tapping opens the
     * image viewer at this photo's index.
     */
    private void fetchSingleImage(Attachment att, int offset, LinearLayout parent, int baseWidth) {
        int startIndex = offset;
        Attachment.Photo image = att.images.get(startIndex);

        String midImage = image.getMidImage();
        boolean isLocal = midImage.startsWith("file:");
        LinearLayout ll_v3 = new LinearLayout(context);
        ll_v3.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_v3.setLayoutParams(_lp);
        _lp.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(ll_v3);

        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.WHITE);

        ll_v3.addView(imageView);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();

        int width = baseWidth;
        if (baseWidth == 0) { // if 3 images - baseWidth > 0
            // Width starts from Utils.minNoZero of the source width capped at mWidth, and mWidth.
            width = Utils.minNoZero(Math.min(image.srcW, mWidth), mWidth); // not greater than the width of the screen
            // A remote photo narrower than 604 px is widened to 604 when photo_604 is set and the
            // content is at least 604 px wide; local file: photos keep their own width.
            if(!isLocal && width < 604){ // если фотка лоадится с вк, а не из поста
                if(!TextUtils.isEmpty(image.photo_604) && mWidth >= 604) // if width < 604 (photo_604 exist)
                    width = 604;
            }
        }
        // A source width of 0 or less is replaced by 640 as the reference for the height.
        int height = Utils.newHeightByWidth(image.srcW > 0 ? image.srcW : 640, image.srcH, width + 0);
        lp.width = width + 0;
        lp.height = height;
        imageView.setAdjustViewBounds(true);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Local photos are decoded right away from the file path; if decoding returns null the
        // loading drawable is shown instead. Remote photos are loaded at the computed size.
        if (isLocal) { // local photo
            final Uri uri = Uri.parse(midImage);
            Bitmap bmp = imgCache.getImageFromFileSrc(uri.getPath());
            if (bmp != null) { //loadable
                imageView.setImageBitmap(bmp);
            } else imageView.setImageResource(R.drawable.sticker_loading);
        } else
            imgCache.setImageOrLoadWithSize(imageView, midImage, image_camera_200, width, height);

        imageView.setOnClickListener(onPhotoClick);
        // The attachment and the photo's index ride on the view so onPhotoClick can open the
        // viewer at this photo.
        imageView.setTag(R.id.id_news_attach, att);
        imageView.setTag(R.id.id_selected_image, startIndex);

        imageView.setLayoutParams(lp);
    }

    /**
     * Adds two photos side by side and returns the row width, both tiles plus 10. A non-zero
     * baseWidth forces each tile to (baseWidth - 10) / 2. Otherwise the split depends on how close
     * the two source heights srcH are.
     */
    private int fetch2Image(Attachment att, int startIndex, LinearLayout parent, int offsetV, int baseWidth) {
        Attachment.Photo image1 = att.images.get(startIndex);
        Attachment.Photo image2 = att.images.get(startIndex + 1);
        int mainWidth = 0, height = 0;

        if (baseWidth != 0) {
            // if third is used as a single image and 2 together

            mainWidth = baseWidth - 10;
            mainWidth = mainWidth / 2;
        } else {
            // Source heights within 15 px of each other give tiles of mWidth / 2 - 5 and the
            // smaller of the two scaled heights. Example: srcH 600 and 610 on a 700 px width give
            // 345 px tiles.
            if (Math.abs(image1.srcH - image2.srcH) < 15) { // equal width
                mainWidth = mWidth / 2 - 5;
                int h1 = Utils.newHeightByWidth(image1.srcW, image1.srcH, mainWidth);
                int h2 = Utils.newHeightByWidth(image2.srcW, image2.srcH, mainWidth);
                height = Math.min(h1, h2);
            } else
                mainWidth = mWidth / 2;
        }

        // When height is still 0, the smaller of the two scaled heights is used, but never below
        // 100 px.
        if (height == 0) // by aspect ratio
            height = Math.max(100,
                    Math.min(Utils.newHeightByWidth(image1.srcW, image1.srcH, mainWidth),
                            Utils.newHeightByWidth(image2.srcW, image2.srcH, mainWidth)
                    ));

        LinearLayout ll_h1 = new LinearLayout(context);
        ll_h1.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(ll_h1);

        ll_h1.setGravity(Gravity.CENTER_HORIZONTAL);
        ((LinearLayout.LayoutParams) ll_h1.getLayoutParams()).setMargins(0, offsetV, 0, 0);

        ImageView image_h1 = new ImageView(context);
        image_h1.setBackgroundColor(Color.WHITE);
        ll_h1.addView(image_h1);

        LinearLayout.LayoutParams _lp1 = (LinearLayout.LayoutParams) image_h1.getLayoutParams();
        _lp1.width = mainWidth;
        _lp1.height = height;

        image_h1.setAdjustViewBounds(true);
        image_h1.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imgCache.setImageOrLoadWithSize(image_h1, image1.getMidImage(), image_camera_200, mainWidth, height);
        image_h1.setOnClickListener(onPhotoClick);
        image_h1.setTag(R.id.id_news_attach, att);

        image_h1.setTag(R.id.id_selected_image, startIndex);
        // A 5 px right margin on the first tile separates the two photos.
        _lp1.setMargins(0, 0, 5, 0);

        ImageView image_h2 = new ImageView(context);
        image_h2.setBackgroundColor(Color.WHITE);

        ll_h1.addView(image_h2);

        LinearLayout.LayoutParams _lp11 = (LinearLayout.LayoutParams) image_h2.getLayoutParams();

        _lp11.width = mainWidth;
        _lp11.height = height;

        image_h2.setAdjustViewBounds(true);
        image_h2.setScaleType(ImageView.ScaleType.CENTER_CROP);


        imgCache.setImageOrLoadWithSize(image_h2, image2.getMidImage(), image_camera_200, mainWidth, height);
        image_h2.setOnClickListener(onPhotoClick);
        image_h2.setTag(R.id.id_news_attach, att);
        image_h2.setTag(R.id.id_selected_image, startIndex + 1);
        return _lp1.width + _lp11.width + 10;
    }

    /**
     * Must be called before fetch to take effect; it only changes how polls with a News parent are
     * drawn.
     */
    public void setSingle(boolean single) {
        isSingle = single;
    }

    /**
     * Adds three photos side by side, each mWidth / 3 - 10 wide, all at the smallest of the three
     * scaled heights and never below 100 px. Example: mWidth 720 gives 230 px tiles. Every tile
     * after the first gets a 5 px left margin.
     */
    void fetch3Image(Attachment att, int startIndex, LinearLayout parent, int offsetV) {
        int mainWidth = 0 ;

        ArrayList<Attachment.Photo> images = att.images;
        mainWidth = mWidth / 3;
        mainWidth = mainWidth - 10;
        int h1 = Utils.newHeightByWidth(images.get(startIndex).srcW, images.get(startIndex).srcH, mainWidth);
        int h2 = Utils.newHeightByWidth(images.get(startIndex + 1).srcW, images.get(startIndex + 1).srcH, mainWidth);
        int h3 = Utils.newHeightByWidth(images.get(startIndex + 2).srcW, images.get(startIndex + 2).srcH, mainWidth);
        int height = Math.max(100, Math.min(h1, Math.min(h2, h3)));
        LinearLayout ll_h1 = new LinearLayout(context);
        ll_h1.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(ll_h1);
        ll_h1.setGravity(Gravity.CENTER_HORIZONTAL);
        ((LinearLayout.LayoutParams) ll_h1.getLayoutParams()).setMargins(0, offsetV, 0, 0);

        for (int index = startIndex; index < startIndex + 3; index++) {
            Attachment.Photo image = images.get(index);
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundColor(Color.WHITE);
            ll_h1.addView(imageView);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            lp1.width = mainWidth;
            lp1.height = height;

            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgCache.setImageOrLoadWithSize(imageView, image.getMidImage(), image_camera_200, mainWidth, height);
            imageView.setOnClickListener(onPhotoClick);
            imageView.setTag(R.id.id_news_attach, att);
            imageView.setTag(R.id.id_selected_image, index);

            if (index > startIndex)
                lp1.setMargins(5, 0, 0, 0);
        }
    }

    /**
     * Opens the image viewer for the attachment at the index stored on the view; the index tag
     * must be an Integer for the unboxing cast.
     */
    private static final View.OnClickListener onPhotoClick = new View.OnClickListener() {

        @Override
        public void onClick(final View p1) {
            Attachment att = (Attachment) p1.getTag(R.id.id_news_attach);
            int selectedIndex = (int) p1.getTag(R.id.id_selected_image);
            ActivitySingleImage.startNewInstance(p1.getContext(), att, selectedIndex);
        }
    };

    /**
     * Long press on a transcript: copying the text is always offered, editing only when the parent
     * message can be edited. Both the menu handler and the long press return true.
     */
    private final static View.OnLongClickListener onVoiceTranscriptLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final Attachment.Voice voice = (Attachment.Voice) v.getTag(R.id.item_id);
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.popup_copy_all_text);
            if(voice.messageParent.canEdit)
                menu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.title_edit_message);
            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()){
                    case 1:
                        Utils.copyToClipboard(voice.transcript, v.getContext());
                        MyToast.toast(v.getContext(), R.string.toast_message_copied);
                        break;

                    case 2: // edit message
                        CommonUtils.showEditVoiceTranscriptionDialog(v.getContext(), voice);
                        break;
                }
                return true;
            });
            menu.show();
            return true;
        }
    };

    /**
     * Toggles a voice transcript between the placeholder and the full text. The flag lives on the
     * Voice, so fetchVoices draws the same state when the message is drawn again.
     */
    private final View.OnClickListener onVoiceTranscriptClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Attachment.Voice voice = (Attachment.Voice) v.getTag(R.id.item_id);
            TextView tvTranscript = (TextView) v.getTag(R.id.textView);

            if (voice.isTranscriptExpanded) {
                voice.isTranscriptExpanded = false;
                tvTranscript.setText("Посмотреть текст");
            } else {
                voice.isTranscriptExpanded = true;
                tvTranscript.setText(voice.transcript);

                final LinearLayout parent = (LinearLayout) v.getTag(R.id.parent);

                Context ctx = v.getContext();
                // Expanding narrows the attachments container to the screen width minus two avatar
                // sizes, the side padding, 14 px and the material padding, so the long text wraps
                // inside the message. The collapse branch leaves the container's params as they
                // are.
                int width = (ctx.getResources().getDimensionPixelSize(R.dimen.message_user_avatar_size) * 2)
                        + ctx.getResources().getDimensionPixelSize(R.dimen.message_side_padding) + 14 + ctx.getResources().getDimensionPixelSize(R.dimen.material_padding);

                if (mScreenWidth > -1)
                    parent.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth - width, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    };

    /**
     * Adds voice messages in one vertical block: per voice, a tappable row with icon, label and
     * duration, then a transcript toggle when a transcript exists. Row taps go to onDocsClick,
     * which hands Voice objects to VoiceOpenHelper.
     */
    private void fetchVoices(Attachment att, LinearLayout parent) {
        LinearLayout l1 = new LinearLayout(context);
        l1.setOrientation(LinearLayout.VERTICAL);
        parent.addView(l1);

        l1.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) l1.getLayoutParams()).setMargins(0, 5, 0, 5);

        for (final Attachment.Voice voice : att.voices) {
            LinearLayout l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            l1.addView(l2);
            l1.setPadding(0, 4, 0, 4);

            l2.setOnClickListener(onDocsClick);
            l2.setTag(voice);
            l2.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));
            l2.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            l2.setPadding(4, 1, 4, 1);
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.ic_voice_attachment);
            l2.addView(iv);
            ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 0);

            LinearLayout l3 = new LinearLayout(context);
            l3.setOrientation(LinearLayout.VERTICAL);
            l2.addView(l3);
            l3.setGravity(Gravity.TOP);

            TextView tv1 = new TextView(context);
            tv1.setGravity(Gravity.TOP);

            String docType = VKParse.getAttachType(R.string.attach_voice);
            tv1.setText(Html.fromHtml(String.format(VKParse.getAttachType(R.string.attach_voice), docType)));
            tv1.setTextColor(Color.GRAY);
            l3.addView(tv1);

            TextView tv2 = new TextView(context);
            tv2.setGravity(Gravity.TOP);
            // Seconds are turned into milliseconds for the timer text; for example 75 seconds
            // becomes 75000 ms.
            tv2.setText(Utils.milliSecondsToTimer(voice.durationSec * 1000, false));
            tv2.setTextColor(Color.GRAY);
            l3.addView(tv2);

            // The transcript view shows the full text or the placeholder according to the stored
            // expanded flag.
            if (!TextUtils.isEmpty(voice.transcript)) {
                View tvTranscript = UIUtils.inflate(context, R.layout.attach_voice_transcript);
                TextView tv3 = (TextView) tvTranscript.findViewById(R.id.idVoiceTranscript);
                if (voice.isTranscriptExpanded)
                    tv3.setText(voice.transcript);
                else
                    tv3.setText("Посмотреть текст");

                l1.addView(tvTranscript);

                // onVoiceTranscriptClick reads the text view, the Voice and the attachments
                // container from these three tags.
                tvTranscript.setTag(R.id.textView, tv3);
                tvTranscript.setTag(R.id.item_id, voice);
                tvTranscript.setTag(R.id.parent, parent);
                tvTranscript.setOnClickListener(onVoiceTranscriptClick);

                tvTranscript.setOnLongClickListener(onVoiceTranscriptLongClick);
            }
        }
    }

    /**
     * Adds a call card whose bold title combines an icon, the direction (outgoing or incoming) and
     * the type (video or audio). Tapping only shows a toast that calls are not supported.
     */
    private void fetchVKCall(Attachment.VKCall call, LinearLayout parent) {
        LinearLayout container = new LinearLayout(context);
        parent.addView(container);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = UIUtils.getPixelsFromDp(8);
        container.setPadding(padding, padding * 2, padding, padding * 2);
        UIUtils.setBackgroundResource(container, android.R.attr.selectableItemBackground);

        EmojiTextView tvTitle = new EmojiTextView(context);
        String callStateEmoji = call.video ? "\uD83C\uDFA5 " : "\uD83D\uDCDE ";
        String title = callStateEmoji + (call.out ? context.getString(R.string.attach_call_outcoming) : context.getString(R.string.attach_call_incoming));
        title += " " + (call.video ? context.getString(R.string.attach_call_type_video) : context.getString(R.string.attach_call_type_audio));
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setText(title);
        container.setOnClickListener(v -> MyToast.toast(v.getContext(), R.string.toast_vkcall_not_support));
        container.addView(tvTitle);
    }

    /**
     * Adds a story. An active story shows a thumbnail card at most 400×264 px that opens the story
     * page, with a duration badge when the duration is above 0. An expired story adds a lock label
     * to the parent instead. Both cases then add a line naming the owner, with a group wording for
     * groups.
     */
    private void fetchStoris(Attachment.Story story, LinearLayout parent) {
        RelativeLayout rl = new RelativeLayout(context);
        parent.addView(rl);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();

        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 5;
        lp.rightMargin = 4;
        lp.topMargin = 3;
        rl.setLayoutParams(lp);

        if(!story.is_expired) {
            lp.width = Math.min(400, mWidth);
            lp.height = 264;
            ImageView iv_pre = new ImageView(context);
            imgCache.setImageOrLoad(iv_pre, story.thumb_url, image_camera_200);
            rl.addView(iv_pre);
            rl.setPadding(3, 2, 3, 0);
            iv_pre.setAdjustViewBounds(true);
            iv_pre.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv_pre.setBackgroundColor(Color.WHITE);
            iv_pre.setTag(story);
            iv_pre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openUrl(String.format("https://vk.com/feed?w=story%s_%s", story.owner_id, story.id), parent.getContext());
                }
            });

            iv_pre.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            iv_pre.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            iv_pre.setAdjustViewBounds(true);
            iv_pre.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if(story.duration_sec > 0) {
                TextView tv_duration = new TextView(context);
                tv_duration.setTextColor(Color.WHITE);
                tv_duration.setMaxLines(3);
                tv_duration.setText(Utils.milliSecondsToTimer(story.duration_sec * 1000, false));
                tv_duration.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
                tv_duration.setPadding(10, 0, 4, 2);
                tv_duration.setBackgroundResource(R.color.black_half_transparent);
                rl.addView(tv_duration);
            }
        } else {
            TextView tv_expired = new TextView(context);
            tv_expired.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_lock), null, null, null);
            tv_expired.setTextColor(Color.WHITE);
            tv_expired.setMaxLines(3);
            tv_expired.setText("История истекла");
            tv_expired.setGravity(Gravity.BOTTOM);
            tv_expired.setPadding(10, 0, 4, 2);
            tv_expired.setBackgroundResource(R.color.black_half_transparent);
            parent.addView(tv_expired);
        }

        TextView tv_title = new TextView(context);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setMaxLines(3);
        if (VkUtils.isGroup(story.owner_id))
            tv_title.setText("Сторис от группы " + VkUtils.getNameById(story.owner_id));
        else
            tv_title.setText("Сторис от " + VkUtils.getNameById(story.owner_id));

        tv_title.setGravity(Gravity.BOTTOM);
        tv_title.setPadding(10, 0, 4, 2);
        tv_title.setBackgroundResource(R.color.black_half_transparent);
        parent.addView(tv_title);
    }

    /**
     * Adds a podcast row: icon, a bold label, artist, title and duration, plus a 240×240 cover
     * when cover_url is not empty. Tapping the row opens the podcast page.
     */
    private void fetchPodcast(Attachment.Podcast podcast, LinearLayout parent) {
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(l2);

        l2.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) l2.getLayoutParams()).setMargins(0, 0, 0, 2);
        ((LinearLayout.LayoutParams) l2.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_audio);

        iv.setPadding(0, 8, 4, 8);
        l2.addView(iv);
        l2.setTag(podcast);
        l2.setOnClickListener(onPodcastClick);

        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.VERTICAL);
        l2.addView(l3);
        l3.setPadding(0, 0, 2, 0);

        l3.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));

        TextView tvAttach = new TextView(context);
        tvAttach.setTextSize(2, 12);
        tvAttach.setText(R.string.attach_podcast);
        tvAttach.setTypeface(null, Typeface.BOLD);
        tvAttach.setMaxLines(1);
        l3.addView(tvAttach);

        TextView tvArtist = new TextView(context);
        l3.addView(tvArtist);
        tvArtist.setText(podcast.artist);
        tvArtist.setTextColor(context.getResources().getColor(R.color.title_text));
        tvArtist.setMaxLines(1);

        TextView tvTitle = new TextView(context);
        tvTitle.setTextSize(2, 12);
        tvTitle.setText(podcast.title);
        tvTitle.setMaxLines(1);
        l3.addView(tvTitle);

        TextView tvDuration = new TextView(context);
        tvDuration.setTextSize(2, 12);
        tvDuration.setText(context.getString(R.string.attach_podcast_duration,
                Utils.convertSecToReadableDate(podcast.duration)));
        tvDuration.setMaxLines(1);
        l3.addView(tvDuration);

        if(!TextUtils.isEmpty(podcast.cover_url)){
            RelativeLayout rl = new RelativeLayout(context);
            l3.addView(rl);

            ImageView iv_cover = new ImageView(context);
            rl.addView(iv_cover);
            iv_cover.setLayoutParams(new RelativeLayout.LayoutParams(240, 240));
            iv_cover.setAdjustViewBounds(true);
            iv_cover.setScaleType(ImageView.ScaleType.FIT_START);
            imgCache.setImageOrLoadWithSize(iv_cover, podcast.cover_url, image_camera_200, 240, 240);
        }
    }

    private static final View.OnClickListener onPodcastClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Attachment.Podcast podcast = (Attachment.Podcast) v.getTag();
            Utils.openUrl(String.format("https://vk.com/podcast%s_%s", podcast.owner_id, podcast.id), v.getContext());
        }
    };

    /**
     * Adds a narrative row with icon, a bold label, title and a watch label; tapping opens the
     * narrative page. A non-empty cover_url replaces the document icon with a rounded 100×100
     * cover.
     */
    private void fetchNarrative(Attachment.Narrative narrative, LinearLayout parent) {
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(l2);

        l2.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) l2.getLayoutParams()).setMargins(0, 0, 0, 2);
        ((LinearLayout.LayoutParams) l2.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_document);

        iv.setPadding(0, 8, 4, 8);
        l2.addView(iv);
        l2.setTag(narrative);
        l2.setOnClickListener(onNarrativeClick);

        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.VERTICAL);
        l2.addView(l3);
        l3.setPadding(0, 0, 2, 0);

        l3.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));

        TextView tv1 = new TextView(context);
        tv1.setTextSize(2, 12);
        tv1.setText(R.string.attach_narrative);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setMaxLines(1);
        l3.addView(tv1);

        TextView tv2 = new TextView(context);
        l3.addView(tv2);
        tv2.setText(narrative.title);
        tv2.setTextColor(context.getResources().getColor(R.color.title_text));
        tv2.setMaxLines(1);

        TextView tv3 = new TextView(context);
        l3.addView(tv3);
        tv3.setText("Смотреть");
        tv3.setTextColor(context.getResources().getColor(R.color.colorVKButton));
        tv3.setMaxLines(1);

        if(!TextUtils.isEmpty(narrative.cover_url)){
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            imgCache.setImageOrLoadWithSizeRounded(iv, narrative.cover_url, image_camera_200,100, 100);
        }
    }

    private static final View.OnClickListener onNarrativeClick = v -> {
        Attachment.Narrative narrative = (Attachment.Narrative) v.getTag();
        Utils.openUrl(String.format("https://vk.com/narrative%s_%s", narrative.owner_id, narrative.id), v.getContext());
    };

    /**
     * Adds a document list under a header that is singular for one document and plural otherwise.
     * Voice entries get the voice icon, a voice label and their duration; other documents get
     * their title and size filled into format strings and read as HTML.
     */
    private void fetchDocuments(Attachment att, LinearLayout parent) {
        LinearLayout l1 = new LinearLayout(context);
        parent.addView(l1);

        l1.setOrientation(LinearLayout.VERTICAL);
        l1.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) l1.getLayoutParams()).setMargins(0, 5, 0, 5);

        TextView tv = new TextView(context);
        tv.setText(att.docs.size() == 1 ? R.string.title_one_attachment : R.string.title_attachments);
        l1.addView(tv);
        UIUtils.setTextColotRes(tv, R.color.title_text);

        for (final Attachment.Doc document : att.docs) {
            LinearLayout l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            l1.addView(l2);
            l1.setPadding(0, 4, 0, 4);
            boolean isVoice = document instanceof Attachment.Voice;
            l2.setOnClickListener(onDocsClick);
            l2.setTag(document);
            l2.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));
            l2.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ImageView iv = new ImageView(context);
            iv.setImageResource(isVoice ? R.drawable.ic_voice_attachment : R.drawable.ic_document);
            l2.addView(iv);
            ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 0);

            LinearLayout l3 = new LinearLayout(context);
            l3.setOrientation(LinearLayout.VERTICAL);
            l2.addView(l3);
            l3.setGravity(Gravity.TOP);

            TextView tv1 = new TextView(context);
            tv1.setGravity(Gravity.TOP);
            String title = (isVoice ? VKParse.getAttachType(R.string.attach_voice) : document.title);
            int docType = (isVoice ? R.string.attach_voice : R.string.attach_file);
            tv1.setText(Html.fromHtml(String.format(VKParse.getAttachType(docType), title)));
            tv1.setTextColor(Color.GRAY);
            l3.addView(tv1);

            TextView tv2 = new TextView(context);
            tv2.setGravity(Gravity.TOP);
            if (!isVoice)
                tv2.setText(Html.fromHtml(String.format(VKParse.getAttachType(R.string.attach_file_size), document.size)));
            else {
                tv2.setText(Utils.milliSecondsToTimer(((Attachment.Voice) document).durationSec * 1000, false));
            }
            tv2.setTextColor(Color.GRAY);
            l3.addView(tv2);
        }
    }

    /**
     * A Voice is handed to VoiceOpenHelper; any other document opens its URL.
     */
    private static final View.OnClickListener onDocsClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Object tag = p1.getTag();
            final Attachment.Doc document = (Attachment.Doc) tag;

            if (document instanceof Attachment.Voice) {
                new VoiceOpenHelper(p1.getContext(), document);
                return;
            }

            Utils.openUrl(document.url, p1.getContext());
        }
    };

    /**
     * Adds a wiki page block with an icon and the title, up to four lines; tapping opens the
     * page's view_url.
     */
    private void fetchWikipage(Attachment att, LinearLayout parent) {
        LinearLayout l1 = new LinearLayout(context);
        parent.addView(l1);

        l1.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout.LayoutParams) l1.getLayoutParams()).setMargins(0, 5, 0, 5);
        l1.setPadding(3, 0, 0, 0);

        l1.setOnClickListener(onWikiClick);
        l1.setTag(att.wikipage);
        l1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        l1.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));
        TextView tv = new TextView(context);
        tv.setText("Wiki-страница");
        l1.addView(tv);
        UIUtils.setTextColotRes(tv, R.color.title_text);


        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.HORIZONTAL);
        l1.addView(l3);

        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_wiki);
        l3.addView(iv);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(2, 5, 5, 0);

        TextView tv1 = new TextView(context);
        tv1.setGravity(Gravity.TOP);
        tv1.setText(att.wikipage.title);
        tv1.setMaxLines(4);
        tv1.setTextColor(Color.GRAY);
        l3.addView(tv1);
    }

    /**
     * Opens view_url of the WikiPage stored as the tag.
     */
    private static final View.OnClickListener onWikiClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Object tag = p1.getTag();
            final Attachment.WikiPage wiki = (Attachment.WikiPage) tag;

            Utils.openUrl(wiki.view_url, p1.getContext());
        }
    };

    /**
     * Adds a notes list under a header that is singular for one note and plural otherwise; each
     * row opens the note's view_url.
     */
    private void fetchNotes(Attachment att, LinearLayout parent) {
        LinearLayout l1 = new LinearLayout(context);
        parent.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);

        l1.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) l1.getLayoutParams()).setMargins(0, 5, 0, 5);

        TextView tv = new TextView(context);
        tv.setText(att.notes.size() == 1 ? "Заметка" : "Заметки");
        l1.addView(tv);
        UIUtils.setTextColotRes(tv, R.color.title_text);

        for (Attachment.Note note : att.notes) {
            LinearLayout l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            l1.addView(l2);
            l1.setPadding(0, 4, 0, 4);
            l2.setOnClickListener(onNoteClick);
            l2.setTag(note);
            l2.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            l2.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.ic_note);
            l2.addView(iv);
            ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(0, 5, 5, 0);

            TextView tv1 = new TextView(context);
            tv1.setGravity(Gravity.TOP);
            tv1.setText(note.title);
            tv1.setTextColor(Color.GRAY);
            tv1.setMaxLines(4);

            l2.addView(tv1);
        }
    }

    private static final View.OnClickListener onNoteClick = v ->
            Utils.openUrl(((Attachment.Note) v.getTag()).view_url, v.getContext());

    /**
     * Opens the comments screen for the Video stored as the preview's tag.
     */
    private final View.OnClickListener onVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View p1) {
            Attachment.Video video = (Attachment.Video) p1.getTag();
            FragmentVideoComments.startActivity(p1.getContext(), video);
        }
    };

    /**
     * Adds a link block: label, a 50×50 thumbnail, title, optional description read as HTML, the
     * URL on one ellipsized line, and a cover when one is set. Tapping opens the URL; a long press
     * offers to copy it.
     */
    private void fetchLink(final Attachment.Link link, LinearLayout parent) {

        LinearLayout ll = new LinearLayout(context);
        parent.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).setMargins(0, 5, 0, 5);

        ll.setOnClickListener(onLinksClick);
        ll.setOnLongClickListener(onLinksLongClick);
        ll.setTag(link);
        UIUtils.setBackgroundResource(ll, android.R.attr.selectableItemBackground);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;

        TextView tv12 = new TextView(context);
        tv12.setText(R.string.attach_link_title);
        ll.addView(tv12);
        UIUtils.setTextColotRes(tv12, R.color.md_grey_600);


        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(l2);
        ll.setPadding(0, 4, 0, 4);


        ImageView iv = new ImageView(context);
        imgCache.setImageOrLoadWithSize(iv, link.image_src, R.drawable.ic_attached_url, 50, 50);
        l2.addView(iv);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 0);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).width = 50;
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).height = 50;


        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.VERTICAL);
        l2.addView(l3);
        l3.setGravity(Gravity.TOP);


        TextView tv2 = new TextView(context);
        tv2.setGravity(Gravity.TOP);
        tv2.setText(link.title);
        tv2.setTextColor(Color.GRAY);
        l3.addView(tv2);
        tv2.setMaxLines(2);
        UIUtils.setTextColotRes(tv2, R.color.md_blue_500);

        // A link to a VK poll with no description gets a poll description written into the Link
        // itself, so it stays set for every later draw.
        if (link.description.isEmpty() && link.url.contains("m.vk.com/poll")) {
            link.description = "Опрос";
        }

        if (!link.description.isEmpty()) {
            TextView tv3 = new TextView(context);
            tv3.setGravity(Gravity.TOP);
            tv3.setText(Html.fromHtml(link.description));
            tv3.setTextColor(Color.GRAY);
            tv3.setMaxLines(4);
            l3.addView(tv3);
        }

        TextView tv4 = new TextView(context);
        tv4.setGravity(Gravity.TOP);
        tv4.setText(link.url);
        tv4.setEllipsize(TextUtils.TruncateAt.END);
        tv4.setTextColor(Color.GRAY);
        tv4.setMaxLines(1);
        tv4.setTextSize(2, 10);

        l3.addView(tv4);

        // The cover is drawn only when photo_604 is set, at the source width capped at mWidth,
        // with the height scaled from the source size.
        if (link.cover != null && !link.cover.photo_604.isEmpty()) {// Cover image
            RelativeLayout rl = new RelativeLayout(context);
            l3.addView(rl);
            ImageView iv_cover = new ImageView(context);
            rl.addView(iv_cover);
            int width = Math.min(link.cover.srcW, mWidth);
            int height = Utils.newHeightByWidth(link.cover.srcW, link.cover.srcH, width);
            iv_cover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            iv_cover.setAdjustViewBounds(true);
            iv_cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgCache.setImageOrLoadWithSize(iv_cover, link.cover.photo_604, image_camera_200, width, height);
        }
    }

    /**
     * Adds a product block: label, a 50×50 image, title, optional HTML description, and a bold
     * price. It shares the link tap and long-press listeners, which read the tag as an
     * Attachment.Link.
     */
    public void fetchProduct(Attachment.Product product, LinearLayout parent) {
        LinearLayout ll = new LinearLayout(context);
        parent.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).setMargins(0, 5, 0, 5);

        ll.setOnClickListener(onLinksClick);
        ll.setOnLongClickListener(onLinksLongClick);
        ll.setTag(product);
        UIUtils.setBackgroundResource(ll, android.R.attr.selectableItemBackground);
        ll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;


        TextView tv12 = new TextView(context);
        tv12.setText(R.string.attach_product);
        ll.addView(tv12);
        UIUtils.setTextColotRes(tv12, R.color.md_grey_600);

        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(l2);
        ll.setPadding(0, 4, 0, 4);


        final ImageView iv = new ImageView(context);

        if (!isLoadImageToView)
            imgCache.setImageOrLoad(iv, product.image_src, R.drawable.ic_attached_url);
        else
            imgCache.loadImageToView(product.image_src, iv, R.drawable.ic_attached_url);

        l2.addView(iv);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 0);
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).width = 50;
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).height = 50;

        LinearLayout l3 = new LinearLayout(context);
        l3.setOrientation(LinearLayout.VERTICAL);
        l2.addView(l3);
        l3.setGravity(Gravity.TOP);


        TextView tv2 = new TextView(context);
        tv2.setGravity(Gravity.TOP);
        tv2.setText(product.title);
        tv2.setTextColor(Color.GRAY);
        l3.addView(tv2);
        tv2.setMaxLines(2);
        tv2.setTextColor(context.getResources().getColor(R.color.md_blue_700));

        if (!product.description.isEmpty()) {
            TextView tv3 = new TextView(context);
            tv3.setGravity(Gravity.TOP);
            tv3.setText(Html.fromHtml(product.description));
            tv3.setTextColor(Color.GRAY);
            tv3.setMaxLines(4);
            tv3.setEllipsize(TextUtils.TruncateAt.END);
            l3.addView(tv3);
        }

        TextView tvPrice = new TextView(context);
        tvPrice.setGravity(Gravity.TOP);
        tvPrice.setText(product.price);
        tvPrice.setTextColor(Color.GRAY);
        tvPrice.setTypeface(null, Typeface.BOLD);
        tvPrice.setMaxLines(1);
        tvPrice.setTextSize(2, 10);

        l3.addView(tvPrice);
    }

    /**
     * Opens the URL of the Link stored as the tag.
     */
    private static final View.OnClickListener onLinksClick = new View.OnClickListener() {
        @Override
        public void onClick(final android.view.View view) {
            Object tag = view.getTag();
            final Attachment.Link link = (Attachment.Link) tag;

            Utils.openUrl(link.url, view.getContext());
        }
    };

    /**
     * Shows a one-item menu; choosing it copies the link URL and shows it in a toast. Both
     * handlers return true.
     */
    private static final View.OnLongClickListener onLinksLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View p1) {
            final Attachment.Link link = (Attachment.Link) p1.getTag();

            PopupMenu popupMenu = new PopupMenu(p1.getContext(), p1);
            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.menu_title_copy_url);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Context ct = p1.getContext();
                    Utils.copyToClipboard(link.url, ct);
                    MyToast.toast(ct, ct.getString(R.string.link_was_copied) + "\n" + link.url);
                    return true;
                }
            });
            return true;
        }
    };

    /**
     * Draws a wall comment forwarded in a message: a title naming the wall, then the comment in
     * the forwarded-message layout, then its own attachments. Nothing is drawn without a
     * wallreply; an owner id starting with "-" is named as a community.
     */
    public void fetchMsgWallReply(Attachment att, LinearLayout parent) {

        if (att.wallreply == null) return;
        final Attachment.WallReply wall = att.wallreply;

        TextView tvTitle = new TextView(context);
        tvTitle.setText("Комментарий на стене " + (wall.owner_id.startsWith("-") ? "сообщества " : "") + VkUtils.getNameById(wall.owner_id));
        tvTitle.setTextColor(context.getResources().getColor(R.color.md_grey_700));
        parent.addView(tvTitle);


        // An id of "0" marks a deleted comment; only the title and an error line are drawn, and
        // the title stays without a click handler.
        if (att.wallreply.id.equals("0")) { // удаленый коммент на стене
            TextView tvDeleted = new TextView(context);
            tvDeleted.setText("Ошибка, эта запись была удалена.");
            tvDeleted.setTextColor(context.getResources().getColor(R.color.md_grey_700));
            parent.addView(tvDeleted);
            return;
        }

        String url = String.format("https://m.vk.com/wall%s_%s?reply=%s#reply%s", wall.owner_id, wall.post_id, wall.id, wall.id);
        tvTitle.setTag(url);
        tvTitle.setOnClickListener(onCommentInMsgClick);
        tvTitle.setBackgroundResource(UIUtils.getResourceAttr(context, android.R.attr.selectableItemBackground));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, so the view gets default layout params when it is added to
        // parent below.
        View view = inflater.inflate(R.layout.item_chat_fwd_message, null);

        TextView tvOwner = (TextView) UIUtils.getView(view, R.id.tvOwnerName);
        tvOwner.setText(VkUtils.getNameById(wall.from_id));

        ImageView ivOwnerImg = (ImageView) UIUtils.getView(view, R.id.ivOwnerAva);
        String photoURL = VkUtils.getPhotoUrl(wall.from_id);
        imgCache.setImageOrLoad(ivOwnerImg, photoURL, R.drawable.camera_50, true);

        if (!att.wallreply.textSource.isEmpty()) {
            TextView txt = (TextView) UIUtils.getView(view, R.id.tvMessage);
            txt.setText(att.wallreply.getText());
        }
        TextView tvTime = (TextView) UIUtils.getView(view, R.id.tvTime);
        tvTime.setText(CommonUtils.timestampToDate(wall.date));

        parent.addView(view);
        LinearLayout layer = (LinearLayout) UIUtils.getView(view, R.id.layerAttachments);
        // Nested attachments go through fetchView, so with mWidth already known they render at
        // once into the layout's attachments area.
        fetchView(att.wallreply.attachment, layer);
    }

    /**
     * Opens the comment URL stored as the title's tag.
     */
    private final static View.OnClickListener onCommentInMsgClick = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            Utils.openUrl(p1.getTag().toString(), p1.getContext());
        }
    };

    /**
     * Values of 0 or less are ignored, so this cannot switch measuring back on; only
     * setImageForceWidth(-1) can.
     */
    public void setWidth(int width) {

        if (width > 0)
            this.mWidth = width;

    }


}
