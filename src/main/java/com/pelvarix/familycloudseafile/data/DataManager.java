package com.pelvarix.familycloudseafile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.Thumbnail;
import com.seafile.seadroid2.SeafConnection;
import com.seafile.seadroid2.SeafException;
import com.seafile.seadroid2.account.Account;
import com.seafile.seadroid2.data.SeafDirent;
import com.seafile.seadroid2.data.SeafRepo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data over the logged-in account: its libraries and folders on the server, the local
 * copies of their files under the account folder (FamilySnap/PelvarixFamilyCloud/<account>/<repo>)
 * with a record of each (the cached files), their thumbnails, and the app's local folders.
 */
public class DataManager {
	private static final String DEBUG_TAG = "DataManager";

	private static final String ROOT_DIR = "FamilySnap" + "/" + "PelvarixFamilyCloud";
	// the account folder SeafileClient makes the familycloud library folder in
	private static final String ACCOUNT_DIR = "admin@photoshare.example (photoshare.example)";
	// cached file records: key repoID + path, value a JSON object
	private static final String CACHED_FILES_PREFS = "seafCachedFiles";

	private Context context;
	private SeafConnection sc;

	public DataManager(Context context, Account account) {
		this.context = context;
		this.sc = new SeafConnection(account);
	}

	// FamilySnap/PelvarixFamilyCloud on external storage
	public static String getExternalRootDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ROOT_DIR;
	}

	// the folder for received and combined snaps, ending with "/"; made when missing
	public static String getExternalTempDirectory() {
		return makeDir(getExternalRootDirectory() + "/" + "temp") + "/";
	}

	// the compressed copy of a local photo (beside actiontechd)
	public static String getActCompFileName(String fileName) {
		return makeDir(getExternalRootDirectory() + "/" + "actionteccomp") + "/" + fileName;
	}

	// the thumbnail of a local photo
	public static String getActThumbFileName(String fileName) {
		return makeDir(getExternalRootDirectory() + "/" + "actiontecthumb") + "/" + fileName;
	}

	// the thumbnail of a local video (beside actiontecvideo)
	public static String getActVideoThumbFileName(String fileName) {
		return makeDir(getExternalRootDirectory() + "/" + "actiontecvideothumb") + "/" + fileName;
	}

	// the thumbnail of the file with Seafile object id oid
	public static File getThumbFile(String oid) {
		return new File(makeDir(getExternalRootDirectory() + "/" + "thumb"), oid + ".jpg");
	}

	private static String makeDir(String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(DEBUG_TAG, "can not create " + path);
		}
		return path;
	}

	public String getAccountDir() {
		return getExternalRootDirectory() + "/" + ACCOUNT_DIR;
	}

	// the local folder of a library, made when missing
	private String getRepoDir(String repoName, String repoID) {
		return makeDir(getAccountDir() + "/" + repoName);
	}

	// the local copy of file path of the library
	public File getLocalRepoFile(String repoName, String repoID, String path) {
		File file = new File(Utils.pathJoin(getRepoDir(repoName, repoID), path));
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	public List<SeafRepo> getRepos() throws SeafException {
		String json = sc.getRepos();
		JSONArray array = Utils.parseJsonArray(json);
		if (array == null) {
			return null;
		}
		List<SeafRepo> repos = new ArrayList<SeafRepo>();
		for (int i = 0; i < array.length(); i++) {
			SeafRepo repo = SeafRepo.fromJson(array.optJSONObject(i));
			if (repo != null) {
				repos.add(repo);
			}
		}
		return repos;
	}

	// the entries of folder path of library repoID; objID is the folder id known to the caller
	public List<SeafDirent> getDirents(String repoID, String path, String objID) throws SeafException {
		Pair<String, String> response = sc.getDirents(repoID, path, objID);
		JSONArray array = Utils.parseJsonArray(response.second);
		if (array == null) {
			return null;
		}
		List<SeafDirent> dirents = new ArrayList<SeafDirent>();
		for (int i = 0; i < array.length(); i++) {
			SeafDirent dirent = SeafDirent.fromJson(array.optJSONObject(i));
			if (dirent != null) {
				dirents.add(dirent);
			}
		}
		return dirents;
	}

	// downloads file path of the library to its local copy
	public File getFile(String repoName, String repoID, String path) throws SeafException {
		File local = getLocalRepoFile(repoName, repoID, path);
		return sc.getFile(repoID, path, local.getPath(), null, null);
	}

	public List<SeafCachedFile> getCachedFiles() {
		List<SeafCachedFile> files = new ArrayList<SeafCachedFile>();
		for (Map.Entry<String, ?> entry : getCachedFilePrefs().getAll().entrySet()) {
			try {
				JSONObject record = new JSONObject((String) entry.getValue());
				SeafCachedFile cf = new SeafCachedFile();
				cf.fileID = record.getString("fileID");
				cf.repoName = record.getString("repoName");
				cf.repoID = record.getString("repoID");
				cf.path = record.getString("path");
				cf.setFile(getLocalRepoFile(cf.repoName, cf.repoID, cf.path));
				files.add(cf);
			} catch (JSONException e) {
				Log.w(DEBUG_TAG, "bad cached file record " + entry.getKey());
			}
		}
		return files;
	}

	/**
	 * Records file as the local copy of path in the library, leaving the file itself alone. True
	 * when the record is new or its file id changed; false when it was recorded already.
	 */
	public boolean addCachedFileWithoutDelOld(String repoName, String repoID, String path, String fileID, File file) {
		SharedPreferences prefs = getCachedFilePrefs();
		String key = repoID + path;
		String old = prefs.getString(key, null);
		try {
			if (old != null && fileID.equals(new JSONObject(old).optString("fileID"))) {
				return false;
			}
			JSONObject record = new JSONObject();
			record.put("fileID", fileID);
			record.put("repoName", repoName);
			record.put("repoID", repoID);
			record.put("path", path);
			prefs.edit().putString(key, record.toString()).commit();
		} catch (JSONException e) {
			Log.w(DEBUG_TAG, "can not record " + file + ", " + e.toString());
			return false;
		}
		return true;
	}

	// makes the thumbnail of the local copy of path, when it is an image and has none yet
	public void calculateThumbnail(String repoName, String repoID, String path, String oid) {
		File file = getLocalRepoFile(repoName, repoID, path);
		File thumb = getThumbFile(oid);
		if (!file.isFile() || !Utils.isViewableImage(file.getName()) || thumb.exists()) {
			return;
		}
		try {
			new Thumbnail().creatFloatThumbnailImage(file.getPath(), thumb.getPath());
		} catch (Exception e) {
			Log.w(DEBUG_TAG, "thumbnail of " + file + " failed, " + e.toString());
		}
	}

	private SharedPreferences getCachedFilePrefs() {
		return context.getSharedPreferences(CACHED_FILES_PREFS, Context.MODE_PRIVATE);
	}
}
