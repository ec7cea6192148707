/*
 * Layout that handles the soft keyboard in two ways. While TextInput is showing, it catches the
 * back key before the IME sees it and hands a completed press to an IMEBackKeyListener. It also
 * receives window heights through onWindowResize and keeps a reference screen height. It reports
 * to an OnWindowResizeListener only height changes larger than a fifth of that height, treating
 * them as the keyboard opening or closing. reSetParam returns this tracking to its unset state.
 */
package com.minelor.spartanwar.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;

public class MyRelativeLayout extends RelativeLayout implements ViewSizeObserver.OnResizeListener {
	public static final boolean DEBUG = false;
	public static final String TAG = "MyRelativeLayout";
	
	public static int sWidth = 0;
	public static int sHeight = 0;

	/**
	 * 系统IME（软键盘）返回键监听器
	 */
	public interface IMEBackKeyListener {
		public void onIMEBackKeyPressed();
	}

	private IMEBackKeyListener imeBackKeyListener = null;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// 仅在文本输入框显示时拦截返回键
		if (TextInput.isShowing && imeBackKeyListener != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (state != null) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					state.startTracking(event, this);
					return true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled() && state.isTracking(event)) {
					imeBackKeyListener.onIMEBackKeyPressed();
					return true;
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * 获取到返回键监听器
	 */
	public IMEBackKeyListener getImeBackKeyListener() {
		return imeBackKeyListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// While text input is open and no movie is requested, height is measured AT_MOST the
		// screen height.
		if (TextInput.isShowing && !VideoEngine.needPlayMovie) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					DeviceInfo.getScreenHeight(), MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	// 传给父类的新尺寸为旧尺寸
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(oldw, oldh, oldw, oldh);
	}

	/**
	 * The height fields use -1 for unset. mScreenHeight is the reference full height, and
	 * mOldHeight is the baseline that each new height is compared with.
	 */
	private boolean mIsFirstInit = false;
	private int mCurHeight = -1;
	private int mOldHeight = -1;
	private int mScreenHeight = -1;
	private int mCurScreenHeight = -1;

	private OnWindowResizeListener mOnWindowResizeListener;

	public void debug(String tag, String msg) {
	}

	private boolean checkMaybeSoftBoard(int deltaY) {
		// Example: with mScreenHeight 1920 the threshold is 384, so a 600 px drop counts as a
		// keyboard and a 100 px change does not. While mScreenHeight is -1, -1 / 5 is 0, so any
		// nonzero change passes.
		return Math.abs(deltaY) > mScreenHeight / 5;
	}

	/**
	 * A small change leaves mOldHeight as it was, so later heights are still measured against the
	 * same baseline. mIsFirstInit is reported once with the first keyboard-sized change after a
	 * new full height and then cleared.
	 */
	private void dealChange(int height) {
		mCurHeight = height;
		int dh = mCurHeight - mOldHeight;
		debug("onWindowResize", "dh: " + dh);
		if (null != mOnWindowResizeListener && checkMaybeSoftBoard(dh)) {
			 // The listener returns the height to measure from next; callbacks happen only for a
			 // keyboard-sized change.
			 mOldHeight = mOnWindowResizeListener.onWindowResize(0, dh, 0,
			 mCurHeight,mIsFirstInit,mScreenHeight,mCurScreenHeight);
			 mIsFirstInit = false;
		}
	}

	/**
	 * 窗口尺寸变化回调
	 */
	@Override
	public void onWindowResize(int w, int h) {
		debug("onWindowResize", "width: " + w);
		debug("onWindowResize", "height: " + h);
		if (null == GameActivity.gameActivity) {
			debug("onWindowResize", "GameActivity.gameActivity == null");
			return;
		}
		mCurScreenHeight = GameActivity.gameActivity.getWindowManager()
				.getDefaultDisplay().getHeight();
		debug("onWindowResize", "mCurScreenHeight: " + mCurScreenHeight);
		debug("onWindowResize", "mScreenHeight: " + mScreenHeight);
		debug("onWindowResize", "sHeight: " + sHeight);

		// A height above the reference is taken as a new full-height reading. If the display
		// reports less than h, h becomes the reference and processing stops. Otherwise the display
		// height is used, raised to sHeight and stopped if it is smaller.
		if (h > mScreenHeight) {
			mIsFirstInit = true;
			if (mCurScreenHeight < h) {
				mScreenHeight = h;
				return;
			}
			mScreenHeight = mCurScreenHeight;
			if (mScreenHeight < sHeight) {
				mScreenHeight = sHeight;
				return;
			}
		}

		// Example: from reset with h 1800, a display of 1920 and sHeight 0, the reference becomes
		// 1920 and the baseline becomes 1920. dealChange(1800) then gives dh -120, below 384, so
		// no callback fires.
		if (mOldHeight == -1) {
			mOldHeight = mScreenHeight;
			dealChange(h);
		} else {
			dealChange(h);
		}

	}

	/**
	 * 设置键盘返回键监听器
	 */
	public void setImeBackKeyListener(IMEBackKeyListener imeBackKeyListener) {
		this.imeBackKeyListener = imeBackKeyListener;
	}

	/**
	 * 注册用户界面高度变化监听器由此处产生变化
	 */
	public void setOnWindowResizeListener(
			OnWindowResizeListener onWindowResizeListener) {
		mOnWindowResizeListener = onWindowResizeListener;
	}

	/**
	 * 用户界面高度变化监听器
	 */
	public interface OnWindowResizeListener {
		int onWindowResize(int w, int dh, int oldw, int curHeight, boolean isFirstInit,int screenHeight,int curScreenHeight);
	}

	/**
	 * The next onWindowResize re-establishes the reference height and the baseline from scratch.
	 */
	public void reSetParam() {
		mCurHeight = -1;
		mOldHeight = -1;
		mScreenHeight = -1;
		mCurScreenHeight = -1;
		mIsFirstInit = false;
	}
}
