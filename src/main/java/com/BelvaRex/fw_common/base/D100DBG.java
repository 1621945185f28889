package com.BelvaRex.fw_common.base;

import android.util.Log;

/**
 * Debug log of one class: each line goes to android.util.Log under the tag, led by the class name.
 */
public class D100DBG {
	private final String mTag;
	private final String mClassName;

	public D100DBG(String tag, String className) {
		mTag = tag;
		mClassName = className;
	}

	public void logD(String msg) {
		// The class name goes straight before the message with no separator added between them.
		Log.d(mTag, mClassName + msg);
	}

	public void logW(String msg) {
		Log.w(mTag, mClassName + msg);
	}

	public void logE(String msg) {
		Log.e(mTag, mClassName + msg);
	}
}
