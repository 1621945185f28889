package com.tallario.util;

/**
 * Framerate counter
 * 
 * <pre>
 * E.g.)
 * D100FrameRate fps = new D100FrameRate();
 * ...
 * fps.count();    // call this where you need to measure framerate.
 * ...
 * float framerate = fps.getFrameRate();
 * </pre>
 */
public class D100FrameRate {
	/**
	 * Stays 0 until at least one second has passed since construction.
	 */
	private float framerate;
	private int count;
	private long basetime;


	public D100FrameRate() {
		basetime = System.currentTimeMillis();
	}

	public float getFrameRate() {
		return framerate;
	}
	public void count() {
		count++;

		long now = System.currentTimeMillis();
		if(now - basetime >= 1000) {
			// Frames scaled to one second by the real elapsed time, e.g. 63 frames in 1050 ms
			// gives 60.0.
			framerate = (float)(count * 1000) / (float)(now - basetime);
			basetime = now;
			count = 0;
		}
	}
}
