/*
 * Keeps the app's SQLite database behind one process-wide helper. init creates it, and
 * getDatabaseHelper returns it, or null until init has run. Image rows are found by a text key
 * built from a file name, and each scan, upload and download step reads or writes a row through
 * that key, mostly by trying an update first and inserting only when no row matched. Rows travel
 * as FamilyCloudImage objects and are turned into ImageInfo for the pages and RecBean for uploads.
 * A separate record of fetched files supplies a date-time from its mtime when a row has none.
 */
package com.seafile.seadroid2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.familycloud.seafileclient.DownloadDesc;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's database: every photo and video (this phone's, the family's shared ones and the demo
 * photos) in one image table keyed by owner and pure file name, the record of files fetched from
 * the server, the butler settings and the family cloud config. DatabaseHelper works on the same
 * database.
 *
 * A file shared through the server is named <hwid>_<sharetime>_<name>; its key is <hwid>_<name>
 * (without the "_encrypt" mark of an encrypted copy), so this phone's photo and its remote name
 * give one key.
 */
public class FamilyCloudDBHelper extends SQLiteOpenHelper {
	private static final String DEBUG_TAG = "FamilyCloudDBHelper";

	public static final String DATABASE_NAME = "familycloud.db";
	public static final int DATABASE_VERSION = 1;

	public static final String IMAGE_TABLE = "familycloudimage";
	public static final String DOWNLOAD_TABLE = "downloadrec";
	public static final String BUTLER_TABLE = "butlersetting";
	public static final String CONFIG_TABLE = "familycloudconfig";

	private static final String ENCRYPT_MARK = "_encrypt";

	/**
	 * key is UNIQUE, so one key names at most one row, and lookups through getImageByKey never see
	 * more than one. Status and flag columns hold 0 until a value is written.
	 */
	private static final String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "key TEXT NOT NULL UNIQUE, "
			+ "hdimagepath TEXT, "
			+ "thumbimagepath TEXT, "
			+ "encryptedhdimagepath TEXT, "
			+ "encryptedthumbimagepath TEXT, "
			+ "remoteimage TEXT, "
			+ "hostname TEXT, "
			+ "isvideo INTEGER DEFAULT 0, "
			+ "unsyncflag INTEGER DEFAULT 0, "
			+ "hduploadstatus INTEGER DEFAULT 0, "
			+ "thumbuploadstatus INTEGER DEFAULT 0, "
			+ "trieduploaded INTEGER DEFAULT 0, "
			+ "encryptedflag INTEGER DEFAULT 0, "
			+ "imagetype INTEGER DEFAULT 0, "
			+ "datetime TEXT, "
			+ "sharedtime TEXT, "
			+ "hid TEXT, "
			+ "orientation INTEGER DEFAULT 0, "
			+ "description TEXT, "
			+ "locality TEXT, "
			+ "capturingposition TEXT, "
			+ "thumbdownloadstatus INTEGER DEFAULT 0, "
			+ "hddownloadstatus INTEGER DEFAULT 0, "
			+ "reviewflag INTEGER DEFAULT 0)";

	/**
	 * One row per remote name and kind, so a name can be recorded once as a photo and once as a
	 * video. Recording the same pair again replaces the earlier row.
	 */
	private static final String CREATE_DOWNLOAD_TABLE = "CREATE TABLE IF NOT EXISTS " + DOWNLOAD_TABLE + " ("
			+ "name TEXT NOT NULL, "
			+ "isvideo INTEGER NOT NULL, "
			+ "fileid TEXT, "
			+ "size INTEGER, "
			+ "mtime INTEGER, "
			+ "PRIMARY KEY (name, isvideo))";

	/**
	 * A name-value store; the name is the primary key, so each setting has at most one value.
	 */
	private static final String CREATE_BUTLER_TABLE = "CREATE TABLE IF NOT EXISTS " + BUTLER_TABLE + " ("
			+ "name TEXT PRIMARY KEY, "
			+ "value TEXT)";

