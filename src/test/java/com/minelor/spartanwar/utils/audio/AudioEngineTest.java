/*
 * Drives the static audio engine inside a started game and checks music state, effect playback and
 * volume clamping. Music tracks are registered with the media player shadow before the game starts
 * so they can be opened. Effects are watched through the SoundPool held by the engine's effect
 * player, reached by reflection. Loads are completed by hand through the shadow's notifications.
 * Activity pause and resume come from the base class's controller.
 */
package com.minelor.spartanwar.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class AudioEngineTest extends GameTestBase {
	private static final String THEME = "/sdcard/music/theme.ogg";
	private static final String BATTLE = "/sdcard/music/battle.ogg";

	/**
	 * Registers a 60-second track for the path so the shadowed media player can prepare it.
	 */
	private static void addTrack(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Reads a private field by reflection; a null owner reads a static field, as soundPool does
	 * for the engine's effect player.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Follows the engine's static effect player to its SoundPool and wraps it in the shadow, so
	 * tests can fire load notifications and see which paths were played.
	 */
	private static ShadowSoundPool soundPool() throws Exception {
		Object player = field(AudioEngine.class, null, "soundEffectPlayer");
		return shadowOf((SoundPool) field(SoundPlayer.class, player, "mSoundPool"));
	}

	@Test
	public void backgroundMusicPlaysPausesResumesAndFollowsTheGame() {
		addTrack(THEME);
		addTrack(BATTLE);
		startGame();
		AudioEngine.preloadBackgroundMusic(THEME);
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.playBackgroundMusic(THEME, true);
		assertTrue(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.pauseBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.resumeBackgroundMusic();
		// Rewinding right after resuming is expected to leave the track playing.
		AudioEngine.rewindBackgroundMusic();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		// Pausing the activity silences the music and resuming brings it back, with no call from
		// the test to the engine.
		controller.pause();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		controller.resume();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		AudioEngine.stopBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.playBackgroundMusic(THEME, false);
		assertTrue(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.playBackgroundMusic(BATTLE, true);
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		// Volume is clamped to the range 0 to 1: 1.7 reads back as 1.0 and -0.2 as 0.0.
		AudioEngine.setBackgroundMusicVolume(1.7f);
		assertEquals(1.0f, AudioEngine.getBackgroundMusicVolume(), 0.0f);
		AudioEngine.setBackgroundMusicVolume(-0.2f);
		assertEquals(0.0f, AudioEngine.getBackgroundMusicVolume(), 0.0f);
	}

	@Test
	public void musicThatCannotBeOpenedDoesNotPlay() {
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new java.io.IOException("no file"));
		startGame();
		AudioEngine.playBackgroundMusic("/sdcard/missing.ogg", true);
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		// A relative path with no registered media is refused the same way as a file whose opening
		// throws.
		AudioEngine.playBackgroundMusic("missing.ogg", true);
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
	}

	@Test
	public void anEffectNotYetLoadedPlaysOnceLoadingEnds() throws Exception {
		startGame();
		// An effect asked for before its load finishes returns -1 as its stream id, and the pool
		// plays it only when the load notification for that path arrives.
		assertEquals(-1, AudioEngine.playEffect("/sdcard/sfx/hit.ogg", false));
		assertFalse(soundPool().wasPathPlayed("/sdcard/sfx/hit.ogg"));
		soundPool().notifyPathLoaded("/sdcard/sfx/hit.ogg", true);
		assertTrue(soundPool().wasPathPlayed("/sdcard/sfx/hit.ogg"));

		// two first plays waiting together each play their own effect once; a later load plays nothing
		AudioEngine.playEffect("/sdcard/sfx/laser.ogg", false);
		AudioEngine.playEffect("/sdcard/sfx/boom.ogg", false);
		soundPool().notifyPathLoaded("/sdcard/sfx/laser.ogg", true);
		soundPool().notifyPathLoaded("/sdcard/sfx/boom.ogg", true);
		// A path that was only preloaded plays nothing when its load completes, while the counts
		// show each waiting play happened exactly once.
		AudioEngine.preloadEffect("/sdcard/sfx/alarm.ogg");
		soundPool().notifyPathLoaded("/sdcard/sfx/alarm.ogg", true);
		assertEquals(1, soundPool().getPathPlaybacks("/sdcard/sfx/hit.ogg").size());
		assertEquals(1, soundPool().getPathPlaybacks("/sdcard/sfx/laser.ogg").size());
		assertEquals(1, soundPool().getPathPlaybacks("/sdcard/sfx/boom.ogg").size());
		assertFalse(soundPool().wasPathPlayed("/sdcard/sfx/alarm.ogg"));

		AudioEngine.preloadEffect("/sdcard/sfx/shot.ogg");
		AudioEngine.playEffect("/sdcard/sfx/shot.ogg", true);
		// SoundPool takes -1 as loop forever, so a looping effect reaches the pool with that
		// value.
		assertEquals(-1, soundPool().getPathPlaybacks("/sdcard/sfx/shot.ogg").get(0).loop);
		AudioEngine.setEffectsVolume(1.7f);
		assertEquals(1.0f, AudioEngine.getEffectsVolume(), 0.0f);
		// Stopping and unloading are only run here, with no check on their outcome.
		AudioEngine.stopAllEffects();
		AudioEngine.unloadEffect("/sdcard/sfx/shot.ogg");
	}

	@Test
	public void noEffectStartsInTheBackgroundOrFromAPathThatCannotBeOpened() throws Exception {
		startGame();
		AudioEngine.preloadEffect("/sdcard/sfx/hit.ogg");
		controller.pause();
		// Although the path was preloaded, a paused activity gets -1 and nothing reaches the pool;
		// after resuming, the same call plays it.
		assertEquals(-1, AudioEngine.playEffect("/sdcard/sfx/hit.ogg", false));
		assertFalse(soundPool().wasPathPlayed("/sdcard/sfx/hit.ogg"));
		controller.resume();
		AudioEngine.playEffect("/sdcard/sfx/hit.ogg", false);
		assertTrue(soundPool().wasPathPlayed("/sdcard/sfx/hit.ogg"));

		assertEquals(-1, AudioEngine.playEffect("missing.ogg", false));
		// Asked twice, so a second request for a path that failed also gets -1.
		assertEquals(-1, AudioEngine.playEffect("missing.ogg", false));
	}
}
