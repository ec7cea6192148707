/*
 * Answers questions about the device and the app. Values that need a Context reach it through
 * GameActivity.gameActivity, while locale, time zone, build and CPU values need no activity.
 * Lookups that fail give an empty string or 0 rather than throwing. The three GPU strings hold
 * whatever the setters last stored and start empty.
 */
package com.minelor.spartanwar.utils.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app, read from the running GameActivity when asked. The screen
 * size is kept once read, until reInitScreenInfo replaces it.
 */
public class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	/** The game's design size; the scales turn it into screen pixels. */
	private static final float DESIGN_WIDTH = 1136.0f;
	private static final float DESIGN_HEIGHT = 640.0f;

	/**
	 * Read by getCpuMaxFreq, which reports only the first core's maximum.
	 */
	private static final String CPU_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	/**
	 * Zero means not yet read; initScreenInfo fills these in.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	private static String gpuVendor = "";
	private static String gpuVersion = "";
	private static String gpuRender = "";

	/**
	 * This is null until GameActivity.onCreate has run, so the methods that need a Context fail
	 * before that.
	 */
	private static Context context() {
		return GameActivity.gameActivity;
	}

	private static PackageInfo packageInfo() {
		try {
			return context().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			// An empty PackageInfo gives a null versionName and a versionCode of 0.
			return new PackageInfo();
		}
	}

	public static String getUdid() {
		String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from the settings becomes an empty string.
		return id == null ? "" : id;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getVersionName() {
		return packageInfo().versionName;
	}

	public static int getVersionCode() {
		return packageInfo().versionCode;
	}

	public static String getPackageName() {
		return context().getPackageName();
	}

	public static String getAppName() {
		return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
	}

	public static String getDeviceVersion() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The highest frequency of the first core in kHz, or 0 when the kernel does not tell.
	 */
	public static long getCpuMaxFreq() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(CPU_MAX_FREQ_FILE));
			try {
				// Only the first line is parsed: a file holding 1512000 gives 1512000 kHz, while a
				// missing file, an empty one or non-numeric text gives 0.
				return Long.parseLong(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getMacAddress() {
		WifiManager wifiManager = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		// No Wi-Fi service, no connection info or no address all give an empty string.
		return mac == null ? "" : mac;
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	private static ActivityManager.MemoryInfo memoryInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	/** Total memory in MB. */
	public static long getTotalMem() {
		// Converts bytes to MB, rounding down, so 3,000,000,000 bytes gives 2861.
		return memoryInfo().totalMem / (1024 * 1024);
	}

	/** Available memory in MB. */
	public static long getAvailMem() {
		return memoryInfo().availMem / (1024 * 1024);
	}

	public static ConnectivityManager getConnectManager() {
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static String getGpuVendor() {
		return gpuVendor;
	}

	public static void setGpuVendor(String vendor) {
		gpuVendor = vendor;
	}

	public static String getGpuVersion() {
		return gpuVersion;
	}

	public static void setGpuVersion(String version) {
		gpuVersion = version;
	}

	public static String getGpuRender() {
		return gpuRender;
	}

	public static void setGpuRender(String render) {
		gpuRender = render;
	}

	public static String getDeviceInfo() {
		// Calling this also reads the screen size if it is not yet known; the GPU part stays empty
		// until setGpuRender runs.
		return String.format("%s %s, Android %s, %d x %d, GPU %s", Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE, getScreenWidth(), getScreenHeight(), gpuRender);
	}

	private static void initScreenInfo() {
		// The display is read again while either side is 0, so reInitScreenInfo(0, 0) makes the
		// next getter fetch fresh metrics.
		if (screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			GameActivity.gameActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
	}

	public static int getScreenWidth() {
		initScreenInfo();
		return screenWidth;
	}

	public static int getScreenHeight() {
		initScreenInfo();
		return screenHeight;
	}

	/**
	 * These values win over the display's until either is set to 0; the scales use them.
	 */
	public static void reInitScreenInfo(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/** Screen pixels per game unit across. */
	public static float getWidthScale() {
		// A 1920 x 1080 screen gives 1920 / 1136 ≈ 1.69 here and 1080 / 640 = 1.6875 for the
		// height scale.
		return getScreenWidth() / DESIGN_WIDTH;
	}

	/** Screen pixels per game unit down. */
	public static float getHeightScale() {
		return getScreenHeight() / DESIGN_HEIGHT;
	}

	/** Where the unpacked game data lies. */
	public static String getAppPath() {
		return DataUtils.RESOURCE_ROOT_DIRECTORY;
	}

	/** The storage root; the engine adds its Documents sub path. */
	public static String getDocPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
