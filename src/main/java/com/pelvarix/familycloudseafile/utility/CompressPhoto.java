package com.pelvarix.familycloudseafile.utility;

import java.io.IOException;

/**
 * Makes the copy of a photo that is shared and shown in the gallery: a JPEG whose longer side is
 * at most COMPRESS_SIZE, at COMPRESS_QUALITY.
 */
public class CompressPhoto {

	public static final int COMPRESS_SIZE = 1024;
	public static final int COMPRESS_QUALITY = 70;

	// false when the source can not be decoded as an image
	public boolean creatCompressImage(String srcImagePath, String compressImagePath)
			throws IOException {
		return Thumbnail.saveScaledJpeg(srcImagePath, compressImagePath, COMPRESS_SIZE,
				COMPRESS_QUALITY);
	}
}
