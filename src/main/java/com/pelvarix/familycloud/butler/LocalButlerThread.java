package com.pelvarix.familycloud.butler;

import android.util.Log;

import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loops while the local butler is open. Each pass sets the download stop flag from the Wi-Fi rule and the auto-share flag
 * from the upload period, then sleeps StatusManager.speedVSpower milliseconds.
 */
public class LocalButlerThread implements Runnable{

	public static final int uploadInterval = 1;
	 String[] specialDays={"01/01/13","02/18/13","05/27/13",
			"07/04/13","09/02/13","11/28/13","11/29/13","12/24/13",
			"12/25/13","12/31/13"};
	
	  @Override
	  public void run() {
		  Log.d("LocalButler","LocalButler start....");			  
		  
		  LocalButlerSettingBean lSetBean= LocalButlerSettingBean.getInstance();
		  StatusManager sm = StatusManager.getInstance();
		 int autoShareTime = lSetBean.getAutoUploadTime(); 		
		  
		  int i=0;
		  
		  // Sets the initial share state before the first sleep, so it does not wait for the
		  // loop's counter.
		  if (autoShareTime==0) 		  {
			  Log.d("Lewis","### setStartAutoSharePhotos to FALSE");
			  sm.setStartAutoSharePhotos(false);
		  }
		  else  // enable 
			  {
			  Log.d("Lewis","### setStartAutoSharePhotos to TRUE");
			  sm.setStartAutoSharePhotos(true); //start share photos
			  }
		  
		  while(sm.isOpenLocalButlerFlag()) {
			  Log.d("LocalButler","LocalButler...");			  
			  try{
				  // CPU POWER CHECK Monitoring-for debug only
				  Log.v("CPU Power","DebugPower: loop LocalButlerThread.run thread in LocalButlerThread.java");
					
					//check smart Rule (wifi)
				  if ((lSetBean.getSmartRuleType() == 0) && (!checkWifiConnection()))
				  		{
					      // Rule type 0 is the Wi-Fi rule. Downloads stay stopped while there is
					      // no Wi-Fi and resume on the next pass once it returns.
					      Log.d("Lewis","mark stop download task....");					      
						  sm.setStopDownloadTask(true);	
				  		}
				  else 
				  {
					  Log.d("Lewis","setStopDownloadTask back to false...");	
					  sm.setStopDownloadTask(false);
				  }

				  autoShareTime = lSetBean.getAutoUploadTime();
				  
				  if ( autoShareTime == 0)  				  
				  {
					  // stop photo share to the other groups if enabled...
					  sm.setStartAutoSharePhotos(false);
				  }
				  else if (i<2 && i>=0) {i++; }
				  else
				  {
					// After the first two passes with a nonzero period, i alternates between 1 and
					// 2, so the period check runs on every other pass.
					i=1;
					
					// Values 1 to 24 are hours, and 25 or more means no limit. Example: startTime
					// 1000 min and period 3 keep sharing on through minute 1180.
					if (autoShareTime < 25)  	//24 hr
					{
						Date d = new Date();
						long time=d.getTime();
						if (time/60/1000 - lSetBean.getStartTime() <= lSetBean.getAutoUploadTime()*60)
								{
									Log.d("AutoUpload","### setStartAutoSharePhotos to TRUE");
									sm.setStartAutoSharePhotos(true); //start share photos
								}
						else 	{
							    Log.d("AutoUpload","### setStartAutoSharePhotos to FALSE");
								sm.setStartAutoSharePhotos(false);
								// Resetting to zero also rewrites startTime and turns sharing off
								// for later passes.
								lSetBean.setAutoUploadTime(0);  // stop the setting now
							}
					}
					else 
						   	   sm.setStartAutoSharePhotos(true); //start share photos				  
				  
				  }

				  // An interrupt cuts the sleep short, so a closed butler ends at once.
				  Thread.sleep(StatusManager.speedVSpower.longValue());
			  }
			  catch(InterruptedException e){
				  Log.d("AutoUpload","exception at mark stop download task....");					     
				  e.printStackTrace();				  
			  }
		  }
	  }
	  
	  private boolean checkSpecailDays()
	  {
		  boolean exist=false;
		  SimpleDateFormat sDateFormat = new SimpleDateFormat("mm/dd/yy");             
		  sDateFormat.format(new java.util.Date()); 

		  return exist;
	  }
	  
	  private boolean checkWifiConnection()
	  {
		  boolean result=false;
		  
		  Log.d("LocalButtler","check wifi connection...");	
		  
		  result = Utils.checkWifiConnection();
		  
		  return result;
	  }

}
