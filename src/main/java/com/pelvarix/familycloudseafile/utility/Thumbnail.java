package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the small JPEG thumbnail of a photo: the longer side is scaled down to THUMB_SIZE and
 * the other follows the photo's own proportions.
 */
public class Thumbnail {
	private final static String D_TAG = "Thumbnail:";

	public static final int THUMB_SIZE = 240;
	public static final int THUMB_QUALITY = 80;

	// false when the source can not be decoded as an image
	public boolean creatFloatThumbnailImage(String srcImagePath, String thumbnailImagePath)
			throws IOException {
		return saveScaledJpeg(srcImagePath, thumbnailImagePath, THUMB_SIZE, THUMB_QUALITY);
	}

	/**
	 * Writes srcPath as a JPEG of the given quality to dstPath, its longer side scaled down to
	 * maxSide (a smaller image keeps its size). False when srcPath is no image.
	 */
	static boolean saveScaledJpeg(String srcPath, String dstPath, int maxSide, int quality)
			throws IOException {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		decode(srcPath, op);
		if (op.outWidth <= 0 || op.outHeight <= 0) {
			Log.w(D_TAG, "can not decode " + srcPath);
			return false;
		}

		// decode at the largest power of two that keeps the longer side at or above maxSide
		int longSide = Math.max(op.outWidth, op.outHeight);
		int sampleSize = 1;
		while (longSide / (sampleSize * 2) >= maxSide) {
			sampleSize *= 2;
		}
		op.inJustDecodeBounds = false;
		op.inSampleSize = sampleSize;
		Bitmap bitmap = decode(srcPath, op);
		if (bitmap == null) {
			Log.w(D_TAG, "can not decode " + srcPath);
			return false;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (Math.max(width, height) > maxSide) {
			float scale = (float) maxSide / Math.max(width, height);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(width * scale)),
					Math.max(1, Math.round(height * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}

		File dstFile = new File(dstPath);
		File parent = dstFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(dstFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} finally {
			out.close();
			bitmap.recycle();
		}
		Log.v(D_TAG, "saved " + srcPath + " as " + dstPath);
		return true;
	}

	// as BitmapFactory.decodeFile, through a stream of our own; null when it is no image
	private static Bitmap decode(String path, BitmapFactory.Options op) throws IOException {
		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, op);
		} finally {
			in.close();
		}
	}

	/**
	 * The rotation in degrees (0, 90, 180 or 270) that the EXIF orientation asks for, a mirrored
	 * orientation counted by its rotation; 0 when the file has none or can not be read.
	 */
	public static int getRotationDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				degree = 270;
				break;
			default:
				degree = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}
