/*
 * Checks the page's PelvarixWebService calls about the storage box against a SeafileServer. The
 * calls cover a box address that doesn't answer, a share with a missing photo, decrypting
 * downloaded photos after a group password is set, and auto downloads. setUp sets this phone's
 * ANDROID_ID, starts the activity and a server over a temporary folder, and shortens the upload
 * thread's empty-queue sleep to 500 ms. exec() returns the script the call loaded into the web
 * view, and execAndWait() also joins the threads the call started. tearDown quits the app,
 * interrupts and joins any upload thread left, stops the server, and resets the singletons' state
 * and the sleep.
 */
package com.pelvarix.familycloud.seafileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.pelvarix.Launcher;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import seafile.server.SeafileServer;

/** The storage box as the page reaches it, against the Seafile stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageBoxTest {
	/**
	 * This phone's ANDROID_ID; uploaded files in the group folder begin with it.
	 */
	private static final String HWID = "00000000000000b1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the same singleton the app uses, which is why tearDown resets its fields.
	 */
	private final StatusManager sm = StatusManager.getInstance();
	private FamilyActivity activity;
	private SeafileServer server;
	private File data;

	@Before
	public void setUp() throws Exception {
		Launcher.setAndroidId(HWID);
		activity = FamilyActivityStarter.start().get();
		data = tmp.newFolder("box");
		server = FamilyActivityStarter.startServer(data);
		// the upload thread looks at its queue every half second rather than every ten minutes
		SeafileClientUploadThread.setEmptyLoopSleep(500L);
	}

	@After
	public void tearDown() throws InterruptedException {
		activity.completeQuit();
		// an upload thread the app left running ends once woken with the run flag off
		for (Thread left : Thread.getAllStackTraces().keySet()) {
			if (left instanceof SeafileClientUploadThread) {
				left.interrupt();
				// Each join waits at most 5 s, so a thread that doesn't end can't hold up teardown
				// for long.
				left.join(5000);
			}
		}
		server.stop();
		sm.setWanipChangedFlag(false);
		LocalButlerMonitor.getInstance().setNewPhotoNS(null);
		sm.setGroupId(null);
		sm.setRootNavContext(null);
		sm.setGroupPassword(null);
		sm.setGroupPasswordStatus(StatusManager.UNKNOWNSTATUS);
		UploadProcessBean.getInstance().init();
		UploadProcessBean.getInstance().setSeafileStatus(false);
		// longLoopSleep puts the empty-queue sleep back to its normal value.
		SeafileClientUploadThread.setEmptyLoopSleep(SeafileClientUploadThread.longLoopSleep);
	}

	// the page's exec: the script its answer comes back as
	private String exec(String action, String rawArgs) {
		activity.exec("PelvarixWebService", action, "cb", rawArgs);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	// the page's exec, then waits for the threads the call started to end
	private void execAndWait(String action, String rawArgs) throws InterruptedException {
		// Threads alive after the call that are not in this snapshot are taken as started by it
		// and are joined for up to 5 s each; threads that have already ended need no wait.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		exec(action, rawArgs);
		for (Thread started : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(started)) {
				started.join(5000);
			}
		}
	}

	private static File photo(String name) throws Exception {
		// jpeg() writes a JPEG at that path under DCIM/Camera of external storage and returns the
		// file.
		return FamilyActivityStarter.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name));
	}

	private static String share(File... photos) {
		StringBuilder args = new StringBuilder();
		for (File p : photos) {
			// Builds a JSON array of {photo, shared_time} objects with the paths as they are;
			// every photo gets shared_time 1400000000000, which becomes the time in its uploaded
			// name.
			args.append(args.length() == 0 ? "[" : ",").append("{\"photo\":\"").append(p.getPath())
					.append("\",\"shared_time\":\"1400000000000\"}");
		}
		return args.append("]").toString();
	}

	@Test
	public void aLoginToABoxThatDoesNotAnswerIsNotReportedConnected() throws Exception {
		FamilyActivityStarter.logInThroughPage(activity, server, "g1");
		// stopSeafile ends the session, and the wait until the group id is null makes sure the
		// login is over before wanipChanged.
		exec("stopSeafile", "[]");
		FamilyActivityStarter.await(() -> sm.getGroupId() == null);

		// The new address is port 1 on localhost, where nothing answers, so the call fails and the
		// status stays disconnected.
		String answer = exec("wanipChanged",
				"[{\"serverhostname\":\"storagebox\",\"newip\":\"http://127.0.0.1:1\",\"groupid\":\"g1\"}]");

		assertTrue(answer, answer.contains("callbackError"));
		String progress = exec("uploadProcess", "[]");
		assertTrue(progress, progress.contains("\"serverstatus\":\"disconnected\""));
	}

	@Test
	public void aShareWithAMissingPhotoCompletes() throws Exception {
		FamilyActivityStarter.logInThroughPage(activity, server, "g1");
		File missing = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.jpg");
		// The share has three items, and the middle one has no file on disk.
		exec("uploadimagelist", share(photo("one.jpg"), missing, photo("two.jpg")));

		// The missing photo counts as uploaded too, so all three are done; a later call shows both
		// counts back at 0.
		FamilyActivityStarter.await(() -> exec("uploadProcess", "[]").contains("\"allnum\":3,\"uploadednum\":3"));
		String after = exec("uploadProcess", "[]");
		assertTrue(after, after.contains("\"allnum\":0,\"uploadednum\":0"));
	}

	@Test
	public void photosDownloadedAfterAPasswordSetBeforeTheFirstLoginAreDecrypted() throws Exception {
		// the first login is still under way: nothing answers there
		exec("wanipChanged", "[{\"serverhostname\":\"storagebox\",\"newip\":\"http://127.0.0.1:1\",\"groupid\":\"g1\"}]");
		// The password is set while the first login is still under way, and the threads it starts
		// are awaited.
		execAndWait("setGroupPassword", "[{\"groupPassword\":\"pw1\",\"groupUserType\":0}]");
		File src = photo("b.jpg");
		File[] waiting = new File[2];
		for (int i = 0; i < waiting.length; i++) {
			// Two encrypted copies of the same photo are made, with times 1400000000000 for i = 0
			// and 1400000000001 for i = 1 in their names.
			waiting[i] = new File(DataManager.getExternalRootDirectory(),
					"tmpEncryptedDownloadingDir/hw2_140000000000" + i + "_b_encrypt.jpg");
			new ImageEncrypt().encryptImageEx(src.getPath(), waiting[i].getPath());
		}

		exec("decryptBatchImages", "[]");

		// Each encrypted file is gone once it has been decrypted; getDownloadEncryptPath with
		// false gives the path of the decrypted copy.
		FamilyActivityStarter.await(() -> !waiting[0].exists() && !waiting[1].exists());
		File decrypted = new File(BackendDownloadThread.getDownloadEncryptPath(waiting[1].getPath(), false));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(decrypted.toPath()));
		// one notice for the two photos received (a running count would make it 3)
		FamilyActivityStarter.await(() -> LocalButlerMonitor.getInstance().getNewPhotoNS() != null
				&& "2 new photos were shared with your family".equals(LocalButlerMonitor.getInstance().getNewPhotoNS().getMessage()));
	}

	@Test
	public void anAutoDownloadOfAnUnknownLibraryLeavesUploadsInTheFamilyLibrary() throws Exception {
		FamilyActivityStarter.logInThroughPage(activity, server, "g1");
		// The wait lasts until the login has given the activity's NavContext a repo id.
		FamilyActivityStarter.await(() -> activity.getNavContext().getRepoID() != null);
		// The auto download names a library that doesn't exist.
		execAndWait("runAutoDownload", "[{\"dirpath\":\"nosuchlibrary\"}]");

		exec("uploadimagelist", share(photo("p.jpg")));

		// The upload still lands in familycloud/g1 of the box, named HWID_sharedtime_name.
		File landed = new File(data, "familycloud/g1/" + HWID + "_1400000000000_p.jpg");
		FamilyActivityStarter.await(() -> landed.isFile());
	}

	@Test
	public void anAutoDownloadListsAVideoWhoseNameHasNoUnderscore() throws Exception {
		FamilyActivityStarter.logInThroughPage(activity, server, "g1");
		FamilyActivityStarter.await(() -> activity.getNavContext().getRepoID() != null);
		// The video is written into the account's local folder familycloud/g1, and its name has no
		// underscore.
		File video = new File(activity.getDataManager().getAccountDir(), "familycloud/g1/party.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), "a video".getBytes("UTF-8"));

		execAndWait("runAutoDownload", "[{\"dirpath\":\"familycloud\"}]");

		// The auto download records the videos it finds as JSON in the shareVideo preferences.
		String videos = activity.getSharedPreferences("shareVideo", 0).getString("shareVideo", "");
		assertTrue(videos, videos.contains("\"filename\":\"party.mp4\""));
	}
}
