/*
 * Adapter that receives the platform LocationListener callbacks, logs each one and forwards it to
 * a D100LocationListenerCallback with itself as the first argument. The owner creates one instance
 * per provider with a name such as "GPS" or "NET", so the callback can tell which registration an
 * event came from.
 */
package com.tallario.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class D100LocationListener implements LocationListener {
	
	String TAG = "D100LocationListener";
	public String name;

	/**
	 * Mirrors LocationListener with the originating listener added first; D100LocationManager
	 * implements it.
	 */
	public interface D100LocationListenerCallback {
		void onLocationChanged(D100LocationListener locLis, Location location);
		void onProviderDisabled(D100LocationListener locLis, String provider);
		void onProviderEnabled(D100LocationListener locLis, String provider);
		void onStatusChanged(D100LocationListener locLis, String provider, int status, Bundle extras);
	}
    
    /**
     * Must be non-null, because every override calls it without a check.
     */
    D100LocationListenerCallback callback;

    D100LocationListener( D100LocationListenerCallback cb, String _name ) {
    	callback = cb;
    	name = _name;
    }
	
	@Override
	public void onLocationChanged(Location location) {
        Log.d(TAG, TAG + " : onLocationChanged -> Provider=" + location.getProvider() + " : " + location.getLatitude()+", "+ location.getLongitude() );
        callback.onLocationChanged( this, location);
    }
	
	@Override
	public void onProviderDisabled(String provider) {
        Log.d( TAG, TAG + " : onProviderDisabled : " + provider );
        callback.onProviderDisabled( this, provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
        Log.d( TAG, TAG + " : onProviderEnabled : " + provider );
        callback.onProviderEnabled( this, provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d( TAG, TAG + " : onStatusChanged : " + provider + ", status=" + status );
        callback.onStatusChanged( this, provider, status, extras);
	}


}
