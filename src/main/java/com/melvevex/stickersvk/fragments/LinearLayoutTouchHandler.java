/*
 * Turns touches on a sticker grid into press, tap and long-press preview behaviour. The layout
 * takes each touch itself and forwards it to the RecyclerView for scrolling. It also runs the
 * touch through a gesture detector whose listener finds the grid child under the finger and reads
 * its position tag. A long press opens a large preview through DialogBigSticker and locks the
 * surrounding pager. Moving the finger then switches the preview to the item underneath, and
 * lifting or cancelling clears the highlight, closes the preview and unlocks the pager. init must
 * run before touches arrive, since the handlers use the grid and adapter it sets.
 */
package com.melvevex.stickersvk.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.adapters.AdapterStickersGrid;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.view.DialogBigSticker;
import com.melvevex.stickersvk.view.ViewPagerNonSwipeable;
import com.melvevex.stickersvk.vk.entities.Attachment;

import java.io.File;

// Просто LinearLayout с обработчиком onTouchEvent. Нужно только для долгого тапа к стикеру с отображением его в большом размере
// и для лучшего распозавания Click событий.
public class LinearLayoutTouchHandler extends LinearLayout {
    /**
     * Supplies press, scale and click handling and the item behind each position tag.
     */
    private AdapterStickersGrid adapter;
    /**
     * The grid whose children are hit-tested; it also receives the raw touch stream for scrolling.
     */
    private RecyclerView rvGrid;
    /**
     * Created on attach to window, so touches can only be handled after the view is attached.
     */
    private GestureDetectorCompat mDetector;
    /**
     * Set by a successful long press and cleared on the next up or cancel. While it is set, the
     * grid gets no events and moves update the preview.
     */
    private boolean isLongHandled = false;
    private Activity activity;
    /**
     * Position currently shown in the preview, so repeated move events over the same item do
     * nothing.
     */
    private int lastSelectedPosition = -1;
    /**
     * Preview file-name suffix chosen in init; it replaces "128b.png" in the image URLs of
     * stickers whose custom_id is -1.
     */
    private String SIZE_PREVIEW;
    /**
     * Optional; when set, its paging is switched off during a preview.
     */
    private ViewPagerNonSwipeable viewPagerNonSwipeable;

    public LinearLayoutTouchHandler(Context context) {
        super(context);
    }

    public LinearLayoutTouchHandler(Context context, AttributeSet att) {
        super(context, att);
    }

    public LinearLayoutTouchHandler(Context context, AttributeSet att, int defStyleAttr) {
        super(context, att, defStyleAttr);
    }

    public LinearLayoutTouchHandler(Context context, AttributeSet att, int defStyleAttr, int defStyleRes) {
        super(context, att, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetector = new GestureDetectorCompat(getContext(), new SimpleGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwarding stops during a preview so the grid does not scroll under the finger.
        if (!isLongHandled) rvGrid.onTouchEvent(event);

        // Up and cancel end any gesture. Passing -1 clears highlight and scaling, and the pager is
        // unlocked even if no preview was open.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isLongHandled = false;
            adapter.setScaledItem(-1);
            adapter.pressedItem(-1);
            DialogBigSticker.dismissBigDialog();
            setPagerPagingEnabled(true);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isLongHandled) {
                onMove(event);
            }
        }

        // The detector sees every event, including up, so taps and long presses are still
        // recognised.
        boolean result = mDetector.onTouchEvent(event);

        // While previewing, returning true keeps the rest of the gesture coming to this view even
        // when the detector did not consume the event.
        if (isLongHandled)
            return true;

        return result;
    }

    public void init(Activity activity, AdapterStickersGrid adapter, RecyclerView rvGrid) {
        this.activity = activity;
        this.adapter = adapter;
        this.rvGrid = rvGrid;

        int dp = Utils.determineScreen(getContext());
        // A screen value of 3 or more picks the 512b.png preview; lower values pick 352b.png.
        SIZE_PREVIEW = dp >= 3 ? "512b.png" : "352b.png";
    }

    public void setNonSwipeViewPager(ViewPagerNonSwipeable viewPagerNonSwipeable){
        this.viewPagerNonSwipeable = viewPagerNonSwipeable;
    }

    /**
     * Class extends GestureDetector.SimpleOnGestureListener
     */
    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // A down on empty space returns true, and a down on a child without a position tag
            // returns false. A false result on the down event leaves the gesture unhandled here,
            // so the later events of that gesture are not delivered to this view.
            View v = rvGrid.findChildViewUnder(event.getX(), event.getY());

            if (v != null) {
                Object idPos = v.getTag(R.id.id_position);
                if (idPos != null) {
                    // The tag is read through toString and parsed as a decimal int.
                    int pos = Integer.parseInt(idPos.toString());
                    adapter.pressedItem(pos);
                    v.setPressed(true);
                } else return false;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            // Fires when the finger rests before a tap or long press is decided; here the item is
            // scaled as well as marked pressed.
            View v = rvGrid.findChildViewUnder(event.getX(), event.getY());

            if (v != null) {
                Object idPos = v.getTag(R.id.id_position);
                if (idPos != null) {
                    int pos = Integer.parseInt(idPos.toString());
                    adapter.setScaledItem(pos);
                    adapter.pressedItem(pos);
                    v.setPressed(true);
                } else return;
            }

            super.onShowPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            View v = rvGrid.findChildViewUnder(event.getX(), event.getY());
            if (v != null) {
                Object idPos = v.getTag(R.id.id_position);
                if (idPos != null) {
                    int pos = Integer.parseInt(idPos.toString());
                    // A tap on a tagged child reaches the adapter as a click on that position.
                    adapter.clickToItem(pos);
                } else return false;

            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            onLongPressToSticker(event);
        }
    }

