/*
 * Keeps the app's image tables in step with the photos on the device and with files cached from
 * Seafile, as a background Runnable whose loop in run() is chosen by runType. With runType 0 it
 * scans the device media list, fills in date, orientation, GPS address, file name and thumbnail
 * for images not yet stored, saves them through FamilyCloudDBHelper, queues auto-share uploads and
 * calls JavaScript in batches of 50 new images; with runType 1 it polls the Seafile cache,
 * reconciles the image files there with stored rows and retunes the StatusManager polling
 * intervals; with runType 3 it forwards pending local-photo triggers to JavaScript. Instances
 * share the static isFounded and bLoadLocalImageFinished flags and the static StatusManager
 * intervals, which changeTime rewrites and the loops sleep on. A type-0 thread ends only after
 * setbForceStop(true), at its next stop check, and interrupting it as well cuts a sleep short; an
 * interrupt without the stop flag makes it rescan instead.
 */
package com.pelvarix.familycloudseafile.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.seafileclient.SeafileClient;
import com.pelvarix.familycloud.seafileclient.SeafileClientUploadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.pelvarix.familycloudseafile.data.SeafCachedFile;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class LocalImageManager implements Runnable {

	private final static String DEBUGFILTER = "kyu debug LocalImageManager:";
	private final static String D_TAG = "leeo debug LocalImageManager:";
	/**
	 * Filled on the first getExtens() call with upper-case extensions without the dot; callers
	 * upper-case a file's suffix before looking it up.
	 */
	private static LinkedList<String> extens = null;
	/**
	 * Static, so every instance sees it, and the constructor clears it, which makes a running
	 * type-0 loop scan again on its next pass. It turns true when a scan yields images or when
	 * compareAndUpdateDB is given stored rows, and run() clears it after an interrupt that is not
	 * a stop.
	 */
	public static boolean isFounded = false; 
	/**
	 * Turns true after the first scan that returns images and guards the one-time wake-up of the
	 * upload thread; nothing here resets it, only the public setter can.
	 */
	public static boolean bLoadLocalImageFinished = false;
	/**
	 * Picks the branch in run(): 0 device scan, 1 Seafile cache poll, 3 JavaScript trigger
	 * forwarding.
	 */
	int runType = 0;
	/**
	 * Used as the host filter when loading stored shared-image rows and stamped on every ImageInfo
	 * built from the Seafile cache.
	 */
	String hostName = null;
	FamilyActivity mainActivity = null;
	/**
	 * Starting at 0 means the first poll that finds any cached image counts as a change and runs a
	 * full seafileSharedImageUpdate; a first poll that finds none counts as unchanged.
	 */
	private int mLastSeafileFileCount = 0; // seafile image count seen on the last check

	public LocalImageManager(int runType,String hostName,FamilyActivity mainActivity){
		this.runType = runType;
		this.hostName = hostName;
		this.mainActivity = mainActivity;
		isFounded = false;
	}

	public static boolean isbLoadLocalImageFinished() {
		return bLoadLocalImageFinished;
	}

	public static void setbLoadLocalImageFinished(boolean bLoadLocalImageFinished) {
		LocalImageManager.bLoadLocalImageFinished = bLoadLocalImageFinished;
	}
	
	/**
	 * Read only by the runType 0 branch of run(), after each scan and when a sleep there is
	 * interrupted; the other branches ignore it.
	 */
	private boolean bForceStop = false;

	public boolean isbForceStop() {
		return bForceStop;
	}

	public void setbForceStop(boolean bForceStop) {
		this.bForceStop = bForceStop;
	}
	// use the MediaStoreScan to load all media list from mediastore
	// and store the new image into sqlite
	public void localImageInfoUpdate() {
		// Does nothing when the scan returns no entries, so isFounded stays false and run() scans
		// again after localImageInterval. Otherwise the first entry seeds the DCIM path, isFounded
		// stops further scans, new entries are stored, and on the first such pass only the upload
		// thread is hurried along.
		Log.v(DEBUGFILTER, "localImageInfoUpdate"
				+ this);
		MediaStoreScan sdcardScan = MediaStoreScan.getInstance(mainActivity.getContentResolver(), mainActivity);
		ArrayList<ImageInfo> imageSrcs = sdcardScan.getImages();
		Log.v(D_TAG, "imageSrcs size = " + imageSrcs.size());
		if (imageSrcs.size() > 0) {
			// Only the first entry is looked at, and updateDCIMPath keeps a path that is already
			// set, so the folder of whichever image the scan lists first wins once and stays.
			updateDCIMPath(imageSrcs.get(0));
			if (!isFounded) {
				isFounded = true;
			}
			appendLocalImageListInfo(imageSrcs);
			
			if (!isbLoadLocalImageFinished()) {
				setbLoadLocalImageFinished(true);
				// when screen on, interrupt seafile upload thread and continuously upload local images
				if (StatusManager.getInstance().isScreenFlag()) {					
					if (SeafileClientUploadThread.getbIsSleeping()) {
						Log.v(D_TAG, "interrupt SeafileClientUploadThread ");
						SeafileClient seafileClient = mainActivity.seafileClient;
						SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.shortLoopSleep);
						seafileClient.interruptUploadThread();
					} else {
						// shorten the empty loop sleep of the upload thread
						Log.v(D_TAG, "set  SeafileClientUploadThread empty loop sleep "+ SeafileClientUploadThread.shortLoopSleep);
						SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.shortLoopSleep);
					}
				}
			}
		}
	}
	
	// stores the scanned images that are not in the db yet and notifies js in batches
	private void appendLocalImageListInfo(ArrayList<ImageInfo> imageSrcs) {
		// Two counters pace the loop: iCheck counts images already stored and pauses 500 ms after
		// every 200 of them, iTempCount counts newly inserted ones and after every
		// CONTINUE_SCAN_COUNT (50) calls JavaScript and pauses 3 s. With 120 new images JavaScript
		// hears at 50 and 100, and the last 20 are announced after the loop.
		int iCheck = 0;
		int iTempCount=0;
		StatusManager statusInstance = StatusManager.getInstance();
		final int CONTINUE_SCAN_COUNT = 50;

		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		for (ImageInfo imageInfo : imageSrcs) {
			// The lookup key is built from the file name alone, not the folder; when
			// getkeyByHwIDandFileName returns an empty key the image is handled as new and goes on
			// to the insert.
			String imageKey=FamilyCloudDBHelper.getkeyByHwIDandFileName(new File(imageInfo.getPath()).getName());
			if(StringUtils.isNotEmpty(imageKey)){
				FamilyCloudImage img=dbHelper.getImageByKey(imageKey);
				if (img!=null){
					// Counting to 200 and resetting to 0 gives one pause per 200 skipped images,
					// so 450 stored images cause two pauses. An interrupt during the pause is only
					// logged and the loop goes on.
					if (++iCheck % 200 == 0) {
						iCheck = 0;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}
			}

			// Runs before the insert so the row carries the date, orientation, location, file name
			// and thumbnail; the date it returns is not used here.
			appendLocalImageInfo(imageInfo);

			// Only a result of 1 counts as a new image: any other result keeps it out of the
			// increment list, the auto-share queue and the batch count.
			if (dbHelper.insertorUpdateLocalImage(imageInfo) == 1) {
				Log.v(D_TAG, "scan thread add image info to db "+imageInfo.getThumbnailImagePath());
				// With auto share on, the ImageInfo is marked TYPE_AUTOSHARE, the stored row is
				// read back by the same key and resaved with that type, the image goes to the
				// increment list and an upload RecBean is queued. A null RecBean from
				// makeUploadRecBean queues nothing.
				if (statusInstance.isStartAutoSharePhotos()) {
					imageInfo.setImageSourceType(ImageInfo.TYPE_AUTOSHARE);
					
					String key=FamilyCloudDBHelper.getkeyByHwIDandFileName(new File(imageInfo.getPath()).getName());
					if(StringUtils.isNotEmpty(key)){
						FamilyCloudImage image=dbHelper.getImageByKey(key);
						if(image!=null){
							image.setImagetype(ImageInfo.TYPE_AUTOSHARE);
							dbHelper.saveImage(image,false);
							Log.v(D_TAG, "update db successfully, "+key);
						}
					}

					dbHelper.addItemIntoIncrementImageList(imageInfo);

					Log.v(D_TAG, "add " + imageInfo.getPath()+" to autoupload");
					RecBean uploadRecBean = null;

					// Current time in epoch milliseconds as a decimal string, used as the share
					// time of this single upload.
					String shareTime = String.valueOf(new Date().getTime());
					uploadRecBean = UploadImageService.makeUploadRecBean(imageInfo.getPath(), shareTime);
					if (uploadRecBean != null) {
						SeafileClientUploadThread.mediafilesListAdd(uploadRecBean);
					}

				} else {
					dbHelper.addItemIntoIncrementImageList(imageInfo);
				}
				// Only inserted images count toward a batch; skipped ones never trigger the
				// callback.
				if (++iTempCount >= CONTINUE_SCAN_COUNT) {
					iTempCount = 0;
					Log.d(D_TAG,"notify js to call getIncrementImageList "+CONTINUE_SCAN_COUNT+" images,sleep 3 seconds");
					ActNativeCallJSService
							.sendJarryJavascript(
									"newLocalImageCallback",
									null);
					// An interrupt during the 3 s pause is consumed and replaced by a 1 s pause,
					// so the scan keeps going; a stop request is seen by run() only once the whole
					// list is done.
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
		
		// Announces the remainder of the last partial batch; when the new count is an exact
		// multiple of 50, such as 100, the last batch was already announced inside the loop and
		// nothing is sent here.
		if (iTempCount>0){
			ActNativeCallJSService
					.sendJarryJavascript(
							"newLocalImageCallback",
							null);
			Log.v(D_TAG,"notify js to call getIncrementImageList "+iTempCount+" images left");
		}
	}

	// fills in date, orientation, file name and thumbnail of a local image
	private Date appendLocalImageInfo(ImageInfo iSrcInfo) {
		// The returned date is non-null only when the date string was empty and
		// addDataTimeForImage filled it. Date, orientation and file name are settled first because
		// the thumbnail names below are built from getFileName().
		Date takeTime = null;
		if (StringUtils.isEmpty(iSrcInfo.getDataTimeString())) {
			takeTime = addDataTimeForImage(iSrcInfo);
		}

		// -1 marks an unknown orientation; the one-argument addOriForImage reads it from the
		// original file and may also fill the GPS position and address.
		if (-1 == iSrcInfo.getOrientNum()) {
			addOriForImage(iSrcInfo);
		}

		if (StringUtils.isEmpty(iSrcInfo.getFileName())) {
			addFileNameForImage(iSrcInfo);
		}
		// Three routes: on a storage box, videos get a grabbed frame and images go through
		// makeThumbnail; elsewhere videos try the MediaStore thumbnail and then a grabbed frame,
		// and images try an existing compressed copy, then the MediaStore thumbnail, then a new
		// compressed copy.
		if(StatusManager.getInstance().isStorageBox()){
			// On this route no thumbnail or HD download status is set, unlike the other two
			// routes.
			if(iSrcInfo.getIsVideo()==1){
				Log.v(D_TAG,"try to make thumbnail for video:" + iSrcInfo.getPath());
				Bitmap bitmap = VideoThumb.getFrameAtTime(iSrcInfo.getPath());
				if (bitmap != null) {
					String imageName = iSrcInfo.getFileName();
					// The extension is cut at the last dot when that dot is past the start:
					// "clip.mp4" gives "clip.jpg", "clip" gives "clip.jpg", and ".clip" keeps its
					// dot and gives ".clip.jpg".
					int nameLen = StringUtils.lastIndexOf(imageName, ".");
					if (nameLen > 0) {
						imageName = StringUtils.substring(imageName, 0, nameLen);
					}
					String filename = imageName + ".jpg";
					String thumbnailImagePath = DataManager.getActVideoThumbFileName(filename);
					File compImage = new File(thumbnailImagePath);

					// An existing file under that name is reused as it is; the frame grabbed above
					// is then not written.
					if (!compImage.exists()) {
						VideoThumb.saveBitmap(thumbnailImagePath, bitmap);
						Log.v(D_TAG,
								"make thumbnail for video:" + iSrcInfo.getPath()  
										 + " thumbpath:" + thumbnailImagePath);
					}
					iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
					iSrcInfo.setHasthumbnail(1);
				}
			} else {
				makeThumbnail(iSrcInfo);
			}
		} else if (iSrcInfo.getIsVideo() == 1) {
			String imageName = iSrcInfo.getFileName();
			int nameLen = StringUtils.lastIndexOf(imageName, ".");
			if (nameLen > 0) {
				imageName = StringUtils.substring(imageName, 0, nameLen);
			}
			String filename = imageName + ".jpg";
			String thumbnailImagePath = DataManager.getActVideoThumbFileName(filename);
			File compImage = new File(thumbnailImagePath);

			if (!compImage.exists()) {
				Log.v(D_TAG,"try to make thumbnail for video:" + iSrcInfo.getPath());
				// Returns null when the video has no MediaStore row; a non-null path is checked
				// too, since the copy step returns its target path without looking at the copy
				// result.
				String path = getThumbPathFromVideoPath(iSrcInfo.getPath());
				if (path != null) {
					if (checkFileExist(path)) {
						iSrcInfo.setThumbnailImagePath(path);
						iSrcInfo.setHasthumbnail(1);
						iSrcInfo.setThumbDownloadStatus(1);
						Log.v(D_TAG, "Save Thumbnail Path to "+path + " orien is " + iSrcInfo.getOrientNum());
					}
				}
				// Still 0 here means the MediaStore route gave no file, so a frame is grabbed from
				// the video itself, repeating the storage-box steps with the same "<name>.jpg"
				// path.
				if (iSrcInfo.getHasthumbnail() == 0) {
					Bitmap bitmap = VideoThumb.getFrameAtTime(iSrcInfo
							.getPath());
					if (bitmap != null) {
						String imageName2 = iSrcInfo.getFileName();
						int nameLen2 = StringUtils.lastIndexOf(imageName2,
								".");
						if (nameLen2 > 0) {
							imageName2 = StringUtils.substring(imageName2,
									0, nameLen2);
						}
						String filename2 = imageName2 + ".jpg";
						String thumbnailImagePath2 = DataManager
								.getActVideoThumbFileName(filename2);
						File compImage2 = new File(thumbnailImagePath2);

						if (!compImage2.exists()) {
							VideoThumb.saveBitmap(thumbnailImagePath2, bitmap);
							Log.v(D_TAG,"make thumbnail for video:" + iSrcInfo.getPath()  
											+ " thumbpath:" + thumbnailImagePath2);
						}
						iSrcInfo.setThumbnailImagePath(thumbnailImagePath2);
						iSrcInfo.setHasthumbnail(1);
						iSrcInfo.setThumbDownloadStatus(1);
					}
				}
			} else {
				iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
				iSrcInfo.setHasthumbnail(1);
				iSrcInfo.setThumbDownloadStatus(1);
			}
			// Set for every video on this route, whether or not a thumbnail came out.
			iSrcInfo.setHdDownloadStatus(1);
		} else {
			// Image copies keep the full file name, extension included, unlike the "<name>.jpg"
			// video thumbnails.
			String thumbnailImagePath = DataManager.getActCompFileName(iSrcInfo
					.getFileName());
			if (!thumbnailFileExists(thumbnailImagePath)) {
				// For images not yet known to MediaStore this registers the file there first, see
				// getThumbPathFromImagePath.
				String path = getThumbPathFromImagePath(iSrcInfo.getPath());
				if (path != null) {
					if (checkFileExist(path)) {
						iSrcInfo.setThumbnailImagePath(path);
						iSrcInfo.setHasthumbnail(1);
						iSrcInfo.setThumbDownloadStatus(1);
						iSrcInfo.setHdDownloadStatus(1);
						Log.v(D_TAG, "Save Thumbnail Path to "+path + " orien is " + iSrcInfo.getOrientNum());
					}
				}
				if (iSrcInfo.getHasthumbnail() == 0) {
					CompressPhoto compressPhoto = new CompressPhoto();
					String compfileFullPath = DataManager.getActCompFileName(iSrcInfo
							.getFileName());
					// Same path as thumbnailImagePath above, tested again because on devices other
					// than a storage box the MediaStore step may have written into this same
					// folder under the file's name.
					boolean checkComFile = (new File(compfileFullPath)).exists();
					if (checkComFile) {
						addOriForImage(iSrcInfo, compfileFullPath);
						iSrcInfo.setThumbnailImagePath(compfileFullPath);
						iSrcInfo.setHasthumbnail(1);
						iSrcInfo.setThumbDownloadStatus(1);
						iSrcInfo.setHdDownloadStatus(1);
					} else {
						// no thumbnails, create it
						boolean result = false;
						try {
							result = compressPhoto.creatCompressImage(
									iSrcInfo.getPath(), compfileFullPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result) {
							addOriForImage(iSrcInfo, compfileFullPath);
							iSrcInfo.setThumbnailImagePath(compfileFullPath);
							iSrcInfo.setHasthumbnail(1);
							iSrcInfo.setThumbDownloadStatus(1);
							iSrcInfo.setHdDownloadStatus(1);
						}
					}
				}
			} else {
				addOriForImage(iSrcInfo, thumbnailImagePath);
				iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
				iSrcInfo.setHasthumbnail(1);
				iSrcInfo.setThumbDownloadStatus(1);
				iSrcInfo.setHdDownloadStatus(1);
			}
		}
		// Set after the thumbnail work and always TYPE_LOCAL here; appendLocalImageListInfo may
		// change it to TYPE_AUTOSHARE after the insert.
		iSrcInfo.setImageSourceType(ImageInfo.TYPE_LOCAL);
		iSrcInfo.setPhoneHid(StatusManager.getInstance().getHwId());
		// Must run after the thumbnail path is set above. With no thumbnail path, or an
		// orientation of -1, it does nothing; it never writes into the original photo, which
		// makeThumbnail gives as the thumbnail when creating one throws.
		if (!StringUtils.equals(iSrcInfo.getThumbnailImagePath(), iSrcInfo.getPath())) {
			appendOriInfoToThumbnailHeader(iSrcInfo.getThumbnailImagePath(), iSrcInfo.getOrientNum());
		}
		
		return takeTime;
	}
	
	/**
	 * Stores the orientation as a decimal string in the thumbnail's EXIF WhiteBalance attribute
	 * and rewrites the file, so 90 becomes "90". An empty path or -1 leaves the file alone, and an
	 * IOException from reading or saving is logged and dropped.
	 */
	public static void appendOriInfoToThumbnailHeader(String thumbNailImagePath, int ori) {
		Log.v("RDBG", "appendOriInfoToThumbnailHeader, path: " + thumbNailImagePath + ", ori: " + ori);
		if (StringUtils.isEmpty(thumbNailImagePath) || ori == -1) {
			Log.v("RDBG", "appendOriInfoToThumbnailHeader, no orient or thumbpath is empty, nothing to do");
			return;	
		}
		try {
			ExifInterface exi = new ExifInterface(thumbNailImagePath);
			exi.setAttribute("WhiteBalance", "" + ori);
			exi.saveAttributes();
			Log.v("RDBG", "appendOriInfoToThumbnailHeader set orient, path: " + thumbNailImagePath + ", ori: " + ori);
		} catch (IOException e) {
			Log.w("RDBG", "appendOriInfoToThumbnailHeader exception, " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * First writer wins: the DCIM path is only set while StatusManager has none, so later scans
	 * never move it.
	 */
	private void updateDCIMPath(ImageInfo imageInfo) {
		
		StatusManager smanager = StatusManager.getInstance();
		if (StringUtils.isEmpty(smanager.getLocalDCIMPath())) {
			smanager.setLocalDCIMPath(Utils.getParentPath(imageInfo.getPath()));
		}
		
	}

	/**
	 * Compares a DebugSDCardScan list with stored TYPE_DEMO rows; an empty scan skips the
	 * comparison, so no demo rows are removed then.
	 */
	private void debugImageInfoUpdate() {

		Log.v(DEBUGFILTER, "debugImageInfoUpdate"
				+ this);
		DebugSDCardScan sdcardScan = DebugSDCardScan.getInstance();
		ArrayList<ImageInfo> imageSrcs = sdcardScan.getImages();
		if (imageSrcs.size() > 0) {
			ArrayList<ImageInfo> imageDBs = DatabaseHelper.getDatabaseHelper()
					.getLocalImageManagerList(null, ImageInfo.TYPE_DEMO);
			compareAndUpdateDB(imageSrcs, imageDBs);
		}

	}

	/**
	 * Counts cached files whose text after the last dot, upper-cased, is in getExtens(). The
	 * suffix is taken from the whole path: "a/photo.jpg" counts as JPG, "a/notes.txt" does not,
	 * "dir.v2/file" yields "V2/FILE" and does not, and "file" with no dot yields an empty suffix
	 * and is skipped.
	 */
	private int getSeafileListCount(List<SeafCachedFile> listcacheFiles) {
		int count = 0;
		for (SeafCachedFile cacheFile : listcacheFiles) {
			String fext = StringUtils.substringAfterLast(
					cacheFile.getFileAbsolutePath(), ".");
			if (StringUtils.isNotEmpty(fext)) {
				fext = StringUtils.upperCase(fext);
				if (getExtens().contains(fext)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Change is judged by the image count alone, so replacing one cached image with another at the
	 * same count is not picked up until the count moves. An unchanged count only adjusts the
	 * polling interval; a changed one records the count, reconciles and sets the interval to 30 s.
	 */
	private void seafileSharedImageUpdateEx() {
		DataManager dmger = mainActivity.getDataManager();
		if (dmger != null) {
			List<SeafCachedFile> listcacheFiles = dmger.getCachedFiles();
			int count = getSeafileListCount(listcacheFiles);
			if (count == mLastSeafileFileCount) {
				Log.v(DEBUGFILTER,
						"LocalImageManager.java: seafile count is not changed. count="
								+ count + ", mLastSeafileFileCount="
								+ mLastSeafileFileCount);
				if (StatusManager.getInstance().isScreenFlag()) {
					changeInterval(2);
				}
				else {
					changeInterval(0);
				}
			} else {
				Log.v(DEBUGFILTER,
						"LocalImageManager.java: seafile count is changed!! count="
								+ count + ", mLastSeafileFileCount="
								+ mLastSeafileFileCount);
				// Recorded before the reconcile, so the next poll compares against this count
				// whatever the reconcile finds.
				mLastSeafileFileCount = count;
				seafileSharedImageUpdate();
				changeInterval(1);
			}
		}
	}
	// type 0: no change with screen off, 1: seafile changed, 2: no change with screen on
	private void changeInterval(int type){
		StatusManager stManger=StatusManager.getInstance();
		if(type == 0){
			if(StatusManager.speedVSpower<60000)
			{
				// step the interval up while nothing changes
				if(StatusManager.speedVSpower>=30000){
					changeTime(stManger,(long) 60000);
				}else{
					changeTime(stManger,(long) 30000);
				}
			}
		}else if(1==type){
			changeTime(stManger,(long) 30000);

		}else if(2==type){
			// screen on: keep the interval short
			if(StatusManager.speedVSpower>=60000){
				changeTime(stManger,(long)30000);
			}
		}
		
	}
	
	/**
	 * Derives all four intervals from one value: 60000 gives speedVSpower 60000,
	 * seafileUpdateInterval 30000, localImageInterval 30000 and localMediaDelay 60000.
	 */
	private void changeTime(StatusManager stManger,Long value)
	{
		StatusManager.speedVSpower=value;
		StatusManager.seafileUpdateInterval= value/2;
		StatusManager.localImageInterval=value/2;
		StatusManager.localMediaDelay=value;
	}

	/**
	 * Rebuilds ImageInfo entries from the cached files with image extensions and reconciles them
	 * with stored TYPE_SHARED rows for hostName. When the cache is empty or holds no image files
	 * nothing is compared, so stored rows are not removed in that case.
	 */
	public void seafileSharedImageUpdate() {

		Log.v(DEBUGFILTER, "seafileSharedImageUpdate"
				+ this);
		// Check Seafile Images
		int sourceType = ImageInfo.TYPE_SHARED;
		DataManager dmger = mainActivity.getDataManager();
		if (dmger != null) {
			List<SeafCachedFile> listcacheFiles = dmger.getCachedFiles();
			// convert cachelist to temple imagelist
			if (listcacheFiles.size() > 0) {
				ArrayList<ImageInfo> imageSrcs = makeImageInfosFromCacheFiles(listcacheFiles);
				// compare the temp image list with sqlitelist
				if (imageSrcs.size() > 0) {
					DatabaseHelper dbHelper = DatabaseHelper
							.getDatabaseHelper();
					ArrayList<ImageInfo> imageDBs = dbHelper
							.getLocalImageManagerList(hostName, sourceType);
					compareAndUpdateDB(imageSrcs, imageDBs);
				}
			}
		}

	}

	/**
	 * Looks up the MINI_KIND thumbnail row for one video id and returns its DATA path, or null
	 * when there is no row or the query throws; the cursor is closed in every case. The id is a
	 * long, so it enters the selection as plain digits.
	 */
	static String getVideoThumbnailPathForLocalFile(Uri thumbUri, 
			ContentResolver contentResolver, long fileId) {
		String thumbnailPath = null;
		Cursor thumbCursor = null;
		try {
			String columnsReturn[] = { MediaStore.MediaColumns.DATA, };
			String whereimageId = MediaStore.Video.Thumbnails.KIND + " = "
					+ MediaStore.Video.Thumbnails.MINI_KIND + " AND "
					+ MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId;

			thumbCursor = contentResolver.query(thumbUri, columnsReturn, whereimageId,
					null, null);
			if (thumbCursor != null) {
				int count = thumbCursor.getCount();
				if (count > 0) {
					if (thumbCursor.moveToFirst()) {
						int dataIndex = thumbCursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						thumbnailPath = thumbCursor.getString(dataIndex);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (thumbCursor != null) {
				thumbCursor.close();
			}
		}

		return thumbnailPath;
	}

	/**
	 * Image counterpart of the video lookup above, matching IMAGE_ID instead of VIDEO_ID.
	 */
	static String getThumbnailPathForLocalFile(Uri thumbUri,
			ContentResolver contentResolver, long fileId) {
		String thumbnailPath = null;
		Cursor thumbCursor = null;
		try {
			String columnsReturn[] = { MediaStore.MediaColumns.DATA, };
			String whereimageId = MediaStore.Images.Thumbnails.KIND + " = "
					+ MediaStore.Images.Thumbnails.MINI_KIND + " AND "
					+ MediaStore.Images.Thumbnails.IMAGE_ID + " = " + fileId;

			thumbCursor = contentResolver.query(thumbUri, columnsReturn, whereimageId,
					null, null);
			if (thumbCursor != null) {
				int count = thumbCursor.getCount();
				if (count > 0) {
					if (thumbCursor.moveToFirst()) {
						int dataIndex = thumbCursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						thumbnailPath = thumbCursor.getString(dataIndex);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (thumbCursor != null) {
				thumbCursor.close();
			}
		}

		return thumbnailPath;
	}

	/**
	 * Tries the external thumbnail table first and the internal one only when that gives null.
	 */
	static String getThumbnailPathForLocalFile(
			ContentResolver contentResolver, long fileId) {
		String thumbPath = getThumbnailPathForLocalFile(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, contentResolver, fileId);
		if (thumbPath == null) {
			thumbPath = getThumbnailPathForLocalFile(
					MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, contentResolver, fileId);
		}

		return thumbPath;
	}

	static String getVideoThumbnailPathForLocalFile(
			ContentResolver contentResolver, long fileId) {
		String thumbPath = getVideoThumbnailPathForLocalFile(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, contentResolver, fileId);
		if (thumbPath == null) {
			thumbPath = getVideoThumbnailPathForLocalFile(
					MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI, contentResolver, fileId);
		}

		return thumbPath;
	}

	/**
	 * Matches the exact DATA path, first on external storage and then on internal storage; 0 comes
	 * back when neither holds the path or both queries fail, and callers read 0 as not found. The
	 * early return still passes through finally, so the first cursor is closed before the method
	 * leaves.
	 */
	private long getVideoFileIDFromMediaStore(String filePath) {
		long id = 0;
		Cursor cursor = null;
		try {
			cursor = mainActivity
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Video.VideoColumns._ID },
							MediaStore.Video.VideoColumns.DATA + "=? ",
							new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// not found on external storage, try the internal one
		try {
			cursor = mainActivity
					.getContentResolver()
					.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
							new String[] { MediaStore.Video.VideoColumns._ID },
							MediaStore.Video.VideoColumns.DATA + "=? ",
							new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.VideoColumns._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Image counterpart of getVideoFileIDFromMediaStore, with the same external-then-internal
	 * order and 0 for not found.
	 */
	private long getFileIDFromMediaStore(String filePath) {
		long id = 0;
		Cursor cursor = null;
		try {
			cursor = mainActivity
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns._ID },
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// not found on external storage, try the internal one
		try {
			cursor = mainActivity
					.getContentResolver()
					.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns._ID },
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * When MediaStore has a thumbnail file, it is copied into the app's folder (thumb folder on a
	 * storage box, compressed-copy folder elsewhere) under the original file name, and that target
	 * path is returned without checking the copy. Otherwise MediaStore is asked for a MINI_KIND
	 * bitmap, written as JPEG at quality 85 unless a file of that name already exists; null comes
	 * back when no bitmap is produced or writing fails.
	 */
	private String getThumbPathFromMediaStore(long id, String filePath) {
		String thumbPath = getThumbnailPathForLocalFile(
				mainActivity.getContentResolver(), id);
		if (thumbPath == null) {
			Bitmap bmp = MediaStore.Images.Thumbnails
					.getThumbnail(mainActivity.getContentResolver(), id,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (bmp != null) {
				int index = filePath.lastIndexOf("/");
				String imageName = filePath.substring(index + 1);
				String thumbnailImagePath = null;
				if(StatusManager.getInstance().isStorageBox())
					thumbnailImagePath = DataManager.getActThumbFileName(imageName);
				else
					thumbnailImagePath = DataManager.getActCompFileName(imageName);
				File file = new File(thumbnailImagePath);

				if (file.exists()) {
					thumbPath = thumbnailImagePath;
				} else {
					// try-with-resources closes the stream even when compress or flush throws;
					// thumbPath is set only after both succeed.
					try (OutputStream fOut = new FileOutputStream(file)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						thumbPath = thumbnailImagePath;
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("SaveFile",
								"Get thumbnail from system error, will do thumbnail in original code");
					}
				}
			}
		} else {
			int index = filePath.lastIndexOf("/");
			String imageName = filePath.substring(index + 1);
			String thumbnailImagePath = null;
			if(StatusManager.getInstance().isStorageBox())
				thumbnailImagePath = DataManager.getActThumbFileName(imageName);
			else
				thumbnailImagePath = DataManager.getActCompFileName(imageName);
			File sourceFile = new File(thumbPath);
			File targetFile = new File(thumbnailImagePath);
			Utils.copyFile(sourceFile, targetFile);
			thumbPath = thumbnailImagePath;
		}
		return thumbPath;
	}

	/**
	 * Video counterpart of getThumbPathFromMediaStore; the target is always "<name>.jpg" in the
	 * video thumbnail folder, on every kind of device.
	 */
	private String getVideoThumbPathFromMediaStore(long id, String filePath) {
		String thumbPath = getVideoThumbnailPathForLocalFile(
				mainActivity.getContentResolver(), id);
		if (thumbPath == null) {
			Bitmap bmp = MediaStore.Video.Thumbnails
					.getThumbnail(mainActivity.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmp != null) {
				int index = filePath.lastIndexOf("/");
				String imageName = filePath.substring(index + 1);
				int nameLen = StringUtils.lastIndexOf(imageName, ".");
				if (nameLen > 0) {
					imageName = StringUtils.substring(imageName, 0, nameLen);
				}
				String filename = imageName + ".jpg";
				
				String thumbnailImagePath = DataManager
						.getActVideoThumbFileName(filename);
				File file = new File(thumbnailImagePath);

				if (file.exists()) {
					thumbPath = thumbnailImagePath;
				} else {
					try (OutputStream fOut = new FileOutputStream(file)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						thumbPath = thumbnailImagePath;
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("SaveFile",
								"Get thumbnail from system error, will do thumbnail in original code");
					}
				}
			}
		} else {
			int index = filePath.lastIndexOf("/");
			String imageName = filePath.substring(index + 1);
			int nameLen = StringUtils.lastIndexOf(imageName, ".");
			if (nameLen > 0) {
				imageName = StringUtils.substring(imageName, 0, nameLen);
			}
			String filename = imageName + ".jpg";
			
			String thumbnailImagePath = DataManager
					.getActVideoThumbFileName(filename);
			File sourceFile = new File(thumbPath);
			File targetFile = new File(thumbnailImagePath);
			Utils.copyFile(sourceFile, targetFile);
			thumbPath = thumbnailImagePath;
		}
		return thumbPath;
	}
	
	// if id==0, no ImageFile with file path in Media Store, try to insert into
	// Media Store
	public String getThumbPathFromImagePath(String filePath) {
		// An unknown file is registered with MediaStore through insertImage, which adds a new
		// media entry, and the id is read from the returned URI. If insertImage returns null,
		// Uri.parse throws NullPointerException, which is caught below, and null is returned.
		String thumbPath = null;
		long id = getFileIDFromMediaStore(filePath);
		if (id != 0) {
			// direct get thumbnail path from MediaStore
			thumbPath = getThumbPathFromMediaStore(id, filePath);
		} else {
			try {
				String uriString = MediaStore.Images.Media.insertImage(
						mainActivity.getContentResolver(), filePath, null, null);
				Uri uri = Uri.parse(uriString);
				id = ContentUris.parseId(uri);
				thumbPath = getThumbPathFromMediaStore(id, filePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("GetThumb", "File not exist" + filePath);
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e("GetThumb", "Can't insert file " + filePath);
			}
		}
		return thumbPath;
	}
	// only videos already known to the Media Store get a thumbnail path
	public String getThumbPathFromVideoPath(String filePath) {
		// Unlike images, an unknown video is not registered, so null is returned and the caller
		// falls back to grabbing a frame.
		String thumbPath = null;
		long id = getVideoFileIDFromMediaStore(filePath);
		if (id != 0) {
			// direct get thumbnail path from MediaStore
			thumbPath = getVideoThumbPathFromMediaStore(id, filePath);
		}
		return thumbPath;
	}

	// composed of imageTempList, sqliteImageInfoList
	private void compareAndUpdateDB(ArrayList<ImageInfo> imageSrcs,
			ArrayList<ImageInfo> imageDBs) {
		// Two passes matched on path: first every stored row whose path is missing from imageSrcs
		// is deleted and dropped from imageDBs, then every source whose path is missing from the
		// remaining rows is filled in and saved. Each pass compares every pair, so the cost grows
		// with the product of both list sizes.
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		if (imageDBs.size() > 0) {
			// A non-empty stored list alone counts as found, even when no source is new.
			if (!isFounded) {
				isFounded = true;
			}

			ArrayList<Integer> reList = new ArrayList<Integer>();
			Log.v("kyu debug", "sony imageDBs.size=" + imageDBs.size());
			for (int i = 0; i < imageDBs.size(); i++) {
				ImageInfo iDBInfo = imageDBs.get(i);
				boolean needRemove = true;
				for (ImageInfo iSrcInfo : imageSrcs) {
					if (StringUtils.equals(iDBInfo.getPath(),
							iSrcInfo.getPath())) {
						needRemove = false;
						break;
					}
				}
				if (needRemove) {
					dbHelper.removeLocalImage(iDBInfo);
					reList.add(new Integer(i));
				}
			}
			Log.v("kyu debug", "sony reList.size=" + reList.size());
			// Indexes are removed from the highest down so earlier removals do not shift later
			// ones: removing 1 and 3 from [a,b,c,d] takes d then b, leaving [a,c], while going
			// upward would remove b and then find index 3 out of range. intValue() selects
			// remove(int) rather than remove(Object).
			for (int i = reList.size() - 1; i >= 0; i--) {
				imageDBs.remove(reList.get(i).intValue());
			}
		}
		Log.v("kyu debug", "sony imageSrcs.size=" + imageSrcs.size());
		if (imageSrcs.size() > 0) {
			int addNewImageNum = 0;
			int addNewSeafileImageNum = 0;
			int addReviewDebugImageNum = 0;
			StatusManager statusInstance = StatusManager.getInstance();
			ArrayList<String> newLocalImagesList = new ArrayList<String>();
			ListIterator<ImageInfo> li = imageSrcs.listIterator(imageSrcs
					.size());
			while (li.hasPrevious()) {
				ImageInfo iSrcInfo = li.previous();
				// The pause test runs before each source, new or not, and only new local images
				// raise addNewImageNum; once it reaches 29, every further source, stored ones
				// included, waits addNewImageInterval until the thirtieth new local image moves it
				// to 30, and the same happens at 59, 89 and so on.
				if (addNewImageNum % 30 == 29) {
					try {
						Thread.sleep(StatusManager.addNewImageInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				boolean needAdd = true;
				for (ImageInfo info : imageDBs) {
					if (StringUtils.equals(info.getPath(), iSrcInfo.getPath())) {
						needAdd = false;
						break;
					}
				}

				// Same fill-in as appendLocalImageInfo, but the thumbnail comes only from
				// makeThumbnail and only when none is set; entries built from the Seafile cache
				// start with none.
				if (needAdd) {
					if (StringUtils.isEmpty(iSrcInfo.getDataTimeString())) {
						addDataTimeForImage(iSrcInfo);
					}

					if (-1 == iSrcInfo.getOrientNum()) {
						addOriForImage(iSrcInfo);
					}

					if (StringUtils.isEmpty(iSrcInfo.getFileName())) {
						addFileNameForImage(iSrcInfo);
					}

					if (StringUtils.isEmpty(iSrcInfo.getThumbnailImagePath())) {
						makeThumbnail(iSrcInfo);
					}

					dbHelper.saveLocalImage(iSrcInfo);
					Log.v(DEBUGFILTER, "there is  new image");
					if (ImageInfo.TYPE_SHARED == iSrcInfo
							.getImageSourceType()) {
						addNewSeafileImageNum++;
						Log.v(DEBUGFILTER,"there is  new seafile image");
						// A shared image whose name starts with getHwId() is counted and then
						// uncounted, so it adds nothing to the new-shared-photos message.
						if(StringUtils.startsWith(iSrcInfo.getFileName(), statusInstance.getHwId())){
							addNewSeafileImageNum--;
						}
					} else if (ImageInfo.TYPE_DEMO == iSrcInfo
							.getImageSourceType()) {
						addReviewDebugImageNum++;
						Log.v(DEBUGFILTER,"there is  new review debug image");
					} else {
						if (!isFounded) {
							isFounded = true;
						}
						addNewImageNum++;
						statusInstance.addItemIntoIncrementImageList(iSrcInfo);

						// With auto share on, the path joins one list that is handed to a single
						// UploadImageService thread after the loop.
						if (statusInstance.isStartAutoSharePhotos()) {
							Log.d("Lewis", "###record new local photos for auto share");
							newLocalImagesList.add(iSrcInfo.getPath());
							iSrcInfo.setImageSourceType(ImageInfo.TYPE_AUTOSHARE);
						}

						statusInstance.addItemIntoIncrementImageListWithDuplicatedCheck(iSrcInfo);
						Log.v(DEBUGFILTER, "there is  new local image");
					}

					// Every newly saved image, of any type, is followed by this pause.
					try {
						Thread.sleep(StatusManager.addNewImageIntervalBetweenEachOne);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// New local images lead either to one upload thread for the whole list, when auto
			// share is on, or to a MSG_LOCAL_BUTLER message carrying the count in arg2; JavaScript
			// is told through sendLocalNewToJS either way.
			if (addNewImageNum > 0) {
				if (statusInstance.isStartAutoSharePhotos()) {
					Log.d("Lewis", "### start auto upload...");
					String shareTime = String.valueOf(new Date().getTime());
					new Thread(new UploadImageService(newLocalImagesList,
							shareTime, mainActivity)).start();
				} else {
					Message m = new Message();
					m.what = FamilyActivity.MSG_LOCAL_BUTLER;
					m.arg1 = 0;
					m.arg2 = addNewImageNum;
					FamilyActivity.monitorHandle.sendMessage(m);
				}
				mainActivity.sendLocalNewToJS();
			}

			if (addNewSeafileImageNum > 0) {
				Message m = new Message();
				m.what = FamilyActivity.MSG_NEW_SHARED_PHOTOS;
				m.arg1 = 0;
				m.arg2 = addNewSeafileImageNum;
				FamilyActivity.monitorHandle.sendMessage(m);
			}

			if (addReviewDebugImageNum > 0) {
				Message m = new Message();
				m.what = FamilyActivity.MSG_NEW_REVIEW_IMAGES;
				m.arg1 = 0;
				m.arg2 = addReviewDebugImageNum;
				FamilyActivity.monitorHandle.sendMessage(m);
			}
		}
	}

	// true if a file exists at the path
	private boolean thumbnailFileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Lookups depend on callers upper-casing the suffix: "jpeg" and "Jpeg" both match as "JPEG".
	 */
	public static LinkedList<String> getExtens() {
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

	/**
	 * Only path, hostName and TYPE_SHARED are set; date, orientation, file name and thumbnail are
	 * added by compareAndUpdateDB for entries it finds new.
	 */
	private ArrayList<ImageInfo> makeImageInfosFromCacheFiles(
			List<SeafCachedFile> listcacheFiles) {
		ArrayList<ImageInfo> imageSrcs = new ArrayList<ImageInfo>();

		for (SeafCachedFile cacheFile : listcacheFiles) {
			String fext = StringUtils.substringAfterLast(
					cacheFile.getFileAbsolutePath(), ".");
			if (StringUtils.isNotEmpty(fext)) {
				fext = StringUtils.upperCase(fext);
				if (getExtens().contains(fext)) {
					ImageInfo iInfo = new ImageInfo();
					iInfo.setPath(cacheFile.getFileAbsolutePath());
					iInfo.setHostName(hostName);
					iInfo.setImageSourceType(ImageInfo.TYPE_SHARED);
					imageSrcs.add(iInfo);
				}
			}
		}
		return imageSrcs;
	}

	private void addFileNameForImage(ImageInfo iSrcInfo) {
		String path = iSrcInfo.getPath();
		iSrcInfo.setFileName(Utils.fileNameFromPath(path));
	}
	
	/**
	 * Reads EXIF from a thumbnail or compressed copy rather than the original; the orientation it
	 * maps is only logged, and its effect on iSrcInfo is the GPS position and address when that
	 * file carries coordinates, so a copy without GPS tags gives no location.
	 */
	private void addOriForImage(ImageInfo iSrcInfo, String path) {
		int orientation = -1;
		try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag reads as -1 and takes the last else, ending as -1 like
            // ORIENTATION_UNDEFINED.
            int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (tag == ExifInterface.ORIENTATION_UNDEFINED) {
              orientation = -1;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_90) {
              orientation = 90;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_180) {
              orientation = 180;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_270) {
              orientation = 270;
            } else if (tag == ExifInterface.ORIENTATION_NORMAL) {
        	  orientation = 0;
            } else {
        	  orientation = -1;
            }
			float[] location = new float[2];
			if (exifInterface.getLatLong(location)) {
				Log.v("RDBG", "get latitude and longitude successfully, latitude: " + location[0] + ", longitude: " + location[1] + ", path: " + path);
				getCompleteAddressString(location[0], location[1], iSrcInfo);
			} else {
				Log.v("RDBG", "fail to get latitude and longitude for image: " + path);
			}

        } catch(IOException e) {
            e.printStackTrace();
        }
		Log.v("ori", "ori2: " + orientation + ", path: " + path);
	}

	/**
	 * Maps the EXIF tag of the original file to degrees, so ORIENTATION_ROTATE_90 gives 90 and
	 * ORIENTATION_NORMAL gives 0. Mirrored values, an undefined or missing tag and an IOException
	 * all leave -1, which is then replaced by Thumbnail.getRotationDegree before being stored.
	 */
	private void addOriForImage(ImageInfo iSrcInfo) {
		String path = iSrcInfo.getPath();
		int orientation = -1;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (tag == ExifInterface.ORIENTATION_UNDEFINED) {
              orientation = -1;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_90) {
              orientation = 90;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_180) {
              orientation = 180;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_270) {
              orientation = 270;
            } else if (tag == ExifInterface.ORIENTATION_NORMAL) {
          	  orientation = 0;
            } else {
          	  orientation = -1;
            }
			float[] location = new float[2];
			if (exifInterface.getLatLong(location)) {
				Log.v("RDBG", "get latitude and longitude successfully, latitude: " + location[0] + ", longitude: " + location[1] + ", path: " + path);
				getCompleteAddressString(location[0], location[1], iSrcInfo);
			} else {
				Log.v("RDBG", "fail to get latitude and longitude for image: " + path);
			}

        } catch(IOException e) {
            e.printStackTrace();
        }
        if (orientation == -1) {
        	orientation = Thumbnail.getRotationDegree(path);
        }
		iSrcInfo.setOrientNum(orientation);
		Log.v("ori", "ori: " + orientation + ", path: " + path);
	}
	
	/**
	 * Asks the platform Geocoder for one address and on success stores the coordinates, the
	 * locality and all address lines joined by "\n" with a trailing "\n", and sets the GPS flag to
	 * 1. The call blocks; a missing service throws and an empty result makes get(0) throw, both
	 * caught, leaving the fields unset. An address with no lines gives an empty string.
	 */
	public static void getCompleteAddressString(double LATITUDE, double LONGITUDE, ImageInfo iSrcInfo) {
        //Set Address
		Geocoder geocoder = new Geocoder(FamilyActivity.app, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i=0; i<=returnedAddress.getMaxAddressLineIndex(); i++) {
                	strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                String strAddr = strReturnedAddress.toString();
                Log.v("RDBG", "capturingPosition: " + strAddr);
                String locality = returnedAddress.getLocality();
                Log.v("RDBG", "locality: " + locality);
                iSrcInfo.setGpsInfoGotten(1);
                iSrcInfo.setLatitude(LATITUDE);
                iSrcInfo.setLongitude(LONGITUDE);
                iSrcInfo.setLocality(locality);
                iSrcInfo.setCapturingPosition(strAddr);
            } else{
            	Log.v("RDBG", "No GPS Address returned!");
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.v("RDBG", "Canont get GPS Address!");
        }
    }

	/**
	 * Takes the first source that works: for videos the MediaStore DATE_TAKEN, then the EXIF
	 * DateTime, then the file's last-modified time, and the current time for a path that is not a
	 * file. The result is stored as a "yyyyMMddkkmmss" string and also returned as a Date.
	 */
	private Date addDataTimeForImage(ImageInfo iSrcInfo) {
		String path = iSrcInfo.getPath();
		String datetime = null;
		Date takeTime=null;
		
		if(iSrcInfo.getIsVideo()==1){// for videos, use the date taken from the media store
			long dateTaken = 0;
			Cursor cursor = null;
			try {
				ContentResolver cr = mainActivity.getContentResolver();
				String imgPath = path;
				// the video's own row, found by its path
				String where = MediaStore.Video.Media.DATA + " = ?";
				String[] whereArgs = { imgPath };
				cursor = cr.query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						null, where, whereArgs, null);
				// Only the external video table is queried; a null cursor throws here and lands in
				// the catch, and a DATE_TAKEN of 0 or no row both fall through to the EXIF step.
				if(cursor.moveToNext()){
					dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
				}
				if (dateTaken!=0){
					datetime = DateFormat.format("yyyyMMddkkmmss", new Date(dateTaken)).toString();
					iSrcInfo.setDataTimeString(datetime);
					return new Date(dateTaken);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor !=null) {
					cursor.close();
				}
			}
		}
		
		
		try {
			String truthDateTime = new ExifInterface(path)
					.getAttribute(ExifInterface.TAG_DATETIME);
			if (StringUtils.isNotEmpty(truthDateTime)) {

				// Every "-" and "/" in the whole string becomes ":" so that dashed or slashed
				// dates parse with "yyyy:MM:dd HH:mm:ss"; a string that still does not parse
				// throws, is logged, and the file-time fallback runs.
				truthDateTime = StringUtils.replace(truthDateTime, "-", ":");
				truthDateTime = StringUtils.replace(truthDateTime, "/", ":");

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy:MM:dd HH:mm:ss");
				Date imageDate = dateFormat.parse(truthDateTime);
				
				String imagetime = DateFormat
						.format("yyyyMMddkkmmss", imageDate).toString();
				datetime = imagetime;
				takeTime = imageDate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtils.isEmpty(datetime)) {
			// add modified time if can not get truth time
			File imageFile = new File(path);
			// A missing or non-regular path gives no modified time, so the current time stands in.
			if (imageFile.isFile()) {
				datetime = DateFormat.format("yyyyMMddkkmmss",
						new Date(imageFile.lastModified())).toString();
				takeTime = new Date(imageFile.lastModified());
			} else {
				datetime = DateFormat
						.format("yyyyMMddkkmmss", new Date()).toString();
				takeTime = new Date();
			}
		}
		iSrcInfo.setDataTimeString(datetime);
		
		return takeTime;
	}

	/**
	 * Writes "<name>.jpg" into the thumb folder; a false result leaves the thumbnail fields unset,
	 * while an exception points the thumbnail path at the original file, which is why
	 * appendLocalImageInfo compares the two before writing EXIF.
	 */
	private void makeThumbnail(ImageInfo iSrcInfo) {
		String filename = null;
		String imageName = iSrcInfo.getFileName();
		int nameLen = StringUtils.lastIndexOf(imageName, ".");
		if (nameLen > 0) {
			imageName = StringUtils.substring(imageName, 0, nameLen);
		}
		filename = imageName + ".jpg";

		String thumbnailImagePath = DataManager.getActThumbFileName(filename);
		Thumbnail thumnail = new Thumbnail();
		try {
			boolean result = thumnail.creatFloatThumbnailImage(
					iSrcInfo.getPath(), thumbnailImagePath);
			if (result) {
				iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
				iSrcInfo.setHasthumbnail(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			iSrcInfo.setThumbnailImagePath(iSrcInfo.getPath());
			iSrcInfo.setHasthumbnail(1);
		}
	}

	private void checkSeafileNSArray() {
		// Runs only once a JavaScript local-photos callback name is set; a pending new-photo
		// notification is sent once and then cleared so the next poll does not resend it.
		if(StringUtils.isNotEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK))
		{
		Log.v(DEBUGFILTER, "checkSeafileNSArray");
		LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
		if (butlerMonitor.getNewPhotoNS() != null) {
			Log.v(DEBUGFILTER, "getNewPhotoNS");
			if (butlerMonitor.getNewPhotoNS() != null) {
				butlerMonitor.sendNotiOnly(mainActivity.getApplicationContext(),	mainActivity, butlerMonitor.getNewPhotoNS());
				butlerMonitor.setNewPhotoNS(null);
			}
		}
		}
	}
	
	// return false if it's invalid
	private boolean validCheck(ImageInfo iSrcInfo)
	{
		Pattern pattern = Pattern.compile("^d{10,13}");
		String fileName = iSrcInfo.getFileName();
		String tempStr = StringUtils.substring(fileName, StringUtils.indexOf(fileName, "_"));
		tempStr = StringUtils.substring(tempStr, 0, StringUtils.indexOf(tempStr, "_"));
		Matcher matcher = pattern.matcher(tempStr);
		return matcher.find();
	}

	private void checkLocalNSArray() {
		// A pending unshared notification is sent only after a wait of speedVSpower ms and only if
		// it is still pending then. The wait blocks the type-0 loop, and an interrupt during it is
		// consumed here, so a stop arriving now ends the thread only after run()'s following
		// sleep.
		if (StringUtils.isNotEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK)) {
			Log.v(DEBUGFILTER, "checkLocalNSArray");
			LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
			if (butlerMonitor.getUnsharedNS() != null) {
				Log.v(DEBUGFILTER, "getUnsharedNS");
				try {
					Thread.sleep(StatusManager.speedVSpower);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (butlerMonitor.getUnsharedNS() != null) {
					butlerMonitor.sendNotiOnly(mainActivity.getApplicationContext(),
							mainActivity, butlerMonitor.getUnsharedNS());
					butlerMonitor.setUnsharedNS(null);
				}
			}
		}
	}

	// when new local photos were triggered, call the js local photos callback
	private void checkNSToJS() {
		StatusManager statusManager = StatusManager.getInstance();
		// Only whether the count is above 0 matters: one callback covers every trigger since the
		// last poll, and the count goes back to 0 first.
		if (statusManager.getLocalImagerTriggerNum() > 0) {
			statusManager.setLocalImagerTriggerNum(0);
			ActNativeCallJSService.sendJarryJavascript(
					ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
		}
	}

	private boolean checkFileExist(String filePath) {
		File f = new File(filePath);
		return f.exists();
	}

	@Override
	public void run() {
		// The loop has no condition: type 0 leaves only through its stop checks, type 1 only when
		// its screen-on sleep is interrupted, and type 3 never.
		while (true) {
			Log.v("CPU Power",
					"DebugPower: loop LocalImageManager.run thread in LocalImageManager.java. runType="
							+ runType + ",isFounded=" + isFounded
							+ ", isScreenFlag()=" + StatusManager.getInstance().isScreenFlag());
			if (runType == 0) {
				// loading image from database, but if no image, need to check local linbrary
				if (!isFounded){
					localImageInfoUpdate();
				}
				// A stop that came while scanning (its interrupt taken by a pause there) ends
				// the thread here.
				if (isbForceStop()) {
					break;
				}

				try {
					if (isFounded) {
						// library was scanned at the beginning
						MediaStoreScan.runLoop = 200;
				    	checkLocalNSArray();
						// Idle waits use speedVSpower and unscanned waits use localImageInterval,
						// which changeTime sets to half of it: after changeTime(60000) that is 60
						// s and 30 s.
						Thread.sleep(StatusManager.speedVSpower);
					} else {
						Thread.sleep(StatusManager.localImageInterval);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.w(D_TAG,"local image manager is interruptted!");
					if(isbForceStop()){
						Log.w(D_TAG,"exit from the local imager thread!");
						break;
					}else{
						isFounded = false;
					}
				}
			} else if (runType == 1) {
				// Screen off: sleep first, then poll, and an interrupt skips this round's poll
				// while the loop goes on. Screen on: poll first, then sleep, and an interrupt
				// there ends the thread.
				if (!StatusManager.getInstance().isScreenFlag()){
					try {
						Thread.sleep(StatusManager.localImageScreenOFFInterval);
						seafileSharedImageUpdateEx();
						checkSeafileNSArray();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
				else{
					seafileSharedImageUpdateEx();
					checkSeafileNSArray();
					try {
						Thread.sleep(StatusManager.seafileUpdateInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			} else if (runType == 3) {
				// Forwards pending triggers, then waits sendLocalNewToJSInterval; interrupts are
				// logged and the loop continues.
				checkNSToJS();
				try {
					Thread.sleep(StatusManager.sendLocalNewToJSInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void triggerRescanImages() {

		// Asks MediaStoreScan to clear and rerun; isFounded is left as it is, so a type-0 loop
		// that has already found images does not call localImageInfoUpdate because of this.
		MediaStoreScan sdcardScan = MediaStoreScan.getInstance(mainActivity.getContentResolver(), mainActivity);
		sdcardScan.clearImagesAndRerun();
	}
}
