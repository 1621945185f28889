/*
 * Holds one reverse-geocoded address: coordinates plus eight text fields. The text fields start as
 * empty strings, and every setter turns null into "". Each setter then re-evaluates _check, so
 * hasValue reports whether at least one text field is non-empty; lat and lon have no effect on it.
 * copy goes through the same setters, so the destination's flag is recomputed rather than copied.
 */
package com.tallario.util.location;

//======================================================================
// D100LocationPlacemark
//======================================================================

public class D100LocationPlacemark {
	
  	private final String TAG = "D100LocationPlacemark";

	public double lat;
	public double lon;
	public String countryCode;
	public String postalcode;
	public String country;
	public String state;
	public String locality;
	public String sublocality;
	public String thoroughfare;
	public String subThoroughfare;
	/**
	 * Cached result of _check; it matches the fields only when they are changed through the
	 * setters, since the public fields can also be assigned directly.
	 */
	private boolean _initFlag;
	
	// constructor
	//==================================================================
	public D100LocationPlacemark( ) {
    	_init();
	}
	
	private void _init() {
		_initFlag = false;
		lat = 0.0;
		lon = 0.0;
		countryCode = "";
		postalcode = "";
		country = "";
		state = "";
		locality = "";
		sublocality = "";
		thoroughfare = "";
		subThoroughfare = "";
	}
	
	/**
	 * Example: with every field empty except locality "X" this gives true; setting locality back
	 * to null then gives false.
	 */
	boolean _check() {
		return( countryCode.length() > 0 ||
				postalcode.length() > 0 ||
				country.length() > 0 ||
				state.length() > 0 ||
				locality.length() > 0 ||
				sublocality.length() > 0 ||
				thoroughfare.length() > 0 ||
				subThoroughfare.length() > 0					
		);
	}
	
	/**
	 * Clears all fields, coordinates included, and sets hasValue back to false.
	 */
	public void reset() {
		_init();
	}
	
	// method
	//==================================================================
	public void setCountryCode( String value ) {
		if( value != null ) {
			countryCode = value;
		}
		else {
			countryCode = "";
		}
		_initFlag = _check();
	}
	public void setPostalcode( String value ) {
		if( value != null ) {
			postalcode = value;
		}
		else {
			postalcode = "";
		}
		_initFlag = _check();
	}
	public void setCountry( String value ) {
		if( value != null ) {
			country = value;
		}
		else {
			country = "";
		}
		_initFlag = _check();
	}
	public void setState( String value ) {
		if( value != null ) {
			state = value;
		}
		else {
			state = "";
		}
		_initFlag = _check();
	}
	public void setLocality( String value ) {
		if( value != null ) {
			locality = value;
		}
		else {
			locality = "";
		}
		_initFlag = _check();
	}
	public void setSublocality( String value ) {
		if( value != null ) {
			sublocality = value;
		}
		else {
			sublocality = "";
		}
		_initFlag = _check();
	}
	public void setThoroughfare( String value ) {
		if( value != null ) {
			thoroughfare = value;
		}
		else {
			thoroughfare = "";
		}
		_initFlag = _check();
	}
	public void setSubthoroughfare( String value ) {
		if( value != null ) {
			subThoroughfare = value;
		}
		else {
			subThoroughfare = "";
		}
		_initFlag = _check();
	}
	
	public boolean hasValue() {
		return(_initFlag);
	}
	
	/**
	 * Reads src's public fields directly; the setters on dst turn any null field from src into "".
	 */
	public static void copy( D100LocationPlacemark dst, D100LocationPlacemark src ) {
		dst.lat = src.lat;
		dst.lon = src.lon;
		dst.setCountryCode(src.countryCode);
		dst.setPostalcode(src.postalcode);
		dst.setCountry(src.country);
		dst.setState(src.state);
		dst.setLocality(src.locality);
		dst.setSublocality(src.sublocality);
		dst.setThoroughfare(src.thoroughfare);
		dst.setSubthoroughfare(src.subThoroughfare);
	}

}
