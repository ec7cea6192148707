/*
 * Runs as a started service that shows a batch of game notifications at given wall-clock times.
 * onStartCommand takes parallel arrays of texts and epoch-millisecond times from the intent,
 * checks them with canStartNotification, then schedules one TimerTask per entry on a single timer.
 * Each task posts its notification under ID 200 plus its index, and the task whose time reaches
 * the batch's latest time stops the service. onDestroy cancels the timer, so entries not yet shown
 * are dropped.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationService extends Service {
	private static final String TAG = "LocalNotificationService";
	private static final boolean DEBUG = false;

	private Timer notifyTaskTimer;
	private NotificationManager notificationManager;
	private CharSequence notifyTitle;
	/**
	 * Largest fire time in the current batch; reset to zero and rebuilt in onStartCommand as tasks
	 * are scheduled, then read by each task to decide whether it ends the service.
	 */
	private long latestTime = 0L;

	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";

	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";

	/**
	 * Returns false when a redelivered start finds both the BUILD and COMBAT switches off, or when
	 * the intent or either extra array is missing.
	 */
	private boolean canStartNotification(Intent intent, int flags) {
		boolean ret = true;

		// check settings
		if (flags == START_FLAG_REDELIVERY) {
			boolean isLocalPushBuild = false;
			boolean isLocalPushCombat = false;

			SharedPreferences preferences = getSharedPreferences("galaxylegend_config", Context.MODE_PRIVATE);
			isLocalPushBuild = preferences.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false);
			isLocalPushCombat = preferences.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false);
			if (!isLocalPushBuild && !isLocalPushCombat) {
				ret = false;
			}
		}

		// check intent parameters
		if (ret && (intent == null || intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) == null || intent
				.getLongArrayExtra(KEY_NOTIFICATION_TIMES) == null)) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Maps an index in the batch to a notification ID, e.g. position 3 gives 203; because every
	 * batch restarts at 200, its entries replace any shown notification at the same index.
	 */
	private int getId(int position) {
		return 200 + position;
	}

	private Notification getNotification(String content, long notifyTime) {
		return new Notification.Builder(LocalNotificationService.this).setContentTitle(notifyTitle)
				.setContentText(content).setSmallIcon(R.drawable.push_icon)
				.setContentIntent(getPendingIntent()).build();
	}

	/**
	 * Taps open GameActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
	 * stacking a new one, and FLAG_UPDATE_CURRENT refreshes the extras of a matching
	 * PendingIntent.
	 */
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(LocalNotificationService.this, GameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(LocalNotificationService.this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private TimerTask getTimerTask(final int id, final String content, final long notifyTime) {
		return new TimerTask() {
			public void run() {
				notificationManager.notify(id, getNotification(content, notifyTime));
				// the last scheduled notification ends the service
				if (notifyTime >= latestTime) {
					stopSelf();
				}
			}
		};
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent) */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate() */
	@Override
	public void onCreate() {
		// Resolved once per service instance and shared by every timer task.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyTitle = LocalNotificationService.this.getText(R.string.local_notification_title);

		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy() */
	@Override
	public void onDestroy() {
		// Cancelling and purging drops tasks not yet run, so no further notification starts once
		// the service is stopped.
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			notifyTaskTimer = null;
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = flags;
		if (!canStartNotification(intent, flags)) {
			this.stopSelf();
			ret = Service.START_NOT_STICKY;
		} else {
			String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
			long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);

			long notifyTime = 0;

			// A daemon timer, so its thread never keeps the process alive; a new batch replaces
			// the earlier one, whose timer is cancelled.
			if (notifyTaskTimer != null) {
				notifyTaskTimer.cancel();
			}
			latestTime = 0L;
			notifyTaskTimer = new Timer("LocalNotificationService Timer", true);
			// Assumes notificationTimes holds at least as many entries as notificationContents. A
			// time already in the past makes Timer run that task at once. Example: times 1000 and
			// 5000 leave latestTime at 5000, so only the second task calls stopSelf.
			for (int i = 0; i < notificationContents.length; i++) {
				notifyTime = notificationTimes[i];
				if (latestTime < notifyTime) {
					latestTime = notifyTime;
				}
				notifyTaskTimer.schedule(getTimerTask(getId(i), notificationContents[i], notifyTime),
						new Date(notifyTime));
			}

			// Asks the system to redeliver this intent if the process is killed; that redelivered
			// start carries START_FLAG_REDELIVERY, which makes canStartNotification check the
			// BUILD and COMBAT switches.
			ret = Service.START_REDELIVER_INTENT;
		}
		return ret;
	}
}
