package com.pelvarix.familycloudseafile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import com.girl.beauty.R;
import com.pelvarix.familycloud.seafileclient.SeafileClient;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.snapshare.Receiver;
import com.seafile.seadroid2.account.Account;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import seafile.server.SeafileServer;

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
		Message.obtain(FamilyActivity.monitorHandle, FamilyActivity.MSG_LOGIN_SUCCEEDED).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getDataManager();
	}

	/** Starts the Seafile stand-in on 127.0.0.1 with the account the app logs in with (settings.xml). */
	public static SeafileServer startServer(File data) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		return SeafileServer.start("127.0.0.1", 0, data, context.getString(R.string.seafile_account_email),
				context.getString(R.string.seafile_account_password));
	}

	/** As the page: names the storage box and the group (wanipChanged), then waits for the login. */
	public static void logInThroughPage(final FamilyActivity activity, SeafileServer server, String groupId)
			throws Exception {
		activity.exec("PelvarixWebService", "wanipChanged", "login", "[{\"serverhostname\":\"storagebox\","
				+ "\"newip\":\"http://127.0.0.1:" + server.getPort() + "\",\"groupid\":\"" + groupId + "\"}]");
		await(() -> activity.getDataManager() != null);
	}

	/** Runs the main looper until cond holds, for up to 30 s (the app's work runs on other threads). */
	public static void await(Callable<Boolean> cond) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** Writes a small JPEG to f, as the phone's camera would; gives f. */
	public static File jpeg(File f) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(new int[64 * 48], 64, 48, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}
}
