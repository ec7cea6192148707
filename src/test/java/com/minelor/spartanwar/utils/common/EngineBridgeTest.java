/*
 * Checks the calls that link the game engine to Android UI and services: alerts and the exit
 * dialog, the splash logo, a mail chooser, the keep-screen-on flag, lifecycle and back-key calls
 * into the engine, and analytics reports. Results are seen through dialog and window shadows, the
 * activity's started intents and the trace lines the tests wait for.
 */
package com.minelor.spartanwar.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.R;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.flurry.FlurryEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class EngineBridgeTest extends GameTestBase {

	@Test
	public void anAlertReturnsOnceShownAndOkSendsItsTag() {
		startGame();
		// Called from the engine's side, the alert is expected to be showing by the time the call
		// returns.
		fromEngine(() -> CommonUtils.showAlertView("Server busy", 7));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Server busy", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK reports the alert's tag, 7, back to the engine.
		waitForTrace("CommonUtils.callLuaOnAlertViewCanceled 7");

		fromEngine(() -> CommonUtils.showAlertView(null, 8));
		// A null message is shown as an empty one.
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theExitDialogEndsTheGameOnOkOnly() {
		startGame();
		CommonUtils.showExitGameDialog();
		// The dialog appears only after the main looper runs, and each click needs another idle
		// before its effect shows.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		CommonUtils.showExitGameDialog();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLogoShowsOverTheGameForAMoment() {
		startGame();
		CommonUtils.showGameLogo();
		idle();
		// The logo is expected to be the last child added to the game layout.
		ImageView logo = (ImageView) activity.getGameLayout().getChildAt(activity.getGameLayout().getChildCount() - 1);
		assertEquals(R.drawable.minelor_splash, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Three seconds of main-looper time are enough for the logo to be removed again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(-1, activity.getGameLayout().indexOfChild(logo));
	}

	@Test
	public void sendMailOffersAChooserWithTheMail() {
		startGame();
		CommonUtils.sendMail("support@game.example", "Lost credits", "Order 42");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The mail intent sits inside the chooser as its EXTRA_INTENT extra, and the recipient
		// travels as the first entry of an array.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@game.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Lost credits", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Order 42", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theIdleTimerKeepsTheScreenOnOrLetsItSleep() {
		startGame();
		CommonUtils.disableIdleTimer(true);
		idle();
		// Only the FLAG_KEEP_SCREEN_ON bit is checked, not the whole flag set of the window.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		CommonUtils.disableIdleTimer(false);
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void theBackKeyPauseAndResumeReachTheEngine() {
		startGame();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForTrace("CommonUtils.backKeyPressed");
		controller.pause();
		waitForTrace("CommonUtils.callLuaOnPause");
		controller.resume();
		waitForTrace("CommonUtils.callLuaOnResume");
	}

	@Test
	public void analyticsEventsAndErrorsReachFlurry() {
		startGame();
		// Reports are counted first so the test reads only the two entries added here, whatever
		// was recorded during start-up.
		int before = FlurryAgent.reports.size();
		FlurryEvent event = new FlurryEvent();
		event.addEvent("level", "3");
		event.sendEvent("battle_won");
		CommonUtils.addFlurryError("lua", "nil value", "LuaError");
		idle();
		// An event is reported as its name followed by its parameters in map form.
		assertEquals("event battle_won {level=3}", FlurryAgent.reports.get(before));
		assertEquals("error lua nil value LuaError", FlurryAgent.reports.get(before + 1));
	}
}
