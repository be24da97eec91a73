/*
 * Clears the waiting notice held by the LocalButlerMonitor singleton when the delete intent of its
 * system notification arrives. Once the notice is null, the next count that FamilyActivity builds
 * starts from the new photos alone instead of adding to the dismissed total.
 */
package com.pelvarix.familycloud.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;

/**
 * A notification was swiped away: its waiting notice (extra "type") is dropped.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {
	public static final String ACTION = "notification_cancelled";
	private static final String TAG = "NotificationDeleteReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the delete intent built by sendNotiOnly carries this action, so any other intent is
		// ignored.
		if (!ACTION.equals(intent.getAction())) {
			return;
		}
		String type = intent.getStringExtra("type");
		Log.v(TAG, "notification cancelled, type=" + type);
		LocalButlerMonitor monitor = LocalButlerMonitor.getInstance();
		if (LocalButlerMonitor.NEWSHARED.equals(type)) {
			monitor.setNewPhotoNS(null);
		} else if (LocalButlerMonitor.LOCALUNSHARED.equals(type)) {
			monitor.setUnsharedNS(null);
		}
	}
}
