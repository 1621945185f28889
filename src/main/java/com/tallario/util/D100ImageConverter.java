package com.tallario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class D100ImageConverter {
	/**
	 * Decodes an encoded image (PNG, JPEG, ...) to ARGB pixels, row by row; sizes gets its width at
	 * index 0 and its height at index 1. Bytes that do not decode give null and a size of 0x0.
	 */
	public static int[] extractARGBArrayFromImage(byte[] src, int[] sizes) {
		// Zeroed first, so every path that returns null leaves 0 x 0; sizes needs at least two
		// entries.
		sizes[0] = 0;
		sizes[1] = 0;
		Bitmap bmp = (src == null) ? null : BitmapFactory.decodeByteArray(src, 0, src.length);
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] argb = new int[w * h];
		bmp.getPixels(argb, 0, w, 0, 0, w, h);
		sizes[0] = w;
		sizes[1] = h;
		return argb;
	}
}
