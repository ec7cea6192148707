package com.minelor.spartanwar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts GameActivity as the device would and reads what the engine stand-in was told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;
	private long traceStart;
	private final Locale locale = Locale.getDefault();
	private final TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The trace file is shared and only grows. Its length at the start lets trace() return
		// only this test's lines.
		traceStart = traceFile().length();
	}

	@After
	public void tearDownGame() {
		if (controller != null) {
			// Destroyed so the modules are purged before the next test; idle then runs what is
			// still queued.
			controller.pause().stop().destroy();
			idle();
		}
		// Tests may change the default locale and time zone; both are put back for the tests that
		// follow.
		Locale.setDefault(locale);
		TimeZone.setDefault(timeZone);
	}

	/** Starts the game and waits until it has created its GL view. */
	protected GameActivity startGame() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		waitUntil(() -> activity.mGLView != null);
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; other threads go on meanwhile. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Gives up after 10 seconds, sleeping 5 ms between checks so other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the call on another thread, as the engine does, and waits for it to return. */
	protected static void fromEngine(Runnable call) {
		AtomicBoolean done = new AtomicBoolean();
		// Engine calls arrive off the main thread. The main looper is idled meanwhile, so the
		// messages they post are handled.
		new Thread(() -> {
			call.run();
			done.set(true);
		}).start();
		waitUntil(done::get);
		idle();
	}

	private static File traceFile() {
		// ENGINE_TRACE must be set; without it the File constructor throws.
		return new File(System.getenv("ENGINE_TRACE"));
	}

	/** The engine calls this test has made so far, one line each. */
	protected List<String> trace() {
		try {
			byte[] all = traceFile().exists() ? Files.readAllBytes(traceFile().toPath()) : new byte[0];
			// Reads only the bytes written since this test began.
			String text = new String(all, (int) traceStart, all.length - (int) traceStart, StandardCharsets.UTF_8);
			// An empty trace gives an empty list, not a single "" line.
			return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\n"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the engine has been called with this line. */
	protected void waitForTrace(String line) {
		waitUntil(() -> trace().contains(line));
	}
}
