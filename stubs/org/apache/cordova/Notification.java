/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.Notification plugin (the page's native
 * dialogs). A plain parent here: it knows no action.
 */
package org.apache.cordova;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Notification extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		return false;
	}
}
