/*
 * Tests the broadcast path of snap sharing: SenderBroadcast sends a photo over UDP broadcast and
 * ReceiverBroadcast receives it. setUp gives the Wi-Fi a DHCP address on loopback so the broadcast
 * address is local, writes a small JPEG and calls ReceiverBroadcast.init, after which the shared
 * static socket bs is used. Sending and receiving run on daemon threads that drop uncaught
 * exceptions, and tearDown closes bs so those threads end. The first test reads the session-start
 * packet's header and JSON; the second registers for SnapPhotoBroadcast and checks that one snap
 * is announced once.
 */
package com.pelvarix.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SenderBroadcastTest {
	private Application app;
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		photo = new File(app.getFilesDir(), "photo.jpg");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ReceiverBroadcast.init(app);
	}

	@After
	public void tearDown() {
		DatagramSocket bs = ReceiverBroadcast.bs;
		// The static field is cleared before closing, so no later code reads the closed socket
		// through it.
		ReceiverBroadcast.bs = null;
		bs.close(); // the sending thread ends at its next send, the receiving one at its next receive
	}

	private void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		// Exceptions from a thread whose socket is closed in tearDown are dropped.
		t.setUncaughtExceptionHandler((th, e) -> { });
		t.start();
	}

	@Test
	public void sendOneFileSendsToTheBroadcastAddressOfTheWifi() throws Exception {
		DatagramSocket bs = ReceiverBroadcast.bs;
		assertEquals("127.255.255.255", ReceiverBroadcast.ia.getHostAddress());
		// The test reads on bs itself, waiting at most ten seconds for the first packet.
		bs.setSoTimeout(10000);
		start(() -> SenderBroadcast.sendOneFile(photo.getPath(), "mom"));

		DatagramPacket p = new DatagramPacket(new byte[Sender.UDP_MAX_SIZE], Sender.UDP_MAX_SIZE);
		bs.receive(p);
		byte[] d = p.getData();
		// Byte 0 holds the flags; the first packet must be a session start carrying the JSON info.
		assertEquals(Sender.SESSION_START | Sender.SESSION_DATA_JSON_STR, d[0] & 0xff);
		// Bytes 8 and 9 are the payload length, high byte first, and the JSON starts after the
		// HEADER_SIZE header; e.g. bytes 0x01 and 0x2c give 300.
		JSONObject info = new JSONObject(new String(d, Sender.HEADER_SIZE, (d[8] & 0xff) << 8 | (d[9] & 0xff)));
		assertEquals("mom", info.getString("username"));
	}

	@Test
	public void aSnapIsAnnouncedOnceThoughEachSliceComesTwice() throws Exception {
		List<String> snaps = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				snaps.add(i.getStringExtra("img"));
			}
		}, new IntentFilter("com.pelvarix.familycloudseafile.SnapPhotoBroadcast"));
		// ReceiverBroadcast's own loop receives here, so the announcement comes from it.
		start(ReceiverBroadcast::receiveImages);
		start(() -> SenderBroadcast.sendOneFile(photo.getPath(), "mom"));
		// Up to 100 checks 100 ms apart, idling the looper each time so the registered receiver
		// gets the broadcast.
		for (int i = 0; i < 100 && snaps.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(1000); // the second copy of the last slice has come
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, snaps.size());
		// No snap_-1.jpg may be left in the temp directory.
		assertFalse(new File(DataManager.getExternalTempDirectory(), "snap_-1.jpg").exists());
	}
}
