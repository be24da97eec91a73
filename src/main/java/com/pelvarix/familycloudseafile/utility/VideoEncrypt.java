package com.pelvarix.familycloudseafile.utility;

/**
 * Encrypts a video for upload. Videos use the same format as photos, since the download side
 * decrypts both through ImageEncrypt.decryptImageEx.
 */
public class VideoEncrypt {

	public void encryptVideoEx(String srcPath, String dstPath) throws Exception {
		new ImageEncrypt().encryptImageEx(srcPath, dstPath);
	}
}
