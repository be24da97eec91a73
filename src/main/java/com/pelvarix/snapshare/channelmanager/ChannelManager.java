package com.pelvarix.snapshare.channelmanager;

import android.util.Log;

/**
 * The AirChat channel this phone is on. Snaps sent on another channel are dropped.
 */
public class ChannelManager {
	private static final String TAG = "SESSION";

	private static volatile int mChannelID = 0;

	public static void SetChannelID(int channelID) {
		Log.v(TAG, "AirChat channel is now " + String.valueOf(channelID));
		mChannelID = channelID;
	}

	public static int getChannelID() {
		return mChannelID;
	}

	/**
	 * A session is at channel 0 until its JSON slice tells its channel, so channel 0 always passes.
	 */
	public static boolean isChannelIDValid(int channelID) {
		return channelID == 0 || channelID == mChannelID;
	}
}
