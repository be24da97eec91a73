/*
 * Robolectric tests that drive FamilyActivity through exec as its page would. Each test reads the
 * answer from the last URL loaded into appView. setUp clears the static photo-callback name and
 * the pending new-photo notice held by LocalButlerMonitor, then starts a fresh activity. tearDown
 * ends the activity and clears ActNativeCallJSService's static mainActivity. The tests cover
 * tapped notifications reaching getClickedNotification, the photos callback, starting and stopping
 * the local butler thread, and the held new-photo notice that sendNSRightNow posts.
 */
package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerThread;
import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.plugin.ActNativeCallJSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
	private ActivityController<FamilyActivity> controller;
	private FamilyActivity activity;

	@Before
	public void setUp() {
		// These are statics, so they keep their values between tests in one JVM. Resetting them
		// makes each test begin with no photos callback and no pending notice.
		ActNativeCallJSService.LOCALPHOTOSCALLBACK = "";
		LocalButlerMonitor.getInstance().setNewPhotoNS(null);
		controller = FamilyActivityStarter.start();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		activity.completeQuit();
		// Cleared by reflection so the ended activity is not left in the static field for the next
		// test.
		ReflectionHelpers.setStaticField(ActNativeCallJSService.class, "mainActivity", null);
	}

	// the page's exec; gives the script the page got back
	private String call(String action, String args) {
		activity.exec("PelvarixWebService", action, "cb", args);
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aTappedNotificationsMessageReachesGetClickedNotificationOnce() {
		call("sendNativeNotification", "[{\"message\":\"Grandma shared 3 photos\",\"title\":\"FamilySnap\",\"type\":\"newPhoto\"}]");
		// The posted notification is read by id 1. Its contentIntent's saved intent is handed to
		// newIntent to act as the user's tap.
		Notification posted = shadowOf(notifications()).getNotification(1);
		controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());

		String first = call("getClickedNotification", "[]");
		assertTrue(first, first.contains("callbackSuccess") && first.contains("Grandma shared 3 photos")
				&& first.contains("newPhoto"));
		// A second read gets an error, so a tap is reported to the page only once.
		String second = call("getClickedNotification", "[]");
		assertTrue(second, second.contains("callbackError") && second.contains("NoClickNotification"));
	}

	@Test
	public void tappingTheLatestNotificationReportsItsOwnMessage() {
		call("sendNativeNotification", "[{\"message\":\"Grandma shared 3 photos\",\"title\":\"FamilySnap\",\"type\":\"newPhoto\"}]");
		call("sendNativeWelcomeNotification", "[{\"type\":\"welcome\"}]");
		// Read after both sends, id 1 must hold the welcome notification, so the tap has to report
		// welcome and not the earlier photo message.
		controller.newIntent(shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent());
		String welcome = call("getClickedNotification", "[]");
		assertTrue(welcome, welcome.contains("\"type\":\"welcome\""));

		call("sendNativeNotification", "[{\"message\":\"Dad shared 2 photos\",\"title\":\"FamilySnap\",\"type\":\"newPhoto\"}]");
		controller.newIntent(shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent());
		String dad = call("getClickedNotification", "[]");
		assertTrue(dad, dad.contains("Dad shared 2 photos"));
	}

	@Test
	public void photosCallbackGetsTheNoticeOfPhotosReceived() {
		activity.exec("ActNativeCallJSService", "regPhotosCallBack", "cb", "[{\"functionname\":\"onPhotos\"}]");
		BackendDownloadThread.notifyStatusBarDownloadNum(2);
		// idle runs the work queued on the main looper before the page's script is read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(activity.appView).getLastLoadedUrl();
		// The script must call the registered function name with the notice text for 2 photos.
		assertTrue(page, page.contains("onPhotos(") && page.contains("2 new photos were shared with your family"));
	}

	@Test
	public void controlLocalButlerOpenAndCloseStartAndStopTheButler() throws Exception {
		call("controlLocalButler", "[{\"op\":\"open\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("butler runs once opened", butlerRunning(true));

		call("controlLocalButler", "[{\"op\":\"close\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		// butlerRunning(false) waits for the thread to vanish and returns false once it has, which
		// is what assertFalse needs.
		assertFalse("butler ends once closed", butlerRunning(false));
	}

	// whether a LocalButlerThread runs, after waiting up to 3 s for it to be as expected
	private static boolean butlerRunning(boolean expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		boolean running;
		do {
			running = false;
			// Scans every live thread's stack for a frame of LocalButlerThread, matched by class
			// name.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					running |= frame.getClassName().equals(LocalButlerThread.class.getName());
				}
			}
			// When the state already matches, it sleeps 0 ms and leaves the loop at once.
			// Otherwise it polls every 50 ms until 3 s pass, then returns what it last saw.
			Thread.sleep(running == expected ? 0 : 50);
		} while (running != expected && System.currentTimeMillis() < end);
		return running;
	}

	@Test
	public void sharedPhotosDownloadedLeadToANoticeThatSendNSRightNowSends() {
		BackendDownloadThread.notifyStatusBarDownloadNum(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The download count alone posts nothing; the notice is held until the page asks for it.
		assertNull(shadowOf(notifications()).getNotification(LocalButlerMonitor.NEWPHOTO_NOTI_ID));

		call("sendNSRightNow", "[{\"type\":\"newshared\"}]");
		Notification posted = shadowOf(notifications()).getNotification(LocalButlerMonitor.NEWPHOTO_NOTI_ID);
		// The number and the ticker text both carry the 3 reported downloads, and the tap intent
		// carries the type newPhoto.
		assertEquals(3, posted.number);
		assertEquals("3 new photos were shared with your family", posted.tickerText.toString());
		assertEquals("newPhoto", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notificationType"));
		// Sending clears the held notice, so there is none left for a second send.
		assertNull("sent once", LocalButlerMonitor.getInstance().getNewPhotoNS());
	}
}
