/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap (the activity that hosts the
 * app's web page and its plugins). Only the members this app calls, and the bridge: the plugins
 * named in res/xml/config.xml are made in onCreate, and the page's exec reaches exec() below.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DroidGap extends Activity implements CordovaInterface {

	private static final String TAG = "DroidGap";

	protected int splashscreen = 0;
	protected Dialog splashDialog;
	public WebView appView;

	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.addJavascriptInterface(this, "_cordovaNative");
		setContentView(appView);
		loadPlugins();
	}

	/** Makes one instance of each plugin of res/xml/config.xml, under its service name. */
	private void loadPlugins() {
		int id = getResources().getIdentifier("config", "xml", getPackageName());
		XmlResourceParser xml = getResources().getXml(id);
		try {
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					String name = xml.getAttributeValue(null, "name");
					String className = xml.getAttributeValue(null, "value");
					try {
						CordovaPlugin plugin = (CordovaPlugin) Class.forName(className)
								.getDeclaredConstructor().newInstance();
						plugin.cordova = this;
						plugin.webView = appView;
						plugins.put(name, plugin);
					} catch (ReflectiveOperationException ex) {
						Log.e(TAG, "plugin " + name + " not made: " + ex);
					}
				}
			}
		} catch (XmlPullParserException | IOException ex) {
			Log.e(TAG, "config.xml not read: " + ex);
		} finally {
			xml.close();
		}
	}

	/**
	 * The bridge entry the page's exec reaches: runs the service's action with the page's raw JSON
	 * arguments; the plugin answers through the callback context.
	 */
	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String rawArgs) {
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			return;
		}
		try {
			if (!plugin.execute(action, rawArgs, callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
		}
	}

	public void loadUrl(final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl(url);
			}
		});
	}

	/** Shows the splash for time ms when there is one, then loads the page. */
	public void loadUrl(String url, int time) {
		if (splashscreen != 0) {
			showSplashScreen(time);
		}
		loadUrl(url);
	}

	/** Every script sent to the page: logged, then run in the page. */
	public void sendJavascript(final String statement) {
		Log.i(TAG, statement);
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl("javascript:" + statement);
			}
		});
	}

	protected void showSplashScreen(final int time) {
		runOnUiThread(new Runnable() {
			public void run() {
				ImageView image = new ImageView(DroidGap.this);
				image.setImageResource(splashscreen);
				splashDialog = new Dialog(DroidGap.this, android.R.style.Theme_Translucent_NoTitleBar);
				splashDialog.setContentView(image);
				splashDialog.setCancelable(false);
				splashDialog.show();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						removeSplashScreen();
					}
				}, time);
			}
		});
	}

	public void removeSplashScreen() {
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
			splashDialog = null;
		}
	}

	public int getIntegerProperty(String name, int defaultValue) {
		Bundle extras = getIntent().getExtras();
		return extras == null ? defaultValue : extras.getInt(name, defaultValue);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}
}
