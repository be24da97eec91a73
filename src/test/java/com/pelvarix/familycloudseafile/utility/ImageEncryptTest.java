/*
 * Round-trip tests of ImageEncrypt using the group password held in the StatusManager singleton.
 * encryptedPhoto writes the bytes to a temp file and encrypts them under one password into a
 * folder that does not exist yet. Each test then decrypts, and the status StatusManager records
 * shows whether the password matched. tearDown clears the password and resets the status to
 * UNKNOWNSTATUS because the singleton outlives the test.
 */
package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageEncryptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StatusManager sm = StatusManager.getInstance();

	@After
	public void tearDown() {
		sm.setGroupPassword(null);
		sm.setGroupPasswordStatus(StatusManager.UNKNOWNSTATUS);
	}

	private File encryptedPhoto(byte[] photo) throws Exception {
		File src = tmp.newFile("a.jpg");
		Files.write(src.toPath(), photo);
		// the upload side writes into a folder nobody made yet
		File enc = new File(tmp.getRoot(), "up/hd/a_encrypt.jpg");
		sm.setGroupPassword("family-secret");
		new ImageEncrypt().encryptImageEx(src.getPath(), enc.getPath());
		return enc;
	}

	@Test
	public void encryptThenDecryptGivesSameBytesAndStatus1() throws Exception {
		// 50007 bytes is not a multiple of 16, so the bytes after the last full 16-byte block are
		// checked too.
		byte[] photo = new byte[50000 + 7];
		// The fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(photo);
		File enc = encryptedPhoto(photo);
		byte[] sealed = Files.readAllBytes(enc.toPath());
		// ISO-8859-1 maps each byte to one char, so this string search checks that the photo's
		// first 64 bytes do not appear verbatim in the sealed file.
		assertFalse("cipher text differs from the photo",
				new String(sealed, "ISO-8859-1").contains(new String(photo, 0, 64, "ISO-8859-1")));

		File dec = new File(tmp.getRoot(), "down/thumb/a.jpg");
		new ImageEncrypt().decryptImageEx(enc.getPath(), dec.getPath());

		assertEquals(StatusManager.TRUESTATUS, sm.getGroupPasswordStatus());
		assertArrayEquals(photo, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void wrongPasswordGivesStatus0AndWritesNothing() throws Exception {
		File enc = encryptedPhoto(new byte[] { 1, 2, 3 });
		sm.setGroupPassword("wrong");
		File dec = new File(tmp.getRoot(), "a.jpg.out");

		new ImageEncrypt().decryptImageEx(enc.getPath(), dec.getPath());

		assertEquals(StatusManager.FALSESTATUS, sm.getGroupPasswordStatus());
		// With the wrong password, no output file is created at all.
		assertFalse(dec.exists());
	}
}
