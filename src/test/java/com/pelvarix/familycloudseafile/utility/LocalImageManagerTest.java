package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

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

			new LocalImageManager(1, "test-host", activity).seafileSharedImageUpdate();

			String dated = null;
			for (ImageInfo info : DatabaseHelper.getDatabaseHelper().getLocalImageManagerList("test-host", 1)) {
				if (info.getPath().equals(photo.getPath())) {
					dated = info.getDataTimeString();
				}
			}
			assertEquals("20150304122030", dated);
		} finally {
			activity.completeQuit();
		}
	}
}
