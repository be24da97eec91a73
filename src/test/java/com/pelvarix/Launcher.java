package com.pelvarix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.GCMIntentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its Android host (not a test: surefire's default includes
 * skip this name), as a phone: its ANDROID_ID, its media store (the photos and videos put in
 * DCIM of the external storage, -Dphotos copies a folder's there first), and the push service's
 * registration once the app runs. Sends each line of the calls file (-Dcalls, default calls.txt), "Service action
 * rawArgs", through the bridge as the page's exec would, then keeps the app running for -Dseconds
 * (default 60), pumping the main looper and printing every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** DroidGap logs every script it sends to the page under this tag. */
	private static final String SCRIPT_TAG = "DroidGap";

	/** The phone's ANDROID_ID, which the app takes as its hw id. */
	public static final String ANDROID_ID = "5c1e0f3a9b2d7e64";

	private int printed = 0;
	private MediaStoreProvider mediaStore;
	private File dcim;

	/** Gives the phone its ANDROID_ID; Receiver reads it as a system setting, as a phone answers it. */
	public static void setAndroidId(String id) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, id);
		Settings.System.putString(resolver, Settings.System.ANDROID_ID, id);
	}

	@Test
	public void run() throws Exception {
		setAndroidId(ANDROID_ID);
		mediaStore = MediaStoreProvider.register();
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		File camera = new File(dcim, "Camera");
		camera.mkdirs();
		File[] photos = System.getProperty("photos") == null ? null : new File(System.getProperty("photos")).listFiles();
		for (int i = 0; photos != null && i < photos.length; i++) {
			Files.copy(photos[i].toPath(), new File(camera, photos[i].getName()).toPath());
		}
		mediaStore.scan(dcim);
		FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class)
				.create().start().resume().get();
		System.out.println("external storage: " + Environment.getExternalStorageDirectory());
		// as the push service: the app's registration
		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "launcher-" + UUID.randomUUID())).create().handleIntent();
		pump(500);

		int callbackId = 0;
		String calls = System.getProperty("calls", "calls.txt");
		for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] call = line.split("\\s+", 3);
			String rawArgs = call.length > 2 ? call[2] : "[]";
			System.out.println("exec: " + line);
			activity.exec(call[0], call[1], call[0] + callbackId++, rawArgs);
			pump(1000);
		}
		pump(1000L * Integer.getInteger("seconds", 60));
	}

	/**
	 * Runs the main looper for about millis ms of real time, printing scripts as they come; the
	 * media store takes the files that came into DCIM.
	 */
	private void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			mediaStore.scan(dcim);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(SCRIPT_TAG);
			for (; printed < logs.size(); printed++) {
				ShadowLog.LogItem item = logs.get(printed);
				System.out.println((item.type == Log.INFO ? "page <- " : "DroidGap: ") + item.msg);
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}
}
