/*
 * Receives photo transfers and control messages over two UDP multicast channels bound to the Wi-Fi
 * interface, and manages the sockets, locks and group membership they depend on. init must run
 * first: it loads preferences, obtains the system services, builds both sockets through initSocket
 * and joins the groups. receiveOnDataChannel (or its multi-session variant) and
 * receiveOnControlChannel are endless loops meant for their own threads, sharing the static
 * sockets, settings and device ID. The data loop reassembles sliced packets, saves the file to the
 * external temp directory and broadcasts its path for display, asking for resends on timeouts; the
 * control loop answers resend requests and keep-alives and rebuilds sockets after Wi-Fi
 * reconnects. Screen and Wi-Fi broadcasts switch between a locked, chatty mode and a relaxed one.
 */
package com.pelvarix.snapshare;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one pair of sockets, one set of locks and one
 * preference store; creating an instance only replaces the stored context.
 */
public class Receiver {
	private static final String TAG = "SESSION";
	/**
	 * Read timeout of the control socket while active; each expiry wakes receiveOnControlChannel
	 * to run the auto-scan and reconnect checks, so it is also the polling period of those checks.
	 */
	private static final int TIMEOUT_CONTROL_CHANNEL_SCAN_WIFI_IDLE_MS = 12000;
	/**
	 * 1000 × 60 × 5 = 300000 ms between a screen-off event and the switch to the relaxed mode;
	 * onScreenOn cancels it if the screen comes back first.
	 */
	private static final int TIMEOUT_POSTDELAYED_QUIT_HEAVILY_RUN_MODE_AFTER_SCREEN_OFF = 1000 * 60 * 5;
	private static final int TIMEOUT_SLEEP_IDLE_MS = 1000 * 60 * 5;	// keep-alive interval when sleeping
	static final int TIMEOUT_IDLE_MS = 1000 * 60 * 60; // 1hr, thread cycle time when idle
	/**
	 * Once a packet has arrived the data socket waits only this long for the next one; expiry is
	 * treated as packet loss and triggers a resend request.
	 */
	static final int TIMEOUT_TRANSFER_MS = 900;	// transfer timeout
	/**
	 * Upper bound on resend requests per session in receiveOnDataChannel; reaching it abandons the
	 * photo and resets the session.
	 */
	static final int MAX_RESEND_TIMES = 200;
	static final String SENDER_SAVED_FILE_PREFIX = "/saved_";
	/**
	 * Both prefixes start with a slash because they are appended to the temp directory path;
	 * needCombineDisplay strips the slash to compare against bare file names.
	 */
	static final String RECEIVER_SAVED_FILE_PREFIX = "/airChat_";
	
	private static Context context = null;
    private static WifiManager mWifiManager = null;
    private static WifiManager.MulticastLock mMulticastLock = null;	
    private static PowerManager mPowerManager = null;
    private static PowerManager.WakeLock mPartialWakeLock = null;
    private static WifiManager.WifiLock mWifiLock = null;
    /**
     * Guards the two broadcast receivers so they are registered at most once and unregistered only
     * while registered.
     */
    private static boolean WifiReg = false;
    
    /**
     * Resolved in init from the sender's group address strings; stays null if resolution fails,
     * and joinGroup then passes null to the socket.
     */
    static InetAddress mDataChannelIA = null;
    static InetAddress mCtlChannelIA = null;
    static MulticastSocket mSocketDataChannel = null;
    static MulticastSocket mSocketCtlChannel = null;
    static int mAddress = -1;
    static SharedPreferences settings = null;
	static SharedPreferences.Editor settingEditor = null;
    /**
     * Remembers the Wi-Fi state seen by the previous needJoinTheMulticastGroup call so it reports
     * only the transition to connected.
     */
    static boolean isWifiConnectedLastCheck = false;
    /**
     * Android ID of this device, compared with a photo's userID in isLocalPhoto to tell this
     * device's own photos apart.
     */
    static String deviceID = null;
    
    /**
     * Found once by MAC match in initSocket and then reused; while it stays null the search is
     * repeated on each initSocket call.
     */
    private static NetworkInterface mWifiInterface = null;
    /**
     * Written by the control thread and cleared by the resend worker thread, hence volatile; it
     * keeps at most one resend worker started from receiveOnControlChannel at a time.
     */
    private static volatile boolean mIsResending = false;

    /**
     * Created in init with the no-argument constructor, which binds it to the calling thread's
     * Looper, so init must be called from a thread that has one.
     */
    private static Handler handler = null;
    private static final String PREFS_NAME = "AirChatPref";
    /**
     * A single shared instance so onScreenOn can cancel the delayed post by identity through
     * removeCallbacks.
     */
    private static Runnable modeChangeRunnable = new Runnable() {
		@Override
		public void run() {
			quitHeavilyRunMode();
		}
    };

    /**
     * Only stores the context; init still has to be called to set up settings, services and
     * sockets.
     */
    public Receiver(Context ctx) {
        context = ctx;
    }
    
    
    public static MulticastSocket getMulitcastSocket () {
    	return mSocketDataChannel;
    }
    
    public static MulticastSocket getControlChannelSocket() {
    	return mSocketCtlChannel;
    }

    public static void setResendingFlag (boolean value) {
	mIsResending = value;
    }
    
