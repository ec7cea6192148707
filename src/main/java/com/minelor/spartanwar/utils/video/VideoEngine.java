/*
 * Static front end that owns one MoviePlayer and lets callers on other threads start, stop and
 * poll movie playback. playMovie and stop are posted to the UI thread, and isMovieStarting covers
 * the gap before a posted playMovie runs. init must run before the other calls, since each
 * dereferences moviePlayer; purge queues the native release on the GL thread and drops the player.
 */
package com.minelor.spartanwar.utils.video;

import com.minelor.spartanwar.GameActivity;

public class VideoEngine {
	private static final String TAG = "VideoEngine";
	private static final boolean DEBUG = false;

	private static MoviePlayer moviePlayer = null;

	private static native void releaseJNI();
	
	private static native void initJNI();
	
	public static boolean needPlayMovie = false;

	/** Set from playMovie until its UI runnable has started the player. */
	private static volatile boolean isMovieStarting = false;

	/**
	 * 初始化
	 */
	public static void init() {
		moviePlayer = new MoviePlayer(GameActivity.gameActivity);
		initJNI();
	}

	/**
	 * 判断电影是否结束
	 * 
	 * @return true 电影已结束
	 */
	public static boolean isMovieFinished() {
		// Example: just after playMovie, the player's VideoView is still null, but isMovieStarting
		// keeps the result false until the UI runnable has started playback.
		boolean result = !isMovieStarting && moviePlayer.isMovieFinished();
		if (result) {
			needPlayMovie = false;
		}
		return result;
	}

	/**
	 * 暂停播放
	 */
	public static void pause() {
		moviePlayer.pause();
	}

	public static void playMovie(final String path, final boolean hasSkip) {
		needPlayMovie = true;
		isMovieStarting = true;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				moviePlayer.playMovie(path, hasSkip);
				isMovieStarting = false;
			}
		});
		
	}

	/**
	 * 资源释放
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable(){
		    @Override
			public void run(){
				VideoEngine.releaseJNI();
		    }
		});
		
		moviePlayer.purge();
		moviePlayer = null;
	}

	/**
	 * 播放
	 */
	public static void resume() {
		moviePlayer.resume();
	}

	public static void stop() {
		GameActivity.gameActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				moviePlayer.stop();
			}
		});
	}
}
