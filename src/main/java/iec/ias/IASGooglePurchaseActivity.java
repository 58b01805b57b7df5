/*
 * Coin store screen that lays out up to three sections: a free-coin offer-wall entry, an "or"
 * image, and three coin packs to buy. Which sections appear depends on the "metaps" and "google"
 * extras and the IAS_Config channel switches. The single listener routes pack taps to purchase,
 * which calls the one enabled billing channel, checked in the order IAB, MM, Samsung IAP.
 * onActivityResult passes results to IAB, and onDestroy tears down each enabled channel.
 */
package iec.ias;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_ActivityRoot;
import iec.ias.coins.IAS_Config;
import iec.utils.Utils;

public class IASGooglePurchaseActivity extends IAS_ActivityRoot{

	private View.OnClickListener ocl = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {



			// Buttons 1 to 3 map to pack indexes 0 to 2, shown as the 200, 600 and 1000 coin
			// images.
			if(R.id.ias_purchase_btn1 == v.getId()){
				purchase(0);
			}else if(R.id.ias_purchase_btn2 == v.getId()){
				purchase(1);
			}else if(R.id.ias_purchase_btn3 == v.getId()){
				purchase(2);
			}else if(R.id.ias_daily_coin == v.getId()){
				// none operation
			}else if(R.id.ias_go_offerwall == v.getId()){

				// alternates between the metaps and tapjoy offer walls
				final SharedPreferences  spref = v.getContext().getSharedPreferences("metaps_tapjoy", Context.MODE_PRIVATE);

				// The offer wall opens only after a successful login. A stored flag defaulting to
				// true makes the first tap open metaps and flips on each tap, so taps alternate.
				// On a rooted device the tapjoy branch is always taken.
				IAS_Account.doIfLogin(IASGooglePurchaseActivity.this, new IAS_Account.OnLoginResultListener() {
					@Override
					public void onLoginResult(boolean hasLogin) {

						if(hasLogin){
							if(!Utils.isRoot() && spref.getBoolean("metaps", true)){
								//metaps
								spref.edit().putBoolean("metaps", false).commit();
								IAS_Config.metaps_showOfferWall(IASGooglePurchaseActivity.this);
							}else{
								//tapjoy
								spref.edit().putBoolean("metaps", true).commit();
								IAS_Config.tapjoy_showOfferWall(IASGooglePurchaseActivity.this);
							}
						}
					}
				});
			}

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ias_get_coin);

		findViewById(R.id.ias_daily_coin).setOnClickListener(ocl);//每日簽到按鈕

		LinearLayout content_layout  = (LinearLayout) findViewById(R.id.ias_purchase_content);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// metaps is true only when the extra is present and the free-coin channel is on. For
			// example, a "metaps" extra with the channel off and no "google" key reaches the
			// fallback and shows all three sections.
			boolean metaps = (extras.containsKey("metaps") && IAS_Config.CHANEL_SWITCH_FREE_COIN);
			if(metaps){
				initFreeCoin (content_layout);
			}

			if(extras.containsKey("google")){

				// With both keys present, the layout is free coins, then "or", then purchase. With
				// only "google", it is purchase alone.
				if(metaps)
					initOR(content_layout);
				initPurchase(content_layout);

			}else{
				//error condition
				if(!metaps){
					initFreeCoin (content_layout);
					initOR(content_layout);
					initPurchase(content_layout);
				}
			}
		}else{
			// no extras: display all payment options
			if(IAS_Config.CHANEL_SWITCH_FREE_COIN){
				// Without extras, the free-coin section and separator appear only when that
				// channel is on, and the purchase section is always shown.
				initFreeCoin (content_layout);
				initOR(content_layout);
			}
			initPurchase(content_layout);
		}
	}
	private void initFreeCoin(LinearLayout content_layout) {
		View.inflate(this, R.layout.ias_get_coin_free, content_layout);
		// findViewById searches the whole activity, so this must run after the inflate that adds
		// ias_go_offerwall.
		findViewById(R.id.ias_go_offerwall).setOnClickListener(ocl);
	}

	private void initPurchase(LinearLayout content_layout) {
		View.inflate(this, R.layout.ias_get_coin_purchase, content_layout);
		ImageView coin200 = (ImageView) findViewById(R.id.ias_purchase_btn1);
		ImageView coin600 = (ImageView) findViewById(R.id.ias_purchase_btn2);
		ImageView coin1000 = (ImageView) findViewById(R.id.ias_purchase_btn3);

		coin200.setOnClickListener(ocl);
		coin600.setOnClickListener(ocl);
		coin1000.setOnClickListener(ocl);

		// Only the first enabled channel sets images and initializes billing. If none is enabled,
		// the buttons keep the layout's default images, and purchase does nothing on tap.
		if(IAS_Config.CHANEL_SWITCH_IAB){
			coin200.setImageResource(R.drawable.ias_200_coin);
			coin600.setImageResource(R.drawable.ias_600_coin);
			coin1000.setImageResource(R.drawable.ias_1000_coin);

			iab_initEnv(this);
		}else if(IAS_Config.CHANEL_SWITCH_MM){
			coin200.setImageResource(R.drawable.ias_200_coin_mm);
			coin600.setImageResource(R.drawable.ias_600_coin_mm);
			coin1000.setImageResource(R.drawable.ias_1000_coin_mm);
			mm_initEnv(this);
		}else if(IAS_Config.CHANEL_SWITCH_SAMSUNG_IAP){
			coin200.setImageResource(R.drawable.ias_200_coin_siap);
			coin600.setImageResource(R.drawable.ias_600_coin_siap);
			coin1000.setImageResource(R.drawable.ias_1000_coin_siap);
			samsung_iap_initEnv(this);
		}
	}
	private void initOR(LinearLayout content_layout) {
		ImageView or_img = new ImageView(this);
		or_img.setImageResource(R.drawable.ias_or);
		content_layout.addView(or_img);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(IAS_Config.CHANEL_SWITCH_FREE_COIN)
			IAS_Config.checkMetapsTapjoy(this);
	}
	private void purchase(int index) {
		if(IAS_Config.CHANEL_SWITCH_IAB)
			IAS_Config.iab_buyCoins(this, index);
		else if(IAS_Config.CHANEL_SWITCH_MM)
			IAS_Config.mm_buyCoins(this,index);
		else if(IAS_Config.CHANEL_SWITCH_SAMSUNG_IAP)
			IAS_Config.samsung_iap_buyCoins(this,index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the IAB channel sees results, and super runs only when IAB did not handle the
		// request; with other channels super is not called.
		if(IAS_Config.CHANEL_SWITCH_IAB){
			if (!IAS_Config.iab_onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Each enabled channel is released on its own, unlike purchase which picks one, and all of
		// them run before super.onDestroy.
		if(IAS_Config.CHANEL_SWITCH_IAB)
			IAS_Config.iab_shouldBeCalledAfterDestory();
		if(IAS_Config.CHANEL_SWITCH_SAMSUNG_IAP)
			IAS_Config.samsung_iap_shouldBeCalledAfterDestory();
		if(IAS_Config.CHANEL_SWITCH_MM)
			IAS_Config.mm_shouldBeCalledAfterDestory();
		if(IAS_Config.CHANEL_SWITCH_FREE_COIN)
			IAS_Config.destroyMetapsTapjoy();
		super.onDestroy();
	}
	
}
