// Stand-in for the Unity engine's activity: the engine and its view are not rebuilt, only the base class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
