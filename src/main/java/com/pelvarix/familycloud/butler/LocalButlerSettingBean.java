/*
 * Keeps the butler settings in one lazily created shared object. Smart rule type, auto-upload
 * time, start time and the airChatConnect value are saved through FamilyCloudDBHelper's butler
 * settings. They are read back from there too, falling back to the in-memory field only when
 * nothing is stored. Mode, wait time and fixed time live only in memory and are lost with the
 * process. Setting the auto-upload time also switches StatusManager's auto-share flag and stamps a
 * new start time.
 */
package com.pelvarix.familycloud.butler;

import android.util.Log;

import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.seafile.seadroid2.data.FamilyCloudDBHelper;

import java.util.Date;

public class LocalButlerSettingBean{

	public final static String MODEWAITTIME="waiting_time";
	public final static String MODEFIXEDTIME="fixed_time";
	public final static String MODESMART="smart_rule";
	private final static String TAG="kyu debug:LocalButlerSettingBean";
	private static LocalButlerSettingBean instatnce=null;
	
	private static String airChatConnect = "auto";
	
	private String mode=MODEWAITTIME;
	private int waitTime = 0;
	private int smartRuleType = 0;  //0:wifi
	private String fixedTime = "17:00";
	private int autoUploadTime = 0;
	private long startTime = 0;
	
	private LocalButlerSettingBean(){
		
	}
	public static LocalButlerSettingBean getInstance(){
		// The object is created on the first call, and every later call returns that same object.
		if(instatnce==null)instatnce = new LocalButlerSettingBean();
		return instatnce;
	}
	
	public String getMode() {
		return mode;
	}


	public void setMode(String mode) {
		this.mode = mode;
	}


	public int getWaitTime() {
		return waitTime;
	}


	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}


	public int getSmartRuleType() {
		// A stored value always wins over the field. A stored text that is not a whole number
		// makes Integer.valueOf throw NumberFormatException.
		String result = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("smartRuleType");
		if(result == null)return smartRuleType;
		return Integer.valueOf(result);
	}


	public void setSmartRuleType(int smartRuleType) {
		this.smartRuleType = smartRuleType;
		FamilyCloudDBHelper.getDatabaseHelper().saveButlerSetting("smartRuleType",String.valueOf(smartRuleType) );
	}


	public String getFixedTime() {
		return fixedTime;
	}


	public void setFixedTime(String fixedTime) {
		this.fixedTime = fixedTime;
	}


	public int getAutoUploadTime() {
		String result = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("autoUploadTime");
		if(result == null) return autoUploadTime;
		
		return Integer.valueOf(result);
	}


	public void setAutoUploadTime(int autoUploadTime) {
		Log.d("AutoUpload","setAutoUploadTime to:"+autoUploadTime);		
		// This reads the old stored value before it is overwritten below, so the order matters.
		// The flag changes only on a switch to or from zero. For example, 0 to 3 sets it true, 5
		// to 0 sets it false, and 3 to 5 leaves it unchanged.
		if((getAutoUploadTime() == 0)||(autoUploadTime == 0))						
			StatusManager.getInstance().setStartAutoSharePhotos(autoUploadTime==0?false:true);
		
		this.autoUploadTime = autoUploadTime;
		FamilyCloudDBHelper.getDatabaseHelper().saveButlerSetting("autoUploadTime",String.valueOf(autoUploadTime));
		
		Date d = new Date();
		long time=d.getTime();
		Log.d("AutoUpload","###Time:"+time);
		// Stores minutes since the epoch. For example, 1,200,000 ms becomes 1,200,000/1000/60 =
		// 20.
		setStartTime(time/1000/60);		// convert ms to min
	}


	public long getStartTime() {
		String result = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("startTime");
		if(result==null) return startTime;
		return Integer.valueOf(result);
	}
	
	public void setStartTime(long startTime) {
		FamilyCloudDBHelper.getDatabaseHelper().saveButlerSetting("startTime",String.valueOf(startTime));
		Log.d("AutoUpload","####startTime:"+String.valueOf(startTime));
		this.startTime = startTime;
	}
	/**
	 * Static, so it needs no instance. When nothing is stored it returns the in-memory value,
	 * which starts as "auto".
	 */
	public static String getAirChatConnect() {

		String set = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("airchat_connect");
		if (set == null)
			set = airChatConnect;
		return set;
	}
	/**
	 * The value is saved first and then mirrored in the static field that getAirChatConnect falls
	 * back to.
	 */
	public static void setAirChatConnect(String airChatConnect) {
		FamilyCloudDBHelper.getDatabaseHelper().saveButlerSetting("airchat_connect",airChatConnect);
		LocalButlerSettingBean.airChatConnect = airChatConnect;
	}
	
	
	
}
