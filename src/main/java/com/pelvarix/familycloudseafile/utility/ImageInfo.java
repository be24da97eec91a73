/*
 * A plain holder of one media item's fields, filled by the scans (DebugSDCardScan,
 * LocalDemoImageManager) and the database helpers, then read by the gallery and the page. Only
 * type2string holds logic. imageSourceType takes one of the TYPE values, and DatabaseHelper's
 * queries filter on it as their sourceType argument. Every other member is a getter or setter with
 * no checks, so any value, including null, is stored as given.
 */
package com.pelvarix.familycloudseafile.utility;

/**
 * One photo or video as the gallery and the page see it: a local file, a shared file of the family
 * cloud or a demo photo.
 */
public class ImageInfo {
	/**
	 * Source type codes stored in imageSourceType; 3 and 4 are not used here.
	 */
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_SHARED = 1;
	public static final int TYPE_DEMO = 2;
	public static final int TYPE_AUTOSHARE = 5;

	private int id;
	private String path;
	private String fileName;
	/**
	 * DatabaseHelper.getNumberOfLocalImageBySourceType counts an image with a null host for every
	 * host, while getLocalImageManagerList matches it only when the host asked for is also null.
	 */
	private String hostName;
	private String thumbnailImagePath;
	/**
	 * LocalDemoImageManager sets this to 1 even when it falls back to the photo itself as
	 * thumbnailImagePath.
	 */
	private int hasthumbnail;
	private int imageSourceType;
	private int isVideo;
	/**
	 * -1 until set; LocalDemoImageManager fills it from Thumbnail.getRotationDegree.
	 */
	private int orientNum = -1;
	/**
	 * LocalDemoImageManager writes it as 14 digits, from year to second, using the pattern
	 * yyyyMMddkkmmss.
	 */
	private String dataTimeString;
	private String dbKey;
	private String phoneHid;
	private String photoDesc;
	private String remoteImage;
	private String sharedTime;
	private int gpsInfoGotten;
	private double latitude;
	private double longitude;
	private String locality;
	private String capturingPosition;
	/**
	 * LocalDemoImageManager sets both download statuses to 1 for demo photos, since their files
	 * are already on the phone.
	 */
	private int thumbDownloadStatus;
	private int hdDownloadStatus;
	private int reviewFlag;

	// the page's name of a source type
	public static String type2string(int type) {
		// Any value outside the four codes, such as 3 or 4, gives "unknown".
		switch (type) {
		case TYPE_LOCAL:
			return "local";
		case TYPE_SHARED:
			return "shared";
		case TYPE_DEMO:
			return "demo";
		case TYPE_AUTOSHARE:
			return "autoshare";
		default:
			return "unknown";
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getThumbnailImagePath() {
		return thumbnailImagePath;
	}

	public void setThumbnailImagePath(String thumbnailImagePath) {
		this.thumbnailImagePath = thumbnailImagePath;
	}

	public int getHasthumbnail() {
		return hasthumbnail;
	}

	public void setHasthumbnail(int hasthumbnail) {
		this.hasthumbnail = hasthumbnail;
	}

	public int getImageSourceType() {
		return imageSourceType;
	}

	public void setImageSourceType(int imageSourceType) {
		this.imageSourceType = imageSourceType;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public int getOrientNum() {
		return orientNum;
	}

	public void setOrientNum(int orientNum) {
		this.orientNum = orientNum;
	}

	public String getDataTimeString() {
		return dataTimeString;
	}

	public void setDataTimeString(String dataTimeString) {
		this.dataTimeString = dataTimeString;
	}

	public String getDbKey() {
		return dbKey;
	}

	public void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public String getPhoneHid() {
		return phoneHid;
	}

	public void setPhoneHid(String phoneHid) {
		this.phoneHid = phoneHid;
	}

	public String getPhotoDesc() {
		return photoDesc;
	}

	public void setPhotoDesc(String photoDesc) {
		this.photoDesc = photoDesc;
	}

	public String getRemoteImage() {
		return remoteImage;
	}

	public void setRemoteImage(String remoteImage) {
		this.remoteImage = remoteImage;
	}

	public String getSharedTime() {
		return sharedTime;
	}

	public void setSharedTime(String sharedTime) {
		this.sharedTime = sharedTime;
	}

	public int getGpsInfoGotten() {
		return gpsInfoGotten;
	}

	public void setGpsInfoGotten(int gpsInfoGotten) {
		this.gpsInfoGotten = gpsInfoGotten;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getCapturingPosition() {
		return capturingPosition;
	}

	public void setCapturingPosition(String capturingPosition) {
		this.capturingPosition = capturingPosition;
	}

	public int getThumbDownloadStatus() {
		return thumbDownloadStatus;
	}

	public void setThumbDownloadStatus(int thumbDownloadStatus) {
		this.thumbDownloadStatus = thumbDownloadStatus;
	}

	public int getHdDownloadStatus() {
		return hdDownloadStatus;
	}

	public void setHdDownloadStatus(int hdDownloadStatus) {
		this.hdDownloadStatus = hdDownloadStatus;
	}

	public int getReviewFlag() {
		return reviewFlag;
	}

	public void setReviewFlag(int reviewFlag) {
		this.reviewFlag = reviewFlag;
	}
}
