/*
 * Checks that named methods are called by reflection on the main thread, on the GL thread, or on
 * the GL thread after a delay. It also checks that a name with no matching method is skipped
 * without blocking later calls.
 */
package com.minelor.spartanwar.utils.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GLThreadTaskTest extends GameTestBase {

	/**
	 * Records each call with the thread it ran on, in a thread-safe list because the GL thread
	 * adds to it while the test thread reads.
	 */
	public static class Receiver {
		final List<String> calls = new CopyOnWriteArrayList<>();

		public void hit(String what) {
			calls.add(what + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " on " + Thread.currentThread().getName()));
		}
	}

	@Test
	public void theNamedMethodRunsOnTheThreadAsked() {
		startGame();
		Receiver receiver = new Receiver();
		GLThreadTask.performSelectorOnMainThread(receiver, "hit", new Class<?>[] { String.class }, new Object[] { "a" });
		idle();
		assertEquals("a on main", receiver.calls.get(0));

		GLThreadTask.performSelectorOnGLThread(receiver, "hit", new Class<?>[] { String.class }, new Object[] { "b" });
		waitUntil(() -> receiver.calls.size() == 2);
		assertTrue(receiver.calls.get(1).startsWith("b on GLThread"));

		// The delay runs on main-looper time: after 400 ms nothing has run, and after another 200
		// ms the call reaches the GL thread.
		GLThreadTask.performSelectorOnGLThreadAfterDelay(receiver, "hit", 500, "c");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(2, receiver.calls.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitUntil(() -> receiver.calls.size() == 3);
		assertTrue(receiver.calls.get(2).startsWith("c on GLThread"));
	}

	@Test
	public void aMethodThatDoesNotExistIsDropped() {
		startGame();
		Receiver receiver = new Receiver();
		GLThreadTask.performSelectorOnMainThread(receiver, "missing", new Class<?>[0], new Object[0]);
		// The missing call is queued before hit, so the d entry shows the queue kept going.
		GLThreadTask.performSelectorOnGLThread(receiver, "missing", "x");
		GLThreadTask.performSelectorOnGLThread(receiver, "hit", "d");
		waitUntil(() -> receiver.calls.size() == 1);
		assertTrue(receiver.calls.get(0).startsWith("d on"));
	}
}
