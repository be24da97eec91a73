package com.pelvarix.familycloudseafile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.FamilyCloudImage;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The images the scans stored, by host and source type, and the family cloud config per host.
 * It works on FamilyCloudDBHelper's database: the images are the rows of its image table.
 */
public class DatabaseHelper {
	private static DatabaseHelper databaseHelper = null;

	private DatabaseHelper() {
	}

	public static synchronized void init(Context context) {
		FamilyCloudDBHelper.init(context);
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper();
		}
	}

	public static synchronized DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	private SQLiteDatabase getDatabase() {
		return FamilyCloudDBHelper.getDatabaseHelper().getWritableDatabase();
	}

	/**
	 * The images of a source type stored for hostName; a null hostName matches any host.
	 */
	public ArrayList<ImageInfo> getLocalImageManagerList(String hostName, int sourceType) {
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();
		for (FamilyCloudImage image : dbHelper.getImageList(sourceType)) {
			if (hostName == null || StringUtils.equals(hostName, image.getHostname())) {
				list.add(dbHelper.ImageToImageInfo(image));
			}
		}
		return list;
	}

	/**
	 * How many images of a source type there are for hostName; images stored with no host (this
	 * phone's) count for every host.
	 */
	public int getNumberOfLocalImageBySourceType(String hostName, int sourceType) {
		int count = 0;
		for (FamilyCloudImage image : FamilyCloudDBHelper.getDatabaseHelper().getImageList(sourceType)) {
			if (hostName == null || image.getHostname() == null
					|| StringUtils.equals(hostName, image.getHostname())) {
				count++;
			}
		}
		return count;
	}

	public void updateLocalImageReviewFlag(String path) {
		ContentValues values = new ContentValues();
		values.put("reviewflag", 1);
		getDatabase().update(FamilyCloudDBHelper.IMAGE_TABLE, values, "hdimagepath = ?",
				new String[] { path });
	}

	public void removeLocalImage(int id) {
		getDatabase().delete(FamilyCloudDBHelper.IMAGE_TABLE, "_id = ?",
				new String[] { String.valueOf(id) });
	}

	// null when nothing is stored for the host
	public FamilyCloudConfigBean getFamilyCloudConfig(String hostName) {
		Cursor c = getDatabase().query(FamilyCloudDBHelper.CONFIG_TABLE, new String[] { "hostname", "regid" },
				"hostname = ?", new String[] { hostName }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			FamilyCloudConfigBean bean = new FamilyCloudConfigBean();
			bean.setHostName(c.getString(0));
			bean.setRegId(c.getString(1));
			return bean;
		} finally {
			c.close();
		}
	}

	public void saveFamilyCloudConfig(FamilyCloudConfigBean bean) {
		ContentValues values = new ContentValues();
		values.put("hostname", bean.getHostName());
		values.put("regid", bean.getRegId());
		getDatabase().insertWithOnConflict(FamilyCloudDBHelper.CONFIG_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
