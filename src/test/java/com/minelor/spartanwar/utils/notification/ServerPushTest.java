/*
 * Tests the server-push path: generateNotification builds a notification whose tap opens the
 * pushed URL, and createAlertDialog offers OK to open the URL beside a second button, or a lone OK
 * when the URL is blank.
 */
package com.minelor.spartanwar.utils.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

public class ServerPushTest extends GameTestBase {

	@Test
	public void aServerPushShowsTheAppNameAndTheTextAndOpensItsUrl() {
		startGame();
		// The HTML markup in the text is expected to be stripped to plain text.
		NotificationUtils.generateNotification(activity, "<b>Double</b> credits today", "http://news.example/sale");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Double credits today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://news.example/sale", tap.getDataString());
	}

	@Test
	public void theAlertOpensTheUrlOnOkOrHasALoneOkWithoutOne() {
		startGame();
		AlertDialog dialog = NotificationUtils.createAlertDialog(activity, "Update ready", "http://news.example/update");
		dialog.show();
		// With a URL present, the negative button is shown and the positive button opens the URL.
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://news.example/update", shadowOf(activity).getNextStartedActivity().getDataString());

		// A URL that is only whitespace counts as none, so the dialog shows just OK.
		dialog = NotificationUtils.createAlertDialog(activity, "Maintenance tonight", " ");
		dialog.show();
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
	}
}
