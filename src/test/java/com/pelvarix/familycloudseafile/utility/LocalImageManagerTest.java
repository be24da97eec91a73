/*
 * Robolectric tests of LocalImageManager. The first test logs FamilyActivity in with a fixed
 * account and writes an 8x8 JPEG into the DataManager's repo cache with an EXIF time of 12:20:30.
 * It registers the file as cached, runs seafileSharedImageUpdate, and reads the stored date string
 * for that path back from DatabaseHelper. The second test fills the camera folder with 50 photos
 * and waits until the page is told of new photos. It then runs UnregisterImageManager on its own
 * thread and checks that the scanner thread read from StatusManager has ended.
 */
package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.ExifInterface;
import android.os.Environment;

import com.pelvarix.Launcher;
import com.pelvarix.MediaStoreProvider;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.seafile.seadroid2.account.Account;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalImageManagerTest {

	@Test
	public void aSharedPhotoTakenAtNoonIsDatedNoonNotMidnight() throws Exception {
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			DataManager dataManager = FamilyActivityStarter.logIn(activity, new Account("box.example", "a@b.example", "pw"));

			// a photo another member shared, downloaded into the cache; taken at 12:20:30
			File photo = dataManager.getLocalRepoFile("familycloud", "r1", "/g1/otherhw_1425470430000_noon.jpg");
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			ExifInterface exif = new ExifInterface(photo.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:03:04 12:20:30");
			exif.saveAttributes();
			dataManager.addCachedFileWithoutDelOld("familycloud", "r1", "/g1/otherhw_1425470430000_noon.jpg", "f1", photo);

			// The manager made with id 1 and host test-host is the one whose stored list is read
			// back below.
			new LocalImageManager(1, "test-host", activity).seafileSharedImageUpdate();

			String dated = null;
			for (ImageInfo info : DatabaseHelper.getDatabaseHelper().getLocalImageManagerList("test-host", 1)) {
				// Only the row for this photo's path is used; if none is found, dated stays null
				// and the equality check fails.
				if (info.getPath().equals(photo.getPath())) {
					dated = info.getDataTimeString();
				}
			}
			// The last six digits must be 122030, the EXIF time on a 24-hour clock, and not
			// 000000.
			assertEquals("20150304122030", dated);
		} finally {
			activity.completeQuit();
		}
	}

	@Test
	public void unregisteringDuringAScanEndsThatScanner() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		MediaStoreProvider mediaStore = MediaStoreProvider.register();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		for (int i = 0; i < 50; i++) {
			FamilyActivityStarter.jpeg(new File(camera, "p" + i + ".jpg"));
		}
		mediaStore.scan(camera);
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			activity.exec("ActNativeCallJSService", "regNotiCallBack", "cb", "[{\"functionname\":\"onNotice\"}]");
			// the scanner tells the page of its first 50 new photos, then pauses
			FamilyActivityStarter.await(() -> ShadowLog.getLogsForTag("DroidGap").stream()
					.anyMatch(log -> log.msg.contains("newLocalImageCallback")));
			// The scanner is read after its callback is logged, so it has already started.
			Thread scanner = StatusManager.getInstance().getRunImageManger();

			// Unregistering runs off the test thread while await keeps the main looper idling, so
			// any work it posts there can run.
			Thread unregister = new Thread(new UnregisterImageManager());
			unregister.start();
			FamilyActivityStarter.await(() -> !unregister.isAlive());

			// The scanner read earlier must have ended by the time unregistering returns.
			assertFalse(scanner.isAlive());
		} finally {
			activity.completeQuit();
		}
	}
}