	private static final String CREATE_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS " + CONFIG_TABLE + " ("
			+ "hostname TEXT PRIMARY KEY, "
			+ "regid TEXT)";

	/**
	 * The single shared instance: null until init runs, replaced when init is given another
	 * context.
	 */
	private static FamilyCloudDBHelper dbHelper = null;

	/**
	 * Kept only so init can tell whether the same application context is passed again.
	 */
	private final Context context;

	private FamilyCloudDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Opens the helper on the app's context. A later call with another context replaces it.
	 */
	public static synchronized void init(Context context) {
		// The application context outlives any activity. A context whose getApplicationContext
		// returns null is used as given.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		// The same context, compared by reference, keeps the helper that is already open.
		if (dbHelper != null && dbHelper.context == appContext) {
			return;
		}
		if (dbHelper != null) {
			// The old helper is closed before it is replaced, so its open database is released.
			dbHelper.close();
		}
		dbHelper = new FamilyCloudDBHelper(appContext);
	}

	public static synchronized FamilyCloudDBHelper getDatabaseHelper() {
		return dbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped and made again empty, so raising DATABASE_VERSION discards every
		// stored row and setting.
		dropTables(db);
		createTables(db);
	}

	private static void createTables(SQLiteDatabase db) {
		// Each statement is CREATE TABLE IF NOT EXISTS, so running this on an existing database
		// leaves its tables and rows as they are.
		db.execSQL(CREATE_IMAGE_TABLE);
		db.execSQL(CREATE_DOWNLOAD_TABLE);
		db.execSQL(CREATE_BUTLER_TABLE);
		db.execSQL(CREATE_CONFIG_TABLE);
	}

	private static void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + BUTLER_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE);
	}

	/**
	 * Runs on the writable database; calling dropTables and then createTables empties all four
	 * tables.
	 */
	public void createTables() {
		createTables(getWritableDatabase());
	}

	public void dropTables() {
		dropTables(getWritableDatabase());
	}

	// ---- keys

	public static String getHwId() {
		return StatusManager.getInstance().getHwId();
	}

	/**
	 * The key of this phone's file name (a path gives the key of its file name), or of a shared
	 * file's name <hwid>_<sharetime>_<name> whose row is stored; null while the hw id is unknown.
	 */
	public static String getkeyByHwIDandFileName(String fileName) {
		String hwId = getHwId();
		if (StringUtils.isEmpty(hwId) || StringUtils.isEmpty(fileName)) {
			return null;
		}
		// Example with hw id H1 and the name IMG_5.jpg: the shared-key parse gives IMG_5.jpg, and
		// that is used only when a row has that key. Otherwise the result is H1_IMG_5.jpg, the
		// same key a remote name H1_777_IMG_5.jpg gives.
		String sharedKey = getKeyFromFileName(fileName);
		// Before init dbHelper is null, so the shared-key check is skipped and the local key is
		// returned.
		if (dbHelper != null && dbHelper.getImageByKey(sharedKey) != null) {
			return sharedKey;
		}
		// Only the last path part counts, so the same file name in two folders gives one key.
		return hwId + "_" + new File(fileName).getName();
	}

	/**
	 * The key of a shared file from its remote name <hwid>_<sharetime>_<name> or a path ending with
	 * it; null when the name carries no hw id.
	 */
	public static String getKeyFromFileName(String remoteFileName) {
		if (StringUtils.isEmpty(remoteFileName)) {
			return null;
		}
		String name = new File(remoteFileName).getName();
		// Example: /x/H1_777_IMG_5_encrypt.jpg gives hid H1 and the rest 777_IMG_5_encrypt.jpg.
		// The share time 777 is cut off, leaving IMG_5_encrypt.jpg, and the mark is stripped,
		// giving the key H1_IMG_5.jpg.
		int first = name.indexOf('_');
		// No underscore, or one at the very start, means there is no hw id, so the result is null.
		if (first <= 0) {
			return null;
		}
		String hid = name.substring(0, first);
		String pureName = name.substring(first + 1);
		// With no second underscore the rest is kept whole: H1_pic.jpg gives the key H1_pic.jpg.
		int second = pureName.indexOf('_');
		if (second >= 0) {
			pureName = pureName.substring(second + 1);
		}
		int dot = pureName.lastIndexOf('.');
		String forePart = dot >= 0 ? pureName.substring(0, dot) : pureName;
		// The mark is stripped only when it sits right before the last dot, or at the end when
		// there is no dot.
		if (forePart.endsWith(ENCRYPT_MARK)) {
			pureName = forePart.substring(0, forePart.length() - ENCRYPT_MARK.length())
					+ (dot >= 0 ? pureName.substring(dot) : "");
		}
		return hid + "_" + pureName;
	}

	/**
	 * The split limit of 3 keeps underscores in the pure name: H1_777_IMG_5.jpg gives [H1, 777,
	 * IMG_5.jpg] and returns 777, while H1_pic.jpg has two parts and gives null. remotePath must
	 * not be null; the caller only reaches this after the key has been found.
	 */
	private static String sharedTimeOf(String remoteFileName) {
		String name = new File(remoteFileName).getName();
		String[] parts = name.split("_", 3);
		if (parts.length < 3) {
			return null;
		}
		return parts[1];
	}

	// the key of a row made from an ImageInfo: this phone's photo, a shared file, or a demo photo
	private static String keyOf(ImageInfo info) {
		// A key already stored on the info wins, so an ImageInfo read back from a row is saved
		// under the same row.
		if (StringUtils.isNotEmpty(info.getDbKey())) {
			return info.getDbKey();
		}
		if (info.getImageSourceType() == ImageInfo.TYPE_SHARED) {
			return getKeyFromFileName(info.getPath());
		}
		if (info.getImageSourceType() == ImageInfo.TYPE_DEMO) {
			// Demo photos use their path as it stands as the key.
			return info.getPath();
		}
		return getkeyByHwIDandFileName(info.getPath());
	}

	// ---- rows

	private static FamilyCloudImage cursorToImage(Cursor c) {
		// Reads every column of the image table; getColumnIndexOrThrow throws if a column is
		// absent.
		FamilyCloudImage image = new FamilyCloudImage();
		image.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
		image.setKey(c.getString(c.getColumnIndexOrThrow("key")));
		image.setHdimagepath(c.getString(c.getColumnIndexOrThrow("hdimagepath")));
		image.setThumbimagepath(c.getString(c.getColumnIndexOrThrow("thumbimagepath")));
		image.setEncryptedhdimagepath(c.getString(c.getColumnIndexOrThrow("encryptedhdimagepath")));
		image.setEncryptedthumbimagepath(c.getString(c.getColumnIndexOrThrow("encryptedthumbimagepath")));
		image.setRemoteimage(c.getString(c.getColumnIndexOrThrow("remoteimage")));
		image.setHostname(c.getString(c.getColumnIndexOrThrow("hostname")));
		image.setIsvideo(c.getInt(c.getColumnIndexOrThrow("isvideo")));
		image.setUnsyncflag(c.getInt(c.getColumnIndexOrThrow("unsyncflag")));
		image.setHduploadstatus(c.getInt(c.getColumnIndexOrThrow("hduploadstatus")));
		image.setThumbuploadstatus(c.getInt(c.getColumnIndexOrThrow("thumbuploadstatus")));
		image.setTrieduploaded(c.getInt(c.getColumnIndexOrThrow("trieduploaded")));
		image.setEncryptedflag(c.getInt(c.getColumnIndexOrThrow("encryptedflag")));
		image.setImagetype(c.getInt(c.getColumnIndexOrThrow("imagetype")));
		image.setDatetime(c.getString(c.getColumnIndexOrThrow("datetime")));
		image.setSharedtime(c.getString(c.getColumnIndexOrThrow("sharedtime")));
		image.setHid(c.getString(c.getColumnIndexOrThrow("hid")));
		image.setOrientation(c.getInt(c.getColumnIndexOrThrow("orientation")));
		image.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
		image.setLocality(c.getString(c.getColumnIndexOrThrow("locality")));
		image.setCapturingposition(c.getString(c.getColumnIndexOrThrow("capturingposition")));
		image.setThumbdownloadstatus(c.getInt(c.getColumnIndexOrThrow("thumbdownloadstatus")));
		image.setHddownloadstatus(c.getInt(c.getColumnIndexOrThrow("hddownloadstatus")));
		image.setReviewflag(c.getInt(c.getColumnIndexOrThrow("reviewflag")));
		return image;
	}

	/**
	 * _id is not written, so SQLite assigns it on insert and an update leaves it unchanged.
	 */
	private static ContentValues imageToValues(FamilyCloudImage image) {
		ContentValues values = new ContentValues();
		values.put("key", image.getKey());
		values.put("hdimagepath", image.getHdimagepath());
		values.put("thumbimagepath", image.getThumbimagepath());
		values.put("encryptedhdimagepath", image.getEncryptedhdimagepath());
		values.put("encryptedthumbimagepath", image.getEncryptedthumbimagepath());
		values.put("remoteimage", image.getRemoteimage());
		values.put("hostname", image.getHostname());
		values.put("isvideo", image.getIsvideo());
		values.put("unsyncflag", image.getUnsyncflag());
		values.put("hduploadstatus", image.getHduploadstatus());
		values.put("thumbuploadstatus", image.getThumbuploadstatus());
		values.put("trieduploaded", image.getTrieduploaded());
		values.put("encryptedflag", image.getEncryptedflag());
		values.put("imagetype", image.getImagetype());
		values.put("datetime", image.getDatetime());
		values.put("sharedtime", image.getSharedtime());
		values.put("hid", image.getHid());
		values.put("orientation", image.getOrientation());
		values.put("description", image.getDescription());
		values.put("locality", image.getLocality());
		values.put("capturingposition", image.getCapturingposition());
		values.put("thumbdownloadstatus", image.getThumbdownloadstatus());
		values.put("hddownloadstatus", image.getHddownloadstatus());
		values.put("reviewflag", image.getReviewflag());
		return values;
	}

	// the columns an ImageInfo carries
	private static ContentValues infoToValues(ImageInfo info) {
		// No key and no upload or encryption columns, so saving from an ImageInfo never changes
		// upload state. The last three columns are left out when null, so an update keeps their
		// stored values; every other column is overwritten, even with null.
		ContentValues values = new ContentValues();
		values.put("hdimagepath", info.getPath());
		values.put("thumbimagepath", info.getThumbnailImagePath());
		values.put("hostname", info.getHostName());
		values.put("isvideo", info.getIsVideo());
		values.put("imagetype", info.getImageSourceType());
		values.put("datetime", info.getDataTimeString());
		values.put("hid", info.getPhoneHid());
		values.put("orientation", info.getOrientNum());
		values.put("locality", info.getLocality());
		values.put("capturingposition", info.getCapturingPosition());
		values.put("thumbdownloadstatus", info.getThumbDownloadStatus());
		values.put("hddownloadstatus", info.getHdDownloadStatus());
		if (info.getSharedTime() != null) {
			values.put("sharedtime", info.getSharedTime());
		}
		if (info.getPhotoDesc() != null) {
			values.put("description", info.getPhotoDesc());
		}
		if (info.getRemoteImage() != null) {
			values.put("remoteimage", info.getRemoteImage());
		}
		return values;
	}

	/**
	 * hasthumbnail is 1 exactly when a non-empty thumbnail path is stored.
	 */
	private static ImageInfo toImageInfo(FamilyCloudImage image) {
		ImageInfo info = new ImageInfo();
		info.setId(image.getId());
		info.setDbKey(image.getKey());
		info.setPath(image.getHdimagepath());
		if (StringUtils.isNotEmpty(image.getHdimagepath())) {
			// A file name is set only when an HD path is stored.
			info.setFileName(new File(image.getHdimagepath()).getName());
		}
		info.setThumbnailImagePath(image.getThumbimagepath());
		info.setHasthumbnail(StringUtils.isEmpty(image.getThumbimagepath()) ? 0 : 1);
		info.setRemoteImage(image.getRemoteimage());
		info.setHostName(image.getHostname());
		info.setIsVideo(image.getIsvideo());
		info.setImageSourceType(image.getImagetype());
		info.setDataTimeString(image.getDatetime());
		info.setSharedTime(image.getSharedtime());
		info.setPhoneHid(image.getHid());
		info.setOrientNum(image.getOrientation());
		info.setPhotoDesc(image.getDescription());
		info.setLocality(image.getLocality());
		info.setCapturingPosition(image.getCapturingposition());
		info.setThumbDownloadStatus(image.getThumbdownloadstatus());
		info.setHdDownloadStatus(image.getHddownloadstatus());
		info.setReviewFlag(image.getReviewflag());
		return info;
	}

	/**
	 * A null column list returns all columns. The cursor is closed in finally even when reading a
	 * row throws.
	 */
	private ArrayList<FamilyCloudImage> queryImages(String selection, String[] args, String orderBy) {
		ArrayList<FamilyCloudImage> list = new ArrayList<FamilyCloudImage>();
		Cursor c = getReadableDatabase().query(IMAGE_TABLE, null, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				list.add(cursorToImage(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public FamilyCloudImage getImageByKey(String key) {
		if (key == null) {
			return null;
		}
		List<FamilyCloudImage> list = queryImages("key = ?", new String[] { key }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public void removeImageByKey(String key) {
		if (key == null) {
			return;
		}
		getWritableDatabase().delete(IMAGE_TABLE, "key = ?", new String[] { key });
	}

	/**
	 * Stores a row: a new one when isNew, else the changes of the row with the image's key.
	 */
	public void saveImage(FamilyCloudImage image, boolean isNew) {
		// With isNew false the update matches by key, so a key with no row stores nothing.
		ContentValues values = imageToValues(image);
		SQLiteDatabase db = getWritableDatabase();
		if (isNew) {
			db.insert(IMAGE_TABLE, null, values);
		} else {
			db.update(IMAGE_TABLE, values, "key = ?", new String[] { image.getKey() });
		}
	}

	/**
	 * All rows of one source type, in no set order.
	 */
	public ArrayList<FamilyCloudImage> getImageList(int imageType) {
		return queryImages("imagetype = ?", new String[] { String.valueOf(imageType) }, null);
	}

	/**
	 * The gallery: every row with a thumbnail, newest first.
	 */
	public List<ImageInfo> getImageInfoList() {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		for (FamilyCloudImage image : queryImages(
				"thumbimagepath IS NOT NULL AND thumbimagepath != ''", null, "datetime DESC")) {
			list.add(toImageInfo(image));
		}
		return list;
	}

	/**
	 * Stores a photo of this phone found by the scan. Returns 1 when it inserted a new row, 0 when
	 * the row was there and has been updated, -1 when nothing could be stored.
	 */
	public int insertorUpdateLocalImage(ImageInfo info) {
		// -1 when the hw id is unknown or the path is empty, since no key can be made.
		String key = getkeyByHwIDandFileName(info.getPath());
		if (key == null) {
			return -1;
		}
		ContentValues values = infoToValues(info);
		SQLiteDatabase db = getWritableDatabase();
		// a stored row keeps its type (shared, queued)
		ContentValues changes = new ContentValues(values);
		changes.remove("imagetype");
		if (db.update(IMAGE_TABLE, changes, "key = ?", new String[] { key }) > 0) {
			return 0;
		}
		// values still carries imagetype, so only a newly inserted row takes the scanned type.
		values.put("key", key);
		// insert returns -1 when it fails, which passes through; any row id means a new row and
		// gives 1.
		return db.insert(IMAGE_TABLE, null, values) == -1 ? -1 : 1;
	}

	/**
	 * Stores an image of a scan (local, shared cache or demo) under its key.
	 */
	public void saveLocalImage(ImageInfo info) {
		String key = keyOf(info);
		if (key == null) {
			Log.w(DEBUG_TAG, "saveLocalImage: no key for " + info.getPath());
			return;
		}
		ContentValues values = infoToValues(info);
		SQLiteDatabase db = getWritableDatabase();
		// Unlike insertorUpdateLocalImage, this update also rewrites imagetype with the info's
		// type.
		if (db.update(IMAGE_TABLE, values, "key = ?", new String[] { key }) == 0) {
			values.put("key", key);
			db.insert(IMAGE_TABLE, null, values);
		}
	}

	public void removeLocalImage(ImageInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		// A positive id selects one row. Otherwise every row with the same HD path is removed, and
		// with neither nothing happens.
		if (info.getId() > 0) {
			db.delete(IMAGE_TABLE, "_id = ?", new String[] { String.valueOf(info.getId()) });
		} else if (info.getPath() != null) {
			db.delete(IMAGE_TABLE, "hdimagepath = ?", new String[] { info.getPath() });
		}
	}

	public void setPhotoDesc(String photoPath, String desc) {
		ContentValues values = new ContentValues();
		values.put("description", desc);
		// Every row whose HD or thumbnail path equals photoPath gets the description.
		getWritableDatabase().update(IMAGE_TABLE, values, "hdimagepath = ? OR thumbimagepath = ?",
				new String[] { photoPath, photoPath });
	}

	/**
	 * The description of the photo at photoPath (its HD file or its thumbnail); null when none.
	 * Its locality and capturing position go into locality[0] and capturingPoint[0].
	 */
	public String getPhotoDesc(String photoPath, String[] locality, String[] capturingPoint) {
		if (photoPath == null) {
			return null;
		}
		List<FamilyCloudImage> list = queryImages("hdimagepath = ? OR thumbimagepath = ?",
				new String[] { photoPath, photoPath }, null);
		if (list.isEmpty()) {
			return null;
		}
		// When a row matches, both arrays must be non-null with at least one slot. Only the first
		// matching row is read.
		locality[0] = list.get(0).getLocality();
		capturingPoint[0] = list.get(0).getCapturingposition();
		return list.get(0).getDescription();
	}

	// ---- upload records

	private void updateColumn(String key, ContentValues values) {
		// A null key changes nothing; otherwise only the given columns of that one row change.
		if (key == null) {
			return;
		}
		getWritableDatabase().update(IMAGE_TABLE, values, "key = ?", new String[] { key });
	}

	public void updateFileRec(RecBean rec, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The column name is used as given. The key comes from the record's remote name, so a name
		// with no hw id or no stored row changes nothing.
		updateColumn(getKeyFromFileName(rec.getFileName()), values);
	}

	public void updateFileRec(RecBean rec, String column, boolean value) {
		ContentValues values = new ContentValues();
		// Booleans are stored as 1 or 0, the same values the int status columns hold.
		values.put(column, value ? 1 : 0);
		updateColumn(getKeyFromFileName(rec.getFileName()), values);
	}

	public void updateFileUploadRec(RecBean rec, String column, boolean value) {
		updateFileRec(rec, column, value);
	}

	/**
	 * The upload of a row: <hid>_<sharedtime>_<name>, its HD file and thumbnail and how far their
	 * upload got.
	 */
	public RecBean ImageToRecBean(FamilyCloudImage image) {
		RecBean rec = new RecBean();
		String key = image.getKey();
		// Without a stored hid, the part of the key before its first underscore is used.
		String hid = StringUtils.isNotEmpty(image.getHid()) ? image.getHid() : StringUtils.substringBefore(key, "_");
		String pureName = StringUtils.substringAfter(key, "_");
		String sharedTime = image.getSharedtime() == null ? "" : image.getSharedtime();
		// Example: key H1_IMG_5.jpg with share time 777 gives H1_777_IMG_5.jpg. With no share time
		// it gives H1__IMG_5.jpg, which getKeyFromFileName still turns back into H1_IMG_5.jpg.
		rec.setFileName(hid + "_" + sharedTime + "_" + pureName);
		rec.setFilePath(image.getHdimagepath());
		rec.setFileThumbPath(image.getThumbimagepath());
		// Only a stored 1 counts as true for these flags.
		rec.setIsVideo(image.getIsvideo() == 1);
		rec.setHdUploaded(image.getHduploadstatus() == 1);
		rec.setThumbUploaded(image.getThumbuploadstatus() == 1);
		rec.setNeedEncrypt(image.getEncryptedflag() == 1);
		rec.setFileEncryptFilePath(image.getEncryptedhdimagepath());
		if (StringUtils.isNotEmpty(image.getEncryptedhdimagepath())) {
			rec.setFileEncryptFileName(new File(image.getEncryptedhdimagepath()).getName());
		}
		rec.setRecType(image.getImagetype());
		return rec;
	}

	public ImageInfo ImageToImageInfo(FamilyCloudImage image) {
		if (image == null) {
			return null;
		}
		return toImageInfo(image);
	}

	// ---- downloads

	private static String formatMtime(long mtimeSeconds) {
		// mtime is in seconds, so it is multiplied by 1000 for Date. The text is formatted in the
		// device's default time zone.
		return DateFormat.format("yyyyMMddkkmmss", new Date(mtimeSeconds * 1000L)).toString();
	}

	public boolean isFileDownloaded(SeafDirent dirent, boolean isVideo) {
		// Both name and kind must match; moveToFirst is true exactly when such a row exists.
		Cursor c = getReadableDatabase().query(DOWNLOAD_TABLE, new String[] { "name" },
				"name = ? AND isvideo = ?", new String[] { dirent.name, isVideo ? "1" : "0" },
				null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void insertOrUpdateFileDownloadRec(SeafDirent dirent, boolean isVideo) {
		ContentValues values = new ContentValues();
		values.put("name", dirent.name);
		values.put("isvideo", isVideo ? 1 : 0);
		values.put("fileid", dirent.id);
		values.put("size", dirent.size);
		values.put("mtime", dirent.mtime);
		// A row with the same name and kind is replaced, so the latest id, size and mtime win.
		getWritableDatabase().insertWithOnConflict(DOWNLOAD_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The date-time of a downloaded file: its row's, else the time the server gives the file.
	 */
	public String getDatetimeByFilePath(String remotePath, String localPath) {
		// First the row under the remote name's key, then a row whose HD or thumbnail path is
		// localPath. Only when neither has a date-time is the download record consulted.
		FamilyCloudImage image = getImageByKey(getKeyFromFileName(remotePath));
		if (image == null && localPath != null) {
			List<FamilyCloudImage> list = queryImages("hdimagepath = ? OR thumbimagepath = ?",
					new String[] { localPath, localPath }, null);
			image = list.isEmpty() ? null : list.get(0);
		}
		if (image != null && StringUtils.isNotEmpty(image.getDatetime())) {
			return image.getDatetime();
		}
		if (remotePath == null) {
			return null;
		}
		Cursor c = getReadableDatabase().query(DOWNLOAD_TABLE, new String[] { "mtime" },
				"name = ?", new String[] { new File(remotePath).getName() }, null, null, null);
		try {
			// A missing record, or an mtime of 0 or less, counts as unknown and gives null.
			if (c.moveToFirst() && c.getLong(0) > 0) {
				return formatMtime(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return null;
	}

	// updates the row of key with values, or inserts it (as a shared file) when there is none
	private void upsertShared(String key, String remotePath, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// The update comes first. Only when no row matched is one inserted, and values is changed
		// in place by adding key, type and date.
		if (db.update(IMAGE_TABLE, values, "key = ?", new String[] { key }) > 0) {
			return;
		}
		values.put("key", key);
		values.put("imagetype", ImageInfo.TYPE_SHARED);
		// This runs before the insert and with no local path, so the date comes from the download
		// record of remotePath's name.
		values.put("datetime", getDatetimeByFilePath(remotePath, null));
		db.insert(IMAGE_TABLE, null, values);
	}

	/**
	 * A shared photo's thumbnail has been downloaded from remotePath to localPath.
	 */
	public void updateThumbDownloadStatus(String remotePath, String localPath, boolean downloaded,
			String sharedTime, String phoneHid, int ori) {
		// A remote name with no hw id records nothing.
		String key = getKeyFromFileName(remotePath);
		if (key == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("thumbimagepath", localPath);
		// A failed thumbnail download writes 0 but still stores the path and share details.
		values.put("thumbdownloadstatus", downloaded ? 1 : 0);
		values.put("remoteimage", remotePath);
		values.put("sharedtime", sharedTime);
		values.put("hid", phoneHid);
		values.put("orientation", ori);
		upsertShared(key, remotePath, values);
	}

	/**
	 * The HD download of the row of key: status 0 started, 1 done. A null localPath, thumbPath or
	 * phoneHid leaves its field as it is. With insertIfMissing a missing row is made.
	 */
	public void updateHDDownloadStatus(String key, int status, String localPath, String thumbPath,
			boolean insertIfMissing, String phoneHid) {
		if (key == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("hddownloadstatus", status);
		if (localPath != null) {
			values.put("hdimagepath", localPath);
		}
		if (thumbPath != null) {
			values.put("thumbimagepath", thumbPath);
		}
		if (phoneHid != null) {
			values.put("hid", phoneHid);
		}
		SQLiteDatabase db = getWritableDatabase();
		// With no row and insertIfMissing false, nothing is stored.
		if (db.update(IMAGE_TABLE, values, "key = ?", new String[] { key }) == 0 && insertIfMissing) {
			values.put("key", key);
			values.put("imagetype", ImageInfo.TYPE_SHARED);
			// The kind is judged from the local path by StatusManager.isVideo; with no local path
			// it is 0.
			values.put("isvideo", localPath != null && StatusManager.isVideo(localPath) ? 1 : 0);
			// localPath serves as both names here. The key comes from the local file name, then a
			// row with that path is tried, then a download record with that base name.
			values.put("datetime", getDatetimeByFilePath(localPath, localPath));
			db.insert(IMAGE_TABLE, null, values);
		}
	}

	/**
	 * The row of key with the HD file's local path (empty when not fetched yet) and what the
	 * download needs; null when there is no row.
	 */
	public ImageInfo getHDLocalPath(String key) {
		// A null key or a missing row gives null, through getImageByKey.
		FamilyCloudImage image = getImageByKey(key);
		if (image == null) {
			return null;
		}
		return toImageInfo(image);
	}

	/**
	 * HD downloads that were started (status 0 with a local path) and never finished.
	 */
	public List<ImageInfo> getInterrupttedHDDownloadItems() {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		// Only rows with status 0, an HD path and a remote path qualify; the remote path is what a
		// restart would fetch again.
		for (FamilyCloudImage image : queryImages("hddownloadstatus = 0"
				+ " AND hdimagepath IS NOT NULL AND hdimagepath != ''"
				+ " AND remoteimage IS NOT NULL AND remoteimage != ''", null, null)) {
			list.add(toImageInfo(image));
		}
		return list;
	}

	/**
	 * An encrypted file has been downloaded (to the temporary folder) and waits to be decrypted.
	 */
	public void setEncryptedDownloadStatus(String remotePath, String localPath, String phoneHid, int dtype) {
		String key = getKeyFromFileName(remotePath);
		if (key == null) {
			return;
		}
		// Both thumbnail kinds fill the encrypted thumbnail column; any other kind fills the
		// encrypted HD column.
		boolean isThumb = dtype == DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL
				|| dtype == DownloadDesc.DOWNLOAD_TYPE_VIDEO_THUMBNAIL;
		ContentValues values = new ContentValues();
		values.put("encryptedflag", 1);
		values.put(isThumb ? "encryptedthumbimagepath" : "encryptedhdimagepath",
				BackendDownloadThread.getDecryptTmpPath(localPath));
		values.put("remoteimage", remotePath);
		values.put("sharedtime", sharedTimeOf(remotePath));
		values.put("hid", phoneHid);
		// Only a video HD download sets isvideo; other kinds leave it as stored.
		if (dtype == DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD) {
			values.put("isvideo", 1);
		}
		upsertShared(key, remotePath, values);
	}

	/**
	 * Records the downloaded encrypted copy of remotePath in column.
	 */
	public void updateEncryptedFileDownloadStatus(String remotePath, String encryptedPath, String column) {
		// Updates an existing row only. A remote name with no key, or a key with no row, stores
		// nothing.
		ContentValues values = new ContentValues();
		values.put(column, encryptedPath);
		values.put("encryptedflag", 1);
		updateColumn(getKeyFromFileName(remotePath), values);
	}

	// ---- the page's list of new items (StatusManager's)

	public boolean addItemIntoIncrementImageList(ImageInfo item) {
		// These three only pass through to the StatusManager instance and do not touch the
		// database.
		return StatusManager.getInstance().addItemIntoIncrementImageList(item);
	}

	public boolean addItemIntoIncrementImageListWithDuplicatedCheck(ImageInfo item) {
		return StatusManager.getInstance().addItemIntoIncrementImageListWithDuplicatedCheck(item);
	}

	public ArrayList<ImageInfo> getIncrementImageList() {
		return StatusManager.getInstance().getIncrementImageList();
	}

	// ---- butler settings

	public void saveButlerSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// The name is the primary key, so saving again replaces the earlier value.
		getWritableDatabase().insertWithOnConflict(BUTLER_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	// null when the setting was never saved
	public String getButlerSetting(String name) {
		// No row for the name gives an empty cursor, so the result is null.
		Cursor c = getReadableDatabase().query(BUTLER_TABLE, new String[] { "value" }, "name = ?",
				new String[] { name }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void printTableEntry(String key) {
		// A missing row logs one line instead of the fields.
		FamilyCloudImage image = getImageByKey(key);
		if (image == null) {
			Log.v(DEBUG_TAG, "no entry for " + key);
			return;
		}
		image.printfImageInfo();
	}
}
