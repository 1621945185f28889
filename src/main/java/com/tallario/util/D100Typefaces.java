package com.tallario.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces made from font files in assets, each made once and kept.
 */
public class D100Typefaces {
	private static final HashMap<String, Typeface> mCache = new HashMap<String, Typeface>();

	/** An empty or null path gives the default typeface. */
	public static Typeface get(Context context, String fontpath) {
		if (fontpath == null || fontpath.length() == 0) {
			return Typeface.DEFAULT;
		}
		// Locked so two threads cannot create the same font twice; a path whose font fails to load
		// throws, and nothing is kept for it.
		synchronized (mCache) {
			Typeface tf = mCache.get(fontpath);
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), fontpath);
				mCache.put(fontpath, tf);
			}
			return tf;
		}
	}
}
