package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// thumbnails of videos: a frame of the video, or the app's default picture
public class VideoThumb {
	private final static String D_TAG = "VideoThumb:";

	// asset shipped with the app, used when no frame can be taken
	public static final String DEFAULT_VIDEO_THUMB = "photo_default_video_thumb.jpg";

	// a frame of the video, or null when the file can not be read as a video
	public static Bitmap getFrameAtTime(String path) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			bitmap = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			Log.w(D_TAG, "no frame from " + path + ", " + e.toString());
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	// writes the bitmap to filename as a JPEG at quality 90
	public static void saveBitmap(String filename, Bitmap bitmap) {
		File f = new File(filename);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// copies the app's default video thumbnail to filename
	public static void copyDefaultVideoThumb(String filename) throws IOException {
		File f = new File(filename);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Utils.copyStream(FamilyActivity.app.getAssets().open(DEFAULT_VIDEO_THUMB), f);
	}
}
