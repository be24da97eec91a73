package com.pelvarix.snapshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SenderBroadcastTest {

	@Test
	public void sendOneFileSendsToTheBroadcastAddressOfTheWifi() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		File photo = new File(app.getFilesDir(), "photo.jpg");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// As ReceiverBroadcast.init, but on a socket that can share the port with Receiver's (init's can't)
		ReceiverBroadcast.mwifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ReceiverBroadcast.ia = ReceiverBroadcast.getBroadcastAddress();
		DatagramSocket bs = new DatagramSocket(null);
		bs.setReuseAddress(true);
		bs.setBroadcast(true);
		bs.bind(new InetSocketAddress(SenderBroadcast.PORT));
		ReceiverBroadcast.bs = bs;
		try {
			assertEquals("127.255.255.255", ReceiverBroadcast.ia.getHostAddress());
			bs.setSoTimeout(10000);
			Thread sender = new Thread(() -> SenderBroadcast.sendOneFile(photo.getPath(), "mom"));
			sender.setDaemon(true);
			sender.start();

			DatagramPacket p = new DatagramPacket(new byte[Sender.UDP_MAX_SIZE], Sender.UDP_MAX_SIZE);
			bs.receive(p);
			byte[] d = p.getData();
			assertEquals(Sender.SESSION_START | Sender.SESSION_DATA_JSON_STR, d[0] & 0xff);
			JSONObject info = new JSONObject(new String(d, Sender.HEADER_SIZE, (d[8] & 0xff) << 8 | (d[9] & 0xff)));
			assertEquals("mom", info.getString("username"));
		} finally {
			ReceiverBroadcast.bs = null;
			bs.close(); // the sending thread ends at its next send
		}
	}
}
