/*
 * Two calls share one key scheme: encryptImageEx draws a salt and IV, derives a key from the group
 * password and writes header then ciphertext, while decryptImageEx reads that header back,
 * rebuilds the key from the same password and salt, and compares check values before it writes
 * anything. StatusManager is shared state both ways: it gives the password, and decryptImageEx
 * leaves its verdict there as the group password status. deriveKey, runCipher and readFully are
 * the common steps.
 */
package com.pelvarix.familycloudseafile.utility;

import android.util.Log;

import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts and decrypts the photos and videos of a group with its group password
 * (StatusManager.getGroupPassword()). An encrypted file is MAGIC, a random salt, a random IV, a
 * check value of the password, then the file in AES/CBC/PKCS5Padding. Key and check value both
 * come from the password and the salt through PBKDF2, so a wrong password is told by the check
 * value before anything is decrypted.
 */
public class ImageEncrypt {
	private static final String D_TAG = "ImageEncrypt:";

	/**
	 * Header before the ciphertext: 6 + 16 + 16 + 16 = 54 bytes.
	 */
	private static final byte[] MAGIC = { 'P', 'X', 'E', 'N', 'C', '1' };
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 16;
	/**
	 * deriveKey asks PBKDF2 for 32 + 16 = 48 bytes: bytes 0 to 31 are the AES-256 key and bytes 32
	 * to 47 are the check value.
	 */
	private static final int KEY_LEN = 32;
	private static final int CHECK_LEN = 16;
	/**
	 * The header holds no iteration count, so changing this leaves older files unreadable: their
	 * check value would no longer match.
	 */
	private static final int ITERATIONS = 4096;

	public void encryptImageEx(String srcPath, String dstPath) throws Exception {
		String password = StatusManager.getInstance().getGroupPassword();
		if (StringUtils.isEmpty(password)) {
			throw new GeneralSecurityException("no group password");
		}
		// A new salt and IV for each call, so the same photo encrypted twice gives different keys
		// and different output.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LEN];
		random.nextBytes(salt);
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(iv);
		byte[] derived = deriveKey(password, salt);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, KEY_LEN, "AES"),
				new IvParameterSpec(iv));

		// FileOutputStream fails when the folder is missing, so the folder is made first.
		makeParentDir(dstPath);
		InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(dstPath));
			try {
				out.write(MAGIC);
				out.write(salt);
				out.write(iv);
				// Only bytes 32 to 47 of the derived bytes are written; the key bytes themselves
				// never reach the file.
				out.write(derived, KEY_LEN, CHECK_LEN);
				// With PKCS5 padding a 1000-byte photo becomes 1008 bytes of ciphertext and a
				// 1024-byte one becomes 1040, so the whole file is 1040 + 54 = 1094 bytes.
				runCipher(cipher, in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		Log.v(D_TAG, "encrypted " + srcPath + " to " + dstPath);
	}

	/**
	 * Sets the group password status: 1 when the group password fits the file (which is then
	 * decrypted to dstPath), 0 when it does not (nothing is written).
	 */
	public void decryptImageEx(String srcPath, String dstPath) throws Exception {
		StatusManager statusManager = StatusManager.getInstance();
		String password = statusManager.getGroupPassword();
		InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
		try {
			// The marker is checked before the password. A file without it throws IOException and
			// leaves the password status as it was.
			byte[] magic = readFully(in, MAGIC.length);
			if (!Arrays.equals(magic, MAGIC)) {
				throw new IOException("not an encrypted file: " + srcPath);
			}
			byte[] salt = readFully(in, SALT_LEN);
			byte[] iv = readFully(in, IV_LEN);
			byte[] check = readFully(in, CHECK_LEN);

			// With no password the header has been read but no output is opened, so dstPath is not
			// created.
			if (StringUtils.isEmpty(password)) {
				Log.w(D_TAG, "no group password for " + srcPath);
				statusManager.setGroupPasswordStatus(StatusManager.FALSESTATUS);
				return;
			}
			byte[] derived = deriveKey(password, salt);
			// The 16 stored bytes are compared with bytes 32 to 47 derived from this password. On
			// a mismatch the method returns before dstPath is opened.
			if (!MessageDigest.isEqual(check,
					Arrays.copyOfRange(derived, KEY_LEN, KEY_LEN + CHECK_LEN))) {
				Log.w(D_TAG, "wrong group password for " + srcPath);
				statusManager.setGroupPasswordStatus(StatusManager.FALSESTATUS);
				return;
			}
			// The status is set to true before decryption starts, so it stays 1 even when doFinal
			// later throws on a corrupt body.
			statusManager.setGroupPasswordStatus(StatusManager.TRUESTATUS);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, KEY_LEN, "AES"),
					new IvParameterSpec(iv));
			makeParentDir(dstPath);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(dstPath));
			try {
				runCipher(cipher, in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		Log.v(D_TAG, "decrypted " + srcPath + " to " + dstPath);
	}

	// decrypts the encrypted files downloaded while no fitting password was known
	public void decryptBatchImages() throws Exception {
		BackendDownloadThread.decryptDownloadedFiles();
	}

	/**
	 * password must not be null; both callers check isEmpty before calling this.
	 */
	private static byte[] deriveKey(String password, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS,
				(KEY_LEN + CHECK_LEN) * 8);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec)
					.getEncoded();
		} finally {
			// Clears the spec's copy of the password chars, whether or not deriving succeeds.
			spec.clearPassword();
		}
	}

	private static void runCipher(Cipher cipher, InputStream in, OutputStream out)
			throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at the end and never 0 for a non-empty buffer. update returns null while
		// it holds less than a 16-byte block.
		while ((len = in.read(buffer)) > 0) {
			byte[] part = cipher.update(buffer, 0, len);
			if (part != null) {
				out.write(part);
			}
		}
		// When encrypting this adds 1 to 16 padding bytes. When decrypting it removes them, and a
		// damaged or cut body throws a GeneralSecurityException out to the caller.
		out.write(cipher.doFinal());
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops; a file that ends early
	 * throws EOFException rather than yield a header padded with zeros.
	 */
	private static byte[] readFully(InputStream in, int len) throws IOException {
		byte[] data = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(data, off, len - off);
			if (n < 0) {
				throw new EOFException("encrypted file too short");
			}
			off += n;
		}
		return data;
	}

	private static void makeParentDir(String path) {
		// A bare file name has a null parent, so nothing is made for it.
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
}
