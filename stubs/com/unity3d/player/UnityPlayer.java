package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the engine that hosts this plug-in; not Unity's code and not
 * in the plug-in's jar. It holds the game's activity and logs each message meant for a game object
 * under the tag UnityPlayer, where a run can read it.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
