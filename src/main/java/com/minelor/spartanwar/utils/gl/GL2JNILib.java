/*
 * Declares the native entry points for the game's renderer, touch and sensor input, and lifecycle,
 * beside static Java helpers that act on GameActivity. View settings sit in public static fields
 * that setViewSettings overwrites. createView stores a new GL2JNIView in GameActivity.mGLView,
 * which setCurrentContext and GLThreadTask depend on. setupPaths gathers directory paths and
 * passes them to the native setPaths.
 */
package com.minelor.spartanwar.utils.gl;

import android.os.Environment;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GL2JNILib {
	private static final String TAG = "GL2JNILib";

	public GL2JNILib() {
	}

	/**
	 * Defaults of 16-bit color and depth, no stencil, no coverage samples and linear depth stay in
	 * force until setViewSettings runs.
	 */
	public static int mPixelSize = 16;
	public static int mDepthSize = 16;
	public static int mStencilSize = 0;
	public static int mCSAA = 0;
	public static int mDepthNonLinear = 0;

	public static native void init();

	public static native void setPaths(String appPath, String docPath,
			String docPathSub, String obbPath);

	public static native void step();

	public static native void resize(int w, int h);

	public static native void destroy();

	public static native void touchEvent(int action, int id, int x, int y);

	public static native void accelerometerEvent(float x, float y, float z);

	public static native void orientationChanged(int orientation);

	public static native void stateChanged(boolean enabled);

	public native static void initGL();

	public native static void getViewSettings();

	public static void enableAccelerometer(boolean enabled, float updateRate) {
		GameActivity.gameActivity.enableAccelerometer(enabled, updateRate);
	}

	/**
	 * A leading dot is stripped, so "./a.png" becomes "/a.png", which getResourceAsStream resolves
	 * from the classpath root. The array is sized by available() and read in full. Returns null
	 * when the resource is missing or an IOException occurs.
	 */
	public static byte[] getResource(String name) {
		try {
			if (name.startsWith(".")) {
				name = name.substring(1);
			}
			InputStream inputStream = GL2JNILib.class.getResourceAsStream(name);
			if (inputStream != null) {
				DataInputStream dis = new DataInputStream(inputStream);
				System.out.print("getResource " + name + ": "
						+ dis.available() + " bytes");
				byte[] data = new byte[dis.available()];
				dis.readFully(data);
				dis.close();
				return data;
			}
		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
		}
		return null;
	}

	/**
	 * Must run before setCurrentContext or any GL-thread task, because they read mGLView.
	 */
	public static void createView() {
		GameActivity.gameActivity.mGLView = new GL2JNIView(
				GameActivity.gameActivity, false);
		GameActivity.gameActivity.getGameLayout().addView(
				GameActivity.gameActivity.mGLView);
	}

	public static native void setNumExtraContext(int numExtraContext);

	public static native int getNumExtraContext();

	public static boolean setCurrentContext(int nIndex) {
		return GameActivity.gameActivity.mGLView.setCurrentContext(nIndex);
	}

	public static void setViewSettings(int pixelSize, int depthSize,
			int stencilSize, int csaaSamples, int depthNonLinear) {
		mPixelSize = pixelSize;
		mDepthSize = depthSize;
		mStencilSize = stencilSize;
		mCSAA = csaaSamples;
		mDepthNonLinear = depthNonLinear;
	}
	
	/**
	 * Builds the expansion file path, for example main.12.<package>.obb under
	 * Android/obb/<package>/ when the app version is 12. When no file is there, an empty path is
	 * passed on.
	 */
	public static void setupPaths() {
		try {
			// The version number goes into the expansion file name, so a new app version looks for
			// a new file.
			int version = GameActivity.gameActivity.getAppVersionConde();
			String expPkgName = GameActivity.gameActivity.getPackageName();
			String expName = "main." + version + "." + expPkgName + ".obb";
			String packageName = GameActivity.gameActivity.getPackageName();
	
			String path = Environment.getExternalStorageDirectory()
					.getCanonicalPath()
					+ "/Android/obb/"
					+ packageName
					+ "/"
					+ expName;
	
			if (!new File(path).exists()) {
				path = "";
			}
	
			// Any exception in this block is ignored, and in that case setPaths is never called.
			GL2JNILib.setPaths(DeviceInfo.getAppPath(),
					DeviceInfo.getDocPath(),
					"/minelor/galaxylegend_local/Documents", path);
		} catch (Exception e) {
		}
	}
}
