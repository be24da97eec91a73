/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface (the host a plugin
 * runs in). Only the members this app calls.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {

	Activity getActivity();
}
