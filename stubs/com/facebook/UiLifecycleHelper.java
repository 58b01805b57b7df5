/* Stand-in for the Facebook SDK's UiLifecycleHelper: no sign-in service is reachable here, so there is no session to keep; the lifecycle calls do nothing. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	/** The caller passes null for the session callback: no session ever changes here. */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Does nothing here; the SDK's helper hands the result to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
