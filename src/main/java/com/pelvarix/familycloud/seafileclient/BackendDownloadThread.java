/*
 * Runs one background worker that takes download requests from a bounded queue, fetches each file
 * through the SeafileClient and records the result in the local database. Plain files are
 * registered at once: thumbnails, HD videos (which also get a thumbnail frame) and HD images.
 * Files whose name ends in "_encrypt" before the extension are saved to a temporary directory, and
 * a separate static thread decrypts them in batches once a group password is set. Notifications to
 * the JavaScript layer are batched, firing after 20 files or once 60 seconds have passed since the
 * last one. The loop ends when StatusManager's run flag is cleared or the thread is interrupted.
 */
package com.pelvarix.familycloud.seafileclient;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.VideoThumb;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.pelvarix.plugin.PelvarixWebService;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * This thread is the only reader of its queue; callers enqueue through downloadFile and must start
 * the thread themselves.
 */
public class BackendDownloadThread extends Thread {
    public static final String D_TAG="rowan debug SeafileClientUploadThread:";
    /**
     * Bounded at QUEUE_CAPACITY when the thread is built; failed downloads are put back on this
     * same queue.
     */
    private ArrayBlockingQueue<DownloadDesc> dload_queue;

    /**
     * Read only in the constructor, so changing it affects only threads created afterwards.
     */
    public static int QUEUE_CAPACITY = 500;
    private SeafileClient sc = null;

    /**
     * Set true after the password prompt is first shown, so that each later batch of encrypted
     * files does not prompt again while it stays true.
     */
    public static boolean passwordGUIShowed = false;


    public BackendDownloadThread(SeafileClient sc){
        this.dload_queue = new ArrayBlockingQueue< DownloadDesc > (QUEUE_CAPACITY);
        this.sc = sc;
    }

