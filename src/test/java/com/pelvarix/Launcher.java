package com.pelvarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its Android host (not a test: surefire's default includes
 * skip this name). Sends each line of the calls file (-Dcalls, default calls.txt), "Service action
 * rawArgs", through the bridge as the page's exec would, then keeps the app running for -Dseconds
 * (default 60), pumping the main looper and printing every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** DroidGap logs every script it sends to the page under this tag. */
	private static final String SCRIPT_TAG = "DroidGap";

	private int printed = 0;

	@Test
	public void run() throws Exception {
		FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class)
				.create().start().resume().get();
		System.out.println("external storage: " + Environment.getExternalStorageDirectory());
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

	/** Runs the main looper for about millis ms of real time, printing scripts as they come. */
	private void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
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
