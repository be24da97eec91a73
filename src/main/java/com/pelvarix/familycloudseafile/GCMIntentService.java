package com.pelvarix.familycloudseafile;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.girl.beauty.R;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerMonitor.NotificationStruct;
import com.pelvarix.familycloudseafile.utility.StatusManager;

/**
 * Receives the push messages of the family cloud (extras "type" and "message"). A message of type
 * newPhoto, unSharedPhoto or welcome posts a notification while its flag is on and run_skipped is
 * false; a tap opens FamilyActivity with notificationMsg and notificationType. The push service's
 * registration (extra "registration_id") gives the id the page reads with getNRID.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	public static final String NEWPHOTO = "newPhoto";
	public static final String UNSHAREDPHOTO = "unSharedPhoto";
	public static final String WELCOME = "welcome";

	// switched by the page (actControlNotification)
	public static boolean newSharedFlag = true;
	public static boolean unsharedFlag = true;
	public static boolean welcomeFlag = true;
	// cleared by the page (openNotification)
	public static boolean run_skipped = false;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		if (registrationId != null) {
			StatusManager.getInstance().setNrId(registrationId);
			return;
		}
		String type = intent.getStringExtra("type");
		String message = intent.getStringExtra("message");
		Log.v(TAG, "push message, type=" + type + ", message=" + message);
		if (run_skipped) {
			return;
		}
		NotificationStruct ns = null;
		if (NEWPHOTO.equals(type) && newSharedFlag) {
			ns = new NotificationStruct(type, LocalButlerMonitor.NEWSHARED, LocalButlerMonitor.NEWPHOTO_NOTI_ID,
					getString(R.string.app_name), message, 0);
		} else if (UNSHAREDPHOTO.equals(type) && unsharedFlag) {
			ns = new NotificationStruct(type, LocalButlerMonitor.LOCALUNSHARED, LocalButlerMonitor.UNSHARED_NOTI_ID,
					getString(R.string.app_name), message, 0);
		} else if (WELCOME.equals(type) && welcomeFlag) {
			ns = new NotificationStruct(type, WELCOME, 1, getString(R.string.welcome_title), message, 0);
		}
		if (ns != null) {
			LocalButlerMonitor.getInstance().sendNotiOnly(this, FamilyActivity.app, ns);
		}
	}
}
