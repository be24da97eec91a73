/*
 * Bridges a Cordova web page to the native photo-sharing app: JavaScript calls execute with an
 * action name and a JSON argument array, and execute dispatches to one private handler per action.
 * Most handlers read or change shared state held in singletons such as StatusManager,
 * UploadProcessBean, LocalButlerSettingBean and the two database helpers, or call into the hosting
 * FamilyActivity, then answer through the stored callback context. initWebService runs at the
 * start of every call and captures the activity and application context on first use, so every
 * handler that touches mainActivity or context relies on that step having run. Long work such as
 * uploads, downloads, image unregistering and progress animation is handed to new threads, and the
 * reply is sent before that work ends. A progress notification is driven by a background thread
 * that posts messages to the handler field, which redraws the notification and stops the loop at
 * 100 percent.
 */
package com.pelvarix.plugin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloud.butler.download.CustomDownload;
import com.pelvarix.familycloud.listen.NotificationDeleteReceiver;
import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.familycloud.seafileclient.SeafileClient;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.GCMIntentService;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.pelvarix.familycloudseafile.data.FamilyCloudConfigBean;
import com.pelvarix.familycloudseafile.data.SeafCachedFile;
import com.pelvarix.familycloudseafile.utility.CompressPhoto;
import com.pelvarix.familycloudseafile.utility.DirectDownload;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.Thumbnail;
import com.pelvarix.familycloudseafile.utility.UnregisterImageManager;
import com.pelvarix.familycloudseafile.utility.UploadImageService;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;
import com.girl.beauty.R;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class PelvarixWebService extends CordovaPlugin {
	private static final String DEBUGFILTER = "PelvarixWebService:";
	private static final String D_TAG = "alex debug:PelvarixWebService";
	/**
	 * Action names the JavaScript side passes to execute; each one is matched with an exact,
	 * case-sensitive equals, so a caller must use these spellings verbatim.
	 */
	private static final String GETIMAGESLIST = "getImagesList";
	private static final String GETINCREMENTIMAGESLIST = "getIncrementImageList";
	private static final String SETSTATUSBARHIDDEN = "setStatusBarHidden";
	private static final String GETPHOTODESC = "getPhotoDesc";
	private static final String SETPHOTODESC = "setPhotoDesc";
	private static final String DOWNLOADPROCESS = "downloadProcess";
	private static final String UPLOADPROCESS = "uploadProcess";
	private static final String UPLOADIMAGELIST = "uploadimagelist";
	private static final String SHAREGROUPTOSOCIAL  = "shareGroupToSocial";
	private static final String GETSEAFILEIMAGESLIST = "getSeafileImagesList";
	private static final String GETSERIALNUM = "getserialnum";
	private static final String SETSERIALNUM = "setserialnum";
	private static final String GETCONTACT = "getcontact";
	private static final String SAVEINFOTODAB = "saveinfotoDB";
	private static final String GETINFOFROMDB = "getinfofromDB";
	private static final String CREATETHUMBNAIL = "createthumbnail";
	private static final String TESTCALLBACK = "testcallback";
	private static final String COMPRESSPHOTO = "compressphoto";
	private static final String GETGATEWAYIP = "getGateWayIP";
	private static final String WANIPCHANGED = "wanipChanged";
	private static final String DOWNLOADTHEFILES = "directDownload";
	private static final String GETUPLOADSTATUS = "getUploadStatus";
	private static final String COMPLETEQUIT = "completeQuit";
	private static final String FINISH = "finish";
	private static final String REMOVENOTIFICATION = "removeNotification";
	private static final String GETCLICKEDNOTIFICATION = "getClickedNotification";
	private static final String OPENNOTIFICATION = "openNotification";
	private static final String RUNAUTODOWNLOAD = "runAutoDownload";
	private static final String SENDNATIVENOTIFICATION = "sendNativeNotification";
	private static final String ACTCONTROLNOTIFICATION = "actControlNotification";
	private static final String CONTROLLOCALBUTLER = "controlLocalButler";
	private static final String RELOADINDEX = "reloadIndex";
	private static final String LOCALBUTLERMODESET = "localButlerModeSet";
	private static final String SENDNSRIGHTNOW = "sendNSRightNow";
	private static final String GETLOCALBUTLERMODESETTING  = "getLocalButlerModeSetting";
	private static final String DELETEIMAGES = "deleteImages";
	private static final String DELETELOCALIMAGES = "deleteLocalImages";
	private static final String DELETEALLGROUPFOLDER = "deleteAllGroupFolder";
	private static final int PICK_CONTACT = 1;
	private static final String REVIEWIMAGELIST = "reviewImageList";
	private static final String REVIEWNEWLOCALPHOTO = "reviewNewLocalPhoto";
	private static final String GETMOBILEPHONEIMAGESLIST = "getMobileImagesList";
	private static final String GETDEMOIMAGELIST = "getDemoImagesList";
	private static final String SHOWPROGRESSNOTI  = "showProgressNoti";
	private static final String RECEIVEUSERINFO = "receiveUserInfo";
	private static final String FALSEEXIT = "falseExit";
	private static final String GETNRID = "getNRID";
	
	private static final String SETGROUPPASSWD = "setGroupPassword";
	private static final String RESETGROUPPASSWORD = "resetGroupPassword";
    private static final String GETGROUPPASSWD = "getGroupPassword";
    private static final String ENCRYPT = "encrypt";
    private static final String DECRYPT = "decrypt";
    private static final String DECRYPTBATCHIMAGES = "decryptBatchImages";
	private static final String GETPASSWORDSTATUS = "getGroupPasswordStatus";
	private static final String SENDNATIVEWELCOMNOTIFICATION = "sendNativeWelcomeNotification";
	private static final String GETAPPVERSION = "getAppVersion";
	private static final String GETANDROIDVERSION = "getAndroidVersion";
	private static final String STOPSEAFILE  = "stopSeafile";
	private static final String GETSPEPRODUCT = "getSpeproduct";
	private static final String GETPHOTOCOUNT = "getPhotoCount";
	private static final String GOTOHTMLPAGE = "gotoHTMLPage";
	private static final String DELDEMOPHOTOS = "delDemoPhotos";
	private static final String DELETEPHOTOS = "deletePhotos";
	private static final String GETAPINFO = "getAPInfo";
	private static final String GETSCREENORIENTATION = "getScreenOrientation";
	/**
	 * Callback of the most recent execute call; every handler replies through this field rather
	 * than a parameter, so it always belongs to the latest action received.
	 */
	private CallbackContext cbContext;
	/**
	 * Application context, not the activity, captured once by initWebService; used for system
	 * services, preferences, private files and resources.
	 */
	private Context context;
	/**
	 * Hosting activity, set on the first execute call and reused afterwards; null until then.
	 */
	FamilyActivity mainActivity = null;
	/**
	 * Current percentage of the progress notification, advanced by 10 per tick in ProgressThread
	 * and reset to 0 by the handler once it reaches 100.
	 */
	private int _progress = 0; 
	/**
	 * Progress notification built by showProgressNoti and redrawn by the handler on each tick.
	 */
	private Notification notification = null; 
	private NotificationManager manager = null; 
	/**
	 * Loop condition for ProgressThread: showProgressNoti sets it true before starting the thread
	 * and the handler sets it false at 100 percent, which ends the loop.
	 */
	private boolean isStop = true;
	/**
	 * Receives the progress ticks from ProgressThread on the thread whose Looper created this
	 * plugin, so the notification is updated from that thread instead of the worker; it reuses
	 * notification id 1 each time so the same entry is replaced instead of stacking.
	 */
	public Handler handler = new Handler() 
	{ 
        public void handleMessage(Message msg) 
        { 
        // msg.arg1 is the percentage; the bar maximum is fixed at 100, so a tick of 30 draws the
        // bar three tenths full.
        notification.contentView.setProgressBar(R.id.progressBar1, 100, msg.arg1, false); 
        notification.contentView.setTextViewText(R.id.textView1, "进度" + msg.arg1 + "%"); 
        manager.notify(1, notification); 
       // At 100 the counter is reset so the next showProgressNoti starts from zero, the
       // notification is removed and the worker loop is told to stop.
       if(msg.arg1 == 100) { 
        _progress=0;
        manager.cancel(1); 
        isStop = false;
       }
        } 
	}; 
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stored before dispatch because no handler receives the callback as a parameter.
		cbContext = callbackContext;
		
		// Must run first: handlers dereference mainActivity and context without checking them.
		initWebService();
		  
		boolean returnresult = false;
		Log.v("sam debug: action=", action);
		Log.v(D_TAG, "action=" + action);
		
		// Each branch sets returnresult to true once a handler is called; an action matching no
		// branch leaves it false, which Cordova reports to the caller as an invalid action.
		if (GETINCREMENTIMAGESLIST.equals(action)) {
			getIncrementImageList();
			returnresult = true;
		}else if (GETIMAGESLIST.equals(action)) {
			getImagesList();
			returnresult = true;
		}else if (SHAREGROUPTOSOCIAL.equals(action)) {
		    shareGroupToSocial(args);
		    returnresult = true;
		}else if (UPLOADIMAGELIST.equals(action)) {
			uploadimages(args);
			returnresult = true;
		}else if (UPLOADPROCESS.equals(action)) {
			uploadProcess(args);
			returnresult = true;
		}else if (DOWNLOADPROCESS.equals(action)) {
			downloadProcess(args);
			returnresult = true;
		}else if (SETSTATUSBARHIDDEN.equals(action)) {
			setStatusBarHidden(args);
			returnresult = true;
		}else if (GETPHOTODESC.equals(action)) {
			getPhotoDesc(args);
			returnresult = true;
		}else if (SETPHOTODESC.equals(action)) {
			setPhotoDesc(args);
			returnresult = true;
		}else if (DELETEIMAGES.equals(action)) {
			deleteimages(args);
			returnresult = true;
		}else if (DELETELOCALIMAGES.equals(action)) {
			deleteLocalImages(args);
			returnresult = true;
		}else if (DELETEALLGROUPFOLDER.equals(action)) {
			deleteAllGroupFolder(args);
			returnresult = true;
		}else if (GETSEAFILEIMAGESLIST.equals(action)) {
			getSeafileImagesList();
			returnresult = true;
		}else if (REVIEWIMAGELIST.equals(action)) {
			reviewImageList(args);
			returnresult = true;
		}else if (REVIEWNEWLOCALPHOTO.equals(action)) {
			reviewNewLocalPhoto(args);
			returnresult = true;
		}else if (GETMOBILEPHONEIMAGESLIST.equals(action)) {
			getMobileImagesList();
			returnresult = true;
		}else if (WANIPCHANGED.equals(action)) {
			wanipChanged(args);
			returnresult = true;
		}else if (GETSERIALNUM.equals(action)) {
			getSerialnum();
			returnresult = true;
		} else if (SETSERIALNUM.equals(action)) {
			setSerialnum(args);
			returnresult = true;
		} else if (GETCONTACT.equals(action)) {
			getcontact();
			returnresult = true;
		} else if (SAVEINFOTODAB.equals(action)) {
			saveinfotoDB(args);
			returnresult = true;
		} else if (GETINFOFROMDB.equals(action)) {
			getinfofromDB(args);
			returnresult = true;
		} else if (CREATETHUMBNAIL.equals(action)) {
			createthumbnail(args);
			returnresult = true;
		} else if (TESTCALLBACK.equals(action)) {
			testcallback();
			returnresult = true;
		} else if (COMPRESSPHOTO.equals(action)) {
			compressPhoto(args);
			returnresult = true;
		} else if (GETGATEWAYIP.equals(action)) {
			getGateWayIP();
			returnresult = true;
		}else if (GETUPLOADSTATUS.equals(action)) {
			getUploadStatus();
			returnresult = true;
		}else if (DOWNLOADTHEFILES.equals(action)) {
			directDownload(args);
			returnresult = true;
		}else if (GETDEMOIMAGELIST.equals(action)) {
			getDemoImagesList();
			returnresult = true;
		}else if (COMPLETEQUIT.equals(action)) {
			completeQuit();
			returnresult = true;
		}else if (OPENNOTIFICATION.equals(action)) {
			openNotification();
			returnresult = true;
		}else if (FINISH.equals(action)) {
			finish();
			returnresult = true;
		}else if (REMOVENOTIFICATION.equals(action)) {
			removeNotification(args);
			returnresult = true;
		}else if (GETCLICKEDNOTIFICATION.equals(action)) {
			getClickedNotification();
			returnresult = true;
		}else if (SENDNATIVENOTIFICATION.equals(action)) {
			sendNativeNotification(args);
			returnresult = true;
		}else if (ACTCONTROLNOTIFICATION.equals(action)) {
			actControlNotification(args);
			returnresult = true;
		}else if (CONTROLLOCALBUTLER.equals(action)) {
			controlLocalButler(args);
			returnresult = true;
		}else if (RELOADINDEX.equals(action)) {
			reloadIndex(args);
			returnresult = true;
		}else if (LOCALBUTLERMODESET.equals(action)) {
			localButlerModeSet(args);
			returnresult = true;
		}else if (GETLOCALBUTLERMODESETTING.equals(action)) {
			getLocalButlerModeSetting();
			returnresult = true;
		}else if (SENDNSRIGHTNOW.equals(action)) {
			sendNSRightNow(args);
			returnresult = true;
		}else if ("showProcess".equals(action)) {
			showProcessDia();
			returnresult = true;
		}else if (RECEIVEUSERINFO.equals(action)) {
			receiveUserInfo(args);
			returnresult = true;
		}else if (FALSEEXIT.equals(action)) {
			falseExit(args);
			returnresult = true;
		}else if (RUNAUTODOWNLOAD.equals(action)) {
			autoDownload(args);
			returnresult = true;
		}else if (GETNRID.equals(action)) {
			getNRID(args);
			returnresult = true;
		}else if (SETGROUPPASSWD.equals(action)) {
			setGroupPassword(args);
			returnresult = true;
		}else if (RESETGROUPPASSWORD.equals(action)) {
			resetGroupPassword(args);
			returnresult = true;
		}else if (GETGROUPPASSWD.equals(action)) {
			getGroupPassword(args);
			returnresult = true;
		}else if (ENCRYPT.equals(action)) {
			// These three handlers declare throws Exception, broader than execute's JSONException,
			// so any failure is caught and logged here and the action still counts as handled.
			try {
				encrypt(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnresult = true;
		}else if (DECRYPT.equals(action)) {
			try {
				decrypt(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnresult = true;
		}else if (DECRYPTBATCHIMAGES.equals(action)) {
			try {
				decryptBatchImages(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnresult = true;
		}else if (GETPASSWORDSTATUS.equals(action)) {
			getGroupPasswordStatus(args);
			returnresult = true;
		}else if (SENDNATIVEWELCOMNOTIFICATION .equals(action)) {
			sendNativeWelcomeNotification(args);
			returnresult = true;
		}else if (GETAPPVERSION .equals(action)) {
			getAppVersion(args);
			returnresult = true;
		}else if (GETANDROIDVERSION .equals(action)) {
			getAndroidVersion(args);
			returnresult = true;
		}else if (SHOWPROGRESSNOTI .equals(action)) {
			showProgressNoti(args);
			returnresult = true;
		}else if (GETPHOTOCOUNT .equals(action)) {
			getPhotoCount(args);
			returnresult = true;
		}else if (GETAPINFO .equals(action)) {
			getAPInfo();
			returnresult = true;
		}else if (DELETEPHOTOS.equals(action)) {
			delPhotos(args);
			returnresult = true;
		}else if (GETSPEPRODUCT.equals(action)) {
			getSpecailProduction(args);
			returnresult = true;
		}else if (DELDEMOPHOTOS.equals(action)) {
			deleteDemoPhotos(args);
			returnresult = true;
		}else if (STOPSEAFILE.equals(action)) {
			stopSeafile(args);
			returnresult = true;
		}else if (GETSCREENORIENTATION.equals(action)) {
			getScreenOrientation(args);
			returnresult = true;
		} else if (GOTOHTMLPAGE.equals(action)) {
			gotoHTMLPage(args);
			returnresult = true;
		} 
		return returnresult;
	}
	
	private void setPhotoDesc(JSONArray args) {
		try {
			// The first array element carries "file" (the photo path used as the record key) and
			// "desc"; a missing key throws and is answered with "errorJSON".
			JSONObject jobj = args.getJSONObject(0);
			String photoPath = jobj.getString("file"); 
			String desc = jobj.getString("desc"); 
			FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
            dbHelper.setPhotoDesc(photoPath, desc);
            Log.v("RDBG", "setPhotoDesc, file: " + photoPath + ", desc: " + desc);
			this.cbContext.success("OK");
		} catch (Exception e) {
			e.printStackTrace();
			this.cbContext.error("errorJSON");
		}
	}
	private void getPhotoDesc(JSONArray args) {
		try {
			// locality and capturingPoint are one-element arrays used as out parameters:
			// getPhotoDesc fills slot 0 of each alongside returning the description.
			JSONObject jobj = args.getJSONObject(0);
			String photoPath = jobj.getString("file"); 
			FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
			String[] locality = new String[1];
			String[] capturingPoint = new String[1];
            String desc = dbHelper.getPhotoDesc(photoPath, locality, capturingPoint);
            JSONObject jRet = new JSONObject();
            // org.json drops a key whose value is null, so a photo without a stored locality or
            // capturing point is returned without that key rather than with a null.
            jRet.put("file", photoPath);
            jRet.put("desc", desc);
            jRet.put("locality", locality[0]);
            jRet.put("capturingPoint", capturingPoint[0]);
            Log.v("RDBG", "getPhotoDesc, file: " + photoPath + ", desc: " + desc + ", locality: " + locality[0] + ", capturingPoint: " + capturingPoint[0]);
			this.cbContext.success(jRet);
		} catch (Exception e) {
			e.printStackTrace();
			this.cbContext.error("errorJSON");
		}
	}
	private void setStatusBarHidden (JSONArray args) {
		try {
			JSONObject jobj = args.getJSONObject(0);
			// Reads the boolean "isHidden" from the first argument object and forwards it to the
			// activity.
			boolean hidden = jobj.getBoolean("isHidden");
			mainActivity.setStatusBarHidden(hidden);
            Log.v("RDBG", "setStatusBarHidden " + hidden);
			this.cbContext.success("OK");
		} catch (Exception e) {
			e.printStackTrace();
			this.cbContext.error("errorJSON");
		}
		
	}
	private void downloadProcess(JSONArray inputs) throws JSONException {
        try {
            // Reports the two static counters below exactly as they stand when polled; nothing
            // here advances or resets them.
            JSONObject jObj = new JSONObject();
            jObj.put("totalNum", seaf_totalnum);
            jObj.put("downloadedNum", seaf_downloadedNum);
            Log.v("RDBG", "downloadProcess, totalNum: " + seaf_totalnum + ", downloadedNum:" + seaf_downloadedNum);
            cbContext.success(jObj);
        }catch (Exception e) {
            e.printStackTrace();
            cbContext.error("errorJSON");
        }
    }
  /**
   * Totals of the current download batch, readable by downloadProcess; they start at zero.
   */
  public static int seaf_totalnum = 0;
  public static int seaf_downloadedNum = 0;
  
  private void uploadProcess(JSONArray args) throws JSONException {
	  UploadProcessBean uploadBean = UploadProcessBean.getInstance();
	  // The CLEARTYPE call hands back the names of files finished since the last poll, and the
	  // returned list is cleared after it is reported, so each name is sent to the page at most
	  // once.
	  ArrayList<String> uploadFileList = uploadBean.opFileList(null, UploadProcessBean.CLEARTYPE);
	  try {
	      JSONObject jObj = new JSONObject();
	      jObj.put("allnum",uploadBean.getAllTheNum());
	      jObj.put("uploadednum", uploadBean.getUploadedNum());
	      if(uploadBean.isSeafileStatus()){
	        jObj.put("serverstatus", "connected");
	      }else{
	        jObj.put("serverstatus", "disconnected");
	      }
	      if(uploadFileList != null) {
	        for (String uploadFile : uploadFileList) {
	          // accumulate stores a single name as a plain string and turns the value into an
	          // array from the second name on, e.g. one file gives "upName":"a.jpg" and two give
	          // "upName":["a.jpg","b.jpg"]; the page must accept both shapes.
	          jObj.accumulate("upName", uploadFile);
	        }
	        uploadFileList.clear();
	      }
	      Log.v(D_TAG, "allnum:" + uploadBean.getAllTheNum()+", uploadednum:" + uploadBean.getUploadedNum());
	      this.cbContext.success(jObj);
	      // Once a batch is complete, for example allnum 5 and uploadednum 5, the bean is reset
	      // after the reply is sent, so the next poll starts from zero; an allnum of 0 never
	      // triggers the reset.
	      if(uploadBean.getAllTheNum() > 0 && (uploadBean.getAllTheNum() <= uploadBean.getUploadedNum())) {
	        uploadBean.init();
	      }
	    }catch (Exception e) {
	      e.printStackTrace();
	      this.cbContext.error("errorJSON");
	    }
	  
  }
  
  private void stopSeafile(JSONArray args) throws JSONException{
    // Stops the sync client: the run flag is cleared, the download and upload threads are stopped,
    // the activity's client reference is dropped, and unregistering images runs on a new thread,
    // so "true" is sent before that thread finishes.
    SeafileClient seafileClient = mainActivity.seafileClient;
    StatusManager.getInstance().setSeafileRunFlag(false);
    seafileClient.stopDownloadThread();
    seafileClient.stopUploadThread();
    mainActivity.seafileClient=null;
    new Thread(new UnregisterImageManager()).start();
    this.cbContext.success("true");
  }
  
  private void getScreenOrientation(JSONArray args) throws JSONException {
    boolean bLandscape = false;
    try{
      // Only ORIENTATION_LANDSCAPE yields true; portrait and any other configuration value report
      // false.
      if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
        bLandscape = true;
      }
      JSONObject jObj = new JSONObject();
      jObj.put("is_landscape", bLandscape);
      this.cbContext.success(jObj);
    }catch (Exception e) {
      e.printStackTrace();
      this.cbContext.error("errorJSON");
    }
  }
  
  private void gotoHTMLPage(JSONArray args) throws JSONException{
      try{
      // "page_url" from the first argument is passed to the activity unchanged.
      JSONObject jobj = args.getJSONObject(0);
      mainActivity.gotoHTMLPage(jobj.getString("page_url"));
      this.cbContext.success("OK");
    }catch (Exception e) {
      e.printStackTrace();
      this.cbContext.error("errorJSON");
    }
  }
  
	private void deleteDemoPhotos(JSONArray args) throws JSONException{
      // The helper is fetched up to three times: if the first call throws, it waits 100 ms and
      // retries; if the result is still null, it waits 500 ms and tries once more. If all attempts
      // fail nothing is deleted, yet "true" is still returned.
      DatabaseHelper dbHelper = null;
      try{
          dbHelper = DatabaseHelper.getDatabaseHelper();
      }catch(Exception e){
          try {                     
              Thread.sleep(100);
          } catch (InterruptedException e1) {
              e1.printStackTrace();
          }
          dbHelper = DatabaseHelper.getDatabaseHelper();
      }
      if (dbHelper == null){
          try {                     
              Thread.sleep(500);
          } catch (InterruptedException e1) {
              e1.printStackTrace();
          }
          dbHelper = DatabaseHelper.getDatabaseHelper();              
      }
      if(dbHelper != null){
            // source type 2: demo photos
            ArrayList<ImageInfo> imageDBs = dbHelper.getLocalImageManagerList(null, ImageInfo.TYPE_DEMO);
            if(imageDBs.size()>0){
                // For each demo record the file is removed if present and the database row is
                // removed regardless, so a row whose file is already gone is still cleaned up.
                for(int i=0; i<imageDBs.size(); i++){                   
                    ImageInfo imageinfo = imageDBs.get(i);
                    File f = new File(imageinfo.getPath());
                    if(f.exists()){
                        f.delete();
                    }                                   
                    dbHelper.removeLocalImage(imageinfo.getId());                                               
                }               
            }
      }
      this.cbContext.success("true");
	}
	
	private void getSpecailProduction(JSONArray args) throws JSONException {
	  // Returns the stored product string, or the literal "no" when it is null or empty.
	  if(StringUtils.isNotEmpty(StatusManager.getInstance().getSpecailproduction()))
	    this.cbContext.success(StatusManager.getInstance().getSpecailproduction());
	  else
	    this.cbContext.success("no");
	}
	
    private void delPhotos(JSONArray args) throws JSONException{
        ArrayList<String> imagePathsList = new ArrayList<String>(); 
        // Every element's "photo" path is deleted if the file exists, and the page is notified for
        // each path even when no file was found.
        for (int i = 0; i < args.length(); i++) {
            JSONObject jobj = args.getJSONObject(i);
            String imagePath = jobj.getString("photo");
            File f = new File(imagePath);
            if(f.exists())
                f.delete();         
            ActNativeCallJSService.sendDelVideoJavascript(imagePath);
        }
        this.cbContext.success("true");
    }
    
	private void showProgressNoti(JSONArray args) throws JSONException {
	  // Set before the thread starts so its loop runs; the notification is rebuilt from scratch on
	  // each call and posted under id 1, replacing any earlier notification with that id.
	  isStop = true;
	  JSONObject jobj = args.getJSONObject(0);
      String message = jobj.getString("message");
      String title = jobj.getString("title");
      String type = jobj.getString("type");
      
      notification = new Notification(R.drawable.notifiicon1, message,System.currentTimeMillis());     
      notification.flags = Notification.FLAG_AUTO_CANCEL; 
      notification.defaults |= Notification.DEFAULT_VIBRATE;
       
      // A custom RemoteViews layout holds the progress bar and label; both start at 0 here and are
      // redrawn by the handler on each tick.
      notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notify_content);   
      notification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false); 
      notification.contentView.setTextViewText(R.id.textView1, "进度" + _progress + "%"); 
      Intent notificationIntent = new Intent(this.context, FamilyActivity.class);
      notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
       
      manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(1, notification); 
        
      // With a step of 10 and a one-second sleep, the bar reaches 100 after about ten ticks, at
      // which point the handler stops this loop.
      new ProgressThread().start();  // 自定义线程   
	}
	
	/**
	 * Worker that fakes progress: it adds 10 to _progress, posts the value to handler, sleeps a
	 * second, and repeats while isStop stays true.
	 */
	private class ProgressThread extends Thread { 
        public void run() { 
        while(isStop) { 
        	_progress = _progress + 10; 
        Message msg = handler.obtainMessage(); 
        msg.arg1 = _progress; 
        msg.sendToTarget(); 

       try { 
       // 休眠1秒 
       Thread.sleep(1000); 
       } catch (InterruptedException e) { 
        e.printStackTrace(); 
       } 
        } 
        } 
	} 
	
	/**
	 * Build.VERSION.SDK is the API level as a string; a value that does not parse is logged and
	 * yields 0 rather than an exception.
	 */
	private int getAndroidSDKVersion() {
	    int version = 0;
	    try {
	        version = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException e) {
	        e.printStackTrace();
	    }
	    return version;
	}
	
	private void getPhotoCount(JSONArray args)throws JSONException {
		String hostName = "http://photos.example:8000/";
		// "shared" and "local" select a source type and count matching records for the fixed host;
		// any other type sends a count of 0 without touching the database.
		String type = args.getJSONObject(0).getString("type");
		int photoCount  = 0;
		int sourceType = 0;
		if (StringUtils.equals(type, "shared")) { 
			sourceType = ImageInfo.TYPE_SHARED;
			DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
			photoCount = dbHelper.getNumberOfLocalImageBySourceType(hostName, sourceType);
		}else if (StringUtils.equals(type, "local")) {
			sourceType = ImageInfo.TYPE_LOCAL;
			DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
			photoCount = dbHelper.getNumberOfLocalImageBySourceType(hostName, sourceType);
		}
		JSONObject jObj = new JSONObject();
		jObj.put("count", photoCount);
		this.cbContext.success(jObj);
	}
	
	private void getAPInfo()throws JSONException {
		try {
			// The activity's AP description is returned under the key "ssid".
			String strAPInfo = mainActivity.getAPInfo(); 
		    JSONObject jObj = new JSONObject();
			jObj.put("ssid", strAPInfo);
			this.cbContext.success(jObj);
		}catch (Exception e) {
			e.printStackTrace();
			this.cbContext.error("errorJSON");
		}
	}
	
	private void getAndroidVersion(JSONArray args) {//android version
		// The version string is computed once and cached in StatusManager; later calls return the
		// cached value without querying Build again.
		StatusManager sManager = StatusManager.getInstance();
        String verStr;
        if (StringUtils.isEmpty(sManager.getAndroidVersion())) {
        	verStr = "2.3";
        	try {
        		// getAndroidSDKVersion catches its own parse failure and returns 0, so the cached
        		// string becomes "0" in that case rather than the "2.3" default.
        		verStr = String.valueOf(getAndroidSDKVersion());
        	}catch (Exception e) {
        		e.printStackTrace();
        		this.cbContext.error("errorJSON");
        	}
        	sManager.setAndroidVersion(verStr);//the version stays "2.3" if an exception occurs
        } else {
        		verStr = sManager.getAndroidVersion();
        }
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("version", verStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.cbContext.success(jObj);
	}

	private void getAppVersion(JSONArray args) {//app version
		// Same caching pattern as getAndroidVersion: the package's versionName is read once and
		// stored in StatusManager.
		StatusManager sManager = StatusManager.getInstance();
        String verStr;
        if (StringUtils.isEmpty(sManager.getAppVersion())) {
        	verStr = "1.0";
        	try {
        		// "1.0" stays in place only when the package lookup throws NameNotFoundException.
        		verStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        	sManager.setAppVersion(verStr);
        } else {
    		verStr = sManager.getAppVersion();
        }
        try {
        	JSONObject jObj = new JSONObject();
    		jObj.put("version", verStr);
			this.cbContext.success(jObj);
		}catch (JSONException e) {
			e.printStackTrace();
			this.cbContext.error("errorJSON");
		}
	}
	
	private void sendNativeWelcomeNotification(JSONArray args)throws JSONException {
		// "type" is the only value read from the arguments; the text comes from resources, using
		// the storage-box variant when that mode is active.
		String type = args.getJSONObject(0).getString("type");
		String message = "";
		if (StatusManager.getInstance().isStorageBox()) {
			message = context.getString(R.string.storagebox_welcome_noti).toString();
		}else {
			message = context.getString(R.string.welcome_noti).toString();
		}
		String title = context.getString(R.string.welcome_title).toString();
		Notification notif = new Notification(R.drawable.notifiicon1, message, System.currentTimeMillis());
	    notif.flags = Notification.FLAG_AUTO_CANCEL;
	    notif.defaults |= Notification.DEFAULT_SOUND;
	    notif.defaults |= Notification.DEFAULT_VIBRATE;
	    // SINGLE_TOP lets an activity already on top receive this intent instead of a new instance
	    // starting; the extras carry the message and type so the activity can hand the tap on to
	    // the page.
	    Intent notificationIntent = new Intent(context, FamilyActivity.class);//run main activity and run cordova javascript
	    notificationIntent.putExtra("notificationMsg", message);
	    notificationIntent.putExtra("notificationType", type);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Request code 0 with FLAG_UPDATE_CURRENT means this and sendNativeNotification share one
	    // PendingIntent whose extras are overwritten, so only the latest message and type reach
	    // the activity.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    // Send the notification.
	    notif.setLatestEventInfo(context, title, message, contentIntent);
	    // Dismissing the notification broadcasts to NotificationDeleteReceiver.
	    notif.deleteIntent = getDeleteIntent(1);
	     
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    // Id 1 is also used by sendNativeNotification and the progress notification, so whichever
	    // is posted last replaces the others.
	    mNotificationManager.notify(1, notif);
	    this.cbContext.success("success");
	}

    private void getIncrementImageList() {
        JSONArray jArray = new JSONArray();
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        Log.v("RDBG", "getIncrementImageList");
        // The device id and group id are read once for the whole list; a group id of "/g42" is
        // sent as "g42", and a null one as "".
        String hid = StatusManager.getInstance().getHwId();
        String groupid = StatusManager.getInstance().getGroupId();
        if (groupid == null) groupid = "";
        if (groupid.startsWith("/")) {
            groupid = groupid.substring(1);
        }
        // Unlike getImagesList, records are not filtered by whether the thumbnail file exists, and
        // "groupid" is added even when it is empty.
        List<ImageInfo> imgList = dbHelper.getIncrementImageList();
        if (imgList != null) {
          for (ImageInfo iInfo : imgList) {
              try {
                  String typeStr = ImageInfo.type2string(iInfo.getImageSourceType());
                  String photoStr = iInfo.getPath();
                  // When a record has no full-size path its thumbnail path is sent as "photo", so
                  // the page always gets something to open.
                  if (StringUtils.isEmpty(photoStr)) photoStr = iInfo.getThumbnailImagePath();
                  JSONObject jObj = new JSONObject();
                  jObj.put("thumb", iInfo.getThumbnailImagePath());
                  jObj.put("photo", photoStr);
                  jObj.put("ori", iInfo.getOrientNum());
                  jObj.put("dt", iInfo.getDataTimeString());
                  jObj.put("type", typeStr);
                  jObj.put("isvideo", iInfo.getIsVideo());
                  String imgDesc = iInfo.getPhotoDesc();
                  if (!StringUtils.isEmpty(imgDesc)) {
                      jObj.put("hasDesc", true);
                  }else {
                      jObj.put("hasDesc", false);
                  }
                  // Ownership fields (hid, sharedtime, groupid) are attached only to photos that
                  // isMyOwnPhoto accepts; for other members' photos these keys are absent.
                  boolean isMyown = isMyOwnPhoto(iInfo.getPhoneHid(), hid);
                  if (isMyown) {
                      String sharedtime = iInfo.getSharedTime();
                      if (sharedtime == null) sharedtime = "";
                      jObj.put("hid", hid);
                      jObj.put("sharedtime", sharedtime);
                      jObj.put("groupid", groupid);
                  }
                  Log.v("RDBG", "increment image info, thumb: " + iInfo.getThumbnailImagePath() + ", hd: " + photoStr + ", ori: " + iInfo.getOrientNum());
                  jArray.put(jObj);
              }catch (JSONException e) {
                  e.printStackTrace();
              }
          }
        }
        this.cbContext.success(jArray);
        Log.v("RDBG", "getIncrementImagesList total size " + jArray.length());
    }

    /**
     * A photo counts as the device's own when it carries no device id at all or its id equals
     * hwid; e.g. imageHid "" gives true, imageHid equal to hwid gives true, any other value gives
     * false.
     */
    public static boolean isMyOwnPhoto(String imageHid, String hwid) {
        if (StringUtils.isEmpty(imageHid)) {
            return true;
        }else if (hwid.equals(imageHid)) {
            return true;
        }
        return false;
    }
	private void getGroupPasswordStatus(JSONArray args) throws JSONException{
		// Status 1 maps to "true", 0 to "false", and anything else, including the 2 set by
		// resetGroupPassword, to "unknown".
		int status = StatusManager.getInstance().getGroupPasswordStatus();
		String stringStatus = "unknown";
		if (status == 1) stringStatus = "true";
		else if (status == 0) stringStatus = "false";
		this.cbContext.success(stringStatus);
	}

	private void getGroupPassword(JSONArray args) throws JSONException{
    // An empty or null password is answered with an error callback rather than an empty success.
    String password = StatusManager.getInstance().getGroupPassword();
    if (StringUtils.isNotEmpty(password)) {
      this.cbContext.success(password);
    }else {
      this.cbContext.error("there is no password");
    }
  }
	private void setGroupPassword(JSONArray args) throws JSONException{
    // Password and user type are persisted to preferences and mirrored into StatusManager so later
    // calls in this process see them without re-reading preferences.
    JSONObject jobj = args.getJSONObject(0);
    String password = jobj.getString("groupPassword");
    int userType = jobj.getInt("groupUserType");
    SharedPreferencesUtility spUtility = new SharedPreferencesUtility(context);
    spUtility.setGroupPasswordAndType(password, userType);
    StatusManager.getInstance().setGroupPassword(password);
    StatusManager.getInstance().setUserType(userType);
    // Only user type 1 marks the password status as set; other types leave the previous status
    // unchanged.
    if (userType==1) 
      StatusManager.getInstance().setGroupPasswordStatus(1);
    this.cbContext.success("success");
    
    // Decryption of already downloaded files starts after the reply has been sent, and only when a
    // non-empty password was supplied.
    if (StringUtils.isNotEmpty(password)) {
      BackendDownloadThread.decryptDownloadedFiles();
    }
  }
	private void resetGroupPassword(JSONArray args) throws JSONException{
    // Clears the stored password, sets user type 0 and status 2, which getGroupPasswordStatus
    // reports as "unknown".
    SharedPreferencesUtility spUtility = new SharedPreferencesUtility(context);
    spUtility.setGroupPasswordAndType(null, 0);//set the password as 'null', set the default userType as '0'
    StatusManager.getInstance().setGroupPassword(null);
    StatusManager.getInstance().setUserType(0);
    StatusManager.getInstance().setGroupPasswordStatus(2);
    this.cbContext.success("success");
  }
	private void encrypt(JSONArray args) throws Exception{
		// Works on fixed file names in a fixed folder under external storage; the arguments are
		// not read. Success or failure is reported through the callback, and the exception is
		// logged.
		String sinaPath = Environment.getExternalStorageDirectory().getPath() + "/sina/weibo/save/";
    ImageEncrypt imageEncrypt = new ImageEncrypt();
    try {
      imageEncrypt.encryptImageEx(sinaPath + "test2.jpg", sinaPath + "test2_encrypt.jpg");
      this.cbContext.success("success");
    } catch (Exception e) {
      this.cbContext.error("encrypt failed!!!");
      e.printStackTrace();
    }
  }
	private void decrypt(JSONArray args) throws Exception{
		// Reverses encrypt: reads the encrypted file written there and writes a decrypted copy
		// beside it.
		String sinaPath = Environment.getExternalStorageDirectory().getPath() + "/sina/weibo/save/";
    ImageEncrypt imageEncrypt = new ImageEncrypt();
    try {
      imageEncrypt.decryptImageEx(sinaPath + "test2_encrypt.jpg", sinaPath + "test2_decrypt.jpg");
      this.cbContext.success("success");
    } catch (Exception e) {
      this.cbContext.error("encrypt failed!!!");
      e.printStackTrace();
    }
  }
	private void decryptBatchImages(JSONArray args) throws Exception{
		// Delegates the whole batch to ImageEncrypt; any exception becomes an error callback.
		ImageEncrypt imageEncrypt = new ImageEncrypt();
    try {
      imageEncrypt.decryptBatchImages();
      this.cbContext.success("success");
    } catch (Exception e) {
      this.cbContext.error("encryptall failed!!!");
      e.printStackTrace();
    }
  }
	private void getNRID(JSONArray args) throws JSONException{
		this.cbContext.success(StatusManager.getInstance().getNrId());
	}
	private void autoDownload(JSONArray args) throws JSONException{
		// "dirpath" selects the folder; the download runs on its own thread, and no reply is sent
		// on the callback.
		JSONObject jobj = args.getJSONObject(0);
		String dirPath = jobj.getString("dirpath"); 
		CustomDownload customDownload = new CustomDownload(mainActivity,mainActivity.getDataManager(),dirPath);
		Thread runAutoDown = new Thread(customDownload);
		runAutoDown.start();
	}
	private void falseExit(JSONArray args) throws JSONException{
		mainActivity.falseExit();
	}
	private void receiveUserInfo(JSONArray args)throws JSONException{
		// Stores "username" in the private "UserInfo" preferences; commit writes synchronously,
		// and no reply is sent.
		JSONObject jobj = args.getJSONObject(0);
		String userName = jobj.getString("username"); 
		SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", userName);
		editor.commit();
	}
	private void sendNSRightNow(JSONArray args)throws JSONException{
		JSONObject jobj = args.getJSONObject(0); 
		String type = jobj.getString("type");
		Log.v("sam debug:sendNSRightNow", "type=" + type);
		// A pending notification of the requested kind is sent once and then cleared, so repeating
		// the call does nothing until the monitor stores a new one; types other than "newshared"
		// and "newunshare" are ignored.
		LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
		if (StringUtils.equals(type, "newshared")) {
			Log.v("sam debug:sendNSRightNow", "type=" + type+" newshared");
			if (butlerMonitor.getNewPhotoNS() != null) {
				Log.v("sam debug:sendNSRightNow", "type=" + type+" newshared, not null");
				butlerMonitor.sendNotiOnly(mainActivity.getApplicationContext(), mainActivity, butlerMonitor.getNewPhotoNS());
				butlerMonitor.setNewPhotoNS(null);
			}
		}else if (StringUtils.equals(type, "newunshare")) {
			Log.v("sam debug:sendNSRightNow", "type=" + type+" newunshared");
			if (butlerMonitor.getUnsharedNS() != null) {
				Log.v("sam debug:sendNSRightNow", "type=" + type+" newunshared, not null");
				butlerMonitor.sendNotiOnly(mainActivity.getApplicationContext(), mainActivity, butlerMonitor.getUnsharedNS());
				butlerMonitor.setUnsharedNS(null);
			}
		}
	}
	private void showProcessDia() {
		ProgressDialog mypDialog = new ProgressDialog(mainActivity);
        //实例化
        mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置进度条风格，风格为圆形，旋转的
        mypDialog.setMessage("test");
        //设置ProgressDialog 提示信息
        mypDialog.setIcon(R.drawable.dialog_bg);
        //设置ProgressDialog 的进度条图标
        mypDialog.setIndeterminate(false);
        //设置ProgressDialog 的进度条是否不明确
        
        this.cbContext.success("success");
	}
	private void reviewImageList(JSONArray args) throws JSONException{
		// Sets the review flag for the record of every "photo" path in the argument array, one
		// database update per element.
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
    	for (int i = 0; i < args.length(); i++) {
            JSONObject jobj = args.getJSONObject(i);
            String imagePath = jobj.getString("photo");
            dbHelper.updateLocalImageReviewFlag(imagePath);
      		Log.d(DEBUGFILTER, "upload photo=" + imagePath);
      	}
      	this.cbContext.success("success");
  	}
	
	private void reviewNewLocalPhoto(JSONArray args) throws JSONException{
        DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
        Log.d(DEBUGFILTER, "reviewNewLocalPhoto=Entering...");
        // Each element overwrites the same static, so with several elements only the last
        // speedVSpower value remains; the string is parsed as base 10 and a non-numeric value
        // throws NumberFormatException.
        for (int i = 0; i < args.length(); i++) {
            JSONObject jobj = args.getJSONObject(i);
            StatusManager.speedVSpower = Long.parseLong(jobj.getString("speedVSpower"),10);
            Log.d(DEBUGFILTER, "reviewNewLocalPhoto=" +StatusManager.speedVSpower);
        }
        this.cbContext.success("success");
    }
	
	private void localButlerModeSet(JSONArray args) throws JSONException {
		Log.d("AutoUpload", "localButlerModeSet...");
		// All keys except "upload_time" are required and a missing one throws JSONException out of
		// this handler; "upload_time" defaults to 0 when absent.
		JSONObject jobj = args.getJSONObject(0);
		String options = jobj.getString("useroptions");
		int waitingTime = jobj.getInt("waiting_time"); 
		String smartRule = jobj.getString("smart_rule");
		String fixedTime = jobj.getString("fixed_time");
		int uploadTime = 0;
		if (jobj.has("upload_time")) {
			uploadTime = jobj.getInt("upload_time");
		}
		String airchatConnect = jobj.getString("airchat_connect");
		Log.d("AutoUpload", "localButlerModeSet options:"+options+" waitingTime:"+waitingTime+" smartRule:"+smartRule+" fixedTime"+fixedTime+" uploadTime:"+uploadTime+" airchatConnect:"+airchatConnect);
		//set to butler setting bean
		LocalButlerSettingBean lSetBean = LocalButlerSettingBean.getInstance();
		lSetBean.setMode(options);
		lSetBean.setWaitTime(waitingTime);
		lSetBean.setFixedTime(fixedTime);
		lSetBean.setAutoUploadTime(uploadTime);
		// smart rule type: 0 = wifi only, 1 = 3g and wifi
		if (StringUtils.equals(smartRule,"wifionly")) {
			lSetBean.setSmartRuleType(0);
		}else {
			lSetBean.setSmartRuleType(1);
		}
		LocalButlerSettingBean.setAirChatConnect(airchatConnect);
		this.cbContext.success("success");
	}
	private void getLocalButlerModeSetting() {
		Log.d("Robin","getLocalButlerModeSetting...");
		try {
			JSONObject jObj = new JSONObject();
			LocalButlerSettingBean lSetBean = LocalButlerSettingBean.getInstance();
			jObj.put("useroptions", lSetBean.getMode());
			jObj.put("waiting_time", lSetBean.getWaitTime());
			// Type 0 is reported as "wifionly" and every other type as "3gandwifi", so the pair of
			// methods round-trips only those two strings.
			jObj.put("smart_rule", lSetBean.getSmartRuleType()==0?"wifionly":"3gandwifi");
			jObj.put("fixed_time", lSetBean.getFixedTime());
			jObj.put("upload_time", lSetBean.getAutoUploadTime());
			jObj.put("airchat_connect", LocalButlerSettingBean.getAirChatConnect());
			Log.d("AutoUpload", "getLocalButlerModeSetting options:"+lSetBean.getMode()
					+" waitingTime:"+lSetBean.getWaitTime()+" smartRule:"+(lSetBean.getSmartRuleType()==0?"wifionly":"3gandwifi")
					+" fixedTime"+lSetBean.getFixedTime()+" uploadTime:"+lSetBean.getAutoUploadTime()
					+" airchatConnect:"+LocalButlerSettingBean.getAirChatConnect());
			this.cbContext.success(jObj);
		} catch (JSONException e) {
			Log.e("AutoUpload", "getLocalButlerModeSetting failed");
			this.cbContext.error("get Butler setting failed!!!");
			e.printStackTrace();
		}
	}
	
	private void reloadIndex(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String fileName = jobj.getString("fileName");
		// fileName is resolved inside the app's bundled www assets and loaded into the activity's
		// web view.
		String fileUri = "file:///android_asset/www/" + fileName;
		mainActivity.loadUrl(fileUri);
		this.cbContext.success("success");
	}
	
	private void controlLocalButler(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String op = jobj.getString("op");
		boolean opLocalButler = true;
		// Only "close" disables the butler; any other op value, including an empty one, enables
		// it.
		if (StringUtils.equals(op, "close")) {
			opLocalButler = false;
		}else {
			opLocalButler = true;
		}
		StatusManager statusInstance = StatusManager.getInstance();
		// The flag is stored in StatusManager before the message is posted, so anything the
		// activity's handler reads from StatusManager already reflects the new setting; arg1 is
		// set to -1.
		statusInstance.setOpenLocalButlerFlag(opLocalButler);
		Message m = new Message();
		m.arg1 = -1;
		m.what = FamilyActivity.MSG_LOCAL_BUTLER;
        FamilyActivity.monitorHandle.sendMessage(m);
		this.cbContext.success("success");
	}
	
	private void actControlNotification(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String op = jobj.getString("op");
		String type = jobj.getString("type");
		boolean opNotificationFlag = true;
		// "close" turns the selected notification kind off and any other op turns it on; an
		// unrecognised type changes no flag but still replies "success".
		if (StringUtils.equals(op, "close")) {
			opNotificationFlag = false;
		}else {
			opNotificationFlag = true;
		}
		Log.v("sam debug: actControlNotification", type + ";op=" + op);
		if (StringUtils.equals(type, "unSharedPhoto")) {
			GCMIntentService.unsharedFlag = opNotificationFlag;
		}else if (StringUtils.equals(type, "newPhoto")) {
			GCMIntentService.newSharedFlag = opNotificationFlag;
		}else if (StringUtils.equals(type, "welcome")) {
			GCMIntentService.welcomeFlag = opNotificationFlag;
		}
		this.cbContext.success("success");
	}
	
	/**
	 * Builds the dismiss action used by both native notifications: a broadcast to
	 * NotificationDeleteReceiver with a fixed action and type extra.
	 */
	protected PendingIntent getDeleteIntent(int typeId) {
		Intent intent = new Intent(context, NotificationDeleteReceiver.class);
		intent.setAction("notification_cancelled");
		intent.putExtra("type", "localUnshared");//fill with fake category
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code 0 and
		// intent before creating a new one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private void sendNativeNotification(JSONArray args) throws JSONException {
		// "message", "title" and "type" are all required; type travels in the tap intent so the
		// page can learn which notification was opened via getClickedNotification.
		JSONObject jobj = args.getJSONObject(0);
		String message = jobj.getString("message");
		String title = jobj.getString("title");
		String type = jobj.getString("type");
		Notification notif = new Notification(R.drawable.notifiicon1, message, System.currentTimeMillis());
	    notif.flags = Notification.FLAG_AUTO_CANCEL;
	    notif.defaults |= Notification.DEFAULT_SOUND;
	    notif.defaults |= Notification.DEFAULT_VIBRATE;
	    Intent notificationIntent = new Intent(context, FamilyActivity.class);
	    notificationIntent.putExtra("notificationMsg", message);
	    notificationIntent.putExtra("notificationType", type);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notif.setLatestEventInfo(context, title, message, contentIntent);
	    notif.deleteIntent = getDeleteIntent(1);
	     
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    mNotificationManager.notify(1, notif);
	    this.cbContext.success("success");
	}
	
	private void getClickedNotification() throws JSONException {
		Log.v(DEBUGFILTER, "getClickedNotification");
		StatusManager statusInstance = StatusManager.getInstance();
		// The clicked message and type are read and then cleared, so only the first call after a
		// tap gets them; later calls fall through to the "NoClickNotification" error.
		String notificationMsg = statusInstance.getTheClickedMessage();
		String notificationType = statusInstance.getTheClieckedType();
		statusInstance.clearNotification();
		if (StringUtils.isNotEmpty(notificationMsg)) {
			JSONObject jObj = new JSONObject();
			jObj.put("msg", notificationMsg);
			jObj.put("type", notificationType);
			this.cbContext.success(jObj);

		}else {
			this.cbContext.error("NoClickNotification");
		}
	}
	
	private void removeNotification(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		// After cancelling the given id it also cancels every notification this app has posted.
		int typeId = jobj.getInt("typeId");
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    mNotificationManager.cancel(typeId);
	    mNotificationManager.cancelAll();
	    this.cbContext.success("removeNotification");
	}
	
	private void finish() {
		// Closes the activity directly and sends no reply.
		mainActivity.finish();
	}
	
	private void completeQuit() {
		Log.v(DEBUGFILTER, "completeQuit");
		mainActivity.completeQuit();
		this.cbContext.success("completeQuit");
	}
	
	private void openNotification() {
		// Clearing run_skipped lets GCMIntentService resume handling notifications.
		GCMIntentService.run_skipped = false;//restart notification
		this.cbContext.success("openNotification");
	}
  
  private void getDemoImagesList(){
      // Lists demo records from the local database, each tagged with type "demo"; an entry whose
      // JSON fails is logged and left out.
      int sourceType = ImageInfo.TYPE_DEMO;
      JSONArray jArray = new JSONArray();
      ArrayList<ImageInfo> imageDBs = DatabaseHelper.getDatabaseHelper().getLocalImageManagerList(null, sourceType);
      for (ImageInfo iInfo : imageDBs) {
          try {
              JSONObject jObj = new JSONObject();
              jObj.put("dt", iInfo.getDataTimeString());
              jObj.put("photo", iInfo.getPath());
              jObj.put("thumb", iInfo.getThumbnailImagePath());
              jObj.put("type", "demo");
              jArray.put(jObj);
              Log.d(DEBUGFILTER, "dt="+iInfo.getDataTimeString()+";title="+iInfo.getPath()+";thumb="+iInfo.getThumbnailImagePath()); 
          }catch (JSONException e) {
              e.printStackTrace();
          } 
      }
      Log.d(DEBUGFILTER, "jArray.size=" + jArray.length()); 
      this.cbContext.success(jArray);
  }
	private void directDownload(JSONArray args) throws JSONException {
		List <String> imagePathList = new ArrayList<String>();
		// Only the first argument's "imagePath" is used; the download runs in DirectDownload's own
		// thread and no reply is sent.
		JSONObject jobj = args.getJSONObject(0);
		String sourceImagePath = jobj.getString("imagePath");
		imagePathList.add(sourceImagePath);
		DirectDownload dirDown = new DirectDownload(mainActivity,imagePathList);
		dirDown.start();
	}
	private void directHDDownload(JSONArray args) throws JSONException {
		List <String> imagePathList = new ArrayList<String>();
		for (int i = 0; i < args.length(); i++) {
      JSONObject jobj = args.getJSONObject(i);
      String sourceImagePath = jobj.getString("imagePath");
      imagePathList.add(sourceImagePath);
		}
		if (mainActivity != null) {
		  mainActivity.downloadHDImages(imagePathList);
		}
	}
	private void getUploadStatus() {
		// Snapshot of the upload counters and status string kept in StatusManager; a JSON failure
		// still sends whatever keys were already added.
		StatusManager instance = StatusManager.getInstance();
		String status = instance.getSeafileStatus();
		int total = instance.getUploadTotalNum();
		int successnum = instance.getUploadSuccessNum();
		int failnum = instance.getUploadFailedNum();
		JSONObject statusObject = new JSONObject();
		try {
				statusObject.put("status", status);
				statusObject.put("total", total);
				statusObject.put("success", successnum);
				statusObject.put("failed", failnum);
				
				Log.v(DEBUGFILTER, "status="+status+";total="+total+";success="+successnum+";failed="+failnum);
				Log.v(D_TAG, "status="+status+";total="+total+";success="+successnum+";failed="+failnum);
		} catch (JSONException e) {
				e.printStackTrace();
		} 
		this.cbContext.success(statusObject);
	}
	private void getGateWayIP() {
		// The activity's gateway string is returned as-is.
		String gatewayIP = mainActivity.getGateWayInfo();
		this.cbContext.success(gatewayIP);
	}
	private void compressPhoto(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String sourceImagePath = jobj.getString("sourceImagePath"); 
		String compressImagePath = jobj.getString("compressImagePath"); 
		CompressPhoto compressPhoto = new CompressPhoto();
		boolean result = false;
		try {
			// An exception during compression is treated like a false result, so the page gets the
			// error "false" either way.
			result = compressPhoto.creatCompressImage(sourceImagePath, compressImagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if( result) {
			this.cbContext.success("true");
		}else {
			this.cbContext.error("false");
		}
	}
	private void testcallback() {
		JSONObject data = new JSONObject();
		try {
			data.put("value1", "test1");
			data.put("value2", "test2");
		} catch (JSONException e) {
			Log.e("CommTest", e.getMessage());
		}
		// Pushes a fixed two-field object to the page through ActNativeCallJSService and also
		// answers the call itself, so the page can check both paths.
		ActNativeCallJSService.sendJavascript(ActNativeCallJSService.NOTICALLBACK, data);
		this.cbContext.success("true");
	}
	private void createthumbnail(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String sourceImagePath = jobj.getString("sourceImagePath"); 
		String thumbnailImagePath = jobj.getString("thumbnailImagePath"); 
		Thumbnail thumnail = new Thumbnail();
		boolean result = false;
		try {
          // As with compressPhoto, a thrown exception and a false return both end in the error
          // "false".
          result = thumnail.creatFloatThumbnailImage(sourceImagePath, thumbnailImagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if( result) {
			this.cbContext.success("true");
		}else {
			this.cbContext.error("false");
		}
		
	}
	private void getinfofromDB(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String serverhostname = jobj.getString("serverhostname"); 
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
		// Looks up the registration id stored for a server host name; a missing row is reported as
		// the success string "noRecord", not as an error.
		FamilyCloudConfigBean familyCloudConfigBean = dbHelper.getFamilyCloudConfig(serverhostname);
		if (familyCloudConfigBean != null) {
			Log.v(DEBUGFILTER, "familyCloudConfigBean.getRegId()="+familyCloudConfigBean.getRegId());
			this.cbContext.success(familyCloudConfigBean.getRegId());
		}else {
			this.cbContext.success("noRecord");
		}
	}
	
	private void saveinfotoDB(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String serverhostname = jobj.getString("serverhostname"); 
		String regId = jobj.getString("regid"); 
		// Stores the host name and registration id pair read by getinfofromDB.
		FamilyCloudConfigBean familyCloudConfigBean = new FamilyCloudConfigBean();
		familyCloudConfigBean.setHostName(serverhostname);
		familyCloudConfigBean.setRegId(regId);

		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
		dbHelper.saveFamilyCloudConfig(familyCloudConfigBean);
		this.cbContext.success("success");
	}
	
	private void getcontact() {
		JSONArray jArray = new JSONArray();
		
		String name, number = null, email = null;
		ContentResolver contentResolver;
		contentResolver = context.getContentResolver();
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		// Walks every contact and, for each, runs one phone query (only when has_phone_number is
		// "1") and one email query keyed by the contact's _id.
		Cursor c = contentResolver.query(CONTENT_URI, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				// Reset per contact so a contact without a phone or email does not inherit the
				// previous contact's values.
				number = null;
				email = null;
				// get the contact's information
				String id = c.getString(c.getColumnIndex("_id"));
				String hasPhone = c.getString(c.getColumnIndex("has_phone_number"));

				// get the user's phone number
				if (Integer.parseInt(hasPhone) == 1) {
					Cursor phones = contentResolver
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + id, null, null);
					// Each match overwrites number, so a contact with several numbers reports only
					// the last one the cursor returns; the email loop below does the same.
					while (phones.moveToNext()) {
						number = phones.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					phones.close();
				}

				// get the user's email address
				Cursor emails = contentResolver.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
								+ id, null, null);
				while (emails.moveToNext()) {
					email = emails.getString(emails
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}

				emails.close();
				// Get the display name or nickname
				name = c.getString(c
						.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

				JSONObject contactObject = new JSONObject();
				try {
					contactObject.put("name", name);
					// A null phone or email makes org.json remove that key, so such contacts
					// appear with only the fields they have.
					contactObject.put("phone", number);
					contactObject.put("email", email);
					
					jArray.put(contactObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.v(DEBUGFILTER, "name="+name+";phone="+number+";email="+email);
			} while (c.moveToNext());
		}
		c.close();
		this.cbContext.success(jArray);
	}
	
	private void writeUUIDToFile(String data) {
	    try {
	        // Stores the id in app-private file "uuid.txt", replacing any earlier content; a write
	        // failure is only logged.
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("uuid.txt", Context.MODE_PRIVATE));
	        outputStreamWriter.write(data);
	        outputStreamWriter.close();
	    }catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	    } 
	}
	
	/**
	 * Returns the file content with line breaks removed, or null when the file does not exist or
	 * cannot be read.
	 */
	private String readUUIDFromFile() {
	    String ret = null;
	    try {
	        InputStream inputStream = context.openFileInput("uuid.txt");
	         if ( inputStream != null ) {
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	            String receiveString = "";
	            StringBuilder stringBuilder = new StringBuilder();
	             // Lines are appended with no separator, so a value written on one line comes back
	             // unchanged.
	             while ( (receiveString = bufferedReader.readLine()) != null ) {
	                stringBuilder.append(receiveString);
	            }
	            inputStream.close();
	            ret = stringBuilder.toString();
	        }
	    }catch (FileNotFoundException e) {
	        Log.e("login activity", "File not found: " + e.toString());
	    } catch (IOException e) {
	        Log.e("login activity", "Can not read file: " + e.toString());
	    }
	    return ret;
	}
	
  	/**
  	 * Keeps the id under key "uuid" in the private "myPrefs" preferences; commit writes
  	 * synchronously.
  	 */
  	public void writeUUIDToPrefernence(String fileContents) {
		//save to preference
		SharedPreferences myPrefs = context.getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("uuid", fileContents);
		prefsEditor.commit();
	}

	/**
	 * Returns null when no id has been stored.
	 */
	public String readUUIDFromPrefernence() {
		SharedPreferences myPrefs = context.getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		String uuid = myPrefs.getString("uuid", null);
		return uuid;
	}
	
	private void getSerialnum() {
        // A value saved by setSerialnum takes priority and is mirrored into StatusManager; only
        // when the file is absent does getHwId supply one.
        String serialId = readUUIDFromFile();
        if (serialId == null){
            serialId = getHwId();
        }else{
            StatusManager.getInstance().setHwId(serialId);
		}
		this.cbContext.success(serialId);
	}
	
	private void setSerialnum(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		// Saving to the file and to StatusManager makes later getSerialnum calls return this uuid.
		String uuid = jobj.getString("uuid");
		writeUUIDToFile(uuid);
		StatusManager statusManager = StatusManager.getInstance();
		statusManager.setHwId(uuid);
		this.cbContext.success("true");
	}
	
	/**
	 * Uses the cached StatusManager id when present; otherwise reads the platform ANDROID_ID once
	 * and caches it for later calls.
	 */
	private String getHwId(){
        StatusManager statusManager = StatusManager.getInstance();
        String hwId = statusManager.getHwId();
        if(StringUtils.isEmpty(hwId))
        {
            hwId = Settings.Secure.getString(this.mainActivity.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            statusManager.setHwId(hwId);           
        }
        return hwId;
    }
	
	private void wanipChanged(JSONArray args) throws JSONException {
		JSONObject jobj = args.getJSONObject(0);
		String serverhostname = jobj.getString("serverhostname");
		String newIP = jobj.getString("newip");
		String groupid = jobj.getString("groupid");
		int result = 0;
		Log.v("sam debug: wanipChanged=", "wanipChanged--->"+newIP + ", groupid=" + groupid);
		// The sync client is re-pointed only for a non-empty group id when either the group
		// differs from the stored one or the change flag is not yet set; e.g. group "g1" already
		// stored with the flag set skips the change entirely.
		if (StringUtils.isNotEmpty(groupid) && (!StringUtils.equals(StatusManager.getInstance().getGroupId(), groupid) || !StatusManager.getInstance().isWanipChangedFlag())) {
			StatusManager.getInstance().setGroupId(groupid);
			StatusManager.getInstance().setSeafileRunFlag(true);
			mainActivity.changeSeaFileIP(serverhostname, newIP);
			mainActivity.onApInfoSaved(null);
		}
		// The flag is read again after any change attempt, and the reply is always "0", sent as
		// success when the flag is set and as error otherwise, so the page learns the outcome from
		// which callback fires.
		if(StatusManager.getInstance().isWanipChangedFlag()){
			this.cbContext.success(new Integer(result).toString());
		}else {
			this.cbContext.error(new Integer(result).toString());
		}
	}
	
	private class IPChangeClass extends Thread {
        private String serverhostname = null;
        private String newIP = null;
        public IPChangeClass(String serverhostname, String newIP){
            this.serverhostname = serverhostname;
            this.newIP = newIP;
        }
        public void run() {
            while(!StatusManager.getInstance().isWanipChangedFlag() && StatusManager.getInstance().isSeafileRunFlag()) {
                mainActivity.changeSeaFileIP(serverhostname,newIP);
                try {                     
                    Thread.sleep(30 * 1000);//each 30s
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	private void uploadimages(JSONArray args) throws JSONException {
		ArrayList<String> imagePathsList = new ArrayList<String>();
		String sharetime = "";
		// Duplicate paths are dropped but order is kept; shared_time is taken from the last
		// element, so e.g. three entries with two identical paths give a total of 2 and the third
		// entry's time.
		for (int i = 0; i < args.length(); i++) {
      JSONObject jobj = args.getJSONObject(i);
      String imagePath = jobj.getString("photo");
      sharetime =  jobj.getString("shared_time");
      if(!imagePathsList.contains(imagePath)) {
        imagePathsList.add(imagePath); 
        Log.d(DEBUGFILTER, "upload photo=" + imagePath); 
      }
    }
    Log.d(DEBUGFILTER, "upload photos=" + imagePathsList.size()); 
    // The progress bean is reset and given the new total before the upload thread starts, so an
    // uploadProcess poll made right after this reply already sees the right allnum.
    UploadProcessBean.getInstance().init();
    UploadProcessBean.getInstance().setAllTheNum(imagePathsList.size());
    new Thread(new UploadImageService(imagePathsList, sharetime, mainActivity)).start();
    this.cbContext.success("true");
	}

	private void shareGroupToSocial(JSONArray args) throws JSONException {
	    // "Text" shares groupID as plain text and "QRCode" treats groupID as a file path to share
	    // as an image; other types open nothing, and "true" is returned in every case, even for an
	    // empty argument array.
	    if(args.length() > 0) {
	        JSONObject jobj = args.getJSONObject(0);
	        String type = jobj.getString("type");
	        String groupID = jobj.getString("groupID");
	        if("Text".equals(type)) {//share text to other social apps
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.putExtra(Intent.EXTRA_TEXT, groupID);
	            shareIntent.setType("text/plain");
	            String app_name = this.cordova.getActivity().getResources().getString(R.string.app_name);
	            this.cordova.getActivity().startActivity(Intent.createChooser(shareIntent, app_name));
	        }else if("QRCode".equals(type)){//share QR code photo to other social apps
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(groupID)));
	            shareIntent.setType("image/*");
	            String app_name = this.cordova.getActivity().getResources().getString(R.string.app_name);
	            this.cordova.getActivity().startActivity(Intent.createChooser(shareIntent, app_name));  
	        }
	        
	    }
	    this.cbContext.success("true");
	}
  
  /**
   * Deletes depth-first: children are removed before the directory itself, since File.delete does
   * not remove a directory that still has entries.
   */
  private void deleteFolder(File dirObj) {
      File[] pathList = dirObj.listFiles();
      for (int i=0; i<pathList.length; i++) {
          if (pathList[i].isDirectory()) {
              deleteFolder(pathList[i]);
          }else {
              try {
                  pathList[i].delete();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
      try {
          dirObj.delete();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  
  private void deleteAllGroupFolder(JSONArray args) throws JSONException {//delete all the photos in seafile
    DataManager dmger = mainActivity.getDataManager();
    // Clears everything under the account's "familycloud" folder but keeps the folder itself.
    File libFolder = new File(dmger.getAccountDir() + "/" + "familycloud");
    if (libFolder.exists() && !libFolder.isFile()) {
        File[] pathList = libFolder.listFiles();
        // The count covers only top-level entries: two subfolders and one file report "3
        // file/folder deleted" however many files the subfolders held.
        int iCount = pathList.length;
        for (int i=0; i<iCount; i++) {
            if (pathList[i].isDirectory()) {
                deleteFolder(pathList[i]);
            }else {
                try {
                    pathList[i].delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.cbContext.success(iCount+" file/folder deleted");
    }else {//folder not exist
        this.cbContext.error("Library folder not exist");
    }
  }
  private void deleteLocalImages(JSONArray args) throws JSONException {
    FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
    for (int i = 0; i < args.length(); i++) {
      JSONObject jobj = args.getJSONObject(i);
      String imagePath = jobj.getString("seafile_fullpath"); 
      Log.d(D_TAG, "deleteLocalImages: " + args.length() + " files " + imagePath);
      String key ;
      // Paths that start with this device's id are parsed as own files; others go through the
      // lookup that combines a device id with the file name to find the record key.
      if (imagePath.startsWith(FamilyCloudDBHelper.getHwId())) {
        key = FamilyCloudDBHelper.getKeyFromFileName(imagePath);
      }else {
        key = FamilyCloudDBHelper.getkeyByHwIDandFileName(imagePath);
      }
      // For a found record the full-size and thumbnail files are deleted if present and then the
      // database row is removed; a path with no key or no record is skipped silently.
      if (StringUtils.isNotEmpty(key)) {
        FamilyCloudImage image = dbHelper.getImageByKey(key);
        if (image != null) {
          String HDPath = image.getHdimagepath();
          if (!StringUtils.isEmpty(HDPath)) {
            try {
              File f = new File(HDPath);
              if(f.exists()){
                Log.d(D_TAG, "delete " + HDPath);
                f.delete();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          String compressPath = image.getThumbimagepath();
          if (!StringUtils.isEmpty(compressPath)) {
            try {
              File f = new File(compressPath);
              if(f.exists()){
                Log.d(D_TAG, "delete " + compressPath);
                f.delete();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          dbHelper.removeImageByKey(key);
        }
      }
    }
    this.cbContext.success("true");
  }
	private void deleteimages(JSONArray args) throws JSONException {
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		// Root of this group's local cache, built from external storage, fixed folder names and
		// the current group id; the per-file deletions below are confined to its subfolders.
		String groupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + 
        "FamilySnap" + "/"+ 
        "PelvarixFamilyCloud"+ "/"+ 
        "admin@photoshare.example (photoshare.example)"+ "/"+ 
        "familycloud"+"/"+ StatusManager.getInstance().getGroupId(); 
		for (int i = 0; i < args.length(); i++) {
			JSONObject jobj = args.getJSONObject(i);
			String imagePath = jobj.getString("seafile_fullpath"); 
			Log.d(D_TAG, "update unsync flag: " + args.length() + " files " + imagePath);
			int isvideo = 0;
      // The record, if any, is marked unsynced with both upload statuses and the try count cleared
      // and its type set to local, then saved; isvideo comes from it and stays 0 when no record is
      // found.
      String key = FamilyCloudDBHelper.getKeyFromFileName(imagePath);
      if (StringUtils.isNotEmpty(key)) {
        FamilyCloudImage image = dbHelper.getImageByKey(key);
        if (image != null) {
          isvideo = image.getIsvideo();
          image.setUnsyncflag(1);
          image.setHduploadstatus(0);
          image.setThumbuploadstatus(0);
          image.setImagetype(ImageInfo.TYPE_LOCAL);
          image.setTrieduploaded(0);
          dbHelper.saveImage(image, false);
        }
      }
      boolean isMyImage = false;
      // A path starting with this device's id is the device's own photo: its files and record are
      // kept, and only the flag changes above apply.
      if (imagePath.startsWith(FamilyCloudDBHelper.getHwId())) {
        isMyImage = true;
      }
			if (!isMyImage) {
    			if (isvideo == 1) { // video
    				//delete video
    				String absImagePath = groupPath + "/" + "video" + "/" + imagePath;
    				try {
    					File f = new File(absImagePath);
    					// isInsideFolder keeps the deletion within the video folder even if the
    					// path contains parent-directory segments.
    					if(f.exists() && isInsideFolder(new File(groupPath, "video"), f)){
    						Log.d(D_TAG, "delete " + absImagePath+ " which unshared by other member in the group");
    						f.delete();
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				//delete video snap
    				int nameLen = StringUtils.lastIndexOf(imagePath, ".");   			
    				String videoSnapShort = StringUtils.substring(imagePath, 0, nameLen);
    				videoSnapShort = videoSnapShort + ".jpg";
    				absImagePath = groupPath + "/" + "video_thumb" + "/" + videoSnapShort;
    				try {
    					File f = new File(absImagePath);
    					if(f.exists() && isInsideFolder(new File(groupPath, "video_thumb"), f)){
    						Log.d(D_TAG, "delete " + absImagePath+ " which unshared by other member in the group");
    						f.delete();
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}else {
    				String absImagePath = groupPath + "/" + "thumb" + "/" + imagePath;
    				try {
    					File f = new File(absImagePath);
    					if(f.exists() && isInsideFolder(new File(groupPath, "thumb"), f)){
    						Log.d(D_TAG, "delete " + absImagePath+ " which unshared by other member in the group");
    						f.delete();
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
	    		// For another member's photo the cached files are deleted above and the record is
	    		// then removed.
	    		dbHelper.removeImageByKey(key);
	    		
			}
    
		}
		this.cbContext.success("true");
	}
	
  /**
   * Both paths are made canonical, resolving "." and ".." segments and symbolic links, and the
   * target must begin with the base plus a separator; e.g. base /x/thumb accepts /x/thumb/a.jpg
   * but rejects /x/thumb/../a.jpg (canonically /x/a.jpg) and a sibling /x/thumbs/a.jpg. Any
   * IOException counts as outside.
   */
  private static boolean isInsideFolder(File base, File target) {
    try {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      return targetPath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }
  /**
   * True when the name contains "_encrypt.", the suffix encrypt gives its output file.
   */
  private boolean checkEncryptFileName(String fileName) {
    boolean checkResult = false;
    if(StringUtils.contains(fileName, "_encrypt."))
      checkResult = true;
    return checkResult;
  }
	private void getSeafileImagesList() {
		JSONArray jArray = new JSONArray();
		// Sends the titles of the DataManager's cached files; when the manager or its list is null
		// the page gets an empty array.
		DataManager dmger = mainActivity.getDataManager();
		List<SeafCachedFile> listcacheFiles = null;
		if (dmger != null) {
			listcacheFiles = dmger.getCachedFiles();	
		}
		if (listcacheFiles != null) {
			for (int i = 0; i < listcacheFiles.size(); i++) {
				SeafCachedFile cacheFile = listcacheFiles.get(i);
				try {
					JSONObject jObj = new JSONObject();
					jObj.put("photo", cacheFile.getTitle());
					jArray.put(jObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d(DEBUGFILTER, "jArray.size=" + jArray.length()); 
		this.cbContext.success(jArray);
	}
	private void getMobileImagesList() {
		// Same shape as getDemoImagesList but for local-type records and without a "type" field.
		int sourceType = ImageInfo.TYPE_LOCAL;
		JSONArray jArray = new JSONArray();
		ArrayList<ImageInfo> imageDBs = DatabaseHelper.getDatabaseHelper().getLocalImageManagerList(null, sourceType);
		for (ImageInfo iInfo : imageDBs) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("dt", iInfo.getDataTimeString());
				jObj.put("photo", iInfo.getPath());
				jObj.put("thumb", iInfo.getThumbnailImagePath());
				jArray.put(jObj);
				Log.d(DEBUGFILTER, "dt="+iInfo.getDataTimeString()+";title="+iInfo.getPath()+";thumb="+iInfo.getThumbnailImagePath()); 
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(DEBUGFILTER, "jArray.size=" + jArray.length()); 
		this.cbContext.success(jArray);
	}
	/**
	 * True only when something exists at filePath, file or directory.
	 */
	private boolean checkFileExist (String filePath) {
		boolean result = false;
		File f = new File(filePath);
		if(f.exists()){
			result = true;
		}
		return result;
	}
	private void getImagesList() {
        Log.v("RDBG", "getImagesList");
		JSONArray jArray = new JSONArray();
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        String hid = StatusManager.getInstance().getHwId();
        String groupid = StatusManager.getInstance().getGroupId();
        if (groupid == null) groupid = "";
        if (groupid.startsWith("/")) {
            groupid = groupid.substring(1);
        }
		List<ImageInfo> imgList = dbHelper.getImageInfoList();
		for (ImageInfo iInfo : imgList) {
			try {
				JSONObject jObj = new JSONObject();
        // Records whose thumbnail path is empty or whose thumbnail file is gone are skipped, so
        // the page never receives an entry it cannot draw.
        if (StringUtils.isEmpty(iInfo.getThumbnailImagePath()) || !checkFileExist(iInfo.getThumbnailImagePath())) {
          continue;
        }
        jObj.put("thumb", iInfo.getThumbnailImagePath());
				String photo = iInfo.getPath();
				if (StringUtils.isEmpty(photo)) {
                    photo = iInfo.getThumbnailImagePath();
                }
				jObj.put("photo", photo);
				jObj.put("ori", iInfo.getOrientNum());
				jObj.put("dt", iInfo.getDataTimeString());
				jObj.put("type", ImageInfo.type2string(iInfo.getImageSourceType()));
                jObj.put("isvideo", iInfo.getIsVideo());
                String imgDesc = iInfo.getPhotoDesc();
                if (!StringUtils.isEmpty(imgDesc)) {
                    jObj.put("hasDesc", true);
                }else {
                    jObj.put("hasDesc", false);
                }
                boolean isMyown = isMyOwnPhoto(iInfo.getPhoneHid(), hid);
                if (isMyown) {
                    String sharedtime = iInfo.getSharedTime();
                    if (sharedtime == null) sharedtime = "";
                    jObj.put("hid", hid);
                    jObj.put("sharedtime", sharedtime);
                    // Unlike getIncrementImageList, "groupid" is omitted when the group id is
                    // empty.
                    if (!StringUtils.isEmpty(groupid)) {
                        jObj.put("groupid", groupid);
                    }
                }
                jArray.put(jObj);
                Log.v("RDBG", "getImagesList thumb: " + iInfo.getThumbnailImagePath() + ", hd: " + photo + ", type: " + ImageInfo.type2string(iInfo.getImageSourceType()) + ", ori: " + iInfo.getOrientNum());
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.cbContext.success(jArray);
		Log.v("RDBG", "getImagesList total size " + jArray.length());
	}

    /**
     * Runs on every execute call but does work only while mainActivity is null, so the activity
     * and context are captured once and kept for the plugin's lifetime.
     */
    private void initWebService(){
		if(mainActivity == null)
		{
			// Load your application resources
			mainActivity = (FamilyActivity)this.cordova.getActivity();
			context = this.cordova.getActivity().getApplicationContext();
		}
    }



}
