/*
 * Keeps at most one MediaPlayer, the track at mCurrentPath, plus two flags for states MediaPlayer
 * does not report. mIsPaused is set only by pausing a playing track. mIsStopped means the player
 * must be prepared again before it can start. Play, preload and the volume setter work on whatever
 * player preload left. A failed load leaves no player, and the control calls then do nothing.
 */
package com.minelor.spartanwar.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Plays one background track through a MediaPlayer. Paths follow SoundPlayer: one starting with
 * "/" is a file, any other is opened from the app assets.
 */
public class MusicPlayer {
	private static final String TAG = "MusicPlayer";

	private Context mContext;
	private MediaPlayer mBackgroundMediaPlayer = null;
	private String mCurrentPath = null;
	private float mVolume = 0.5f;
	private boolean mIsPaused = false;
	private boolean mIsStopped = false;

	public MusicPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Returns a prepared player at the current volume, or null after logging any failure; on
	 * failure the half-built player is released.
	 */
	private MediaPlayer createMediaPlayer(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (path.startsWith("/")) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor fd = mContext.getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The asset descriptor may be closed once setDataSource returns, because the
				// player keeps its own.
				fd.close();
			}
			player.prepare();
			player.setVolume(mVolume, mVolume);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			player.release();
			return null;
		}
		return player;
	}

	/**
	 * Loads the track unless it is the current one; a new path replaces the old track.
	 */
	public void preloadBackgroundMusic(String path) {
		if (mCurrentPath == null || !mCurrentPath.equals(path)) {
			if (mBackgroundMediaPlayer != null) {
				mBackgroundMediaPlayer.release();
			}
			mBackgroundMediaPlayer = createMediaPlayer(path);
			// On failure the path is forgotten, so asking for the same track again retries the
			// load.
			mCurrentPath = mBackgroundMediaPlayer == null ? null : path;
			mIsPaused = false;
			mIsStopped = false;
		}
	}

	public void playBackgroundMusic(String path, boolean isLoop) {
		preloadBackgroundMusic(path);
		if (mBackgroundMediaPlayer == null) {
			return;
		}
		try {
			if (mIsStopped) {
				// A stopped MediaPlayer has to be prepared again before start.
				mBackgroundMediaPlayer.prepare();
				mIsStopped = false;
			}
			mBackgroundMediaPlayer.setLooping(isLoop);
			// Seeking to 0 makes every play start from the beginning, even for a paused track.
			mBackgroundMediaPlayer.seekTo(0);
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	public void pauseBackgroundMusic() {
		// mIsPaused is set only when the track was playing, so resume cannot start a track that
		// was never started.
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mIsPaused) {
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && !mIsStopped) {
			mBackgroundMediaPlayer.stop();
			mIsStopped = true;
			mIsPaused = false;
		}
	}

	public void rewindBackgroundMusic() {
		// Ignored while stopped, since start needs a prepare first; playBackgroundMusic does that
		// prepare.
		if (mBackgroundMediaPlayer != null && !mIsStopped) {
			mBackgroundMediaPlayer.seekTo(0);
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
	}

	public float getBackgroundVolume() {
		return mVolume;
	}

	public void setBackgroundVolume(float volume) {
		// Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; the value is kept for players
		// made later.
		mVolume = Math.max(0.0f, Math.min(1.0f, volume));
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	public void purge() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
			mBackgroundMediaPlayer = null;
		}
		mCurrentPath = null;
		mContext = null;
	}
}
