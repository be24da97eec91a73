/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult (a plugin's answer to
 * the page). Only the members this app calls.
 */
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	/** The message as JSON text. */
	private final String message;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, int i) {
		this.status = status;
		this.message = Integer.toString(i);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, JSONArray message) {
		this.status = status;
		this.message = message.toString();
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
