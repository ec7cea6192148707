/*
 * Starts and runs the game's Android side. onCreate sets the static gameActivity and gameHandler,
 * then either starts the game at once or calls DataUtils.unzipGameData and waits. While it waits,
 * MSG_UNZIP_* messages on gameHandler drive a status text, and MSG_UNZIP_DONE calls startGame.
 * startGame sets up the native view and paths, runs the modules' init calls, and only then sets
 * isGameStarted. The back key, pause, resume and destroy reach the modules only while that flag is
 * set, so during the unpack none of them touches a module.
 */
package com.minelor.spartanwar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.R;
import com.minelor.spartanwar.bugly.BuglyInterface;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.audio.AudioEngine;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GL2JNIView;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.socail.SoCailUtils;
import com.minelor.spartanwar.utils.store.PollingUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;
import com.minelor.spartanwar.utils.view.ViewSizeObserver;
import com.mobileapptracker.MobileAppTracker;

/**
 * Starts the game: unpacks the bundled data on a first run or after an update, then creates the
 * GL view and starts every module. Pause, resume, the back key and destroy are handed on to them.
 */
public class GameActivity extends Activity implements SensorEventListener {
	private static final String TAG = "GameActivity";

	/**
	 * These are the Message.what values onGameMessage acts on; it ignores any other value.
	 */
	public static final int MSG_UNZIP_START = 1000;
	public static final int MSG_UNZIP_FAILED = 1001;
	public static final int MSG_UNZIP_PROGRESS = 1002;
	public static final int MSG_UNZIP_DONE = 1003;
	/**
	 * These two add or clear FLAG_KEEP_SCREEN_ON; they go through gameHandler, so the window is
	 * changed on the main thread whoever sends them.
	 */
	public static final int MSG_KEEP_SCREEN_ON = 1004;
	public static final int MSG_LET_SCREEN_SLEEP = 1005;

	/**
	 * In milliseconds, as postDelayed takes it, so the logo stays two seconds.
	 */
	private static final long LOGO_DISPLAY_TIME = 2000L;

	/**
	 * Set in onCreate to the latest instance; GameHandler drops messages while it is still null,
	 * and DeviceInfo reaches the activity through it.
	 */
	public static GameActivity gameActivity = null;
	/**
	 * Created in onCreate; any thread may post to it, and the work runs on the main thread.
	 */
	public static Handler gameHandler = null;
	public static Boolean sTextInputInited = false;
	public static Boolean sGameRestart = false;

	static {
		// Loaded when the class is first initialized, before onCreate can call the native
		// GL2JNILib methods.
		System.loadLibrary("gl2jni");
	}

	public GL2JNIView mGLView = null;
	public boolean isEnterBackground = false;
	public MobileAppTracker mobileAppTracker = null;

	private MyRelativeLayout mGameLayout = null;
	private TextView mUnzipText = null;
	/**
	 * Set only at the end of startGame and cleared in onDestroy; until it is set, the back key
	 * takes the default path and pause, resume and destroy skip the modules.
	 */
	private boolean isGameStarted = false;

	private static class GameHandler extends Handler {
		GameHandler() {
			// Bound to the main looper rather than the creating thread's, so handleMessage always
			// runs on the UI thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (gameActivity != null) {
				gameActivity.onGameMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, since gameHandler's messages and DeviceInfo reach the activity
		// through this field.
		gameActivity = this;
		gameHandler = new GameHandler();
		mobileAppTracker = new MobileAppTracker();

		mGameLayout = new MyRelativeLayout(this);
		setContentView(mGameLayout);
		// the game layout keeps the screen height while a text box shows; the window's frame does not
		new ViewSizeObserver(findViewById(android.R.id.content), mGameLayout);

		DataUtils.initGameSettings();
		// isAppVersionExpired also reads the app version that the unpack saves, so it runs first.
		boolean expired = DataUtils.isAppVersionExpired();
		// A missing flag reads as false, so a first install unpacks; an expired version unpacks
		// again even when the flag is set.
		if (expired || !DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false)) {
			DataUtils.unzipGameData();
		} else {
			startGame();
		}
	}

