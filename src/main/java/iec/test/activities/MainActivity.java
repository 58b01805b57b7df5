/*
 * Test screen that starts the IEC ad platform and asks AdCrossSell for a custom banner. It shows a
 * green empty layout until the image for position 0 arrives, then shows that image on a red
 * background.
 */
package iec.test.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import iec.adcrosssell.AdCrossSell;
import iec.adcrosssell.IconBitListener;
import iec.utils.ULog;

public class MainActivity extends Activity {
	static int notification_id = 0;
	AdCrossSell ad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdCrossSell.initIECAdPlatform(this, null);
		ad = new AdCrossSell(this);
		final LinearLayout ll = new LinearLayout(this);
		setContentView(ll);
		ll.setBackgroundColor(Color.GREEN);
		ad.retriveCustomBanner(new IconBitListener() {
			
			@Override
			public void onRetriveImageCount(int number, boolean showingCachedContent) {
			}
			
			@Override
			public void onRetriveImage(int position, ImageView imageView, boolean showingCachedContent) {
				ULog.debug("==== retrive banner " + position + " is cache " + showingCachedContent);
				// Only position 0 is shown; each later callback for it replaces the view added
				// before.
				if (imageView != null && position == 0){
					ll.removeAllViews();
					ll.addView(imageView);
					imageView.setBackgroundColor(Color.RED);
				}
			}
		}, true);
	}

}
