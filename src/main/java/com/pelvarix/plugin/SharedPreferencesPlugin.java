/*
 * Hands the page the stored myVideo or shareVideo list, each kept as a JSON array string in a
 * private SharedPreferences file of the same name. Each list is read and parsed once, then served
 * from its static field. An absent key gives an empty array.
 */
package com.pelvarix.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesPlugin extends CordovaPlugin {
	/**
	 * ActNativeCallJSService.sendDelVideoJavascript also replaces this after a delete, so the next
	 * myVideo call sees the new list.
	 */
	public static JSONArray myVideojson = null;
	public static JSONArray shareVideojson = null;
	
	@Override
	public boolean execute(String action, String arg,
			CallbackContext callbackContext) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();

        if ("myVideo".equals(action)) {
        	if(myVideojson == null) {
        	  SharedPreferences sharedPreferences = context.getSharedPreferences("myVideo", context.MODE_PRIVATE);		
        	  String myVideoJson = sharedPreferences.getString("myVideo", "[]");
        	  myVideojson	= new JSONArray(myVideoJson);
        	}
        	callbackContext.success(this.myVideojson);
            
        } else if ("shareVideo".equals(action)) {
        	
        	if(shareVideojson == null) {
          	  SharedPreferences sharedPreferences = context.getSharedPreferences("shareVideo", context.MODE_PRIVATE);		
          	  String shareVideoJson = sharedPreferences.getString("shareVideo", "[]");
        	  shareVideojson	= new JSONArray(shareVideoJson);
        	}
        	callbackContext.success(this.shareVideojson);
       }

        // Any other action still returns true, without calling back.
        return true;

	}
	
}
