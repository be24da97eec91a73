/*
 * Lets native code call named functions in the Cordova web page. The page registers callback
 * function names through execute, which stores them in static fields. Static and instance senders
 * then build a call and hand it to the FamilyActivity, which is looked up on the first execute and
 * kept in a static field. Until that first execute, the static senders that check for it do
 * nothing. Registering the photo callback also starts a thread that pushes any pending new-photo
 * or unshared notifications.
 */
package com.pelvarix.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActNativeCallJSService extends CordovaPlugin {
	
	private static final String REGNOTICALLBACK = "regNotiCallBack";
	private static final String REGPHOTOSCALLBACK = "regPhotosCallBack";
	private static final String TAG = "kyu debug ActNativeCallJS:";
	
	private Context context;

	/**
	 * Name of the page function that sendNotiToJS calls; it is set by the regNotiCallBack action
	 * and stays empty until then.
	 */
	public static String NOTICALLBACK = "";
	public static String LOCALPHOTOSCALLBACK = "";
	public static String NEEDDECODEPASSWDCALLBACK = "g_SettingsPassword.display";
	
	private CallbackContext cbContext;
	
	 private static ActNativeCallJSService instance = null;

	
	   static FamilyActivity mainActivity = null;
	    
	    
	public ActNativeCallJSService() {
	}    

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Keeps the latest call's context for the register methods, which answer it at once.
		cbContext = callbackContext;
		boolean returnresult = false;
		
		// Must run first: the senders and checkNSArray use mainActivity, which this sets.
		initWebService();
		
		if (REGNOTICALLBACK.equals(action)) {
			regNotiCallBack(args);
			returnresult = true;
		}  else if (REGPHOTOSCALLBACK.equals(action)) {
			regPhotosCallBack(args);
			returnresult = true;
		}

		// Unknown actions return false, which Cordova reports to the page as an invalid action.
		return returnresult;
	}

	private void regNotiCallBack(JSONArray args) throws JSONException  {
		JSONObject obj = args.getJSONObject(0);
		String function = obj.getString("functionname");
		NOTICALLBACK = function;

		cbContext.success("success");	
	}

	// send present photos to js
	private void regPhotosCallBack(JSONArray args) throws JSONException  {
		JSONObject obj = args.getJSONObject(0);
		String function = obj.getString("functionname");
		LOCALPHOTOSCALLBACK = function;

		// The checks run off the caller's thread because they sleep.
		new Thread() {
			@Override
			public void run() {
				Log.v("CPU Power", "DebugPower: checkNSArray thread in ActNativeCallJSService.java");
				checkNSArray();
			}
		}.start();
		
		cbContext.success("success");	
	}
	
	/**
	 * For each pending kind, first new photos and then unshared items: tells the page, waits
	 * StatusManager.speedVSpower ms, then, if the item is still pending, passes it to
	 * butlerMonitor.sendNotification and clears it. Nothing happens while no photo callback is
	 * registered.
	 */
	private void checkNSArray(){
		if(StringUtils.isNotEmpty(LOCALPHOTOSCALLBACK)){
			Log.v(TAG,"checkNSArray");
			
			LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
			
			if(butlerMonitor.getNewPhotoNS()!=null){
				Log.v(TAG,"getNewPhotoNS");
				mainActivity.sendLocalNewToJS();
				
				try {
					Thread.sleep(StatusManager.speedVSpower);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Checked again after the wait; if it was cleared in the meantime, nothing more is
				// sent.
				if(butlerMonitor.getNewPhotoNS()!=null){
					butlerMonitor.sendNotification(mainActivity.getApplicationContext(), mainActivity, butlerMonitor.getNewPhotoNS());
					butlerMonitor.setNewPhotoNS(null);
				}
			}
			
			if(butlerMonitor.getUnsharedNS()!=null){
				Log.v(TAG,"getUnsharedNS");
				mainActivity.sendLocalNewToJS();
				
				try {
					Thread.sleep(StatusManager.speedVSpower);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(butlerMonitor.getUnsharedNS()!=null){
					butlerMonitor.sendNotification(mainActivity.getApplicationContext(), mainActivity, butlerMonitor.getUnsharedNS());
					butlerMonitor.setUnsharedNS(null);
				}
			}
		}
	}
	
	/**
	 * Java->JS method
	 * send notification to Js
	 */
	public void sendNotiToJS(String value1, String value2) {
		try {
			JSONObject data = new JSONObject();

			try {
				data.put("value1", value1);
				data.put("value2", value2);

			} catch (JSONException ex) {
				Log.e("CommTest", ex.getMessage());
			}

			// The data goes as one quoted JSON string, so the page function receives text it must
			// parse, e.g. cb("{\"value1\":\"a\",\"value2\":\"b\"}");.
			String js = NOTICALLBACK + "(" + JSONObject.quote(data.toString()) + ");";
			mainActivity.sendJavascript(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Java->JS method
	 * send local info to Js
	 */
	public void sendLocalInfoToJS(String value1, String value2) {
		try {
			JSONObject data = new JSONObject();

			try {
				data.put("value1", value1);
				data.put("value2", value2);

			} catch (JSONException ex) {
				Log.e("CommTest", ex.getMessage());
			}

			String js = LOCALPHOTOSCALLBACK + "(" + JSONObject.quote(data.toString()) + ");";
			mainActivity.sendJavascript(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Java->JS method
	 * send values to updateValues() in Js
	 */
	public void sendValue(String value1, String value2) {
		try {
			JSONObject data = new JSONObject();

			try {
				data.put("value1", value1);
				data.put("value2", value2);

			} catch (JSONException ex) {
				Log.e("CommTest", ex.getMessage());
			}

			String js = "updateValues(" + JSONObject.quote(data.toString()) + ");";
			mainActivity.sendJavascript(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendGCMjavascript(String jsFunctionName, JSONObject json)
	{
		// Unlike the instance senders, these add the javascript: prefix and leave out the trailing
		// semicolon.
		String script = "javascript:" + jsFunctionName + "(" + JSONObject.quote(json.toString()) + ")";
		
		Log.v(TAG +":sendGCMjavascript",script);
		
		if(mainActivity != null)
			mainActivity.sendJavascript(script);
	}
	
	public static void sendJavascript(String jsFunctionName, JSONObject json)
	{
		String script = "javascript:" + jsFunctionName + "(" + JSONObject.quote(json.toString()) + ")";
		
		Log.v(TAG +":sendJavascript",script);
		
		if(mainActivity != null)
			mainActivity.sendJavascript(script);
	}
	
	public static void sendJarryJavascript(String jsFunctionName, JSONArray jArray)
	{
		// The array goes as quoted JSON text, as in sendJavascript; without one the page function gets no argument.
		String script = "javascript:" + jsFunctionName + "(" + (jArray == null ? "" : JSONObject.quote(jArray.toString())) + ")";
		
		Log.v(TAG +":sendJarryJavascript",script);
		
		if(mainActivity != null)
			mainActivity.sendJavascript(script);
	}

    /**
     * Only the first call stores the activity and context; later calls leave them unchanged.
     */
    private void initWebService(){
    	
    	if(mainActivity == null){
    		mainActivity = (FamilyActivity) cordova.getActivity();
    		context = cordova.getActivity().getApplicationContext();	
    	}
  	
    }
    
    /**
     * Removes every entry in the stored myVideo list whose video field equals path, so duplicates
     * all go. It then stores the list back, replaces SharedPreferencesPlugin's cached copy and
     * asks the page to refresh. An entry without a video field makes getString throw JSONException
     * before anything is written.
     */
    public static void sendDelVideoJavascript(String path) throws JSONException {

    	if(mainActivity != null){
    	
    	      Context ctx = mainActivity.getApplicationContext();

        	  SharedPreferences sharedPreferences = ctx.getSharedPreferences("myVideo", ctx.MODE_PRIVATE);		

    		String myVideoJson = sharedPreferences.getString("myVideo", "[]");
    		JSONArray jsonArray = new JSONArray(myVideoJson);
    		
    		JSONArray newjsonArray	= new JSONArray();
    		
    		for(int i=0; i<jsonArray.length(); i++) {
    			JSONObject obj = jsonArray.getJSONObject(i);
    			String chkpath = obj.getString("video");
    			if(! chkpath.equals(path))
    				newjsonArray.put(obj);
    		}
    		
    		// The cache is replaced rather than cleared, so the myVideo action returns the new
    		// list without reading preferences again.
    		SharedPreferencesPlugin.myVideojson = newjsonArray;
   
 			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("myVideo", newjsonArray.toString());
			editor.commit();    		
           
            String script = String.format("javascript:refreshMyVideo()");

            mainActivity.sendJavascript(script);    	
    	
    	}
    }



	/**
	 * func is appended as given, so it must be a complete call such as "refreshMyVideo()".
	 */
	public static void sendGeneralJavascript(String func) {

    	if(mainActivity != null){
    		
              String script = "javascript:" + func;

              mainActivity.sendJavascript(script);    	
    	
    	}		
	}	

}
