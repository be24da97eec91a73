package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;

// deletes the local group data and rebuilds the local image state
public class UnregisterImageManager implements Runnable {
	
    public static final String D_TAG = "alex debug UnregisterImageManager:";

    @Override
    public void run() {
    	
        // build admin group path		
    	String group_dir = Environment.getExternalStorageDirectory().getAbsolutePath()
    			+ "/" + "FamilySnap" + "/" + "PelvarixFamilyCloud"
    			+ "/" + "admin@photoshare.example (photoshare.example)" + "/" + "familycloud" + "/" + StatusManager.getInstance().getGroupId();
    	
        // The path is built before the group id is cleared below, so it still names the current
        // group.
        File groupDir = new File(group_dir);
		// Nothing is deleted when the folder is missing or is a plain file.
		if (groupDir.exists() && groupDir.isDirectory()) {	
		    Log.v(D_TAG, "delete group: " + groupDir);
		    Utils.deleteAllFiles(groupDir);
		}
		
		//reset the group id
        StatusManager.getInstance().setGroupId(null);
        

		StatusManager status = StatusManager.getInstance();
		Thread threadImager = status.getRunImageManger();
		LocalImageManager localImager = status.getLocalImageManager();
		
		// Stops the old scanner, and waits for its thread to end, before the tables are dropped,
		// so it writes nothing into them. The references are cleared then, so only the new pair is
		// kept.
		if (localImager != null) {
			localImager.setbForceStop(true);
		}
		
		if (threadImager != null) {
			threadImager.interrupt();
			try {
				threadImager.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			status.setRunImageManger(null);
		}
		status.setLocalImageManager(null);

        // clean up the local database
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        Log.v(D_TAG, "drop DB tables");
        // Dropped and created again so every table starts empty.
        dbHelper.dropTables();
        Log.v(D_TAG, "create DB tables");
        dbHelper.createTables();

        // demo photo folder
        String mCardPath = Environment.getExternalStorageDirectory().getPath() + "/" + "FamilySnap" + "/" + "PelvarixDemo";
        File demoDir = new File(mCardPath);
        // The demo loader starts whether the folder already existed or was just created. It is
        // skipped only when creation fails.
        if (!demoDir.exists()) {
            if (!demoDir.mkdirs()) {
                Log.e(D_TAG, "loadServiceFromStatusManager create PelvarixDemo failed");
            } else {
                new Thread(new LocalDemoImageManager(0, null, FamilyActivity.app)).start();
            }
        } else {
            new Thread(new LocalDemoImageManager(0, null, FamilyActivity.app)).start();
        }

        
        // rebuild table 
		Log.v(D_TAG, "rebuild DB table entries for local images");
		
		// Reset before the new scan, so the finished flag reflects this scan rather than the
		// previous one.
		LocalImageManager.setbLoadLocalImageFinished(false);
		
		// scan local images on a low priority thread
		LocalImageManager imageManager = new LocalImageManager(0, null, FamilyActivity.app);
		Thread runLocalImageManger = new Thread(imageManager, "Local Image Scanning Manager");
		runLocalImageManger.setPriority(Thread.MIN_PRIORITY);
		runLocalImageManger.start();
		// Registered after start so later calls can stop this scanner the same way.
		status.setLocalImageManager(imageManager);
		status.setRunImageManger(runLocalImageManger);
    }
}
