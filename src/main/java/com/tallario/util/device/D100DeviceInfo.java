/*
 * Reports device and app facts as plain strings: the device model, the WebView user-agent, the
 * app's label, its version name and the OS release. Each getter reads from the platform on every
 * call and stores nothing, so no result is kept between calls.
 */
package com.tallario.util.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

//==================================================================
// D100DeviceInfo
//==================================================================

public class D100DeviceInfo {
	Context mContext;
	
	// constructor
	//==================================================================
	public D100DeviceInfo( ) {
	}	
	
	// method
	//==================================================================
	// Device code name
	public String getDeviceCode() {
		return(android.os.Build.MODEL);
	}
	
	//------------------------------------------------------------------
	// User Agent string
	public String getUAString(Context context) {
		// A throwaway WebView is built only to read its default user-agent and is destroyed right
		// after, so each call pays the cost of creating one.
		WebView web = new WebView(context);
		String UAString = web.getSettings().getUserAgentString();
		web.destroy();
		return( UAString);
	}
	
	//------------------------------------------------------------------
	// Application Name
	public String getAppliName(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = null;
		try {
			// GET_ACTIVITIES is needed so that info.activities is filled, and the label of the
			// first declared activity is used as the app name. If the lookup fails, or the
			// activities array is null or empty, the exception is swallowed and null is returned.
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES); 
			packageName = info.activities[0].loadLabel(pm).toString();
		} catch (Exception e) { }
		return(packageName);
	}
	
	//------------------------------------------------------------------
	// versionName
	// Application の Version
	public String getVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String version = null;
		try {
			// Flags of 0 are enough because only versionName is read; a failed lookup returns
			// null.
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0); 
			version = info.versionName;
		} catch (Exception e) { }
    	return(version);
	}
	//------------------------------------------------------------------
	// OSのバージョン
	public String getOSVersion(Context context) {
		return( android.os.Build.VERSION.RELEASE );
	}
	
}
