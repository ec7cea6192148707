/*
 * Checks that the common utilities report app, locale, hardware, memory and network facts taken
 * from the device. Locale, time zone and build fields are set before the game starts. The Android
 * ID, Wi-Fi info, memory info and connectivity are set on the running activity's services just
 * before the queries.
 */
package com.minelor.spartanwar.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceFactsTest extends GameTestBase {

	/**
	 * Sets the mobile and Wi-Fi entries of the connectivity shadow to connected or disconnected,
	 * so each test picks which networks are up.
	 */
	private void setNetwork(boolean mobile, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				null, ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		Locale.setDefault(new Locale("de", "AT"));
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ShadowBuild.setModel("Tablet 7");
		ShadowBuild.setVersionRelease("15.1");
		startGame();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Memory is given in bytes and read back in MiB: 3072 × 1024 × 1024 bytes gives 3072, and
		// 1024 MiB available gives 1024.
		memory.totalMem = 3072L * 1024 * 1024;
		memory.availMem = 1024L * 1024 * 1024;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		setNetwork(false, true);

		assertEquals("1.0", CommonUtils.getAppVersion());
		assertEquals(1, CommonUtils.getVersionCode());
		assertEquals("com.minelor.spartanwar", CommonUtils.getBundleIdentifier());
		assertEquals("Game", CommonUtils.getGameName());
		assertEquals("de", CommonUtils.getDeviceLanguage());
		assertEquals("AT", CommonUtils.getDeviceCountry());
		// The country code follows the default locale's country, the same value as the device
		// country.
		assertEquals("AT", CommonUtils.getCountryCode());
		assertEquals("Tablet 7", CommonUtils.getDeviceVersion());
		assertEquals("15.1", CommonUtils.getOSVersion());
		assertEquals("a1b2c3", CommonUtils.getUDID());
		// The MAC address comes back with its colons turned into dashes.
		assertEquals("0a-1b-2c-3d-4e-5f", CommonUtils.getMacAddress());
		assertEquals("Asia/Tokyo", CommonUtils.getTimeZone());
		assertEquals(3072, CommonUtils.getAndroidDeviceMem());
		assertEquals(1024, CommonUtils.getAndroidDeviceAvailMem());
		// Network checks return ints, 1 for reachable and 0 otherwise, not booleans.
		assertEquals(1, CommonUtils.isReachableWifi());
		assertEquals(1, CommonUtils.isNetConnected());
		assertTrue(CommonUtils.getDeviceInfo().contains("Tablet 7"));
	}

	@Test
	public void noNetworkGivesZero() {
		startGame();
		setNetwork(false, false);
		assertEquals(0, CommonUtils.isReachableWifi());
		assertEquals(0, CommonUtils.isNetConnected());
		// With only mobile data connected the device counts as online while Wi-Fi still reads 0.
		setNetwork(true, false);
		assertEquals(0, CommonUtils.isReachableWifi());
		assertEquals(1, CommonUtils.isNetConnected());
	}
}
