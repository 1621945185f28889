package com.tallario.util;

/**
 * An image handed to native code: its ARGB pixels row by row, with its width and height.
 */
public class D100ImageN2J {
	public final int[] argb;
	public final int width;
	public final int height;

	public D100ImageN2J(int[] argb, int width, int height) {
		// The array is held as passed; the fields are final, but the pixels are not.
		this.argb = argb;
		this.width = width;
		this.height = height;
	}
}
