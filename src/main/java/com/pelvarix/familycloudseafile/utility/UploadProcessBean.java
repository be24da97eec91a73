package com.pelvarix.familycloudseafile.utility;

import java.util.ArrayList;

/**
 * Progress of the photos the page shared: how many were asked for, how many are uploaded, the
 * names uploaded since the page last asked, and whether the server answers.
 */
public class UploadProcessBean {
	public static final int ADDTYPE = 0;
	public static final int CLEARTYPE = 1;

	private static UploadProcessBean instance = null;

	private int allTheNum = 0;
	private int uploadedNum = 0;
	private boolean seafileStatus = false;
	private ArrayList<String> fileList = new ArrayList<String>();

	private UploadProcessBean() {
	}

	public static synchronized UploadProcessBean getInstance() {
		if (instance == null) {
			instance = new UploadProcessBean();
		}
		return instance;
	}

	// starts a new round of uploads
	public synchronized void init() {
		allTheNum = 0;
		uploadedNum = 0;
		fileList.clear();
	}

	public synchronized int getAllTheNum() {
		return allTheNum;
	}

	public synchronized void setAllTheNum(int allTheNum) {
		this.allTheNum = allTheNum;
	}

	public synchronized int getUploadedNum() {
		return uploadedNum;
	}

	public synchronized void addUploadNum() {
		uploadedNum++;
	}

	public boolean isSeafileStatus() {
		return seafileStatus;
	}

	public void setSeafileStatus(boolean seafileStatus) {
		this.seafileStatus = seafileStatus;
	}

	/**
	 * ADDTYPE records an uploaded file name and returns null; CLEARTYPE returns the names
	 * recorded since the last CLEARTYPE and starts a new list.
	 */
	public synchronized ArrayList<String> opFileList(String fileName, int type) {
		if (type == ADDTYPE) {
			fileList.add(fileName);
			return null;
		}
		ArrayList<String> uploaded = fileList;
		fileList = new ArrayList<String>();
		return uploaded;
	}
}
