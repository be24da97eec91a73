package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.util.Log;

import com.pelvarix.familycloud.seafileclient.SeafileClientUploadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Queues the photos and videos shared at one time (by the page or by auto share) for upload:
 * each gets its RecBean, named <hwid>_<shareTime>_<name>, and its row is marked as tried.
 */
public class UploadImageService implements Runnable {
	private final static String D_TAG = "UploadImageService:";

	private ArrayList<String> imagePathsList = null;
	private String shareTime = null;
	FamilyActivity mainActivity = null;

	public UploadImageService(ArrayList<String> imagePathsList, String shareTime,
			FamilyActivity mainActivity) {
		this.imagePathsList = imagePathsList;
		this.shareTime = shareTime;
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		ArrayList<RecBean> recBeans = new ArrayList<RecBean>();
		for (String path : imagePathsList) {
			RecBean recBean = makeUploadRecBean(path, shareTime);
			if (recBean == null) {
				UploadProcessBean.getInstance().addUploadNum();
				continue;
			}
			// tried and waiting for sync: a restart queues it again from its row
			String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(path);
			FamilyCloudImage image = dbHelper.getImageByKey(key);
			if (image != null) {
				image.setTrieduploaded(1);
				image.setUnsyncflag(0);
				image.setSharedtime(shareTime);
				dbHelper.saveImage(image, false);
			}
			recBeans.add(recBean);
			Log.v(D_TAG, "queue " + recBean.getFileName());
		}
		if (recBeans.size() > 0) {
			SeafileClientUploadThread.mediaFilesListAddAll(recBeans);
		}
	}

	/**
	 * The upload of one file: the file itself and, for a photo, its compressed copy, for a video
	 * its thumbnail (each made when missing). Null when the file is missing or its copy can not
	 * be made.
	 */
	public static RecBean makeUploadRecBean(String path, String shareTime) {
		File file = new File(path);
		if (!file.isFile()) {
			Log.w(D_TAG, "no file " + path);
			return null;
		}
		String fileName = file.getName();
		boolean isVideo = StatusManager.isVideo(fileName);
		String thumbPath = null;
		try {
			if (isVideo) {
				String imageName = fileName;
				int nameLen = StringUtils.lastIndexOf(imageName, ".");
				if (nameLen > 0) {
					imageName = StringUtils.substring(imageName, 0, nameLen);
				}
				thumbPath = DataManager.getActVideoThumbFileName(imageName + ".jpg");
				if (!new File(thumbPath).exists()) {
					Bitmap bitmap = VideoThumb.getFrameAtTime(path);
					if (bitmap != null) {
						VideoThumb.saveBitmap(thumbPath, bitmap);
					} else {
						VideoThumb.copyDefaultVideoThumb(thumbPath);
					}
				}
			} else {
				thumbPath = DataManager.getActCompFileName(fileName);
				if (!new File(thumbPath).exists()) {
					if (!new CompressPhoto().creatCompressImage(path, thumbPath)) {
						Log.w(D_TAG, "can not compress " + path);
						return null;
					}
					LocalImageManager.appendOriInfoToThumbnailHeader(thumbPath,
							Thumbnail.getRotationDegree(path));
				}
			}
		} catch (Exception e) {
			Log.e(D_TAG, "no copy for " + path + ", " + e.toString());
			e.printStackTrace();
			return null;
		}

		RecBean recBean = new RecBean();
		recBean.setFileName(FamilyCloudDBHelper.getHwId() + "_" + shareTime + "_" + fileName);
		recBean.setFilePath(path);
		recBean.setFileThumbPath(thumbPath);
		recBean.setIsVideo(isVideo);
		return recBean;
	}
}
