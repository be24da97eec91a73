/*
 * Connects the app to a Seafile server and moves family-group photos and videos between the device
 * and one server library named by family_repo_name. login starts a background LoginTask that signs
 * in, finds that library and, on success, creates local folders, starts the backend, download and
 * upload worker threads and posts MSG_LOGIN_SUCCEEDED to FamilyActivity; any other result
 * schedules another attempt 60 seconds later. Each worker gets its own SeafConnection, and the
 * library found at login is shared state that listing and downloading dereference, so those calls
 * need a completed login. Uploads may first write an encrypted copy into a temporary folder and
 * delete it after a successful send. Listings of the group folder turn into DownloadDesc tasks
 * queued on the backend thread, with a database record written before each task is queued.
 */
package com.pelvarix.familycloud.seafileclient;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.pelvarix.familycloud.backendinterface.IBackendClient;
import com.pelvarix.familycloud.backendinterface.IBackendListener;
import com.pelvarix.familycloud.backendinterface.ILoginRequestInfo;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.VideoEncrypt;
import com.seafile.seadroid2.ConcurrentAsyncTask;
import com.seafile.seadroid2.SeafConnection;
import com.seafile.seadroid2.SeafException;
import com.seafile.seadroid2.account.Account;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.ProgressMonitor;
import com.seafile.seadroid2.data.SeafDirent;
import com.seafile.seadroid2.data.SeafRepo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeafileClient implements IBackendClient{
    /**
     * Result strings of the login task; onPostExecute treats any value other than
     * seafile_login_success as a failure to retry.
     */
    public static final String ssl_error = "security check failed";
    public static final String err_wrong_user_or_passwd = "Email or password error";
    public static final String err_login_failed = "Login failed";
    public static final String invalid_server_address = "Invalid server address";
    public static final String seafile_login_success = "Success";
    /**
     * Returned when sign-in worked but no library with family_repo_name was found, which also
     * leads to a retry.
     */
    public static final String no_family_cloud_repo = "No familycloud repo";
    /**
     * Library name matched in getRepos and also the last folder of the local family cloud
     * directory.
     */
    public static final String family_repo_name = "familycloud";
    
    /**
     * Static value reached only through the getter and setter below.
     */
    public static Long screenOffTime = 0l;
    private Account account = null;
    /**
     * Connection of the login task, replaced on each attempt in doLogin and then read by getRepos.
     */
    private SeafConnection sc = null;
    /**
     * Separate connections for the listing thread, the backend download thread and the upload
     * thread, each created just before its thread starts.
     */
    private SeafConnection download_sc = null;
    private SeafConnection backend_sc = null;
    private SeafConnection upload_sc = null;
    private SeafileClientDownloadThread downloadThread = null;
    private BackendDownloadThread backendThread = null;
    private SeafileClientUploadThread uploadThread = null;
    /**
     * Set by getRepos during login and read by listings and downloads; it stays null until a login
     * finds the library.
     */
    private SeafRepo familycloud_repo = null;
    private String familycloud_dir = null;
    /**
     * Rewritten from familycloud_dir and the current group id each time a download path for
     * another member's file is built.
     */
    private String familycloud_group_dir = null;
    private static final String DEBUG_TAG = "SeafileClient";
    public static final String D_TAG = "leeo debug SeafileClient:";
    /**
     * File whose upload is in progress; notifyUploadProcess measures progress against its length.
     */
    private File currentUploadingFile = null;
    
    public static Long getScreenOffTime() {
        return screenOffTime;
    }

    public static void setScreenOffTime(Long screenOffTime) {
        SeafileClient.screenOffTime = screenOffTime;
    }
    
    public File getCurrentUploadingFile() {
        return currentUploadingFile;
    }

    public void setCurrentUploadingFile(File currentUploadingFile) {
        this.currentUploadingFile = currentUploadingFile;
    }

    /**
     * Logs upload progress as a percentage of the current file length; nothing is sent to the UI.
     * With no current file, or one that no longer exists, it returns without logging.
     */
    public void notifyUploadProcess(long uploadedBytes) {
        File uploadingFile = this.getCurrentUploadingFile();
        if(uploadingFile == null) {
            return;
        }
        if(!uploadingFile.exists()) {
            return;
        }
        
        long totalBytes = uploadingFile.length();
        Double percent = Double.valueOf(0.0);
        // A zero-length file keeps percent at 0.0 instead of dividing by zero.
        if(totalBytes != 0) {
            try {
                percent = Double.valueOf((double)uploadedBytes / (double)totalBytes);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            
        }
        // Example: 512 bytes sent of a 2048-byte file gives 0.25, formatted as "25.00%".
        String percentStr = String.format("%.2f%%", percent * 100);
        Log.v(D_TAG, "uploading file:" + uploadingFile.getAbsolutePath() + " uploadedBytes:" + uploadedBytes + " totalBytes:" + totalBytes + " percentStr:" + percentStr);
    }
    public SeafileClientUploadThread getUploadThread() {
        return uploadThread;
    }

    public void setUploadThread(SeafileClientUploadThread uploadThread) {
        this.uploadThread = uploadThread;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Listeners are not stored; results reach the activity through its monitorHandle instead.
     */
    @Override
    public void addListener(IBackendListener lsn) {
                
    }

    @Override
    public void login(ILoginRequestInfo login_request_info) {
        account = new Account(login_request_info.ipAddr(), login_request_info.userName(), login_request_info.password());
        ConcurrentAsyncTask.execute(new LoginTask(account), new Void[] {});
    }

    /**
     * Runs sign-in and library lookup off the UI thread and returns a status string; onPostExecute
     * then either schedules a retry or starts the workers.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
    	SeafException err = null;
    	Account account;
	    public LoginTask(Account account) {
            this.account = account;
        }
	    
	    @Override
	    protected String doInBackground(Void... params) {
	    	// The task is always run with an empty array here; any arguments produce an error
	    	// string, which counts as a failed login.
	    	if (params.length != 0) return "Error number of parameter";
	    	FamilyCloudDBHelper.getDatabaseHelper();
	    	String ret = doLogin();
	        // The library list is fetched only after a successful sign-in, because getRepos uses
	        // the connection doLogin just created.
	        if (ret.equals(seafile_login_success)) {
	            if (!getRepos()) {
	            	Log.w("RDBG", "getRepos failed");
	                ret = no_family_cloud_repo;
	            }
	        }
	        return ret;
	    }
	
	    /**
	     * Fetches the repo list JSON and keeps the entry whose name equals family_repo_name; if
	     * several match, the last one wins. familycloud_repo is not cleared first, so a library
	     * found on an earlier attempt still counts here.
	     */
	    private boolean getRepos() {
	        String json = null;
	        try {
	            json = sc.getRepos();
	        } catch (SeafException e) {
	            Log.w("RDBG", "getRepos exception, " + e.toString());
	            e.printStackTrace();
	        }
	        boolean ret = false;
	        if (json != null) {
	            List<SeafRepo> repoList = parseRepos(json);
	            // parseRepos gives null for an empty array or bad JSON, in which case no repo is
	            // chosen.
	            if (repoList != null)
	            for (SeafRepo repo : repoList) {
	                if (repo.getName().equals(family_repo_name)) {
	                    familycloud_repo = repo;
	                }
	            }
	            if (familycloud_repo == null) {
	                Log.w("RDBG", "getRepos failed, no familycloud repo");
	                ret = false;
	            }
	            else {
	                ret = true;
	            }
	        }
	        else {
	            Log.w("RDBG", "getRepos failed, no json response");
	            ret = false;
	        }
	        return ret;
	    }
	    
	    /**
	     * Builds SeafRepo objects from the JSON array, skipping entries that fromJson rejects; an
	     * empty array or any exception yields null rather than an empty list.
	     */
	    private List<SeafRepo> parseRepos(String json) {
	        List<SeafRepo> addedRepos = null;
	        SeafRepo repo = null;
	        try {
	            JSONArray jsonArray = Utils.parseJsonArray(json);
	            if(jsonArray.length() == 0)
	                return null;
	            addedRepos = new ArrayList<SeafRepo>();
	            for (int i = 0; i < jsonArray.length(); i++) {
	                JSONObject obj = jsonArray.getJSONObject(i);
	                if ((repo = SeafRepo.fromJson(obj)) == null)
	                    continue;
	                addedRepos.add(repo);
	            }
	        } catch (JSONException e) {
	            Log.w(DEBUG_TAG, "repos: parse json error");
	            return null;
	        } catch (Exception e) {
	            return null;
	        }
	        return addedRepos;
	    }
	    /**
	     * An AsyncTask instance can run only once, so each retry builds a new LoginTask with the
	     * same account.
	     */
	    private void resend() {
		    ConcurrentAsyncTask.execute(new LoginTask(account), new Void[] {});
		}
	    @Override
	    protected void onPostExecute(String result) {
	    	// Every failure result schedules a new attempt 60000 ms later on the activity handler;
	    	// the retries have no counter or limit.
	    	if (!result.equals(seafile_login_success)) {
	    		Log.v("RDBG", "login failed, result: " + result + ", sleep 60s and retry");
				FamilyActivity.monitorHandle.postDelayed(new Runnable() {
					public void run() {
						resend();
					}
					
				}, 60000);
	    	} else if (result != null && result.equals(seafile_login_success)) {
	            // The start methods create a worker only when its field is null, so another
	            // successful login does not start duplicate threads.
	            makeFamilyCloudDir();
	            startDownloadThread();
	            startUploadThread();
	            Message msg = new Message();
	            msg.what = FamilyActivity.MSG_LOGIN_SUCCEEDED;
	            FamilyActivity.monitorHandle.sendMessage(msg);
	        }
	    }
	
	    /**
	     * Builds the local family cloud folder under external storage, ending in family_repo_name,
	     * creates it if missing, then makes the temporary upload and download folders.
	     */
	    private void makeFamilyCloudDir() {
			familycloud_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ "FamilySnap"
					+ "/" + "PelvarixFamilyCloud"
					+ "/" + "admin@photoshare.example (photoshare.example)"
					+ "/" + family_repo_name;
            File extDir = new File(familycloud_dir);
            if (!extDir.exists())
                extDir.mkdirs();
            makeTmpEncryptedUploadingDir();
            makeTmpEncryptedDownloadingDir();
        }

		/**
		 * Creates the hd and thumb subfolders that assembleUploadDirPath points encrypted upload
		 * copies to; a failed mkdirs is only logged.
		 */
		private void makeTmpEncryptedUploadingDir() {
			String dirPath =
	                Environment.getExternalStorageDirectory().getPath() + "/"
	                        + "FamilySnap" + "/"
	                        + "PelvarixFamilyCloud" + "/"
	                        + "tmpEncryptedUploadingDir";
	        String dirHDPath = dirPath + "/" + "hd";
	        String dirThumbPath = dirPath + "/" + "thumb";
	        
	        File tmpHDDir = new File(dirHDPath);
	        File tmpThumbDir = new File(dirThumbPath);
	        
	        // mkdirs runs only when the folder is absent, so an existing folder does not log a
	        // failure.
	        if (!tmpHDDir.exists() && !tmpHDDir.mkdirs()) {
	            Log.v(DEBUG_TAG, "loadServiceFromStatusManager create "
	                    + "tmpEncryptedUploadingDir" + "-HD" +" failed");
	        }
	        
	        if (!tmpThumbDir.exists() && !tmpThumbDir.mkdirs()) {
	            Log.v(DEBUG_TAG, "loadServiceFromStatusManager create "
	                    + "tmpEncryptedUploadingDir" + "-Thumb" +" failed");
	        }
		}

		/**
		 * Creates tmpEncryptedDownloadingDir under the same base folder; failure is only logged.
		 */
		private void makeTmpEncryptedDownloadingDir() {
			String dirPath =
	                Environment.getExternalStorageDirectory().getPath() + "/"
	                        + "FamilySnap" + "/"
	                        + "PelvarixFamilyCloud" + "/"
	                        + "tmpEncryptedDownloadingDir";
	        File tmpDir = new File(dirPath);
	        if (!tmpDir.exists()) {
	            if (!tmpDir.mkdirs()) {
	            	Log.e(DEBUG_TAG, "makeTmpEncryptedDownloadingDir failed");
	            }
	        }
		}

	    /**
	     * Opens a new connection for this attempt and turns the outcome into one of the status
	     * strings. The 400 and 404 texts below match err_wrong_user_or_passwd and
	     * invalid_server_address, and any other code passes the exception message through.
	     */
	    private String doLogin() {
	        sc = new SeafConnection(account);
	        Log.v("RDBG", "trying login with acount " + account.email + " to server " + account.server);
	        String ret = null;
	        try {
	            if (!sc.doLogin()) {
	                Log.w("RDBG", "seafile connection login failed with acount " + account.email
	                        + " to server " + account.server);
	                ret = err_login_failed;
	            } else {
	                Log.v("RDBG", "seafile connection login succeeded");
	                ret = seafile_login_success;
	            }
	        } catch (SeafException e) {
	            Log.v("RDBG", "seafile connection login exception, message " + e.toString());
	            err = e;
	            // The SSL case is detected by identity against the shared
	            // SeafException.sslException instance, not by its code.
	            if (e == SeafException.sslException) {
	                ret = ssl_error;
	            } else {
	                int err_code = e.getCode();
	                switch (err_code) {
	                    case 400:
	                        ret = "Email or password error";
	                        break;
	                    case 404:
	                        ret = "Invalid server address";
	                        break;
	                    default:
	                        ret = e.getMessage();
	                        break;
	                }
	            }
	        }
	        return ret;
	    }
	
	}
    
    @Override
    public void uploadFilesToServer(ArrayList<String> fileToUploadList) {
        
    }
    
    /**
     * Uploads one recorded photo or video: it picks the local file and remote folder, optionally
     * sends an encrypted copy, and returns true only when the server answers with a non-empty file
     * id.
     */
    @Override
    public boolean uploadFilesToServer(RecBean recBean) {
    	boolean result = false;
    	// Remote folder starts from the navigation context's path, which
    	// downloadCommonFileListFromServer sets to "/" plus the group id.
    	String upDir = FamilyActivity.app.getNavContext().getDirPath();
    	StatusManager sm = StatusManager.getInstance();
    	// Encryption is considered only when a group password is present.
    	boolean encryptionEnable = (sm.getGroupPassword() != null ? true : false);
    	String encryptedFileFullNamePath;
    	String encryptedFileNameWithHidAndTime = null;
    	String recFullFilePathName = null;
    	// path of the file actually sent: the encrypted copy when encryption succeeded
    	String uploadFilePathName;
    	// Passed unchanged to uploadFile; it is -1 except for storage-box video thumbnails, where
    	// it is 0.
    	int conversion = -1;
    	
    	FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();

    	File f = null;
    	try {
	    	// On a storage box, source files go to the video or hd subfolder and thumbnails to
	    	// video_thumb or thumb; otherwise upDir is left as is, videos send their file path and
	    	// images send their thumbnail path.
	    	if(recBean.getIsVideo()) {
	    		if(StatusManager.getInstance().isStorageBox()) {
	    			if(recBean.isSrcFile()) {
	    				upDir += "/" + "video";
	    		        recFullFilePathName = recBean.getFilePath();
	    		    }
	    		    else {
	    		        upDir += "/" + "video_thumb";
	    		        recFullFilePathName = recBean.getFileThumbPath();
	    		        conversion = 0;
	    		    }
	    			
    			} else {
    				recFullFilePathName = recBean.getFilePath();
    			}
    		} else {// only support hd and thumb
    			if(StatusManager.getInstance().isStorageBox()) {
    				if(recBean.isSrcFile()) { //hd
    					upDir += "/" + "hd";
    					recFullFilePathName = recBean.getFilePath();
    				} else { //thumb
    					upDir += "/" + "thumb";
    					recFullFilePathName = recBean.getFileThumbPath();
    				}
    			} else {
    				recFullFilePathName = recBean.getFileThumbPath();
    			}
    		}
	    	
	        Log.v(D_TAG, "uploading " + recFullFilePathName + " to " + upDir);
	        // Encrypting also needs the user type or the group password status to equal 1; without
	        // both conditions the plain file is sent.
	        if (encryptionEnable
	                && (sm.getUserType() == 1 || sm
	                        .getGroupPasswordStatus() == 1)) {
	            
	            // Example: "/x/abc.jpg" gives "abc.jpg", suffixIndex 3, and a copy path of
	            // tmpEncryptedUploadingDir plus "/hd/abc_encrypt.jpg" for a source file.
	            String encryptedFileName =recFullFilePathName.substring(recFullFilePathName.lastIndexOf('/')+1);
	            
	            int suffixIndex =encryptedFileName.lastIndexOf(".");
	            
	            String tmpFileDirPath = assembleUploadDirPath(recBean);
	            String encryptedFileNameWithHid = encryptedFileName.substring(0,suffixIndex);
	            encryptedFileFullNamePath = tmpFileDirPath + "/" + encryptedFileNameWithHid +
	            		"_encrypt" + encryptedFileName.substring(suffixIndex);
				// Images use ImageEncrypt and every other file type uses VideoEncrypt, both
				// writing to the same derived copy path.
				if (sm.isImage(recFullFilePathName)) {
	                ImageEncrypt imageEncrypt = new ImageEncrypt();
	                try {

	                    imageEncrypt
	                    		.encryptImageEx(recFullFilePathName,encryptedFileFullNamePath);
	                    // The encrypted flag and copy path go into the database only after
	                    // encryption returned without an exception.
	                    dbh.updateFileRec(recBean, "encryptedflag", true);  
	                    setEncryptedFilePathInDB(dbh,recBean,encryptedFileFullNamePath);
	                    uploadFilePathName = encryptedFileFullNamePath;
	                    recBean.setNeedEncrypt(true);
	                    // Remote name inserts "_encrypt" before the last dot of the record's file
	                    // name, for example "abc.jpg" becomes "abc_encrypt.jpg".
	                    recBean.setFileEncryptFileNameWithHidAndTime(StringUtils.substringBeforeLast(recBean.getFileName(), ".") +
	                    		"_encrypt" + "." +
	                    		StringUtils.substringAfterLast(recBean.getFileName(), "."));
	                    encryptedFileNameWithHidAndTime = recBean.getFileEncryptFileNameWithHidAndTime();
	                    } catch (Exception e) {
	                		Log.d(D_TAG,"encrypt pic failed!!!," + recFullFilePathName);
	                		uploadFilePathName = recFullFilePathName;
	                		recBean.setNeedEncrypt(false);
	                		e.printStackTrace();
	                }
	                // Records whichever path will actually be uploaded, encrypted copy or
	                // original.
	                recBean.setFileEncryptFilePath(uploadFilePathName);
				}else {
					VideoEncrypt videoEncrypt = new VideoEncrypt();
	                try {
	                	videoEncrypt
	                            .encryptVideoEx(recFullFilePathName,encryptedFileFullNamePath);
	                	dbh.updateFileRec(recBean, "encryptedflag", true);
	                	setEncryptedFilePathInDB(dbh,recBean,encryptedFileFullNamePath);
	                	uploadFilePathName = encryptedFileFullNamePath;
	                	recBean.setNeedEncrypt(true);
	                	recBean.setFileEncryptFileNameWithHidAndTime(StringUtils.substringBeforeLast(recBean.getFileName(), ".") + "_encrypt" + "." +
	                    		StringUtils.substringAfterLast(recBean.getFileName(), "."));
	                    encryptedFileNameWithHidAndTime = recBean.getFileEncryptFileNameWithHidAndTime();
	                
	                } catch (Exception e) {
	                    Log.d("D_TAG", "encrypt video failed!!!");
	                    uploadFilePathName = recFullFilePathName;
	                    recBean.setNeedEncrypt(false);
	                    e.printStackTrace();
	                }
	            }
	        }
	        else {
	        	// Without encryption the original file is sent under the record's own file name.
	        	uploadFilePathName = recFullFilePathName;
	        	encryptedFileNameWithHidAndTime = recBean.getFileName();
	        }

	        f = new File(uploadFilePathName);
	        // A missing file ends the call with false before the current upload file or the server
	        // is touched.
	        if (!f.exists()) {
	            Log.v(D_TAG, "File not exists, filepath=" + f.getAbsolutePath());
	            return false;
	        }
			
	        // Set before uploading so the monitor's progress callbacks measure against this file's
	        // length.
	        setCurrentUploadingFile(f);
			// The monitor never cancels the upload; it only forwards byte counts for logging.
			ProgressMonitor monitor = new ProgressMonitor() {
				@Override
				public boolean isCancelled() {
					return false;
				}
		
				@Override
				public void onProgressNotify(long uploaded) {
					notifyUploadProcess(uploaded);
				}
			};

	        // Uses the repo id from the navigation context and the upload thread's own connection.
	        String newFileID = upload_sc.uploadFile(FamilyActivity.app.getNavContext().getRepoID(), upDir,
	                uploadFilePathName,encryptedFileNameWithHidAndTime,conversion,monitor);
	        Log.v(D_TAG, "uploading:" + "newFileID=" +newFileID + ", upfile:"
	                + recFullFilePathName);
	        if (newFileID != null && newFileID.length() != 0) {
	            result = true;
	            // Only after a successful send is the temporary encrypted copy removed.
	            uploadPostAction(f);
	        } else {
	            result = false;
	        }
    	}
    	catch (SeafException e) {
    		result = false;
    		Log.v(D_TAG, "uploading: Exception " + e.getCode() + " " + e.getMessage() + " " + recFullFilePathName);
    	}
        Log.v(D_TAG, "uploading finish: upfile:"
                + recFullFilePathName);
        return result;
    }
    
    // removes the temporary encrypted copy once it has been uploaded
    private void uploadPostAction(File fUploaded) {
    	String fn = fUploaded.getName(); 
		int suffixIndex =fn.lastIndexOf(".");
		String fnWithoutExt = fn.substring(0,suffixIndex);
		
		boolean isEncryptedFile = fnWithoutExt.endsWith("_encrypt");

		if (isEncryptedFile) {
			fUploaded.delete();
		}
		
    }
    
    /**
     * Stores the encrypted path in the hd column for source files and in the thumb column
     * otherwise.
     */
    private void setEncryptedFilePathInDB(FamilyCloudDBHelper dbh,RecBean rec,String ePath) {
    	if(rec.isSrcFile()) {
			dbh.updateFileRec(rec, "encryptedhdimagepath", ePath);
		} else {
			dbh.updateFileRec(rec, "encryptedthumbimagepath", ePath);
		}
    	
    }
    
    /**
     * Returns the same folder makeTmpEncryptedUploadingDir creates, ending in hd or thumb with no
     * trailing slash; the caller adds "/" before the file name.
     */
    private String assembleUploadDirPath(RecBean recBean) {
    	String uploadDirPath = Environment.getExternalStorageDirectory().getPath()
                + "/" + "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/";
        uploadDirPath += "tmpEncryptedUploadingDir" + "/";
        if(recBean.isSrcFile())
        	uploadDirPath += "hd";
        else
        	uploadDirPath += "thumb";
        
        return uploadDirPath; 
    }
    
    @Override
    public void deleteFiles(ArrayList<String> fileToDeleteList) {
        
    }

    @Override
    public List<SeafDirent> downloadFileListFromServer() {
        String remotePath = null;
        // A null remote path lists the group folder itself rather than a subfolder.
        return downloadCommonFileListFromServer(remotePath);
    }
    /**
     * Blocks, polling every 2 seconds, until a group id is known, so it must run off the UI
     * thread; an interrupt is logged and the wait continues. It then points the root navigation
     * context at the family library and "/" plus the group id, publishes it to the app, and lists
     * that folder or a subfolder of it. It dereferences familycloud_repo, so it requires a
     * finished login.
     */
    private List<SeafDirent> downloadCommonFileListFromServer(String remotePath) {
        List<SeafDirent> fileToDownloadList = null;
        StatusManager sm = StatusManager.getInstance();
        // wait until the group id is known
        while (StringUtils.isEmpty(sm.getGroupId())) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String gid = sm.getGroupId();
        String path = "/" + gid;
        NavContext n = null;
        n = sm.getRootNavContext();
        // The stored root context is reused and updated in place; a new one is stored only when
        // none exists yet.
        if (n == null)
            n = new NavContext();
        n.setRepoID(familycloud_repo.getID());
        n.setRepoName(familycloud_repo.getName());
        n.setDir(path, familycloud_repo.getRootDirID());
        if (sm.getRootNavContext() == null)
            sm.setRootNavContext(n);
        FamilyActivity.app.setNavContext(n);

        Pair<String, String> ret = null;

        try {
            // Example: group id "g1" with remotePath "video_thumb" lists "/g1/video_thumb"; with
            // null it lists "/g1".
            ret = download_sc.getDirents(n.getRepoID(), remotePath == null ? n.getDirPath() : n.getDirPath() + "/" + remotePath, null);
        } catch (SeafException e) {
            e.printStackTrace();
            Log.w("RDBG", "seafile client getDirents failed, " + e.toString());
            ret = null;
        }

        // A failed request leaves the result null, which callers treat as nothing to download.
        if (ret != null) {
            String dirents_json = ret.second;
            fileToDownloadList = parseDirents(dirents_json);
        }
        return fileToDownloadList;
    }
    /**
     * Turns the listing JSON into SeafDirent objects, skipping entries fromJson rejects; bad JSON
     * gives null.
     */
    private List<SeafDirent> parseDirents(String json) {
        List<SeafDirent> dirents = null;
        SeafDirent dirent = null;

        try {
            JSONArray jsonDirents = Utils.parseJsonArray(json);
            if (jsonDirents == null)
                return null;

            dirents = new ArrayList<SeafDirent>();
            for (int i = 0; i < jsonDirents.length(); i++) {
                JSONObject obj = jsonDirents.getJSONObject(i);
                if ((dirent = SeafDirent.fromJson(obj)) == null)
                    continue;
                dirents.add(dirent);
            }
            } catch (JSONException e) {
                    dirents = null;
            }
                                
        return dirents;
    }

    @Override
    public void downloadFilesFromServer() {
        
    }
    
    /**
     * Queues thumbnail and video downloads for listed files from other group members. Each regular
     * file is skipped when its name is not a plain name, looks like a "(n)" duplicate, starts with
     * this device's hardware id, or is already recorded as downloaded. It returns true once at
     * least one task has been queued.
     */
    @Override
    public boolean downloadFilesFromServer(List<SeafDirent> fileToDownloadList) {
        boolean submitSucceeded = false;

        if (fileToDownloadList == null)
            return submitSucceeded;
        NavContext nav = FamilyActivity.app.getNavContext();
        if (nav == null) {
            Log.e("RDBG", "downloadFilesFromServer no navcontext");
            return submitSucceeded;
        }
        FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        for (SeafDirent dirent : fileToDownloadList) {
            Log.v("SeafileClient", "seafile client filelist: " + dirent.name);
            if (!dirent.isDir()) {
                // Names with path parts are rejected because they are later joined directly into
                // local file paths.
                if (!isPlainFileName(dirent.name))
                    continue;
                if (isDuplicatedImage(dirent.name))
                    continue;
                boolean isMyPhoto = true;
                // Files whose names begin with this device's hardware id count as this device's
                // own and are skipped.
                if (!dirent.name.startsWith(FamilyCloudDBHelper.getHwId())) {
                    isMyPhoto = false;
                }
                if (isMyPhoto) {
                    continue;
                }
                boolean isVideo = StatusManager.isVideo(dirent.name);
                if(dbh.isFileDownloaded(dirent, isVideo)) {
                    Log.v("RDBG", "file already downloaded, ignore " + dirent.name);
                    continue;                    
                }
                
            	// The download record is written before the task is queued, so the entry is not
            	// picked up again by a later listing.
            	dbh.insertOrUpdateFileDownloadRec(dirent, isVideo);					
            	
            	//check if the file is encrypted
            	String remoteFilePathName = "/" + StatusManager.getInstance().getGroupId() + "/" + dirent.name;
                boolean isEncryptedFile = BackendDownloadThread.isEncryptedFile(remoteFilePathName);
                
                String fullePathName = null;
                
                if(isMyPhoto) {
                    String actiontecthumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + "FamilySnap" + "/"
                            + "PelvarixFamilyCloud" + "/" + "actionteccomp";
                    if (isVideo) {
                        actiontecthumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                + "FamilySnap" + "/"
        			            + "PelvarixFamilyCloud" + "/" + "actiontecvideo";
                    }
                    
                    String remoteFileNameForLocalFile = parsePureFileName(dirent.name);
                    
                    if(isEncryptedFile)
                    	fullePathName = actiontecthumbdir + "/" + dirent.name;
                    else {
	                    fullePathName = actiontecthumbdir + "/" + remoteFileNameForLocalFile;
	                    int suffixIndex = fullePathName.lastIndexOf(".");
	                    String postFix = "_video";
	                    // drop the "_video" marker before the extension
	                    if(fullePathName.substring(0, suffixIndex).endsWith(postFix)) {
	                    	int postFixIndex = fullePathName.lastIndexOf("_video");
	                    	String strBeforePostFix = fullePathName.substring(0,postFixIndex);
	                    	fullePathName = strBeforePostFix + fullePathName.substring(strBeforePostFix.length() + postFix.length());
	                    }
                    }
                    File actthumbDir = new File(actiontecthumbdir);
                    if (!actthumbDir.exists())
                        actthumbDir.mkdirs();
                } else {
                    // Other members' files go under the group folder, in thumb or, for videos,
                    // video; the folder is created if missing.
                    familycloud_group_dir = getFamilyCloudDir() + "/" + StatusManager.getInstance().getGroupId();
                    String localDir = familycloud_group_dir + "/" + "thumb";
                    if (isVideo) {
                        localDir = familycloud_group_dir + "/" + "video";
                    }
                    File subdir = new File(localDir);
                    if (subdir.exists() == false) {
                        subdir.mkdirs();
                    }
                    
                    fullePathName = localDir + "/" + dirent.name;

                    // Drops a "_video" marker before the extension: "…/video/abc_video.mp4" has
                    // prefix "…/video/abc_video", so strBeforePostFix is "…/video/abc" and the
                    // ".mp4" after the marker is appended, giving "…/video/abc.mp4".
                    if (isVideo) {
                    	int suffixIndex = fullePathName.lastIndexOf(".");
	                    String postFix = "_video";
	                    if(fullePathName.substring(0, suffixIndex).endsWith(postFix)) {
	                    int postFixIndex = fullePathName.lastIndexOf("_video");
                    	String strBeforePostFix = fullePathName.substring(0,postFixIndex);
                    	fullePathName = strBeforePostFix + fullePathName.substring(strBeforePostFix.length() + postFix.length());
                	}
                    }
                }                    
                // Videos in this listing are fetched as full video files; everything else is
                // fetched as a thumbnail.
                int downloadtype = (isVideo?DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD
                                           :DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL);
                DownloadDesc dd = new DownloadDesc(remoteFilePathName, fullePathName, downloadtype);               
                // The database key comes from the remote file name, so the backend thread can
                // update the same record.
                dd.setDbKey(FamilyCloudDBHelper.getKeyFromFileName(dirent.name));
                dd.setIsMyown(isMyPhoto);
                dd.setIsVideo(isVideo);
                // If the backend thread has been stopped, the call returns at once; earlier
                // entries stay queued and this entry's record is already written.
                if (backendThread == null)
                	return submitSucceeded;
                backendThread.downloadFile(dd);                
                submitSucceeded = true;
                    Log.v("RDBG", "submit download task to backend thread, remote: " + remoteFilePathName + ", local: "
                            + fullePathName);
            }
        }
        return submitSucceeded;
    }

    // strips the first two "_"-separated prefixes from a remote file name
    public static String parsePureFileName(String remoteFileNam) {
    	String result;
    	int firstUnderLineIndex = remoteFileNam.indexOf('_');
    	if (firstUnderLineIndex < 0) {
    		result = remoteFileNam;
    	} else {
    		result = remoteFileNam.substring(firstUnderLineIndex + 1);
    		int secondUnderLineIndex = result.indexOf('_');
    		if (secondUnderLineIndex >= 0) {
    			result = result.substring(secondUnderLineIndex + 1);
    		}
    	}
    	return result;
	}
    
	/**
	 * Returns the text between the first and second underscore of the path's base name, for
	 * example "/x/a_123_pic.jpg" gives "123"; with fewer than two underscores the result is null.
	 */
	public static String getSharedtimeOfImage(String remoteFileNam, String localFileName) {
        String datetime = null;
        if (!StringUtils.isEmpty(datetime)) {
            return datetime;
        }
        File f = new File(remoteFileNam);
        String fname = f.getName();
        int index1;
        int index2;
        index1 = fname.indexOf('_');
        if (index1 < 0)
            return null;
        index1++;
        index2 = fname.indexOf('_', index1);
        if (index2 < 0)
            return null;
        fname = fname.substring(index1, index2);
        return fname;
    }

    /**
     * Decrypts one image file into another and reports true only when decryptImageEx returned
     * without an exception.
     */
    private boolean decryptImage(String localImagePathName, String imagePathName) {
        ImageEncrypt d = new ImageEncrypt();
        boolean decryptResult = false;
        
        try {
            d.decryptImageEx(localImagePathName, imagePathName);
            decryptResult = true;
            
        } catch (Exception e) {
            Log.d("SeafileClient", "decrypt failed!!!");
            e.printStackTrace();
        }
        return decryptResult;
    }

    /**
     * Downloads one file from the family library through the backend connection. Any existing
     * local file is deleted first, so a failed download leaves no old copy behind; the result is
     * true when getFile raised no SeafException.
     */
    public boolean downloadSingleFile(String remoteFile, String localPathName) {
        boolean ret = false;
        File f = new File(localPathName);
        if (f.exists())
            f.delete();

        try {
            backend_sc.getFile(familycloud_repo.getID(), remoteFile, localPathName, null, null);
            ret = true;
        } catch (SeafException e) {
            e.printStackTrace();
            Log.w("RDBG", "download file " + remoteFile + " to " + localPathName 
                    + " failed, exception: " + e.toString());
            ret = false;
        }
        return ret;
    }
    
    // true for names like "name (2).jpg"
    private static boolean isDuplicatedImage(String filename) {
        boolean duplicated = false;
        int index1 = filename.lastIndexOf(" (");
        if (index1 >= 0) {
            int index2 = filename.indexOf(").", index1);
            if (index2 >= 0) {
                index1 += 2;
                String s = filename.substring(index1, index2);
                try {
                    Integer.valueOf(s).intValue();
                    duplicated = true;
                } catch (Exception e) {
                    duplicated = false;
                }
            }
        }
        return duplicated;
    }

    // true when the name is a single file name without directory parts
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Each connection is created before its thread starts so the thread finds it set; threads that
     * already exist are left running.
     */
    private void startDownloadThread() {
        Log.v("RDBG", "login succeeded, startDownloadThread");
        if (backendThread == null) {
            backend_sc = new SeafConnection(account);
            backendThread = new BackendDownloadThread(this);                        
            backendThread.start();
        }
        if (downloadThread == null) {
            download_sc = new SeafConnection(account);
            downloadThread = new SeafileClientDownloadThread(this);                        
            downloadThread.start();
        }
        
    }
    private void startUploadThread() {
        if (uploadThread == null) {
            upload_sc = new SeafConnection(account);
            uploadThread = new SeafileClientUploadThread(this);                        
            uploadThread.start();
        }
    }
    
    /**
     * Interrupts and drops both download threads; the next startDownloadThread call creates new
     * threads and connections.
     */
    public void stopDownloadThread() {
        if (backendThread != null) {
        	Log.v(D_TAG, "interrupt backendThread");
            backendThread.interrupt();
            backendThread = null;
        }
        if (downloadThread != null) {
        	Log.v(D_TAG, "interrupt downloadThread");
            downloadThread.interrupt();
            downloadThread = null;
        }
    }
    
    /**
     * Interrupts and drops the upload thread so startUploadThread can create a new one.
     */
    public void stopUploadThread() {       
        if (uploadThread != null) {
            Log.v(D_TAG, "interrupt uploadThread");
            uploadThread.interrupt();
            uploadThread = null;
        }
    }

    /**
     * Keeps the reference, unlike stopUploadThread; the upload thread must have been started.
     */
    public void interruptUploadThread() {
        uploadThread.interrupt();
    }

    public SeafRepo getFamilycloud_repo() {
        return familycloud_repo;
    }

    public String getFamilyCloudDir() {
        return familycloud_dir;
    }
    public String getFamilyCloudGroupDir() {
        return familycloud_group_dir;
    }
    /**
     * Queues full-size downloads for the given file names using their database records. A record
     * with no local path gets one in actiontechd, or actiontecvideohd for videos, and that new
     * path is passed to the database. Names with no record are logged and skipped, and nothing
     * happens while the backend thread is absent.
     */
    public void downloadHDImages(List<String> imagePathList) {
        FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        if (backendThread == null){
            return;
        }
        for (String hdFileNamePath:imagePathList) {
            // The key combines the hardware id with the file name, matching how the record was
            // stored.
            String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(hdFileNamePath);
            ImageInfo ii = dbh.getHDLocalPath(key);
            if (ii != null) {
                String localPath  = ii.getPath();
                String remoteFilePathName = ii.getRemoteImage();
                boolean needUpdateLocalHDPath = false;
                if (StringUtils.isEmpty(localPath)) {
                    String localHDDir;
                    if (ii.getIsVideo() != 0) {
                        localHDDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                + "FamilySnap" + "/"
            				    + "PelvarixFamilyCloud" + "/" + "actiontecvideohd";
                    } else {
                        localHDDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                     + "FamilySnap" + "/"
                                     + "PelvarixFamilyCloud" + "/" + "actiontechd";
                    }                                                                
                    localPath = localHDDir + "/" + hdFileNamePath;
                    File acthdDir = new File(localHDDir);
                    if (!acthdDir.exists())
                        acthdDir.mkdirs();
                    needUpdateLocalHDPath = true;
                }
                String localPathForUpdateDB = null;
                // Stays null when the record already had a local path, so only newly built paths
                // are handed to the database update.
                if (needUpdateLocalHDPath)
                	localPathForUpdateDB = localPath;
                if (StringUtils.isEmpty(localPath)
                        || StringUtils.isEmpty(remoteFilePathName))
                    continue;
                // The download status is set to 0 before the task is queued.
                dbh.updateHDDownloadStatus(key, 0, localPathForUpdateDB, null, false, null);
                // The stored remote path is turned into the group's hd or video folder path before
                // queuing.
                remoteFilePathName = getHDImagePath(remoteFilePathName, ii.getIsVideo());

                DownloadDesc dd = new DownloadDesc(remoteFilePathName, localPath, ii.getIsVideo() != 0 ? DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD : DownloadDesc.DOWNLOAD_TYPE_HD);
                dd.setDt(ii.getDataTimeString());
                dd.setThumbPath(ii.getThumbnailImagePath());
                dd.setOri(ii.getOrientNum());
                dd.setImgType(ii.getImageSourceType());
                dd.setDbKey(key);
                dd.setSharedTime(ii.getSharedTime());
                backendThread.downloadFile(dd);

                Log.v("RDBG", "submit hd download task to backend thread, remote: " + remoteFilePathName + ", local: "
                        + localPath);
            } else {
                Log.e("RDBG", "download hd image failed, can not get db item for key: " + key);
                continue;
            }
        }
        
    }

    /**
     * Keeps only the base name and moves it into the group's video or hd folder:
     * "/g1/thumb/abc.jpg" with isVideo 0 and group id "g1" becomes "/g1/hd/abc.jpg".
     */
    private String getHDImagePath(String hdFileNamePath, int isVideo) {
        String remoteDir = "";
        if (isVideo != 0) {
            remoteDir = "/" + StatusManager.getInstance().getGroupId() + "/" + "video";
        } else {
            remoteDir = "/" + StatusManager.getInstance().getGroupId() + "/" + "hd";
        }
        File f = new File(hdFileNamePath);
        return remoteDir + "/" + f.getName();
    }
    /**
     * Re-queues every download the database lists as interrupted, with the same metadata
     * downloadHDImages sets except the shared time. backendThread is not checked, so this must run
     * after startDownloadThread.
     */
    public void restartInterruptedHDDownloadTask() {
    	FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        List<ImageInfo> ret = dbh.getInterrupttedHDDownloadItems();
        for (ImageInfo img: ret) {
            String remoteFilePathName = getHDImagePath(img.getRemoteImage(), img.getIsVideo());
            int dtype;
            if (img.getIsVideo() != 0)
                dtype = DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD;
            else
                dtype = DownloadDesc.DOWNLOAD_TYPE_HD;
            DownloadDesc dd = new DownloadDesc(remoteFilePathName, img.getPath(), dtype);
            dd.setDt(img.getDataTimeString());
            dd.setThumbPath(img.getThumbnailImagePath());
            dd.setOri(img.getOrientNum());
            dd.setImgType(img.getImageSourceType());
            dd.setDbKey(img.getDbKey());
            backendThread.downloadFile(dd);
            Log.v("RDBG", "restartInterruptedHDDownloadTask remotePath: " + remoteFilePathName + ", localPath: "
                    + img.getPath());
        }        
    }

    /**
     * Lists the video_thumb subfolder of the group folder.
     */
    public List<SeafDirent> downloadVideoFileListFromServer() {
        return downloadCommonFileListFromServer("video_thumb");
    }

    /**
     * Queues video thumbnail downloads. Unlike downloadFilesFromServer, this device's own files
     * are not skipped: they go to actiontecvideothumb with the first two underscore parts removed,
     * while other members' files keep their full name under the group's video_thumb folder.
     */
    public void downloadVideoFilesFromServer(List<SeafDirent> fileToDownloadList) {
    	
        if (fileToDownloadList == null)
            return;
        NavContext nav = FamilyActivity.app.getNavContext();
        if (nav == null) {
            Log.e("RDBG", "downloadVideoFilesFromServer no navcontext");
            return;
        }
        FamilyCloudDBHelper dbh = FamilyCloudDBHelper.getDatabaseHelper();
        for (SeafDirent dirent : fileToDownloadList) {
            if (!dirent.isDir()) {
                if (!isPlainFileName(dirent.name))
                    continue;
                if (isDuplicatedImage(dirent.name))
                    continue;
                // The record is inserted before the task is queued; entries already downloaded are
                // skipped.
                if(!dbh.isFileDownloaded(dirent, true)) {
                    dbh.insertOrUpdateFileDownloadRec(dirent, true);
                }
                else {
                    Log.v("RDBG", "file already downloaded, ignore " + dirent.name);
                    continue;
                }
                
                boolean isMyPhoto = true;
                if (!dirent.name.startsWith(FamilyCloudDBHelper.getHwId())) {
                    isMyPhoto = false;
                }
                // Built from the navigation context path, which the preceding listing set to the
                // group folder.
                String remotePathName = nav.getDirPath() + "/" + "video_thumb" + "/" + dirent.name;
                String localPathName = null;
                if (isMyPhoto) {
                    String actiontecvideothumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + "FamilySnap" + "/"
                            + "PelvarixFamilyCloud" + "/" + "actiontecvideothumb";
                    String remoteFileNameForLocalFile = parsePureFileName(dirent.name);
                    localPathName = actiontecvideothumbdir + "/" + remoteFileNameForLocalFile;
                    File actthumbDir = new File(actiontecvideothumbdir);
                    if (!actthumbDir.exists())
                        actthumbDir.mkdirs();
                } else {
                    familycloud_group_dir = getFamilyCloudDir() + "/" + StatusManager.getInstance().getGroupId();
                    String localDir = familycloud_group_dir + "/" + "video_thumb";
                    File subdir = new File(localDir);
                    if (subdir.exists() == false) {
                        subdir.mkdirs();
                    }
                    localPathName = subdir + "/" + dirent.name;
                }
                DownloadDesc dd = new DownloadDesc(remotePathName, localPathName, DownloadDesc.DOWNLOAD_TYPE_VIDEO_THUMBNAIL);
                // backendThread is not checked here, so the download threads must be running.
                backendThread.downloadFile(dd);
                Log.v("RDBG", "submit download task to backend thread, remote: " + remotePathName + ", local: "
                        + localPathName);
            }
        }
    }
}
