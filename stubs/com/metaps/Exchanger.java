/* Stand-in for the Metaps Exchanger ad SDK: no ad network is reachable here; start does nothing and the finish screen just lets the activity close. */
package com.metaps;

import android.app.Activity;
import android.content.Context;

public class Exchanger {

	public static void start(Context context, String appId, int mode, boolean testMode) {
	}

	/** The caller passes null for the second argument; with closeActivity the screen closes, as back expects. */
	public static void showFinishScreen(Activity activity, Object unused, boolean closeActivity) {
		if (closeActivity)
			activity.finish();
	}
}
