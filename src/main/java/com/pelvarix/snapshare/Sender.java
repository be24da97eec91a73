/*
 * Sends a photo by encoding it with sendOneFile, saving that exact JPEG under its MD5 name, and
 * multicasting a JSON slice followed by the data slices. A receiver that misses slices calls
 * sendResendRequest, which goes out on the control channel. The sending phone answers with
 * resendOneFileToUnicastAddressWithMissingSlice, cutting the same slices again from the saved
 * copy. Keep-alives carry the peer list in mPeers, which updateAllPeerFromJSONArray extends; both
 * lock mPeers.
 */
package com.pelvarix.snapshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.snapshare.channelmanager.ChannelManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends snaps to every phone on the Wi-Fi over UDP multicast, on Receiver's sockets.
 * A snap is one session: a first slice with the file information in JSON, then the JPEG in slices,
 * each behind the 10-byte header that ProtocolHeader reads.
 */
public class Sender extends SenderBroadcast {
	private static final String TAG = "SESSION";

	public static String DATA_CHANNEL_MULTICAST_ADDRESS = IP_ADDRESS;
	public static int DATA_CHANNEL_MULTICAST_LISTEN_PORT = PORT;
	public static String CTL_CHANNEL_MULTICAST_ADDRESS = "225.4.5.7";
	public static int CTL_CHANNEL_LISTEN_PORT = 4445;

	/**
	 * doSendKeepAliveRequest halves it: with 60000, an unforced call within 30000 ms of the last
	 * keep-alive sent does nothing.
	 */
	public static int keepAliveIntv = 60000;	// milliseconds between two keep-alive messages
	public static long SAME_PICTURE_DO_NOT_SHOW_DURATION_MS = 60000;

	/**
	 * Peer names with no empty string and no duplicate; every read or write holds this list's own
	 * lock.
	 */
	private static final ArrayList<String> mPeers = new ArrayList<String>();
	/**
	 * Starts at 0, so the first unforced keep-alive is never held back; it is written only after a
	 * send succeeds.
	 */
	private static long mLastKeepAliveTime = 0;

