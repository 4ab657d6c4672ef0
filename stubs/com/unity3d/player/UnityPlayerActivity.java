// Stand-in for Unity's player activity, which is not rebuilt here: only what the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unity's activity also creates the player and its view here; this stub only sets
		// currentActivity.
		super.onCreate(savedInstanceState);
		// The engine makes its activity current before any plug-in code runs.
		UnityPlayer.currentActivity = this;
	}
}
