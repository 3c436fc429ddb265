/*
 * Integer codes for login, deal and payment outcomes, SDK start-up and image picking; the values 0
 * to 7 are all distinct.
 */
package com.solnonia.myplaysdk.app;

public class State {
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_FAIL = 2;
	public static final int LOGIN_CANCEL = 3;
	
	public static final int DEAL_SUCCESS = 4;
	public static final int DEAL_FAIL = 5;
	
	public static final int GOOGLE_PAYMENT = 6;
	
	// Initial State
	public static final int INIT_SDK_COMPLETE = 0;
	
	// select image
	public static final int PICK_IMAGE = 7;
}
