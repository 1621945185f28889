/*
 * Tracks coarse device orientation from the accelerometer. prepare registers this object as a
 * listener, and each reliable accelerometer event updates a low-pass gravity estimate.
 * calcOrientation then picks the axis with the largest squared gravity component and, if that
 * component is beyond ±5, stores the matching Orientation. currentOrientation returns the last
 * stored value, which persists across setIdle. The sensor manager, sensor, gravity filter and
 * orientation are static and shared by all instances, while the registration flag is per instance.
 */
package com.tallario.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * A helper class to check device orientation,
 * it will work with NDK.
 *
 */
public class D100DeviceOrientation implements SensorEventListener {
	static String TAG = "D100DeviceOrientation";
	
	/**
	 * D100DeviceOrientationN2JManager hands native code the ordinal, so reordering these constants
	 * changes the integers native code receives.
	 */
	public enum Orientation {
		UNKNOWN,
		PORTRAIT_Normal,
		PORTRAIT_UpsideDown,
		LANDSCAPE_HomeButtonRight,
		LANDSCAPE_HomeButtonLeft,
		FLAT_FaceUp,
		FLAT_FaceDown
	}

	/**
	 * Static, so only the first constructor call looks up the service and the sensor.
	 */
	private static SensorManager mSensorManager = null;
	private static Sensor mAccelerometer = null;
	private boolean mRegisterListenerDone = false;
	/**
	 * Reported until the first reading decisive enough to replace it.
	 */
	private static Orientation mOrientation = Orientation.PORTRAIT_Normal;
	
	/**
	 * Starts at zero, so the filter must converge before any axis passes the threshold.
	 */
	private static float[] mGravity = {0.0f, 0.0f, 0.0f};
	private static float[] mLinearAcceleration = {0.0f, 0.0f, 0.0f};

	
	public D100DeviceOrientation(Context context) {
		if (mSensorManager == null) {
			mSensorManager =  (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		}
		
		if (mAccelerometer == null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}
	
	public void prepare() {
		// The flag prevents registering the same listener twice; setIdle clears it so prepare can
		// register again.
		if (! mRegisterListenerDone) {
			mRegisterListenerDone = true;
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void setIdle() {
		if (mRegisterListenerDone) {
			mSensorManager.unregisterListener(this);
			mRegisterListenerDone = false;
		}
	}

	public Orientation currentOrientation() {
		return mOrientation;
	}
	

	

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.i(TAG, TAG+"::onAccuracyChanged");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {	
		// Unreliable events leave the gravity estimate untouched.
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			return;
		}
		
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		
		// Low-pass filter to isolate gravity from the raw acceleration.
		final float alpha = 0.8f;
		// Each axis moves 20% of the way toward the raw value. With a steady 9.8 on y, gravity is
		// 1.96, 3.53, 4.78, then 5.79, so the fourth event is the first to exceed 5.
		mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
		mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
		mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
	
		mLinearAcceleration[0] = event.values[0] - mGravity[0];
		mLinearAcceleration[1] = event.values[1] - mGravity[1];
		mLinearAcceleration[2] = event.values[2] - mGravity[2];	
		
		calcOrientation();
	}

	private void calcOrientation() {
		Orientation ori = Orientation.UNKNOWN;
		final float th = 5.0f;
		float fGx2 = mGravity[0] * mGravity[0];
		float fGy2 = mGravity[1] * mGravity[1];
		float fGz2 = mGravity[2] * mGravity[2];
		
		// Strict comparisons send ties to the z branch. Gravity (6,6,2) ties x and y, tests z=2,
		// and yields UNKNOWN.
		if (fGx2 > fGy2 && fGx2 > fGz2) {
			if (mGravity[0] > th) {
				ori = Orientation.LANDSCAPE_HomeButtonRight;
			} else if (mGravity[0] < -th) {
				ori = Orientation.LANDSCAPE_HomeButtonLeft;
			}
		} else if (fGy2 > fGx2 && fGy2 > fGz2) {
			if (mGravity[1] > th) {
				ori = Orientation.PORTRAIT_Normal;
			} else if (mGravity[1] < -th) {
				ori = Orientation.PORTRAIT_UpsideDown;
			}
		} else {
			if (mGravity[2] > th) {
				ori = Orientation.FLAT_FaceUp;
			} else if (mGravity[2] < -th) {
				ori = Orientation.FLAT_FaceDown;
			}
		}
				
		boolean change = false;
		// UNKNOWN is never stored, so a tilt near the threshold keeps the previous orientation
		// rather than resetting it.
		if (ori == Orientation.UNKNOWN) {
			 // Do-NOT change
		} else {
			change = (mOrientation != ori);
		}
		
		if (change) {
			mOrientation = ori;
		}
	}
	
	@SuppressWarnings("unused")
	private void show_dbg(Orientation ori) {
		switch (ori) {
		case PORTRAIT_Normal:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> PORTRAIT_Normal", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		case PORTRAIT_UpsideDown:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> PORTRAIT_UpsideDown", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		case LANDSCAPE_HomeButtonRight:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> LANDSCAPE_HomeButtonRight", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		case LANDSCAPE_HomeButtonLeft:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> LANDSCAPE_HomeButtonLeft", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		case FLAT_FaceUp:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> FLAT_FaceUp", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		case FLAT_FaceDown:
			Log.i(TAG, TAG+":: "+ String.format("G=(%.2f,%.2f,%.2f) -> FLAT_FaceDown", 
					mGravity[0], mGravity[1], mGravity[2]));
			break;
		default:
			break;
		}
	}
}
