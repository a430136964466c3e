/*
 * Prepares a local image for a VK graffiti upload and hands it to VKUploadUtils, either through
 * uploadGraffiti or through uploadGraffitiAsImage. Both upload methods first read only the image
 * bounds. An image within the sticker size is sent after optional squaring. A larger one tries
 * ReadImageHelper's resized file, then an in-memory scale, then a sample-size decode, and finally
 * sends the untouched file. Squaring pads a non-square picture onto a transparent square PNG in
 * the cache directory. The chained setters must be called before uploading, because the flags are
 * read during the upload.
 */
package com.melvevex.stickersvk.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.stickersvk.App;
import com.melvevex.stickersvk.CommonUtils;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.vk.VKUploadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class UploadHelper {

	private Activity mActivity;
	/**
	 * Defaults to true; when false, the squaring step returns its input path unchanged.
	 */
	private boolean isExternal = true;
	/**
	 * Read once in the constructor, so changing the setting later does not affect an existing
	 * instance.
	 */
	private final boolean NORMALIZE_SIZE;
	/**
	 * Passed only to VKUploadUtils.uploadGraffiti; uploadGraffitiAsImage never reads it.
	 */
	private boolean isRequiredDocs = false;
	
	public UploadHelper(Activity activity) {
		mActivity = activity;
		// true is passed as the fallback value for the setting.
		NORMALIZE_SIZE = Sets.getBoolean("sticker_size_normalize", true);
		
	}
	
	/**
	 * Для внешнего изображения(из галереи)
	 * 
	 */
	public UploadHelper setExternalImage(boolean isExternal) {
		this.isExternal = isExternal;
		return this;
	}	
	
	public Object uploadGraffiti(String imagePath) {
		return uploadGraffiti(imagePath, null, null);
	}
	
	public Object uploadGraffiti(String imagePath, String title, Callback progressCallback) {
		return uploadGraffiti(imagePath, title, progressCallback, null);
	}
	
	/**
	 * Returns what VKUploadUtils returns, or null when the file is missing or writing the scaled
	 * temp PNG throws IOException.
	 */
	public Object uploadGraffiti(String imagePath, String title, Callback progressCallback, String status) {
		int maxImageSize = CommonUtils.getStickerSize();

		File file = new File(imagePath);
		if(!file.exists())
			return null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels; it just fills outWidth and outHeight for the
		// size check.
		opts.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(imagePath, opts);
		double width = opts.outWidth;
		double height = opts.outHeight;
		
		// No scaling is needed here, only squaring. For example, with a limit of 512, a 300x200
		// image becomes a 300x300 file.
		if(width <= maxImageSize && height <= maxImageSize) {

			String newImage = normalizeImageSizes(imagePath, width, height); 
			//shoudn't resize: width and height <= maxImageSize
			return VKUploadUtils.uploadGraffiti(mActivity, newImage, title, progressCallback, status, isRequiredDocs);
		}

		// When the helper yields a resized file, both it and the squared copy are deleted once the
		// upload call returns.
		ReadImageHelper ih = new ReadImageHelper(mActivity);
		String resizedPath = ih.getResizedPath(imagePath, maxImageSize);
		if(resizedPath != null) {
			String normalizedImage = normalizeImageSizes(resizedPath); 
			Object result = VKUploadUtils.uploadGraffiti(mActivity, normalizedImage, title, progressCallback, status, isRequiredDocs);
			new File(resizedPath).delete();
			new File(normalizedImage).delete();
			return result;
		}
		
		
		// Both arguments are the same, so temp equals maxImageSize. For example, with 512 and a
		// 2048x1024 image, scale = min(0.25, 0.5) = 0.25, giving 512x256.
		double temp = Math.max(maxImageSize, maxImageSize);
		double scale = Math.min(temp / width, temp / height);

		// Get the new size based on the scale factor
		int newWidth = (int)(width * scale);
		int newHeight = (int)(height * scale);

		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = null;

		// If decoding yields null, createScaledBitmap throws. That exception, or an
		// OutOfMemoryError, is swallowed and leaves bitmap null for the fallback below.
		try {
			Bitmap temp2 = BitmapFactory.decodeFile(imagePath, opts);
			bitmap = Bitmap.createScaledBitmap(temp2, newWidth, newHeight, true);
		} catch (OutOfMemoryError | Exception e) {
		}

		try {

			// Falls back to a sample-size decode; if that also fails, the original unscaled file
			// is uploaded.
			if(bitmap == null) {
				bitmap = ReadImageHelper.scaleBitmapWithSampleSize(imagePath, maxImageSize);
				if(bitmap == null)
					return VKUploadUtils.uploadGraffiti(mActivity, imagePath, title, progressCallback, status, isRequiredDocs);
				else
					Analytics.sendReport("Error", "OutOfMemory but scaleBitmapWithSampleSize success");
			}

			
			// A random suffix keeps concurrent uploads from sharing a temp name. The quality
			// argument has no effect for lossless PNG.
			File outFile = new File(FileUtils2.getCacheDir(App.getContext()), "graf_tmp_" + new Random().nextInt(999999) + ".png");
			FileOutputStream out = new FileOutputStream(outFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The stream is closed before normalizeImageSizes re-reads the file, so the bounds it
			// decodes are those of the written PNG.
			out.close();
			bitmap.recycle();


			String newImage = normalizeImageSizes(outFile.getAbsolutePath());

			Object result = VKUploadUtils.uploadGraffiti(mActivity, newImage, title, progressCallback, status, isRequiredDocs);
			outFile.delete();
			new File(newImage).delete();

			return result;
			
		} catch (IOException e) {
		} 

		// Reached only when an IOException was thrown while writing the temp file.
		return null;
	}
	/**
	 * Изменение размера изображения на квадрат: прозрачный фон и по центру изображение(для горизонтальных и вертикальных изображений)
	 * @return новый путь сжатой картинки
	 */
	private String normalizeImageSizes(String image) {
		// Checked before the bounds decode so nothing is read from disk when squaring is disabled.
		if(!NORMALIZE_SIZE) return image; //no need
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image, opt);
		
		return normalizeImageSizes(image, opt.outWidth, opt.outHeight);
	}
	
	/**
	 * Returns the input path when the image is not external, already square, squaring is off,
	 * decoding fails, or anything throws; otherwise it returns a new cache PNG the caller must
	 * delete.
	 */
	private String normalizeImageSizes(String image, final double width, final double height) {
		if(!isExternal || width == height) {
			return image;
		}
		if(!NORMALIZE_SIZE) return image; //no need
		try{
			
			double maxVal = Math.max(width, height);
			// The canvas side is the larger dimension, truncated to int.
			int size = (int) maxVal;
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inDither = true;
			op.inPreferQualityOverSpeed = true;
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap backgroundBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(backgroundBitmap);
			canvas.drawColor(Color.TRANSPARENT);
			
			Paint p = new Paint();		
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			p.setFlags(Paint.ANTI_ALIAS_FLAG);
			p.setFlags(Paint.FILTER_BITMAP_FLAG);
			
			Bitmap bitmap = BitmapFactory.decodeFile(image, op);
			if(bitmap == null) {
				backgroundBitmap.recycle();
				return image;
			}
			// Integer division centres the image. For example, 300x200 on a 300 canvas is drawn at
			// (0, 50).
			canvas.drawBitmap(bitmap, size/2 - bitmap.getWidth()/2, size/2 - bitmap.getHeight()/2, p);
			
			bitmap.recycle();
			
			// The random int is added to width before string concatenation. For example, 5 + 300.0
			// then 200.0 gives "305.0200.0.tmp.png".
			File img = new File(FileUtils2.getCacheDir(mActivity), "" + (new Random().nextInt(777) + width) + height + ".tmp.png");
			FileOutputStream out = null;
			
			try {
				out = new FileOutputStream(img.getAbsolutePath());
				backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch(Exception e) {
				MyLog.log(e);
				img.delete();
				return image;
			}
			
			backgroundBitmap.recycle();
			
			return img.getPath();
			
					
		} catch(OutOfMemoryError e) {
			MyLog.log(e.getMessage());
			Analytics.sendError("OOM", e);
		} catch(Exception e) {
			MyLog.log(e);
			Analytics.sendError("Error", e);
		}
		return image;
	}

	/**
	 * Если загружаем документом.
	 */
    public UploadHelper setRequiredDocs(boolean requiredDocs) {
        // Affects only uploadGraffiti.
        isRequiredDocs = requiredDocs;
		return this;
    }

	/**
	 * Runs the same size pipeline as uploadGraffiti but finishes with uploadGraffitiAsImage,
	 * forwarding the caption and insert text instead of the title, status and docs flag.
	 */
	public Object uploadGraffitiAsImage(String mImagePath, Callback callback, String captionText, String insertText) {
		int maxImageSize = CommonUtils.getStickerSize();

		File file = new File(mImagePath);
		if(!file.exists())
			return null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(mImagePath, opts);
		double width = opts.outWidth;
		double height = opts.outHeight;

		if(width <= maxImageSize && height <= maxImageSize) {

			String newImage = normalizeImageSizes(mImagePath, width, height);
			//shoudn't resize: width and height <= maxImageSize
			return VKUploadUtils.uploadGraffitiAsImage(mActivity, newImage, callback, captionText, insertText);
		}

		ReadImageHelper ih = new ReadImageHelper(mActivity);
		String resizedPath = ih.getResizedPath(mImagePath, maxImageSize);
		if(resizedPath != null) {
			String normalizedImage = normalizeImageSizes(resizedPath);
			Object result = VKUploadUtils.uploadGraffitiAsImage(mActivity, normalizedImage, callback, captionText, insertText);
			new File(resizedPath).delete();
			new File(normalizedImage).delete();
			return result;
		}


		double temp = Math.max(maxImageSize, maxImageSize);
		double scale = Math.min(temp / width, temp / height);

		// Get the new size based on the scale factor
		int newWidth = (int)(width * scale);
		int newHeight = (int)(height * scale);

		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = null;

		try {
			Bitmap temp2 = BitmapFactory.decodeFile(mImagePath, opts);
			bitmap = Bitmap.createScaledBitmap(temp2, newWidth, newHeight, true);
		} catch (OutOfMemoryError | Exception e) {
		}

		try {

			// Same fallback as uploadGraffiti: sample-size decode, else upload the original file.
			if(bitmap == null) {
				bitmap = ReadImageHelper.scaleBitmapWithSampleSize(mImagePath, maxImageSize);
				if(bitmap == null)
					return VKUploadUtils.uploadGraffitiAsImage(mActivity, mImagePath, callback, captionText, insertText);
				else
					Analytics.sendReport("Error", "OutOfMemory but scaleBitmapWithSampleSize success");
			}


			File outFile = new File(FileUtils2.getCacheDir(App.getContext()), "graf_tmp_" + new Random().nextInt(999999) + ".png");
			FileOutputStream out = new FileOutputStream(outFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			bitmap.recycle();


			String newImage = normalizeImageSizes(outFile.getAbsolutePath());

			Object result = VKUploadUtils.uploadGraffitiAsImage(mActivity, newImage, callback, captionText, insertText);
			outFile.delete();
			new File(newImage).delete();

			return result;

		} catch (IOException e) {
		}
		
		// Reached only on IOException.
		return null;
	}
}
