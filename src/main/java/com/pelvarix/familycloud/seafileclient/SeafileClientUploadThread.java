/*
 * Runs a background uploader that drains a shared, bounded queue of upload records. On start it
 * re-queues stored images whose upload was begun but not finished, waits until a group id exists,
 * and points the navigation context at that group's directory in the repository. Each loop takes
 * one record, uploads its HD file and then its thumbnail, saves each status to the database, and
 * on full success marks the image as uploaded, updates the counters and notifies the JS side.
 * Failed records, and records polled while Wi-Fi is off, go back to the tail of the queue. When
 * the queue is empty the thread sleeps for a short or long interval chosen from the last
 * screen-off time; once stopped it clears the queue.
 */
package com.pelvarix.familycloud.seafileclient;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.LocalImageManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class SeafileClientUploadThread extends Thread {
    public static final String D_TAG = "jdoe debug SeafileClientUploadThread:";
    private SeafileClient sc = null;
    private FamilyCloudDBHelper dbHelper = null;

    /**
     * Chosen when the screen went off less than ten minutes ago.
     */
    public static final Long shortLoopSleep = 30 * 1000L; // 30 seconds
    public static final Long longLoopSleep = 10 * 60 * 1000L;//10 minutes
    /**
     * The interval slept when the queue is empty or Wi-Fi is off. run changes it only when local
     * images have finished loading and the screen flag is false, and resets it to the long
     * interval when the thread stops.
     */
    public static Long emptyLoopSleep = longLoopSleep;

    /**
     * Set true just before each idle sleep in run, and false at the top of each pass and after an
     * interrupt.
     */
    public static Boolean bIsSleeping = false;

    public static Long loopIntervalSleep = 1 * 1000L; // 1 second

    /**
     * Read once, when the static queue below is created. Changing it later does not resize the
     * queue.
     */
    public static int QUEUE_CAPACITY = 5000;

    /**
     * Holds at most 5000 items. Items offered while it is full are not queued.
     */
    private static ArrayBlockingQueue<RecBean> mediaFilesList = new ArrayBlockingQueue<RecBean>(QUEUE_CAPACITY);

    public static Long getEmptyLoopSleep() {
        return emptyLoopSleep;
    }


    public static void setEmptyLoopSleep(Long emptyLoopSleep) {

        SeafileClientUploadThread.emptyLoopSleep = emptyLoopSleep;
    }

    public static Boolean getbIsSleeping() {
        return bIsSleeping;
    }


    public static void setbIsSleeping(Boolean bIsSleeping) {
        SeafileClientUploadThread.bIsSleeping = bIsSleeping;
    }


    /**
     * The database helper is fetched once here and used for every status update in run.
     */
    public SeafileClientUploadThread(SeafileClient seafileclient) {
        sc = seafileclient;
        dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
    }

    /**
     * The parameter shadows the static queue, so the class-qualified name is needed here. The
     * upload total grows by the number of items queued, outside the lock.
     */
    public static void mediaFilesListAddAll(ArrayList<RecBean> mediaFilesList) {
        // Counts only the offers the full queue accepted, so the total grows by what was really
        // queued. For example, with 4998 items already queued, a list of 5 adds 2 and the total
        // grows by 2.
        int queued = 0;
        synchronized (SeafileClientUploadThread.mediaFilesList) {
            for (RecBean recbean : mediaFilesList) {
                if (SeafileClientUploadThread.mediaFilesList.offer(recbean))
                    queued++;
            }
        }
        // The token is read from the status manager and passed back unchanged with the count.
        double classToken = StatusManager.getInstance().getClassToken();
        StatusManager.getInstance().addUploadTotalNum(queued, classToken);
    }

    /**
     * Logs each queued record's paths and flags while holding the queue's monitor, which is the
     * lock the other helpers here use.
     */
    public void mediaFilesListPrintAll() {
        synchronized (SeafileClientUploadThread.mediaFilesList) {
            Iterator<RecBean> itp = SeafileClientUploadThread.mediaFilesList.iterator();
            while (itp.hasNext()) {
                RecBean recbean = itp.next();
                Log.d(D_TAG, "fileName:" + recbean.getFileName());
                Log.d(D_TAG, "filePath:" + recbean.getFilePath());
                Log.d(D_TAG, "fileThumbPath:" + recbean.getFileThumbPath());
                Log.d(D_TAG, "isSrcFile:" + recbean.isSrcFile());
                Log.d(D_TAG, "needEncrypt:" + recbean.isNeedEncrypt());
                Log.d(D_TAG, "fileEncryptFilePath:" + recbean.getFileEncryptFilePath());
                Log.d(D_TAG, "fileEncryptFileName:" + recbean.getFileEncryptFileName());
                Log.d(D_TAG, "recType:" + recbean.getRecType());
            }
        }
    }

    public static int mediaFilesListSize() {
        synchronized (SeafileClientUploadThread.mediaFilesList) {
            return SeafileClientUploadThread.mediaFilesList.size();
        }
    }

    /**
     * Returns false when the queue is full. reBuildMediafilesList uses the result to decide
     * whether to raise the upload total.
     */
    public static boolean mediafilesListAdd(RecBean recbean) {

        synchronized (SeafileClientUploadThread.mediaFilesList) {
            return SeafileClientUploadThread.mediaFilesList.offer(recbean);
        }
    }

    /**
     * Removes at most one element, matched through remove(Object).
     */
    public void mediafilesListRemove(RecBean recbean) {
        synchronized (SeafileClientUploadThread.mediaFilesList) {
            SeafileClientUploadThread.mediaFilesList.remove(recbean);
        }
    }

    public void mediafilesListRemoveAll() {
        synchronized (SeafileClientUploadThread.mediaFilesList) {
            SeafileClientUploadThread.mediaFilesList.clear();
        }
    }

    /**
     * A null or empty name counts as a duplicate, so callers skip such entries. A name matches
     * when it equals either the HD path or the thumbnail path of any queued record.
     */
    public Boolean isDuplicateImediaEntry(String FileName) {
        Boolean iIsDuplicate = false;

        if (StringUtils.isEmpty(FileName)) {
            return true;
        }

        synchronized (SeafileClientUploadThread.mediaFilesList) {
            Iterator<RecBean> itp = SeafileClientUploadThread.mediaFilesList.iterator();
            while (itp.hasNext()) {
                RecBean recbean = itp.next();

                if(StringUtils.equals(FileName, recbean.getFilePath())
                    || StringUtils.equals(FileName, recbean.getFileThumbPath())) {
                    Log.d(D_TAG, "ignore reload duplicated media file:" + FileName);
                    iIsDuplicate = true;
                    break;
                }
            }
        }
        return iIsDuplicate;
    }

    public void reBuildMediafilesList() {

        //re-queue stored images whose upload was tried but not completed
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        // Only stored images of these three types are checked. run sets an image to type 1 after a
        // full upload, so finished images are not re-queued here.
        int[] imageType = new int[] {0, 2, 5};

        // Records needing sync are re-queued when an upload was tried and at least one file is
        // missing. For example, unsync 0, tried 1, hd 1 and thumb 0 is re-queued; tried 0 is not.
        for (int loop = 0; loop < imageType.length; ++loop) {
            ArrayList<FamilyCloudImage> iImageList = dbHelper.getImageList(imageType[loop]);

            for (FamilyCloudImage iInfo : iImageList) {
                iInfo.printfImageInfo();
                int unSyncFlag = iInfo.getUnsyncflag();
                int hdUploaded = iInfo.getHduploadstatus();
                int thumbUploaded = iInfo.getThumbuploadstatus();
                int triedUploaded = iInfo.getTrieduploaded();


                //we will trigger upload service again if unSyncFlag == 0， tried == 1 && hdUploaded == 0|| thumbUploaded == 0
                if (unSyncFlag == 0) {//need sync
                    if (triedUploaded == 1
                            && (hdUploaded == 0 || thumbUploaded == 0)) {
                        // The duplicate check uses the thumbnail path, so it catches a record
                        // already queued under that path as either its HD or its thumbnail file.
                        if(isDuplicateImediaEntry(iInfo.getThumbimagepath())){
                            continue;
                        }

                        RecBean recbean = dbHelper.ImageToRecBean(iInfo);

                        Log.d(D_TAG, "rebuild upload recbean(local): " + recbean.getFilePath()
                                + " hDUploaded=" + hdUploaded
                                + " thumbUploaded=" + thumbUploaded);

                        // The upload total grows only when the queue accepted the record.
                        if (mediafilesListAdd(recbean)) {
                            StatusManager.getInstance().addUploadTotalNum(1, StatusManager.getInstance().getClassToken());
                        }
                    }

                }

            }
        }
    }

    /**
     * The queue is rebuilt before the group-id wait, so the total can grow before any upload
     * happens.
     */
    public void run() {
        RecBean recbean = null;
        Log.d(D_TAG, "SeafileClientUploadThread begin run");

        Boolean bStop = false;

        //establish media file use upload list
        reBuildMediafilesList();

        StatusManager sManager = StatusManager.getInstance();
        // The queue is rebuilt before this wait, so items can pile up while no group id is set.
        // An interrupt with the run flag off ends the thread.
        while (StringUtils.isEmpty(sManager.getGroupId())) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (!sManager.isSeafileRunFlag())
                    return;
            }
        }

        // Uploads go under a directory named after the group id.
        final String group_dir = "/" + sManager.getGroupId();
        // Reuses the stored root context if one exists, or else stores the new one. The repository
        // id, name and directory are overwritten on it either way, and the app then gets the same
        // object.
        NavContext nav = sManager.getRootNavContext();
        if (nav == null) {
            nav = new NavContext();
        }
        nav.setRepoID(sc.getFamilycloud_repo().getID());
        nav.setRepoName(sc.getFamilycloud_repo().getName());
        nav.setDir(group_dir, sc.getFamilycloud_repo().getRootDirID());
        if (sManager.getRootNavContext() == null) {
            sManager.setRootNavContext(nav);
        }
        FamilyActivity.app.setNavContext(nav);

        Log.d(D_TAG, "after get repos");
        Context appContext = FamilyActivity.app.getContext();
        // If the Wi-Fi service is null, the Wi-Fi check is skipped and uploads go ahead.
        WifiManager mWifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        while (!bStop) {
            try {
                Log.d(D_TAG, "===threadID="+getId()+" media list file size=" + SeafileClientUploadThread.mediaFilesListSize());
                setbIsSleeping(false);

                // poll does not block. It returns null on an empty queue, which leads to the
                // idle-sleep branch.
                recbean = SeafileClientUploadThread.mediaFilesList.poll();
                if (recbean != null) {
                	// Checks only whether Wi-Fi is enabled, not whether it is connected. The
                	// record is moved to the tail and the thread sleeps. The return of the re-add
                	// is not checked.
                	if(mWifiManager != null && !mWifiManager.isWifiEnabled()){
                		//add recbean to end of list.
                		SeafileClientUploadThread.mediafilesListAdd(recbean);
                		// Without this condition the interval from the last recalculation is kept.
                		if (LocalImageManager.isbLoadLocalImageFinished()
                				&& !StatusManager.getInstance().isScreenFlag()) {                			
                			Date d = new Date();
                			long now = d.getTime();
                			long lastScreenOffTime = SeafileClient.getScreenOffTime();
                			// Compares seconds since the epoch with the stored screen-off time.
                			// For example, if the screen went off 300 s ago, 300 < 600 and the
                			// thread sleeps 30 s; at 900 s ago it sleeps 10 minutes.
                			if ((now / 1000) - lastScreenOffTime < 10*60) { 
                				SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.shortLoopSleep);
                			}else {
                				SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.longLoopSleep);
                			}
                		}
                        Log.d(D_TAG, "SeafClientUpload...no wifi connection, sleep " + SeafileClientUploadThread.emptyLoopSleep / 1000 + " seconds");
                        SeafileClientUploadThread.setbIsSleeping(true);
                        Thread.sleep(SeafileClientUploadThread.getEmptyLoopSleep());
                        // Skips the run-flag check. In this branch the loop ends only through an
                        // interrupt while the run flag is off.
                        continue;
                	}

                    boolean hdUploaded = false;
                    boolean thumbUploaded = false;

                    //when not a storage box, only one of the two files is uploaded; mark the other as done
                    if (!(StatusManager.getInstance().isStorageBox())) {
                        if (recbean.getIsVideo()) {
                            recbean.setThumbUploaded(true);
                            dbHelper.updateFileUploadRec(recbean, "thumbuploadstatus", true);
                        } else {
                            recbean.setHdUploaded(true);
                            dbHelper.updateFileUploadRec(recbean, "hduploadstatus", true);
                        }
                    }
                    double classToken = StatusManager.getInstance().getClassToken();

                    //step 1:upload HD file
                    if (recbean.isHdUploaded() == false) {
                        // The same bean is passed to both upload calls. The source-file flag set
                        // before each call is what differs between the HD and thumbnail attempts.
                        recbean.setSrcFile(true);
                        Log.d(D_TAG, "ready to upload HD file:" + recbean.getFilePath());
                        hdUploaded = sc.uploadFilesToServer(recbean);

                        // Saved whether it succeeded or not, so the database shows the last
                        // attempt.
                        recbean.setHdUploaded(hdUploaded);
                        dbHelper.updateFileUploadRec(recbean, "hduploadstatus", hdUploaded);
                    } else {
                        hdUploaded = true;
                    }

                    //step 2: upload thumbnail file
                    if (hdUploaded == true) {
                        if (recbean.isThumbUploaded() == false) {
                            Log.d(D_TAG, "ready to upload thumb file:" + recbean.getFileThumbPath());
                            recbean.setSrcFile(false);
                            thumbUploaded = sc.uploadFilesToServer(recbean);
                            recbean.setThumbUploaded(thumbUploaded);

                            dbHelper.updateFileUploadRec(recbean, "thumbuploadstatus", thumbUploaded);
                        } else {
                            thumbUploaded = true;
                        }
                    }

                    if (hdUploaded == true && thumbUploaded == true) {
                        Log.d(D_TAG, recbean.getFileName() + " done uploaded!");
                        UploadProcessBean.getInstance().addUploadNum();
                        UploadProcessBean.getInstance().opFileList(recbean.getFileName(), UploadProcessBean.ADDTYPE);
                        StatusManager.getInstance().addUploadSuccessNum(classToken);

                        // update uploaded failed num
                        int uploadedFailedNum = StatusManager.getInstance().getUploadTotalNum()
                                - StatusManager.getInstance().getUploadSuccessNum();
                        StatusManager.getInstance().setUploadFailedNum(classToken, uploadedFailedNum);

                        //update stored image record
                        String imageKey = null; 
                        // If no key comes from the file name, the stored record is not updated and
                        // the JS side is not notified.
                        imageKey = FamilyCloudDBHelper.getKeyFromFileName(recbean.getFileName());

                        if (StringUtils.isNotEmpty(imageKey)) {
                            FamilyCloudImage iImage = dbHelper.getImageByKey(imageKey);
                            if (iImage != null) {
                                // Type 1 is not among the types reBuildMediafilesList scans, so
                                // this image will not be re-queued on a later start.
                                iImage.setImagetype(1);
                                dbHelper.saveImage(iImage,false);
                                Log.v("RDBG", "thumbnail and hd uploaded successfully, " + imageKey);
                                Log.v(D_TAG, "thumbnail and hd uploaded successfully, " + imageKey);
                                //add uploaded photos to JS ImageInfo list
                                ImageInfo imageInfo = dbHelper.ImageToImageInfo(iImage);

                                if (imageInfo != null) {
                                    dbHelper.addItemIntoIncrementImageListWithDuplicatedCheck(imageInfo);
                                    // The image is added to the incremental list with a duplicate
                                    // check, and then the JS callback fires with no payload.
                                    ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
                                }
                            }
                        }
                        dbHelper.printTableEntry(imageKey);
                    } else {
                        //Upload failed, we need to add it to tail of list to wait next try
                        SeafileClientUploadThread.mediafilesListAdd(recbean);
                    }
                    // The run flag is read here and after an interrupt, but not in the no-Wi-Fi or
                    // empty-queue branches.
                    bStop = !StatusManager.getInstance().isSeafileRunFlag();

                } else {

                    // Same interval choice as in the no-Wi-Fi branch: 30 s if the screen went off
                    // less than 600 s ago, otherwise 10 minutes.
                    if (LocalImageManager.isbLoadLocalImageFinished()
                            && !StatusManager.getInstance().isScreenFlag()) {
                        Date d = new Date();
                        long now = d.getTime();
                        long lastScreenOffTime = SeafileClient.getScreenOffTime();
                        if ((now / 1000) - lastScreenOffTime < 10*60) {
                            SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.shortLoopSleep);
                        }else {
                            SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.longLoopSleep);
                        }
                    }

                    Log.d(D_TAG, "SeafClientUpload...no entrys, sleep " + SeafileClientUploadThread.emptyLoopSleep / 1000 + " seconds");
                    SeafileClientUploadThread.setbIsSleeping(true);
                    Thread.sleep(SeafileClientUploadThread.getEmptyLoopSleep());
                }
            } catch (InterruptedException e) {
                // An interrupt cuts the current sleep short. Polling resumes at once unless the
                // run flag is off, which ends the loop.
                Log.d(D_TAG, "exception at SeafClientUpload: " + e.toString());
                e.printStackTrace();
                SeafileClientUploadThread.setbIsSleeping(false);
                bStop = !StatusManager.getInstance().isSeafileRunFlag();
            }
        }

        if (bStop) {
            Log.v(D_TAG, "clear mediaFilesList");
            // Restores the long interval and drops every queued record. A later run refills the
            // queue from stored records through reBuildMediafilesList.
            SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.longLoopSleep);
            mediafilesListRemoveAll();
        }
    }
}
