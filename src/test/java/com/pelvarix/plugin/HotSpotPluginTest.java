/*
 * Drives HotSpotPlugin's OpenAP and CloseAP actions under Robolectric and checks the answers they
 * send back through a CallbackContext. giveHotspot swaps the application's Wi-Fi service for a
 * WifiManager subclass whose setWifiApEnabled returns true, so a test that calls it sees a phone
 * able to host a hotspot; the refusal test leaves the default service in place. answerTo turns
 * each success or error into a string on a blocking queue, and the tests poll that queue with a
 * timeout because the answer can arrive on another thread. Receiver.init runs before the plugin,
 * and tearDown clears Receiver's static WifiManager so the next test's service is picked up.
 */
package com.pelvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyActivityStarter;
import com.pelvarix.snapshare.Receiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.CallbackContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotSpotPluginTest {

	@After
	public void tearDown() {
		// Clearing it after each test lets the next Receiver.init take that test's manager,
		// including the subclass from giveHotspot.
		ReflectionHelpers.setStaticField(Receiver.class, "mWifiManager", null); // Receiver keeps the first one it gets
	}

	/** The hotspot call of a phone that has one (the host's WifiManager lacks it, so the host refuses). */
	public static class HotspotWifiManager extends WifiManager {
		/**
		 * Borrows the host manager's mService so that the other calls behave as the default
		 * service does; setWifiApEnabled is the only method overridden.
		 */
		HotspotWifiManager(Context context, WifiManager host) {
			super(context, ReflectionHelpers.getField(host, "mService"), null);
		}

		/**
		 * Returns true whatever the request, so each hotspot switch appears to succeed.
		 */
		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			return true;
		}
	}

	/**
	 * Must run before the activity is built and Receiver.init is called, so that both get this
	 * manager from the base context.
	 */
	private static void giveHotspot() {
		Application app = RuntimeEnvironment.getApplication();
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_SERVICE,
				new HotspotWifiManager(app, (WifiManager) app.getSystemService(Context.WIFI_SERVICE)));
	}

	/**
	 * Each success message goes onto the queue as it is, and each error gets an "error " prefix,
	 * so one string comparison tells them apart; e.g. an error "failed" arrives as "error failed".
	 */
	private static CallbackContext answerTo(BlockingQueue<String> answers) {
		return new CallbackContext("HotSpotPlugin1", null) {
			@Override
			public void success(String message) {
				answers.add(message);
			}

			@Override
			public void error(String message) {
				answers.add("error " + message);
			}
		};
	}

	@Test
	public void openApAndCloseApAnswerSuccessAndPutWifiBack() throws Exception {
		giveHotspot();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on so the test can see OpenAP turn it off and CloseAP turn it back on.
		wifi.setWifiEnabled(true);
		Receiver.init(activity.getApplicationContext()); // as FamilyActivity does
		HotSpotPlugin plugin = new HotSpotPlugin();
		// The lambda hands the plugin this activity whenever it asks the Cordova interface for
		// one.
		plugin.cordova = () -> activity;
		BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		CallbackContext callback = answerTo(answers);
		// Both actions get the same arguments: an empty filepath and a user name.
		String args = "{\"filepath\":\"\",\"user\":\"mom\"}";

		plugin.execute("OpenAP", args, callback);
		// poll waits up to ten seconds and returns null on timeout, so a missing answer fails as a
		// mismatch against "success" instead of hanging.
		assertEquals("success", answers.poll(10, TimeUnit.SECONDS));
		assertFalse("the hotspot takes the Wi-Fi radio", wifi.isWifiEnabled());

		plugin.execute("CloseAP", args, callback);
		assertEquals("success", answers.poll(10, TimeUnit.SECONDS));
		// Up to 50 checks 100 ms apart, about five seconds, before the assertion below.
		for (int i = 0; i < 50 && !wifi.isWifiEnabled(); i++) Thread.sleep(100); // restored after the answer
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void openApAnswersErrorWhenThePhoneRefusesTheHotspot() throws Exception {
		// Without giveHotspot the default Wi-Fi service stays, and OpenAP must answer through
		// error with the message "failed".
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Receiver.init(activity.getApplicationContext());
		HotSpotPlugin plugin = new HotSpotPlugin();
		plugin.cordova = () -> activity;
		BlockingQueue<String> answers = new LinkedBlockingQueue<>();

		plugin.execute("OpenAP", "{\"filepath\":\"\",\"user\":\"mom\"}", answerTo(answers));
		assertEquals("error failed", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void openApMakesASavedWpa2HotspotOpen() throws Exception {
		giveHotspot();
		// Goes through FamilyActivity and its exec bridge instead of calling the plugin directly,
		// so the answer is read from the web view's last loaded URL.
		FamilyActivity activity = FamilyActivityStarter.start().get();
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A saved WPA2 configuration with a pre-shared key is stored first, so the assertion below
		// shows OpenAP replaced it with an open one (KeyMgmt.NONE).
		WifiConfiguration saved = new WifiConfiguration();
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
		saved.preSharedKey = "\"family-key\"";
		wifi.setWifiApConfiguration(saved);

		activity.exec("HotSpotPlugin", "OpenAP", "cb", "{\"filepath\":\"\",\"user\":\"mom\"}");
		// Waits until the bridge has loaded the callbackSuccess script for callback id cb.
		FamilyActivityStarter.await(() -> shadowOf(activity.appView).getLastLoadedUrl().contains("callbackSuccess(\"cb\""));
		assertEquals(WifiConfiguration.KeyMgmt.NONE, wifi.getWifiApConfiguration().getAuthType());
		activity.completeQuit();
	}
}
