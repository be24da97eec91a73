/*
 * Handles two Cordova actions. "SnapPhoto" reads "filepath" and "user" from a JSON string and
 * starts a background thread that sends that file through Sender. "SetAirChatChannel" parses the
 * data as an integer and hands it to ChannelManager. Failures inside either action are only
 * printed. execute returns true for every action, unknown ones included, and never calls back.
 */
package com.pelvarix.plugin;

import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.snapshare.Sender;
import com.pelvarix.snapshare.channelmanager.ChannelManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapPhotoPlugin extends CordovaPlugin {
	private static final String SNAPPHOTO = "SnapPhoto";
	private static final String SETAIRCHATCHANNEL = "SetAirChatChannel";

	@Override
	public boolean execute(String action, String data,
			CallbackContext callbackContext) throws JSONException {

		if (SNAPPHOTO.equals(action)) {
			// The JSON parsing sits outside the try, so a malformed string or a missing key throws
			// JSONException out of execute.
			JSONObject params = new JSONObject(data);
			String fileUrl = params.getString("filepath");
			String user = params.getString("user");
			String filepath = fileUrl.replaceAll("file://", "");

			try {
				SnapPhoto(filepath, user);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else if (SETAIRCHATCHANNEL.equals(action)) {
			try {
				// A non-numeric value throws NumberFormatException, which the catch below
				// swallows, and the channel stays unchanged.
				int channel = Integer.parseInt(data);
				Log.v("SESSION","Set to channel " + data);
				ChannelManager.SetChannelID(channel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	private void SnapPhoto(String filename,String username) throws Exception {
		
			SnapThread sendThread =  new SnapThread(filename, username);
			sendThread.start();
	}
	
	private class SnapThread extends Thread
	{
		String filename = null;
		String username = null;
		SnapThread(String filePath,String userName)
		{
			filename = filePath;
			username = userName;
			// Runs at maximum priority so the send is scheduled ahead of normal-priority threads.
			this.setPriority(Thread.MAX_PRIORITY);
		}
		public void run() {
			// The connect setting is forced to "auto" before sending, unless it already reads
			// "auto" in any letter case.
			if (!LocalButlerSettingBean.getAirChatConnect().equalsIgnoreCase("auto"))
			{
				LocalButlerSettingBean.setAirChatConnect("auto"); 
			}
			Sender.sendOneFile(filename,username);
		}
	}

}
