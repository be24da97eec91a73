/*
 * Robolectric tests of how the app lists the phone's photos and videos from the media store. exec
 * calls an action as the page would and returns the answer script with escaped slashes undone, so
 * file paths can be matched. SlowMediaStore wraps every unfiltered photo listing so that each move
 * to a row sleeps 200 ms. It records each wrapped cursor so a test can wait until all of them are
 * closed. The tests cover a burst of two photos, open files left after isEmpty, a photo taken
 * after start, and a video that myVideo lists until it is deleted.
 */
package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvarix.Launcher;
import com.pelvarix.MediaStoreProvider;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreScanTest {
	// as the page: calls the action and returns the script of its answer
	private static String exec(FamilyActivity activity, String service, String action, String rawArgs) {
		activity.exec(service, action, "cb", rawArgs);
		return shadowOf(activity.appView).getLastLoadedUrl().replace("\\/", "/");
	}

	private static void takePhoto(MediaStoreProvider mediaStore, File camera, String name) throws Exception {
		FamilyActivityStarter.jpeg(new File(camera, name));
		mediaStore.scan(camera);
	}

	/** A busy media store: each row of a photo listing takes 200 ms. Keeps the listings it gave. */
	public static class SlowMediaStore extends MediaStoreProvider {
		/**
		 * Static and filled from whichever thread queries, so every read and write locks the list.
		 */
		static final List<Cursor> listings = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
			// Only the full photo listing is slowed; queries with a selection or on another URI
			// come back unwrapped.
			if (selection != null || !MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
				return rows;
			}
			Cursor listing = new CursorWrapper(rows) {
				@Override
				public boolean moveToFirst() {
					// A walk of moveToFirst then moveToNext pauses once per call. For two rows
					// that is three calls, the last returning false, so about 600 ms.
					pause();
					return super.moveToFirst();
				}

				@Override
				public boolean moveToNext() {
					pause();
					return super.moveToNext();
				}
			};
			synchronized (listings) {
				listings.add(listing);
			}
			return listing;
		}

		private static void pause() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the thread still sees the interruption after the
				// pause.
				Thread.currentThread().interrupt();
			}
		}

		static boolean allListingsClosed() {
			synchronized (listings) {
				for (Cursor listing : listings) {
					if (!listing.isClosed()) {
						return false;
					}
				}
				// True only when each recorded listing is closed and there were at least two. The
				// check cannot pass before both rescans have queried.
				return listings.size() > 1;
			}
		}
	}

	@Test
	public void aBurstOfPhotosIsListedAndEveryListingClosed() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		// Registered under MediaStore.AUTHORITY, so the app's media queries reach the slow
		// provider.
		SlowMediaStore mediaStore = Robolectric.setupContentProvider(SlowMediaStore.class, MediaStore.AUTHORITY);
		final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		final FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			// two photos, two changes of the store: two rescans start at once
			FamilyActivityStarter.jpeg(new File(camera, "burst1.jpg"));
			FamilyActivityStarter.jpeg(new File(camera, "burst2.jpg"));
			mediaStore.scan(camera);
			FamilyActivityStarter.await(() -> {
				String listed = exec(activity, "PelvarixWebService", "getMobileImagesList", "[]");
				return listed.contains(new File(camera, "burst1.jpg").getPath())
						&& listed.contains(new File(camera, "burst2.jpg").getPath());
			});
			// Once both photos are listed, the test waits until no rescan's cursor is left open.
			FamilyActivityStarter.await(SlowMediaStore::allListingsClosed);
		} finally {
			activity.completeQuit();
		}
	}

	@Test
	public void checkingAPhotoForContentLeavesItClosed() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		MediaStoreProvider.register();
		FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			File photo = FamilyActivityStarter.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/checked.jpg"));
			// A freshly written JPEG must not be judged empty.
			assertFalse(MediaStoreScan.getInstance(activity.getContentResolver(), activity).isEmpty(photo));

			// Each entry in /proc/self/fd links to a file the process has open. None may point at
			// the photo after isEmpty returns.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				try {
					assertFalse(Files.readSymbolicLink(fd.toPath()).equals(photo.toPath()));
				} catch (IOException closedMeanwhile) {
				}
			}
		} finally {
			activity.completeQuit();
		}
	}

	@Test
	public void aPhotoTakenAfterTheStartIsListed() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		final MediaStoreProvider mediaStore = MediaStoreProvider.register();
		final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// The folder exists but holds no photo when the activity starts, so first.jpg arrives as a
		// change.
		camera.mkdirs();
		final FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			takePhoto(mediaStore, camera, "first.jpg");
			FamilyActivityStarter.await(() -> exec(activity, "PelvarixWebService", "getMobileImagesList", "[]")
					.contains(new File(camera, "first.jpg").getPath()));

			// A second photo, taken once the first is listed, checks that listing keeps following
			// later changes.
			takePhoto(mediaStore, camera, "later.jpg");
			FamilyActivityStarter.await(() -> exec(activity, "PelvarixWebService", "getMobileImagesList", "[]")
					.contains(new File(camera, "later.jpg").getPath()));
		} finally {
			activity.completeQuit();
		}
	}

	@Test
	public void thePhonesVideoIsListedByMyVideoUntilDeleted() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		MediaStoreProvider mediaStore = MediaStoreProvider.register();
		final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		final FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			final String video = new File(camera, "clip.mp4").getPath();
			try (FileOutputStream out = new FileOutputStream(video)) {
				out.write("a video".getBytes());
			}
			mediaStore.scan(camera);
			FamilyActivityStarter.await(() -> exec(activity, "SharedPreferencesPlugin", "myVideo", "[]")
					.contains("\"video\":\"" + video + "\""));

			exec(activity, "ActNativeCallJSService", "regNotiCallBack", "[{\"functionname\":\"onNotice\"}]");
			exec(activity, "PelvarixWebService", "deletePhotos", "[{\"photo\":\"" + video + "\"}]");
			// Once deletePhotos runs, the video's path is gone from myVideo's answer.
			assertFalse(exec(activity, "SharedPreferencesPlugin", "myVideo", "[]").contains(video));
		} finally {
			activity.completeQuit();
		}
	}
}
