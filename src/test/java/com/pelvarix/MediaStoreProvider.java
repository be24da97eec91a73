package com.pelvarix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's media store, the host's part (Robolectric has none): the images and videos of the
 * external and internal volumes in SQLite, under the "media" authority. scan() adds the files of
 * a folder as the phone's media scanner would; a change tells the observers of its uri.
 */
public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaStoreProvider register() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String volume : new String[] { "external", "internal" }) {
			for (String type : new String[] { "images", "video" }) {
				db.execSQL("CREATE TABLE " + volume + "_" + type + " (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE,"
						+ " title TEXT, _display_name TEXT, datetaken INTEGER, artist TEXT, mime_type TEXT,"
						+ " duration INTEGER, _size INTEGER)");
			}
		}
		return true;
	}

	// content://media/<volume>/<images|video>/media; the store keeps no thumbnails
	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.size() == 3 && "media".equals(path.get(2)) ? path.get(0) + "_" + path.get(1) : null;
	}

	/** Adds each photo (.jpg, .png) and video (.mp4, .3gp) under dir that the store does not hold. */
	public synchronized void scan(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			String name = f.getName().toLowerCase();
			boolean video = name.endsWith(".mp4") || name.endsWith(".3gp");
			if (f.isDirectory()) {
				scan(f);
			} else if (video || name.endsWith(".jpg") || name.endsWith(".png")) {
				Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if (DatabaseUtils.queryNumEntries(db, table(uri), "_data = ?", new String[] { f.getPath() }) == 0) {
					ContentValues values = new ContentValues();
					values.put("_data", f.getPath());
					values.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
					values.put("_display_name", f.getName());
					values.put("datetaken", f.lastModified());
					values.put("mime_type", video ? "video/" + name.substring(name.length() - 3).replace("3gp", "3gpp")
							: name.endsWith(".png") ? "image/png" : "image/jpeg");
					values.put("duration", 0);
					values.put("_size", f.length());
					getContext().getContentResolver().insert(uri, values);
				}
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
