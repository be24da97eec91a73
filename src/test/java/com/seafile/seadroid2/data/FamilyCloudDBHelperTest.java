/*
 * Robolectric tests of FamilyCloudDBHelper: keys built from the hardware id and file names, local
 * photo rows, the pending-photo list, download records, butler settings and which rows an upload
 * rebuild queues. setUp sets the hardware id to "hw1" before either helper is initialised and
 * drains the pending list, so every test starts with known keys and an empty list.
 */
package com.seafile.seadroid2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloud.seafileclient.SeafileClientUploadThread;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyCloudDBHelperTest {
	private FamilyCloudDBHelper db;

	@Before
	public void setUp() {
		StatusManager.getInstance().setHwId("hw1");
		FamilyCloudDBHelper.init(RuntimeEnvironment.getApplication());
		DatabaseHelper.init(RuntimeEnvironment.getApplication());
		db = FamilyCloudDBHelper.getDatabaseHelper();
		// Each call hands back the waiting items and empties the list (see the test at 81-82), so
		// this discards anything left over.
		db.getIncrementImageList();
	}

	private static ImageInfo photo(String path) {
		ImageInfo info = new ImageInfo();
		info.setPath(path);
		info.setThumbnailImagePath(path + ".thumb.jpg");
		info.setDataTimeString("20240101120000");
		return info;
	}

	@Test
	public void ownNameAndRemoteNameGiveOneKey() {
		String own = FamilyCloudDBHelper.getkeyByHwIDandFileName("/DCIM/IMG_2024_01.jpg");
		assertEquals(own, FamilyCloudDBHelper.getKeyFromFileName("hw1_1700000000000_IMG_2024_01.jpg"));
		assertEquals(own, FamilyCloudDBHelper.getKeyFromFileName("/g1/thumb/hw1_1700000000000_IMG_2024_01_encrypt.jpg"));
		assertFalse(own.equals(FamilyCloudDBHelper.getKeyFromFileName("hw2_1700000000000_IMG_2024_01.jpg")));
		assertNull(FamilyCloudDBHelper.getKeyFromFileName("plain.jpg"));
		// setUp restores "hw1" before the next test.
		StatusManager.getInstance().setHwId(null);
		assertNull("no key before the hw id is known", FamilyCloudDBHelper.getkeyByHwIDandFileName("a.jpg"));
	}

	@Test
	public void sameLocalPhotoIsNewOnceAndListedByBothHelpers() {
		// The first insert of a path returns 1 and a repeat returns 0. The imagetype set in
		// between shows the repeat does not overwrite it.
		assertEquals(1, db.insertorUpdateLocalImage(photo("/DCIM/a.jpg")));
		FamilyCloudImage row = db.getImageByKey("hw1_a.jpg");
		row.setImagetype(1);
		db.saveImage(row, false);
		assertEquals(0, db.insertorUpdateLocalImage(photo("/DCIM/a.jpg")));
		assertEquals("a shared photo stays shared", 1, db.getImageByKey("hw1_a.jpg").getImagetype());
		// The other helper's manager list, filtered by type 1, sees the same row.
		List<ImageInfo> shared = DatabaseHelper.getDatabaseHelper().getLocalImageManagerList(null, 1);
		assertEquals(1, shared.size());
		assertEquals("/DCIM/a.jpg", shared.get(0).getPath());
		assertEquals(1, db.getImageInfoList().size());
	}

	@Test
	public void newItemsListDrainsOnceAndSkipsWaitingPath() {
		ImageInfo a = photo("/DCIM/a.jpg");
		db.addItemIntoIncrementImageList(a);
		// The duplicate check compares paths, so a fresh ImageInfo for a waiting path is refused.
		assertFalse(db.addItemIntoIncrementImageListWithDuplicatedCheck(photo("/DCIM/a.jpg")));
		assertTrue(db.addItemIntoIncrementImageListWithDuplicatedCheck(photo("/DCIM/b.jpg")));
		assertEquals(2, db.getIncrementImageList().size());
		assertEquals(0, db.getIncrementImageList().size());
		assertTrue("drained paths may come again", db.addItemIntoIncrementImageListWithDuplicatedCheck(a));
	}

	@Test
	public void downloadRecordMakesFileFetchedOnce() {
		SeafDirent d = new SeafDirent();
		d.id = "f1";
		d.name = "hw2_1700000000000_b.jpg";
		d.mtime = 1700000000L;
		// Records are kept apart by the video flag: one saved as a photo does not count as a
		// downloaded video.
		assertFalse(db.isFileDownloaded(d, false));
		db.insertOrUpdateFileDownloadRec(d, false);
		assertTrue(db.isFileDownloaded(d, false));
		assertFalse("the video record is its own", db.isFileDownloaded(d, true));
		// the shared photo's row takes the server's time when its thumbnail arrives
		db.updateThumbDownloadStatus("/g1/" + d.name, "/x/" + d.name, true, "1700000000000", "hw2", 0);
		// The row's key drops the millis from "hw2_1700000000000_b.jpg". Its datetime is those
		// millis rendered as yyyyMMddkkmmss, and its type becomes 1.
		FamilyCloudImage row = db.getImageByKey("hw2_b.jpg");
		assertEquals(DateFormat.format("yyyyMMddkkmmss", 1700000000000L).toString(), row.getDatetime());
		assertEquals(1, row.getImagetype());
	}

	@Test
	public void butlerSettingsComeBackFromStorage() {
		LocalButlerSettingBean.getInstance().setSmartRuleType(3);
		// The bean's value must still be readable after close, so it was stored, not only held in
		// memory.
		db.close();
		assertEquals("3", db.getButlerSetting("smartRuleType"));
		db.saveButlerSetting("autoUploadTime", "45");
		assertEquals("a stored value wins over the bean's", 45, LocalButlerSettingBean.getInstance().getAutoUploadTime());
		assertNull(db.getButlerSetting("never_saved"));
	}

	/**
	 * Saves one row under an hw1 key with the given flags. Its shared time, 1700000000000,
	 * reappears in the queued upload names.
	 */
	private void stored(String name, int type, int tried, int hd, int thumb, int unsync) {
		FamilyCloudImage image = new FamilyCloudImage();
		image.setKey(FamilyCloudDBHelper.getkeyByHwIDandFileName(name));
		image.setHdimagepath("/DCIM/" + name);
		image.setThumbimagepath("/comp/" + name);
		image.setSharedtime("1700000000000");
		image.setImagetype(type);
		image.setTrieduploaded(tried);
		image.setHduploadstatus(hd);
		image.setThumbuploadstatus(thumb);
		image.setUnsyncflag(unsync);
		db.saveImage(image, true);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void uploadRebuildPicksExactlyUnfinishedRows() throws Exception {
		// Only a, b and c are expected. The other rows are excluded one condition each: done has
		// both upload statuses at 1, shared has type 1, untried has tried 0, and unsynced has its
		// unsync flag set.
		stored("a.jpg", 0, 1, 0, 0, 0);
		stored("b.jpg", 2, 1, 1, 0, 0);
		stored("c.jpg", 5, 1, 0, 1, 0);
		stored("done.jpg", 5, 1, 1, 1, 0);
		stored("shared.jpg", 1, 1, 0, 0, 0);
		stored("untried.jpg", 0, 0, 0, 0, 0);
		stored("unsynced.jpg", 0, 1, 0, 0, 1);
		SeafileClientUploadThread thread = new SeafileClientUploadThread(null);
		// mediaFilesList is static (read with f.get(null)), so it is cleared before and after the
		// test. Running the rebuild twice checks that it queues no duplicates.
		thread.mediafilesListRemoveAll();
		thread.reBuildMediafilesList();
		thread.reBuildMediafilesList();

		Field f = SeafileClientUploadThread.class.getDeclaredField("mediaFilesList");
		f.setAccessible(true);
		List<String> names = new ArrayList<String>();
		for (RecBean rec : (ArrayBlockingQueue<RecBean>) f.get(null)) {
			names.add(rec.getFileName());
		}
		thread.mediafilesListRemoveAll();
		assertEquals("[hw1_1700000000000_a.jpg, hw1_1700000000000_b.jpg, hw1_1700000000000_c.jpg]",
				names.toString());
	}
}
