/*
 * Runs the app's activity and links the native side together through static state. onCreate
 * publishes itself as app and a main-thread Handler as monitorHandle, so that background threads
 * and services can post MSG_ codes. onMonitorMessage turns those codes into waiting notices in
 * LocalButlerMonitor and pushes them to the page through sendLocalNewToJS. StatusManager is the
 * shared store: onCreate fills in the device id and account, changeSeaFileIP logs in with them,
 * and the screen receiver and completeQuit update its flags. completeQuit undoes what onCreate
 * registered and started, then kills the process.
 */
package com.pelvarix.familycloudseafile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.girl.beauty.R;
import com.pelvarix.familycloud.ap.bean.APInfo;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerMonitor.NotificationStruct;
import com.pelvarix.familycloud.butler.LocalButlerThread;
import com.pelvarix.familycloud.seafileclient.SeafileClient;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.pelvarix.familycloudseafile.utility.LocalDemoImageManager;
import com.pelvarix.familycloudseafile.utility.LocalImageManager;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;
import com.pelvarix.plugin.ActDroidGap;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.pelvarix.snapshare.GifWebView;
import com.pelvarix.snapshare.Receiver;
import com.pelvarix.snapshare.Sender;
import com.seafile.seadroid2.SeafException;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.SeafDirent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's activity: hosts the page and its plugins, logs in to the family's storage box when
 * the page names it, and runs the background parts: the local and shared photo managers, the demo
 * photos, the local butler, and AirChat's receiving side.
 */
public class FamilyActivity extends ActDroidGap {
	private static final String TAG = "FamilyActivity";
	private static final String HOME_PAGE = "file:///android_asset/www/index.html";
	private static final String PAGE_DIR = "file:///android_asset/www/";
	private static final int SPLASH_TIME = 3000;
	/**
	 * The only key this class reads or writes in this preferences file is firstRun.
	 */
	private static final String PREFS_NAME = "FamilyActivity";
	/**
	 * snapPhotoReceiver listens for this action, and the sender puts the image path in the extra
	 * img.
	 */
	private static final String SNAP_PHOTO_BROADCAST = "com.pelvarix.familycloudseafile.SnapPhotoBroadcast";

	// the messages sent to monitorHandle
	public static final int MSG_LOGIN_SUCCEEDED = 4661;
	/**
	 * For MSG_LOCAL_BUTLER, an arg1 of -1 means check again whether the butler thread should run.
	 * Any other arg1 means arg2 more unshared photos were found.
	 */
	public static final int MSG_LOCAL_BUTLER = 4663;
	/**
	 * arg2 carries the number of newly shared photos, which is added to the count already waiting.
	 */
	public static final int MSG_NEW_SHARED_PHOTOS = 4665;
	public static final int MSG_NEW_REVIEW_IMAGES = 4672;

	/**
	 * It is static so that services and plugins outside the activity can reach it. It is set in
	 * onCreate, so it stays null until the activity has been created.
	 */
	public static FamilyActivity app = null;
	/**
	 * It is bound to the main looper, so every message handled by onMonitorMessage runs on the UI
	 * thread, whatever thread sent it.
	 */
	public static Handler monitorHandle = null;
	public static boolean anyEncryptedFileDownloaded = false;
	/**
	 * It is static rather than per instance, so a re-created activity does not start the receive
	 * loops a second time in the same process.
	 */
	private static boolean airChatReceiving = false;

	/**
	 * It is public and is replaced by changeSeaFileIP when the server address changes, so callers
	 * should not keep their own reference across a login.
	 */
	public SeafileClient seafileClient = null;
	/**
	 * It stays null until MSG_LOGIN_SUCCEEDED arrives. onFileSelected dereferences it, so that
	 * method needs a completed login first.
	 */
	private DataManager dataManager = null;
	private NavContext navContext = null;

