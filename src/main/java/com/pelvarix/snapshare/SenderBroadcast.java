/*
 * Multicasts a photo, or a small test JSON object, as a sequence of UDP slices, each with a
 * 10-byte header followed by payload. sendOneFile reads the image, applies its EXIF rotation,
 * halves and recompresses it as JPEG, then sends one JSON info slice followed by the image slices.
 * It sends every slice twice and repeats the whole sequence RESEND_TIMES + 1 times with growing
 * pauses. sendInformation runs the same slicing loop for a test JSON and hands each packet to
 * sendData, which opens and closes its own multicast socket per call. The static constants fix the
 * header bits and size limits of the packet format.
 */
package com.pelvarix.snapshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderBroadcast {

	/**
	 * Header layout written in sendOneFile: byte 0 flags, byte 1 session number, bytes 2-3 slice
	 * count, 4-5 max payload size, 6-7 slice index, 8-9 payload length, all big-endian.
	 */
	public static int HEADER_SIZE = 10;
	/**
	 * The slice count travels in two header bytes, so 65535 is the largest count that fits.
	 */
	public static int MAX_PACKETS = 65535;

	/**
	 * Start and end markers use bits 7 and 6 of header byte 0, leaving bits 0 and 1 for the data
	 * type.
	 */
	public static int SESSION_START = 1 << 7;
	public static int SESSION_END = 1 << 6;
	
	public static int SESSION_DATA_JSON_STR = 1;	// File INFO
	public static int SESSION_DATA_JPG = (1 << 1);	// JPG Data
	/**
	 * Equals 3, selecting both data-type bits of the flags byte.
	 */
	public static int SESSION_TYPE_MASK = (SESSION_DATA_JSON_STR | SESSION_DATA_JPG);

	/**
	 * Largest UDP payload over IPv4: 65535 minus the 20-byte IP header and the 8-byte UDP header.
	 */
	public static int UDP_MAX_SIZE = 65507;
	/**
	 * 65497 payload bytes per slice once the header is reserved.
	 */
	public static int DATAGRAM_MAX_SIZE = UDP_MAX_SIZE - HEADER_SIZE;
	/**
	 * Session numbers must fit in the single header byte 1.
	 */
	public static int MAX_SESSION_NUMBER = 255;

	public static String OUTPUT_FORMAT = "jpg";

	public static int SLEEP_BETWEEN_SLICE_MILLIS = 100;
	public static int SLEEP_BETWEEN_RETRY_MILLIS = 2000;
	public static int RESEND_TIMES = 2;
	
	public static String IP_ADDRESS = "225.4.5.6";
	
	public static  int PORT = 4444;
	
	/**
	 * Sends the given byte array as a UDP datagram
	 * @param dataToSend
	 * @param ipAddress
	 * @param port
	 */
	private boolean sendData(byte[] dataToSend, String ipAddress, int port) {
		// Each call creates and closes its own socket, so no state is kept between sends.
		MulticastSocket sendSocket = null;
		// A TTL of 5 lets the multicast datagram cross a few routers instead of staying on the
		// local subnet.
		int timeToLive = 5;
		boolean isDelivered = false;
		InetAddress address = null;
		
		try {
			address = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Returns false without opening a socket when the address cannot be resolved.
			return isDelivered;
		}

		try {
			sendSocket = new MulticastSocket();
			sendSocket.setTimeToLive(timeToLive);
			DatagramPacket dp = new DatagramPacket(dataToSend,
											dataToSend.length,
											address,
											port);
			sendSocket.send(dp);
			isDelivered = true;
		} catch (IOException e) {
			e.printStackTrace();
			isDelivered = false;
		} finally {
			if (sendSocket != null) {
				sendSocket.close();
			}
		}
		
		return isDelivered;
	}
	
	/**
	 * EXIF orientations other than plain rotations (flips, transposes, undefined) map to -1, which
	 * callers treat as "do not rotate"; -1 is also returned when the file's EXIF cannot be read.
	 */
	private static int getOriForImage(String fileName){ 
        int degree = -1; 
        try { 
                ExifInterface exifInterface = new ExifInterface(fileName); 
                int o = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1); 
                if(o == ExifInterface.ORIENTATION_UNDEFINED){ 
                	degree = -1;
                } else if(o == ExifInterface.ORIENTATION_ROTATE_90){
                	degree = 90;
                } else if(o == ExifInterface.ORIENTATION_ROTATE_180){
                	degree = 180;
                } else if(o == ExifInterface.ORIENTATION_ROTATE_270){
                	degree = 270;
                } else if(o == ExifInterface.ORIENTATION_NORMAL){
                	degree = 0;
                } else {
                	degree = -1;
                }
         
        } catch (IOException e) { 
                e.printStackTrace(); 
        } 
    return degree; 
	}
	
	/**
	 * Rotates about the bitmap's centre; on success the source bitmap is recycled, so callers must
	 * use the returned reference only. On OutOfMemoryError, or for 0 degrees or a null bitmap, the
	 * input is returned unchanged.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
	    if(degrees != 0 && b != null) {
	            Matrix m = new Matrix();
	            m.setRotate(degrees, 
	                            (float) b.getWidth() / 2, 
	                            (float) b.getHeight() / 2);
	            try {
	                    Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), 
	                                    m, true);
	                    // createBitmap may hand back the same instance, and recycling it then
	                    // would destroy the result.
	                    if (b != b2) {
	                            b.recycle();
	                            b = b2;
	                    }
	            }
	            catch (OutOfMemoryError ex) {
	            }
	    }
	    return b;
	}
	
	private static byte[]  imageToByte(String imagePath) throws Exception {
		int imageOri = getOriForImage(imagePath);
		byte[] byteArray = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels, which
		// keeps the JPEG small enough to need few slices.
		opt.inSampleSize = 2;
		Bitmap image = BitmapFactory.decodeFile(imagePath, opt);
		
		if (-1 != imageOri){
			image = rotate(image, imageOri);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 50 trades detail for a smaller payload.
		image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byteArray = baos.toByteArray();

		return byteArray ;
	}
	
	/**
	 * Returns null when the JSON cannot be built; the name and username are escaped with
	 * JSONObject.quote before being embedded.
	 */
	private static byte[] getImageJsonInfo( String imagePath ,  int imageSize, String username) {
		byte[] jsonBin = null;
	    String jsonStr = "";
	    JSONObject jsonObj = null;
		try {
			String timeOfShare = String.valueOf(System.currentTimeMillis());
			// The lenient parser accepts the unquoted keys and single-quoted value here; toString
			// then re-emits strict JSON for the wire.
			jsonStr = "{" + "type:'fileInfo'," + "name: " + JSONObject.quote(imagePath) + "," 
					 + "size: " + String.valueOf(imageSize) + ","
					 + "username: " + JSONObject.quote(username) + "," + "timeOfShare: " + timeOfShare + "}";
			jsonObj = new JSONObject(jsonStr);
			// getBytes uses the platform default charset.
			jsonBin = jsonObj.toString().getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonBin;
	
	}

	public static void sendOneFile(String imagePath, String username) {
		long ct = System.currentTimeMillis();
        Random r = new Random(ct);
        // nextInt(254) + 1 gives a session number from 1 to 254, so 0 is never used.
        byte sessionNumber = (byte) (r.nextInt(MAX_SESSION_NUMBER - 1) + 1);

		byte[] data = new byte[UDP_MAX_SIZE];
		
		// Destination address and socket are shared from ReceiverBroadcast, so the same socket
		// serves every call.
		InetAddress ia = ReceiverBroadcast.ia;
		
		DatagramSocket bs = ReceiverBroadcast.getBroadcastSocket();
		
		try {
			byte[] imageByteArray = imageToByte(imagePath);	

			// store number of slices
			int slices = (int) Math.ceil((float)imageByteArray.length / (float)DATAGRAM_MAX_SIZE);
			// Above 65535 the count would not fit in header bytes 2-3.
			if (slices > MAX_PACKETS) {
				System.out.println("SESSION Image is too large to be transmitted!");
            } else {
            	byte[] fileInfoArray = getImageJsonInfo(imagePath, imageByteArray.length, username);
            	// slices must plus 1, since fristly we need send json info, if no packet loss happend,
            	// we also need the last packet.
            	slices += 1;
            	
            	// Set Resend times
            	for (int j = 0;  j <= RESEND_TIMES; j ++){
            		
		            // Slice 0 is the JSON; slice i >= 1 carries image bytes from offset (i - 1) *
		            // 65497. The loop ends through the break on the END slice rather than through
		            // its bound.
		            for (int i = 0; i <= slices ; i++) {
		                int RTPheader = 0;
		
		                if (i == 0) {
		                    RTPheader |= SESSION_START;
		                }
		                
		                // The first Slice always has the Json Image information
		                int dataToCopyLength = 0;
		                byte[] dataToCopy = null;

		                if (i == 0) {
		                	RTPheader |= SESSION_DATA_JSON_STR;
		                	dataToCopyLength = fileInfoArray.length;
		                	dataToCopy = fileInfoArray;
			                System.arraycopy(dataToCopy, 0, data, HEADER_SIZE, dataToCopyLength);
		                } else {
		                	// Continuing the 100000-byte example: i = 1 gives 65497, not past the
		                	// end, so a full slice; i = 2 gives 130994 > 100000, so END. If the
		                	// image is an exact multiple of 65497, the END slice comes one index
		                	// later and carries 0 bytes.
		                	if ((i * DATAGRAM_MAX_SIZE) > imageByteArray.length) {
		                		// last slice
			                    RTPheader |= SESSION_END;
			                }
			
			                if ((SESSION_END & RTPheader) != SESSION_END) {
			                    dataToCopyLength = DATAGRAM_MAX_SIZE;
			                } else {
			                    // the lastslice which can contain just data without padding
			                	dataToCopyLength = imageByteArray.length - DATAGRAM_MAX_SIZE * (i - 1);
			                }
			                
			                dataToCopy = imageByteArray; 
			                System.arraycopy(dataToCopy, DATAGRAM_MAX_SIZE * (i - 1), data, HEADER_SIZE, dataToCopyLength);
		                }
		               
		                // The header is rewritten over the shared buffer for every slice.
		                data[0] = (byte) RTPheader;   
		                data[1] = sessionNumber;   
		                data[2] = (byte) (slices >> 8);
		                data[3] = (byte) slices;
		                data[4] = (byte) (DATAGRAM_MAX_SIZE >> 8);
		                data[5] = (byte) DATAGRAM_MAX_SIZE;
		                data[6] = (byte) (i >> 8);
		                data[7] = (byte) i;
		                data[8] = (byte) (dataToCopyLength >> 8);
		                data[9] = (byte) dataToCopyLength;

		                // The full 65507-byte buffer is sent each time; bytes past the header's
		                // length field may hold data left from earlier slices, so the receiver
		                // must rely on bytes 8-9.
		                DatagramPacket dp = new DatagramPacket(data,
												data.length,
												ia,
												PORT);
		                bs.send(dp);
		                Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS/2);
		                // Send Duplicate Packet to Solve the Packet loss Problem
		                bs.send(dp);
		                
		                // Stops after the END slice so no slice past the image is built.
		                if ((SESSION_END & RTPheader) == SESSION_END) {
		                	break;
		                }
		                
		                Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS);
		            }
	            
	            	// wait longer before each further resend
		            Thread.sleep(SLEEP_BETWEEN_RETRY_MILLIS + (j+10)*j*SLEEP_BETWEEN_RETRY_MILLIS);
		            System.out.println("SESSION SEND Times " + String.valueOf(j));
            	}
            }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private static byte[] getTestJsonString() {
		byte[] jsonBin = null;
	    String jsonStr = "";
	    JSONObject jsonObj = null;
		try {
			jsonStr = "{test:'a'}";
			jsonObj = new JSONObject(jsonStr);
			jsonBin = jsonObj.toString().getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonBin;
	}
	
	/**
	 * Sends a fixed test JSON through sendData to IP_ADDRESS and PORT; an instance is created only
	 * because sendData is not static.
	 */
	public static void sendInformation(String imagePath) {
		SenderBroadcast sender = new SenderBroadcast();

		Random r = new Random(System.currentTimeMillis());
		byte sessionNumber = ( byte ) ( 1 + r.nextInt(MAX_SESSION_NUMBER - 1));

		byte[] data = new byte[UDP_MAX_SIZE];
		try {
			byte[] jsonByteArray = getTestJsonString();
			
			// store number of slices
			
			int slices = (int) Math.ceil((float)jsonByteArray.length / (float)DATAGRAM_MAX_SIZE);
			if (slices > MAX_PACKETS) {
				System.out.println("Image is too large to be transmitted!");
            } else {
            	// Set Resend times
            	for (int j = 0;  j <= RESEND_TIMES; j ++){
		            for (int i = 0; i <= slices; i++) {
		                int RTPheader = 0;
		
		                if (i == 0) {
		                    RTPheader |= SESSION_START;
		                }
		
		                // Unlike sendOneFile there is no separate info slice, so slice i covers
		                // bytes from i * 65497 and ends the session once (i + 1) * 65497 passes
		                // the data length.
		                if ((i+1) * DATAGRAM_MAX_SIZE > jsonByteArray.length) {
		                    RTPheader |= SESSION_END;
		                }
		
		                int dataToCopyLength;
		                if ((SESSION_END & RTPheader) != SESSION_END) {
		                    dataToCopyLength = DATAGRAM_MAX_SIZE;
		                } else {
		                    dataToCopyLength = jsonByteArray.length - DATAGRAM_MAX_SIZE * i;
		                }
		
		                RTPheader = RTPheader | SESSION_DATA_JSON_STR;  // mark as JSON data
		                Sender.putHeader(data, RTPheader, sessionNumber, slices, i, dataToCopyLength);
		
		                System.arraycopy(jsonByteArray, DATAGRAM_MAX_SIZE * i, data, HEADER_SIZE, dataToCopyLength);
		                sender.sendData(data, IP_ADDRESS, PORT);
		                
		                if ((SESSION_END & RTPheader) == SESSION_END) {
		                	break;
		                }
		            }
		            
		            Thread.sleep(SLEEP_BETWEEN_RETRY_MILLIS + (j+10)*j*SLEEP_BETWEEN_RETRY_MILLIS);
		            System.out.println("SESSION SEND Times " + String.valueOf(j));
            	}
            }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
