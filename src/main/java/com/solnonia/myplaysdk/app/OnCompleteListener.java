/*
 * A single-method callback, so callers can pass an anonymous class or a lambda.
 */
package com.solnonia.myplaysdk.app;

import org.json.JSONObject;

/**
 * Receives the result of an asynchronous SDK call on the UI thread.
 */
public interface OnCompleteListener {
	void onComplete(JSONObject result);
}
