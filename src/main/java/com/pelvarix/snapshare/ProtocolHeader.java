/*
 * Decodes a packet header from bytes 0 to 9, so the array must hold at least ten bytes. Byte 0
 * holds the data-type bits and the start/end flags, and byte 1 holds the session number. Then come
 * four big-endian 16-bit fields, where bytes 0x01,0x02 give 258.
 */
package com.pelvarix.snapshare;

class ProtocolHeader {
	short session = 0;
	int slices = 0;
	int maxPacketSize = 0;
	int slice = 0;
	int size = 0;
	int dataType = 0;
	int sessionFlag = 0;
	
	public ProtocolHeader(byte[] data) {
			session = (short) (data[1] & 0xFF);
			slices = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
			maxPacketSize = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
			slice = (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
			size = (data[8] & 0xFF) << 8 | (data[9] & 0xFF);
			dataType = data[0] & Sender.SESSION_TYPE_MASK;
			sessionFlag = data[0] & (Sender.SESSION_START | Sender.SESSION_END);
	}
}
