/*
 * Tests local pushes. NotificationUtils keeps the pending pushes; pausing the game starts
 * LocalNotificationService with parallel arrays of times and texts, and resuming stops it. The
 * service posts each notification when its time comes, stops itself after the last one, and a new
 * start replaces a batch still waiting. The last test fixes the target SDK that this flow depends
 * on.
 */
package com.minelor.spartanwar.utils.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class LocalPushTest extends GameTestBase {

	private ShadowApplication application() {
		// The application shadow records started and stopped services, which is how scheduling is
		// observed.
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pausingTheGameSchedulesThePendingPushesAndResumingCancelsThem() {
		startGame();
		NotificationUtils.addLocalPush("Build done", 1000L, 1);
		NotificationUtils.addLocalPush("Fleet back", 2000L, 2);
		// The push with id 3 is cancelled, so only two should reach the service.
		NotificationUtils.addLocalPush("Cancelled", 3000L, 3);
		NotificationUtils.cancelNotification(3);
		controller.pause();
		Intent started = application().getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		long[] times = started.getLongArrayExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES);
		String[] contents = started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS);
		assertEquals(2, times.length);
		// The order of the entries is not fixed, so the first text is checked against whichever
		// time comes first.
		assertEquals(times[0] == 1000L ? "Build done" : "Fleet back", contents[0]);

		controller.resume();
		assertEquals(LocalNotificationService.class.getName(),
				application().getNextStoppedService().getComponent().getClassName());

		// After cancelAll there is nothing to schedule, so pausing starts no service.
		NotificationUtils.cancelAllLocalPush();
		controller.pause();
		assertNull(application().getNextStartedService());
	}

	@Test
	public void withBothSwitchesOffNothingIsScheduled() {
		startGame();
		NotificationUtils.addLocalPush("Build done", 1000L, 1);
		// With BUILD and COMBAT off nothing is scheduled, even with OTHER on; turning COMBAT back
		// on lets the next pause start the service.
		NotificationUtils.setLocalPushSwitch("BUILD", false);
		NotificationUtils.setLocalPushSwitch("OTHER", true);
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		controller.pause();
		assertNull(application().getNextStartedService());
		NotificationUtils.setLocalPushSwitch("COMBAT", true);
		controller.resume();
		controller.pause();
		assertTrue(application().getNextStartedService() != null);
	}

	@Test
	public void theServicePostsEachPushAtItsTimeThenStops() throws Exception {
		startGame();
		long now = System.currentTimeMillis();
		// One push is already due (now - 1) and the other is due two seconds later.
		Intent intent = new Intent(activity, LocalNotificationService.class)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] { "Build done", "Fleet back" })
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] { now - 1, now + 2000 });
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class, intent);
		service.create().startCommand(0, 1);
		waitUntil(() -> notifications().size() == 1);
		// The short sleep confirms that the second push is not posted early.
		Thread.sleep(100);
		assertEquals(1, notifications().size());
		waitUntil(() -> notifications().size() == 2);
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

		// The first push is posted under id 200, titled "Game", with push_icon, and a tap opens
		// GameActivity.
		Notification first = notifications().getNotification(200);
		assertEquals("Game", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Build done", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.push_icon, first.getSmallIcon().getResId());
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void aNewBatchReplacesTheOneStillScheduled() throws Exception {
		startGame();
		long now = System.currentTimeMillis();
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class,
				new Intent(activity, LocalNotificationService.class)
						.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] { "Old", "Older" })
						.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] { now + 300, now + 500 }));
		service.create().startCommand(0, 1);
		// The second start, with a single push already due, replaces the first batch, so neither
		// "Old" nor "Older" is posted even a second past their times.
		service.withIntent(new Intent(activity, LocalNotificationService.class)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] { "New" })
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] { now - 1 })).startCommand(0, 2);
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		Thread.sleep(1000);
		assertEquals(1, notifications().size());
		assertEquals("New", notifications().getNotification(200).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		service.destroy();
	}

	@Test
	public void theGameTargetsAnAndroidThatGrantsItsStorageAtInstallAndKeepsItsNotificationsAndService() {
		// Android 6 and later grant external storage, which the first-run unpack writes, only on a run-time
		// request for an app that targets 23 or higher; the code makes none. Android 8 and later drop a
		// notification on no channel, and soon stop a background service, for an app that targets 26 or higher.
		assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M);
	}
}
