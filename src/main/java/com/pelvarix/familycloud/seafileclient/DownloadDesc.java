/*
 * Carries one download job as a mutable holder. The constructor fixes the remote path, the local
 * path and the kind, and the other fields are filled in through setters before the job is used. No
 * field is checked or derived here, and each getter returns what was last set.
 */
package com.pelvarix.familycloud.seafileclient;

/**
 * One file for BackendDownloadThread to fetch: where it is on the server, where it goes and what
 * it is (a thumbnail, an HD photo, a video or a video thumbnail), with what the database and the
 * page need once it has arrived.
 */
public class DownloadDesc {
	/**
	 * These are the kinds download_type takes. The constructor accepts any int, so a value outside
	 * 0 to 3 is stored unchanged.
	 */
	public static final int DOWNLOAD_TYPE_THUMBNAIL = 0;
	public static final int DOWNLOAD_TYPE_HD = 1;
	public static final int DOWNLOAD_TYPE_VIDEO_HD = 2;
	public static final int DOWNLOAD_TYPE_VIDEO_THUMBNAIL = 3;

	private String remotePath;
	private String localPath;
	private int download_type;
	private String dbKey;
	/**
	 * isMyown and isVideo default to false, and ori and imgType default to 0, until their setters
	 * are called.
	 */
	private boolean isMyown;
	private boolean isVideo;
	private String dt;
	private String thumbPath;
	private int ori;
	private int imgType;
	private String sharedTime;

	/**
	 * dbKey, dt, thumbPath and sharedTime stay null unless they are set afterwards.
	 */
	public DownloadDesc(String remotePath, String localPath, int download_type) {
		this.remotePath = remotePath;
		this.localPath = localPath;
		this.download_type = download_type;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getDownload_type() {
		return download_type;
	}

	public void setDownload_type(int download_type) {
		this.download_type = download_type;
	}

	public String getDbKey() {
		return dbKey;
	}

	public void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public boolean isMyown() {
		return isMyown;
	}

	/**
	 * The setter is named setIsMyown, while the getter is isMyown.
	 */
	public void setIsMyown(boolean isMyown) {
		this.isMyown = isMyown;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public String getDt() {
		return dt;
	}

	public void setDt(String dt) {
		this.dt = dt;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public int getOri() {
		return ori;
	}

	public void setOri(int ori) {
		this.ori = ori;
	}

	public int getImgType() {
		return imgType;
	}

	public void setImgType(int imgType) {
		this.imgType = imgType;
	}

	public String getSharedTime() {
		return sharedTime;
	}

	public void setSharedTime(String sharedTime) {
		this.sharedTime = sharedTime;
	}
}
