/*
 * Shows the detail page for the item named by the "detail_id" extra. The page holds the feature
 * header from IASMainActivity.initFeature and the preview image read from the item's folder under
 * GeneralProduct.getRootPath(). When the free-coin channel is on, a coin bar sits above and below
 * the preview. The coin buttons open IASGooglePurchaseActivity with an extra choosing which
 * section it shows, and onResume starts the theme download once the item is marked purchased.
 */
package iec.ias;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import iec.ias.coins.IAS_ActivityRoot;
import iec.ias.coins.IAS_Config;
import iec.ias.customview.AutoScaleHeightFrameImageView;
import iec.ias.items.GeneralProduct;

import java.io.File;

public class IASDetailActivity  extends IAS_ActivityRoot {

	/**
	 * IASGooglePurchaseActivity only checks whether the "metaps" or "google" key is present, so
	 * the boolean value itself is not read.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.ias_btn_get_free_coins == v.getId()){
				startActivity(new Intent(v.getContext(), IASGooglePurchaseActivity.class).putExtra("metaps", true));
			}else if(R.id.ias_btn_purchase_coins == v.getId()){
				startActivity(new Intent(v.getContext(), IASGooglePurchaseActivity.class).putExtra("google", true));
			}
		}
	};

	String detail_id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ias_detail_view);


		// Stays "" without extras. If extras exist but lack the key, Bundle.getString returns
		// null.
		detail_id = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			detail_id = extras.getString("detail_id");
		}

		LinearLayout featureLayout = (LinearLayout) findViewById(R.id.ias_detail_content_layout);
		featureLayout.addView(IASMainActivity.initFeature(this, detail_id));


		if(IAS_Config.CHANEL_SWITCH_FREE_COIN)
			addCoinBarTo(featureLayout);

		View.inflate(this, R.layout.ias_detail_preview_image, featureLayout);

		AutoScaleHeightFrameImageView iv = (AutoScaleHeightFrameImageView) featureLayout.findViewById(R.id.ias_detail_preview_img);

		String t_path =  GeneralProduct.getRootPath()+ detail_id +  File.separator;
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
		// which leaves the preview empty.
		iv.setImageBitmap(BitmapFactory.decodeFile(t_path+"t_preview.gif"));

		if(IAS_Config.CHANEL_SWITCH_FREE_COIN)
			addCoinBarTo(featureLayout);
		
	}

	private void addCoinBarTo(LinearLayout featureLayout) {
		View.inflate(this, R.layout.ias_get_more_coins_btns, featureLayout);
		// The inflated coin bar is the container's newest child, so the buttons are looked up
		// inside it rather than by activity-wide id, keeping each of the two bars wired.
		View v = featureLayout.getChildAt(featureLayout.getChildCount()-1);

		v.findViewById(R.id.ias_btn_get_free_coins).setOnClickListener(ocl);
		v.findViewById(R.id.ias_btn_purchase_coins).setOnClickListener(ocl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// start the theme download once the item has been bought
		if(GeneralProduct.mSQL.isPurchased(detail_id)){
			Button btn = (Button) findViewById(R.id.ias_feature_set_button);
			if(btn != null)
				startDownloadTheme(btn, detail_id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
