package com.pelvarix.familycloudseafile.utility;

import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.util.List;

// fetches the HD files of the photos the page asked for, away from the page's thread
public class DirectDownload extends Thread {
	private final static String D_TAG = "DirectDownload:";

	private FamilyActivity mainActivity = null;
	private List<String> imagePathList = null;

	public DirectDownload(FamilyActivity mainActivity, List<String> imagePathList) {
		this.mainActivity = mainActivity;
		this.imagePathList = imagePathList;
	}

	@Override
	public void run() {
		Log.v(D_TAG, "download hd images: " + imagePathList);
		if (mainActivity != null) {
			mainActivity.downloadHDImages(imagePathList);
		}
	}
}
