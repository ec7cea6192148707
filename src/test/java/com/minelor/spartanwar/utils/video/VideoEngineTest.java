/*
 * Tests VideoEngine, which plays a movie in a VideoView added to the game layout, with an optional
 * skip button, while the GL view is hidden. find takes the first direct child of the game layout
 * of the given type, and touch sends a down event at (10, 10). The tests cover starting from a
 * non-UI thread, skipping, natural completion, stop, and the fade of the skip button.
 */
package com.minelor.spartanwar.utils.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEngineTest extends GameTestBase {
	private static final String MOVIE = "/sdcard/minelor/intro.mp4";

	/**
	 * Returns null when there is no such child, which is how the removal of views is checked.
	 */
	private <T extends View> T find(Class<T> type) {
		for (int i = 0; i < activity.getGameLayout().getChildCount(); i++) {
			if (type.isInstance(activity.getGameLayout().getChildAt(i))) {
				return type.cast(activity.getGameLayout().getChildAt(i));
			}
		}
		return null;
	}

	private void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void aMovieAtThePathPlaysOverTheGameUntilSkipped() throws Exception {
		startGame();
		// the engine polls at once, before the UI thread has started the movie
		AtomicBoolean finishedAtOnce = new AtomicBoolean(true);
		// playMovie runs off the UI thread, as the engine calls it; isMovieFinished must already
		// be false before the UI thread has started playback.
		Thread engine = new Thread(() -> {
			VideoEngine.playMovie(MOVIE, true);
			finishedAtOnce.set(VideoEngine.isMovieFinished());
		});
		engine.start();
		engine.join();
		assertFalse(finishedAtOnce.get());
		assertTrue(VideoEngine.needPlayMovie);
		// Idling runs the UI work that adds the video view and the skip button.
		idle();
		VideoView video = find(VideoView.class);
		assertEquals(MOVIE, shadowOf(video).getVideoURIString());
		assertEquals(View.INVISIBLE, activity.mGLView.getVisibility());
		assertFalse(VideoEngine.isMovieFinished());
		ImageButton skip = find(ImageButton.class);
		assertTrue(skip.isEnabled());

		// Skipping removes both views, shows the GL view again and clears needPlayMovie.
		skip.performClick();
		assertNull(find(VideoView.class));
		assertNull(find(ImageButton.class));
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
		assertTrue(VideoEngine.isMovieFinished());
		assertFalse(VideoEngine.needPlayMovie);
	}

	@Test
	public void theMovieEndsByItselfOrWhenStopped() {
		startGame();
		// Passing false adds no skip button.
		VideoEngine.playMovie(MOVIE, false);
		idle();
		assertNull(find(ImageButton.class));
		// The completion listener is called directly to play the end of the movie.
		shadowOf(find(VideoView.class)).getOnCompletionListener().onCompletion(null);
		assertNull(find(VideoView.class));
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());

		VideoEngine.playMovie(MOVIE, false);
		idle();
		VideoEngine.stop();
		idle();
		assertNull(find(VideoView.class));
		assertTrue(VideoEngine.isMovieFinished());
	}

	@Test
	public void aTouchDuringTheFadeHidesTheSkipButtonAndOneAfterShowsIt() {
		startGame();
		VideoEngine.playMovie(MOVIE, true);
		idle();
		ImageButton skip = find(ImageButton.class);
		Animation fade = skip.getAnimation();
		long now = SystemClock.uptimeMillis();
		// The fade is started at "now", so the first touch falls while it is running.
		fade.getTransformation(now, new Transformation());

		// A touch during the fade collapses the button to width 0 and disables it.
		touch(find(VideoView.class));
		assertEquals(0, skip.getLayoutParams().width);
		assertFalse(skip.isEnabled());

		// A second touch enables the button again and starts a new fade.
		touch(find(VideoView.class));
		assertTrue(skip.isEnabled());
		fade = skip.getAnimation();
		fade.getTransformation(now, new Transformation());
		// Running the new fade past its offset plus its duration disables the button again.
		fade.getTransformation(now + fade.getStartOffset() + fade.getDuration() + 1, new Transformation());
		assertFalse(skip.isEnabled());
	}
}