	private void onGameMessage(Message msg) {
		switch (msg.what) {
		case MSG_UNZIP_START:
			// The text starts at 0; a progress message carries its number in arg1, so an arg1 of
			// 40 formats unzip_progress with 40.
			showUnzipText(getString(R.string.unzip_progress, 0));
			break;
		case MSG_UNZIP_PROGRESS:
			showUnzipText(getString(R.string.unzip_progress, msg.arg1));
			break;
		case MSG_UNZIP_FAILED:
			showUnzipText(getString(R.string.unzip_failed));
			break;
		case MSG_UNZIP_DONE:
			// The status text is removed and forgotten before the game starts, so a later unpack
			// message would build a new one.
			mGameLayout.removeView(mUnzipText);
			mUnzipText = null;
			startGame();
			break;
		case MSG_KEEP_SCREEN_ON:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case MSG_LET_SCREEN_SLEEP:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			break;
		}
	}

	private void showUnzipText(String text) {
		// Built once, on the first message, centred in the layout; later messages only change its
		// text.
		if (mUnzipText == null) {
			mUnzipText = new TextView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mGameLayout.addView(mUnzipText, lp);
		}
		mUnzipText.setText(text);
	}

	private void startGame() {
		// Runs once per activity on the main thread, either straight from onCreate or from
		// MSG_UNZIP_DONE.
		GL2JNILib.createView();
		GL2JNILib.setupPaths();

		CommonUtils.init();
		AudioEngine.init();
		NetUtils.init();
		ExtHttpConnection.init();
		TextInput.init();
		VideoEngine.init();
		NotificationUtils.init();
		StoreUtils.init();
		SoCailUtils.init();
		DBUtils.init();

		BuglyInterface.start(this);
		GCMUtils.registerGCMService(this);
		PollingUtils.startPollingResultForUnclosedOrder();
		isGameStarted = true;
	}

	public MyRelativeLayout getGameLayout() {
		return mGameLayout;
	}

	/**
	 * Each call reads the code afresh from the package manager through DeviceInfo.
	 */
	public int getAppVersionConde() {
		return DeviceInfo.getVersionCode();
	}

	public void showExitDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.exit_game_tip)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishing leads to onDestroy, which purges the modules.
						finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Shows the image over the whole game for a moment.
	 */
	public void startDisplayLogo(int drawable) {
		final ImageView logo = new ImageView(this);
		logo.setImageResource(drawable);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		// Added last, so it is drawn over the GL view and every earlier child; FIT_XY stretches
		// the image to the layout's size.
		mGameLayout.addView(logo, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// The removal runs on the main looper after LOGO_DISPLAY_TIME, and the runnable holds the
		// view until then.
		gameHandler.postDelayed(new Runnable() {
			public void run() {
				mGameLayout.removeView(logo);
			}
		}, LOGO_DISPLAY_TIME);
	}

	/**
	 * updateRate is the time between readings in seconds.
	 */
	public void enableAccelerometer(boolean enabled, float updateRate) {
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Any earlier registration is dropped first, so a second call only changes the rate, and
		// enabled=false just unregisters.
		sensorManager.unregisterListener(this);
		if (enabled) {
			// On a device without an accelerometer nothing is registered, and no error is raised.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				// The rate goes in as microseconds: an updateRate of 0.02 s becomes 20000.
				sensorManager.registerListener(this, sensor, (int) (updateRate * 1000000));
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are copied out now because the runnable runs later and the event object may
		// be reused.
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		CommonUtils.runOnGLThread(new Runnable() {
			public void run() {
				GL2JNILib.accelerometerEvent(x, y, z);
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once the game has started, the back key goes to CommonUtils and is consumed; during the
		// unpack, Activity's default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && isGameStarted) {
			CommonUtils.onBackKeyPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set even before the game has started.
		isEnterBackground = true;
		if (isGameStarted) {
			// onResume undoes these steps in the reverse order.
			AudioEngine.pause();
			CommonUtils.onLuaPause();
			mGLView.onPause();
			NotificationUtils.startLocalPushService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isEnterBackground = false;
		if (isGameStarted) {
			NotificationUtils.stopLocalPushService();
			mGLView.onResume();
			CommonUtils.onLuaResume();
			AudioEngine.resume();
		}
	}

	@Override
	protected void onDestroy() {
		if (isGameStarted) {
			// The sensor is unregistered first, so no further reading reaches the engine once the
			// modules are purged.
			enableAccelerometer(false, 0);
			CommonUtils.purge();
			AudioEngine.purge();
			NetUtils.purge();
			ExtHttpConnection.purge();
			TextInput.purge();
			VideoEngine.purge();
			NotificationUtils.purge();
			DBUtils.purge();
			PollingUtils.clearUnfinishedOrders();
			// Cleared so a second destroy skips the purge.
			isGameStarted = false;
		}
		DebugUtil.LogInfo(TAG, "onDestroy");
		super.onDestroy();
	}
}
