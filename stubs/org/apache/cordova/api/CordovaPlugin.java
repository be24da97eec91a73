/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin (the base class of a
 * plugin the page calls through exec). Only the members this app calls.
 */
package org.apache.cordova.api;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	/** Set by the host when it creates the plugin. */
	public CordovaInterface cordova;
	public WebView webView;

	/** The host calls this form with the page's raw JSON arguments. */
	public boolean execute(String action, String rawArgs, CallbackContext callbackContext)
			throws JSONException {
		return execute(action, new JSONArray(rawArgs), callbackContext);
	}

	/** Returns false: the action is not known. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		return false;
	}
}
