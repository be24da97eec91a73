package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.pelvarix.Launcher;
import com.pelvarix.MediaStoreProvider;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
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

	@Test
	public void aPhotoTakenAfterTheStartIsListed() throws Exception {
		Launcher.setAndroidId("0123456789abcdef");
		final MediaStoreProvider mediaStore = MediaStoreProvider.register();
		final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		final FamilyActivity activity = FamilyActivityStarter.start().get();
		try {
			takePhoto(mediaStore, camera, "first.jpg");
			FamilyActivityStarter.await(() -> exec(activity, "PelvarixWebService", "getMobileImagesList", "[]")
					.contains(new File(camera, "first.jpg").getPath()));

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
			assertFalse(exec(activity, "SharedPreferencesPlugin", "myVideo", "[]").contains(video));
		} finally {
			activity.completeQuit();
		}
	}
}
