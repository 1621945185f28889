/*
 * Wraps the system LocationManager for one Activity. Callers choose providers with
 * setUseGPS/setUseNET and set thresholds; startUpdatingLocation then registers one
 * D100LocationListener on the main looper for each chosen provider that is enabled, and those
 * listeners report back through the callback methods here. onLocationChanged keeps a single best
 * fix in mLastLocation, replacing it when it is stale or when a more precise fix arrives, and
 * getLastLocation returns that fix or a placeholder. Only stopUpdatingLocation drops the listener
 * references.
 */
package com.tallario.util.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Date;

//======================================================================
// D100LocationManager 
//======================================================================
public class D100LocationManager implements D100LocationListener.D100LocationListenerCallback {
	
    private final String TAG = "D100LocationManager";
    
	private Activity mActivity = null;
	
	/**
	 * Null when the device offers no location service; start, stop and the availability checks
	 * test it first, so they then do nothing or report false. onProviderDisabled can only fire
	 * after a registration, and a registration needs this object.
	 */
	private LocationManager mLocMan = null;
	
    private boolean mUseGPS = false;
    private D100LocationListener mLocLisGPS = null;
    
    private boolean mUseNET = false;
    private D100LocationListener mLocLisNET = null;
     
    // private
	private float mMinDistance;
	/**
	 * Maximum age, in milliseconds, of the stored fix; after it any new fix replaces the stored
	 * one regardless of accuracy.
	 */
	private long mMaxElapsedMilliSec;
	/**
	 * Passed as minTime to requestLocationUpdates; 0 asks for updates as often as the provider
	 * delivers them.
	 */
	private long mMinTime;
	
    // private
	private Location mLastLocation = null;
	
	// constructor
	//==================================================================
	public D100LocationManager( Activity act ) {
		Log.d( TAG, TAG + ":: construct.");
        mActivity = act;

        // defaults
        mMinDistance = 500.0f; // 距離の変化[m]
        // 3*60*1000 = 180000 ms, which is three minutes.
        mMaxElapsedMilliSec = 3*60*1000; // 前回の記録からの経過時間[ms]
        mMinTime = 0;
	    mLastLocation = null;
        mUseGPS = false;
        mUseNET = false;
        
    	mLocMan = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
    	if( mLocMan == null ) {
    		Log.e( TAG, TAG + ":: ERROR : This device has no functions for location service.");
    	}	
	}
	