    /**
     * Runs only for move events during a preview, and retargets the open dialog instead of opening
     * a new one.
     */
    private void onMove(MotionEvent event) {
        if (!isLongHandled) return;

        View v = rvGrid.findChildViewUnder(event.getX(), event.getY());

        if (v != null) {
            Object idPos = v.getTag(R.id.id_position);
            if (idPos != null) {
                int pos = Integer.parseInt(idPos.toString());

                // Move events arrive continually, so skipping the current position avoids
                // reloading the same image.
                if (lastSelectedPosition == pos) {
                    return;
                }
                lastSelectedPosition = pos;

                Object figureObj = adapter.getStickerItem(pos);
                Sticker sticker;
                Attachment.Graffiti graffiti = null;

                if(figureObj instanceof Sticker){
                    sticker = (Sticker) figureObj;

                    // hack for big preview image
                    File fn = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);
                    String filePath = null;

                    // A downloaded copy under the stickers directory at set_id/filename is
                    // preferred; otherwise the preview comes from the sticker's URL through a
                    // Graffiti holder.
                    if (fn.exists()) {
                        filePath = fn.getPath();
                    } else { // при отмене скачивания, он не покажет, нужно брать url тоже
                        // Либо кастомный стикер, но без изображения (по умолчанию)

                        if(TextUtils.isEmpty(sticker.image_url)) {
                            // With neither a file nor a URL, the move is passed to the adapter as
                            // a click on position 0 and the preview is left as it was.
                            adapter.clickToItem(0);
                            return;
                        }

                        // For a sticker with custom_id -1, the URL's 128b.png part is swapped for
                        // SIZE_PREVIEW, so .../128b.png becomes .../512b.png at a screen value of
                        // 3. Other stickers keep their URL.
                        graffiti = new Attachment.Graffiti();
                        // hack для большой превьюхи
                        graffiti.url = sticker.custom_id == -1 ? sticker.image_url.replace("128b.png", SIZE_PREVIEW) : sticker.image_url;
                    }
                    DialogBigSticker.updateSticker(filePath, graffiti);

                } else {
                    // Any item that is not a Sticker is cast to Graffiti and passed straight to
                    // the dialog.
                    graffiti = (Attachment.Graffiti) figureObj;
                    DialogBigSticker.updateSticker(null, graffiti);
                }

                // The scaled highlight follows the finger to the new item.
                adapter.setScaledItem(pos);
            }
        }
    }


    /**
     * Starts preview mode for the item under the finger. It records that item in
     * lastSelectedPosition, so the first move over it does nothing, and it resolves the image the
     * same way onMove does.
     */
    private boolean onLongPressToSticker(MotionEvent event) {
        View v = rvGrid.findChildViewUnder(event.getX(), event.getY());

        if (v != null) {
            Object idPos = v.getTag(R.id.id_position);
            if (idPos != null){
                int pos = Integer.parseInt(idPos.toString());
                lastSelectedPosition = pos;
                adapter.setScaledItem(pos);

                Object figureObj = adapter.getStickerItem(pos);
                Sticker sticker;
                Attachment.Graffiti graffiti = null;
                String filePath = null;

                if(figureObj instanceof Sticker) {
                    sticker = (Sticker) figureObj;

                    // hack for preview image
                    File fn = new File(CommonUtils.getStickersDir(), sticker.set_id + "/" + sticker.filename);

                    if (fn.exists()) {
                        filePath = fn.getPath();
                    } else { // при отмене скачивания, он не покажет, нужно брать url тоже

                        // Либо кастомный стикер, но без изображения (по умолчанию)
                        if(TextUtils.isEmpty(sticker.image_url)) {
                            adapter.clickToItem(0);
                            return false;
                        }

                        graffiti = new Attachment.Graffiti();
                        graffiti.url = sticker.custom_id == -1 ? sticker.image_url.replace("128b.png", SIZE_PREVIEW) : sticker.image_url;
                    }
                } else {
                    graffiti = (Attachment.Graffiti) figureObj;
                }

                // The flag is set only after an image source is found, so the empty-URL exit above
                // leaves the layout outside preview mode.
                isLongHandled = true;
                DialogBigSticker.showSticker(activity, filePath, graffiti);

                // Locked so that sideways finger movement during the preview does not switch pager
                // pages.
                setPagerPagingEnabled(false);
            } else return false;
        }

        // A long press on empty space also returns true, without opening a preview.
        return true;
    }

    /**
     * Установка возможно переключения фрагмента в ViewPager свайпами
     * @param state - true, можно переключать, если false то нельзя.
     */
    private void setPagerPagingEnabled(boolean state){
        // Null when setNonSwipeViewPager was never called.
        if(viewPagerNonSwipeable != null)
            viewPagerNonSwipeable.setPagingEnabled(state);
    }

}
