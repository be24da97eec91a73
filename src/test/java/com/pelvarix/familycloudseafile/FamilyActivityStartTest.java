/*
 * Robolectric tests of how FamilyActivity starts. The first test builds the activity through
 * resume. It checks that a dialog holding the loading-progress view is showing and that the
 * bundled index page is in appView. Then it calls exec as the page would and reads the answer back
 * from the last URL loaded. The second test puts two camera JPEGs into the media store under a
 * fixed Android ID. It starts the activity through FamilyActivityStarter and polls
 * getMobileImagesList until both paths appear.
 */
package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import com.girl.beauty.R;
import com.pelvarix.Launcher;
import com.pelvarix.MediaStoreProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityStartTest {

	@Test
	public void startShowsSplashProgressLoadsPageAndBridgeAnswersPage() throws Exception {
		FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class)
				.create().start().resume().get();

		boolean progressShowing = false;
		// A dialog counts only if it is still showing and holds the loading_progress view; the |=
		// keeps the flag true once any one matches.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progressShowing |= dialog.isShowing() && dialog.findViewById(R.id.loading_progress) != null;
		}
		assertTrue("act_progress shown over the splash", progressShowing);
		assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());

		// As the page's exec: the answer comes back to the page as a script.
		activity.exec("PelvarixWebService", "getAppVersion", "PelvarixWebService7", "[]");
		// An exec answer reaches the page as a javascript: URL loaded into appView. The URL
		// carries the callback id given to exec and a status-0 JSON result.
		assertEquals("javascript:cordova.callbackSuccess(\"PelvarixWebService7\","
				+ "{\"status\":0,\"message\":{\"version\":\"1.0.0\"}});",
				shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void thePhonesPhotosInTheMediaStoreAreListedUnderItsAndroidId() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		MediaStoreProvider mediaStore = MediaStoreProvider.register();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		FamilyActivityStarter.jpeg(new File(camera, "one.jpg"));
		FamilyActivityStarter.jpeg(new File(camera, "two.jpg"));
		// The scan runs after both files are written, so the store lists both before the activity
		// starts and queries it.
		mediaStore.scan(camera);
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			// both, under the phone's ANDROID_ID (without a hw id no photo is stored)
			FamilyActivityStarter.await(() -> {
				activity.exec("PelvarixWebService", "getMobileImagesList", "cb", "[]");
				// The answer is JSON with slashes escaped as \/, so they are turned back into /
				// before file paths are matched.
				String photos = shadowOf(activity.appView).getLastLoadedUrl().replace("\\/", "/");
				return photos.contains(new File(camera, "one.jpg").getPath())
						&& photos.contains(new File(camera, "two.jpg").getPath());
			});
		} finally {
			// In finally, so the activity is ended even when await times out and fails.
			activity.completeQuit();
		}
	}
}
