/*
 * Holds one row of the image table as plain fields. FamilyCloudDBHelper fills it column by column
 * in cursorToImage and writes it back through imageToValues, which leaves out id. The int flags
 * and statuses hold the values stored in the table, where ImageToRecBean reads only 1 as true.
 */
package com.seafile.seadroid2.data;

import android.util.Log;

/**
 * One row of the family cloud image table: a photo or video of this phone or of another member,
 * its files, its upload and download state and what the page shows about it.
 */
public class FamilyCloudImage {
	private static final String DEBUG_TAG = "FamilyCloudImage";

	/**
	 * The _id column. It is set only when a row is read, so a new object keeps 0 until read back.
	 */
	private int id;
	/**
	 * The UNIQUE key that every lookup, update and delete by key in FamilyCloudDBHelper matches
	 * on.
	 */
	private String key;
	private String hdimagepath;
	private String thumbimagepath;
	private String encryptedhdimagepath;
	private String encryptedthumbimagepath;
	/**
	 * The server path of a shared file, written by the download methods.
	 * getInterrupttedHDDownloadItems needs it non-empty.
	 */
	private String remoteimage;
	private String hostname;
	private int isvideo;
	private int unsyncflag;
	private int hduploadstatus;
	private int thumbuploadstatus;
	private int trieduploaded;
	private int encryptedflag;
	/**
	 * The ImageInfo source type. Rows first made by a download get ImageInfo.TYPE_SHARED.
	 */
	private int imagetype;
	/**
	 * Stored as text; the gallery list sorts on it as a string, newest first.
	 */
	private String datetime;
	/**
	 * The middle part of a remote name <hid>_<sharedtime>_<name>. ImageToRecBean puts it back
	 * there, or an empty part when null.
	 */
	private String sharedtime;
	/**
	 * ImageToRecBean prefers this to the part of the key before its first underscore.
	 */
	private String hid;
	private int orientation;
	private String description;
	private String locality;
	private String capturingposition;
	private int thumbdownloadstatus;
	/**
	 * 0 while an HD download has started or not begun, 1 once done, as updateHDDownloadStatus
	 * writes it.
	 */
	private int hddownloadstatus;
	private int reviewflag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getHdimagepath() {
		return hdimagepath;
	}

	public void setHdimagepath(String hdimagepath) {
		this.hdimagepath = hdimagepath;
	}

	public String getThumbimagepath() {
		return thumbimagepath;
	}

	public void setThumbimagepath(String thumbimagepath) {
		this.thumbimagepath = thumbimagepath;
	}

	public String getEncryptedhdimagepath() {
		return encryptedhdimagepath;
	}

	public void setEncryptedhdimagepath(String encryptedhdimagepath) {
		this.encryptedhdimagepath = encryptedhdimagepath;
	}

	public String getEncryptedthumbimagepath() {
		return encryptedthumbimagepath;
	}

	public void setEncryptedthumbimagepath(String encryptedthumbimagepath) {
		this.encryptedthumbimagepath = encryptedthumbimagepath;
	}

	public String getRemoteimage() {
		return remoteimage;
	}

	public void setRemoteimage(String remoteimage) {
		this.remoteimage = remoteimage;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getIsvideo() {
		return isvideo;
	}

	public void setIsvideo(int isvideo) {
		this.isvideo = isvideo;
	}

	public int getUnsyncflag() {
		return unsyncflag;
	}

	public void setUnsyncflag(int unsyncflag) {
		this.unsyncflag = unsyncflag;
	}

	public int getHduploadstatus() {
		return hduploadstatus;
	}

	public void setHduploadstatus(int hduploadstatus) {
		this.hduploadstatus = hduploadstatus;
	}

	public int getThumbuploadstatus() {
		return thumbuploadstatus;
	}

	public void setThumbuploadstatus(int thumbuploadstatus) {
		this.thumbuploadstatus = thumbuploadstatus;
	}

	public int getTrieduploaded() {
		return trieduploaded;
	}

	public void setTrieduploaded(int trieduploaded) {
		this.trieduploaded = trieduploaded;
	}

	public int getEncryptedflag() {
		return encryptedflag;
	}

	public void setEncryptedflag(int encryptedflag) {
		this.encryptedflag = encryptedflag;
	}

	public int getImagetype() {
		return imagetype;
	}

	public void setImagetype(int imagetype) {
		this.imagetype = imagetype;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getSharedtime() {
		return sharedtime;
	}

	public void setSharedtime(String sharedtime) {
		this.sharedtime = sharedtime;
	}

	public String getHid() {
		return hid;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getCapturingposition() {
		return capturingposition;
	}

	public void setCapturingposition(String capturingposition) {
		this.capturingposition = capturingposition;
	}

	public int getThumbdownloadstatus() {
		return thumbdownloadstatus;
	}

	public void setThumbdownloadstatus(int thumbdownloadstatus) {
		this.thumbdownloadstatus = thumbdownloadstatus;
	}

	public int getHddownloadstatus() {
		return hddownloadstatus;
	}

	public void setHddownloadstatus(int hddownloadstatus) {
		this.hddownloadstatus = hddownloadstatus;
	}

	public int getReviewflag() {
		return reviewflag;
	}

	public void setReviewflag(int reviewflag) {
		this.reviewflag = reviewflag;
	}

	/**
	 * Logs every field on its own verbose line, in the order of the table's columns.
	 */
	public void printfImageInfo() {
		Log.v(DEBUG_TAG, "id=" + id);
		Log.v(DEBUG_TAG, "key=" + key);
		Log.v(DEBUG_TAG, "hdimagepath=" + hdimagepath);
		Log.v(DEBUG_TAG, "thumbimagepath=" + thumbimagepath);
		Log.v(DEBUG_TAG, "encryptedhdimagepath=" + encryptedhdimagepath);
		Log.v(DEBUG_TAG, "encryptedthumbimagepath=" + encryptedthumbimagepath);
		Log.v(DEBUG_TAG, "remoteimage=" + remoteimage);
		Log.v(DEBUG_TAG, "hostname=" + hostname);
		Log.v(DEBUG_TAG, "isvideo=" + isvideo);
		Log.v(DEBUG_TAG, "unsyncflag=" + unsyncflag);
		Log.v(DEBUG_TAG, "hduploadstatus=" + hduploadstatus);
		Log.v(DEBUG_TAG, "thumbuploadstatus=" + thumbuploadstatus);
		Log.v(DEBUG_TAG, "trieduploaded=" + trieduploaded);
		Log.v(DEBUG_TAG, "encryptedflag=" + encryptedflag);
		Log.v(DEBUG_TAG, "imagetype=" + imagetype);
		Log.v(DEBUG_TAG, "datetime=" + datetime);
		Log.v(DEBUG_TAG, "sharedtime=" + sharedtime);
		Log.v(DEBUG_TAG, "hid=" + hid);
		Log.v(DEBUG_TAG, "orientation=" + orientation);
		Log.v(DEBUG_TAG, "description=" + description);
		Log.v(DEBUG_TAG, "locality=" + locality);
		Log.v(DEBUG_TAG, "capturingposition=" + capturingposition);
		Log.v(DEBUG_TAG, "thumbdownloadstatus=" + thumbdownloadstatus);
		Log.v(DEBUG_TAG, "hddownloadstatus=" + hddownloadstatus);
		Log.v(DEBUG_TAG, "reviewflag=" + reviewflag);
	}
}
