package com.pelvarix.familycloudseafile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.pelvarix.familycloud.seafileclient.SeafileClient;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.snapshare.Receiver;
import com.seafile.seadroid2.account.Account;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts FamilyActivity for the tests; each ends it with completeQuit. */
public class FamilyActivityStarter {

	public static ActivityController<FamilyActivity> start() {
		// Receiver keeps, per process, that its Wi-Fi listener is registered; an earlier test's app had it
		try {
			Receiver.uninit(RuntimeEnvironment.getApplication());
		} catch (IllegalArgumentException notRegisteredHere) {
			// the flag is cleared all the same
		}
		return Robolectric.buildActivity(FamilyActivity.class).setup();
	}

	/** As when the client has logged in with account: the activity makes the account's DataManager. */
	public static DataManager logIn(FamilyActivity activity, final Account account) {
		activity.seafileClient = new SeafileClient() {
			@Override
			public Account getAccount() {
				return account;
			}
		};
		Message.obtain(FamilyActivity.monitorHandle, 4661).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getDataManager();
	}
}
