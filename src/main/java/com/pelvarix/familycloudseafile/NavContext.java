package com.pelvarix.familycloudseafile;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the app is in the Seafile library: the repo (id and name) and the folder (path and id).
 * setRepoID remembers the repo it replaces (a different one), so restoreRepoID can go back to it.
 */
public class NavContext {
	private String repoID = null;
	private String repoName = null;
	private String dirPath = null;
	private String dirID = null;
	private String lastRepoID = null;
	private String lastRepoName = null;

	public NavContext() {
	}

	public void setRepoID(String repoID) {
		if (!StringUtils.equals(this.repoID, repoID)) {
			this.lastRepoID = this.repoID;
		}
		this.repoID = repoID;
	}

	public void setRepoName(String repoName) {
		if (!StringUtils.equals(this.repoName, repoName)) {
			this.lastRepoName = this.repoName;
		}
		this.repoName = repoName;
	}

	// back to the repo this context had before the last setRepoID; kept when it had none
	public void restoreRepoID() {
		if (lastRepoID != null) {
			this.repoID = lastRepoID;
			this.repoName = lastRepoName;
		}
	}

	public void setDir(String path, String dirID) {
		this.dirPath = path;
		this.dirID = dirID;
	}

	public String getRepoID() {
		return repoID;
	}

	public String getRepoName() {
		return repoName;
	}

	public String getDirPath() {
		return dirPath;
	}

	public String getDirID() {
		return dirID;
	}
}
