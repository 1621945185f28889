package com.tallario.util.sensor;

import android.content.Context;

/**
 * This is a manager to create D100DeviceOrientation JNI object.
 * It used for C++ to call Java directly.
 * Any call to this(Java) from C++ should be implemented in this class.
 */
public class D100DeviceOrientationN2JManager {
	static String TAG = "D100DeviceOrientationN2JManager(Java)";
	private Context mAppContext = null;

	/**
	 * Call it after create instance.
	 * @param appContext - Application context.
	 */
	public void init(Context appContext) {
		mAppContext = appContext;
		initJNI(this);
	
	}

	/**
	 * Every object shares the static sensor state, so several created objects still read one
	 * orientation.
	 */
	private D100DeviceOrientation N2JcreateJavaObject() {
		D100DeviceOrientation obj = new D100DeviceOrientation(mAppContext);		
		return obj;
	}

	private void N2Jprepare(D100DeviceOrientation obj) {
		obj.prepare();
	}

	private void N2JsetIdle(D100DeviceOrientation obj) {
		obj.setIdle();
	}
	
	/**
	 * Native code receives the enum ordinal, so reordering Orientation changes the numbers native
	 * code reads; UNKNOWN is 0.
	 */
	private int N2JcurrentOrientation(D100DeviceOrientation obj) {
		return obj.currentOrientation().ordinal();
	}
	
	/**
	 * Implemented in native code; used in Android only.
	 */
	private native void initJNI(Object obj);
	
}
