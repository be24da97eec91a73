package com.pelvarix.familycloud.seafileclient;

import android.util.Log;

import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.PelvarixWebService;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;
import com.seafile.seadroid2.data.SeafDirent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SeafileClientDownloadThread extends Thread {
	private static final String DEBUG_TAG = "SeafileClientDownloadThread";

	private SeafileClient sc = null;
	public static final String D_TAG="jdoe debug SeafileClientUploadThread:";
	public static  boolean hasMoreSharedFiles = true;
	public SeafileClientDownloadThread(SeafileClient seafileclient){
		sc = seafileclient;

	}
	public void run() {
		Log.v(DEBUG_TAG, "checkfilelist download thread working");

		// Polls once a second until a group id is set; an interrupt with the run flag off ends the
		// thread, otherwise the wait goes on.
		while (StringUtils.isEmpty(StatusManager.getInstance().getGroupId())) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				if (!StatusManager.getInstance().isSeafileRunFlag())
					return;
			}
		}

		try {
			Log.v(DEBUG_TAG, "Avoid heavy cpu usage during program startup");
			// Waits two minutes once after the group id appears and before the first download
			// pass. An interrupt ends the wait, and ends the thread when the run flag is off.
			Thread.sleep(120*1000);
		} catch (InterruptedException e) {
			if (!StatusManager.getInstance().isSeafileRunFlag())
				return;
		}

		
		Boolean bStop = false;


		while (!bStop) {
			List<SeafDirent>repo_files = sc.downloadFileListFromServer();
			if(repo_files != null){
				// The total is only refreshed when a list came back, but the download below runs
				// even when it is null.
				PelvarixWebService.seaf_totalnum = calcTotalNum(repo_files);
				Log.v("RDBG", "PelvarixWebService.seaf_totalnum = "+PelvarixWebService.seaf_totalnum);
			}
			hasMoreSharedFiles = sc.downloadFilesFromServer(repo_files);
			Log.v("Download Schedule", "after sc.downloadFilesFromServer, hasMoreSharedFiles = "+hasMoreSharedFiles );

			// The run flag is read once per pass, so a stop takes effect only after the wait below
			// ends.
			bStop = !StatusManager.getInstance().isSeafileRunFlag();
			// wait up to 30 minutes, checking every minute whether more shared files are pending
			int sleep_counter = 0;
			// Waits up to 30 one-minute sleeps; hasMoreSharedFiles is checked only after each
			// sleep, so the next pass is at least one minute away. An interrupt ends the whole
			// thread.
			while(true){
				try {
					if(sleep_counter >= 30){
						Log.v("jdoe debug SeafileClientUploadThread:", "SeafileClientDownload..., sleep 30 minutes, we need Push Notification trigger download");
						break;
					}
					Thread.sleep(1*60*1000);
					if(hasMoreSharedFiles){
						Log.v("Download Schedule", "sleep interrupted, at time "+sleep_counter);
						Log.v("jdoe debug SeafileClientUploadThread:", "SeafileClientDownload..., sleep 30 minutes, we need Push Notification trigger download");
						break;
					}
					sleep_counter++;
				} catch (InterruptedException e) {
					Log.d("jdoe debug SeafileClientUploadThread:", "exception at SeafClientDownloadRec: " + e.toString());
					e.printStackTrace();
					bStop = true;
					break;
				}
				
			}
			
		}
	}

	/**
	 * Counts files whose name does not start with the hardware id. The list must not be null.
	 */
	private int calcTotalNum(List<SeafDirent> repo_files) {
		int total = 0;
		for(SeafDirent sd:repo_files){
			if(!sd.isDir() && !sd.name.startsWith(FamilyCloudDBHelper.getHwId())){
				total++;
			}
		}
		return total;
	}
	
	private void restartInterruptedHDDownloadTask() {
		sc.restartInterruptedHDDownloadTask();
	}
}
