/*
 * Tests PelvarixWebService's deleteImages action against the FamilyCloudDBHelper image table.
 * setUp fixes the device id and group id, opens the database and gives the service a
 * CordovaInterface that returns a FamilyActivity; deleteImages then sends one seafile_fullpath
 * through execute and keeps the callback's answer in a field. A remote name starting with the
 * device id set here is treated as this phone's own photo, whose row is kept but reset, while one
 * starting with another id is a different member's photo, whose downloaded thumbnail and row must
 * go.
 */
package com.pelvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelvarix.Launcher;
import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelvarixWebServiceDeleteImagesTest {
	private FamilyCloudDBHelper db;
	private PelvarixWebService service;
	/**
	 * Last callback message, errors prefixed with "error "; the tests read it right after execute
	 * returns.
	 */
	private String answer;

	@Before
	public void setUp() {
		// This device id is the prefix of the own-photo remote name in
		// unsharingOwnPhotoResetsItsRow.
		Launcher.setAndroidId("00000000000000c1");
		// Group g1 is the folder that the other member's thumbnail path and database path use.
		StatusManager.getInstance().setGroupId("g1");
		FamilyCloudDBHelper.init(RuntimeEnvironment.getApplication());
		db = FamilyCloudDBHelper.getDatabaseHelper();
		final Activity activity = Robolectric.buildActivity(FamilyActivity.class).create().get();
		service = new PelvarixWebService();
		service.cordova = new CordovaInterface() {
			public Activity getActivity() {
				return activity;
			}
		};
	}

	private void deleteImages(String remoteName) throws Exception {
		CallbackContext cb = new CallbackContext("cb", null) {
			public void success(String message) {
				answer = message;
			}

			public void error(String message) {
				answer = "error " + message;
			}
		};
		// The argument is a JSON array holding one object whose seafile_fullpath is the remote
		// file name.
		service.execute("deleteImages", new JSONArray("[{\"seafile_fullpath\":\"" + remoteName + "\"}]"), cb);
	}

	@Test
	public void unsharingOwnPhotoResetsItsRow() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setPath("/DCIM/IMG_1.jpg");
		info.setThumbnailImagePath("/comp/IMG_1.jpg");
		db.insertorUpdateLocalImage(info);
		// The row is found by the key built from this device's id and the file name.
		FamilyCloudImage row = db.getImageByKey(FamilyCloudDBHelper.getkeyByHwIDandFileName("IMG_1.jpg"));
		// Marks the row as shared and uploaded so that the reset after unsharing shows in each
		// field.
		row.setImagetype(1);
		row.setHduploadstatus(1);
		row.setThumbuploadstatus(1);
		row.setTrieduploaded(1);
		db.saveImage(row, false);

		// Device id, a share time and the file name joined by underscores.
		deleteImages("00000000000000c1_1700000000000_IMG_1.jpg");

		assertEquals("true", answer);
		row = db.getImageByKey(row.getKey());
		assertEquals(1, row.getUnsyncflag());
		// The three upload fields are summed so one assertion checks that all are back to zero.
		assertEquals(0, row.getHduploadstatus() + row.getThumbuploadstatus() + row.getTrieduploaded());
		assertEquals(0, row.getImagetype());
		assertEquals("/DCIM/IMG_1.jpg", row.getHdimagepath());
	}

	@Test
	public void unsharedPhotoOfOtherMemberLosesDownloadedThumbAndRow() throws Exception {
		String name = "hw2_1700000000000_b.jpg";
		// where the download of another member's photo lands (encrypted ones after decrypting)
		File thumb = new File(BackendDownloadThread.getDownloadEncryptPath("hw2_1700000000000_b_encrypt.jpg", false));
		// The decrypted path drops the _encrypt suffix and lies under the group's thumb folder,
		// e.g. hw2_1700000000000_b_encrypt.jpg lands as
		// /familycloud/g1/thumb/hw2_1700000000000_b.jpg.
		assertTrue(thumb.getPath().endsWith("/familycloud/g1/thumb/" + name));
		thumb.createNewFile();
		// Records the thumbnail as downloaded for /g1/ plus the name, from sender hw2, so there is
		// a row to delete.
		db.updateThumbDownloadStatus("/g1/" + name, thumb.getPath(), true, "1700000000000", "hw2", 0);

		deleteImages(name);

		assertEquals("true", answer);
		assertFalse(thumb.exists());
		// The key is derived from the remote file name.
		assertNull(db.getImageByKey(FamilyCloudDBHelper.getKeyFromFileName(name)));
	}
}
