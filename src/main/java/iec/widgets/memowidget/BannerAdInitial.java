package iec.widgets.memowidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import iec.adcrosssell.AdCrossSell;
import iec.adcrosssell.IconBitListener;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.Utils;
import iec.widget.mydecomemo.mm.R;

public class BannerAdInitial {

	public static void initBannerAd(final Activity act, String time_pref,boolean fullversion) {
		final RelativeLayout iec_parent = (RelativeLayout) act.findViewById(R.id.adview_iec_banner_parent);
		final RelativeLayout ad_parent = (RelativeLayout) act.findViewById(R.id.adview_ad_parent);
		if (fullversion) {
			BannerAdInitial.removeMainAd(act);
			return;
		}
		ImageView iec_banner_local = (ImageView) act.findViewById(R.id.adview_iec_banner);
		if(iec_banner_local != null)
		{
			iec_banner_local.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://a.10086.cn/pams2/l/s.do?gId=100011705100166100007214501300008060788&c=172&j=l&lnpsk=ExampleSoft&lnpsid=294a56df63354f8f9a276fce9ee30c57&lnpspn=1&lnpsr=8&lnpst=1&lnpsgt=all&sflag=1&p=72&cuid=93197767"));
					v.getContext().startActivity(it);
				}
				
			});
		}
		if (MainActivity.purchase_type == MainActivity.PURCHASE_TYPE_GOOGLE) {
			AdCrossSell adCrossSell = new AdCrossSell(act);
			adCrossSell.retriveCustomBanner(new IconBitListener() {

				@Override
				public void onRetriveImageCount(int number, boolean isCache) {

				}

				@Override
				public void onRetriveImage(int index, ImageView bm,
						boolean isCache) {
					// Only the first retrieved image replaces the container's contents; later
					// indexes are ignored.
					if (index == 0 && iec_parent != null && bm != null) {
						iec_parent.removeAllViews();
						iec_parent.addView(bm);
					}
				}

			}, true);
		}// end purchase_type == 0

		SharedPreferences sp = act.getSharedPreferences("ad_boot", Context.MODE_PRIVATE);
		// Each time_pref key keeps its own count; adcounts holds the value before this launch's
		// increment.
		int adcounts = sp.getInt(time_pref, 0);
		act.getSharedPreferences("ad_boot", Context.MODE_PRIVATE).edit().putInt(time_pref, adcounts + 1).commit();
		// The same centered layout params are used for whichever ad view is added to ad_parent.
		final RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The counter alternates in blocks of five: counts 0–4 pick AdMob, 5–9 DirectTap, 10–14
		// AdMob again. Purchase types other than Google always get AdMob.
		if (((adcounts / 5) % 2 != 0) && MainActivity.purchase_type == MainActivity.PURCHASE_TYPE_GOOGLE) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					new DirectTap.Starter(act,
							act.getString(iec.ias.R.string.directtap_id)).setTestMode(
							false).start();
					// The handler passed to the check is built on the main looper, even though
					// this call runs on the background thread.
					IEC_NetworkStatusChecker.CheckIfNetworkAvlb(act,
							new Handler(act.getMainLooper()),
							new IEC_NetworkStatusChecker.DoIfNetwork() {

								@Override
								public void toDo() {
									// Icon height depends on screen width: at most 240 gives 45,
									// at most 320 gives 53, anything wider keeps 62.
									int sizeH = 62;
									if(Utils.getSupportScreenWidth(act)<=240){
										sizeH = 45;
									}
									else if(Utils.getSupportScreenWidth(act)<=320){
										sizeH = 53;
									}
									DirectTapIcon directTap = new DirectTap.Icon(
											act).setIconNumber(10).setIconSize(sizeH)
											.setIconOrientation(0).build();
									HorizontalScrollView hsv = new HorizontalScrollView(
											act);
									hsv.addView(directTap);
									hsv.setHorizontalScrollBarEnabled(false);
									ad_parent.addView(hsv, rl);
								}

							}, false);
				}

			}).start();
		}

		else {
			IEC_NetworkStatusChecker.CheckIfNetworkAvlb(act,
					new Handler(act.getMainLooper()), new IEC_NetworkStatusChecker.DoIfNetwork() {

						@Override
						public void toDo() {
							AdView adMob = new AdView(act, AdSize.SMART_BANNER,
									act.getString(R.string.admob_id_banner));
							adMob.loadAd(new AdRequest());
							ad_parent.addView(adMob, rl);
						}

					}, false);
		}// end admob
	}

	/**
	 * Each container is null-checked, because a layout may not include it.
	 */
	public static void removeMainAd(Activity act) {
		RelativeLayout iec_parent = (RelativeLayout) act
				.findViewById(R.id.adview_iec_banner_parent);
		RelativeLayout ad_parent = (RelativeLayout) act
				.findViewById(R.id.adview_ad_parent);
		if (iec_parent != null) {
			iec_parent.removeAllViews();
		}
		if (ad_parent != null) {
			ad_parent.removeAllViews();
		}
	}

}
