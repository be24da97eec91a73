/*
 * Holds the description of one local video as values given to the constructor and read back
 * through one getter each; only date can change afterwards.
 */
package com.pelvarix.familycloudseafile.utility;

/**
 * One video file: media store style description of a local video.
 */
public class Video {
	private int id;
	private String title;
	private String album;
	private String artist;
	private String displayName;
	private String mimeType;
	private String path;
	private long size;
	private long duration;
	/**
	 * It is not among the constructor's arguments, so it stays 0 until setDate stores a value, and
	 * no other member writes it.
	 */
	private int date;

	/**
	 * Takes every field except date and stores each value as given, so a null title or path is
	 * kept and is returned by its getter.
	 */
	public Video(int id, String title, String album, String artist,
			String displayName, String mimeType, String path, long size,
			long duration) {
		this.id = id;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.displayName = displayName;
		this.mimeType = mimeType;
		this.path = path;
		this.size = size;
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getDuration() {
		return duration;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}
}
