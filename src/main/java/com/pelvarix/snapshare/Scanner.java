/*
 * Keeps the device on a Wi-Fi access point whose SSID contains "AirChat". init stores the
 * WifiManager, so it must precede doScan. Each doScan either uses up one skip turn, or sets 30
 * skip turns when already on such a network. Otherwise it joins the first matching open network
 * from the scan results and sets MAX_JOIN_RETRY skip turns.
 */
package com.pelvarix.snapshare;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class Scanner {
	private static String TAG = "SESSION";

	private static WifiManager mWifiManager = null;	
	private static List<ScanResult> mScanResults = null;
	
	private static int MAX_JOIN_RETRY = 10;
	private static int mSkipScanningTurns = 0;

	public static void init(WifiManager wifiManager) {
		mWifiManager = wifiManager;
		mWifiManager.startScan();
	}
	
	/**
	 * Passing false re-enables each saved network without disabling the others. This undoes the
	 * disabling done by enableNetwork(netId, true) in joinAP.
	 */
	private static void enableAllNetwork() {
		List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
		for(WifiConfiguration wifiConf : configList) {
			mWifiManager.enableNetwork(wifiConf.networkId, false);
		}
	}

	
	public static void joinAP(ScanResult result) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // A plain SSID must be wrapped in double quotes, so AirChat-1 becomes "AirChat-1".
        // KeyMgmt.NONE configures it as an open network.
        wifiConfig.SSID = String.format("\"%s\"", result.SSID);

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = mWifiManager.addNetwork(wifiConfig);
        mWifiManager.setWifiEnabled(true);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(netId, true);
        mWifiManager.reconnect();
        //wait for wifi to be enabled for maximum time
        Receiver.waitingForWifiEnabledWithTimeout();
        //enable all network after join the AP for example AirChat
        enableAllNetwork();
	}
	
	public static boolean isInAirChatAP() {
		boolean inAirChatAP = false;
    	WifiInfo currentWifi = mWifiManager.getConnectionInfo();
    	// A substring match, so it holds whether or not getSSID returns the name in quotes.
    	if (currentWifi != null && currentWifi.getSSID() != null && currentWifi.getSSID().toString().contains("AirChat")) {
    		inAirChatAP = true;
    		Log.v(TAG, "Current is in AirChat AP " + currentWifi.getSSID());
    	}
    	return inAirChatAP;
	}
	
	public static void doScan() {
		
		// After a join, the next 10 calls return at once, giving the connection time to come up.
		if (mSkipScanningTurns > 0) {
			mSkipScanningTurns --;
			return;
		}
		//if is in an AirChat AP return
		if (isInAirChatAP()) {
			//skip 30 turns
			mSkipScanningTurns = 30;
			return;
		}
		//otherwise look for available AP with AirChat inside
		try {
			mWifiManager.startScan();
			// startScan only requests a scan, so these results may come from an earlier completed
			// scan.
			mScanResults = mWifiManager.getScanResults();
			for (ScanResult result : mScanResults) {
				if (result.SSID.contains("AirChat")) {
					//join this AP and skip MAX_JOIN_RETRY turns
					mSkipScanningTurns = MAX_JOIN_RETRY;
					Log.v(TAG, "Let's join this AP " + result.toString());
					joinAP(result);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
