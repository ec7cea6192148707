/*
 * EditText whose size can be fixed from code. initSize stores a width and height, and onMeasure
 * then sizes the view from them within the parent's constraints instead of from its text. When
 * either stored value is zero or less, measuring falls back to EditText's own. debug has an empty
 * body, so its log calls do nothing.
 */
package com.minelor.spartanwar.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
	private static final boolean DEBUG = false;
	private static final String TAG = "MyEditText";

	private int mWidth = 0;
	private int mHeight = 0;

	public MyEditText(Context context) {
		this(context, null);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Resolves one dimension. EXACTLY takes the parent's size, AT_MOST caps the preferred size,
	 * and UNSPECIFIED keeps it. For example, preferred 300 under AT_MOST 200 gives 200, and under
	 * EXACTLY 500 gives 500.
	 */
	private int measureDimension(int measureSpec, int defaultSize) {
		int result = defaultSize;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		debug(TAG, "measureDimension.............specMode: " + specMode);
		debug(TAG, "measureDimension.............specSize: " + specSize);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(defaultSize, specSize);
		}
		return result;
	}

	public void debug(String tag, String msg) {
	}

	/**
	 * 获取实际测量的高度
	 */
	public int getMeasureHeight() {
		return mHeight;
	}

	/**
	 * 获取实际测量的宽度
	 */
	public int getMeasureWidth() {
		return mWidth;
	}

	/**
	 * 初始化宽高(在onMeasure前调用)
	 */
	public void initSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		this.setWidth(mWidth);
		this.setHeight(mHeight);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		debug(TAG, "onMeasure.............");
		// Both stored sizes are needed; one unset dimension sends the whole measurement to
		// EditText.
		if (mWidth > 0 && mHeight > 0) {
			debug(TAG, "onMeasure.............mWidth: " + mWidth);
			debug(TAG, "onMeasure.............mHeight: " + mHeight);
			int width = measureDimension(widthMeasureSpec, mWidth);
			debug(TAG, "onMeasure.............width: " + width);
			int height = measureDimension(heightMeasureSpec, mHeight);
			debug(TAG, "onMeasure.............height: " + height);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
