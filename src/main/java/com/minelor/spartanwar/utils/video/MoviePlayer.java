/*
 * Plays a full-screen video over the game by adding a VideoView, and optionally a skip button, to
 * the game activity's layout, and hides the GL view while it plays. Playback ends through
 * completion, a skip click or stop; each path makes the GL view visible again and removes the
 * views. playMovie first tears down any current view, so at most one VideoView exists at a time,
 * and its null state is what isMovieFinished reports. The skip button is built once and reused:
 * showing it restarts a fade-out animation whose end hides and disables it, and touching the video
 * toggles that cycle. Android requires these view changes on the UI thread.
 */
package com.minelor.spartanwar.utils.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.facebook.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

public class MoviePlayer implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, View.OnClickListener,
		Animation.AnimationListener, View.OnTouchListener {
	private static final String TAG = "MoviePlayer";
	private static final boolean DEBUG = false;

	private VideoView mVideoView = null;
	private ImageButton mSkipBtn = null;
	private Context mContext = null;
	private boolean mHasSkip = false;
	private Animation skipFadeoutAnim = null;
	private RelativeLayout.LayoutParams videoViewLp = null;
	private RelativeLayout.LayoutParams skipBtnLp = null;
	private boolean isAnimating = false;

	/**
	 * Builds the layout params, fade animation and skip button once. The button's params start at
	 * 0x0 so it takes no space until showSkipBtn(true) sets WRAP_CONTENT. The right margin scales
	 * with the screen, e.g. a 1280 px wide screen gives 1280 / 14 = 91 px.
	 */
	public MoviePlayer(Context context) {
		mContext = context;
		videoViewLp = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(),
				DeviceInfo.getScreenHeight());
		videoViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);

		skipBtnLp = new RelativeLayout.LayoutParams(0, 0);
		skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipBtnLp.rightMargin = DeviceInfo.getScreenWidth() / 14;
		skipBtnLp.bottomMargin = 15;

		skipFadeoutAnim = AnimationUtils.loadAnimation(this.mContext,
				R.anim.skip_fadeout_anim);
		// Keeps the faded final frame after the animation ends, so the button stays invisible
		// until onAnimationEnd collapses it.
		skipFadeoutAnim.setFillAfter(true);
		skipFadeoutAnim.setAnimationListener(this);

		mSkipBtn = new ImageButton(mContext);
		mSkipBtn.setImageResource(R.drawable.skip);
		mSkipBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mSkipBtn.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.movie_skip_btn_shape));
		mSkipBtn.setOnClickListener(this);
	}

	/**
	 * Creates a new VideoView on every play and requires GameActivity.gameActivity and its game
	 * layout to exist. The skip button is added after the video so RelativeLayout draws it on top.
	 */
	private void addVideoView() {
		mVideoView = new VideoView(mContext);
		GameActivity.gameActivity.getGameLayout().addView(mVideoView,
				videoViewLp);

		mVideoView.setOnTouchListener(this);

		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);

		if (mHasSkip) {
			GameActivity.gameActivity.getGameLayout().addView(mSkipBtn,
					skipBtnLp);
			mSkipBtn.startAnimation(skipFadeoutAnim);
			showSkipBtn(true);
		}
	}

	/**
	 * Does nothing when no video is showing. mHasSkip still holds the previous movie's value here
	 * because playMovie calls this before updating it, so the button is removed only if that movie
	 * added it.
	 */
	private void removeVideoView() {
		if (mVideoView != null) {
			if (mHasSkip) {
				GameActivity.gameActivity.getGameLayout()
						.removeView(mSkipBtn);
			}
			mVideoView.stopPlayback();
			GameActivity.gameActivity.getGameLayout()
					.removeView(mVideoView);
			mVideoView = null;
			System.gc();
		}
	}

	/**
	 * Shows or hides the button through its size and enabled state: WRAP_CONTENT and enabled, or
	 * 0x0 and disabled so it can't be clicked. Relies on mSkipBtn having been added with
	 * skipBtnLp, since it casts the button's current params.
	 */
	private void showSkipBtn(boolean isShow) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSkipBtn
				.getLayoutParams();
		if (isShow) {
			lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else {
			lp.width = 0;
			lp.height = 0;
		}
		mSkipBtn.setLayoutParams(lp);
		mSkipBtn.setEnabled(isShow);
	}

	/**
	 * 判断电影是否结束
	 * 
	 * @return true 电影已结束
	 */
	public boolean isMovieFinished() {
		return mVideoView == null;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The fade has finished, so the invisible button is collapsed and disabled.
		isAnimating = false;
		showSkipBtn(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		isAnimating = true;
	}

	@Override
	public void onClick(View view) {
		// Cancels the fade and hides the button before stop() restores the GL view and removes
		// both views.
		mSkipBtn.clearAnimation();
		showSkipBtn(false);
		stop();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Same teardown as stop(), minus stopPlayback, which removeVideoView calls anyway.
		GameActivity.gameActivity.mGLView.setVisibility(View.VISIBLE);
		removeVideoView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			DebugUtil.LogErr(TAG,
					"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			DebugUtil.LogErr(TAG, "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			DebugUtil.LogErr(TAG, "MEDIA_ERROR_UNKNOWN");
			break;
		default:
			break;
		}
		// Only logs; returning false leaves the error to the framework's default handling.
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any first-finger or extra-pointer down while skipping is allowed toggles the button:
		// during a fade it is cancelled and hidden, otherwise it is shown and the fade restarts.
		// Other events return false so they are not consumed.
		int action = event.getAction();
		boolean eventConsumed = true;
		if (mHasSkip
				&& (action == MotionEvent.ACTION_DOWN
						|| event.getActionMasked() == MotionEvent.ACTION_DOWN || event
						.getActionMasked() == MotionEvent.ACTION_POINTER_1_DOWN)) {
			if (isAnimating) {
				mSkipBtn.clearAnimation();
				showSkipBtn(false);
			} else {
				showSkipBtn(true);
				mSkipBtn.startAnimation(skipFadeoutAnim);
			}
		} else {
			eventConsumed = false;
		}
		return eventConsumed;
	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	/**
	 * Order matters: the old movie is removed before mHasSkip changes, addVideoView reads the new
	 * mHasSkip to decide on the button, and the GL view is hidden only after playback starts. path
	 * must parse as a URI.
	 */
	public void playMovie(String path, boolean hasSkip) {
		// 有可能有未播放完毕的电影, 所以先关掉
		removeVideoView();

		mHasSkip = hasSkip;

		addVideoView(); 

		mVideoView.setVideoURI(Uri.parse(path));
		mVideoView.requestFocus();
		mVideoView.start();
		GameActivity.gameActivity.mGLView.setVisibility(View.INVISIBLE);		
	}

	/**
	 * 资源释放
	 */
	public void purge() {
		removeVideoView();
		// With the context cleared, this player can't build a new VideoView, so it is not played
		// again after purge.
		mContext = null;
	}

	/**
	 * 播放
	 */
	public void resume() {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}

	public void stop() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			GameActivity.gameActivity.mGLView.setVisibility(View.VISIBLE);
			removeVideoView();
		}
	}

}
