/*
 * Holds the upload state of one file as plain mutable fields set through setters; nothing is
 * validated or derived here. The no-argument constructor leaves every String null, every boolean
 * false and recType at 0, so a caller must set the paths before anything reads them.
 */
package com.pelvarix.familycloudseafile;

/**
 * One file queued for upload: the shared name <hwid>_<sharetime>_<name>, the HD file and its
 * thumbnail, which of the two is being sent and how far the upload got.
 */
public class RecBean {
	private String fileName;
	private String filePath;
	private String fileThumbPath;
	/**
	 * All four flags start false, so a new bean reads as having neither part uploaded until its
	 * setters run.
	 */
	private boolean isVideo;
	private boolean srcFile;
	private boolean hdUploaded;
	private boolean thumbUploaded;
	private boolean needEncrypt;
	/**
	 * These three names and the path are separate from fileName and filePath; setting one group
	 * never changes the other.
	 */
	private String fileEncryptFilePath;
	private String fileEncryptFileName;
	private String fileEncryptFileNameWithHidAndTime;
	/**
	 * recType is a plain int with no constants defined here, so any value is stored as given.
	 */
	private int recType;

	public RecBean() {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileThumbPath() {
		return fileThumbPath;
	}

	public void setFileThumbPath(String fileThumbPath) {
		this.fileThumbPath = fileThumbPath;
	}

	public boolean getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	/**
	 * srcFile is independent of hdUploaded and thumbUploaded, and nothing here keeps the three
	 * consistent.
	 */
	public boolean isSrcFile() {
		return srcFile;
	}

	public void setSrcFile(boolean srcFile) {
		this.srcFile = srcFile;
	}

	public boolean isHdUploaded() {
		return hdUploaded;
	}

	public void setHdUploaded(boolean hdUploaded) {
		this.hdUploaded = hdUploaded;
	}

	public boolean isThumbUploaded() {
		return thumbUploaded;
	}

	public void setThumbUploaded(boolean thumbUploaded) {
		this.thumbUploaded = thumbUploaded;
	}

	public boolean isNeedEncrypt() {
		return needEncrypt;
	}

	public void setNeedEncrypt(boolean needEncrypt) {
		this.needEncrypt = needEncrypt;
	}

	public String getFileEncryptFilePath() {
		return fileEncryptFilePath;
	}

	public void setFileEncryptFilePath(String fileEncryptFilePath) {
		this.fileEncryptFilePath = fileEncryptFilePath;
	}

	public String getFileEncryptFileName() {
		return fileEncryptFileName;
	}

	public void setFileEncryptFileName(String fileEncryptFileName) {
		this.fileEncryptFileName = fileEncryptFileName;
	}

	public String getFileEncryptFileNameWithHidAndTime() {
		return fileEncryptFileNameWithHidAndTime;
	}

	public void setFileEncryptFileNameWithHidAndTime(String fileEncryptFileNameWithHidAndTime) {
		this.fileEncryptFileNameWithHidAndTime = fileEncryptFileNameWithHidAndTime;
	}

	public int getRecType() {
		return recType;
	}

	public void setRecType(int recType) {
		this.recType = recType;
	}
}
