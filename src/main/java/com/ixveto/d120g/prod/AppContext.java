/*
 * Holds the running Application statically; getInstance returns null until onCreate has run.
 */
package com.ixveto.d120g.prod;

import android.app.Application;

public class AppContext extends Application {

	private static AppContext Ins;

	public static AppContext getInstance()
	{
		return Ins;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Ins = this;
	}
}
