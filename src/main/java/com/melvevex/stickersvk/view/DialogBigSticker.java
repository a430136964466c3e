/*
 * Shows one sticker or graffiti image full screen in a translucent dialog, keeping at most one
 * dialog through the static Instance. showSticker builds the dialog on first use and afterwards
 * only swaps the image in the existing one. dismissBigDialog or the dialog's own dismiss listener
 * clears Instance, so the next call builds a fresh dialog. A graffiti whose url is empty is first
 * resolved through the docs.getById API, and the url it returns is then loaded through an image
 * cache.
 */
package com.melvevex.stickersvk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.vk.VKCallback;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.entities.Attachment;

import org.json.JSONException;

public class DialogBigSticker {
    private ImageView pImageViewBigSticker;
    private String file;
    private Activity activity;
    private AlertDialog mDialog;
    static DialogBigSticker Instance;
    private Attachment.Graffiti graffiti;

    static DialogBigSticker getInstance() {
        if (Instance == null)
            Instance = new DialogBigSticker();

        return Instance;
    }

    /**
     * Does nothing when no dialog is showing, so a late image update cannot create one.
     */
    public static void updateSticker(String path, Attachment.Graffiti graffiti) {
        if (Instance == null)
            return;

        getInstance().updateStickerImage(path, graffiti);
    }

    private void updateStickerImage(String path, Attachment.Graffiti graffiti) {
        if (path != null) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
            // view empty.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            pImageViewBigSticker.setImageBitmap(bmp);
        } else {
            pImageViewBigSticker.setImageResource(R.drawable.sticker_loading);
        }
        if (graffiti != null)
            setGraffitiImage(graffiti);
    }

    public static void showSticker(Activity context, String file, Attachment.Graffiti graffiti) {
        if (Instance != null) {
            updateSticker(file, graffiti);
            return;
        }
        getInstance()
                .init(context, file, graffiti)
                .createDialog();
    }

    public static void dismissBigDialog() {
        if (Instance != null) {
            CommonUtils.dismissDialog(Instance.mDialog);
            Instance = null;
        }
    }

    private DialogBigSticker init(Activity context, String file, Attachment.Graffiti graffiti) {
        this.activity = context;
        this.file = file;
        this.graffiti = graffiti;
        return this;
    }

    private void createDialog() {
        RelativeLayout rootLayout = new RelativeLayout(activity);
        pImageViewBigSticker = new ImageView(activity);

        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.bgr_transparent_black));
        rootLayout.addView(pImageViewBigSticker);

        // These params are non-null only because addView above gave the image view default
        // RelativeLayout params, so this line must stay after addView.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pImageViewBigSticker.getLayoutParams();

        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        int padding16Px = UIUtils.getPixelsFromDp(16);
        pImageViewBigSticker.setPadding(padding16Px, padding16Px, padding16Px, padding16Px);
        pImageViewBigSticker.requestLayout();

        // Holds the bitmap decoded here so the dismiss listener can recycle it once the view no
        // longer shows it.
        Bitmap bmpToRecycle = null;
        if (file != null) {
            Bitmap bmp = BitmapFactory.decodeFile(file);
            pImageViewBigSticker.setImageBitmap(bmp);
            bmpToRecycle = bmp;
        } else {
            pImageViewBigSticker.setImageResource(R.drawable.sticker_loading);
        }

        final Bitmap finalBmpToRecycle = bmpToRecycle;
        mDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The view drops the bitmap before it is recycled, and clearing Instance lets the
                // next showSticker build a new dialog.
                pImageViewBigSticker.setImageBitmap(null);
                if (finalBmpToRecycle != null)
                    finalBmpToRecycle.recycle();
                Instance = null;
            }
        }).show();

        // Window attributes are set after show(): the current ones are copied and both sides are
        // widened to MATCH_PARENT, so the dark backdrop fills the screen.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

        Window window = mDialog.getWindow();

        wlp.copyFrom(window.getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);

        // Clearing these flags lets the dialog window take focus and interact with the input
        // method.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        ((ViewGroup) window.getDecorView()).addView(rootLayout);

        // When a graffiti is given, its image replaces the decoded file image once its url is
        // known.
        if (graffiti != null) setGraffitiImage(graffiti);
    }

    private void setGraffitiImage(Attachment.Graffiti graffiti) {
        if (!TextUtils.isEmpty(graffiti.url)) {
            setStickerImageToView(graffiti.url);
        } else {
            loadGraffiti();
        }
    }

    void setStickerImageToView(String imageUrl) {
        ImageCache imageCache = new ImageCache(activity);
        imageCache.setSaveImagesAsUrlHashSet(true)
                .useOriginalImages(true)
                .loadImageToView(imageUrl, pImageViewBigSticker, R.drawable.sticker_loading);
    }

    private void loadGraffiti() {
        new VkApi(activity).apiThreadWithUiCallback("docs.getById", VkApi.paramsAsList("docs=" + graffiti.getID()), new VKCallback() {
            @Override
            public void onResult(VkApi vkObj) {
                // The request completes asynchronously; if the dialog was dismissed in the
                // meantime, the result is ignored.
                if (Instance == null)
                    return;
                try {
                    String url = vkObj.getResponseArray().getJSONObject(0).getString("url");
                    // The url is stored on the graffiti, so a later call for it loads the image
                    // without another request.
                    setStickerImageToView((graffiti.url = url));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
