package com.pelvarix.familycloud.butler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.girl.beauty.R;
import com.pelvarix.familycloud.listen.NotificationDeleteReceiver;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.plugin.ActNativeCallJSService;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the notices that wait to be shown: one of new photos shared with the family and one of
 * local photos not shared yet. A notice is shown as a system notification (sendNotiOnly), or as
 * that and through the page's notification callback (sendNotification).
 */
public class LocalButlerMonitor {
	private static final String TAG = "LocalButlerMonitor";

	// the delete intent's "type" of each notice (NotificationDeleteReceiver)
	public static final String NEWSHARED = "newShared";
	public static final String LOCALUNSHARED = "localUnshared";

	// notification ids; 1 is the page's own notifications
	public static final int NEWPHOTO_NOTI_ID = 2;
	public static final int UNSHARED_NOTI_ID = 3;

	private static LocalButlerMonitor instance = null;

	private NotificationStruct newPhotoNS = null;
	private NotificationStruct unsharedNS = null;

	private LocalButlerMonitor() {
	}

	public static synchronized LocalButlerMonitor getInstance() {
		if (instance == null) {
			instance = new LocalButlerMonitor();
		}
		return instance;
	}

	public synchronized NotificationStruct getNewPhotoNS() {
		return newPhotoNS;
	}

	public synchronized void setNewPhotoNS(NotificationStruct newPhotoNS) {
		this.newPhotoNS = newPhotoNS;
	}

	public synchronized NotificationStruct getUnsharedNS() {
		return unsharedNS;
	}

	public synchronized void setUnsharedNS(NotificationStruct unsharedNS) {
		this.unsharedNS = unsharedNS;
	}

	// the system notification, then the page's notification callback
	public void sendNotification(Context context, FamilyActivity activity, NotificationStruct ns) {
		sendNotiOnly(context, activity, ns);
		if (StringUtils.isNotEmpty(ActNativeCallJSService.NOTICALLBACK)) {
			JSONObject data = new JSONObject();
			try {
				data.put("value1", ns.getType());
				data.put("value2", ns.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			ActNativeCallJSService.sendJavascript(ActNativeCallJSService.NOTICALLBACK, data);
		}
	}

	// the system notification only; a tap opens FamilyActivity with the notice's message and type
	public void sendNotiOnly(Context context, FamilyActivity activity, NotificationStruct ns) {
		Log.v(TAG, "notify " + ns.getType() + ": " + ns.getMessage());
		Notification notif = new Notification(R.drawable.notifiicon1, ns.getMessage(), System.currentTimeMillis());
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;
		notif.number = ns.getCount();
		Intent notificationIntent = new Intent(context, FamilyActivity.class);
		notificationIntent.putExtra("notificationMsg", ns.getMessage());
		notificationIntent.putExtra("notificationType", ns.getType());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, ns.getId(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notif.setLatestEventInfo(context, ns.getTitle(), ns.getMessage(), contentIntent);

		Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
		deleteIntent.setAction(NotificationDeleteReceiver.ACTION);
		deleteIntent.putExtra("type", ns.getCategory());
		notif.deleteIntent = PendingIntent.getBroadcast(context, ns.getId(), deleteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(ns.getId(), notif);
	}

	/**
	 * One notice: the page's notification type (newPhoto, unSharedPhoto, welcome), the category the
	 * delete intent carries, the notification id, its title and message, and the photo count shown
	 * in the status bar.
	 */
	public static class NotificationStruct {
		private String type;
		private String category;
		private int id;
		private String title;
		private String message;
		private int count;

		public NotificationStruct(String type, String category, int id, String title, String message, int count) {
			this.type = type;
			this.category = category;
			this.id = id;
			this.title = title;
			this.message = message;
			this.count = count;
		}

		public String getType() {
			return type;
		}

		public String getCategory() {
			return category;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public int getCount() {
			return count;
		}
	}
}
