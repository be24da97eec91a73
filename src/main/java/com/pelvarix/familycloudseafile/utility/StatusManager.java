/*
 * Holds the app's shared runtime state in one lazily created instance: login and server details,
 * group settings, flags set by screens and services, the image manager objects with their threads,
 * and upload counters. The upload counters are guarded by a random class token. cleanStatus draws
 * a new token and zeroes the counters, and any add or set call that passes a different token is
 * ignored, so work started before a reset cannot change the new counts. Local image changes are
 * queued in a synchronized list and taken out in one step by getIncrementImageList. Static helpers
 * sort file names into image or video by extension, and getDefDCIMPath picks the first camera
 * folder that exists.
 */
package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;
import android.util.Log;

import com.pelvarix.familycloudseafile.NavContext;
import com.seafile.seadroid2.data.SeafDirent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StatusManager {
	/**
	 * These three values are the states stored in groupPasswordStatus, which starts at
	 * UNKNOWNSTATUS until a caller records a result.
	 */
	public static final int FALSESTATUS = 0;
	public static final int TRUESTATUS = 1;
	public static final int UNKNOWNSTATUS = 2;

	public static final int RETRYNUM = 5;
	public static final int LOOPTIMES = 3;
	
	public static Long speedVSpower = 120000l;
	
	public static final String PUBLICSERVERIP = "http://cloud-server.example:443";
	public final static String PRIVATESERVERIP = "http://192.168.1.1:8000";

    public static final String STORAGE_BOX_FULLSIZE_FOLDER = "hd";
    public static final String STORAGE_BOX_THUM_FOLDER = "thumb";
    public static final String STORAGE_BOX_VIDEO_FOLDER = "video";
    // folder for video thumbnails
    public static final String STORAGE_BOX_VIDEO_THUM_FOLDER = "video_thumb";

	/**
	 * Created on the first getInstance call and never replaced, so every caller shares the same
	 * fields.
	 */
	private static StatusManager instatnce = null;

	// test mode
	public static boolean DEBUGFLAG = false;
	
	// interval
	public static Long seafileUpdateInterval	= 5000l;
	public static Long addNewImageInterval		= 2000l;
	public static Long addNewImageIntervalBetweenEachOne		= 500l;
	public static Long sendLocalNewToJSInterval = 15000l;
	public static Long localImageInterval		= 5000l;
	public static Long localImageScreenOFFInterval		= 3600000l;
	public static Long localMediaDelay			= 10000l;
	
	/**
	 * This list is static and is replaced on each drain, so the reference a caller gets is only
	 * the latest snapshot.
	 */
	private static ArrayList<ImageInfo> returnIncrementImageList = new ArrayList<ImageInfo>();
	
	private static LinkedList<String> extens = null;

	// known video extensions
	private static LinkedList<String> video_extens = null;

	private String hwId = null;
	private String nrId	= null;
	
	private int uploadTotalNum = 0;
	private int uploadSuccessNum = 0;
	private int uploadFailedNum = 0;
	private String seafileStatus;
	/**
	 * Set to a random double by createToken. Counter updates compare it with ==, so a caller must
	 * pass back exactly the value it read from getClassToken.
	 */
	private double classToken;
	
	private String server = null;
	private String email = null;
	private String token = null;

	private String regiesting = null;
	private String wanIP = null;
	private String password = null;

	private String theClickedMessage = null;
	private String theClieckedType	= null;
	
	private Date lastSendTime = null;
	
	private boolean onActivityFlag = true;
	
	private boolean openLocalButlerFlag = false;
	
	private boolean stopDownloadTask = false;
	private boolean startAutoSharePhotos = false;
	
	// service manager
	LocalImageManager localImageManager = null;
	LocalImageManager seafileImageManager = null;
	UploadImageManager uploadImageManager = null;
	
	/**
	 * Each thread is kept next to the manager it runs. UnregisterImageManager shows the stop
	 * sequence: flag the manager, interrupt this thread, join it, then clear both references.
	 */
	Thread runImageManger = null;
	Thread runSeaImageManger = null;
	Thread runUploadImageManger = null;
	
	private int newPhotoNum = 0;
	private Date newPhotoNotiTime = null;
	
	private List<SeafDirent> filelist = null;
	
	private NavContext rootNavContext = null;
	
	// if screen on 
	private boolean screenFlag = true;
	
	// loop times
	private int downloadLoopTimes = 0;
	private int upLoopTimes = 0;
	
	private String seafileDir = "familycloud";
	
	// loop times, default five times
	private int loopNum = 5;
	
	// group password;
	private String groupPassword = null;
	
	// group password status;
	private int groupPasswordStatus = UNKNOWNSTATUS;
	
	// user type
	private int userType = -1;

	private Date sendToJSTime = null;
	
	
	private int localImagerTriggerNum = 0;
	
	private int seafileImagerTriggerNum = 0;
	
	/**
	 * Every shown access locks on this list object itself. It is never reassigned, so that lock
	 * stays the same for the whole life of the instance.
	 */
	private ArrayList<ImageInfo> incrementImageList = new ArrayList<ImageInfo>();
	
	private String specailproduction = null;
	
	private Date runTime = null;
	
	private String appVersion = null;
	private String androidVersion = null;
	
	private boolean seafileRunFlag = true;
	
	/**
	 * Starts as an empty string, but setGroupId accepts null and the unregister flow sets null, so
	 * readers must handle both.
	 */
	private String groupId = "";
	
	private boolean wanipChangedFlag = false;

	/**
	 * Stays null until getDefDCIMPath runs or a caller sets it.
	 */
	private String localDCIMPath = null;
	
	// Singleton
	private StatusManager() {
		// Calling cleanStatus here draws the first class token. Without it every token-checked
		// counter call would be compared against 0.0.
		cleanStatus();
	}

	static public StatusManager getInstance() {
		if (instatnce == null) {
			instatnce = new StatusManager();
		}

		return instatnce;
	}

	// finds the first existing DCIM folder, remembers it and returns it (null if none)
	public String getDefDCIMPath()
	{
		// Candidates are tried in order: DCIM/camera on external storage, then DCIM on external
		// storage, then DCIM under the system root. For example, if only external DCIM exists, the
		// second path is kept.
		String mCardPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/camera";
		if(!(new File(mCardPath)).exists())
		{
			mCardPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM";
			if(!(new File(mCardPath)).exists())
			{
				mCardPath = Environment.getRootDirectory() + "/DCIM";
				if(!(new File(mCardPath)).exists())
				{
					mCardPath = null;
				}
			}
		}

		// The remembered path is overwritten on every call, including with null when no candidate
		// exists.
		localDCIMPath = mCardPath;
		
		return mCardPath;
	}
	
	public String getLocalDCIMPath()
	{
		return this.localDCIMPath;
	}
	
	public void setLocalDCIMPath(String newPath)
	{
		this.localDCIMPath = newPath;
	}
	
	// whether the wan ip is changed. 
	public boolean isWanipChangedFlag() {
		return wanipChangedFlag;
	}

	public void setWanipChangedFlag(boolean wanipChangedFlag) {
		this.wanipChangedFlag = wanipChangedFlag;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public boolean isSeafileRunFlag() {
		return seafileRunFlag;
	}

	public void setSeafileRunFlag(boolean seafileRunFlag) {
		this.seafileRunFlag = seafileRunFlag;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}
	
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public Date getRunTime() {
		return runTime;
	}

	public void setRunTime(Date runTime) {
		this.runTime = runTime;
	}

	public boolean isStorageBox() {
		Log.v("sam debug", "getSpecailproduction=" + getSpecailproduction());
		// True only for the exact, case-sensitive value "storagebox". Null or any other value
		// gives false. Each call also logs the current value at verbose level.
		return StringUtils.isNotEmpty(getSpecailproduction()) && StringUtils.equals("storagebox", getSpecailproduction());
	}

	public String getSpecailproduction() {
		return specailproduction;
	}

	public void setSpecailproduction(String specailproduction) {
		this.specailproduction = specailproduction;
	}

	// local image change handler
	public boolean addItemIntoIncrementImageList(ImageInfo item) {
		// flag is never changed, so this always returns true, and an item whose path is already
		// pending is appended again, unlike the checked variant below.
		boolean flag = true;
		
		synchronized (incrementImageList) {
			incrementImageList.add(item);
		}
		
		return flag;
	}
	
	// adds item unless an item with its path is already waiting; false when skipped
	public boolean addItemIntoIncrementImageListWithDuplicatedCheck(ImageInfo item) {
		// Duplicates are judged by path alone, using StringUtils.equals, so two items with null
		// paths count as the same. The scan is linear in the number of pending items.
		synchronized (incrementImageList) {
			for (ImageInfo waiting : incrementImageList) {
				if (StringUtils.equals(waiting.getPath(), item.getPath()))
					return false;
			}
			incrementImageList.add(item);
		}
		return true;
	}
	
	// returns the collected changes and empties the pending list
	public ArrayList<ImageInfo> getIncrementImageList() {
		synchronized (incrementImageList) {
			// The list returned by the previous call is emptied here before it is replaced, so a
			// caller must finish with its snapshot before the next drain.
			returnIncrementImageList.clear();
			// The shallow copy is taken and the source cleared under the same lock, so an item
			// added by another thread lands either in this snapshot or in the next one, never in
			// both and never lost.
			returnIncrementImageList = (ArrayList<ImageInfo>) incrementImageList.clone();
			incrementImageList.clear();
		}

		return returnIncrementImageList;
	}
	
	public void setLocalImagerTriggerNum(int localImagerTriggerNum) {
		this.localImagerTriggerNum = localImagerTriggerNum;
	}
	
	public void setSeafileImagerTriggerNum(int seafileImagerTriggerNum) {
		this.seafileImagerTriggerNum = seafileImagerTriggerNum;
	}
	
	public int getLocalImagerTriggerNum() {
		return localImagerTriggerNum;
	}
	
	public void addLocalImagerTriggerNum() {
		localImagerTriggerNum++;
	}
	
	public int getSeafileImagerTriggerNum() {
		return seafileImagerTriggerNum;
	}
	
	public void addSeafileImagerTriggerNum() {
		seafileImagerTriggerNum++;
	}
	
	public Date getSendToJSTime() {
		return sendToJSTime;
	}

	public void setSendToJSTime(Date sendToJSTime) {
		this.sendToJSTime = sendToJSTime;
	}

	public int getGroupPasswordStatus() {
		
		// reports the last stored result of the password check
		return groupPasswordStatus;
	}
	
	public void setGroupPasswordStatus(int groupPasswordStatus) {
		this.groupPasswordStatus = groupPasswordStatus;
	}
	
	public String getGroupPassword() {
		return groupPassword;
	}
	
	public void setGroupPassword(String groupPassword) {
		this.groupPassword = groupPassword;
	}
	
	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
	
	public int getLoopNum() {
		return loopNum;
	}

	public void setLoopNum(int loopNum) {
		this.loopNum = loopNum;
	}
	
	public void reduceLoopNum() {
		this.loopNum--;
	}
	
	// return if can loop
	public boolean canLoop() {
		boolean flag = false;
		
		// A count that has gone negative through repeated reduceLoopNum calls is clamped back to
		// 0. For example, -2 gives false and leaves 0.
		if (this.loopNum > 0) {
			flag = true;
		} else {
			this.loopNum = 0;
		}
		
		return flag;
	}
	
	public String getNrId() {
		return nrId;
	}

	public void setNrId(String nrId) {
		this.nrId = nrId;
	}

	
	// get local folder name. default value is familycloud
	public String getSeafileDir() {
		return seafileDir;
	}

	// set local folder name
	public void setSeafileDir(String seafileDir) {
		this.seafileDir = seafileDir;
	}

	public boolean isScreenFlag() {
		return screenFlag;
	}

	public void setScreenFlag(boolean screenFlag) {
		this.screenFlag = screenFlag;
	}
	
	public int getUpLoopTimes() {
		return upLoopTimes;
	}
	
	public int decreaseUpLoopTimes() {
		// This is a post-decrement, so it returns the value before the change. With 3 stored, it
		// returns 3 and leaves 2.
		return upLoopTimes--;
	}

	public void setUpLoopTimes(int upLoopTimes) {
		this.upLoopTimes = upLoopTimes;
	}
	
	public int getDownloadLoopTime() {
		return downloadLoopTimes;
	}

	public void setDownloadLoopTime(int downloadLoopTimes) {
		this.downloadLoopTimes = downloadLoopTimes;
	}

	public NavContext getRootNavContext() {
		return rootNavContext;
	}

	public void setRootNavContext(NavContext rootNavContext) {
		this.rootNavContext = rootNavContext;
	}

	public int getNewPhotoNum() {
		return newPhotoNum;
	}

	public void setNewPhotoNum(int newPhotoNum) {
		this.newPhotoNum = newPhotoNum;
	}

	public Date getNewPhotoNotiTime() {
		return newPhotoNotiTime;
	}

	public void setNewPhotoNotiTime(Date newPhotoNotiTime) {
		this.newPhotoNotiTime = newPhotoNotiTime;
	}

	public boolean isOnActivityFlag() {
		return onActivityFlag;
	}

	public void setOnActivityFlag(boolean onActivityFlag) {
		this.onActivityFlag = onActivityFlag;
	}
	
	public Date getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(Date lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	// true when nothing was sent yet or the last send is more than a minute ago
	public boolean checkSendFilter() {
		boolean check = false;
		if (this.getLastSendTime() == null) {
			check = true;
		} else {
			// The deadline is one minute after the last send. If the last send was at 10:00:00,
			// checks return false until now is strictly after 10:01:00.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(this.getLastSendTime());
			cal.add(Calendar.MINUTE, 1);
			GregorianCalendar now = new GregorianCalendar();
			if (cal.before(now)) {
				check = true;
			}
		}
		
		return check;
	}
	
	public boolean isOpenLocalButlerFlag() {
		return openLocalButlerFlag;
	}

	public void setOpenLocalButlerFlag(boolean openLocalButlerFlag) {
		this.openLocalButlerFlag = openLocalButlerFlag;
	}
	
	public boolean isStopDownloadTask() {
		return stopDownloadTask;
	}

	public void setStopDownloadTask(boolean stopDownloadTask) {
		this.stopDownloadTask = stopDownloadTask;
	}
	
	public boolean isStartAutoSharePhotos() {
		return startAutoSharePhotos;
	}

	public void setStartAutoSharePhotos(boolean startAutoSharePhotos) {
		Log.d("AutoUpload", "startAutoSharePhotos:" + startAutoSharePhotos);
		this.startAutoSharePhotos = startAutoSharePhotos;
	}

	public String getTheClickedMessage() {
		return theClickedMessage;
	}

	public void setTheClickedMessage(String theClickedMessage) {
		this.theClickedMessage = theClickedMessage;
	}
	
	public String getTheClieckedType() {
		return theClieckedType;
	}

	public void setTheClieckedType(String theClieckedType) {
		this.theClieckedType = theClieckedType;
	}
	
	public void clearNotification() {
		// cleanStatus also calls this, so a reset drops any clicked notification that was not yet
		// handled.
		this.theClickedMessage = null;
		this.theClieckedType = null;
	}
	
	public String getHwId() {
		return hwId;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String pwd) {
		this.password = pwd;
	}
	
	public String getServer() {
		return this.server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<SeafDirent> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<SeafDirent> filelist) {
		this.filelist = filelist;
	}

	public String getRegiesting() {
		return regiesting;
	}

	public void setRegiesting(String regiesting) {
		this.regiesting = regiesting;
	}

	public String getWanIP() {
		return wanIP;
	}

	public void setWanIP(String wanIP) {
		this.wanIP = wanIP;
	}

	public double getClassToken() {
		return classToken;
	}
	
	private void createToken() {
		this.classToken = Math.random();
	}

	public String getSeafileStatus() {
		// Finished counts are compared with the total. For example, total 5, success 3 and failed
		// 2 gives waiting, while total 5, success 3 and failed 1 gives uploading. With no uploads
		// (0 = 0 + 0) the result is waiting.
		seafileStatus = STATUS_WAITING;
		if (uploadTotalNum == uploadSuccessNum + uploadFailedNum) {
			seafileStatus = STATUS_WAITING;
		} else {
			seafileStatus = STATUS_UPLOADING;
		}
		return seafileStatus;
	}

	public int getUploadTotalNum() {
		return uploadTotalNum;
	}
	
	// get seafile token
	public String getToken() {
		return token;
	}

	// set seafile token
	public void setToken(String token) {
		this.token = token;
	}

	// counters are only changed by callers holding the current class token
	public boolean addUploadTotalNum(int uploadTotalNum, double token) {
		// The amount is added only when the token matches the current class token. After
		// cleanStatus the old token no longer matches, so late callers get false and the counters
		// are left unchanged.
		boolean flag = false;
		if (this.classToken == token) {
			this.uploadTotalNum = this.uploadTotalNum + uploadTotalNum;
			flag = true;
		}
		return flag;
	}

	public int getUploadSuccessNum() {
		return uploadSuccessNum;
	}

	/**
	 * This adds exactly one success, under the same token rule as addUploadTotalNum.
	 */
	public boolean addUploadSuccessNum(double token) {
		boolean flag = false;
		if (this.classToken == token) {
			this.uploadSuccessNum = uploadSuccessNum + 1;
			flag = true;
		}

		return flag;
	}

	public int getUploadFailedNum() {
		return uploadFailedNum;
	}

	public boolean addFailedNum(double token) {
		boolean flag = false;
		if (this.classToken == token) {
			this.uploadFailedNum = uploadFailedNum + 1;
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Unlike addFailedNum, this replaces the failure count with num instead of adding to it, again
	 * only for the current token.
	 */
	public boolean setUploadFailedNum(double token, int num) {
		boolean flag = false;
		if (this.classToken == token) {
			this.uploadFailedNum = num;
			flag = true;
		}
		return flag;
	}

	
	public LocalImageManager getLocalImageManager() {
		return localImageManager;
	}

	public void setLocalImageManager(LocalImageManager localImageManager) {
		this.localImageManager = localImageManager;
	}

	public LocalImageManager getSeafileImageManager() {
		return seafileImageManager;
	}

	public void setSeafileImageManager(LocalImageManager seafileImageManager) {
		this.seafileImageManager = seafileImageManager;
	}

	public UploadImageManager getUploadImageManager() {
		return uploadImageManager;
	}

	public void setUploadImageManager(UploadImageManager uploadImageManager) {
		this.uploadImageManager = uploadImageManager;
	}

	public Thread getRunImageManger() {
		return runImageManger;
	}

	public void setRunImageManger(Thread runImageManger) {
		this.runImageManger = runImageManger;
	}

	public Thread getRunSeaImageManger() {
		return runSeaImageManger;
	}

	public void setRunSeaImageManger(Thread runSeaImageManger) {
		this.runSeaImageManger = runSeaImageManger;
	}

	public Thread getRunUploadImageManger() {
		return runUploadImageManger;
	}

	public void setRunUploadImageManger(Thread runUploadImageManger) {
		this.runUploadImageManger = runUploadImageManger;
	}
	
	public static LinkedList<String> getExtens() {
		// The list is built lazily with uppercase entries only, so lookups must uppercase the
		// extension first, as isImage does. Callers get the shared list itself, so any change they
		// make affects every later check.
		if (extens == null) {
			extens = new LinkedList<String>();
			extens.add("JPEG");
			extens.add("JPG");
			extens.add("PNG");
			extens.add("GIF");
			extens.add("BMP");
		}
		return extens;
	}

	// checks the file extension against the known image extensions
	public boolean isImage(String file_name) {
		boolean isImgFlag = false;
		// Only the text after the last dot is compared, and case is ignored. For example,
		// "IMG_1.jpg" gives "JPG" and matches, "a.jpeg.bak" gives "BAK" and fails, and "noext"
		// gives "" and fails.
		String fext = StringUtils.substringAfterLast(file_name, ".");
		if (StringUtils.isNotEmpty(fext)) {
			fext = StringUtils.upperCase(fext);
			
			if (StatusManager.getExtens().contains(fext)) {
				isImgFlag = true;
			}
		}
		
		return isImgFlag;
	}
	
	public static LinkedList<String> getVideoExtens() {
		// Built lazily like getExtens: two uppercase entries, returned as the shared list.
		if (video_extens == null) {
			video_extens = new LinkedList<String>();
			video_extens.add("MP4");
			video_extens.add("3GP");
		}
		return video_extens;
	}
			
	// checks the file extension against the known video extensions
	public static boolean isVideo(String file_name) {
		boolean isVideoFlag = false;
		// The same rule as isImage applies. For example, "clip.Mp4" gives "MP4" and returns true,
		// and a name with no dot returns false.
		String fext = StringUtils.substringAfterLast(file_name, ".");
		if (StringUtils.isNotEmpty(fext)) {
			fext = StringUtils.upperCase(fext);
			
			if (StatusManager.getVideoExtens().contains(fext)) {
				isVideoFlag = true;
			}
		}
		
		return isVideoFlag;
	}
	
	public static final String STATUS_WAITING   = "waiting";
	public static final String STATUS_UPLOADING = "uploading";

	public void cleanStatus() {
		// A new token makes every token handed out earlier stale, so counter calls still in flight
		// from before the reset return false instead of touching the zeroed counts. The pending
		// image list and the login details are not reset here.
		createToken();
		uploadTotalNum = 0;
		uploadSuccessNum = 0;
		uploadFailedNum = 0;
		seafileStatus = STATUS_WAITING;
		clearNotification();
	}

}
