/*
 * Java end of the native location bridge: init stores the Activity and registers this object with
 * native code through initJNI, and native code then calls the private LM and LP methods. Native
 * code creates a D100LocationManager or a D100LocationPlacemarkManager through the create methods
 * and passes it back into every other call, which forwards to it. Booleans cross as ints (1 true,
 * 0 false), the last fix as nine doubles, and the placemark manager's state as a numeric code.
 */
package com.tallario.util.location;

import android.app.Activity;
import android.location.Location;

import java.util.Calendar;

//======================================================================
// D100LocationN2JManager
//======================================================================

public class D100LocationN2JManager {
	static String TAG = "D100LocationManagerN2JManager(Java)";
	private Activity mAppContext = null;
	
	// constructor
	//==================================================================
	public D100LocationN2JManager( ) {
	}	
	/**
	 * Must run before either create method, since both build their manager from mAppContext.
	 */
	public void init( Activity act ) {
		mAppContext = act;
    	initJNI(this);
	}
	
	// methods called from NDK
	//==================================================================
	
	//------------------------------------------------------------------
	// LocationManager
	private D100LocationManager LMcreateLocationManager( ) {
		D100LocationManager locman = new D100LocationManager(mAppContext);
		return(locman);
	}
	private int LMisAvailable( D100LocationManager locman ) {
		return( locman.isAvailable() ? 1 : 0 );
	}
	private int LMisGPSAvailable( D100LocationManager locman ) {
		return( locman.isGPSAvailable() ? 1 : 0 );
	}
	private int LMisNETAvailable( D100LocationManager locman ) {
		return( locman.isNETAvailable() ? 1 : 0 );
	}
	
	private void LMsetUseGPS( D100LocationManager locman, int flag ) {
		// Only exactly 1 means true; any other value, such as 2 or -1, turns the provider off.
		locman.setUseGPS( (1 == flag) );
	}
	private void LMsetUseNET( D100LocationManager locman, int flag ) {
		locman.setUseNET( (1 == flag) );
	}
	private int LMgetUseGPS( D100LocationManager locman ) {
		return( locman.getUseGPS() ? 1 : 0 );
	}
	private int LMgetUseNET( D100LocationManager locman ) {
		return( locman.getUseNET() ? 1 : 0 );
	}
	
	private void LMsetMinDistance( D100LocationManager locman, int minDistance) {
		locman.setMinDistance(minDistance);
	}
	/**
	 * The int is widened to long, so the largest limit reachable from here is 2147483647 ms, about
	 * 24.8 days.
	 */
	private void LMsetMaxElapsedTime( D100LocationManager locman, int maxTimeInMS ) {
		locman.setMaxElapsedTime(maxTimeInMS);
	}
	private void LMstartUpdatingLocation( D100LocationManager locman ) {
		locman.startUpdatingLocation();
	}
	private void LMstopUpdatingLocation( D100LocationManager locman ) {
		locman.stopUpdatingLocation();
	}
	private double[] LMgetLastLocation( D100LocationManager locman ) {
		double[] ret;
		Location loc = locman.getLastLocation();
		long utcMillsec = loc.getTime();
		// A zero time marks the placeholder from getLastLocation, meaning no fix has been stored
		// yet; it maps to all zeros with accuracy -1 in the last slot.
		if( utcMillsec == 0 ) {
			// 初期値の場合
			ret = new double[]{0, 0, 0, 0,0,0,0,0,-1};
		}
		else {
			// 日時変換
			Calendar cal = Calendar.getInstance();
	    	// Calendar.getInstance uses the device's default time zone, so the date and time
	    	// fields are local time, not UTC. Calendar.MONTH counts from 0, so adding 1 gives 1
	    	// for January through 12 for December.
	    	cal.setTimeInMillis(utcMillsec);
	    	// double[] setting
	    	// 0:year 1:month 2:day 3:hour 4:minute 5:second 6:lat 7:lon 8:GPS-accuracy
			ret = new double[]{
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH)+1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),
				loc.getLatitude(),
				loc.getLongitude(),
				loc.getAccuracy()
			};
		}
		return( ret );
	}
	
	//------------------------------------------------------------------
	// LocationPlacemarkManager
	private D100LocationPlacemarkManager LPcreateLocationPlacemarkManager( ) {
		D100LocationPlacemarkManager locman = new D100LocationPlacemarkManager(mAppContext);
		return(locman);
	}
	private void LPrequestPlacemark( D100LocationPlacemarkManager locman, double lat, double lon ) {
		locman.requestPlacemark(lat, lon);
	}
	private int LPcheckState( D100LocationPlacemarkManager locman ) {
		int ret = 0;
		// Maps IDLE to 0, RUNNING to 1, FINISH_SUCCESS to 2 and FINISH_FAIL to 99; a state
		// matching none of them leaves the default 0.
		D100LocationPlacemarkManager.State state = locman.checkState();
		if( state == D100LocationPlacemarkManager.State.IDLE ) {
			ret = 0;
		}
		else if( state == D100LocationPlacemarkManager.State.RUNNING ) {
			ret = 1;
		}
		else if( state == D100LocationPlacemarkManager.State.FINISH_SUCCESS ) {
			ret = 2;
		}
		else if( state == D100LocationPlacemarkManager.State.FINISH_FAIL ) {
			ret = 99;
		}
		return( ret );
	}	
	private D100LocationPlacemark LPgetPlacemarkResult( D100LocationPlacemarkManager locman ) {
		// Null unless the latest request finished successfully.
		return( locman.getPlacemarkResult() );
	}
	private void LPcancelRequest( D100LocationPlacemarkManager locman ) {
		locman.cancelRequest();
	}
		
	// native between
	//==================================================================
	private native void initJNI( Object thiz );
	
}