    public static boolean isResending() {
	return mIsResending;
    }
    /**
     * Each lock is created and acquired only when its field is null, so repeated calls never stack
     * acquisitions; mWifiManager and mPowerManager must already be set by init.
     */
    private static void requireLocks() {
		if (mMulticastLock == null) { 
			mMulticastLock = mWifiManager.createMulticastLock("snapShareMulticastLock");
			mMulticastLock.acquire();
		}
		if (mWifiLock == null) {
			mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"snapShareWifiLock");
			mWifiLock.acquire();
		}
		if (mPartialWakeLock == null) {
			mPartialWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE,"snapShareWakeLock");
			mPartialWakeLock.acquire();
		}
    }
    
    /**
     * Nulls each field after release so the next requireLocks creates and acquires fresh locks.
     */
    private static void releaseLocks() {
    	if (mMulticastLock != null) {
    		mMulticastLock.release();
    		mMulticastLock = null;
    	}
    	if (mWifiLock != null) {
    		mWifiLock.release();
    		mWifiLock = null;
    	}
		if (mPartialWakeLock != null) {
			mPartialWakeLock.release();
			mPartialWakeLock = null;
		}
    }

    
    /**
     * The order matters: services must exist before Scanner.init and initSocket use mWifiManager,
     * and the group addresses must be resolved before joinGroup uses them.
     */
    public static void init(Context ctx) {
    	context = ctx;
    	settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	settingEditor = settings.edit();
        
        deviceID=Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        handler = new Handler();
        
    	if (mWifiManager == null)
    		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if (mPowerManager == null)
    		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	
    	Scanner.init(mWifiManager);
    	
    	initSocket();
    	
        try {
			mDataChannelIA = InetAddress.getByName(Sender.DATA_CHANNEL_MULTICAST_ADDRESS);
		} catch (UnknownHostException e) {
			Log.e(TAG, "Cant get DATA CHANNEL multicast address InetAddress");
			e.printStackTrace();
		}

        try {
			mCtlChannelIA = InetAddress.getByName(Sender.CTL_CHANNEL_MULTICAST_ADDRESS);
		} catch (UnknownHostException e) {
			Log.e(TAG, "Cant get CTL CHANNEL multicast address InetAddress");
			e.printStackTrace();
		}
		
		try {
			// joinGroup skips null sockets and handles its own I/O errors; this catch only logs a
			// null-pointer failure from inside it.
			joinGroup();	// may not have socket at this stage
		} catch (NullPointerException nullError) {
			Log.e(TAG, "DataChannel socket not initial By now");
			nullError.printStackTrace();
		}
    }
    
    /**
     * Only unregisters the broadcast receivers; sockets, group membership and locks stay as they
     * are.
     */
    public static void uninit(Context ctx) {
    	unregister_WifiChangedListener(ctx);
    }

    
    /**
     * Works in two phases: find the Wi-Fi interface by MAC, then create whichever socket is still
     * null. Existing sockets are kept, so calling it again is cheap. A socket that fails to open
     * is left null, which the receive loops notice as a NullPointerException and retry.
     */
    @TargetApi(9)
	public static void initSocket() {
    	// select the wifi network interface
    	if (mWifiInterface == null) {
	    	WifiInfo info = mWifiManager.getConnectionInfo();
			String wifiMac = info.getMacAddress();

			Log.v(TAG, "MAC on WIFI is " + wifiMac);
	    	
			try {
				
				NetworkInterface.getNetworkInterfaces();
			
			    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	
			    while (en.hasMoreElements()) {
			    	
			        NetworkInterface intf = en.nextElement();
			        if (intf == null) continue;
			        
			        try {
			        if (intf.getHardwareAddress() != null) { 
					        byte addr[] = null;
					        
							try {
							
								addr = intf.getHardwareAddress();
							} catch (SocketException e1) {
								Log.v(TAG, "getHardwareAddress in initSocket Error");
								continue;
							}
							if (addr == null) continue;
					        
				            // Formats the hardware address as two uppercase hex digits per byte
				            // joined by colons, e.g. bytes 0x0a, 0x1b give "0A:1B", matching the
				            // textual form returned by WifiInfo.
				            StringBuilder buf = new StringBuilder(addr.length * 3);
					        
					        for (byte b : addr) {
					            if (buf.length() > 0)
					            	buf.append(':');
					            buf.append(String.format("%02X", b));
					        }
					        
					        String mac = buf.toString();
					        Log.v(TAG, "Interface MAC is " + mac);
					        
					        // The comparison ignores case; if no interface matches, the sockets
					        // are left on the system's default interface.
					        if (mac.equalsIgnoreCase(wifiMac)) {
					        	Log.v(TAG, "Got Wifi Interface for now " + intf.toString());
					        	mWifiInterface = intf;
					        }
			        }
			        } catch (SocketException e) {
			        	// keep seeking on the remaining interfaces
			        	Log.e(TAG, "Error on Wifi InterFace Seeking");
			        	e.printStackTrace();
			        }
			    }
			} catch (SocketException e) {
				Log.e(TAG, "Error on Wifi InterFace Seeking");
				e.printStackTrace();
			}
    	}
    	
		try {
			if (mSocketDataChannel == null) {
				mSocketDataChannel = new MulticastSocket(Sender.DATA_CHANNEL_MULTICAST_LISTEN_PORT);
				//set socket timeout to TIMEOUT_IDLE_MS on first sock, init
				mSocketDataChannel.setSoTimeout(TIMEOUT_IDLE_MS); 
				// Allows multicast packets to cross up to 5 hops.
				mSocketDataChannel.setTimeToLive(5);
				mSocketDataChannel.setReuseAddress(true);
	    	
				if (mWifiInterface != null) {
					Log.v(TAG, "Set interface of multicast socket to " + mWifiInterface.toString());
					mSocketDataChannel.setNetworkInterface(mWifiInterface);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "The initSocket ms raised IOException");
			mSocketDataChannel = null;
		}
		
	try {
		if (mSocketCtlChannel == null) {
			mSocketCtlChannel = new MulticastSocket(Sender.CTL_CHANNEL_LISTEN_PORT);
			//set socket timeout to TIMEOUT_CONTROL_CHANNEL_SCAN_WIFI_IDLE_MS 
			mSocketCtlChannel.setSoTimeout(TIMEOUT_CONTROL_CHANNEL_SCAN_WIFI_IDLE_MS);
			mSocketCtlChannel.setTimeToLive(5);
                mSocketCtlChannel.setReuseAddress(true);
                // true disables multicast loopback, as a hint to the stack, so this device should
                // not hear its own control packets.
                mSocketCtlChannel.setLoopbackMode(true);
                    
			if (mWifiInterface != null) {
			    Log.v(TAG, "Set interface of Control channel multicast socket to " + mWifiInterface.toString());
	        	mSocketCtlChannel.setNetworkInterface(mWifiInterface);
			}
		}
	    } catch (IOException e) {
		Log.e(TAG, "The initSocket socketCtl raised IOException " + e.getMessage());
		mSocketCtlChannel = null;
	    }
	}
    
    /**
     * Both leaves share one try block, so if the data socket's leave throws, the control socket
     * does not leave its group; every exception is only logged.
     */
    private static void leaveGroup() {
        Log.v(TAG, "Receiver.leaveGroup Called");
	    try {
	    	if (mSocketDataChannel != null) {
	    		mSocketDataChannel.leaveGroup(mDataChannelIA);
	    	}
	    	if (mSocketCtlChannel != null) {
	    		mSocketCtlChannel.leaveGroup(mCtlChannelIA);
	    	}
			
		} catch (SocketException e) {
			Log.e(TAG, "SocketException in leaveGroup "+e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException in leaveGroup " + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "NullPointerException in joinGroup " + e.toString());
		}
    }

    /**
     * Joins each non-null socket to its group. On an I/O error it leaves both groups, requests a
     * garbage collection, sleeps the calling thread 2 s and tries exactly once more; on a null
     * pointer it rebuilds the sockets through initSocket without rejoining.
     */
    static void joinGroup() {
    	Log.v(TAG, "Receiver.JoinGroup called");
		try {
			if (mSocketDataChannel != null) {
				mSocketDataChannel.joinGroup(mDataChannelIA);
			}
			if (mSocketCtlChannel != null) {
				mSocketCtlChannel.joinGroup(mCtlChannelIA);
			}
			
		} catch (IOException e) {
			Log.e(TAG, "SocketException in joinGroup:" + e.toString() + " Leave and retry ");
			
			leaveGroup();
			System.gc();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException sleepError) {
				Log.e(TAG, "ERROR in JoinGroup " + sleepError.toString());
				sleepError.printStackTrace();
			}
			
			// Second Chance to get correct
			try {
				if (mSocketDataChannel != null) {
					mSocketDataChannel.joinGroup(mDataChannelIA);
				}
				if (mSocketCtlChannel != null) {
					mSocketCtlChannel.joinGroup(mCtlChannelIA);
				}
			} catch (IOException retryError) {
				Log.e(TAG, "IOException in joinGroup retry, so can't send multicast packets for now " + retryError.toString());
				retryError.printStackTrace();
			}
			
		} catch (NullPointerException e) {
			// the Datagram Socket has not be initial Or has been interrupted (by leavegroup)
			Log.e(TAG, "NullPointerException in joinGroup " + e.toString());
			initSocket();
		}
    }

    /**
     * Relaxed mode: keep-alives every 5 min, the control socket waking every 5 min instead of
     * every 12 s, and all locks released so the device may sleep.
     */
    private static void quitHeavilyRunMode() {
    	Sender.keepAliveIntv = TIMEOUT_SLEEP_IDLE_MS;
		try {
			if (mSocketCtlChannel != null) mSocketCtlChannel.setSoTimeout(TIMEOUT_SLEEP_IDLE_MS);
		} catch (SocketException e) {
			Log.e(TAG, "Set Deep sleep mode on screen postdelayed error "+e.toString());
		}
    	releaseLocks();
    	
    	Log.v(TAG, "Quit heavily run mode");
    }
    

    /**
     * Active mode: locks held, keep-alives every 60 s, the control socket back on the 12 s scan
     * timeout, and one keep-alive request sent immediately.
     */
    private static void enterHeavilyRunMode() {
    	requireLocks();
    	Sender.keepAliveIntv = 60000;
		try {
			if (mSocketCtlChannel != null) mSocketCtlChannel.setSoTimeout(TIMEOUT_CONTROL_CHANNEL_SCAN_WIFI_IDLE_MS);
		} catch (SocketException e) {
			Log.e(TAG, "Set Deep sleep mode on screen postdelayed error "+e.toString());
		}
		Sender.doSendKeepAliveRequest(true);
    	Log.v(TAG, "Enter heavily run mode");
    }

    public static void onScreenOn() {
	if (handler != null) handler.removeCallbacks(modeChangeRunnable); // cancel a pending quit of heavily run mode
	// Entering active mode runs on a fresh thread rather than on the caller's thread.
	Thread thread = new Thread() {
	    @Override public void run() {
		// enter heavily running mode
		Log.v(TAG, "Received screen on event, enter havily run mode");
		enterHeavilyRunMode();
	    }
	};
	thread.start();
    }
    /**
     * If handler is null because init has not run, the switch to relaxed mode is never scheduled.
     */
    public static void onScreenOff() {
	if (handler == null) Log.v(TAG, "Handler is not initialized");
	else {
	    Log.v(TAG, "Received screen off event, quit heavily run mode in 5mins");
	    handler.postDelayed(modeChangeRunnable, TIMEOUT_POSTDELAYED_QUIT_HEAVILY_RUN_MODE_AFTER_SCREEN_OFF); // 5mins
	}
    }

    /**
     * Stores whether Wi-Fi is currently enabled under the key "WifiEnable" so
     * restoreWifiConfiguration can act on it later.
     */
    public static void saveWifiConfiguration(){
    	if (mWifiManager == null)
    		Log.e(TAG, "The mWifiManager has null pointer, check initial, can't save wificonfiguration");
    	else if (settings == null) 
		Log.e(TAG, "The settings has null pointer, check initial, can't save wificonfiguration");
	else {
    		boolean WifiEnable = mWifiManager.isWifiEnabled();
    		settingEditor.putBoolean("WifiEnable", WifiEnable);
    		settingEditor.commit();
    	}
    }
    
    /**
     * Defaults to true when settings are missing or the key is absent, and only ever turns Wi-Fi
     * on: a stored false leaves Wi-Fi as it is.
     */
    public static void restoreWifiConfiguration() {
    	boolean WifiEnable = true;
        if (mWifiManager == null)
        	Log.e(TAG, "The mWifiManager has null pointer, check initial, can't get wificonfiguration");
        if (settings == null)
        	Log.e(TAG, "The settings has null pointer, check initial, can't get wificonfiguration");
        else { 
        	WifiEnable = settings.getBoolean("WifiEnable", true);
        }
        if ( WifiEnable && mWifiManager != null ) mWifiManager.setWifiEnabled(WifiEnable);
    }
    
    /**
     * Registers both receivers on ctx; unregister_WifiChangedListener must later be given a
     * context that can unregister them.
     */
    public static void register_WifiChangedListener(Context ctx) {
    	if (WifiReg == false) {
    		WifiReg = true;
            ctx.registerReceiver(mWifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            ctx.registerReceiver(mReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    	}
    }
    
    public static void unregister_WifiChangedListener(Context ctx) {
    	if (WifiReg == true) {
    		WifiReg = false;
    		ctx.unregisterReceiver(mWifiStateChangedReceiver);
            ctx.unregisterReceiver(mReceiver);
    	}
    }

    /**
     * Waits only if an active network exists on entry; with none it returns false at once. It
     * polls every 500 ms, and because retryTimes is post-decremented from 30, it breaks after 31
     * sleeps, about 15.5 s, returning whether the network finally reached CONNECTED.
     */
    public static boolean waitingForNetworkConnectedWithTimeout()  {
    	// Block DataChannel Thread until Network is active
    	boolean isNetworkConnected = false;
    	ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan.getActiveNetworkInfo() != null) {
    	    int retryTimes = 30;	// cycle count
    	    while ((conMan.getActiveNetworkInfo() == null) || (conMan.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED)) {
	    		if (retryTimes-- < 0) break;	// wait for 15sec max
	    		try {
	    			Log.v(TAG, "waiting for network connectivty");
	    			Thread.sleep(500);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
    	    }
    	    NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
    	    if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
    	    	isNetworkConnected = true;
    	    }
		}
		return isNetworkConnected;
    }
    
    /**
     * Same budget of 31 polls of 500 ms; returns nothing, so callers must check the Wi-Fi state
     * themselves, and it returns at once when mWifiManager is null.
     */
    public static void waitingForWifiEnabledWithTimeout () {
    	// AP requires enough delay time for WIFI enabling
    	int retryTimes = 30;
		while ((mWifiManager != null) && (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)) {
    		if (retryTimes-- < 0) break;	// wait for 15sec max
    		try {
    			Log.v(TAG, "waiting for Wifi Status changing to Enabling/Enabled");
    			Thread.sleep(500);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
		}
    }

    /**
     * @return true if the Wifi is just connected, return false otherwise
     */
    private static boolean needJoinTheMulticastGroup() throws IOException
    {
    	boolean needJoin = false;
    	ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// When Wi-Fi is down, the flag is cleared so the next connection counts as a new
		// transition.
		if (!mWifi.isConnected()) {
			isWifiConnectedLastCheck = false;
			Log.v(TAG, "The Wifi Status is disconnected, Don't join Group For now");
		} else if (isWifiConnectedLastCheck == false) { 
			// Current Status changed Disconnected->Connected, need more check
			if (connManager.getActiveNetworkInfo() == null){
				Log.v(TAG, "Wifi Connected, but No Activite Network Information");
			} else if (connManager.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED) {
				Log.v(TAG, "Wifi Connected, but Network Status is unavailable");
			} else {
				// Wifi becomes Enabled, Need torn down JoinGroup first and then
				// JoinGroup for MulticastSocket Receiving
				Log.v(TAG, "Wifi Connected, Network Status is just changed to CONNECTED, need join the Multicast Group");
				// The flag becomes true only when both Wi-Fi and the active network are connected;
				// if only Wi-Fi is up, the flag stays false and the check is repeated on the next
				// timeout.
				isWifiConnectedLastCheck = true;
				needJoin = true;
			}
		}
		return needJoin;
    }
    
    /**
     * Read-only check: true when the hash has no recorded time or was last recorded more than
     * SAME_PICTURE_DO_NOT_SHOW_DURATION_MS ago.
     */
    private static boolean isNotComplete(String hashMD5) {
    	boolean retValue = true; // default set isNotComplete as true
    	long lastTimeSeen = settings.getLong(hashMD5, -1);
    	if (lastTimeSeen != -1 ) {
    		long timeDiff = System.currentTimeMillis() - lastTimeSeen;
    		if (timeDiff <= Sender.SAME_PICTURE_DO_NOT_SHOW_DURATION_MS) {
    			retValue = false;
    		}
    	}
    	return retValue;
    }
    
    /**
     * The name is "AirChat-" plus the current milliseconds, stored under "MySSID" on first use so
     * later calls return the same name; without settings a new name is made on every call.
     */
    public static String GetUniqueSSID() {
	String UniqueSSID = null;
	if (settings == null) {
	    Log.v(TAG, "The settings has null pointer, check initial, SSID will be tempetory");
	    UniqueSSID = "AirChat-" + String.valueOf(System.currentTimeMillis());
	} else {
	    UniqueSSID = settings.getString("MySSID", null); // Prefer to reuse the same name
	    if ( UniqueSSID == null ) {
	    	UniqueSSID = "AirChat-" + String.valueOf(System.currentTimeMillis());
	    	settingEditor.putString("MySSID", UniqueSSID);
	    	settingEditor.commit();
	    }
	}
	return UniqueSSID;
    }
    
    /**
     * @return true if the snap has been not displayed within "SAME_PICTURE_DO_NOT_SHOW_DURATION_MS" ,
     * otherwise return false 
     */
    private static boolean needDisplayAndSetTimeOfSeen(String hashMD5) {
    	boolean retValue = true; // default set it display
    	if (settings == null) Log.v(TAG, "The settings is null pointer, check initial");
        long lastTimeSeen = settings.getLong(hashMD5, -1);
        if (lastTimeSeen == -1) { // add first seen time
        	settingEditor.putLong(hashMD5, System.currentTimeMillis());
        	settingEditor.commit();
            
        } else {
        	long timeDiff = System.currentTimeMillis() - lastTimeSeen;
            if ( timeDiff > Sender.SAME_PICTURE_DO_NOT_SHOW_DURATION_MS ){
            	settingEditor.putLong(hashMD5, System.currentTimeMillis());
            	settingEditor.commit();
            } else {
            	retValue = false; // the snap is already displayed within the valid time window
            }
        }
        return retValue;
    }
    
    /**
     * Sends the absolute path in the "img" extra of a broadcast; does nothing without a context or
     * when the file is missing or empty.
     */
    private static void displayImage(File snapFile) {
    	if ( context == null ) return;
    	if (snapFile.exists() && snapFile.length()>0) {
			Intent intent = new Intent(); //Create an intent with a given name
		    intent.setAction("com.pelvarix.familycloudseafile.SnapPhotoBroadcast"); //Put information in the intent
		    intent.putExtra("img", snapFile.getAbsolutePath());
		    context.sendBroadcast(intent);
    	}
    }
    
    /**
     * Collects every file in the temp directory whose name starts with "airChat_", in whatever
     * order listFiles returns them.
     */
    static ArrayList<File> needCombineDisplay() {
    	ArrayList<File> fileList = new ArrayList<File>();

        File root = new File(DataManager.getExternalTempDirectory());
	File[] files = root.listFiles();
        
	for (File file : files) {
	    if ((file.getName()).startsWith(RECEIVER_SAVED_FILE_PREFIX.replace("/", ""))) {
		fileList.add(file);
	    }
	    Log.v(TAG, file.getName());
	}
	
	return fileList;
    }
    
    /**
     * Folds the list pairwise: with three files it combines f0 and f1, then combines that result
     * with f2. It returns null for fewer than two files.
     */
    static String combilePictures(ArrayList<File> fileList) {
        String filename = null;
        if (fileList.size()>1) {
           	filename = BitmapHelper.combineImages(fileList.get(0), fileList.get(1));
        	for (int i = 2; i < fileList.size(); i++) {
        		filename = BitmapHelper.combineImages(new File(filename), fileList.get(i));
        	}
        }
	return filename;
    }

    /**
     * Displays the saved file with the given MD5, combining it with the other received pictures if there are any.
     */
    static void displayFileWithMD5(String hashMD5, boolean isLocalPhoto,  String fileType) {
    		String filename = checkFileAlreadySaved(hashMD5, fileType);
    		if(filename == null) { 
    			Log.v(TAG, "Can not display this file " + hashMD5 + " " +fileType);
    		} else if (!needDisplayAndSetTimeOfSeen(hashMD5)) {
    			// display a picture only after more than SAME_PICTURE_DO_NOT_SHOW_DURATION_MS
    			Log.v(TAG, "The file just seen on screen " + hashMD5);
    		} else {
		    final ArrayList<File> toBeDeleted = needCombineDisplay();
		    if ( toBeDeleted != null && toBeDeleted.size() > 1 ) {
			Log.v(TAG, "Need combine pictures");
			String combiledFile = combilePictures(toBeDeleted);
			if (combiledFile != null ) {
			    filename = combiledFile;
			    // remove the combined source pictures a while later
			    Thread postDelete = new Thread() {
				@Override public void run() {
			    		// The sources are deleted 5 s later on a separate thread, so the calling
			    		// receive loop is not blocked.
			    		try { Thread.sleep(5000); }
			    		catch (InterruptedException e) { Log.e(TAG, "InterruptedException on postDisplay Thread"); e.printStackTrace(); }
	    				for (File file : toBeDeleted) {
	    						file.delete();
	    				}
				}
			    };
			    postDelete.start();
			}
		    }
			if (isLocalPhoto) {
			    final String fileToBeDisplayed = filename;
			    Thread postDisplay = new Thread() {
				@Override public void run() {
			    		try { Thread.sleep(5000); }
			    		catch (InterruptedException e) { Log.e(TAG, "InterruptedException on postDisplay Thread"); e.printStackTrace(); }
			    		displayImage(new File(fileToBeDisplayed));
				}
			    };
			    postDisplay.start();
			} else {
			    Log.v(TAG, "Display " + filename + " on screen");
			    displayImage(new File(filename));
			}
		}
    }

    /**
     * Delegates each packet and each timeout to SessionManager. After any packet the timeout drops
     * to 900 ms, and it returns to the one-hour idle timeout when handleTimeout returns false. A
     * null socket is retried every 5 s, and an I/O error from setSoTimeout ends the method through
     * the outer catch.
     */
    public static void receiveOnDataChannelMultiSession() {
	SessionManager sessionManager = new SessionManager();
	try {
	    byte[] buffer = new byte[Sender.UDP_MAX_SIZE];
	    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	    
	    while (true) {
		try {
		    mSocketDataChannel.receive(packet);
		} catch (SocketTimeoutException timeoutError) {
		    if (sessionManager.handleTimeout() == false) {
			mSocketDataChannel.setSoTimeout(TIMEOUT_IDLE_MS);	// Long Time Sleep
		    }
		    continue;
		} catch (IOException readError) {
		    Log.v(TAG, "IO Exception on Data Channel");
		    readError.printStackTrace();
		    continue;
		} catch (NullPointerException nullError) {
		    nullError.printStackTrace();
		    try {
			Thread.sleep(5000);	// 5 sec block
		    } catch (InterruptedException sleepError) {
			sleepError.printStackTrace();
		    }
		    continue;
		}
		mSocketDataChannel.setSoTimeout(TIMEOUT_TRANSFER_MS);	// transfer mode timeout

		sessionManager.handleReceivedPacket(packet);
	    }
	} catch (IOException e) {
	    Log.e(TAG, "IOException on Data Channel " + e.toString());
	    e.printStackTrace();
	}
    }

    /**
     * Single-session reassembly. currentSession, slices and slicesCol track the open session,
     * imageData holds the payload, fileSizeStored counts file bytes, and json holds the metadata
     * slice. Timeouts request resends, and completion saves the file and displays it.
     */
    public static void receiveOnDataChannel() {
	try {
	    boolean sessionAvailable = false;
	    int resendTimes = 0, currentSession = 0, slicesStored = 0, fileSizeStored = 0;
	    boolean debug = true;
	    int slices = 0;
	    short session = 0;
	    JSONObject json = null;
	    byte[] imageData = null;
	    byte[] buffer = new byte[Sender.UDP_MAX_SIZE];
	    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	    boolean withExtraInfo = false;
	    
	    // Per-slice receipt marks (1 means stored), sent along with resend requests so the sender
	    // can tell which slices are missing.
	    int[] slicesCol = null;
	    InetAddress senderAddress = null;
		
	    while (true) {
		    try {
			mSocketDataChannel.receive(packet); // Data Channel Socket Timeout

		} catch (SocketTimeoutException timeoutError) {
			// Resends are considered only while a session is open, incomplete and under the resend
			// limit. If the metadata shows the file already exists under either prefix, it is
			// displayed instead; otherwise odd counts ask the sender directly and even counts ask
			// the control group, e.g. count 1 goes to the sender and count 2 to the group.
			if (sessionAvailable && (slicesStored != slices) && resendTimes < MAX_RESEND_TIMES) {
                               Log.v(TAG, "This session have packet loss, slicesStored is "+String.valueOf(slicesStored) + "Slices is " + String.valueOf(slices)
				      + " Resend time is "+ String.valueOf(resendTimes));
			       String fileType = null;
			    	String hashMd5=null;
				String userID=null;
				String savedFilename=null;
			       if (json != null) {
			       try {
				   fileType = json.get("fileType").toString();
			       } catch ( JSONException jsonError ) {
				   // Just work around one of bugs running on iphone5, no need report exception
				   Log.v(TAG, "Workarround iOS bug.");
				   // The file type defaults to "jpg" when the metadata lacks it.
				   fileType = "jpg";
				   jsonError.printStackTrace();
			       }
				try {
				    hashMd5 = json.get("hashMd5").toString();
				    userID =json.get("userID").toString();
				    savedFilename=checkFileAlreadySaved(hashMd5, fileType);
				} catch (JSONException e) {
				    Log.e(TAG, "json exception when need check if file local saved");
				    e.printStackTrace();
				} 
			       }
				// Without metadata no request can be built, so the session simply falls through to
				// the reset below.
				if ( json!=null && savedFilename==null ) { // don't resent duplicated
				    Log.v(TAG, "This Json Need resend. MD5 is "+hashMd5);
					resendTimes++;
					if ( resendTimes < MAX_RESEND_TIMES ) {
						mSocketDataChannel.setSoTimeout(TIMEOUT_TRANSFER_MS);
						// alternate between the sender itself and the control channel group
						if (resendTimes%2==1 )
						    Sender.sendResendRequest(json, slicesCol, session, senderAddress);
						else  
						    Sender.sendResendRequest(json, slicesCol, session, mCtlChannelIA);
						continue;
					}
					Log.v(TAG, "Too Many Resend request sent, need discard this photo");
				} else if ( hashMd5 != null ) {
					Log.v(TAG, "Packet loss, but have saved before. UserID is " + userID );
					displayFileWithMD5(hashMd5, isLocalPhoto(userID), fileType);
				}
			}
			if (debug) {
			    Log.v(TAG, "TO on DATA, sessionAvailable is "+ String.valueOf(sessionAvailable)
				  + " resendTimes is " + String.valueOf(resendTimes) + " Timeout Value is " + String.valueOf(TIMEOUT_IDLE_MS));
			}
			// After a timeout the session is closed, so later slices are ignored until a new start
			// packet arrives; the buffers stay allocated until that start packet replaces them.
			sessionAvailable = false;
			resendTimes = 0;
			currentSession = 0;
			mSocketDataChannel.setSoTimeout(TIMEOUT_IDLE_MS);
			continue;
				
		} catch (IOException readError) {
			Log.v(TAG, "IO Exception on Data Channel");
			readError.printStackTrace();
			continue;
		} catch (NullPointerException nullError) {
			nullError.printStackTrace();
			try {
			    Thread.sleep(5000);	
			} catch (InterruptedException sleepError) {
			    sleepError.printStackTrace();
			}
			continue;
		}
		
		mSocketDataChannel.setSoTimeout(TIMEOUT_TRANSFER_MS);	// transfer mode timeout

		// Header layout: byte 0 holds the flags and type, byte 1 the session, bytes 2-3 the slice
		// count, 4-5 the slice capacity, 6-7 the slice index and 8-9 the payload size, all
		// big-endian. For example, 0x01, 0x2C in bytes 2-3 give 300 slices.
		byte[] data = packet.getData();
		
		session = (short) (data[1] & 0xff);
		slices =  ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		int maxPacketSize = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
		int currentSlice = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
		int size = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
		int type = data[0] & Sender.SESSION_TYPE_MASK;
		
		// A session opens only on a start-flagged packet whose number differs from the current
		// one, so a repeated start packet of the same session does not wipe its progress.
		if ((data[0] & Sender.SESSION_START) == Sender.SESSION_START && session != currentSession) { 
			    sessionAvailable = true;
			    currentSession = session;
			    slicesStored = 0;
			    fileSizeStored = 0;
			    try {
				    // The buffer is sized slices × capacity, e.g. 300 × 1000 = 300000 bytes. The
				    // product of two 16-bit values can overflow int to a negative number, which
				    // the catch handles by dropping the session, as it does when memory runs out.
				    imageData = new byte[slices * maxPacketSize];
			    } catch (NegativeArraySizeException | OutOfMemoryError sizeError) {
				    Log.e(TAG, "No room for Session[" + session + "] of " + slices + " slices, drop it");
				    sessionAvailable = false;
				    continue;
			    }
			    slicesCol = new int[slices];
			    json = null;
			    withExtraInfo = false;
		}
		
		if (!sessionAvailable) {
		    Log.v(TAG, "Session[" + session + "] Not Available, Slice: " + currentSlice + " Slices Total: " + slices);
		    continue;
		} else {
		    // The source of the latest accepted packet is kept as the unicast target for resend
		    // requests.
		    senderAddress = packet.getAddress();	// hold the sender ip
		}

	
		if (sessionAvailable && (session == currentSession)) {
		    // Accepts only in-range slice indices that have not been stored yet; repeats fall to
		    // the duplicate branch.
		    if (slicesCol!=null && currentSlice < slicesCol.length && slicesCol[currentSlice] == 0) {
				boolean isJson = (Sender.SESSION_DATA_JSON_STR & type) == Sender.SESSION_DATA_JSON_STR;
				// The metadata slice goes to offset 0. Once it has been seen it occupies slice 0,
				// so data slice i lands at (i-1) × capacity, e.g. slice 3 with capacity 1000 at
				// 2000; without it, slice i lands at i × capacity.
				int offset = isJson ? 0 : (withExtraInfo ? currentSlice - 1 : currentSlice) * maxPacketSize;
				// A packet is rejected when its offset is negative, its payload would overrun the
				// buffer or the received datagram, or the file bytes would exceed the buffer.
				// Rejected slices stay unmarked so they can still arrive again.
				if (offset < 0 || size > imageData.length - offset || size > packet.getLength() - Sender.HEADER_SIZE
						|| (!isJson && size > imageData.length - fileSizeStored)) {
					Log.v(TAG, "Invalid Packet, Slice is " + currentSlice);
					continue;
				}
				slicesCol[currentSlice] = 1;
			
			if (isJson) {
			    withExtraInfo = true;
				// The metadata is parsed immediately because data slice 1 also writes at offset 0
				// and overwrites it.
				System.arraycopy(data, Sender.HEADER_SIZE, imageData, 0, size);
				try {
				    json = new JSONObject(new String(imageData));	
				    if (debug) Log.v(TAG, "JSON STR is "+json.toString());
				} catch (JSONException e) {
				    json = null;
				    Log.e(TAG, "JSONException in receiver thread");
				    e.printStackTrace();
				}
			} else {
			    // the JSON header takes the first slice, so data slices shift down by one
			    System.arraycopy(data, Sender.HEADER_SIZE, imageData, (withExtraInfo ? currentSlice - 1 : currentSlice) * maxPacketSize, size);
				// Only file bytes are counted; this total is the length written to disk and the
				// size compared against an existing file.
				fileSizeStored+=size;  
			}
			slicesStored++;
			
		    } else {
				Log.v(TAG, "Dup Packet, Slice is " + currentSlice);
		    }
		} else {
			Log.v(TAG, "Unwanted Packet SessionAvailable is " +sessionAvailable +" Session is " + session + " CurrentSession is " + currentSession);
			continue;
		}

		// The count includes the metadata slice, so completion means every announced slice has
		// arrived.
		if (slicesStored == slices) {
		    // Processing the image data
		    String fileType = "jpg";
		    String hashMD5 = null;
		    sessionAvailable = false;
		    // -1 cannot equal any received session number (0 to 255), so the next start packet
		    // always opens a new session.
		    currentSession = -1;
			resendTimes = 0;
		    mSocketDataChannel.setSoTimeout(TIMEOUT_IDLE_MS);
				
		    if (json != null) {
		    	try {
				    fileType = json.get("fileType").toString();
				} catch ( JSONException jsonError ) {
				    // Just work around one of bugs running on iphone5
				    Log.v(TAG, "Work arround iOS bug");
				    fileType = "jpg";
				    jsonError.printStackTrace();
				}
		    
		    	try {
		    		hashMD5 = json.get("hashMd5").toString();
		    	} catch (JSONException e) {
				 Log.e(TAG, "JSONException before the display, need calc from image data"); 
				    e.printStackTrace();
		    	}
		    }
		    	
				// Without a hash in the metadata, the name comes from hashing the reassembled
				// buffer.
				if(hashMD5==null){
					hashMD5 = Sender.MD5_Hash(imageData);
				}
				
				// The hash and the type become part of a path, so any value containing a separator
				// or NUL is discarded.
				if (!isPlainFileNamePart(hashMD5) || !isPlainFileNamePart(fileType)) {
					Log.e(TAG, "Invalid file name in session, discard this photo");
					continue;
				}
				
		    	String filename = RECEIVER_SAVED_FILE_PREFIX + hashMD5;
				filename = DataManager.getExternalTempDirectory() + filename + "." + fileType;
		    	
		    	
		    	File snapFile = new File(filename);
				if(debug) Log.v(TAG, "The snapFile.length() is " +snapFile.length() + ", fileSizeStored is " + fileSizeStored);
				// Writes only when no file exists or its length differs from the received size; a
				// stale file is deleted first, and a write failure skips display.
				if(!snapFile.exists() || (snapFile.length() != fileSizeStored)){
					if (snapFile.exists()) {
						snapFile.delete();                                            
					}
			    	try (OutputStream out = new FileOutputStream(snapFile)) {
			    		out.write(imageData, 0, fileSizeStored);
			    		out.flush();
			    	} catch (IOException writeError) {
			    		Log.e(TAG, "Can't save the photo " + writeError.toString());
			    		continue;
			    	}
					
				}
				
				try {
					// A photo counts as local only when the metadata's userID equals this device's
					// ID; a missing userID goes to the catch and the photo is displayed as remote.
					boolean isLocalPhoto = json != null && isLocalPhoto(json.get("userID").toString());
				    displayFileWithMD5(hashMD5, isLocalPhoto,fileType);
				} catch (JSONException e) {
					// Workarround the iPhone bug
					displayFileWithMD5(hashMD5, false,fileType);
					Log.e(TAG, "Json Exception happened in DataChannel Receiver, display the image imedially");
				    e.printStackTrace();
				}
		}
	    }
	} catch (IOException e) {
	    Log.e(TAG, "IOException on Data Channel " + e.toString());
	    e.printStackTrace();
	}
    }

    /**
     * Always false while deviceID is null.
     */
    static boolean isLocalPhoto (String photoUserDeviceID) {
	boolean isLocal = (((deviceID!=null) && (deviceID.equals(photoUserDeviceID)))? true : false);
	return isLocal;
    }

    /**
     * null is accepted, so callers whose values are null build a name containing the text "null".
     */
    private static boolean isPlainFileNamePart(String part) {
		return part == null || (part.indexOf('/') < 0 && part.indexOf(File.separatorChar) < 0 && part.indexOf('\0') < 0);
    }

    /**
     * Tries the received-file name first, then the sender's copy, and returns the first full path
     * that exists, or null. For hash "abc" and type "jpg" it checks <temp>/airChat_abc.jpg and
     * then <temp>/saved_abc.jpg.
     */
    static String checkFileAlreadySaved(String hashMD5, String fileType) {
		String filename = "";
		String retval = null;
		
		if (!isPlainFileNamePart(hashMD5) || !isPlainFileNamePart(fileType)) {
			return null;
		}
		
		filename = RECEIVER_SAVED_FILE_PREFIX + hashMD5;
		filename = DataManager.getExternalTempDirectory() + filename + "." + fileType;
		
		File snapFile = new File(filename);
		boolean isExist = snapFile.exists();
		
		if (isExist) {
			Log.v(TAG,"This missing part can be retransmit");
			retval = filename;
		}
		else {
			filename = SENDER_SAVED_FILE_PREFIX + hashMD5;
			filename = DataManager.getExternalTempDirectory() + filename + "." + fileType;
			snapFile = new File(filename);
			isExist = snapFile.exists();
			if (isExist) {
				Log.v(TAG,"This missing part can be retransmit");
				retval = filename;
			} 
		}
		return retval;
    }
	
	
    /**
     * On a timeout it optionally scans, then re-initialises only when needJoinTheMulticastGroup
     * reports a fresh connection. Read errors and a missing socket always trigger initSocket plus
     * joinGroup. Decoded JSON messages of type "resendRequest" start a unicast resend, and
     * "keepAlive" messages update the peer list.
     */
    public static void receiveOnControlChannel() {
	try {
	    byte[] buffer = new byte[Sender.UDP_MAX_SIZE];
	    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	    while (true) {
		boolean needReinitSocket = false;
		try {
		    mSocketCtlChannel.receive(packet);
		} catch (SocketTimeoutException timeoutError) {
		    // Trigger Auto Scanner
		    if ( LocalButlerSettingBean.getAirChatConnect().equalsIgnoreCase("auto") ) {
		    	Scanner.doScan();
		    }
		    try {
		    	if (!needJoinTheMulticastGroup()) continue;
		    	needReinitSocket = true;
		    } catch (IOException ioError) {
				Log.e(TAG, "IOException on Channel Receiver" + ioError.toString());
				ioError.printStackTrace();
				needReinitSocket = true;
		    }
		} catch (IOException readError) { // Error Happened on Multi cast socket
		    Log.e(TAG,"Error on control Socket, IOException, needReinitSocket.");
		    needReinitSocket = true;
		} catch (NullPointerException nullError) {
		    Log.e(TAG, "Error on control Socket, Null pointer, needReinitSocket.");
		    needReinitSocket = true;
		}
		if(needReinitSocket){
		    initSocket();
		    joinGroup();
		    continue;
		}

		byte[] data = packet.getData();
		int type = data[0] & Sender.SESSION_TYPE_MASK;
		short session = (short) (data[1] & 0xff);
		int slices = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		int size = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
		int currentSlice = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
		int payloadLen = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
		
		// Guards the copy below: the declared payload may not run past the received datagram.
		if (payloadLen > packet.getLength() - Sender.HEADER_SIZE) {
		    Log.v(TAG, "Invalid Packet on Control Channel, payload length is " + payloadLen);
		    continue;
		}
		if ((Sender.SESSION_DATA_JSON_STR & type) == Sender.SESSION_DATA_JSON_STR) {
		    // Control Message in Json
		    byte[] jsonData = new byte[payloadLen];
		    System.arraycopy(data, Sender.HEADER_SIZE, jsonData, 0, payloadLen);
		    JSONObject json = null;
		    try {
				json = new JSONObject(new String(jsonData));
				String pType = json.getString("type");
				if (pType.equals("resendRequest")) {
				    String hashMD5 = null;
				    String fileType = null;
				    String filename = null;
				    try {
						fileType = json.getJSONObject("fileInfo").getString("fileType");
					} catch ( JSONException jsonError ) {
					    // Just work around one of bugs running on iphone5
					    Log.v(TAG, "Work arround iOS bug");
					    fileType = "jpg";
					    jsonError.printStackTrace();
					}
			
					try {
					    hashMD5 = json.getString("hashMd5");
					} catch (JSONException e) {
					    Log.e(TAG, " No HashMD5 value, can't resend for sure");
					    e.printStackTrace();
					    // Without a hash the file cannot be located, so the request is dropped.
					    continue;
					}
					// Transmit file here
					filename = checkFileAlreadySaved(hashMD5, fileType);
					// Serves only requests for files present under either prefix and ignores new
					// ones while a resend is running.
					if (filename != null && isResending()==false) {
					    Log.v(TAG, "Peer IP " + packet.getAddress().toString() + " Json Message " + json.toString());
					    Log.v(TAG, "This missing part can be retransmit");
					    final InetAddress sendToAddress = packet.getAddress();
					    final JSONObject jsonHeader = json;
					    final String fileSaved = filename;
					    // The flag is set before the thread starts, so a second request arriving
					    // meanwhile is skipped; the worker clears it after sending, even when the
					    // send throws a JSONException.
					    setResendingFlag(true);
					    Thread thread = new Thread() {
						    @Override public void run() {
							try {
							    Sender.resendOneFileToUnicastAddressWithMissingSlice(jsonHeader, sendToAddress, fileSaved);
							} catch (JSONException e) { Log.e(TAG, "resendOneFileToUnicastAddressWithMissingSlice JsonException"); e.printStackTrace(); }
							setResendingFlag(false);
						    }
						};
					    thread.start();
					}
				} else if ( pType.equals("keepAlive") ) { 
				    JSONArray peers = null;
					try {
				    	peers = json.getJSONArray("peers");
					} catch (JSONException e) {
						Log.v(TAG, "No Peers from " + packet.getAddress().toString());
						peers = new JSONArray();
					}
					peers.put(packet.getAddress().toString().replace("/", "")); // add sender to Peer list
					final JSONArray peersCopy = peers;
					Thread thread = new Thread() {
					    @Override public void run() {
					    	Sender.updateAllPeerFromJSONArray(peersCopy);
					    }
					};
					thread.start();
				}
			} catch (JSONException e) {
				Log.e(TAG, "No Json Data on Control Channel");
				e.printStackTrace();
			}
		}
	    }
	} catch (NullPointerException outerError) {
	    Log.e(TAG, "Has NullPointerException on Control Channel");
	    outerError.printStackTrace();
	    return;
	}
    }

    /**
     * Listens for the Wi-Fi access-point state extra "wifi_state": on state 10 it releases locks
     * and leaves the groups, on 13 it takes locks and joins them, and it ignores every other
     * value.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

	@Override public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
		int state = intent.getIntExtra("wifi_state", 0);
		Log.v(TAG, "AP State changed to " + String.valueOf(state));
		switch (state) {
		case 10:	// disable
		    releaseLocks();
		    leaveGroup();
		    Log.v(TAG, "Leave the Group");
		    break;
		case 13:	// enabled
		    requireLocks();
		    joinGroup();
		    Log.v(TAG, "Join the Group");
		    break;
		}
	    }
	}
    };

    /**
     * Follows the Wi-Fi radio state: when disabling it leaves the groups, when disabled it also
     * releases the locks, and when enabled it rebuilds the sockets and rejoins.
     */
    private static BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {

	@Override public void onReceive(Context context, Intent intent) {
	    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	    switch (wifiState) {
	    // DISABLED has no break, so after releasing the locks it also runs the leaveGroup of
	    // DISABLING.
	    case WifiManager.WIFI_STATE_DISABLED:
		// Release LOCK
		releaseLocks();
	    case WifiManager.WIFI_STATE_DISABLING:
		try {
		    leaveGroup(); // Leaving Group
		} catch (NullPointerException e) {
		    e.printStackTrace();
		    Log.v(TAG, "Leave Group Failed in WIFI Status Listener, NullPointerException");
		}
		break;
	    case WifiManager.WIFI_STATE_ENABLING:
		// Don't need care
		break;
	    case WifiManager.WIFI_STATE_ENABLED:
		Thread thread = new Thread() {	// waits for the network off the main thread
		    @Override public void run() {
			// If no network comes up, nothing is rebuilt here; the control loop's reconnect check
			// re-initialises the sockets once needJoinTheMulticastGroup sees the connection.
			if ( !waitingForNetworkConnectedWithTimeout() ){
				Log.v(TAG,"WIFI Enabled bug Network isn't. Need init later");
				return;
			}
			initSocket(); 
			requireLocks();
			joinGroup();
		    }
		};
		thread.start();
		break;
	    case WifiManager.WIFI_STATE_UNKNOWN:
	    default:
		break;
	    }
	}
    };
}