	// method
	//==================================================================
	//------------------------------------------------------------------
	// ロケーションサービスの利用可否
	//------------------------------------------------------------------
	// GPS/NETWORKのどれかが利用可能であればTrue
	public boolean isAvailable() {
		// True if either provider is enabled in system settings, whatever mUseGPS and mUseNET say.
		return( isGPSAvailable() || isNETAvailable() );
	}
	// GPSが利用可能であればTrue
	public boolean isGPSAvailable() {
		return( mLocMan != null && mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER) );
	}
	// NETWORKが利用可能であればTrue
	public boolean isNETAvailable() {
		return( mLocMan != null && mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) );
	}
	
	//------------------------------------------------------------------
	// GPS/NETの利用制御 [setting]
	//------------------------------------------------------------------
	public void setUseGPS( boolean flag ) {
		// Read only by startUpdatingLocation, so a change made while updates run takes effect at
		// the next start.
		mUseGPS = flag;
	}
	public void setUseNET( boolean flag ) {
		mUseNET = flag;
	}
	// GPS/NETの利用制御 [getting]
	public boolean getUseGPS() {
		return(mUseGPS);
	}
	public boolean getUseNET() {
		return(mUseNET);
	}
	
	//------------------------------------------------------------------
	// GPSサービス起動パラメータ
	//------------------------------------------------------------------
	public void setMinDistance( int minDistance ) {
		// Stored as float metres; takes effect at the next startUpdatingLocation.
		mMinDistance = minDistance;
	}
	public void setMaxElapsedTime( long maxTimeInMS ) {
		mMaxElapsedMilliSec = maxTimeInMS;
	}
	public void setMinTime( long minTime ) {
		mMinTime = minTime;
	}
	
	//------------------------------------------------------------------
	// GPS測位開始
	//------------------------------------------------------------------
	public void startUpdatingLocation() {
		if( mLocMan != null ) {
        	Log.d( TAG, TAG + ":: startUpdatingLocation");
			boolean providerOKFlag = false;
			// Listeners are bound to the main looper, so their callbacks, and with them
			// onLocationChanged here, run on the main thread whichever thread called this method.
			Looper looper = Looper.getMainLooper();
			// GPS起動
	    	if( mUseGPS ) {
	    		if( mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
		        	Log.d( TAG, TAG + ":: -> GPS_PROVIDER enabled, service started" );
		        	providerOKFlag = true; 
	                // A new listener is made on each start; stopUpdatingLocation needs this
	                // reference to unregister it.
	                mLocLisGPS = new D100LocationListener( this, "GPS" );
			    	mLocMan.requestLocationUpdates( 
			    		LocationManager.GPS_PROVIDER,
			    		mMinTime, // ロケーションを更新する場合の最低時間間隔[ms]
			    		mMinDistance, // ロケーションを更新するための距離[m]
			    		mLocLisGPS,
			    		looper
			    	);
	    		}
	    		else {
		        	Log.d( TAG, TAG + ":: -> GPS_PROVIDER disabled" );
	    		}		    	
	    	}
	    	else {
	        	Log.d( TAG, TAG + ":: -> GPS_PROVIDER no-use" );
	    	}
	    	// ネットワーク起動
	    	if( mUseNET ) {
	    		if( mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
		        	Log.d( TAG, TAG + ":: -> NETWORK_PROVIDER enabled, service started" );
		        	providerOKFlag = true;
	                mLocLisNET = new D100LocationListener( this, "NET" );
			    	mLocMan.requestLocationUpdates(
			    		LocationManager.NETWORK_PROVIDER,
			    		mMinTime, // ロケーションを更新する場合の最低時間間隔[ms]
			    		mMinDistance, // ロケーションを更新するための距離[m]
			    		mLocLisNET,
			    		looper
			    	);
	    		}
	    		else {
		        	Log.d( TAG, TAG + ":: -> NETWORK_PROVIDER disabled" );
	    		}		    	
	    	}
	    	else {
	        	Log.d( TAG, TAG + ":: -> NETWORK_PROVIDER no-use" );
	    	}
	    	// 確認
	    	if( !providerOKFlag ) {
	        	// providerOKFlag only drives this log; the method returns normally even when no
	        	// provider was started.
	        	Log.e( TAG, TAG + ":: -> no-Provider, no-service started" );
	    	}
		}
	}
	
	//------------------------------------------------------------------
	// GPS測位終了
	//------------------------------------------------------------------
	public void stopUpdatingLocation() {
		if( mLocMan != null ) {
        	Log.d( TAG, TAG + ":: stopUpdatingLocation");
        	// GPS終了
        	if( mLocLisGPS != null ) {
				// Clearing the field after removal lets a later start create and register a new
				// listener.
				mLocMan.removeUpdates(mLocLisGPS);
				mLocLisGPS = null;
	    	}
        	// ネットワーク測位終了
        	if( mLocLisNET != null ) {
				mLocMan.removeUpdates(mLocLisNET);
				mLocLisNET = null;
	    	}
		}
	}
	
	//------------------------------------------------------------------
	// 直前のGPS情報取得
	//------------------------------------------------------------------
	public Location getLastLocation() {
		// Before any fix has been stored, a placeholder is returned with time 0 and accuracy -1;
		// D100LocationN2JManager recognises it by the zero time.
		Location loc = null;
		if( mLastLocation == null ) {
			loc = new Location( LocationManager.GPS_PROVIDER );
			loc.setTime( 0 );
			loc.setAccuracy( -1.0f );
		}
		else {
			// The stored object itself is returned, and after a replacement its time is the moment
			// it was stored, not the provider's fix time.
			loc = mLastLocation;
		}
		return( loc );
	}
	
	//------------------------------------------------------------------
	// D100LocationListener からの通知
	//------------------------------------------------------------------
	@Override
	public void onLocationChanged(D100LocationListener locLis, Location location) {
        Log.d( TAG, TAG + " : onLocationChanged -> Listener=" + locLis.name + " Time=" + location.getTime() + " Provider=" + location.getProvider() + " : " + location.getLatitude()+", "+ location.getLongitude() + ", acc=" + location.getAccuracy() );
        // 格納判断
        if( mLastLocation == null ) {
        	// 初回格納
        	Log.d( TAG, TAG + " : mLastLocation set first time");
        	// The first fix is kept as delivered, with its own fix time.
        	mLastLocation = location;
        }
        else {
        	boolean updateFlag = false;
        	// 現在時刻
            long currentMilliSec = new Date().getTime();
        	// 直前からの経過時間[ms]算出
            long elapsedmillsec = currentMilliSec - mLastLocation.getTime();
            // After the first replacement the stored time is the wall-clock time of storing, so
            // this measures time since storing. With the default 180000 ms, a fix stored at t=0 is
            // replaced by any fix arriving at t=200000, but by one arriving at t=60000 only if
            // that one is more precise.
            if( elapsedmillsec > mMaxElapsedMilliSec ) {
            	// 一定時間経過
            	Log.d( TAG, TAG + " : elapsedmillsec(=" + elapsedmillsec + ") > mMaxElapsedMilliSec(=" + mMaxElapsedMilliSec + ")");
            	updateFlag = true;
            }
            else if( location.getAccuracy() < mLastLocation.getAccuracy() ) {
            	// 精度更新
            	Log.d( TAG, TAG + " : location:Accuracy(=" + location.getAccuracy() + ") > mLastLocation:Accuracy(=" + mLastLocation.getAccuracy() + ")");
            	// getAccuracy is a radius in metres, so a smaller value is better: a 20 m fix
            	// replaces a stored 35 m fix, a 50 m fix does not.
            	updateFlag = true;
            }
            if( updateFlag ) {
            	// 格納
            	Log.d( TAG, TAG + " : mLastLocation updated");
            	// Stamping the kept fix with the current time restarts the staleness clock; this
            	// changes the Location object received from the platform.
            	location.setTime( currentMilliSec ); 
            	mLastLocation = location;
            }
        }
    }
	
	@Override
	public void onProviderDisabled(D100LocationListener locLis, String provider) {
        Log.d( TAG, TAG + " : onProviderDisabled : Listener=" + locLis.name + " Provider=" + provider );
        // Unregisters only the listener whose provider was turned off. The field keeps its
        // reference and onProviderEnabled only logs, so that provider stays silent until
        // startUpdatingLocation runs again.
        mLocMan.removeUpdates(locLis);
	}

	@Override
	public void onProviderEnabled(D100LocationListener locLis, String provider) {
        Log.d( TAG, TAG + " : onProviderEnabled : Listener=" + locLis.name + " Provider=" + provider );
	}

	@Override
	public void onStatusChanged(D100LocationListener locLis, String provider, int status, Bundle extras) {
        Log.d( TAG, TAG + " : onStatusChanged : Listener=" + locLis.name +  " Provider=" + provider + ", status=" + status );
	}

}
