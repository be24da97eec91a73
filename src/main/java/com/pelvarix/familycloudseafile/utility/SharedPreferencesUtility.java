/*
 * Wraps string reads and writes to named private SharedPreferences files for one context. Access
 * point details go in the "ap" file, and the group password, user type and password status go in
 * the "group" file. Each save commits one key, and missing keys read back as "". Getters print and
 * swallow exceptions, so callers get null or default values instead of errors.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarix.familycloud.ap.bean.APInfo;

import org.apache.commons.lang3.StringUtils;

public class SharedPreferencesUtility {
	private Context context;
	private final String apName="apName";
	private final String apIp="apIp";
	private final String apMAC="apMAC";
	private final String apNetId="apNetId";
	private final String groupPassword = "groupPassword";
	private final String userType = "userType";
	private final String groupPasswordStatus = "groupPasswordStatus";
	//groupPasswordStatus值  0：登录时require输入密码 1：登录时不需要输入密码 2：当前已经输入过密码，后台更新的没有的上次密码
	private final String status_already_correct = "2";
	
	public SharedPreferencesUtility(Context context){
		this.context=context;
	}
	
	
	/**
	 * 
	 * @param groupTypeName preferences file name ("ap" or "group")
	 * @param itemName
	 * @param itemValue
	 */
	public void save(String groupTypeName,String itemName,
			String itemValue){    
        // Each call opens the file and commits one key, so setAPInfo performs four separate
        // synchronous writes.
        SharedPreferences preferences = context.getSharedPreferences(groupTypeName, 
        		Context.MODE_PRIVATE);    
        SharedPreferences.Editor editor = preferences.edit();     
        //存入数据  
        editor.putString(itemName,itemValue);  
        //提交修改  
        editor.commit();    
    }
	
	public String readSharedPreferences(String groupTypeName,String itemName){
		SharedPreferences preferences = context.getSharedPreferences(groupTypeName, 
        		Context.MODE_PRIVATE); 
		// A missing key returns "" rather than null.
		return preferences.getString(itemName,"");  
    }
	
	 /**
     * 存放AP信息
     * @param apInfo
     */
    public void setAPInfo(APInfo apInfo) {
    	try {
    		// A null apInfo writes nothing and leaves any earlier values in place.
    		if(apInfo != null) {
    			this.save("ap", apName, apInfo.getApName());
    			this.save("ap", apIp, apInfo.getApIp());
    			this.save("ap", apMAC, apInfo.getApMac());
    			this.save("ap", apNetId, String.valueOf(apInfo.getNetworkId()));
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 清除AP信息
     */
    public void clearAPInfo() {
    	try {
    		this.save("ap", apName, "");
    		this.save("ap", apIp, "");
    		this.save("ap", apMAC, "");
    		// The network id is reset to "-1", but getAPInfo reads it only when a name is stored,
    		// and this clears the name.
    		this.save("ap", apNetId, "-1");
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 获取AP信息
     * @return
     */
    @SuppressLint("UseValueOf")
	public APInfo getAPInfo() {
    	APInfo apInfo = null;
    	try {
    		String ssidName = readSharedPreferences("ap", apName);
    		// An empty or cleared name yields null, whatever the other keys hold.
    		if(StringUtils.isNotEmpty(ssidName)) {
    			apInfo = new APInfo();
    			apInfo.setApName(ssidName);
    			String ip = readSharedPreferences("ap",  apIp);
    			apInfo.setApIp(ip);
    			String mac = readSharedPreferences("ap",  apMAC);
    			apInfo.setApMac(mac);
    			if(StringUtils.isNotEmpty(readSharedPreferences("ap",  apNetId))){
    				// A non-numeric stored id throws here and is caught below. The apInfo already
    				// filled with name, IP and MAC is then returned with no network id set.
    				apInfo.setNetworkId(new Integer(readSharedPreferences("ap",
    					apNetId)));
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return apInfo;
    }
    
	/**
	 * 设置group相关信息，包括password和userType、password状态
	 * @param password
	 * @param userTypeInt
	 */
	public void setGroupPasswordAndType(String password, int userTypeInt) {
		save("group", groupPassword, password);
		// Only 1 maps to "admin"; any other value, such as 0 or 2, maps to "user".
		String userTypeString = userTypeInt == 1 ? "admin" : "user";
		save("group", userType, userTypeString);
		// The status is marked "2" because a password has just been stored.
		save("group", groupPasswordStatus, status_already_correct);
	}
	
	public void setGroupPasswordStatus(int status){
		//groupPasswordStatus 0：require输入密码 1：不需要输入密码 2：当前已经输入过密码
		save("group", groupPasswordStatus, String.valueOf(status));
	}
	
	public String getGroupPassword() {
		String result = null;
		try {
			// Returns "" when no password is stored; null only if the read throws.
			result = readSharedPreferences("group",  groupPassword);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int getGroupPasswordStatus(){
		//groupPasswordStatus 0：require输入密码 1：不需要输入密码 2：当前已经输入过密码
		String result = null;
		try {
			result = readSharedPreferences("group",  groupPasswordStatus);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// A status that was never set reads as "", parseInt throws, and the result falls back to
		// 2.
		int resultInt = 2;
		try {
			resultInt = Integer.parseInt(result);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resultInt;
		
	}
	
	public String getUserType() {
		String result = null;
		try {
			// Returns "" when no user type is stored.
			result = readSharedPreferences("group",  userType);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
