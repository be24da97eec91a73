/*
 * Exercises PelvarixWebService's photo actions the way the page calls them, through
 * FamilyActivity.exec and the main looper, and reads each answer from the script the web view last
 * loaded. exec returns that script, answer builds the expected one (status 0 for success, 4 for
 * error) and args packs key-value pairs into a one-object JSON array. photo writes a seeded
 * random-noise JPEG so resized or recompressed output comes out smaller than the source, and
 * waitFor polls for background work. setUp fixes the device id and camera folder; tearDown clears
 * the group password, its status and the group id so tests don't see each other's group state.
 */
package com.pelvarix.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.pelvarix.Launcher;
import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.familycloud.seafileclient.SeafileClientUploadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.data.DatabaseHelper;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The photo jobs as the page reaches them: PelvarixWebService through the bridge. Legacy graphics
 * (Robolectric writes real JPEGs through ImageIO there): the native graphics runtime has no Linux
 * Arm build.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoServiceTest {

	/**
	 * Singleton shared with the service; tearDown resets the fields the tests change.
	 */
	private final StatusManager sm = StatusManager.getInstance();
	private FamilyActivity activity;
	private File dir;

	@Before
	public void setUp() {
		Launcher.setAndroidId("00000000000000a1");
		activity = Robolectric.buildActivity(FamilyActivity.class).create().get();
		// Source photos go in DCIM/Camera on Robolectric's external storage.
		dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		sm.setGroupPassword(null);
		sm.setGroupPasswordStatus(StatusManager.UNKNOWNSTATUS);
		sm.setGroupId("");
	}

	// the page's exec: the script its answer comes back as
	private String exec(String action, String rawArgs) {
		activity.exec("PelvarixWebService", action, "cb", rawArgs);
		// Idling runs the bridge's queued work, so the answer script is loaded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	/**
	 * Mirrors the bridge's callback script, e.g. answer(false, "false") gives
	 * javascript:cordova.callbackError("cb",{"status":4,"message":"false"}); JSONObject.quote adds
	 * the quotes and escapes.
	 */
	private static String answer(boolean ok, String message) {
		return "javascript:cordova.callback" + (ok ? "Success" : "Error") + "(\"cb\",{\"status\":"
				+ (ok ? 0 : 4) + ",\"message\":" + JSONObject.quote(message) + "});";
	}

	/**
	 * Pairs are taken two at a time, so an odd count ends in an ArrayIndexOutOfBoundsException;
	 * args("file", "x") gives [{"file":"x"}].
	 */
	private static String args(String... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
		}
		return new JSONArray().put(o).toString();
	}

	private File photo(String name, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		// A fixed seed writes the same noise each run, and noise keeps the JPEG large so that
		// scaled or recompressed output is smaller.
		Random r = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha forced opaque, with a random 24-bit colour.
			pixels[i] = 0xff000000 | r.nextInt(0x1000000);
		}
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/**
	 * inJustDecodeBounds reads only the header, giving the MIME type and size without decoding
	 * pixels.
	 */
	private static void assertSmallerJpeg(File f, int w, int h, File src) throws Exception {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.decodeStream(in, null, op);
		}
		assertEquals("image/jpeg", op.outMimeType);
		// Width and height compared as one string, e.g. 240x180, so a failure shows both.
		assertEquals(w + "x" + h, op.outWidth + "x" + op.outHeight);
		assertTrue(f.length() < src.length());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 200 checks 100 ms apart, about 20 seconds, then a last check that fails with "in
		// time".
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue("in time", done.call());
	}

	@Test
	public void createthumbnailAndCompressphotoWriteSmallerJpegs() throws Exception {
		File src = photo("big.jpg", 1600, 1200);
		File thumb = new File(dir, "t/big.jpg");
		File comp = new File(dir, "c/big.jpg");

		assertEquals(answer(true, "true"), exec("createthumbnail",
				args("sourceImagePath", src.getPath(), "thumbnailImagePath", thumb.getPath())));
		assertEquals(answer(true, "true"), exec("compressphoto",
				args("sourceImagePath", src.getPath(), "compressImagePath", comp.getPath())));

		// 1600x1200 scaled to 240x180 for the thumbnail and 1024x768 for the compressed copy, both
		// keeping the 4:3 ratio.
		assertSmallerJpeg(thumb, 240, 180, src);
		assertSmallerJpeg(comp, 1024, 768, src);
	}

	@Test
	public void sourceThatCannotBeReadAnswersFalse() throws Exception {
		// The file is never written, so both actions fail to read it.
		File src = new File(dir, "deleted.jpg");
		File out = new File(dir, "out.jpg");

		assertEquals(answer(false, "false"), exec("createthumbnail",
				args("sourceImagePath", src.getPath(), "thumbnailImagePath", out.getPath())));
		assertEquals(answer(false, "false"), exec("compressphoto",
				args("sourceImagePath", src.getPath(), "compressImagePath", out.getPath())));
		// Neither action may leave an output file behind on failure.
		assertFalse(out.exists());
	}

	@Test
	public void uploadimagelistQueuesRecBeansNamedHwidShareTimeName() throws Exception {
		File src = photo("a.jpg", 800, 600);
		ImageInfo scanned = new ImageInfo();
		scanned.setPath(src.getPath());
		FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
		// The photo is first entered in the local image table, as a scan would do.
		db.insertorUpdateLocalImage(scanned);
		// The queue may already hold entries, so the test waits for its size to grow by one
		// instead of reaching a fixed count.
		final int queued = SeafileClientUploadThread.mediaFilesListSize();

		assertEquals(answer(true, "true"), exec("uploadimagelist",
				args("photo", src.getPath(), "shared_time", "1400000000000")));
		waitFor(() -> SeafileClientUploadThread.mediaFilesListSize() == queued + 1);

		// mediaFilesListPrintAll logs each queued entry under D_TAG; the logged lines are how the
		// queue's contents are seen here.
		new SeafileClientUploadThread(null).mediaFilesListPrintAll();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SeafileClientUploadThread.D_TAG)) {
			logged.add(item.msg);
		}
		// Where the compressed copy of a.jpg lives; the queued entry's thumbnail path must be this
		// copy, an 800x600 JPEG smaller than the source.
		String comp = DataManager.getActCompFileName("a.jpg");
		// The upload name is device id, shared_time and file name joined by underscores.
		assertTrue(logged.toString(), logged.contains("fileName:00000000000000a1_1400000000000_a.jpg"));
		assertTrue(logged.contains("filePath:" + src.getPath()));
		assertTrue(logged.contains("fileThumbPath:" + comp));
		assertSmallerJpeg(new File(comp), 800, 600, src);
		// tried: a restart queues it again under the same name
		FamilyCloudImage row = db.getImageByKey("00000000000000a1_a.jpg");
		assertEquals(1, row.getTrieduploaded());
		assertEquals("00000000000000a1_1400000000000_a.jpg", db.ImageToRecBean(row).getFileName());
	}

	@Test
	public void getPhotoDescAnswersTheDescLocalityAndCapturingPoint() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setPath(new File(dir, "tram.jpg").getPath());
		info.setLocality("Lisbon");
		// The trailing newline checks that the capturing point comes back unchanged.
		info.setCapturingPosition("Rua Augusta 1\n");
		FamilyCloudDBHelper.getDatabaseHelper().insertorUpdateLocalImage(info);
		exec("setPhotoDesc", args("file", info.getPath(), "desc", "Tram ride"));

		String reply = exec("getPhotoDesc", args("file", info.getPath()));
		// Cuts the JSON object out of the answer script: 10 skips the "message": marker, 3 drops
		// the closing "});".
		JSONObject desc = new JSONObject(reply.substring(reply.indexOf("\"message\":") + 10, reply.length() - 3));
		assertEquals("Tram ride", desc.getString("desc"));
		assertEquals("Lisbon", desc.optString("locality", null));
		assertEquals("Rua Augusta 1\n", desc.optString("capturingPoint", null));
	}

	@Test
	public void thePageFunctionGetsTheArraySentToIt() throws Exception {
		// sendJarryJavascript goes through the static mainActivity, so it is pointed at this
		// test's activity.
		ReflectionHelpers.setStaticField(ActNativeCallJSService.class, "mainActivity", activity);
		ActNativeCallJSService.sendJarryJavascript("onLocalPhotos", new JSONArray().put("a.jpg"));
		shadowOf(Looper.getMainLooper()).idle();
		// The array arrives as one JSON string argument, its inner quotes escaped.
		assertEquals("javascript:javascript:onLocalPhotos(\"[\\\"a.jpg\\\"]\")", shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void decryptBatchImagesDecryptsWaitingDownloads() throws Exception {
		// Encryption and decryption in this test both run with group g1 and password pw1.
		sm.setGroupId("g1");
		sm.setGroupPassword("pw1");
		byte[] plain = new byte[3000];
		new Random(3).nextBytes(plain);
		File src = new File(dir, "b.jpg");
		Files.write(src.toPath(), plain);
		// The encrypted copy goes in tmpEncryptedDownloadingDir, where decryptBatchImages is
		// expected to find waiting downloads.
		final File waiting = new File(DataManager.getExternalRootDirectory(),
				"tmpEncryptedDownloadingDir/hw2_1400000000000_b_encrypt.jpg");
		new ImageEncrypt().encryptImageEx(src.getPath(), waiting.getPath());

		exec("decryptBatchImages", "[]");
		// The waiting file disappearing marks the batch as done.
		waitFor(() -> !waiting.exists());

		assertEquals(StatusManager.TRUESTATUS, sm.getGroupPasswordStatus());
		// getDownloadEncryptPath maps the waiting name to where its decrypted copy lands; its
		// bytes must equal the original exactly.
		File decrypted = new File(BackendDownloadThread.getDownloadEncryptPath(waiting.getPath(), false));
		assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
	}

	@Test
	public void demoPhotosAreListedAndDeleted() throws Exception {
		// the first run puts the demo photos in place
		waitFor(() -> DatabaseHelper.getDatabaseHelper().getLocalImageManagerList(null, 2).size() == 4);
		exec("getDemoImagesList", "[]");
		String list = shadowOf(activity.appView).getLastLoadedUrl();
		// Same cutting of the answer script as in
		// getPhotoDescAnswersTheDescLocalityAndCapturingPoint.
		JSONArray photos = new JSONArray(list.substring(list.indexOf("\"message\":") + 10, list.length() - 3));
		assertEquals(4, photos.length());
		for (int i = 0; i < photos.length(); i++) {
			JSONObject p = photos.getJSONObject(i);
			assertEquals("demo", p.getString("type"));
			assertTrue(p.getString("photo").contains("FamilySnap/PelvarixDemo/demo_photo_"));
			assertTrue(new File(p.getString("photo")).isFile());
			assertTrue(new File(p.getString("thumb")).isFile());
		}

		// delDemoPhotos must delete the files and empty the same list.
		assertEquals(answer(true, "true"), exec("delDemoPhotos", "[]"));
		assertFalse(new File(photos.getJSONObject(0).getString("photo")).exists());
		assertEquals(0, DatabaseHelper.getDatabaseHelper().getLocalImageManagerList(null, 2).size());
	}

	@Test
	public void groupPasswordIsSetReadAndReset() throws Exception {
		// groupUserType must be a JSON number, so the raw JSON is written out; args puts string
		// values only.
		assertEquals(answer(true, "success"), exec("setGroupPassword",
				"[{\"groupPassword\":\"pw1\",\"groupUserType\":0}]"));
		assertEquals(answer(true, "pw1"), exec("getGroupPassword", "[]"));

		assertEquals(answer(true, "success"), exec("resetGroupPassword", "[]"));
		// After a reset the read answers through error with this message.
		assertEquals(answer(false, "there is no password"), exec("getGroupPassword", "[]"));
	}
}
