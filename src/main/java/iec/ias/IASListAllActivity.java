/*
 * Opens the detail layout and appends one row, built by IAS_ActivityRoot's initFeature, for each
 * theme code GeneralProduct reports as having images.
 */
package iec.ias;

import android.os.Bundle;
import android.widget.LinearLayout;

import iec.ias.coins.IAS_ActivityRoot;
import iec.ias.items.GeneralProduct;

/**
 * Every theme of the shop that has its images, one row each, as the detail page shows it.
 */
public class IASListAllActivity extends IAS_ActivityRoot {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ias_detail_view);
		LinearLayout content = (LinearLayout) findViewById(R.id.ias_detail_content_layout);
		// Rows appear in the order the codes are returned.
		for (String themeCode : GeneralProduct.getAllSQLThemeWithImage())
			content.addView(initFeature(this, themeCode));
	}
}
