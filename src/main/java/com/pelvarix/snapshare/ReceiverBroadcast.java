/*
 * Receives images and JSON strings that arrive as sliced UDP broadcast packets. init must run
 * first. It stores the context, works out the broadcast address from DHCP, and binds a shareable
 * broadcast socket on Sender's listen port. receiveImages then loops forever on that socket,
 * reassembling one session at a time. When all of an image's slices are in, it writes
 * snap_<session>.jpg and announces its path with a broadcast intent. All state is static and
 * shared.
 */
package com.pelvarix.snapshare;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverBroadcast {
	static InetAddress ia = null;
	static DatagramSocket bs = null;
	private static Context context = null;	
	private static final int TIMEOUT_MS = 30000;
	static WifiManager mwifi = null;

	public ReceiverBroadcast(Context con) {
		context = con;
	}
	
	public static InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mwifi.getDhcpInfo();
		if (dhcp == null) {
			Log.d("Receiver", "Could not get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}
	
	public static DatagramSocket getBroadcastSocket()
	{
		return bs;
	}

	public static void init(Context con) {
		context = con;
		mwifi =(WifiManager) con.getSystemService(Context.WIFI_SERVICE);	
		try {
			ia = getBroadcastAddress();
			bs = new DatagramSocket(null);
			bs.setReuseAddress(true);	// before the bind, to share the port
			bs.bind(new InetSocketAddress(Sender.DATA_CHANNEL_MULTICAST_LISTEN_PORT));
			bs.setBroadcast(true);
		} catch (IOException e1) {
			
			e1.printStackTrace();
		}
	}
	
	public static void receiveImages() {
		try
		{
			// Fixed to true, so every packet header and stored count is printed.
			boolean debug = true;
			//current receiving session
			int currentSession = -1;
			int index = 0;
			int fileSizeStored = 0;
			byte[] fullData = null;
			boolean inSession = false;
			boolean hasJson = false;
			
			// One buffer is reused for every receive, so payloads are copied out into fullData
			// before the next packet overwrites it.
			byte[] data = new byte[Sender.UDP_MAX_SIZE];
			int[] session_slices = null;
			while(true) {
	
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					bs.receive(dp);
				} catch (SocketTimeoutException ste) {
					System.out.println("SESSION Socket timed out, on dp!");
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				byte []recvData = dp.getData();
				int recvLength = dp.getLength();
				if (recvLength < Sender.HEADER_SIZE) {
					System.out.println("SESSION Invalid Packet");
					continue;
				}
				short session = (short) (recvData[1] & 0xFF);
				int total_slices = (recvData[2] & 0xFF) << 8
						| (recvData[3] & 0xFF);
				int slice_size = (recvData[4] & 0xFF) << 8
						| (recvData[5] & 0xFF);
				int slice_number = (recvData[6] & 0xFF) << 8
						| (recvData[7] & 0xFF);
				int packet_size = (recvData[8] & 0xFF) << 8
						| (recvData[9] & 0xFF);
				int type = recvData[0] & Sender.SESSION_TYPE_MASK;			
				// The declared payload size must fit within the bytes actually received after the
				// header.
				if (packet_size > recvLength - Sender.HEADER_SIZE) {
					System.out.println("SESSION Invalid Packet");
					continue;
				}
				if (debug) {
					System.out.println("------------- SESSION PACKET -------------");
					System.out.println("SESSION_START = " + ((recvData[0] & Sender.SESSION_START) == Sender.SESSION_START));
					System.out.println("SESSION_END = " + ((recvData[0] & Sender.SESSION_END) == Sender.SESSION_END));
					System.out.println("SESSION NR = " + session);
					System.out.println("SESSION SLICES = " + total_slices);
					System.out.println("SESSION MAX PACKET SIZE = " + slice_size);
					System.out.println("SESSION SLICE NR = " + slice_number);
					System.out.println("SESSION SIZE = " + packet_size);
					System.out.println("SESSION DATA TYPE = " + type);
					System.out.println("------------- SESSION PACKET -------------\n");
				}
				//first packet
				if ((recvData[0] & Sender.SESSION_START) == Sender.SESSION_START) {
					// A START packet with a new session number resets all counters and allocates
					// total_slices*slice_size bytes, for example 12*1024=12288. A repeated START
					// for the current session changes nothing, so a resent first packet keeps
					// progress. A failed allocation drops the packet and leaves no session active.
					if (session != currentSession) {
						currentSession = session;
						index = 0;
						fileSizeStored = 0;
						try {
							fullData = new byte[total_slices * slice_size];
						} catch (NegativeArraySizeException | OutOfMemoryError sizeError) {
							System.out.println("SESSION Invalid Packet");
							inSession = false;
							continue;
						}
						session_slices = new int[total_slices];
						inSession = true;
						hasJson = false;
					}
				}
				if (inSession && session == currentSession) {
					// Each slice index is accepted once. Out-of-range or already-marked slices are
					// logged as duplicates and not counted.
					if (session_slices != null && slice_number < session_slices.length && session_slices[slice_number] == 0) {
						boolean isJson = (Sender.SESSION_DATA_JSON_STR & type) == Sender.SESSION_DATA_JSON_STR;
						// The JSON slice lives at offset 0. Once it has arrived, image slices
						// shift down one slot, so slice 3 lands at 2*slice_size.
						int destSlice = (!isJson && hasJson) ? slice_number - 1 : slice_number;
						int offset = isJson ? 0 : destSlice * slice_size;
						// The packet is rejected before copying unless the offset is non-negative,
						// the payload fits from that offset, and the image bytes stored so far
						// plus this payload fit the buffer.
						if (offset < 0 || packet_size > fullData.length - offset
								|| (!isJson && packet_size > fullData.length - fileSizeStored)) {
							System.out.println("SESSION Invalid Packet");
							continue;
						}
						session_slices[slice_number] = 1;
						if (isJson) {
							hasJson = true;
							// JSON String is kept at the start of the buffer
							System.arraycopy(recvData, Sender.HEADER_SIZE, fullData, 0, packet_size);
							printJson(fullData, debug);
						} else {
							if (hasJson) {
								// The same one-slot shift as destSlice, applied to the copy
								// offset.
								slice_number = slice_number -1; 
							}
							System.arraycopy(recvData, Sender.HEADER_SIZE, fullData, slice_number * slice_size, packet_size);
							// Counts image bytes only. This total becomes the written file length
							// and the duplicate-file check.
							fileSizeStored += packet_size;
						}
						index++;
					} else {
						System.out.println("SESSION Dup Packet");
					}
				}
				// Completion compares the count of accepted slices with the total_slices and type
				// of the packet just received.
				if (index == total_slices) {
					if ((Sender.SESSION_DATA_JSON_STR & type) == Sender.SESSION_DATA_JSON_STR) {
						// JSON String
						printJson(fullData, debug);
					} else {
						// image
						String filename = DataManager.getExternalTempDirectory()
								+ "/snap_" + String.valueOf(currentSession) + ".jpg";
						File file  = new File(filename);
						// A leftover file of another length under this session name is removed. A
						// file of the same length is taken as this image already received, and it
						// is neither rewritten nor announced again.
						if (file.exists() && file.length() != fileSizeStored)
						{
							file.delete();
						}
						inSession = false;
						// Clearing the session lets a later START with the same number begin
						// afresh.
						currentSession = -1;
						index = 0;
						
						if (file.length() == fileSizeStored) {
							// already have the file, discard
							if (debug) {
								System.out.println("Already have the file showed on screen");
							}
						} else {
							OutputStream output = null;
							try {
								output = new FileOutputStream(file);
								output.write(fullData,0,fileSizeStored);
								output.flush();
							} catch (IOException exc) {
								exc.printStackTrace();
								// On a write failure the broadcast is skipped and the loop goes
								// on. An IOException thrown by close in finally reaches the outer
								// catch and ends receiveImages.
								continue;
							} finally {
								if (output != null) {
									output.close();
								}
							}
							// Announces only a non-empty written file, and only when a context is
							// set. The "img" extra holds the absolute path.
							if (context != null && file.exists() && file.length() > 0)
							{
								Intent intent = new Intent();
								intent.setAction("com.pelvarix.familycloudseafile.SnapPhotoBroadcast");
								intent.putExtra("img", file.getAbsolutePath());
								context.sendBroadcast(intent);
							}
						}
					}
				}
				if (debug) {
					System.out.println("SESSION STORED SLICES: " + index + "STORED SIZE: " + fileSizeStored);
				}
			}
		}catch(IOException exc)
		{
			exc.printStackTrace();
		}
	} 

	// parses the session's JSON string, and prints it when debugging; a bad one ends no loop
	private static void printJson(byte[] data, boolean debug) {
		try {
			// Decodes the whole buffer with the platform charset, image bytes included.
			JSONObject json = new JSONObject(new String(data));
			if (debug) {
				System.out.println("SESSION JSON STR is " + json.toString());
			}
		} catch (JSONException jsonExc) {
			jsonExc.printStackTrace();
		}
	}
}
