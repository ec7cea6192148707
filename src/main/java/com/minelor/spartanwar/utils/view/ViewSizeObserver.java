package com.minelor.spartanwar.utils.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view that fills the window and reports the window's visible size after each layout in
 * which it changed. With adjustResize the window shrinks when the soft keyboard shows; a
 * fullscreen window keeps its size, and its visible display frame ends at the keyboard.
 */
public class ViewSizeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnResizeListener {
		void onWindowResize(int w, int h);
	}

	private final View mView;
	private final OnResizeListener mListener;
	private int mWidth = 0;
	private int mHeight = 0;
	private final Rect mFrame = new Rect();

	public ViewSizeObserver(View view, OnResizeListener listener) {
		mView = view;
		mListener = listener;
		// Stays registered for as long as the view's tree observer lives; nothing here removes it.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		int w = mView.getWidth();
		mView.getWindowVisibleDisplayFrame(mFrame);
		// The visible frame ends at the keyboard. A view 1920 tall with the keyboard top at 1100
		// reports 1100.
		int h = Math.min(mView.getHeight(), mFrame.bottom);
		// Zero sizes, as seen before the first layout, are ignored, and an unchanged size is not
		// reported twice.
		if (w > 0 && h > 0 && (w != mWidth || h != mHeight)) {
			mWidth = w;
			mHeight = h;
			mListener.onWindowResize(w, h);
		}
	}
}
