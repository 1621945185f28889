/*
 * Java end of a native-to-Java bridge for device info: init keeps the context and hands this
 * object to native code through initJNI, and native code then calls the private N2J methods.
 * Native code first gets a D100DeviceInfo from N2JcreateJavaObject and passes it back into each
 * getter, which forwards it the stored context.
 */
package com.tallario.util.device;

import android.content.Context;

//======================================================================
// D100DeviceInfoN2JManager
//======================================================================

public class D100DeviceInfoN2JManager {
	static String TAG = "D100DeviceInfoN2JManager(Java)";
	private Context mAppContext = null;
	
	// constructor
	//==================================================================
	public D100DeviceInfoN2JManager( ) {
	}	
	/**
	 * The getters that take a context read mAppContext, so init must run before any of them; until
	 * then they pass null.
	 */
	public void init( Context context ) {
		mAppContext = context;
    	initJNI(this);
	}
	
	// methods called from NDK
	//==================================================================
	//------------------------------------------------------------------
	// D100DeviceInfo
	private D100DeviceInfo N2JcreateJavaObject( ) {
		D100DeviceInfo obj = new D100DeviceInfo();
		return(obj);
	}
	private String N2JgetDeviceCode( D100DeviceInfo obj ) {
		return(obj.getDeviceCode());
	}
	private String N2JgetUAString( D100DeviceInfo obj ) {
		return( obj.getUAString(mAppContext) );
	}
	private String N2JgetAppliName( D100DeviceInfo obj ) {
		return( obj.getAppliName(mAppContext) );
	}
	private String N2JgetVersion( D100DeviceInfo obj ) {
		return( obj.getVersion(mAppContext) );
	}
	private String N2JgetOSVersion( D100DeviceInfo obj ) {
		return( obj.getOSVersion(mAppContext) );
	}
	
	// native between
	//==================================================================
	private native void initJNI( Object thiz );
	
}
