/*
 * Renders up to twelve images of a sticker set into one white PNG grid in the cache directory and
 * shares it through the VK API, either as a wall post or as a message to a chosen dialog.
 * shareToWall goes straight to the progress dialog and execute(), while shareToFriend first lets
 * the user pick a dialog and confirm the text, then sets isShareToFriend and does the same.
 * doInBackground draws the image and, on the friend path, uploads and sends it. postExecute then
 * reads printedImagePath, isCancel, isShareToFriend and isShareSuccess to report, delete the
 * temporary file or ask to confirm the wall post.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageUtils;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityDialog;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.Sticker;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.fragments.FragmentDialogs;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.vk.VkApi;
import com.melvevex.stickersvk.vk.VkUtils;
import com.melvevex.stickersvk.vk.entities.Attachment;
import com.melvevex.stickersvk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareImagePrinter extends DataLoader {

    ActivityExtended mActivity;
    ProgressDialog mDialogLoading;

    /**
     * Set only after the PNG is written. A cancel during drawing or a failed write leaves it null,
     * so postExecute shows the empty-image toast before it ever looks at isCancel.
     */
    String printedImagePath;
    /**
     * Raised by the progress dialog's Cancel button and polled by createImage after each drawn
     * sticker. Nothing resets it, so an instance cancelled once stays cancelled.
     */
    private boolean isCancel = false;
    private boolean isShareToFriend = false;
    /**
     * Result of messages.send in sendToDialog; it is read only on the friend path in postExecute.
     */
    private boolean isShareSuccess = false;
    /**
     * Dialog picked in FragmentDialogs; its peer_id is the message target, and it is reopened in
     * ActivityDialog after a successful send.
     */
    private VKMessage pSelectedDialog;
    /**
     * Text confirmed in the send dialog, replaced by the stored default when left blank.
     */
    String mShareToDialogText = null;

    StickerSet sSet;

    public ShareImagePrinter(StickerSet sSet, ActivityExtended activity) {
        this.sSet = sSet;
        this.mActivity = activity;
    }

    /**
     * Back cannot dismiss the dialog, so Cancel is the only way out, and it only raises isCancel;
     * the drawing loop stops itself. The dialog is kept in mDialogLoading for postExecute to
     * dismiss.
     */
    private void showProgressDialog() {
        ProgressDialog progressDialog = mDialogLoading = new ProgressDialogBuilder(mActivity)
                .setTitle(R.string.title_loading)
                .setMessage(R.string.text_please_wait)
                .setCancelable(false)
                .setNegativeButton(R.string.btnCancel, (dialog, which) -> isCancel = true)
                .show();
        mActivity.assignAlertDialog(progressDialog);
    }

    public void shareToWall() {
        showProgressDialog();
        execute();
    }

    /**
     * Nothing is drawn yet: the picked item is cast to VKMessage, and the confirm dialog decides
     * whether execute() runs.
     */
    public void shareToFriend() {
        FragmentDialogs.newInstance(new Callback() {
            @Override
            public void onCallback(Object item, int position) {
                pSelectedDialog = (VKMessage)item;
                dialogConfirmShareToFriend();
            }
        }).show(mActivity.getSupportFragmentManager(), "shareStickerSet");

    }

    @Override
    public void doInBackground() {
        // Sending needs a picked dialog and a written image; on the wall path this step only
        // draws, and posting waits for the confirm dialog. OutOfMemoryError is caught separately
        // because it is not an Exception, and the large ARGB bitmaps here can exhaust memory.
        try {
            createImage();
            if(isShareToFriend && pSelectedDialog != null && printedImagePath != null) {
                sendToDialog();
            }
        } catch (Exception e) {
            Analytics.sendError("ShareImageError", e);
        } catch (OutOfMemoryError e) {
            Analytics.sendError("ShareImageOOMError", e);
        }
    }

    /**
     * Chooses the columns and canvas size from the sticker count, capped at 12, using 256 px cells
     * with 5 px gaps and margins, so each side is n*256 + (n+1)*5. A count of 1 gives 266×266, 2
     * gives one 527×266 row, 3 or 4 give a 527×527 2×2 square, and 5 gives a 788×788 3×3 square.
     * Counts of 6 to 12 use four columns, so 12 gives 1049×788. A count of 0 falls into the 2×2
     * branch and yields a blank white image.
     */
    void createImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferQualityOverSpeed = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int count = Math.min(12, sSet.count);
        int img_h, img_w, col;
        if (count == 1) {
            col = 1;
            img_w = 256 + 10;
            img_h = 256 + 10;
        } else {
            if (count == 2) {
                col = 2;
                img_w = 256 * 2 + 15;
                img_h = 256 + 10;
            } else {
                if (count > 4) {
                    if (count == 5) {
                        col = 3;
                        img_w = img_h = 256 * 3 + 20;
                    } else {
                        col = 4;
                        // rows: full rows plus one for a partial row
                        int add_col = count % col;
                        // The row count adds one row when there is a partial row. For 6 stickers
                        // that gives 1+1 = 2 rows (height 2*256+3*5 = 527). For 8 it gives 2
                        // rows, because the remainder is 0.
                        int row = count / col + (add_col > 0 ? 1 : 0);
                        img_h = row * 256 + (row + 1) * 5;
                        img_w = col * 256 + (col + 1) * 5;
                    }
                } else {
                    col = 2;
                    img_h = img_w = 256 * 2 + 15;
                }
            }
        }

        Bitmap mBitmap = Bitmap.createBitmap(img_w, img_h, Bitmap.Config.ARGB_8888);
        Canvas canvasPrinter = new Canvas(mBitmap);
        canvasPrinter.drawColor(0xFFFFFFFF);

        // Primary location of the sticker files, one folder per set_id.
        String stickers_folder = CommonUtils.getStickersDir() + "/" + sSet.set_id;

        // The cursor starts at the 5 px outer margin. drawnCount counts only the stickers actually
        // drawn.
        int drawnCount = 0, cellX = 5, cellY = 5;
        int imgSize = 256;

        Paint mPrinter = new Paint();
        mPrinter.setAntiAlias(true);
        mPrinter.setFilterBitmap(true);
        mPrinter.setDither(true);
        mPrinter.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPrinter.setFlags(Paint.FILTER_BITMAP_FLAG);

        // The loop stops after count stickers have been drawn, not after count have been iterated,
        // so later thumbs fill the cells of unreadable ones.
        for (Sticker sticker : sSet.thumbs) {
            if (drawnCount == count) {
                break;
            }

            // Decoding tries the set folder first, then the <set_id>_thumbs folder. Archive sets
            // look there under thumb_file and other sets under the same filename. A sticker found
            // in neither place is skipped without advancing the cell.
            Bitmap tmpBmp = BitmapFactory.decodeFile(stickers_folder + '/' + sticker.filename, options);
            if (tmpBmp == null) {
                if(sSet.getType() == StickerSet.Types.Archive) {
                    tmpBmp = BitmapFactory.decodeFile(CommonUtils.getStickersDir() + "/"
                            + sticker.set_id + "_thumbs/" + sticker.thumb_file, options);
                } else
                    tmpBmp = BitmapFactory.decodeFile(CommonUtils.getStickersDir() + "/"
                            + sticker.set_id + "_thumbs/" + sticker.filename, options);
                if (tmpBmp == null) {
                    continue;
                }
            }

            // The draw offset centres whatever size comes back. For example, a 256×128 result in
            // the cell at (5,5) is drawn at (5,69).
            Point bmpsize = ImageUtils.scaleImageSize(tmpBmp.getWidth(), tmpBmp.getHeight(), imgSize, imgSize);
            Bitmap resized = Bitmap.createScaledBitmap(tmpBmp, bmpsize.x, bmpsize.y, true);
            // createScaledBitmap can return the source itself when no resizing is needed, so the
            // source is recycled only when it is a different object.
            if (resized != tmpBmp) {
                tmpBmp.recycle();
            }
            canvasPrinter.drawBitmap(resized, (cellX + imgSize / 2 - resized.getWidth() / 2), (cellY + imgSize / 2 - resized.getHeight() / 2), mPrinter);
            resized.recycle();

            drawnCount++;
            // After every col-th sticker the cursor wraps to the left margin of the next row. With
            // four columns, the fifth sticker lands at (5,266).
            if (drawnCount % col == 0) {
                cellX = 5;
                cellY += imgSize + 5;
            } else {
                cellX += imgSize + 5;
            }

            // Returning here leaves printedImagePath null, so no file is written.
            if (isCancel) {
                mBitmap.recycle();
                return;
            }
        }

        // Every run writes the same cache file name, so each share overwrites the previous image.
        File theFile = new File(mActivity.getCacheDir().getPath(), "vksharesticker.tmp.png");
        try {
            FileOutputStream output = new FileOutputStream(theFile.getAbsolutePath());
            // PNG is lossless, so the quality argument is ignored.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            mBitmap.recycle();
            printedImagePath = theFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the partial file is removed and printedImagePath stays null.
            theFile.delete();
            MyToast.toastL(mActivity, e.getMessage());
        }

    }

    /**
     * The order of checks matters. A missing image ends everything, then a cancel discards the
     * file. Next, the friend path reports the send and deletes the already uploaded file. Only the
     * wall path keeps the file for the confirm dialog.
     */
    @Override
    public void postExecute() {
        mDialogLoading.dismiss();

        if (printedImagePath == null) {
            MyToast.toast(mActivity, "Error share image is empty");
            return;
        }

        if (isCancel) {
            new File(printedImagePath).delete();
            return;
        }

        if (isShareToFriend) {
            MyToast.toast(mActivity, isShareSuccess ? R.string.toast_message_sent:R.string.toast_send_sticker_error);
            new File(printedImagePath).delete();
            if(isShareSuccess) {
                // After a successful send, the chosen conversation is opened.
                ActivityDialog.showDialog(pSelectedDialog, mActivity);
            }
            return;
        }

        dialogConfirmShareWall();

    }

    /**
     * Upload and posting are network calls, so they run on a new thread. Both the error path and
     * Cancel delete the temporary file. After a successful post the file stays in the cache until
     * the next run overwrites it.
     */
    private void dialogConfirmShareWall() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.title_share_stickers)
                .setMessage("Опубликовать запись о наборе стикеров на стене?")
                .setPositiveButton("Опубликовать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(()-> {
                            try {
                                processConfirmShareWall();
                            } catch (Exception | OutOfMemoryError e) {
                                new File(printedImagePath).delete();
                                MyToast.toastL(mActivity, e.getMessage());
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(printedImagePath).delete();
                    }
                })
                .show();
    }

    /**
     * The default text comes from the stored share_pm option, falling back to the string resource,
     * with %title% replaced by the quoted set title; a template "Look at %title%" for a set titled
     * Cats becomes "Look at 'Cats'". The header shows the chat title for group chats and otherwise
     * the name looked up by peer_id.
     */
    void dialogConfirmShareToFriend() {
        String shareToDialogHint = mActivity.getString(R.string.text_share_sticker_set_to_dialog);
        String defShareText = DBHelper.getInstance().getOption("share_pm", shareToDialogHint)
                .replace("%title%", "'" + sSet.getTitle() + "'");
        View rootView = UIUtils.inflate(mActivity, R.layout.dialog_input);

        TextView tvTitleInput = (TextView)UIUtils.getView(rootView, R.id.tvTitleInput);
        tvTitleInput.setText(pSelectedDialog.isChat?pSelectedDialog.title:VkUtils.getNameById(pSelectedDialog.peer_id));

        UIUtils.setTextColotRes(tvTitleInput, R.color.md_blue_500);

        EmojiEditText edtMessage = (EmojiEditText)UIUtils.getView(rootView, R.id.edtMessage);
        edtMessage.setText(defShareText);

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.action_share_sticker_to_friend)
                .setView(rootView)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShareToDialogText = edtMessage.getText().toString().trim();
                        if(mShareToDialogText.isEmpty()) {
                            mShareToDialogText = defShareText;
                        }
                        // Must be set before execute() so that doInBackground sends the image
                        // instead of leaving it for the wall dialog.
                        isShareToFriend = true;
                        showProgressDialog();
                        execute();
                    }
                })
                .show();
    }

    /**
     * Follows the VK wall photo sequence. It gets an upload URL and posts the PNG to it. The
     * returned server, photo and hash go to photos.saveWallPhoto. It then posts to the wall with
     * an attachment built from the saved photo, such as photo123_456 for owner 123 and id 456. The
     * message comes from the shareStickerText option with %title% replaced. JSON read failures are
     * thrown to the caller's catch.
     */
    void processConfirmShareWall() throws Exception {

        VkApi api = new VkApi(mActivity);
        api.api_p("photos.getWallUploadServer");
        String getWallUploadServer = api.getResponseString("upload_url");

        api.uploadPhoto(getWallUploadServer, printedImagePath, null);

        String uploadedResponse = api.getResponse();
        JSONObject json = new JSONObject(uploadedResponse);
        String s_server = json.getString("server");
        String photo = json.getString("photo");
        String hash = json.getString("hash");

        api.api_p("photos.saveWallPhoto",
                "photo=" + photo, "server=" + s_server, "hash=" + hash,
                "user_id=" + VkApi.getUserId());

        JSONObject jPhoto = api.getResponseArray().getJSONObject(0);
        String pOwnerId = jPhoto.getString("owner_id");
        String pMediaId = jPhoto.getString("id");

        api.api("wall.post",
                VkApi.paramsAsList("message=" + DBHelper.getInstance()
                        .getOption("shareStickerText",
                                mActivity.getString(R.string.text_share_sticker_set)
                                        + "\nplay.google.com/store/apps/details?id=com.melvevex.stickersvk")
                        .replace("%title%", "'" + sSet.getTitle() + "'"), "attachments=photo" + pOwnerId + "_" + pMediaId));

        // Only the error state of the final wall.post call is checked here.
        if (api.hasError()) {
            MyToast.toast(mActivity, "Share vk error code " + api.getErrorDescription());
        } else {
            MyToast.toast(mActivity, R.string.repost_sticker_success);
            Analytics.sendReport("Share", "StickerSet", sSet.set_id);
        }

    }

    /**
     * Uses the same three-step upload as the wall path, but for message photos. When UploadHelper
     * returns an Attachment.Graffiti made from the first thumb's sticker file, its ID is appended
     * as ",doc" + getID(), which makes the message carry two attachments.
     */
    void sendToDialog() throws JSONException {
        VkApi api = new VkApi(mActivity);

        api.api("photos.getMessagesUploadServer");
        String getWallUploadServer = api.getResponseString("upload_url");

        api.uploadPhoto(getWallUploadServer, printedImagePath, null);
        String uploadedResponse = api.getResponse();

        JSONObject jsonPhoto = new JSONObject(uploadedResponse);

        String server = jsonPhoto.getString("server");
        String photo = jsonPhoto.getString("photo");
        String hash = jsonPhoto.getString("hash");
        api.api("photos.saveMessagesPhoto", "photo", photo, "server", server, "hash", hash);

        JSONObject jphoto = api.getResponseArray().getJSONObject(0);

        String attachment = "attachment=photo" + jphoto.getString("owner_id") + "_" + jphoto.getString("id");

        Object uploadedGraffity = new UploadHelper(mActivity).uploadGraffiti(
                CommonUtils.getStickersDir()
                        + "/" + sSet.set_id + "/" + sSet.thumbs.get(0).filename);
        if(uploadedGraffity instanceof Attachment.Graffiti) {
            attachment += ",doc" + ((Attachment.Graffiti)uploadedGraffity).getID();
        }

        // random_id is the VK API's per-message deduplication key, so a new value is drawn for
        // each send.
        String peerId = "peer_id=" + pSelectedDialog.peer_id,
                randId = "random_id=" + CommonUtils.getRandomId();

        api.api("messages.send", VkApi.paramsAsList(peerId, attachment, "message="+mShareToDialogText, randId));

        // Read by postExecute to choose the toast and whether to open the conversation.
        isShareSuccess = api.ok();
        Analytics.sendReport("Share", "StickersToDialog", sSet.set_id);

    }

    /**
     * Posts a photo that is already uploaded, given as an attachment ID string, to the wall after
     * a confirm dialog, without drawing anything. wall.post runs on a new thread, and any
     * exception or OutOfMemoryError is shown as a toast.
     */
    public static class ShareImageToWallByPhotoID {
        String shareText, photoID;
        Activity mActivity;

        public void share(Activity activity, String shareText, String photoID) {
            this.shareText = shareText;
            this.photoID = photoID;
            this.mActivity = activity;

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_share_stickers)
                    .setMessage("Поделиться записью на стене?")
                    .setPositiveButton("Опубликовать", (dialog, which) -> new Thread(()-> {
                        try {
                            doShareWall();
                        } catch (Exception | OutOfMemoryError e) {
                            MyToast.toastL(mActivity, e.getMessage());
                        }
                    }).start())
                    .setNegativeButton(R.string.btnCancel, null)
                    .show();
        }

        private void doShareWall() {
            // photoID is used verbatim as the attachments value, so it must already have the
            // photo<owner>_<id> form.
            ArrayList<String> params = VkApi.paramsAsList("message=" + shareText, "attachments=" + photoID);
            VkApi api = new VkApi(mActivity);
            api.api("wall.post", params);
            if (api.hasError()) {
                MyToast.toast(mActivity, "Share vk error code " + api.getErrorDescription());
            } else {
                MyToast.toast(mActivity, R.string.repost_sticker_success);
            }
        }
    }


}
