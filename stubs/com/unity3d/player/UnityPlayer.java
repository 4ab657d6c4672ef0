// Stand-in for Unity's player, which is not rebuilt here: only what the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Writes each message the game would receive to the Android log under the tag "Unity". */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Unity delivers the message to the named game object's method; this stub only logs it.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
