/* Stand-in for the DirectTap SDK's icon strip: a row (or column) of plain labelled placeholder icons. */
package com.directtap;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Each label is sizeDp times screen density pixels square, with margins a tenth of that.
 */
public class DirectTapIcon extends LinearLayout {

	DirectTapIcon(Context context, int number, int sizeDp, int orientation) {
		super(context);
		setOrientation(orientation);
		int px = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < number; i++) {
			TextView icon = new TextView(context);
			icon.setGravity(Gravity.CENTER);
			icon.setBackgroundColor(Color.rgb(0x4F, 0xC3, 0xF7));
			icon.setTextColor(Color.BLACK);
			icon.setText("Ad");
			LayoutParams lp = new LayoutParams(px, px);
			lp.setMargins(px / 10, px / 10, px / 10, px / 10);
			addView(icon, lp);
		}
	}
}
