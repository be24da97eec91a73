/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CallbackContext (answers one exec call
 * of the page). Only the members this app calls.
 */
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

	private final String callbackId;
	private final DroidGap gap;

	public CallbackContext(String callbackId, DroidGap gap) {
		this.callbackId = callbackId;
		this.gap = gap;
	}

	/** Sends the result to the page's callback as a script: callbackSuccess for OK, else callbackError. */
	public void sendPluginResult(PluginResult result) {
		String call = result.getStatus() == PluginResult.Status.OK ? "callbackSuccess" : "callbackError";
		gap.sendJavascript("cordova." + call + "(" + JSONObject.quote(callbackId) + ",{\"status\":"
				+ result.getStatus().ordinal() + ",\"message\":" + result.getMessage() + "});");
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONArray message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
