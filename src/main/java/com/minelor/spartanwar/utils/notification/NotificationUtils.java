/*
 * Keeps a static table of pending local pushes, keyed by fire time, and turns it into a start
 * intent for LocalNotificationService. Callers add or cancel entries while the game runs;
 * startLocalPushService packs the table into parallel content and time arrays and starts the
 * service only when at least one entry exists and the BUILD or COMBAT switch is on. init creates
 * the table and native binding and purge releases both, so the table methods need init to have run
 * and purge not since. It also builds immediate notifications and alert dialogs from HTML text
 * with an optional link.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";
	private static final boolean DEBUG = true;

	/**
	 * Keyed by fire time in epoch milliseconds, so two pushes with the same time keep only the one
	 * added last.
	 */
	private static HashMap<Long, LocalPushInfo> localPushInfoMap;

	public static void addLocalPush(String content, long fireTime, long ntfID) {
		if (DEBUG) {
			DebugUtil.LogInfo(TAG, String.format(
					"addLocalPush, content: %s, currentTiem: %s, fireTime: %s, ntfID: %d", content, new Date(
							System.currentTimeMillis()).toLocaleString(), new Date(fireTime).toLocaleString(), ntfID));
		}
		LocalPushInfo localPushInfo = new LocalPushInfo();
		localPushInfo.ntfID = Long.valueOf(ntfID);
		localPushInfo.alertBody = content;
		localPushInfoMap.put(Long.valueOf(fireTime), localPushInfo);
	}

	public static void cancelAllLocalPush() {
		if (DEBUG) {
			DebugUtil.LogInfo(TAG, "cancelAllLocalPush");
		}
		localPushInfoMap.clear();
	}

	/**
	 * Removes every entry whose ID matches, which may be several; removal goes through the
	 * iterator so the key set can shrink during the loop without a
	 * ConcurrentModificationException.
	 */
	public static void cancelNotification(long ntfID) {
		Iterator<Long> iter = localPushInfoMap.keySet().iterator();
		while (iter.hasNext()) {
			Long fireTime = iter.next();
			if (localPushInfoMap.get(fireTime).ntfID.longValue() == ntfID) {
				if (DEBUG) {
					DebugUtil.LogInfo(TAG, String.format(
							"cancelNotification, content: %s, fireTime: %s, ntfID: %d", localPushInfoMap.get(fireTime).alertBody, new Date(fireTime.longValue()).toLocaleString(), localPushInfoMap.get(fireTime).ntfID));
				}
				iter.remove();
			}
		}
	}

	/**
	 * Shows the HTML content as a non-cancelable dialog; with a non-blank url, OK opens it in an
	 * ACTION_VIEW activity and No just dismisses, otherwise only OK is offered. A failure to start
	 * the viewer is logged instead of thrown.
	 */
	public static AlertDialog createAlertDialog(final Context context, String content, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(Html.fromHtml(content)).setCancelable(false);

		if (url != null && url.trim().length() != 0) {
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						DebugUtil.LogException(TAG, e);
					}
				}
			}).setNegativeButton(R.string.no, null);
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}
		return builder.create();
	}

	public static void generateNotification(Context context, String content, String url) {
		long currentTime = System.currentTimeMillis();
		Spanned spanned = Html.fromHtml(content);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);
		Intent intent = new Intent();
		if (url != null && url.trim().length() != 0) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notification = new Notification.Builder(context).setContentTitle(title).setContentText(spanned)
				.setSmallIcon(R.drawable.push_icon).setContentIntent(pendingIntent).build();
		// Uses the elapsed-realtime clock, truncated to int, as the ID so successive calls
		// normally post separate notifications instead of replacing one.
		notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
	}

	public static Intent getStartLocalPushIntent() {
		Intent ret = null;

		// Returns null when the table is missing or empty, or when both switches are off.
		if (localPushInfoMap != null && !localPushInfoMap.isEmpty() && (DataUtils.getSharedPreferences().getBoolean("BUILD", false) || DataUtils.getSharedPreferences().getBoolean("COMBAT", false))) {

			int nums = localPushInfoMap.keySet().size();
			String[] contents = new String[nums];
			long[] fireTimes = new long[nums];

			int index = 0;
			// Fills both arrays at the same index, so contents[i] belongs to fireTimes[i]; the
			// order follows HashMap iteration, not time, and the service derives its notification
			// IDs from these indices.
			for (long fireTime : localPushInfoMap.keySet()) {
				fireTimes[index] = fireTime;
				contents[index++] = localPushInfoMap.get(fireTime).alertBody;

				if (DEBUG) {
					DebugUtil.LogInfo(TAG, String.format(
							"getStartLocalPushIntent, content: %s, fireTime: %s", contents[index - 1], new Date(fireTimes[index - 1]).toLocaleString()));
				}
			}

			ret = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			ret.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, contents);
			ret.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, fireTimes);
		}
		return ret;
	}

	public static void init() {
		localPushInfoMap = new HashMap<Long, LocalPushInfo>();

		initJNI();
	}

	private static native void initJNI();

	public static void purge() {
		// Native release is queued onto the GL view's thread rather than run here; the table is
		// dropped right away, while that release may still be pending.
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			public void run() {
				releaseJNI();
			}
		});

		if (localPushInfoMap.size() > 0) {
			localPushInfoMap.clear();
		}
		localPushInfoMap = null;
	}

	private static native void releaseJNI();

	/**
	 * Only the BUILD and COMBAT types are stored; any other type is ignored.
	 */
	public static void setLocalPushSwitch(String pushType, boolean enable) {
		if (DEBUG) {
			DebugUtil.LogInfo(TAG, String.format("setLocalPushSwitch, type: %s, enabled: %s", pushType, enable));
		}
		if (pushType.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, enable);
		} else if (pushType.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, enable);
		}
	}

	public static void startLocalPushService() {
		Intent intent = getStartLocalPushIntent();
		if (intent != null) {
			GameActivity.gameActivity.startService(intent);
		}
	}

	/**
	 * Cancels every notification this app has posted, shown ones included, then stops the service,
	 * whose onDestroy cancels tasks not yet run.
	 */
	public static void stopLocalPushService() {
		NotificationManager notificationManager = (NotificationManager) GameActivity.gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
		GameActivity.gameActivity.stopService(intent);
	}

}
