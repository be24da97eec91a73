package com.pelvarix.familycloudseafile.data;

import java.io.File;

/**
 * A file of a Seafile repo that has been downloaded into the local cache.
 */
public class SeafCachedFile {
	public String fileID;
	public String repoName;
	public String repoID;
	public String path;
	private File file;

	public SeafCachedFile() {
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getTitle() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getFileAbsolutePath() {
		return file.getAbsolutePath();
	}
}
