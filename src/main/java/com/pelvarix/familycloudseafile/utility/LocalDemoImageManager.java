/*
 * run copies the bundled demo photos into the folder DebugSDCardScan lists, then records each
 * listed photo that has no source type 2 row for hostName. The order matters: recording reads the
 * folder, so it sees the photos just copied. Each new row gets the file's time, rotation and a
 * thumbnail before FamilyCloudDBHelper.saveLocalImage stores it. Running it again is harmless:
 * existing files are not copied again and recorded paths are skipped.
 */
package com.pelvarix.familycloudseafile.utility;

import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts the demo photos shipped with the app (assets/demo_photos) into FamilySnap/PelvarixDemo
 * and records them as source type 2, where getDemoImagesList and delDemoPhotos find them.
 */
public class LocalDemoImageManager implements Runnable {

	private final static String D_TAG = "LocalDemoImageManager:";
	public static final String DEMO_ASSET_DIR = "demo_photos";

	int runType = 0;
	String hostName = null;
	FamilyActivity mainActivity = null;

	public LocalDemoImageManager(int runType, String hostName, FamilyActivity mainActivity) {
		this.runType = runType;
		this.hostName = hostName;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		try {
			// A failed copy is only logged; recording still runs, so the photos already in the
			// folder are stored.
			copyDemoPhotos();
		} catch (IOException e) {
			Log.e(D_TAG, "copy demo photos failed, " + e.toString());
			e.printStackTrace();
		}
		recordDemoPhotos();
	}

	// copies each demo photo that is not in the demo folder yet
	private void copyDemoPhotos() throws IOException {
		File demoDir = new File(DebugSDCardScan.getImageDir());
		if (!demoDir.exists() && !demoDir.mkdirs()) {
			Log.e(D_TAG, "can not create " + demoDir);
			return;
		}
		String[] names = mainActivity.getAssets().list(DEMO_ASSET_DIR);
		if (names == null) {
			return;
		}
		for (String name : names) {
			File dst = new File(demoDir, name);
			// A photo is copied only once by name; a changed asset whose name already exists stays
			// as it is.
			if (dst.exists()) {
				continue;
			}
			// copyStream closes the asset stream even when writing fails.
			Utils.copyStream(mainActivity.getAssets().open(DEMO_ASSET_DIR + "/" + name), dst);
			Log.v(D_TAG, "copied demo photo " + dst);
		}
	}

	// stores the photos of the demo folder that have no source type 2 row yet
	private void recordDemoPhotos() {
		ArrayList<ImageInfo> imageSrcs = DebugSDCardScan.getInstance().getImages();
		// A null hostName matches demo rows of any host, so a photo recorded for another host is
		// not added again.
		ArrayList<ImageInfo> imageDBs = DatabaseHelper.getDatabaseHelper()
				.getLocalImageManagerList(hostName, ImageInfo.TYPE_DEMO);
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		for (ImageInfo iSrcInfo : imageSrcs) {
			boolean needAdd = true;
			for (ImageInfo info : imageDBs) {
				// Matching is by full path, because DebugSDCardScan gives absolute paths and the
				// rows hold what was saved from it.
				if (StringUtils.equals(info.getPath(), iSrcInfo.getPath())) {
					needAdd = false;
					break;
				}
			}
			if (!needAdd) {
				continue;
			}
			File imageFile = new File(iSrcInfo.getPath());
			iSrcInfo.setHostName(hostName);
			iSrcInfo.setDataTimeString(DateFormat.format("yyyyMMddkkmmss",
					new Date(imageFile.lastModified())).toString());
			iSrcInfo.setOrientNum(Thumbnail.getRotationDegree(iSrcInfo.getPath()));
			makeThumbnail(iSrcInfo);
			iSrcInfo.setThumbDownloadStatus(1);
			iSrcInfo.setHdDownloadStatus(1);
			dbHelper.saveLocalImage(iSrcInfo);
			Log.v(D_TAG, "recorded demo photo " + iSrcInfo.getPath());
		}
	}

	// the photo itself stands in when no thumbnail can be made
	private void makeThumbnail(ImageInfo iSrcInfo) {
		String imageName = iSrcInfo.getFileName();
		// "beach.png" gives "beach.jpg" in actiontecthumb. A name with no dot (-1), or one
		// starting with a dot (0), such as ".pic", keeps its whole name: ".pic.jpg".
		int nameLen = StringUtils.lastIndexOf(imageName, ".");
		if (nameLen > 0) {
			imageName = StringUtils.substring(imageName, 0, nameLen);
		}
		String thumbnailImagePath = DataManager.getActThumbFileName(imageName + ".jpg");
		boolean result = false;
		try {
			// Thumbnail errors are caught here so that one bad photo does not stop the rest from
			// being recorded.
			result = new Thumbnail().creatFloatThumbnailImage(iSrcInfo.getPath(), thumbnailImagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		iSrcInfo.setThumbnailImagePath(result ? thumbnailImagePath : iSrcInfo.getPath());
		iSrcInfo.setHasthumbnail(1);
	}
}
