/*
 * Reassembles one multi-slice transfer into a buffer and, once every slice has arrived, saves it
 * under the external temp directory and asks Receiver to display it. The receiver feeds each
 * packet of a session to handlePacket and calls handleTimeout when the data socket times out. A
 * JSON slice supplies the channel ID, MD5, file type and user ID used for validation, naming and
 * resend requests. Both methods switch the shared Receiver.mSocketDataChannel timeout: short while
 * a transfer is incomplete, idle once it finishes.
 */
package com.pelvarix.snapshare;

import android.util.Log;

import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.snapshare.channelmanager.ChannelManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

class Session {

	static final String TAG = "SESSION";
	static final boolean debug = false;
	
	/**
	 * Counts distinct slices accepted, including the JSON slice; completion is reached when it
	 * equals protocolHeader.slices.
	 */
	int slicesStored = 0;
	boolean sessionAvailable = false;
	boolean withExtraInfo = false;
	/**
	 * One flag per slice index: 0 not yet received, 1 stored; it is also sent back in resend
	 * requests.
	 */
	int[] slicesCol = null;
	byte[] imageData = null;
	JSONObject json = null;
	InetAddress savedSenderIA = null;
	ProtocolHeader protocolHeader = null;
	/**
	 * Sum of image payload bytes only; the JSON slice is excluded, so this is the exact length to
	 * write to the file.
	 */
	int fileSizeStored = 0;
	int resendTimes = 0;
	short session = 0;
	int channelID = 0;
	
	/**
	 * The header that opens the session fixes its buffer size: slices * maxPacketSize bytes, e.g.
	 * 3 * 65497 = 196491.
	 */
	public Session (ProtocolHeader ph, InetAddress sia) {
		protocolHeader = ph;
		slicesStored = 0;
		fileSizeStored = 0;
		savedSenderIA = sia;
        imageData = new byte[ph.slices * ph.maxPacketSize];
        slicesCol = new int[ph.slices];
        sessionAvailable = true;
        json = null;
        withExtraInfo = false;
        session = ph.session;
        channelID = 0;
	}

	/**
	 * Returns true only when a resend request was sent; every other path ends with the session
	 * marked unavailable.
	 */
	public boolean handleTimeout() {
		boolean result = false;
        
        if ( !ChannelManager.isChannelIDValid(channelID) ) {
        	return result;
        }
        
        // A resend is attempted only when the JSON slice has arrived, since the request and the
        // duplicate check need its MD5 and file type.
        if ( sessionAvailable == true && json != null && slicesStored != protocolHeader.slices && resendTimes < Receiver.MAX_RESEND_TIMES ) {  
        	// Still not received all the slices and no timeout, need a resend
        	Log.v(TAG, "This session have packet loss, slicesStored is " + 
        						String.valueOf(slicesStored) +
        					   "Slices is " + 
        						String.valueOf(protocolHeader.slices) +
        					   " Resend time is " + 
        						String.valueOf(resendTimes));
        	String md5 = null;
        	String username = null;
        	String displayPath = null;
        	String fileType = null;
        	
        	try {
        		// A missing fileType falls back to jpg so the saved-file lookup still has an
        		// extension.
        		fileType = json.get("fileType").toString();
        	} catch (JSONException e1) {
        		fileType = "jpg";
        		e1.printStackTrace();
        	}
        	
        	try {
        		md5 = json.get("hashMd5").toString();
        		username = json.get("userID").toString();
        		displayPath = Receiver.checkFileAlreadySaved(md5, fileType);
        	} catch (JSONException e) {
        		Log.e(TAG, "json exception when need check if file local saved");
        		e.printStackTrace();
        	}
        	
        	// A null displayPath means no saved copy exists, so the missing slices must be
        	// requested.
        	if (json != null && displayPath == null) { 
        		Log.v(TAG, "This Json Need resend. MD5 is " + md5);
	        	resendTimes ++;
	        	
	        	if ( resendTimes >= Receiver.MAX_RESEND_TIMES ) {
	        		Log.v(TAG, "Too Many Resend request sent, need discard this photo");
	        		result = false;
	        	} else {
	        		try {
	        			// Timeout just under 1 second so the receiver thread does not get stuck
						Receiver.mSocketDataChannel.setSoTimeout( Receiver.TIMEOUT_TRANSFER_MS );
					} catch (SocketException e) {
						Log.e(TAG, "Set Timeout in Session class has error");
						e.printStackTrace();
					}
	        		
	        		// Send Resend Request, alternating between the sender and the control channel address
	        		if ( resendTimes % 2 == 1 ) {
	        			Sender.sendResendRequest(json, slicesCol, session, savedSenderIA);
	        		} else {
	        			Sender.sendResendRequest(json, slicesCol, session, Receiver.mCtlChannelIA);
	        		}
	        		
	        		return true;
	        	}
        	}
        	else if ( md5 != null ) {
        		Log.v(TAG, "Packet loss, but have saved before. UserID is " + username);
        		boolean isLocal = false;
            	if ( username != null ) {
            		isLocal = Receiver.isLocalPhoto(username);            		
            	}
            	Receiver.displayFileWithMD5( md5, isLocal , fileType);
        	}
        }
        
        // Give up on this session
        	resendTimes = 0;
        	sessionAvailable = false;
        	
        return result;
	}
	