    /**
     * put blocks the caller while the queue holds its 500 entries; if the wait is interrupted, the
     * request is dropped and only a stack trace is printed.
     */
    public void downloadFile(DownloadDesc dd) {
        try {
            dload_queue.put(dd);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the part of the file name before its last dot ends in "_encrypt", e.g.
     * "/a/ab12_pic_encrypt.png" gives "ab12_pic_encrypt", so true. A name with no dot makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static boolean isEncryptedFile(String filePath){
        boolean iEncExt=false;
        String filename=filePath.substring(filePath.lastIndexOf("/")+1);
        String forePart=filename.substring(0,filename.lastIndexOf("."));

        if(forePart.endsWith("_encrypt")){
            iEncExt=true;
        }

        return iEncExt;
    }

    //do nothing if the file is not encrypted or dec failed
    private boolean handleEncryptedFilesAfterDownloaded(String remotePath,String srcFilePath,String desFilePath,int fileType,String[] newSrcDesPath){

        boolean iEncExt=isEncryptedFile(srcFilePath);
        if(!iEncExt){
            return true;
        }else{
            FamilyActivity.anyEncryptedFileDownloaded=true;
            StatusManager statusInstance=StatusManager.getInstance();
            boolean encryptEnable=false;
            if( statusInstance.getGroupPassword()!=null){
                encryptEnable=true;
            }
            //update db
            FamilyCloudDBHelper.getDatabaseHelper().updateEncryptedFileDownloadStatus(remotePath,srcFilePath,"encryptedthumbimagepath");

            if(encryptEnable){
                //get the full save path of dec file
                String decFilePath;
                String savePath=this.sc.getFamilyCloudDir();
                String groupId= StatusManager.getInstance().getGroupId();
                savePath+= "/"+groupId;
                if(fileType== DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL){
                    savePath+="/"+"thumb";
                }else{
                    savePath+="/"+"hd";
                }
                String fileName=srcFilePath.substring(srcFilePath.lastIndexOf("/")+1);
                String forePart=fileName.substring(0,fileName.lastIndexOf("_encrypt"));
                String extName=fileName.substring(fileName.lastIndexOf("."));
                decFilePath=savePath+"/"+forePart+extName;
                //do dec
                ImageEncrypt imageEncrypt=new ImageEncrypt();
                try {
                    imageEncrypt.decryptImageEx(srcFilePath,decFilePath);
                    //check the status
                    int status=statusInstance.getGroupPasswordStatus();
                    if(status==1){ //1 means password is correct,file dec success
                        Log.v(D_TAG,"handleEncryptedFilesAfterDownloaded-1");
                        FamilyActivity.anyEncryptedFileDownloaded=false;
                        srcFilePath=decFilePath;
                        newSrcDesPath[0]=srcFilePath;
                        newSrcDesPath[1]=decFilePath;
                        return true;
                    }else{ //password wrong or not ready, do nothing
                       Log.v(D_TAG,"handleEncryptedFilesAfterDownloaded-0");
                    }
                }catch(Exception e){
                    Log.d(D_TAG,"encrypt failed!!!,"+srcFilePath);
                    statusInstance.getGroupPasswordStatus();
                    e.printStackTrace();
                }
            }else{
                statusInstance.setGroupPasswordStatus(2);
            }
            return false;
        }
    }

    @Override
    public void run(){
        FamilyCloudDBHelper dbHelper=FamilyCloudDBHelper.getDatabaseHelper();
        boolean bStop= false;
        DownloadDesc dload_desc=null;
        int downloaded_num=0;
        Date lastNotifyTime=new Date();
        int encrypted_num=0;

        while(bStop==false){
            try{
                // The 60-second timeout lets the loop reach the notification check and the
                // run-flag check even when no requests arrive.
                dload_desc=dload_queue.poll(60L, TimeUnit.SECONDS);

            if(dload_desc!=null){
                String filePath=dload_desc.getRemotePath();
                String localPath=dload_desc.getLocalPath();
                int dtype=dload_desc.getDownload_type();
                // Null when the remote name has no '_'; every later use either checks it with
                // isNotEmpty or passes it straight through.
                String phoneHid=parseHidFromRemoteFilename(filePath);
                String desPath="";
                //check the remote file is encrypted or not
                boolean isEncrypted=isEncryptedFile(filePath);
                // The temporary copy keeps its "_encrypt" name, which is the mark
                // decryptDownloadedFiles looks for when it scans that directory.
                if(isEncrypted){//download to tmpEncryptedDownloadingDir and then decrypt this file
                    desPath=getDecryptTmpPath(localPath);
                }

                boolean isMyPhoto=dload_desc.isMyown();
                Log.v("RDBG","backend download thread, try download file, local: "+localPath+", remote: "+filePath);
                if(isEncrypted){
                    Log.v("RDBG","remote file is encrypted, first download to "+desPath);
                }
                String destLocalPath=localPath;
                if(isEncrypted){
                    destLocalPath=desPath;
                }
                // Only success reaches the DB updates; on failure the same descriptor is queued
                // again in the else branch.
                if(sc.downloadSingleFile(filePath,destLocalPath)==true){
                    if(!isEncrypted){
                        ImageInfo ii=new ImageInfo();
                        if(dtype==DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL){
                            // The date comes from the DB row for this path; if that is empty, the
                            // current time is used as a 14-digit stamp (year, month, day, hour in
                            // kk form 1–24, minute, second).
                            String sharedTime=SeafileClient.getSharedtimeOfImage(filePath,localPath);
                            String dt=dbHelper.getDatetimeByFilePath(filePath,localPath);
                            if(StringUtils.isEmpty(dt)){
                                dt=DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                            }
                            ii.setImageSourceType(1);
                            ii.setThumbnailImagePath(localPath);


                            // The value is stored on the ImageInfo and then passed to
                            // updateThumbDownloadStatus, so the DB gets the same number; it is -1
                            // if the header can't be read.
                            ii.setOrientNum(getOriFromImageHeader(localPath));
                            ii.setDataTimeString(dt);
                            if(StringUtils.isNotEmpty(phoneHid)){
                                ii.setPhoneHid(phoneHid);
                            }
                            ii.setIsVideo(0);
                            dbHelper.updateThumbDownloadStatus(filePath,localPath,true,sharedTime,phoneHid,ii.getOrientNum());
                            Log.v("RDBG","download thumbnail succeeded, src: "+filePath+", dst: "+localPath);
                        }else if(dtype==DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD){
                            String dt=dbHelper.getDatetimeByFilePath(filePath,localPath);
                            if(StringUtils.isEmpty(dt)){
                                dt=DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                            }
                            ii.setImageSourceType(1);
                            ii.setPath(localPath);
                            // This descriptor path is the fallback thumbnail and is kept only if
                            // both frame capture and the default-thumbnail copy fail.
                            ii.setThumbnailImagePath(dload_desc.getThumbPath());

                            ii.setOrientNum(dload_desc.getOri());

                            ii.setDataTimeString(dt);
                            ii.setSharedTime(dload_desc.getSharedTime());
                            if(StringUtils.isNotEmpty(phoneHid)){
                                ii.setPhoneHid(phoneHid);
                            }
                            ii.setIsVideo(1);
                            // A frame is taken from the downloaded video. An existing file at the
                            // thumbnail path is reused rather than overwritten; with no frame, the
                            // default video thumbnail is copied there instead.
                            Bitmap bitmap= VideoThumb.getFrameAtTime(localPath);
                            String filename=getRemoteVideoThumbName(localPath,isMyPhoto);
                            if(bitmap!=null){
                                if(new File(filename).exists()){

                                }else{
                                    VideoThumb.saveBitmap(filename,bitmap);
                                    Log.v("RDBG","make thumbnail for video:"+localPath+" thumbpath:"+filename);
                                }
                                ii.setThumbnailImagePath(filename);
                                ii.setHasthumbnail(1);
                            }else{
                                Log.w("RDBG","make thumbnail for video failed, use the default one, "+localPath);
                                try {
                                    VideoThumb.copyDefaultVideoThumb(filename);
                                    ii.setThumbnailImagePath(filename);
                                    ii.setHasthumbnail(1);
                                }catch(IOException ioe){
                                    ioe.printStackTrace();
                                }
                            }
                            Log.v("RDBG","download hd succeeded, src: "+filePath+", dst: "+localPath);
                            // The derived thumbnail name is stored even when the default copy
                            // threw, since filename is computed before either branch.
                            dbHelper.updateHDDownloadStatus(dload_desc.getDbKey(),1,localPath,filename,true,phoneHid);
                        }else if(dtype==DownloadDesc.DOWNLOAD_TYPE_HD){
                            // For HD images every field comes from the descriptor, and phoneHid is
                            // set even when it is null.
                            ii.setImageSourceType(dload_desc.getImgType());
                            ii.setPath(localPath);
                            ii.setThumbnailImagePath(dload_desc.getThumbPath());
                            ii.setOrientNum(dload_desc.getOri());
                            ii.setDataTimeString(dload_desc.getDt());
                            ii.setSharedTime(dload_desc.getSharedTime());
                            ii.setPhoneHid(phoneHid);
                            dbHelper.updateHDDownloadStatus(dload_desc.getDbKey(),1,localPath,null,true,phoneHid);
                        }
                        // Reached for every successful non-encrypted download; an unrecognised
                        // download type adds an ImageInfo with no fields set.
                        dbHelper.addItemIntoIncrementImageList(ii);

                        // downloaded_num drives the batched JS callback, while seaf_downloadedNum
                        // counts only files that are not the user's own.
                        downloaded_num++;
                        if(isMyPhoto==false){
                            PelvarixWebService.seaf_downloadedNum++;
                        }
                        Log.v("RDBG","PelvarixWebService.seaf_downloadedNum = "+PelvarixWebService.seaf_downloadedNum);
                        // Sends one status-bar message per file, unlike the JS callback, which is
                        // batched.
                        notifyStatusBarDownloadNum(1);
                    }else{//need decrypt the file after downloaded
                        // Encrypted files get no status-bar message here; that happens in
                        // decryptDownloadedFiles once each file is decrypted.
                        encrypted_num++;
                        if(isMyPhoto==false){
                            PelvarixWebService.seaf_downloadedNum++;
                        }
                        Log.v("RDBG","PelvarixWebService.seaf_downloadedNum = "+PelvarixWebService.seaf_downloadedNum);
                        // Marks the row as downloaded but still encrypted; the decryption thread
                        // later updates it under the decrypted path.
                        dbHelper.setEncryptedDownloadStatus(filePath,localPath,phoneHid,dtype);
                    }
                }else{
                    Log.e("RDBG","download file failed, src: "+filePath+", dst: "+localPath+", append to queue again");
                    // Failed downloads go back on the tail with no retry limit. This thread is the
                    // queue's only consumer, so a failed download is dropped when the queue is full.
                    dload_queue.offer(dload_desc);
                }
            }//end if

            // c1 becomes lastNotifyTime plus 60 seconds. With 3 files downloaded and 61 seconds
            // elapsed, c2 is after c1 and the batch fires. With 19 files within 60 seconds,
            // nothing fires; the 20th file fires at once.
            Date now=new Date();
            java.util.Calendar c1 = java.util.Calendar.getInstance();
            java.util.Calendar c2 = java.util.Calendar.getInstance();
            c1.setTime(lastNotifyTime);
            c2.setTime(now);
            c1.add(java.util.Calendar.SECOND, 60);
            if(downloaded_num>=20 || encrypted_num>=20 ||
                    (c2.after(c1) && downloaded_num>0) || (c2.after(c1) && encrypted_num>0)){
                // Reset only when a batch fires, so an idle stretch with no pending files lets the
                // 60-second window lapse without effect.
                lastNotifyTime=now;
                if(downloaded_num>0) {
                    Log.v("RDBG","backend download thread, notify js to call incrementlist interface - "+ActNativeCallJSService.LOCALPHOTOSCALLBACK);
                    downloaded_num = 0;
                    ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK,null);
                }
                // Without a password the prompt is shown at most once while passwordGUIShowed
                // stays true; with one, a decryption pass starts. The count is cleared either way,
                // so undecrypted files wait in the temporary directory until a later batch
                // triggers a pass.
                if(encrypted_num>0){
                    String encPassword=StatusManager.getInstance().getGroupPassword();
                    if(StringUtils.isEmpty(encPassword)){
                        if(passwordGUIShowed==false){
                            Log.v("RDBG","backend download thread, notify js to show password gui");
                            ActNativeCallJSService.sendGeneralJavascript("g_SettingsPassword.display()");
                            passwordGUIShowed=true;
                        }
                    }else{
                        decryptDownloadedFiles();
                    }
                    encrypted_num = 0;
                }
            }

            // Checked after every poll, including empty ones, so shutdown can take up to the
            // 60-second poll timeout.
            bStop= StatusManager.getInstance().isSeafileRunFlag()==false;
            }catch(InterruptedException ie){
                Log.d(D_TAG, "exception at SeafClientBackend: " + ie.toString());
                ie.printStackTrace();
                Log.e("RDBG","backend download thread exception "+ie.toString());
                bStop=true;
            }
        }//end while
    }

    /**
     * Reads an integer EXIF attribute, returning -1 when the tag is absent or when ExifInterface
     * throws IOException for an unreadable file.
     */
    public static int getOriFromImageHeader(String localPath){
        int ret=-1;
        try {
            ExifInterface exif = new ExifInterface(localPath);
            ret=exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE,-1);
            Log.v("RDBG","getOriFromImageHeader, path: "+localPath+", ori: "+ret);
        }catch(IOException ioe){
            Log.w("RDBG","getOriFromImageHeader exception, "+ioe.toString());
            ioe.printStackTrace();
        }
        return ret;
    }

