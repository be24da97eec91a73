package com.pelvarix.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The Wi-Fi hotspot through the platform's hotspot calls on WifiManager, which the SDK hides:
 * each answers false (or null) where the platform refuses it or lacks it.
 */
public class WifiApManager {
	private static final String TAG = "WifiApManager";

	private final WifiManager mWifiManager;

	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private Object callWifiManager(String name, Class<?>[] types, Object... args) {
		try {
			Method method = mWifiManager.getClass().getMethod(name, types);
			return method.invoke(mWifiManager, args);
		} catch (Exception e) {
			Log.e(TAG, "The platform refuses " + name + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Starts or stops the hotspot. The hotspot takes the Wi-Fi radio, so Wi-Fi is turned off first.
	 */
	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		if (enabled) {
			mWifiManager.setWifiEnabled(false);
		}
		Object result = callWifiManager("setWifiApEnabled",
				new Class<?>[] { WifiConfiguration.class, boolean.class }, wifiConfig, enabled);
		return Boolean.TRUE.equals(result);
	}

	public WifiConfiguration getWifiApConfiguration() {
		return (WifiConfiguration) callWifiManager("getWifiApConfiguration", new Class<?>[0]);
	}

	public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
		Object result = callWifiManager("setWifiApConfiguration",
				new Class<?>[] { WifiConfiguration.class }, wifiConfig);
		return Boolean.TRUE.equals(result);
	}
}
