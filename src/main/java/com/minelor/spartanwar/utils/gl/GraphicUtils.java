package com.minelor.spartanwar.utils.gl;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns GL frames into Android bitmaps.
 */
public class GraphicUtils {

	/**
	 * Reads the current frame. GL gives the rows bottom-up and each pixel as RGBA bytes, which a
	 * little-endian int holds as ABGR; the bitmap wants rows top-down and ARGB ints.
	 */
	public static Bitmap savePixels(int w, int h, GL10 gl) {
		int[] glPixels = new int[w * h];
		int[] pixels = new int[w * h];
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(glPixels));
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int pixel = glPixels[row * w + col];
				int red = pixel & 0xff;
				int blue = (pixel >> 16) & 0xff;
				// Swaps red and blue and flips the row, with alpha and green kept. For example,
				// 0xFF3322AA becomes 0xFFAA2233, and GL row 0 becomes the last bitmap row.
				pixels[(h - row - 1) * w + col] = (pixel & 0xff00ff00) | (red << 16) | blue;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