	/**
	 * Lowercase hex of the 16-byte digest, 32 characters; %02x formats a negative byte unsigned,
	 * so -1 gives "ff" and 10 gives "0a".
	 */
	public static String MD5_Hash(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder buf = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				buf.append(String.format("%02x", b));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No MD5 on this platform");
			return null;
		}
	}

	/**
	 * Big-endian 16-bit fields after the flags byte: slices in 2-3, the slice length limit in 4-5,
	 * slice index in 6-7, payload size in 8-9. Only the low byte of session is kept, so 300 would
	 * be sent as 44, and each 16-bit value above 65535 wraps.
	 */
	static void putHeader(byte[] data, int flags, int session, int slices, int slice, int size) {
		data[0] = (byte) flags;
		data[1] = (byte) session;
		data[2] = (byte) (slices >> 8);
		data[3] = (byte) slices;
		data[4] = (byte) (DATAGRAM_MAX_SIZE >> 8);
		data[5] = (byte) DATAGRAM_MAX_SIZE;
		data[6] = (byte) (slice >> 8);
		data[7] = (byte) slice;
		data[8] = (byte) (size >> 8);
		data[9] = (byte) size;
	}

	/**
	 * Sends data slice i (1 and up: slice 0 is the JSON) of the image.
	 */
	private static void sendSlice(MulticastSocket socket, byte[] image, int session, int slices, int i,
			InetAddress address) throws IOException {
		// Data slice i starts after i-1 full slices, so only the last one can be shorter: an image
		// 2.5 slice lengths long gives slice 3 the final half length.
		int offset = (i - 1) * DATAGRAM_MAX_SIZE;
		int size = Math.min(DATAGRAM_MAX_SIZE, image.length - offset);
		byte[] data = new byte[HEADER_SIZE + size];
		// Only index slices-1 carries SESSION_END, since index 0 is the JSON and the data slices
		// run from 1 to slices-1.
		putHeader(data, SESSION_DATA_JPG | (i == slices - 1 ? SESSION_END : 0), session, slices, i, size);
		System.arraycopy(image, offset, data, HEADER_SIZE, size);
		socket.send(new DatagramPacket(data, data.length, address, DATA_CHANNEL_MULTICAST_LISTEN_PORT));
	}

	/**
	 * One datagram is the whole message: slice 0 of 1, flagged as both start and end.
	 */
	private static void sendControlMessage(JSONObject json, int session, InetAddress address) throws IOException {
		MulticastSocket socket = Receiver.getControlChannelSocket();
		if (socket == null) {
			Log.e(TAG, "No control channel socket, message not sent");
			return;
		}
		byte[] payload = json.toString().getBytes();
		byte[] data = new byte[HEADER_SIZE + payload.length];
		putHeader(data, SESSION_START | SESSION_END | SESSION_DATA_JSON_STR, session, 1, 0, payload.length);
		System.arraycopy(payload, 0, data, HEADER_SIZE, payload.length);
		socket.send(new DatagramPacket(data, data.length, address, CTL_CHANNEL_LISTEN_PORT));
	}

	/**
	 * Only the three pure rotations count; a mirrored orientation or a missing tag, read as -1,
	 * gives 0.
	 */
	private static int getRotationDegree(String imagePath) throws IOException {
		int o = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		if (o == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Decodes at half width and height, turns the bitmap upright by its EXIF rotation, and
	 * compresses it to JPEG at quality 50 in memory.
	 */
	private static byte[] imageToJpeg(String imagePath) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		Bitmap image = rotate(BitmapFactory.decodeFile(imagePath, opt), getRotationDegree(imagePath));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		return baos.toByteArray();
	}

	/**
	 * Sized from the file length, then filled by repeated reads until full; if the file ends
	 * early, the rest of the array stays zero.
	 */
	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * Sends the photo to the data channel, and keeps a copy in the temp folder to answer resend requests.
	 */
	public static void sendOneFile(String imagePath, String username) {
		MulticastSocket socket = Receiver.getMulitcastSocket();
		if (socket == null) {
			Log.e(TAG, "No data channel socket, snap not sent");
			return;
		}
		try {
			byte[] imageByteArray = imageToJpeg(imagePath);
			String hashMd5 = MD5_Hash(imageByteArray);
			// slices: the JSON one and the image ones
			int slices = (imageByteArray.length + DATAGRAM_MAX_SIZE - 1) / DATAGRAM_MAX_SIZE + 1;
			if (slices > MAX_PACKETS) {
				Log.e(TAG, "Image is too large to be transmitted " + imagePath);
				return;
			}

			// The name comes from the MD5 of the bytes sent, so the same encoded bytes reuse the
			// name and overwrite the earlier copy.
			OutputStream out = new FileOutputStream(DataManager.getExternalTempDirectory()
					+ Receiver.SENDER_SAVED_FILE_PREFIX + hashMd5 + "." + OUTPUT_FORMAT);
			try {
				out.write(imageByteArray);
			} finally {
				out.close();
			}

			JSONObject fileInfo = new JSONObject();
			fileInfo.put("type", "fileInfo");
			fileInfo.put("hashMd5", hashMd5);
			fileInfo.put("fileType", OUTPUT_FORMAT);
			fileInfo.put("userID", String.valueOf(Receiver.deviceID));
			fileInfo.put("username", username);
			fileInfo.put("channelID", ChannelManager.getChannelID());
			fileInfo.put("size", imageByteArray.length);
			byte[] fileInfoArray = fileInfo.toString().getBytes();

			// nextInt(MAX_SESSION_NUMBER - 1) yields 0 to MAX_SESSION_NUMBER-2; adding 1 keeps the
			// number off 0, which keep-alives use.
			int session = new Random().nextInt(MAX_SESSION_NUMBER - 1) + 1;
			InetAddress group = InetAddress.getByName(DATA_CHANNEL_MULTICAST_ADDRESS);
			byte[] data = new byte[HEADER_SIZE + fileInfoArray.length];
			// This slice is flagged start but not end, and its header gives the total slice count
			// before any data arrives.
			putHeader(data, SESSION_START | SESSION_DATA_JSON_STR, session, slices, 0, fileInfoArray.length);
			System.arraycopy(fileInfoArray, 0, data, HEADER_SIZE, fileInfoArray.length);
			socket.send(new DatagramPacket(data, data.length, group, DATA_CHANNEL_MULTICAST_LISTEN_PORT));
			Log.v(TAG, "Session " + String.valueOf(session) + " sends " + fileInfo.toString());

			for (int i = 1; i < slices; i++) {
				// The pause comes before each data slice, so the JSON slice is never directly
				// followed by data.
				Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS);
				sendSlice(socket, imageByteArray, session, slices, i, group);
			}
		} catch (Exception e) {
			Log.e(TAG, "Snap of " + imagePath + " not sent: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Asks the phone at address to send again the slices of the file in json that slicesCol lacks.
	 */
	public static void sendResendRequest(JSONObject json, int[] slicesCol, short session, InetAddress address) {
		try {
			JSONArray missing = new JSONArray();
			// An entry of 0 marks a slice not yet received; its index, 0 included, goes into the
			// request.
			for (int i = 0; i < slicesCol.length; i++) {
				if (slicesCol[i] == 0) {
					missing.put(i);
				}
			}
			JSONObject request = new JSONObject();
			request.put("type", "resendRequest");
			request.put("hashMd5", json.get("hashMd5"));
			request.put("fileInfo", json);
			request.put("session", session);
			request.put("slices", missing);
			// Goes to the address given, on the control port, not to the multicast group.
			sendControlMessage(request, session, address);
			Log.v(TAG, "Resend request to " + String.valueOf(address) + " for slices " + missing.toString());
		} catch (JSONException e) {
			Log.e(TAG, "JSONException in sendResendRequest");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException in sendResendRequest " + e.toString());
		}
	}

	/**
	 * Answers a resend request: sends the slices it asks for, cut from the saved file, to the phone that asked.
	 */
	public static void resendOneFileToUnicastAddressWithMissingSlice(JSONObject json, InetAddress address, String file)
			throws JSONException {
		int session = json.getInt("session");
		JSONArray missing = json.getJSONArray("slices");
		MulticastSocket socket = Receiver.getMulitcastSocket();
		try {
			byte[] imageByteArray = readFile(file);
			// Same formula as sendOneFile; it matches because the saved file holds exactly the
			// bytes that were sliced.
			int slices = (imageByteArray.length + DATAGRAM_MAX_SIZE - 1) / DATAGRAM_MAX_SIZE + 1;
			for (int k = 0; k < missing.length(); k++) {
				int i = missing.getInt(k);
				if (i > 0 && i < slices) {	// slice 0, the JSON, opened the session
					sendSlice(socket, imageByteArray, session, slices, i, address);
					// The same pause as the first send, here after each resent slice.
					Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS);
				}
			}
			Log.v(TAG, "Resent slices " + missing.toString() + " of " + file + " to " + address.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException on resend " + e.toString());
		} catch (InterruptedException e) {
			Log.e(TAG, "Resend interrupted");
		}
	}

	/**
	 * Sends the keep-alive with the peers known to the control channel. Unless forced, it is not sent
	 * when one went out less than half an interval ago.
	 */
	public static synchronized void doSendKeepAliveRequest(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - mLastKeepAliveTime < keepAliveIntv / 2) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("type", "keepAlive");
			// The class lock is already held here, and updateAllPeerFromJSONArray takes only the
			// mPeers lock, so the two never wait on each other in opposite order.
			synchronized (mPeers) {
				json.put("peers", new JSONArray(mPeers));
			}
			sendControlMessage(json, 0, InetAddress.getByName(CTL_CHANNEL_MULTICAST_ADDRESS));
			// Set only after the send, so a failed keep-alive does not hold back the next call.
			mLastKeepAliveTime = now;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException in doSendKeepAliveRequest");
		} catch (IOException e) {
			Log.e(TAG, "IOException in doSendKeepAliveRequest " + e.toString());
		}
	}

	/**
	 * Adds the peers of a keep-alive to the peers known.
	 */
	public static void updateAllPeerFromJSONArray(JSONArray peers) {
		synchronized (mPeers) {
			for (int i = 0; i < peers.length(); i++) {
				// optString returns an empty string for a missing entry, and the length check then
				// skips it.
				String peer = peers.optString(i);
				if (peer.length() > 0 && !mPeers.contains(peer)) {
					mPeers.add(peer);
				}
			}
		}
	}
}
