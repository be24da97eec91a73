/*
 * Checks what the app does with files that another member put in the group folder family, seen
 * only through the page's calls to PelvarixWebService. setUp writes the files and sets this
 * phone's ANDROID_ID, which is the id the mine file starts with. It then logs in through the page,
 * interrupts the download thread so its wait ends, and waits until downloadProcess reports three
 * files downloaded. call() runs exec and returns the last URL the web view loaded, which is the
 * script answering that call. tearDown resets StatusManager, LocalButlerMonitor and
 * PelvarixWebService's count, because they keep their state after the activity quits.
 */
package com.pelvarix.familycloud.seafileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;

import com.pelvarix.Launcher;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.PelvarixWebService;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import seafile.server.SeafileServer;

/**
 * Another member's two photos and a video in the group folder "family" of the storage box (HD
 * copies in hd/, the video in video/) and one of this phone, received as the page logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
	/**
	 * This is the start of the other member's file names: an id that is not this phone's
	 * ANDROID_ID, then the time 1400000000000, then an underscore.
	 */
	private static final String THEIRS = "f00dfeed12345678_1400000000000_";
	/**
	 * This is the clip's modified time in ms, and the video's listed date is checked against it.
	 */
	private static final long VIDEO_TIME = 1400000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SeafileServer server;
	private FamilyActivity activity;

	@Before
	public void setUp() throws Exception {
		File group = new File(tmp.getRoot(), "familycloud/family");
		new File(group, "hd").mkdirs();
		new File(group, "video").mkdirs();
		// Each file's content is its own relative path, so an hd/ copy can be told from its
		// thumbnail by its bytes.
		for (String name : new String[] { THEIRS + "beach.jpg", THEIRS + "park.jpg", "hd/" + THEIRS + "beach.jpg",
				"hd/" + THEIRS + "park.jpg", THEIRS + "clip.mp4", "video/" + THEIRS + "clip.mp4",
				"00000000000000e1_1400000000001_mine.jpg" }) {
			Files.write(new File(group, name).toPath(), name.getBytes("UTF-8"));
		}
		// The time is set after the write, since Files.write leaves the file modified at the
		// current time.
		new File(group, THEIRS + "clip.mp4").setLastModified(VIDEO_TIME);
		server = FamilyActivityStarter.startServer(tmp.getRoot());
		Launcher.setAndroidId("00000000000000e1");
		activity = FamilyActivityStarter.start().get();
		FamilyActivityStarter.logInThroughPage(activity, server, "family");
		// the download pass waits two minutes after the login, unless interrupted
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof SeafileClientDownloadThread) {
				t.interrupt();
			}
		}
		// downloadedNum 3 is the other member's two photos and video; setUp returns only once they
		// are all in.
		FamilyActivityStarter.await(() -> call("downloadProcess", "[]").contains("\"downloadedNum\":3"));
	}

	@After
	public void tearDown() {
		activity.completeQuit();
		server.stop();
		// These setters and calls reset state held beyond the activity: the group id, the
		// increment list (its answer is dropped), the pending notice and the static downloaded
		// count.
		StatusManager.getInstance().setGroupId("");
		StatusManager.getInstance().getIncrementImageList();
		LocalButlerMonitor.getInstance().setNewPhotoNS(null);
		PelvarixWebService.seaf_downloadedNum = 0;
	}

	// the page's exec; gives the script the page got back
	private String call(String action, String args) {
		activity.exec("PelvarixWebService", action, "cb", args);
		shadowOf(Looper.getMainLooper()).idle();
		// The answer reaches the page as a script loaded into appView once the main looper idles,
		// so the last loaded URL is this call's answer.
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	private JSONArray list(String action) throws Exception {
		String answer = call(action, "[]");
		// Cuts the array out of the script: it starts 10 characters after the index of "message":
		// (the length of that key with its quotes and colon) and stops 3 characters before the
		// end.
		return new JSONArray(answer.substring(answer.indexOf("\"message\":") + 10, answer.length() - 3));
	}

	private static JSONObject entry(JSONArray list, String name) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			// The name is matched as any substring of the thumb path; the first match wins, and
			// null is returned when none matches.
			if (list.getJSONObject(i).getString("thumb").contains(name)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void downloadProcessCountsTheFilesOnly() throws Exception {
		String progress = call("downloadProcess", "[]");
		assertTrue(progress, progress.contains("{\"totalNum\":3,\"downloadedNum\":3}"));
	}

	@Test
	public void theNoticeGivesTheNumberOfFilesReceived() throws Exception {
		// Waits for three such log lines from FamilyActivity before asking for the notice, so that
		// all three files have been counted.
		FamilyActivityStarter.await(() -> ShadowLog.getLogsForTag("FamilyActivity").stream()
				.filter(item -> item.msg.startsWith("monitor message 4665")).count() == 3);
		// sendNSRightNow with type newshared raises the notice now, and its ticker gives the
		// count.
		call("sendNSRightNow", "[{\"type\":\"newshared\"}]");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("3 new photos were shared with your family", shadowOf(manager)
				.getNotification(LocalButlerMonitor.NEWPHOTO_NOTI_ID).tickerText.toString());
	}

	@Test
	public void aReceivedVideoIsListedWithItsDate() throws Exception {
		// kk is the 1–24 hour; the time is formatted in the same default time zone the app runs
		// in.
		assertEquals(DateFormat.format("yyyyMMddkkmmss", new Date(VIDEO_TIME)).toString(),
				entry(list("getImagesList"), "clip").optString("dt"));
	}

	@Test
	public void directDownloadFetchesAReceivedPhotosHDCopy() throws Exception {
		// A first call, with its answer dropped, so the wait below gathers only entries added
		// after directDownload, and exactly one is expected.
		list("getIncrementImageList");
		call("directDownload", "[{\"imagePath\":\"" + THEIRS + "beach.jpg\"}]");
		final File hd = new File(Environment.getExternalStorageDirectory(),
				"FamilySnap/PelvarixFamilyCloud/actiontechd/" + THEIRS + "beach.jpg");
		final JSONArray reported = new JSONArray();
		// Answers are gathered across polls, since an entry returned once may not come back in a
		// later answer; the wait ends once any gathered entry names actiontechd.
		FamilyActivityStarter.await(() -> {
			JSONArray added = list("getIncrementImageList");
			for (int i = 0; i < added.length(); i++) {
				reported.put(added.get(i));
			}
			return reported.toString().contains("actiontechd");
		});
		assertEquals(1, reported.length());
		assertEquals(hd.getPath(), reported.getJSONObject(0).getString("photo"));
		assertEquals(hd.getPath(), entry(list("getImagesList"), "beach").getString("photo"));
		// The content is the hd/ file's path, which shows that the HD copy was fetched rather than
		// the thumbnail.
		assertArrayEquals(("hd/" + THEIRS + "beach.jpg").getBytes("UTF-8"), Files.readAllBytes(hd.toPath()));
	}

	@Test
	public void photosWhoseThumbnailsWereDeletedAreNotListed() throws Exception {
		// Before the delete, the other member's photos, named with THEIRS, are listed.
		assertTrue(list("getImagesList").toString().contains("f00dfeed"));
		call("deleteAllGroupFolder", "[]");
		assertFalse(list("getImagesList").toString().contains("f00dfeed"));
	}
}
