// Stand-in for the Unity engine's player: the engine is not rebuilt. A message to a Unity object is logged
// as one line with tag "Unity" instead of being delivered to a game script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
