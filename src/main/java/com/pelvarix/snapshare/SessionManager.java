package com.pelvarix.snapshare;

import android.util.Log;

import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the sessions being received on the data channel, by session number.
 */
class SessionManager {
	static final String TAG = "SESSION";

	private HashMap<Short, Session> sessions = new HashMap<Short, Session>();

	public void handleReceivedPacket(DatagramPacket packet) {
		byte[] data = packet.getData();
		ProtocolHeader ph = new ProtocolHeader(data);
		Session session = sessions.get(ph.session);

		if (packet.getLength() < Sender.HEADER_SIZE + ph.size) {
			Log.v(TAG, "Invalid packet, session " + String.valueOf(ph.session) + " slice " + String.valueOf(ph.slice));
			return;
		}

		if ((ph.sessionFlag & Sender.SESSION_START) == Sender.SESSION_START
				&& (session == null || !session.sessionAvailable)) {
			try {
				session = new Session(ph, packet.getAddress());
			} catch (NegativeArraySizeException | OutOfMemoryError sizeError) {
				Log.e(TAG, "No room for session " + String.valueOf(ph.session) + " of " + String.valueOf(ph.slices) + " slices, drop it");
				return;
			}
			sessions.put(ph.session, session);
		}

		if (session == null) {
			Log.v(TAG, "No session " + String.valueOf(ph.session) + " for slice " + String.valueOf(ph.slice));
			return;
		}

		if (session.handlePacket(ph, data)) {
			sessions.remove(ph.session);	// the photo is complete
		}
	}

	/**
	 * @return true while a session waits for its resend, false when none does
	 */
	public boolean handleTimeout() {
		boolean resending = false;
		Iterator<Session> it = sessions.values().iterator();
		while (it.hasNext()) {
			if (it.next().handleTimeout()) {
				resending = true;
			} else {
				it.remove();	// complete, given up or on another channel
			}
		}
		return resending;
	}
}
