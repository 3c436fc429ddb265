package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services exception of the same name.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(int errorCode) {
		// No errorCode field, unlike the Play services class.
		super("Google Play services not available: " + errorCode);
	}
}
