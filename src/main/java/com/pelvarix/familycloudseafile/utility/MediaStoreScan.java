/*
 * Keeps an app-wide list of local photo and video paths by querying the Android MediaStore again
 * and again on a low-priority background thread. The single instance, built on the first
 * getInstance call, starts that thread. Each pass of threadScan keeps only DCIM files that exist
 * and are non-empty, and publishes the videos to the web page through SharedPreferences and a
 * JavaScript call. It then swaps in a new images list, photos first and videos after. The static
 * runLoop counts passes across every scan thread and stops them at 200, and clearImagesAndRerun
 * sets it back to 190.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.plugin.SharedPreferencesPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaStoreScan{
	
	/**
	 * After each pass this holds just one ImageFolderInfo, since threadScan clears it and adds
	 * that pass's folder while holding this list's monitor.
	 */
	private static ArrayList<ImageFolderInfo> imageFolders=new ArrayList<ImageFolderInfo>();
	/**
	 * Each pass replaces the whole list rather than editing it: photos in query order, then
	 * videos.
	 */
	private static ArrayList<ImageInfo> images=new ArrayList<ImageInfo>();
	// guards the swaps of images, which replace the list and so cannot lock on it
	private static final Object imagesLock=new Object();
	private static MediaStoreScan mediaStoreScan=null;
	Bitmap bitMap=null;
	public static final float DISPLAY_WIDTH = 200;
	public static final float DISPLAY_HEIGHT = 200;
	
	
	ContentResolver resolver=null;
	/**
	 * Shared pass counter for every scan thread; each loop stops once it reaches 200.
	 */
	public static int runLoop = 0;
	
	private FamilyActivity mainActivity;
	
	private int photoIndex;
	private int nameIndex;
	private Bitmap currPhoto;
	private String photoPath;
	private Cursor cursor;
	
	/**
	 * Scanning starts inside the constructor, so the first getInstance call already has a thread
	 * running.
	 */
	private MediaStoreScan(ContentResolver resolver){
		this.resolver=resolver;
		this.scanRun();
	}
	
	/**
	 * The resolver is used only on the first call; each call replaces mainActivity, which
	 * saveMyVideo uses to reach preferences and the page.
	 */
	public static MediaStoreScan getInstance(ContentResolver resolver, 
			FamilyActivity mainActivity) {
		if(mediaStoreScan==null){
			mediaStoreScan=new MediaStoreScan(resolver);
		}
		mediaStoreScan.mainActivity = mainActivity;
		return mediaStoreScan;
	}
	
	/**
	 * Returns the live static list, which threadScan changes while holding its monitor.
	 */
	public ArrayList<ImageFolderInfo> getImageFolders() {
		return imageFolders;
	}

	/**
	 * Returns the list held at call time; a later pass installs a new list, so a caller keeps the
	 * old one.
	 */
	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public void clearImagesAndRerun(){
		synchronized (imagesLock) {
			 // Readers see an empty list until the next pass swaps in fresh results.
			 images=new ArrayList<ImageInfo>();
		}
		// From 190 a loop runs ten more passes (190 to 199). A new thread also starts, and any
		// loop still running shares the same counter.
		runLoop = 190;
		this.scanRun();
	}

	/**
	 * Returns true when the file has no first character. It also returns true when opening or
	 * reading fails, since FileNotFoundException is an IOException and leaves empty as true.
	 */
	public boolean isEmpty(File f) {
		int ch;
		boolean empty = true;
		try (Reader in = new InputStreamReader(new FileInputStream(f))) {
			ch = in.read();
			if(ch != -1) {
				empty = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return empty;
	}

	public void scanRun(){
		 Thread thread = new Thread() {

	            @Override
	            public void run() {
	                // From 0, a single thread runs 200 passes; a pass that throws is still
	                // counted.
	                while (runLoop < 200) {
					  Log.v("CPU Power", "DebugPower: " + "loop scanRun thread in MediaStoreScan.java");

	                	try {
	                		threadScan();
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                	try {
	                		// The pause between passes comes from StatusManager.localMediaDelay.
	                		Thread.sleep(StatusManager.localMediaDelay);
	                	} catch (InterruptedException e) {
	                		e.printStackTrace();
	               	}
	            	runLoop++; 
	            }
	                
	          }
	      };
	      thread.setPriority(Thread.MIN_PRIORITY);
	      thread.start();
			
	}
	/**
	 * One pass collects videos first, then images, both newest first by DATE_TAKEN. Only DCIM
	 * paths (any case) that exist and are non-empty are kept. Passes of different scan threads
	 * run one at a time, since they share the cursor and path fields.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private synchronized void threadScan() throws Exception {
		
		// Collects the photo paths of this pass only.
		ImageFolderInfo ifi = new ImageFolderInfo();

		//Handle videos appearing in photo album
		ArrayList<ImageInfo> tempVideoImages=new ArrayList<ImageInfo>();
		ArrayList<Video> myVideos=new ArrayList<Video>();
		// A null projection asks for all columns, with the newest rows first by DATE_TAKEN.
		Cursor cursorVideo = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		if (cursorVideo != null) {
			photoIndex = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
			nameIndex = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME);
			// Moving to -1 lets the first moveToNext land on row 0, so every row is visited.
			cursorVideo.moveToPosition(-1);
			while (cursorVideo.moveToNext()) {
				int id = cursorVideo.getInt(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursorVideo.getString(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String artist = cursorVideo.getString(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
				String displayName = cursorVideo.getString(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				String mimeType = cursorVideo.getString(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				String date = cursorVideo.getString(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
				String path=cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
				// Duration is read as an int and widened to long.
				long duration = cursorVideo.getInt(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
				long size = cursorVideo.getLong(
					cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // This check is case-sensitive, unlike the DCIM check below.
                if (!StringUtils.contains(path, "PelvarixFamilyCloud")) { //Don't show videos in our app
					photoPath = path;
					if (StringUtils.containsIgnoreCase(photoPath, "DCIM")) {
						File f_img = new File(photoPath);
						if(!f_img.exists()) {
							Log.v("kyu debug:", "photo is not exist!! " + photoPath);
							// A row whose file is missing is skipped; an empty file is dropped
							// without a log.
							continue;
						}	
						if(!isEmpty(f_img)) {
							ImageInfo imageInfo = new ImageInfo();
				            imageInfo.setPath(photoPath);
				            // The flag 1 marks the entry as a video in the shared images list.
				            imageInfo.setIsVideo(1);
				            tempVideoImages.add(imageInfo);
				            // the thumbnail LocalImageManager makes for a local video, "<name>.jpg"
				            String thumbName = f_img.getName();
				            // Example: "clip.mp4" gives "clip.jpg" and "a.b.mp4" gives "a.b.jpg".
				            // A name like ".hidden" has its dot at 0, so it stays whole and
				            // becomes ".hidden.jpg".
				            int dot = StringUtils.lastIndexOf(thumbName, ".");
				            if (dot > 0) {
				            	thumbName = StringUtils.substring(thumbName, 0, dot);
				            }
				            myVideos.add(new Video(id, title, DataManager.getActVideoThumbFileName(thumbName + ".jpg"),
				            		artist, displayName, mimeType, photoPath, size, duration));
						}
					}
				}  
			}
			cursorVideo.close();
			// Called even when no video passed the filters, so an empty list can replace a stored
			// one.
			saveMyVideo(myVideos);
		}

        String[] projection = { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DISPLAY_NAME };
		// photoIndex and nameIndex now point into this cursor, which showImage reads through the
		// field.
		cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		
		if (cursor != null) {
            photoIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);

            int i = 0;
            Log.v("HERE First:", "First Debug, MediaStoreScan=" + this); 
			
            // moveToFirst handles row 0 and the loop handles the rest; an empty cursor adds
            // nothing.
            if(cursor.moveToFirst()) {
                showImage(ifi);
            	while (cursor.moveToNext()) {
            		i++;
            		showImage(ifi);
            	}
            }
            cursor.close();
          
            // pisNum bounds the copy loop below, so it must match the collected paths.
            ifi.pisNum = ifi.filePathes.size();
            
            synchronized(imageFolders) {
            	  imageFolders.clear();
            	  imageFolders.add(ifi);
            }	           
            
            ArrayList<ImageInfo> tempImages=new ArrayList<ImageInfo>();
            // At this point imageFolders holds only ifi, so this copies this pass's photo paths in
            // query order.
            for (ImageFolderInfo iInfo : imageFolders) {
                for (int j = 0; j < iInfo.pisNum; j++) {
                	ImageInfo imageInfo = new ImageInfo();
		            imageInfo.setPath(iInfo.filePathes.get(j));
		            tempImages.add(imageInfo);
                }
            }		            
            synchronized (imagesLock){
                // Example: with 3 photos and 2 videos, indices 0 to 2 are photos and 3 to 4 are
                // videos.
                tempImages.addAll(tempVideoImages);
		         images=tempImages;      
		         // The image manager thread is interrupted only when the new list has entries and
		         // the thread exists.
		         if(!images.isEmpty()){
		        	 StatusManager sManager=StatusManager.getInstance();
		        	 Thread runImageManger=sManager.getRunImageManger();
		        	 if(runImageManger!=null){
		        		 runImageManger.interrupt();	        		 
		        	 }
		         }	           
		    }
        }  
		
	}
	/**
	 * Stores this phone's videos as the page's "myVideo" list, in the entries CustomDownload makes
	 * for the family's videos, and tells the page when the list changed.
	 */
	private void saveMyVideo(ArrayList<Video> videos) throws Exception {
		// Every entry gets status 0 and an empty owner; "thumb" takes the value of
		// video.getAlbum().
		JSONArray jr=new JSONArray();
		for (Video video : videos) {
			JSONObject j = new JSONObject();
			j.put("filename", video.getDisplayName());
			j.put("thumb", video.getAlbum());
			j.put("video", video.getPath());
			j.put("date", video.getDate());
			j.put("status", 0);
			j.put("owner", "");
			jr.put(j);
		}
		SharedPreferences prefs = mainActivity.getSharedPreferences("myVideo", 0);
		// The stored string is compared with the new one, so the same videos in the same order
		// cause no write and no page refresh. With no videos and nothing stored, "[]" equals the
		// default and nothing is written.
		if (jr.toString().equals(prefs.getString("myVideo", "[]"))) {
			return;
		}
		// The plugin's static copy changes only when the stored list changes.
		SharedPreferencesPlugin.myVideojson = jr;
		SharedPreferences.Editor e = prefs.edit();
		e.putString("myVideo", jr.toString());
		e.commit();
		// The page is told to refresh only after commit has written the new list.
		mainActivity.sendJavascript("javascript:refreshMyVideo()");
	}
	/**
	 * An existing file is never overwritten. Failures are printed and the method returns normally.
	 */
	public void saveBitmap(String filename,Bitmap bitmap){
		File f = new File(filename);  
		if(!f.exists()){  
		    try {  
		        FileOutputStream out = new FileOutputStream(f);  
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);  
		        out.flush();  
		        out.close();     
		    } catch (FileNotFoundException e) {  
		        e.printStackTrace();  
		    } catch (IOException e) {  
		        e.printStackTrace();  
		    }  
		}
	}
	
	/**
	 * Reads the current row of the shared cursor field, so threadScan must set cursor and
	 * photoIndex first.
	 */
	private void showImage(ImageFolderInfo ifi) {
        photoPath = cursor.getString(photoIndex);
        // Paths with "videoThumb" or the app's own folder name are excluded, both case-sensitive.
        if (!StringUtils.contains(photoPath, "videoThumb") && !StringUtils.contains(photoPath, "PelvarixFamilyCloud")) {
            if (StringUtils.containsIgnoreCase(photoPath, "DCIM")) {
                File f_img = new File(photoPath);
                if (!f_img.exists()) {
                    Log.v("kyu debug:", "photo is not exist!! " + photoPath);
                }  
                else if (isEmpty(f_img))  {
                    Log.v("kyu debug:", "photo is empty 0kb!! " + photoPath);
                } else {
                    ifi.filePathes.add(photoPath);
                }    
            }    
        }    
	}
	/**
	 * First decodes only the bounds to learn the size, then decodes pixels with a sample size
	 * chosen so the image comes near 200 by 200.
	 */
	private Bitmap decodeBitmap(String path){
		BitmapFactory.Options op = new BitmapFactory.Options();    
        op.inJustDecodeBounds = true;    
        BitmapFactory.decodeFile(path, op); // 获取尺寸信息    
		
		//获取比例大小    
        int wRatio = (int) Math.ceil(op.outWidth / DISPLAY_WIDTH);    
        int hRatio = (int) Math.ceil(op.outHeight / DISPLAY_HEIGHT);    
        //If both of the ratios are greater than 1,   
        //one of the sides of the image is greater than the display size    
        if (wRatio > 1 && hRatio > 1) {    
           if (wRatio > hRatio) {    
               op.inSampleSize = wRatio;    
            } else {    
                op.inSampleSize = hRatio;
           }    
       }    
        //设置好缩放比例后，加载图片进内容；    
        op.inJustDecodeBounds = false;    
        return BitmapFactory.decodeFile(path, op);
	}
	
}
