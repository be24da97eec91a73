/*
 * Shows or hides the soft keyboard for the plugin's web view. execute stores the application
 * context and the callback on every call, and showKeyBoard and hideKeyBoard need that context.
 * "show" and "hide" report "done" through success. Any other action returns false, so Cordova
 * treats it as unsupported.
 */
package com.pelvarix.plugin;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SoftKeyBoard extends CordovaPlugin {

	/**
	 * Set only in execute, so calling showKeyBoard or hideKeyBoard before any execute finds it
	 * null.
	 */
	private Context context = null;
	private CallbackContext callbackContext = null;

    public void showKeyBoard() {
        InputMethodManager mgr = (InputMethodManager) context
            .getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT asks for the keyboard without marking the request as an explicit user
        // action.
        mgr.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyBoard() {
	    InputMethodManager mgr = (InputMethodManager) context
	        .getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The web view's window token selects which window's keyboard is closed.
	        mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }
    
    @Override
    public boolean execute(String action, JSONArray data,
    					   CallbackContext callbackContext) throws JSONException {
	    boolean bRet = true;
	    context = this.cordova.getActivity().getApplicationContext();
	    this.callbackContext = callbackContext;

	    if ("show".equals(action)) {
	    	this.showKeyBoard();
	    	this.callbackContext.success("done");
	    }
	    else if ("hide".equals(action)) {
	    	this.hideKeyBoard();
	    	this.callbackContext.success("done");
	    }
	    else {
	    	bRet = false;
	    }
	    
	    return bRet;
    }
}
