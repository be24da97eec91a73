package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the review images kept on external storage in FamilySnap/PelvarixDemo (the demo photos
 * LocalDemoImageManager puts there), as source type 2 images.
 */
public class DebugSDCardScan {

	private static DebugSDCardScan debugSDCardScan = null;

	private DebugSDCardScan() {
	}

	public static synchronized DebugSDCardScan getInstance() {
		if (debugSDCardScan == null) {
			debugSDCardScan = new DebugSDCardScan();
		}
		return debugSDCardScan;
	}

	public static String getImageDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + "FamilySnap" + "/" + "PelvarixDemo";
	}

	// the images of the folder, sorted by name; empty when the folder is missing
	public ArrayList<ImageInfo> getImages() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		File[] files = new File(getImageDir()).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && StatusManager.getInstance().isImage(file.getName())) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setPath(file.getAbsolutePath());
					imageInfo.setFileName(file.getName());
					imageInfo.setImageSourceType(ImageInfo.TYPE_DEMO);
					images.add(imageInfo);
				}
			}
		}
		return images;
	}
}
