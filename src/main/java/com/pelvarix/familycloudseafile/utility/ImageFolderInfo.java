package com.pelvarix.familycloudseafile.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * One media folder found by the media store scan: its file paths and how many there are.
 */
public class ImageFolderInfo {
	public List<String> filePathes = new ArrayList<String>();
	public int pisNum = 0;
}
