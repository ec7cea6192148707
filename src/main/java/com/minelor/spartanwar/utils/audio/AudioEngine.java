/*
 * Static front for game audio that forwards calls to one MusicPlayer for background music and one
 * SoundPlayer for effects, both kept in static fields. init must run first: it builds both players
 * from GameActivity.gameActivity and then calls the native initJNI. Any other call made before
 * init, or after purge has nulled the fields, throws NullPointerException. purge releases the
 * native side and both players.
 */
package com.minelor.spartanwar.utils.audio;

import com.minelor.spartanwar.GameActivity;

public class AudioEngine 
{
	private static final boolean 		DEBUG = false;
    private static final String 			TAG = "AudioEngine";
    
    private static MusicPlayer backgroundMusicPlayer = null;
    private static SoundPlayer soundEffectPlayer = null;
    
	public static float getBackgroundMusicVolume() 
	{
		return backgroundMusicPlayer.getBackgroundVolume();
	}

	public static float getEffectsVolume() 
	{
		return soundEffectPlayer.getEffectsVolume();
	}

	public static void init() 
	{
		backgroundMusicPlayer = new MusicPlayer(GameActivity.gameActivity);
		soundEffectPlayer = new SoundPlayer(GameActivity.gameActivity);

		initJNI();
	}
	

	private static native void initJNI();
    private static native void releaseJNI();
	
	public static boolean isBackgroundMusicPlaying() 
	{
		return backgroundMusicPlayer.isBackgroundMusicPlaying();
	}
    
	/**
	 * Effects are stopped here, not paused, and resume only restarts the music, so effects cut off
	 * by pause do not come back.
	 */
	public static void pause()
	{
		backgroundMusicPlayer.pauseBackgroundMusic();
		soundEffectPlayer.stopAllEffects();
	}
	

	public static void pauseAllEffects() 
	{
		soundEffectPlayer.pauseAllEffects();
	}

	public static void pauseBackgroundMusic() 
	{
		backgroundMusicPlayer.pauseBackgroundMusic();
	}
	
	/**
	 * The soundId taken here, in resumeEffect and in stopEffect is the stream id returned by
	 * playEffect, not a loaded sample id.
	 */
	public static void pauseEffect(int soundId)
	{
		soundEffectPlayer.pauseEffect(soundId);
	}
	
	public static void playBackgroundMusic(String path, boolean isLoop)
	{
		backgroundMusicPlayer.playBackgroundMusic(path, isLoop);
	}
    
	public static int playEffect(String path, boolean isLoop) 
	{
		// -1 is returned when the activity's isEnterBackground flag is set, and also whenever
		// SoundPlayer.playEffect returns it, for example on the first play of a path that has not
		// loaded yet.
		int id = -1;

		// No effects while the game is in the background
		if (!GameActivity.gameActivity.isEnterBackground) 
		{
			id = soundEffectPlayer.playEffect(path, isLoop);
		}

		return id;
	}
	
	public static void preloadBackgroundMusic(String path) 
	{
		backgroundMusicPlayer.preloadBackgroundMusic(path);
	}
	
	public static void preloadEffect(String path)
	{
		soundEffectPlayer.preloadEffect(path);
	}

	public static void purge() 
	{
		// releaseJNI is queued onto the GL view's event queue so the native release runs on that
		// view's thread; the players below are purged and nulled right away, without waiting for
		// it.
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				releaseJNI();
			}
		});
		
		backgroundMusicPlayer.purge();
		soundEffectPlayer.purge();
		backgroundMusicPlayer = null;
		soundEffectPlayer = null;
	}
	
	public static void resume()
	{
		backgroundMusicPlayer.resumeBackgroundMusic();
	}
	
	public static void resumeAllEffects() 
	{
		soundEffectPlayer.resumeAllEffects();
	}
	
	public static void resumeBackgroundMusic()
	{
		backgroundMusicPlayer.resumeBackgroundMusic();
	}
	
	public static void resumeEffect(int soundId) 
	{
		soundEffectPlayer.resumeEffect(soundId);
	}

	public static void rewindBackgroundMusic()
	{
		backgroundMusicPlayer.rewindBackgroundMusic();
	}

	public static void setBackgroundMusicVolume(float volume)
	{
		backgroundMusicPlayer.setBackgroundVolume(volume);
	}
	
	public static void setEffectsVolume(float volume)
	{
		soundEffectPlayer.setEffectsVolume(volume);
	}

	public static void stopAllEffects() 
	{
		soundEffectPlayer.stopAllEffects();
	}

	public static void stopBackgroundMusic()
	{
		backgroundMusicPlayer.stopBackgroundMusic();
	}

	public static void stopEffect(int soundId)
	{
		soundEffectPlayer.stopEffect(soundId);
	}

	public static void unloadEffect(String path) 
	{
		soundEffectPlayer.unloadEffect(path);
	}
}
