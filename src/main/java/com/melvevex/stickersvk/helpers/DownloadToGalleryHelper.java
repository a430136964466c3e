/*
 * Saves an image to the device gallery, either from a URL or from a file already on disk. For a
 * URL, callers set the file name and extension and call download, which checks the storage
 * permission and then starts a new thread. That thread fetches or copies the source into a cache
 * file, passes it to FileUtils2.saveImageToGallery, toasts the outcome and deletes the cache file.
 * saveFileToGallery does the gallery step directly on the calling thread. When permission is
 * missing, it is requested through the fragment if one was set, otherwise through the context's
 * activity, and the operation stops.
 */
package com.melvevex.stickersvk.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;

import java.io.File;

public class DownloadToGalleryHelper {
    private String mFileName, url;
    private Fragment fragmentHost;

    private String ext;
    private Context mContext;

    public DownloadToGalleryHelper(Context context, String url){
        this.url = url;
        this.mContext = context;
    }

    public DownloadToGalleryHelper setFileName(String name){
        mFileName = name;
        return this;
    }

    public DownloadToGalleryHelper setExt(String ext){
        this.ext = ext;
        return this;
    }

    public DownloadToGalleryHelper setFragment(Fragment fragment){
        this.fragmentHost = fragment;
        return this;
    }

    /**
     * The given context is used for saving, while the permission check and toasts use the
     * constructor's context.
     */
    public void saveFileToGallery(Context context, String filePath){
        if(!checkStoragePermissions())
            return;

        File f = new File(filePath);
        int status = FileUtils2.saveImageToGallery(context, f.getPath(), f.getName());
        showResult(status, f.getName());
    }


    private final Runnable download = new Runnable() {
        @Override
        public void run() {
            String cacheDir = FileUtils2.getCacheDir(mContext);

            // Temporary copy in the app cache, e.g. name "sticker" with ext "png" gives
            // sticker.png there.
            File out = new File(cacheDir, mFileName + "." + ext);

            boolean res;

            //download unless url points to a local file
            if(!url.startsWith("file:")) {
                res = DownloadFile.downloadToFile(url, out);
            }else{
                try {
                    // A file: URL is turned into a path and copied, so both branches end with the
                    // image at out.
                    Uri u = Uri.parse(url);
                    File f = new File(u.getPath());
                    FileUtils2.copyFile(f, out);
                    res = true;
                } catch (Exception e) {
                    MyLog.log(e);
                    res = false;
                }
            }

            // The cache copy is deleted whether saving succeeded or not.
            if(res && out.exists()) {
                int status = FileUtils2.saveImageToGallery(mContext, out.getPath(), out.getName());
                showResult(status, out.getName());
                out.delete();
            }else{
                MyToast.toast(mContext, R.string.toast_download_error);
                out.delete();
            }
        }
    };

    public void download(){
        // Both values form the cache file name, so they must be set before calling.
        if(mFileName == null || ext == null)
            throw new RuntimeException("Invalid filename");

        if(!checkStoragePermissions())
            return;

        new Thread(download).start();
    }

    private boolean checkStoragePermissions(){
        // Runtime permission checks only exist from API 23; earlier versions grant it at install,
        // so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MyToast.toast(mContext, R.string.toast_required_externalstorage_permission);

                //request permission
                if(fragmentHost != null){
                    // The result arrives in the fragment's or activity's permission callback under
                    // Const.ACTION_REQUEST_PERMISSION_API23, and the save has to be started again
                    // after a grant.
                    fragmentHost.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
                }else {
                    Activity activity = UIUtils.scanForActivity(mContext);
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
                }
                return false;
            }else{
                return true;
            }
        }

        return true;
    }

    private void showResult(int result, String msg){
        String text = null;
        // Maps the status from saveImageToGallery: 1 saved, 2 already exists (the message includes
        // msg), 3 save error.
        switch (result){
            case 1:
                text = mContext.getString(R.string.toast_picture_saved);
                break;
            case 2:
                text = mContext.getString(R.string.toast_picture_exists, msg);
                break;
            case 3:
                text = mContext.getString(R.string.toast_save_picture_error);
                break;
        }


        MyToast.toast(mContext, text);
    }
}
