package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small file, path, network and JSON helpers shared by the app.
 */
public class Utils {
	private static final String DEBUG_TAG = "Utils";

	// true when the Wi-Fi network of the running app is connected
	public static boolean checkWifiConnection() {
		ConnectivityManager connManager = (ConnectivityManager) FamilyActivity.app
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	// copies src over dst; false when reading or writing fails
	public static boolean copyFile(File src, File dst) {
		try {
			copyStream(new FileInputStream(src), dst);
			return true;
		} catch (IOException e) {
			Log.w(DEBUG_TAG, "copy " + src + " to " + dst + " failed, " + e.toString());
			return false;
		}
	}

	// writes what in holds to dst, and closes in
	public static void copyStream(InputStream in, File dst) throws IOException {
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	// deletes the file, or the folder with everything in it
	public static void deleteAllFiles(File root) {
		File[] files = root.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteAllFiles(f);
			}
		}
		root.delete();
	}

	// "/a/b/c.jpg" gives "c.jpg"
	public static String fileNameFromPath(String path) {
		return new File(path).getName();
	}

	// "/a/b/c.jpg" gives "/a/b"
	public static String getParentPath(String path) {
		return new File(path).getParent();
	}

	// true for the image extensions the app shows (see StatusManager.getExtens)
	public static boolean isViewableImage(String name) {
		String fext = StringUtils.upperCase(StringUtils.substringAfterLast(name, "."));
		return StringUtils.isNotEmpty(fext) && StatusManager.getExtens().contains(fext);
	}

	// joins two path parts with one "/": "/g" or "/g/" and "a.jpg" give "/g/a.jpg"
	public static String pathJoin(String first, String second) {
		return new File(first, second).getPath();
	}

	// the JSON array in json, or null when json is not one
	public static JSONArray parseJsonArray(String json) {
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			Log.w(DEBUG_TAG, "not a JSON array: " + json);
			return null;
		}
	}
}