	/**
	 * These are held so that completeQuit can interrupt them.
	 */
	private Thread newLocalToJSThread = null;
	private Thread localButlerThread = null;
	private Thread keepAliveThread = null;
	private BroadcastReceiver screenReceiver = null;
	private BroadcastReceiver snapPhotoReceiver = null;
	private ContentObserver mediaObserver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		// The handler is created before anything below starts a thread, so those threads find
		// monitorHandle set when they post.
		monitorHandle = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onMonitorMessage(msg);
			}
		};
		// Both helpers are initialised with the application context, not the activity, before any
		// worker thread is started.
		FamilyCloudDBHelper.init(getApplicationContext());
		DatabaseHelper.init(getApplicationContext());

		splashscreen = R.drawable.splash;
		loadUrl(HOME_PAGE, SPLASH_TIME);

		// The device id and account go into StatusManager before the client and the managers
		// exist. changeSeaFileIP later reads the email and password from here.
		StatusManager sm = StatusManager.getInstance();
		sm.setHwId(readHwId());
		sm.setEmail(getString(R.string.seafile_account_email));
		sm.setPassword(getString(R.string.seafile_account_password));
		// This handles the intent that launched the activity; later intents come through
		// onNewIntent.
		takeClickedNotification(getIntent());

		seafileClient = new SeafileClient();
		navContext = new NavContext();

		startImageManagers();
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The demo photos are copied only on the first launch. The flag is committed right after
		// the thread starts, so a later launch never runs the copy again, even if this copy did
		// not finish.
		if (prefs.getBoolean("firstRun", true)) {
			new Thread(new LocalDemoImageManager(0, null, this), "Demo Image Manager").start();
			prefs.edit().putBoolean("firstRun", false).commit();
		}
		// Starts the butler thread if StatusManager says the butler is open.
		controlLocalButler();
		startAirChat();
		registerScreenReceiver();
		// photos and videos that come into the media store are scanned again
		mediaObserver = new ContentObserver(monitorHandle) {
			@Override
			public void onChange(boolean selfChange) {
				StatusManager.getInstance().getLocalImageManager().triggerRescanImages();
			}
		};
		// Passing true includes descendant URIs, so a change to any single image or video also
		// reaches onChange. Its callbacks are delivered through monitorHandle, on the main thread.
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
		getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent instead of the one the activity was
		// created with.
		setIntent(intent);
		takeClickedNotification(intent);
	}

	// a tapped notification opens the activity with its message and type, which the page asks for
	private void takeClickedNotification(Intent intent) {
		// Only an intent built by sendNotiOnly carries notificationMsg, so any other launch leaves
		// the stored clicked message as it was.
		String message = intent.getStringExtra("notificationMsg");
		if (message != null) {
			StatusManager sm = StatusManager.getInstance();
			sm.setTheClickedMessage(message);
			sm.setTheClieckedType(intent.getStringExtra("notificationType"));
		}
	}

	// the id the page set (uuid.txt, see getserialnum), else the device's ANDROID_ID
	private String readHwId() {
		String hwId = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("uuid.txt")));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			hwId = sb.toString();
		} catch (IOException e) {
			Log.v(TAG, "no uuid.txt, using ANDROID_ID");
		}
		// Lines are joined with no separator, so a file of several lines yields one string. An
		// empty file gives an empty id, not null, so ANDROID_ID is used only when the file cannot
		// be read.
		if (hwId == null) {
			hwId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return hwId;
	}

	/**
	 * The first two managers and their threads are stored in StatusManager, where the media
	 * observer and completeQuit find them. The notifier thread is kept only in newLocalToJSThread.
	 */
	private void startImageManagers() {
		StatusManager sm = StatusManager.getInstance();

		// scans the media store for local photos
		LocalImageManager imageManager = new LocalImageManager(0, null, this);
		Thread runImageManager = new Thread(imageManager, "Local Image Scanning Manager");
		// Minimum priority keeps scanning from competing with the UI thread.
		runImageManager.setPriority(Thread.MIN_PRIORITY);
		runImageManager.start();
		sm.setLocalImageManager(imageManager);
		sm.setRunImageManger(runImageManager);

		// follows the shared files downloaded into the cache
		LocalImageManager seafileImageManager = new LocalImageManager(1, null, this);
		Thread runSeaImageManager = new Thread(seafileImageManager, "Seafile Image Manager");
		runSeaImageManager.setPriority(Thread.MIN_PRIORITY);
		runSeaImageManager.start();
		sm.setSeafileImageManager(seafileImageManager);
		sm.setRunSeaImageManger(runSeaImageManager);

		// tells the page of new local photos
		newLocalToJSThread = new Thread(new LocalImageManager(3, null, this), "New Local Image Notifier");
		newLocalToJSThread.start();
	}

	private void startAirChat() {
		Context ctx = getApplicationContext();
		// Receiver's sockets and its receive loops are the process's, and the loops never end
		if (!airChatReceiving) {
			airChatReceiving = true;
			Receiver.init(ctx);
			new Thread(new Runnable() {
				public void run() {
					Receiver.receiveOnDataChannelMultiSession();
				}
			}, "AirChat Data Channel").start();
			new Thread(new Runnable() {
				public void run() {
					Receiver.receiveOnControlChannel();
				}
			}, "AirChat Control Channel").start();
		}
		// This listener is registered on every call, unlike the receive loops guarded above.
		Receiver.register_WifiChangedListener(ctx);
		// The loop sends a keep-alive, sleeps for keepAliveIntv, and repeats. An interrupt during
		// the sleep ends it. An interrupt that arrives while sending is caught by the next sleep,
		// which throws at once because the flag is still set.
		keepAliveThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Sender.doSendKeepAliveRequest(false);
					try {
						Thread.sleep(Sender.keepAliveIntv);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}, "AirChat Keep Alive");
		keepAliveThread.start();

		// Registered without a handler, so onReceive runs on the main thread, where showSnapPhoto
		// creates its Dialog.
		snapPhotoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showSnapPhoto(intent.getStringExtra("img"));
			}
		};
		registerReceiver(snapPhotoReceiver, new IntentFilter(SNAP_PHOTO_BROADCAST));
	}

	// a snap received through AirChat
	private void showSnapPhoto(String img) {
		Log.v(TAG, "show snap " + img);
		Dialog dialog = new Dialog(this);
		// The received path is turned into a file URL for the web view.
		dialog.setContentView(new GifWebView(this, "file://" + img));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void registerScreenReceiver() {
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StatusManager sm = StatusManager.getInstance();
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					sm.setScreenFlag(true);
					Receiver.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					sm.setScreenFlag(false);
					// Stored in seconds rather than milliseconds: for example, 90500 ms becomes
					// 90.
					SeafileClient.setScreenOffTime(new Date().getTime() / 1000);
					Receiver.onScreenOff();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
	}

	private void onMonitorMessage(Message msg) {
		Log.v(TAG, "monitor message " + msg.what + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2);
		switch (msg.what) {
		case MSG_LOGIN_SUCCEEDED:
			// After login these two flags are set, and a DataManager is built from the account
			// that logged in; onFileSelected needs it.
			StatusManager.getInstance().setWanipChangedFlag(true);
			UploadProcessBean.getInstance().setSeafileStatus(true);
			dataManager = new DataManager(getApplicationContext(), seafileClient.getAccount());
			break;
		case MSG_LOCAL_BUTLER:
			if (msg.arg1 == -1) {
				controlLocalButler();
			} else {
				LocalButlerMonitor monitor = LocalButlerMonitor.getInstance();
				// Counts build up while the notice waits: 3 waiting plus an arg2 of 2 gives a
				// notice of 5. Once the notification is swiped away the notice is null, and
				// counting restarts from arg2.
				int count = msg.arg2 + (monitor.getUnsharedNS() == null ? 0 : monitor.getUnsharedNS().getCount());
				// The notice is only stored here, not posted as a system notification; the page
				// learns of it through sendLocalNewToJS.
				monitor.setUnsharedNS(new NotificationStruct(GCMIntentService.UNSHAREDPHOTO,
						LocalButlerMonitor.LOCALUNSHARED, LocalButlerMonitor.UNSHARED_NOTI_ID,
						getString(R.string.app_name), getString(R.string.notice_local_unshared, count), count));
				sendLocalNewToJS();
			}
			break;
		case MSG_NEW_SHARED_PHOTOS: {
			LocalButlerMonitor monitor = LocalButlerMonitor.getInstance();
			// This uses the same accumulation as the unshared case, applied to the new-photo
			// notice.
			int count = msg.arg2 + (monitor.getNewPhotoNS() == null ? 0 : monitor.getNewPhotoNS().getCount());
			monitor.setNewPhotoNS(new NotificationStruct(GCMIntentService.NEWPHOTO,
					LocalButlerMonitor.NEWSHARED, LocalButlerMonitor.NEWPHOTO_NOTI_ID,
					getString(R.string.app_name), getString(R.string.notice_new_shared, count), count));
			sendLocalNewToJS();
			break;
		}
		case MSG_NEW_REVIEW_IMAGES:
			sendLocalNewToJS();
			break;
		}
	}

	// the local butler runs while it is open
	private void controlLocalButler() {
		if (StatusManager.getInstance().isOpenLocalButlerFlag()) {
			// The null check prevents a second butler thread when the flag is on and one is
			// already running.
			if (localButlerThread == null) {
				localButlerThread = new Thread(new LocalButlerThread(), "Local Butler");
				localButlerThread.start();
			}
		} else if (localButlerThread != null) {
			// An interrupt is only a request. The field is cleared at once, so a later call can
			// start a new thread while the old one is still ending.
			localButlerThread.interrupt();
			localButlerThread = null;
		}
	}

	// logs in to the storage box the page names; a new client when its address changed
	public void changeSeaFileIP(String serverhostname, String newIP) {
		StatusManager sm = StatusManager.getInstance();
		Log.v(TAG, "changeSeaFileIP, server " + serverhostname + " at " + newIP);
		if (seafileClient == null || (sm.getServer() != null && !StringUtils.equals(newIP, sm.getServer()))) {
			if (seafileClient != null) {
				seafileClient.stopDownloadThread();
				seafileClient.stopUploadThread();
			}
			seafileClient = new SeafileClient();
		}
		// The server and WAN address both take newIP. The WAN-changed flag and the Seafile status
		// are cleared here, and the MSG_LOGIN_SUCCEEDED handler sets them true again.
		sm.setServer(newIP);
		sm.setWanIP(newIP);
		sm.setWanipChangedFlag(false);
		UploadProcessBean.getInstance().setSeafileStatus(false);
		seafileClient.login(new LoginRequestInfo(newIP, sm.getEmail(), sm.getPassword()));
	}

	private WifiManager getWifiManager() {
		return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// stores the access point; null stores the Wi-Fi network now joined
	public void onApInfoSaved(APInfo apInfo) {
		if (apInfo == null) {
			WifiInfo info = getWifiManager().getConnectionInfo();
			// A network id of -1 means no configured network is joined, so nothing is stored.
			if (info == null || info.getNetworkId() == -1) {
				return;
			}
			apInfo = new APInfo();
			apInfo.setApName(getAPInfo());
			apInfo.setApMac(info.getBSSID());
			apInfo.setApIp(getGateWayInfo());
			apInfo.setNetworkId(info.getNetworkId());
		}
		new SharedPreferencesUtility(getApplicationContext()).setAPInfo(apInfo);
	}

	// the SSID of the Wi-Fi network now joined
	public String getAPInfo() {
		WifiInfo info = getWifiManager().getConnectionInfo();
		// Android reports a UTF-8 SSID wrapped in double quotes, and strip removes them from both
		// ends.
		return info == null ? null : StringUtils.strip(info.getSSID(), "\"");
	}

	// the Wi-Fi gateway as a dotted quad
	public String getGateWayInfo() {
		// gateway holds the address lowest byte first: 0x0100A8C0 becomes 192.168.0.1. The & 0xff
		// also drops the sign bits that >> copies in for the top byte.
		int gateway = getWifiManager().getDhcpInfo().gateway;
		return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "."
				+ ((gateway >> 24) & 0xff);
	}

	public void setStatusBarHidden(final boolean hidden) {
		// Window flags must be changed on the UI thread, so calls from plugin threads go through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (hidden) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
	}

	public void gotoHTMLPage(String page) {
		loadUrl(PAGE_DIR + page);
	}

	// to the background, still running
	public void falseExit() {
		// Passing true moves the task back whichever activity is at its root.
		moveTaskToBack(true);
	}

	// stops the Seafile threads and the background parts, and ends the app
	public void completeQuit() {
		Log.v(TAG, "completeQuit");
		StatusManager sm = StatusManager.getInstance();
		sm.setSeafileRunFlag(false);
		if (seafileClient != null) {
			seafileClient.stopDownloadThread();
			seafileClient.stopUploadThread();
		}
		// Each step here undoes something that onCreate and its helpers set up. It must run at
		// most once, because unregisterReceiver throws for a receiver that is no longer
		// registered.
		getContentResolver().unregisterContentObserver(mediaObserver);
		if (sm.getLocalImageManager() != null) {
			// The scanner is asked to stop by its flag as well as by the thread interrupt below.
			sm.getLocalImageManager().setbForceStop(true);
			sm.setLocalImageManager(null);
		}
		if (sm.getRunImageManger() != null) {
			sm.getRunImageManger().interrupt();
			sm.setRunImageManger(null);
		}
		sm.setSeafileImageManager(null);
		if (sm.getRunSeaImageManger() != null) {
			sm.getRunSeaImageManger().interrupt();
			sm.setRunSeaImageManger(null);
		}
		newLocalToJSThread.interrupt();
		// Clearing the flag first makes controlLocalButler take its stop branch.
		sm.setOpenLocalButlerFlag(false);
		controlLocalButler();
		keepAliveThread.interrupt();
		unregisterReceiver(screenReceiver);
		unregisterReceiver(snapPhotoReceiver);
		Receiver.uninit(getApplicationContext());
		finish();
		// what ignores interrupts ends with the process
		Process.killProcess(Process.myPid());
	}

	public void downloadHDImages(List<String> imagePathList) {
		// Does nothing while no client exists.
		if (seafileClient != null) {
			seafileClient.downloadHDImages(imagePathList);
		}
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public NavContext getNavContext() {
		return navContext;
	}

	public void setNavContext(NavContext navContext) {
		this.navContext = navContext;
	}

	/**
	 * Downloads a file of the library to its local copy and records it. CustomDownload passes the
	 * file's path, RecursionLoadDir the path of its folder.
	 */
	public void onFileSelected(String repoName, String repoID, String path, SeafDirent dirent) {
		// A path such as /photos/a.jpg with the name a.jpg is kept as it is, while /photos gets
		// the name appended by Utils.pathJoin. The leading slash in the check stops /photos/xa.jpg
		// from matching the name a.jpg.
		String filePath = path.endsWith("/" + dirent.name) ? path : Utils.pathJoin(path, dirent.name);
		try {
			// The file is recorded only after getFile returns, and the page is told only after
			// recording. A SeafException from either step skips the rest and is logged.
			File file = dataManager.getFile(repoName, repoID, filePath);
			dataManager.addCachedFileWithoutDelOld(repoName, repoID, filePath, dirent.id, file);
			onFileDownloaded(repoID, filePath, dirent.id);
		} catch (SeafException e) {
			Log.w(TAG, "download of " + filePath + " failed, " + e.toString());
		}
	}

	// a recorded file of the library is on the phone: the page is told
	public void onFileDownloaded(String repoID, String path, String fileID) {
		Log.v(TAG, "file downloaded, repo " + repoID + ", path " + path + ", id " + fileID);
		sendLocalNewToJS();
	}

	// calls the page's photos callback with the waiting notices of new shared and unshared photos
	public void sendLocalNewToJS() {
		// Nothing is sent until the page has registered its photos callback.
		if (StringUtils.isEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK)) {
			return;
		}
		LocalButlerMonitor monitor = LocalButlerMonitor.getInstance();
		NotificationStruct newPhotoNS = monitor.getNewPhotoNS();
		NotificationStruct unsharedNS = monitor.getUnsharedNS();
		JSONObject data = new JSONObject();
		try {
			// A missing notice is sent as an empty string, so the page always gets both keys.
			data.put("value1", newPhotoNS == null ? "" : newPhotoNS.getMessage());
			data.put("value2", unsharedNS == null ? "" : unsharedNS.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		ActNativeCallJSService.sendJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, data);
	}
}
