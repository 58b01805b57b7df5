/* Stand-in for the AdMob SDK's banner view: a plain labelled placeholder, since no ad service is reachable here. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, whereas the SDK's AdView is a RelativeLayout.
 */
public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		setPadding(4 * pad, pad, 4 * pad, pad);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	/** No ad can be had here: the placeholder stays. */
	public void loadAd(AdRequest request) {
	}
}
