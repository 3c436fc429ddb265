package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge: logs each message under the tag "Unity".
 */
public class UnityPlayer {
	/**
	 * Only logs; no GameObject receives the message.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
