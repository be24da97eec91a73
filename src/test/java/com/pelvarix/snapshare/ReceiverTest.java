/*
 * Checks how Receiver reacts to Wi-Fi, network and screen changes, using Robolectric's shadow
 * services. setUp clears the static WifiManager before Receiver.init so each test starts from the
 * application's own service. tearDown closes and clears the two static socket channels and puts
 * Sender.keepAliveIntv back to 60000, since tests change that shared static state.
 * networkConnecting makes the active network a Wi-Fi one that is still connecting, the state the
 * first two tests start from.
 */
package com.pelvarix.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Receiver's answers to the phone's Wi-Fi, network and screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(Receiver.class, "mWifiManager", null); // Receiver keeps the first one it gets
		Receiver.init(app);
	}

	@After
	public void tearDown() {
		if (Receiver.mSocketDataChannel != null) Receiver.mSocketDataChannel.close();
		if (Receiver.mSocketCtlChannel != null) Receiver.mSocketCtlChannel.close();
		Receiver.mSocketDataChannel = null;
		Receiver.mSocketCtlChannel = null;
		ReflectionHelpers.setStaticField(Receiver.class, "mWifiManager", null);
		// Restores the keep-alive interval that the screen-off test moves to five minutes.
		Sender.keepAliveIntv = 60000;
	}

	/** The Wi-Fi is on and the network still connecting. */
	private void networkConnecting() {
		// newInstance takes detailed state, type, subtype 0, available true and state; CONNECTING
		// in both keeps the network not yet connected.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTING));
	}

	@Test
	public void wifiEnabledWhileTheNetworkConnectsLeavesTheMainThreadFree() {
		networkConnecting();
		// The Wi-Fi state listener is a private static field, reached by reflection so its
		// onReceive can be called directly on the test thread.
		BroadcastReceiver wifiListener = ReflectionHelpers.getStaticField(Receiver.class, "mWifiStateChangedReceiver");
		long start = System.currentTimeMillis();
		wifiListener.onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// The listener must return within five seconds, so a wait for the network must not block
		// the calling thread.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void networkGoneWhileWaitingIsNotConnected() {
		networkConnecting();
		// After one second a background thread removes the active network while the wait below is
		// still checking.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}).start();
		// The wait must end with false once there is no network at all.
		assertFalse(Receiver.waitingForNetworkConnectedWithTimeout());
	}

	@Test
	public void wifiOffWhenSavedStaysOffWhenRestored() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is off when saved, so restoring that state must leave it off.
		wifi.setWifiEnabled(false);
		Receiver.saveWifiConfiguration();
		Receiver.restoreWifiConfiguration();
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void screenOffWithoutControlSocketLeavesTheHeavyModeInFiveMinutes() {
		Receiver.mSocketCtlChannel.close(); // as when it could not be made
		Receiver.mSocketCtlChannel = null;
		Receiver.onScreenOff();
		// Advances the main looper's clock by five minutes, running what onScreenOff scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// 5 * 60 * 1000 ms is five minutes, the keep-alive interval expected after that time.
		assertEquals(5 * 60 * 1000, Sender.keepAliveIntv);
	}
}
