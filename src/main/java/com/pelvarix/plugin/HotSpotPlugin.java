/*
 * Switches the device's Wi-Fi hotspot on or off for the page. The work runs on a new
 * maximum-priority thread, which answers through the caller's CallbackContext when done. Opening
 * first saves the current Wi-Fi setup with Receiver, then gives the hotspot a name from
 * Receiver.GetUniqueSSID and no key management before enabling it. Closing disables the hotspot
 * and then restores the saved setup.
 */
package com.pelvarix.plugin;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import com.pelvarix.snapshare.Receiver;
import com.pelvarix.wifihotspotutils.WifiApManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that turns the Wi-Fi hotspot on and off.
 */
public class HotSpotPlugin extends CordovaPlugin {
	private static final String OPENAP = "OpenAP";
	private static final String CLOSEAP = "CloseAP";
	private CallbackContext cbContext;

	public HotSpotPlugin() {
	}

	/**
	 * Opens or closes the hotspot.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param arg
	 *            JSON object string with "filepath" and "user".
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return Always true.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, String arg,
			CallbackContext callbackContext) throws JSONException {
		cbContext = callbackContext;

		Context context = cordova.getActivity().getApplicationContext();

		// arg must be a JSON object with string fields filepath and user; otherwise JSONException
		// leaves execute before any thread starts.
		JSONObject json = new JSONObject(arg);

		String fileUrl = json.getString("filepath");
		String user = json.getString("user");

		String filepath = fileUrl.replaceAll("file://", "");

		if (OPENAP.equals(action)) {
			try {
				OpenAP(filepath, user, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (CLOSEAP.equals(action)) {
			try {
				CloseAP(filepath, user, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Returns true at once, even for an unknown action, which then never gets a result; open
		// and close answer later from their threads.
		return true;
	}

	private void OpenAP(String filePath, String userName, Context context)
			throws Exception {

		OpenAPThread openAPThread = new OpenAPThread(filePath, userName,
				context);
		openAPThread.start();
	}

	private void CloseAP(String filePath, String userName, Context context)
			throws Exception {

		CloseAPThread closeAPThread = new CloseAPThread(filePath, userName,
				context);
		closeAPThread.start();
	}

	private class OpenAPThread extends Thread {
		String filename = null;
		String username = null;
		Context context = null;
		// the call this thread answers, which a later execute does not replace
		CallbackContext cbContext = HotSpotPlugin.this.cbContext;
		OpenAPThread(String filePath, String userName, Context context) {
			filename = filePath;
			username = userName;
			this.context = context;
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			Receiver.saveWifiConfiguration();
			
			WifiApManager wifiApManager = new WifiApManager(context);
			WifiConfiguration wifiAPConfiguration = wifiApManager
					.getWifiApConfiguration();
			// When no configuration comes back, the hotspot is still enabled below, with null
			// instead of a custom configuration.
			if (wifiAPConfiguration != null) {
				wifiAPConfiguration.SSID = Receiver.GetUniqueSSID();
				// Clearing the set and adding only NONE leaves the hotspot with no passphrase.
				wifiAPConfiguration.allowedKeyManagement.clear();
				wifiAPConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				
				Log.v("SESSION", "Wi-Fi configuration is "+
						wifiAPConfiguration.toString() + 
						" SSID is " +wifiAPConfiguration.SSID);
				
				boolean setWifiAPConnectionSucc=wifiApManager.setWifiApConfiguration(wifiAPConfiguration);
				Log.e("SESSION", "Set wifi configuration success: " +String.valueOf(setWifiAPConnectionSucc));
			} else {
				Log.e("SESSION", "Can't set AP ssid on such mobile");
			}
			boolean setApSuccess=wifiApManager.setWifiApEnabled(wifiAPConfiguration, true);
			Log.v("SESSION", "Set AP success " + String.valueOf(setApSuccess));

			// Exactly one of success or error is sent, after the enable attempt.
			if (setApSuccess) {
				cbContext.success("success");
			} else {
				cbContext.error("failed");
			}
		}
	}

	private class CloseAPThread extends Thread {
		String filename = null;
		String username = null;
		Context context = null;
		CallbackContext cbContext = HotSpotPlugin.this.cbContext;
		CloseAPThread(String filePath, String userName, Context context) {
			filename = filePath;
			username = userName;
			this.context = context;
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			WifiApManager wifiApManager = new WifiApManager(context);
			wifiApManager.setWifiApEnabled(null, false);

			// Success is sent whatever the disable call did, and before the saved Wi-Fi setup is
			// restored.
			cbContext.success("success");			 
			Receiver.restoreWifiConfiguration();
		}

	}

}
