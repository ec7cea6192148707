/*
 * Tests the edit box the engine opens over the game view, with the engine's side seen only through
 * the recorded trace of jni calls. Helpers create and show the box on the GL thread, as the engine
 * does, and then idle the main looper so the UI work that showing posts has run before any
 * assertion. Each test then edits the static mEditText from the test thread and waits for the
 * matching trace lines. keepTheEngineBusy parks the GL queue so that edits pile up while the
 * engine cannot answer. Reflection reaches the private canTextChange and mCurOffset fields to set
 * up or observe cases that no public call exposes.
 */
package com.minelor.spartanwar.utils.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class TextInputTest extends GameTestBase {

	/** Makes and shows an edit box from the GL thread, as the engine does. */
	private TextInput show(String type, String keyboard, int y, int h) {
		// The reference carries the new box from the GL thread back to the test thread; waitUntil
		// spins until the lambda has set it.
		AtomicReference<TextInput> input = new AtomicReference<>();
		activity.mGLView.queueEvent(() -> {
			try {
				// The initial text bytes "hi" are why later expectations all start with "hi" and
				// why appended text begins at index 2.
				TextInput t = new TextInput("name", type, keyboard, "hi".getBytes(), 100, y, 400, h, true, 0, 40, 0);
				// show throws the checked InterruptedException, which a Runnable cannot pass on,
				// so it is rethrown as an AssertionError.
				t.show();
				input.set(t);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		waitUntil(() -> input.get() != null);
		// A 100 ms idle of the main looper lets UI work posted by show run before isShowing and
		// the view's state are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(TextInput.isShowing);
		return input.get();
	}

	private void onGLThread(Runnable r) {
		// Runs r on the GL thread and blocks until it has finished, so that assertions after the
		// call see its effects.
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		activity.mGLView.queueEvent(() -> {
			r.run();
			done.set(true);
		});
		waitUntil(done::get);
	}

	/** Gives the window a new height, as the soft keyboard does when it shows or hides. */
	private void resizeWindow(int height) {
		// Idling after setLayout lets the layout pass and any size listeners run before the caller
		// checks positions.
		activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Holds the GL thread until the latch is counted down. */
	private CountDownLatch keepTheEngineBusy() {
		// The queued event blocks the GL thread in await, so every later queued engine event waits
		// behind it until countDown.
		CountDownLatch engineBusy = new CountDownLatch(1);
		activity.mGLView.queueEvent(() -> {
			try {
				engineBusy.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return engineBusy;
	}

	/**
	 * Wraps the checked IllegalAccessException so that the call can sit inside a waitUntil lambda.
	 */
	private static int getInt(Field field, Object owner) {
		try {
			return field.getInt(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void typingReachesTheEngineAndDoneHidesTheBox() {
		startGame();
		TextInput input = show("TextField", "Default", 200, 40);
		assertEquals(View.VISIBLE, TextInput.mEditText.getVisibility());
		assertTrue(TextInput.mEditText.hasFocus());
		waitForTrace("TextInput.jniBeginEditing");

		// Worked trace: the text is "hi", so "abc" lands at start 2 with count 3, which gives "abc
		// 2 3".
		TextInput.mEditText.append("abc");
		waitForTrace("TextInput.jniChangeCharacter abc 2 3");
		waitForTrace("TextInput.jniDidChange");
		// Deleting [4,5) from "hiabc" removes the "c"; the engine is told a backspace at 4 with
		// count 0, which leaves "hiab".
		TextInput.mEditText.getText().delete(4, 5);
		waitForTrace("TextInput.jniChangeCharacter \b 4 0");
		assertArrayEquals("hiab".getBytes(StandardCharsets.UTF_8), input.getText());

		// two quick keys, typed while the GL thread is still busy, reach the engine each as typed
		CountDownLatch engineBusy = keepTheEngineBusy();
		// Both keys are typed while the GL thread is blocked; after release each must arrive on
		// its own with its own start, 4 for x and 5 for y, not merged into one edit.
		TextInput.mEditText.append("x");
		TextInput.mEditText.append("y");
		engineBusy.countDown();
		waitForTrace("TextInput.jniChangeCharacter x 4 1");
		waitForTrace("TextInput.jniChangeCharacter y 5 1");

		// By the time the hidden notice is traced, the end-of-editing call must already be in the
		// trace.
		TextInput.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitForTrace("TextInput.jniNotifyKeyboardHidden");
		assertTrue(trace().contains("TextInput.jniEndEditing"));
		waitUntil(() -> TextInput.mEditText.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void theImeBackKeyHidesTheBox() {
		startGame();
		show("TextField", "Default", 200, 40);
		MyRelativeLayout layout = activity.getGameLayout();
		// The back key goes through the pre-IME dispatch of the game layout, down then up, as the
		// IME sends it.
		layout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		layout.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitForTrace("TextInput.jniNotifyKeyboardHidden");
		waitUntil(() -> TextInput.mEditText.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void textTooLongOrRefusedByTheEngineIsRestored() throws Exception {
		startGame();
		TextInput input = show("TextField", "Default", 200, 40);
		// "hiab" is 4 chars and 4 UTF-8 bytes; adding "中" makes 5 chars but 7 UTF-8 bytes, and the
		// test expects that edit to be undone.
		input.setMaxLength(5);
		TextInput.mEditText.append("ab");
		assertEquals("hiab", TextInput.mEditText.getText().toString());
		TextInput.mEditText.append("中");
		assertEquals("hiab", TextInput.mEditText.getText().toString());

		// the engine's verdict on the last edit was no; the GL thread waits so it cannot answer yet
		CountDownLatch engineBusy = keepTheEngineBusy();
		// Setting canTextChange to false plays an engine refusal; the delete of "b" must be
		// reverted at once, before the blocked GL thread can answer.
		Field canTextChange = TextInput.class.getDeclaredField("canTextChange");
		canTextChange.setAccessible(true);
		canTextChange.set(input, false);
		TextInput.mEditText.getText().delete(3, 4);
		engineBusy.countDown();
		assertEquals("hiab", TextInput.mEditText.getText().toString());
	}

	@Test
	public void theEngineSetsTheTextAndPlacesTheBox() {
		startGame();
		TextInput input = show("TextField", "NumberPad", 200, 40);
		// The NumberPad keyboard name is expected to map to the number input class.
		assertEquals(InputType.TYPE_CLASS_NUMBER, TextInput.mEditText.getInputType());
		// setText replaces the text and addText appends to it, giving "line one\nline two ok".
		input.setText("line one\nline two".getBytes(StandardCharsets.UTF_8));
		input.addText(" ok".getBytes(StandardCharsets.UTF_8));
		input.setCursorPosition(4);
		input.setSize(200, 100);
		idle();
		assertEquals("line one\nline two ok", new String(input.getText(), StandardCharsets.UTF_8));
		assertEquals(4, input.getCursorPosition());
		assertEquals(TextInput.mEditText.getLineHeight(), input.getTextLineHeight());
		assertEquals(TextInput.mEditText.getLineCount(), input.getTextLines());
		// Engine heights scale by layout height over 640; with a 1280-pixel layout, for example,
		// the height 100 becomes 200 pixels.
		assertEquals((int) (100 * activity.getGameLayout().getHeight() / 640f), TextInput.mEditText.getMeasureHeight());
		// setPos runs on the GL thread, as the engine calls it, and the X of 50 is expected back
		// unchanged.
		onGLThread(() -> input.setPos(50, 300));
		assertEquals(50, TextInput.mEditText.getX(), 0);
	}

	@Test
	public void chatBoxesSendAndOnlyTallBoxesTakeSeveralLines() {
		startGame();
		show("TextView", "UIKeyboardTypeChat", 200, 60);
		// The chat keyboard sets the SEND action and, at a height of 60, no multi-line flag;
		// unlike DONE, SEND keeps the box visible.
		assertEquals(EditorInfo.IME_ACTION_SEND, TextInput.mEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertEquals(0, TextInput.mEditText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		TextInput.mEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		assertEquals(View.VISIBLE, TextInput.mEditText.getVisibility());
		// A box 80 high with the Default keyboard is expected to take several lines.
		show("TextView", "Default", 200, 80);
		assertTrue((TextInput.mEditText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
	}

	@Test
	public void theSoftKeyboardMovesTheBoxAboveItAndTellsTheEngine() throws Exception {
		startGame();
		// The full layout height is read before any simulated keyboard shrinks the window.
		int full = activity.getGameLayout().getHeight();
		show("TextField", "Default", 200, 40);
		// The second show supersedes the first box, and only this box should take the keyboard
		// offset.
		TextInput input = show("TextView", "Default", 500, 120);
		float boxY = TextInput.mEditText.getY();
		// A shrink by a tenth and a restore must leave the box back at its original Y.
		resizeWindow(full - full / 10);
		resizeWindow(full);
		assertEquals(boxY, TextInput.mEditText.getY(), 0);

		// Worked case: with full at 1280, the keyboard is 512 pixels and is reported as 512 /
		// (1280 / 640) = 256 engine units.
		int keyboard = full * 2 / 5;
		resizeWindow(full - keyboard);
		// The game layout keeps its full height while the window shrinks, so the box has to be
		// moved up by hand.
		assertEquals(full, activity.getGameLayout().getHeight());
		waitForTrace("TextInput.jniNotifyKeyboardShown " + activity.getGameLayout().getWidth() + " "
				+ (int) (keyboard / (full / 640f)));
		assertEquals(boxY - keyboard, TextInput.mEditText.getY(), 0);
		assertFalse(trace().contains("TextInput.jniNotifyKeyboardHidden"));
		// the box shown last is the one told of the keyboard
		Field offset = TextInput.class.getDeclaredField("mCurOffset");
		offset.setAccessible(true);
		// mCurOffset is written off the test thread, so its value is polled rather than read once.
		waitUntil(() -> getInt(offset, input) == keyboard);

		// Restoring the full height is what reports the keyboard as hidden.
		resizeWindow(full);
		waitForTrace("TextInput.jniNotifyKeyboardHidden");
	}
}
