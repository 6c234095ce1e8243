/*
 * Stand-in for Unity's player, the engine that loads this plug-in (not served by any registry).
 * It holds the activity that the game runs in and, instead of reaching a C# game object, logs each message sent to one.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
