/*
 * Runs AirChat sending over loopback multicast, with Receiver's own receive loops on daemon
 * threads. TestSocket replaces Receiver's two static sockets: it can drop one slice by number, run
 * a step on its first packet, and throw once stopped so a loop ends; tearDown sets stopped, wakes
 * both sockets with a header-sized packet, joins the threads and resets the channel id. Tests send
 * through Sender or SnapPhotoPlugin, or forge slices with the slice helper, then wait for
 * SnapPhotoBroadcast and compare the received file with the sender's saved copy by MD5 name and
 * bytes.
 */
package com.pelvarix.snapshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.plugin.SnapPhotoPlugin;
import com.pelvarix.snapshare.channelmanager.ChannelManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** AirChat through loopback: Receiver's own threads receive what Sender sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SenderTest {

	/** Receiver's socket, which can lose a slice, run a step on the first packet, and end its thread. */
	static class TestSocket extends MulticastSocket {
		/**
		 * Slice number to drop once, matched against header bytes 6 and 7; -1 drops none, and it
		 * returns to -1 after the drop, which the resend test checks.
		 */
		volatile int loseSlice = -1;
		/**
		 * Run on the next packet received, then cleared so it runs once.
		 */
		volatile Runnable onFirstPacket;
		/**
		 * Set in tearDown; the next receive then throws, ending the receive loop's thread.
		 */
		volatile boolean stopped;

		TestSocket(int port) throws IOException {
			super(port);
		}

		@Override
		public void receive(DatagramPacket p) throws IOException {
			super.receive(p);
			// The packet is received first, so the wake packet from tearDown unblocks the wait and
			// then ends the loop.
			if (stopped) throw new IllegalStateException("test over");
			if (onFirstPacket != null) {
				onFirstPacket.run();
				onFirstPacket = null;
			}
			byte[] d = p.getData();
			// Header bytes 6 and 7 give the slice number, high byte first; a matching slice is
			// dropped by receiving again into the same packet, so the caller gets the next one
			// instead.
			if (((d[6] & 0xff) << 8 | (d[7] & 0xff)) == loseSlice) {
				loseSlice = -1;
				super.receive(p);
			}
		}
	}

	private Application app;
	private TestSocket data;
	private TestSocket ctl;
	/**
	 * Threads made by start, joined in tearDown; index 0 is the multi-session data loop.
	 */
	private final List<Thread> threads = new ArrayList<>();
	/**
	 * One-element array so the broadcast receiver can store the announced path.
	 */
	private final String[] snap = new String[1];

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		FamilyCloudDBHelper.init(app);
		// Empties the temp directory so tempFile finds only this test's saved_ and airChat_ files.
		for (File f : new File(DataManager.getExternalTempDirectory()).listFiles()) f.delete();
		data = new TestSocket(Sender.DATA_CHANNEL_MULTICAST_LISTEN_PORT);
		ctl = new TestSocket(Sender.CTL_CHANNEL_LISTEN_PORT);
		ctl.setLoopbackMode(true);
		Receiver.mSocketDataChannel = data;
		Receiver.mSocketCtlChannel = ctl;
		Receiver.init(app); // joins both groups on these sockets
		// Started first so it is threads index 0, which the single-session test relies on.
		start(Receiver::receiveOnDataChannelMultiSession);
		start(Receiver::receiveOnControlChannel);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				snap[0] = i.getStringExtra("img");
			}
		}, new IntentFilter("com.pelvarix.familycloudseafile.SnapPhotoBroadcast"));
	}

	private void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setUncaughtExceptionHandler((th, e) -> { });
		t.start();
		threads.add(t);
	}

	@After
	public void tearDown() throws Exception {
		data.stopped = ctl.stopped = true;
		// A header-sized packet to each socket's port unblocks its receive so the stopped check
		// can throw.
		try (DatagramSocket wake = new DatagramSocket()) {
			byte[] b = new byte[Sender.HEADER_SIZE];
			wake.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), data.getLocalPort()));
			wake.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), ctl.getLocalPort()));
		}
		// Waits up to five seconds per thread; the threads are daemons, so one still running
		// cannot keep the JVM alive.
		for (Thread t : threads) t.join(5000);
		Receiver.mSocketDataChannel = null;
		Receiver.mSocketCtlChannel = null;
		data.close();
		ctl.close();
		// Back to channel 0, since snapOnAnotherChannelIsDropped changes this static setting.
		ChannelManager.SetChannelID(0);
	}

	/** A noisy photo, so that its JPEG spans several slices. */
	private String photo(long seed) throws IOException {
		Random r = new Random(seed);
		// 1600x1000 random pixels at quality 90 give a JPEG larger than one datagram, so it needs
		// several slices.
		int[] px = new int[1600 * 1000];
		for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | r.nextInt(0x1000000);
		File f = new File(app.getFilesDir(), "photo" + seed + ".jpg");
		try (OutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, 1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	/**
	 * First temp file whose name starts with the prefix, or null if none.
	 */
	private File tempFile(String prefix) {
		for (File f : new File(DataManager.getExternalTempDirectory()).listFiles()) {
			if (f.getName().startsWith(prefix)) return f;
		}
		return null;
	}

	/** Waits for the SnapPhotoBroadcast; checks the received file is the sender's saved copy, named by its MD5. */
	private void assertSnapReceived() throws Exception {
		// Up to 150 checks 100 ms apart, idling the main looper so the broadcast reaches the
		// receiver.
		for (int i = 0; i < 150 && snap[0] == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("announced", snap[0]);
		File saved = tempFile("saved_");
		byte[] sent = Files.readAllBytes(saved.toPath());
		// More bytes than DATAGRAM_MAX_SIZE means the photo went out in more than one slice.
		assertTrue("several image slices", sent.length > Sender.DATAGRAM_MAX_SIZE);
		String md5 = Sender.MD5_Hash(sent);
		assertEquals("saved_" + md5 + ".jpg", saved.getName());
		// The receiver names its file airChat_ followed by the same MD5 and .jpg.
		File received = new File(DataManager.getExternalTempDirectory(), "airChat_" + md5 + ".jpg");
		assertEquals(received.getCanonicalPath(), new File(snap[0]).getCanonicalPath());
		assertArrayEquals(sent, Files.readAllBytes(received.toPath()));
	}

	@Test
	public void snapPhotoIsReceivedAndAnnounced() throws Exception {
		SnapPhotoPlugin plugin = new SnapPhotoPlugin();
		// Callback contexts are null; the outcome is read from the broadcast instead of a
		// callback.
		plugin.execute("SetAirChatChannel", "3", null);
		plugin.execute("SnapPhoto", "{\"filepath\":\"file://" + photo(1) + "\",\"user\":\"mom\"}", null);
		assertSnapReceived();
	}

	@Test
	public void lostSliceIsResentFromTheSendersSavedCopy() throws Exception {
		// Slice 2 is dropped on arrival, so the receiver must ask for it again.
		data.loseSlice = 2;
		Sender.sendOneFile(photo(2), "mom");
		// As on another phone, which has no copy: the sender's copy is away until the resend request comes.
		File saved = tempFile("saved_"), away = new File(app.getFilesDir(), "away");
		assertTrue(saved.renameTo(away));
		// The first control packet, the resend request, puts the saved copy back before the sender
		// reads it.
		ctl.onFirstPacket = () -> away.renameTo(saved);
		assertSnapReceived();
		assertEquals("slice 2 was lost", -1, data.loseSlice);
	}

	/** Sends a slice to the data group as another phone does: the 10-byte header, then the payload. */
	private void slice(int flags, int session, int slices, int slice, byte[] payload) throws IOException {
		// Flags, session, then slice count, DATAGRAM_MAX_SIZE, slice index and payload length as
		// two bytes each, high byte first; the byte cast keeps the low 8 bits, e.g. a slice count
		// of 5 gives 0 and 5.
		int[] header = { flags, session, slices >> 8, slices, Sender.DATAGRAM_MAX_SIZE >> 8, Sender.DATAGRAM_MAX_SIZE,
				slice >> 8, slice, payload.length >> 8, payload.length };
		byte[] d = new byte[Sender.HEADER_SIZE + payload.length];
		for (int i = 0; i < header.length; i++) d[i] = (byte) header[i];
		System.arraycopy(payload, 0, d, Sender.HEADER_SIZE, payload.length);
		try (DatagramSocket s = new DatagramSocket()) {
			// Sent to the data multicast group on the port the test's data socket listens on.
			s.send(new DatagramPacket(d, d.length, InetAddress.getByName(Sender.DATA_CHANNEL_MULTICAST_ADDRESS), data.getLocalPort()));
		}
	}

	/**
	 * Two phones pick session number 9 at once: uncle's snap (the info and one slice) and grandpa's (the info and
	 * four slices, its slice 1 lost on the Wi-Fi); the receiver keeps uncle's session and announces his snap.
	 * Then this phone's snap still comes through.
	 */
	private void twoPhonesOnOneSessionNumber() throws Exception {
		// The first sender's photo fits one 1000-byte slice; the second sender's slices are 400
		// bytes each.
		byte[] uncle = new byte[1000], grandpa = new byte[400];
		new Random(9).nextBytes(uncle);
		// Slice 0 of each session is its JSON info; the first declares 2 slices and its MD5, the
		// second declares 5.
		slice(Sender.SESSION_START | Sender.SESSION_DATA_JSON_STR, 9, 2, 0,
				("{\"hashMd5\":\"" + Sender.MD5_Hash(uncle) + "\",\"fileType\":\"jpg\",\"userID\":\"uncle\"}").getBytes());
		slice(Sender.SESSION_START | Sender.SESSION_DATA_JSON_STR, 9, 5, 0, "{\"userID\":\"grandpa\"}".getBytes());
		// The second sender's slices 2 to 4 arrive, and slice 1 is never sent.
		for (int i = 2; i < 5; i++) slice(Sender.SESSION_DATA_JPG, 9, 5, i, grandpa);
		// The first sender's last slice carries SESSION_END, which completes its two-slice
		// session.
		slice(Sender.SESSION_DATA_JPG | Sender.SESSION_END, 9, 2, 1, uncle);
		for (int i = 0; i < 50 && snap[0] == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("uncle's snap", snap[0]);
		assertTrue(snap[0].endsWith("airChat_" + Sender.MD5_Hash(uncle) + ".jpg"));
		// Deleting the announced file and clearing snap lets the follow-up snap be seen as a new
		// announcement.
		assertTrue(new File(snap[0]).delete());
		snap[0] = null;
		Sender.sendOneFile(photo(4), "mom");
		assertSnapReceived();
	}

	@Test
	public void twoPhonesOnOneSessionNumberLeaveTheReceiverReceiving() throws Exception {
		twoPhonesOnOneSessionNumber();
	}

	@Test
	public void twoPhonesOnOneSessionNumberLeaveTheSingleSessionReceiverReceiving() throws Exception {
		data.stopped = true; // the single session receiver in place of the multi session one
		// An empty packet wakes the multi-session loop so it sees stopped and ends.
		slice(0, 0, 0, 0, new byte[0]);
		// Waits for that loop, threads index 0, to end before stopped is cleared, so the new loop
		// isn't stopped too.
		threads.get(0).join(5000);
		data.stopped = false;
		start(Receiver::receiveOnDataChannel);
		twoPhonesOnOneSessionNumber();
	}

	@Test
	public void snapOnAnotherChannelIsDropped() throws Exception {
		// The sender uses channel 3; the switch to channel 5 happens only when the first data
		// packet arrives, after sending has started.
		ChannelManager.SetChannelID(3);
		data.onFirstPacket = () -> ChannelManager.SetChannelID(5); // this phone is on channel 5
		Sender.sendOneFile(photo(3), "mom");
		Thread.sleep(2000); // past the transfer timeout, when a resend would be asked
		// The sender kept its copy, yet no received file was written.
		assertNotNull("sent", tempFile("saved_"));
		assertNull("received", tempFile("airChat_"));
	}
}
