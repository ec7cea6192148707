package com.minelor.spartanwar.utils.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view that fills the window and reports its size after each layout in which it
 * changed. With adjustResize the window shrinks when the soft keyboard shows, so this is the
 * visible size.
 */
public class ViewSizeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnResizeListener {
		void onWindowResize(int w, int h);
	}

	private final View mView;
	private final OnResizeListener mListener;
	private int mWidth = 0;
	private int mHeight = 0;

	public ViewSizeObserver(View view, OnResizeListener listener) {
		mView = view;
		mListener = listener;
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		int w = mView.getWidth();
		int h = mView.getHeight();
		if (w > 0 && h > 0 && (w != mWidth || h != mHeight)) {
			mWidth = w;
			mHeight = h;
			mListener.onWindowResize(w, h);
		}
	}
}