    //notify number of download images
    public static void notifyStatusBarDownloadNum(int num) {
        // Passes the count in arg2 with arg1 set to 0; FamilyActivity.monitorHandle handles it on
        // its own looper, so this can be called from worker threads.
        Message msg=new Message();
        msg.what=FamilyActivity.MSG_NEW_SHARED_PHOTOS;
        msg.arg1=0;
        msg.arg2=num;
        FamilyActivity.monitorHandle.sendMessage(msg);
    }
    /**
     * Non-null while a decryption pass runs, so a second call does nothing; every exit path of the
     * pass sets it back to null so a later call can start a new one.
     */
    private static Thread decThread=null;
    public static void decryptDownloadedFiles(){
        if(decThread==null){
            decThread=new Thread(new Runnable(){

                @Override
                public void run() {
                    String groupId=StatusManager.getInstance().getGroupId();
                    if(StringUtils.isEmpty(groupId)){
                        decThread=null;
                        return;
                    }
                    FamilyCloudDBHelper dbHelper=FamilyCloudDBHelper.getDatabaseHelper();
                    // Same directory as getDecryptTmpPath, where run() saves encrypted downloads;
                    // mkdirs makes sure listFiles has a directory to read.
                    String decDir=Environment.getExternalStorageDirectory().getPath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"tmpEncryptedDownloadingDir";
                    File dirFile=new File(decDir);
                    dirFile.mkdirs();
                    File[] files=dirFile.listFiles();
                    int downloaded_num=0;
                    // Repeats the scan while the last pass decrypted at least one file, which
                    // picks up encrypted files downloaded during the pass; it ends after a pass
                    // that decrypts none.
                    do{
                        downloaded_num=0;
                        for(File file:files) {
                            //decrypt files one by one until the password is wrong
                            String fullPath = file.getAbsolutePath();
                            if (file.isDirectory() == true) {
                                continue;
                            }
                            boolean isImgEncryptedFile = BackendDownloadThread.isEncryptedFile(fullPath);
                            if (isImgEncryptedFile) {
                                String phoneHid=parseHidFromRemoteFilename(fullPath);

                                boolean isVideo= StatusManager.isVideo(file.getName());
                                // Builds the final location from the file name, choosing the
                                // user's own or the group directory and stripping the "_encrypt"
                                // and, for videos, the "_video" marks.
                                String localPath = BackendDownloadThread.getDownloadEncryptPath(fullPath,isVideo);
                                String path = file.getAbsolutePath();
                                boolean isMyPhoto=phoneHid.equals(FamilyCloudDBHelper.getHwId());
                                //decrypt
                                ImageEncrypt imageEncrypt = new ImageEncrypt();
                                try {
                                    imageEncrypt.decryptImageEx(path, localPath);
                                    int status =StatusManager.getInstance().getGroupPasswordStatus();
                                    // Any status other than 1 stops the whole pass, because the
                                    // remaining files would use the same group password; the
                                    // undecrypted files stay in the directory for a later pass.
                                    if (status != 1) {
                                        Log.w("RDBG","decrypt fail, maybe password wrong, "+path+" -> "+localPath);
                                        decThread=null;
                                        return;
                                    } else {
                                        // The encrypted copy is deleted only after a successful
                                        // decryption, so files that fail stay in place to be
                                        // retried.
                                        file.delete();
                                    }
                                } catch (Exception e) {
                                    Log.e("RDBG","decrypt failed, "+path+" -> "+localPath);
                                    e.printStackTrace();
                                    // A file that throws is skipped but kept; it is retried only
                                    // if this pass still decrypts something else, or in a later
                                    // pass.
                                    continue;
                                }
                                //update the file path in database
                                ImageInfo ii=new ImageInfo();
                                if(isVideo==false) {
                                    String sharedTime=SeafileClient.getSharedtimeOfImage(fullPath,localPath);
                                    String dt=dbHelper.getDatetimeByFilePath(fullPath,localPath);
                                    if(StringUtils.isEmpty(dt)){
                                        dt=DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                                    }
                                    ii.setImageSourceType(1);
                                    ii.setThumbnailImagePath(localPath);
                                    ii.setOrientNum(getOriFromImageHeader(localPath));
                                    ii.setDataTimeString(dt);
                                    if(StringUtils.isNotEmpty(phoneHid)){
                                        ii.setPhoneHid(phoneHid);
                                    }
                                    ii.setIsVideo(0);
                                    dbHelper.updateThumbDownloadStatus(fullPath,localPath,true,sharedTime,phoneHid,ii.getOrientNum());
                                    Log.v("RDBG","decrypt thumbnail succeeded, src: "+fullPath+", dst: "+localPath);
                                }else{
                                    String sharedTime=SeafileClient.getSharedtimeOfImage(fullPath,localPath);
                                    String dt=dbHelper.getDatetimeByFilePath(fullPath,localPath);
                                    if(StringUtils.isEmpty(dt)){
                                        dt=DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                                    }
                                    ii.setImageSourceType(1);
                                    ii.setPath(localPath);
                                    // Decrypted videos always get orientation 0, unlike
                                    // thumbnails, whose value is read from the image header.
                                    ii.setOrientNum(0);
                                    ii.setDataTimeString(dt);
                                    ii.setSharedTime(sharedTime);
                                    if(StringUtils.isNotEmpty(phoneHid)){
                                        ii.setPhoneHid(phoneHid);
                                    }
                                    ii.setIsVideo(1);
                                    Bitmap bitmap= VideoThumb.getFrameAtTime(localPath);
                                    String filename=getRemoteVideoThumbName(localPath,isMyPhoto);
                                    if(bitmap!=null){
                                        if(new File(filename).exists()){

                                        }else{
                                            VideoThumb.saveBitmap(filename,bitmap);
                                            Log.v("RDBG","make thumbnail for video:"+localPath+" thumbpath:"+filename);
                                        }
                                        ii.setThumbnailImagePath(filename);
                                        ii.setHasthumbnail(1);
                                    }else{
                                        Log.w("RDBG","make thumbnail for video failed, use the default one, "+localPath);
                                        try {
                                            VideoThumb.copyDefaultVideoThumb(filename);
                                            ii.setThumbnailImagePath(filename);
                                            ii.setHasthumbnail(1);
                                        }catch(IOException ioe){
                                            ioe.printStackTrace();
                                        }
                                    }
                                    // With no descriptor here, the DB key is derived from the
                                    // temporary file's name.
                                    String dbKey=FamilyCloudDBHelper.getKeyFromFileName(fullPath);
                                    dbHelper.updateHDDownloadStatus(dbKey,1,localPath,filename,true,phoneHid);
                                }
                                dbHelper.addItemIntoIncrementImageList(ii);
                                downloaded_num++;
                                notifyStatusBarDownloadNum(1);
                            }
                        }//end for
                        // One JS callback per scan pass, while the status bar got one message per
                        // file.
                        if(downloaded_num>0) {
                            ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
                        }
                        // Re-listing picks up files that arrived during the pass before the loop
                        // condition is checked.
                        files=dirFile.listFiles();
                    }while(downloaded_num>0);
                    decThread=null;
                }
            });
            decThread.start();
        }
    }

