/*
 * Runs a Geocoder reverse lookup for one coordinate on a background thread and exposes the outcome
 * for polling. requestPlacemark clears the old result, sets RUNNING and starts the thread. The
 * thread either stores a D100LocationPlacemark and sets FINISH_SUCCESS, or sets FINISH_FAIL on an
 * empty list or any exception. Both shared fields are volatile and the thread writes mLastPlace
 * before mState, so a caller that sees FINISH_SUCCESS in checkState also sees the placemark in
 * getPlacemarkResult.
 */
package com.tallario.util.location;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.util.List;

//======================================================================
// D100LocationPlacemarkManager 
//======================================================================
public class D100LocationPlacemarkManager {
  	private final String TAG = "D100LocationPlacemarkManager";
    
	private Activity mActivity = null;
	
	private Geocoder mGeocoder;
	
	// state
	public enum State {
	    IDLE,
	    RUNNING,
	    FINISH_SUCCESS,
	    FINISH_FAIL
	}
	/**
	 * Starts at IDLE and never returns to it; a finished state lasts until the next request sets
	 * RUNNING.
	 */
	private volatile State mState;	
	
    // private
	private volatile D100LocationPlacemark mLastPlace = null;
	
	// DBG
	private boolean DBG_flag = false;
	/**
	 * Used only when DBG_flag is true: every second request then throws before the lookup (count 1
	 * proceeds, count 2 fails), which exercises the FINISH_FAIL path.
	 */
	private int DBG_cnt = 0;
	
	// constructor
	//==================================================================
	public D100LocationPlacemarkManager( Activity act ) {
		Log.d( TAG, TAG + ":: construct.");
        mActivity = act;
        // defaults
        mGeocoder = new Geocoder( mActivity );
        mState = State.IDLE;
        mLastPlace = null;
	}
	
	// Method
	//==================================================================
	//------------------------------------------------------------------
	// 逆ジオコーディングを別スレッドで開始
	//------------------------------------------------------------------
	public void requestPlacemark( double lat, double lon ) {
		// 既に実行中なら何もしない
		if( mState == State.RUNNING ) {
			// A request made while another is running is dropped, not queued, so its coordinates
			// are lost.
			Log.d( TAG, TAG + " : requestPlacemark already RUNNING.");
		}
		else {
			// 既存データクリア
			mLastPlace = null;
			// 実処理
			mState = State.RUNNING;
			final double _lat = lat;
			final double _lon = lon;
			new Thread ( new Runnable() {
				@Override
				public void run() {
					try {
						Log.d( TAG, TAG + " : requestPlacemark" + String.format("(%.6f, %.6f)", _lat, _lon));
						// != DBG
						if( DBG_flag ) {
							DBG_cnt++;
							if( (DBG_cnt % 2) == 0 ) {
								throw new Exception(TAG + ":: requestPlacemark > DBG Exception");
							}
						}
						// =! DBG 
						List <Address> _addressList = mGeocoder.getFromLocation( _lat, _lon, 1 ); 
						// The lookup asks for at most one address, so only index 0 is ever read.
						if (!(_addressList.isEmpty())) {
							Log.d( TAG, TAG + " : requestPlacemark -> GET");
							// 最大数設定が１なので０しか取得しない
							mLastPlace = getPlacemarkFromAddress( _addressList.get(0) );
							mState = State.FINISH_SUCCESS;
							Log.d( TAG, TAG + ":: mLastPlace=" + 
								String.format("(%.6f,%.6f) %s, %s, %s, %s, %s, %s, %s, %s",
									mLastPlace.lat, mLastPlace.lon,
									mLastPlace.countryCode,
									mLastPlace.postalcode,
									mLastPlace.country,
									mLastPlace.state,
									mLastPlace.locality,
									mLastPlace.sublocality,
									mLastPlace.thoroughfare,
									mLastPlace.subThoroughfare
								)
							);
						}
						else {
							Log.e( TAG, TAG + " : requestPlacemark -> FAIL");
							mState = State.FINISH_FAIL;
						}
					} catch( Exception e ) {
						// Any exception, from the Geocoder or from handling its result, ends in
						// FINISH_FAIL with no placemark.
						Log.e( TAG, TAG + " : requestPlacemark -> Exception");
						mState = State.FINISH_FAIL;
					}
				}
			}).start();
		}
	}	
	//------------------------------------------------------------------
	public State checkState() {
		return( mState );
	}
	
	//------------------------------------------------------------------
	public D100LocationPlacemark getPlacemarkResult() {
		// mLastPlace is cleared as soon as a new request starts and is returned only once that
		// request succeeds.
		return( (mState == State.FINISH_SUCCESS) ? mLastPlace : null );
	}
	
	//------------------------------------------------------------------
	public void cancelRequest() {
	}

	//------------------------------------------------------------------
    public static D100LocationPlacemark getPlacemarkFromAddress( Address adr ) {
		// Static, so an Address can be mapped without a manager. The admin area goes into state,
		// and null Address fields become empty strings through the placemark setters.
		D100LocationPlacemark plm = new D100LocationPlacemark();
		plm.lat = adr.getLatitude();
		plm.lon = adr.getLongitude();
		plm.setCountryCode(adr.getCountryCode());
		plm.setPostalcode(adr.getPostalCode());
		plm.setCountry(adr.getCountryName());
		plm.setState(adr.getAdminArea());
		plm.setLocality(adr.getLocality());
		plm.setSublocality(adr.getSubLocality());
		plm.setThoroughfare(adr.getThoroughfare());
		plm.setSubthoroughfare(adr.getSubThoroughfare());
		return( plm );
    }
	
}