	/**
	 * Returns true only when this packet completes the session and the file has been written and
	 * passed to display; rejected, duplicate and intermediate packets return false.
	 */
	boolean handlePacket(ProtocolHeader ph, byte[] data) {
		boolean result = false;
		
		if ( !ChannelManager.isChannelIDValid(channelID) ) {
        	return result;
        }
		
    	if ( sessionAvailable == false ) {
    		Log.v(TAG,  "Session[" + String.valueOf( session ) +
    					"] Not Available,"
    					+ " Slice: " + String.valueOf(ph.slice) 
    					+ " Slices Total: " + String.valueOf(ph.slices) );
    		return result;
    	}
    	
		String md5 = null;
		String fileType = "jpg";
        // Accepts only an in-range index not seen before, so duplicates from the double and
        // repeated sends are dropped.
        if ( slicesCol != null && ph.slice < slicesCol.length && slicesCol[ph.slice] == 0 ) {
        	// Rejects payloads larger than a slice and a second slice 0 once the JSON has been
        	// stored.
        	if ( ph.size > protocolHeader.maxPacketSize || ( withExtraInfo == true && ph.slice == 0 ) ) {
        		Log.v(TAG, "Invalid Packet, Slice is " + String.valueOf(ph.slice) );
        		return result;
        	}
        	slicesCol[ph.slice] = 1;
        	
        	if ( ( ph.dataType & Sender.SESSION_DATA_JSON_STR ) == Sender.SESSION_DATA_JSON_STR ) {
        		withExtraInfo = true;
        		// The JSON is copied to the start of imageData and parsed at once, because with
        		// withExtraInfo set, image slice 1 is later written to that same offset.
        		System.arraycopy(data, Sender.HEADER_SIZE, imageData, 0, ph.size);
        		
        		json = null;
        		String jsonStr = new String( imageData );
        		try {
				    json = new JSONObject( jsonStr );
				    
				    
				    try {
				    	channelID = json.getInt("channelID");
				    	Log.v(TAG, " Session on Channel " + String.valueOf(channelID));
				    	
				    	// A JSON naming an invalid channel stops the packet here; it stays marked
				    	// as received.
				    	if ( ChannelManager.isChannelIDValid( channelID ) == false ) {
				    		return result;
				    	}
				    	
					} catch (JSONException e) {
						Log.e(TAG, "JSONException when get ChannelID in Session");
						e.printStackTrace();
					}
				    
				} catch (JSONException e) {
					json = null;
					Log.e(TAG, "JSONException in receiver thread");
					e.printStackTrace();
				}
        	} else {
            	// With the JSON slice, slice k lands at (k - 1) * maxPacketSize, e.g. slice 2 at
            	// 65497; without it, slice k lands at k * maxPacketSize.
            	System.arraycopy( data, 
						          Sender.HEADER_SIZE,
						          imageData,
						          withExtraInfo == true ? 
						        	(ph.slice - 1) * protocolHeader.maxPacketSize :
						        	ph.slice * protocolHeader.maxPacketSize,
						          ph.size);
				fileSizeStored += ph.size;
        	}

    		slicesStored++;
        } else {
        	// Duplicate slice, may happen in retry only, or a slice past the session's slices
        	Log.v(TAG, "Dup Packet, Slice is " + String.valueOf(ph.slice) );
        }
        
        // All slices present: the session closes and the data socket returns to the idle timeout.
        if ( slicesStored == protocolHeader.slices ) {
        	sessionAvailable = false;
        	resendTimes = 0;
        	
        	try {
				Receiver.mSocketDataChannel.setSoTimeout( Receiver.TIMEOUT_IDLE_MS );
			} catch (SocketException e) {
				Log.e(TAG, "SetSoTimeout Error in Session Handler");
				e.printStackTrace();
			}

        	if ( json != null ) {
        		try {
        			md5 = json.get("hashMd5").toString();
        			fileType = json.get("fileType").toString();
        		} catch (JSONException e) {
        			Log.e(TAG, "JSONException before the display, need calc from image data");
        			e.printStackTrace();
        		}
        	}
        	
        	// Without an MD5 from the JSON, one is computed over the whole buffer to name the
        	// file.
        	if ( md5 == null ) {
        		md5 = Sender.MD5_Hash( imageData);
        	}
        	
        	String fileName = "/airChat_" + md5;
        	fileName = DataManager.getExternalTempDirectory() + fileName + "." + fileType;

			File snapFile = new File( fileName );		
			
			// MD5 and file type come from the packet's JSON, so the built path is checked to stay
			// inside the temp directory before writing.
			if ( !isInsideDirectory( snapFile, String.valueOf( DataManager.getExternalTempDirectory() ) ) ) {
				Log.e(TAG, "File name outside of temp directory in Session Handler");
				return result;
			}
			
			// Existing files of matching length are reused; a file of a different length is
			// replaced.
			if ( !snapFile.exists() || snapFile.length() != fileSizeStored ) {
				if ( snapFile.exists() ) {
					snapFile.delete();
				}
                OutputStream snapFileOut = null;
				try {
					snapFileOut = new FileOutputStream(snapFile);
			        snapFileOut.write(imageData, 0, fileSizeStored);
			        snapFileOut.flush();
			        snapFileOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if ( snapFileOut != null ) {
						try {
							snapFileOut.close();
						} catch (IOException e) {
							Log.e(TAG, "Close file error in Session Handler");
							e.printStackTrace();
						}
					}
				}
			}
			
			try {
				// When json is null or has no userID, the photo is displayed as not local.
				boolean isLocal = json != null && Receiver.isLocalPhoto(json.get("userID").toString());
				Receiver.displayFileWithMD5(md5, isLocal, fileType);
			} catch (JSONException e) {
				Receiver.displayFileWithMD5(md5, false, fileType);
				Log.e(TAG, "Json Exception happened in DataChannel Receiver, " + 
      					   "display the image imedially");
				e.printStackTrace();
			}
			Log.e(TAG, "Display Photo on screen");
			result = true;
        }
        
        return result;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps /tmp/abc from
	 * matching base /tmp/ab. Any IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File file, String baseDir) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("------------- SESSION PACKET -------------\n");
		builder.append("_START = ").append((protocolHeader.sessionFlag & Sender.SESSION_START) == Sender.SESSION_START).append("\n");
		builder.append("_END = ").append((protocolHeader.sessionFlag & Sender.SESSION_END) == Sender.SESSION_END).append("\n");
		builder.append("NR = ").append(protocolHeader.session).append("\n");
		builder.append("SLICES = ").append(protocolHeader.slices).append("\n");
		builder.append("MAX PACKET SIZE = ").append(protocolHeader.maxPacketSize).append("\n");
		builder.append("SLICE NR = ").append(protocolHeader.slice).append("\n");
		builder.append("SIZE = ").append(protocolHeader.size).append("\n");
		builder.append("DATA TYPE = ").append(protocolHeader.dataType).append("\n");
		builder.append("------------- SESSION PACKET -------------");
		return builder.toString();
	}
}