    /**
     * The file counts as the user's own when its name starts with the hardware id. Own files go to
     * the comp or video directory under their parsed pure name; others go to the group's thumb or
     * video directory under the full name. Missing directories are created.
     */
    public static String getDownloadEncryptPath(String filePath,boolean isVideo) {
        File file=new File(filePath);
        String fileName = file.getName();
        boolean isMyPhoto=false;
        if(fileName.startsWith(FamilyCloudDBHelper.getHwId())){
            isMyPhoto=true;
        }
        String localPath;
        if(isMyPhoto){
            String actiontecthumbdir =Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ "FamilySnap"+"/"+ "PelvarixFamilyCloud" +"/"+"actionteccomp";
            if(isVideo){
                actiontecthumbdir =Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ "FamilySnap"+"/"+ "PelvarixFamilyCloud" +"/"+"actiontecvideo";
            }
            String pureFileName= SeafileClient.parsePureFileName(fileName);
            localPath = actiontecthumbdir +"/"+pureFileName;
            File actthumbDir=new File(actiontecthumbdir);
            if(!actthumbDir.exists()){
                actthumbDir.mkdirs();
            }
        }else{
            String groupId= StatusManager.getInstance().getGroupId();
            String thumbdir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"admin@photoshare.example (photoshare.example)"+"/"+"familycloud" +"/"+groupId+"/thumb";
            if(isVideo){
                thumbdir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"admin@photoshare.example (photoshare.example)"+"/"+"familycloud" +"/"+groupId+"/video";
            }
            localPath = thumbdir +"/"+fileName;
            File thumbDir=new File(thumbdir);
            if(!thumbDir.exists()){
                thumbDir.mkdirs();
            }
        }

        //remove the encrypt mark _encrypt like seafile2_encrypt.png -> seafile2.png
        localPath=removeEncryptMarkFromPath(localPath);
        // Strips a "_video" right before the extension. E.g. a group file
        // "ab_clip_video_encrypt.mp4" becomes ".../video/ab_clip_video.mp4" after the mark is
        // removed, then ".../video/ab_clip.mp4".
        if(isVideo){
            int dotIndex=localPath.lastIndexOf(".");
            String postFix="_video";
            if(localPath.substring(0,dotIndex).endsWith(postFix)) {
                int postFixIndex = localPath.lastIndexOf("_video");
                String preStr = localPath.substring(0, postFixIndex);
                localPath = preStr + localPath.substring(preStr.length() + postFix.length());
            }
        }
        return localPath;
    }
    /**
     * Keeps the folder and extension and drops everything from the last "_encrypt", e.g.
     * "/d/abc_encrypt.jpg" gives "/d/abc.jpg". A name without "_encrypt" makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String removeEncryptMarkFromPath(String localPath){
        //remove _encrypt from localPath
        String fileName=localPath.substring(localPath.lastIndexOf("/")+1);
        String forePart=fileName.substring(0,fileName.lastIndexOf("_encrypt"));
        String extName=fileName.substring(fileName.lastIndexOf("."));
        String folder=localPath.substring(0,localPath.lastIndexOf("/"));
        String desFilePath=folder+"/"+forePart+extName;
        return desFilePath;
    }
    /**
     * Only the file name of localPath is kept, so two requests with the same name share one
     * temporary file.
     */
    public static String getDecryptTmpPath(String localPath){
        String decPath=Environment.getExternalStorageDirectory().getPath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"tmpEncryptedDownloadingDir";
        String fileName=new File(localPath).getName();
        decPath+="/"+fileName;
        return decPath;
    }
    /**
     * Own videos are cut at the first dot and others at the last, so "a.b.mp4" gives "a.jpg" or
     * "a.b.jpg" under the matching thumbnail directory. A name whose first dot (own videos) or
     * last dot (others) is at index 0, or that has no dot at all, leaves retStr null, and
     * concatenation turns it into "null".
     */
    public static String getRemoteVideoThumbName(String localPath,boolean isMyPhoto){
        String thumbdir="";
        String retStr=null;
        String filename=new File(localPath).getName();
        int idx=0;
        if(isMyPhoto){
            thumbdir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"actiontecvideothumb";
            idx=filename.indexOf('.');
            if(idx>0){
                retStr=filename.substring(0,idx)+".jpg";
            }
            retStr=thumbdir+"/"+retStr;
            File actthumbDir=new File(thumbdir);
            if(!actthumbDir.exists()){
                actthumbDir.mkdirs();
            }
        }else{
            String groupId= StatusManager.getInstance().getGroupId();
            thumbdir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"FamilySnap"+"/"+"PelvarixFamilyCloud"+"/"+"admin@photoshare.example (photoshare.example)"+"/"+"familycloud" +"/"+groupId+"/"+"video_thumb";
            idx=filename.lastIndexOf('.');
            if(idx>0){
                retStr=filename.substring(0,idx)+".jpg";
            }
            retStr=thumbdir+"/"+retStr;
            File actthumbDir=new File(thumbdir);
            if(!actthumbDir.exists()){
                actthumbDir.mkdirs();
            }
        }
        return retStr;
    }
    /**
     * E.g. "ab12_photo_encrypt.png" gives "ab12"; a name starting with '_' gives an empty string,
     * and a name without '_' gives null.
     */
    public static String parseHidFromRemoteFilename(String filePath){
        String hid=null;
        String name=new File(filePath).getName();//the phone hid is the part before the first '_'
        int idx=name.indexOf('_');
        if(idx>=0){
            hid=name.substring(0,idx);
        }
        return hid;
    }
}
//mainly used for download thumbnail from server
