/*
 * Shows an interstitial ad before and after the main screen, unless the "full" flag in the
 * "fullversion" preferences is set. One static adStatus, moved through the AD_STATUS_* codes, is
 * shared by the ad listener, a 5-second timeout, an offline polling thread, onResume and the back
 * key. Each of them reads it to decide whether to show the ad, open MainActivity or finish. isHide
 * is set in onPause and cleared at the end of onResume, and it stops the ad and MainActivity from
 * being started while this screen is not in front.
 */
package iec.widgets.memowidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import iec.utils.Utils;
import iec.widget.mydecomemo.mm.R;

public class LauncherActivity extends Activity {

	String[] AdmobContries = { "CN", "HK", "JP", "KR", "MO", "US", "UK", "RU", "TH", "ES", "MX", "CA", "TW" };
	public static final String sPrefName = "wordart_ad";
	InterstitialAd interstitial;
	final int AD_STATUS_INIT = 0;
	final int AD_STATUS_LOADING_START = 1;
	final int AD_STATUS_SHOWING_START = 2;
	final int AD_STATUS_LOADING_END = 3;
	final int AD_STATUS_READY_END = 4;
	final int AD_STATUS_SHOWING_END = 5;
	final int AD_STATUS_FAIL = 6;

	/**
	 * Static, so its value outlives the instance; onCreate resets it to AD_STATUS_INIT for each
	 * launch.
	 */
	static int adStatus = 0;

	/**
	 * Created with the activity on its thread, so loadAD can post loadAd calls from the polling
	 * thread back to that thread.
	 */
	Handler hr = new Handler();
	AdListener adListener = new AdListener() {

		@Override
		public void onReceiveAd(Ad ad) {
			Log.d("OK", "Received ad");
			// A reply that comes while the opening ad is still loading, before the timeout, is
			// shown at once. Any later reply is the closing ad: it is kept as READY_END for
			// onResume if the screen is hidden.
			if (ad == interstitial) {
				if (adStatus == AD_STATUS_LOADING_START) {
					interstitial.show();
					adStatus = AD_STATUS_SHOWING_START;
				} else {
					adStatus = AD_STATUS_READY_END;

					if (!isHide) {
						interstitial.show();
					}

				}
			}
		}

		@Override
		public void onPresentScreen(Ad ad) {
		}

		@Override
		public void onLeaveApplication(Ad ad) {

		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
			cancelAndGoMainActivity();
		}

		@Override
		public void onDismissScreen(Ad ad) {
			// Dismissing the opening ad requests the closing ad and then opens MainActivity;
			// dismissing the closing ad ends the launcher.
			if (adStatus == AD_STATUS_SHOWING_START) {
				loadEndAD();
				startActivity(new Intent(LauncherActivity.this, MainActivity.class));
			} else
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adStatus = AD_STATUS_INIT;
		boolean fullversion = getSharedPreferences("fullversion", MODE_PRIVATE).getBoolean("full", false);
		if (!fullversion) {
			tryToShowAdMobFullAd();
		} else {
			cancelAndGoMainActivity();
		}
	}

	public void tryToShowAdMobFullAd() {
		interstitial = new InterstitialAd(this, getString(R.string.admob_id_intertital));
		interstitial.setAdListener(adListener);
		// With a network the opening ad is requested and a spinner is shown. If no ad arrives
		// within 5000 ms, the timeout moves to LOADING_END and opens MainActivity, so an ad that
		// arrives later is treated as the closing ad.
		if (Utils.isNetworkAvailable(LauncherActivity.this)) {
			loadStartAD();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (adStatus == AD_STATUS_LOADING_START) {
						adStatus = AD_STATUS_LOADING_END;
						jumpToNextActivity();
					}
				}
			}, 5000);
			LinearLayout loadLayout = new LinearLayout(this);
			loadLayout.setGravity(Gravity.CENTER);
			loadLayout.setBackgroundColor(Color.BLACK);
			loadLayout.addView(new ProgressBar(this), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentView(loadLayout);
		} else {

			// Offline, no opening ad is tried: MainActivity opens at once and the thread polls
			// every 300 ms until the network returns or the activity is finishing, then requests
			// the closing ad.
			adStatus = AD_STATUS_LOADING_END;
			// start a while loop to wait network recover, then if can load
			// ad, load it
			new Thread(new Runnable() {
				@Override
				public void run() {
					jumpToNextActivity();
					while (!LauncherActivity.this.isFinishing()) {
						if (!Utils.isNetworkAvailable(LauncherActivity.this)) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							loadEndAD();
							break;
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Sets both stopPreAd and stopPostAd in the world-readable "showAds" preferences; enableVserv
	 * clears them again.
	 */
	@SuppressLint("WorldReadableFiles")
	public void cancelVserv() {
		getSharedPreferences("showAds", Context.MODE_WORLD_READABLE).edit().putBoolean("stopPreAd", true).putBoolean("stopPostAd", true).commit();
	}

	@SuppressLint("WorldReadableFiles")
	public void enableVserv() {
		getSharedPreferences("showAds", Context.MODE_WORLD_READABLE).edit().putBoolean("stopPreAd", false).putBoolean("stopPostAd", false).commit();
	}

	boolean isHide = false;

	void jumpToNextActivity() {
		if (!isHide) {
			startActivity(new Intent(LauncherActivity.this, MainActivity.class));
		}
	}

	void loadStartAD() {
		adStatus = AD_STATUS_LOADING_START;
		loadAD();
	}

	void loadEndAD() {
		adStatus = AD_STATUS_LOADING_END;
		loadAD();
	}

	void loadAD() {
		hr.post(new Runnable() {
			@Override
			public void run() {
				interstitial.loadAd(new AdRequest());
			}
		});
	}

	void cancelAndGoMainActivity() {
		jumpToNextActivity();
		failAD();
	}

	/**
	 * FAIL makes a later onResume call finish again instead of showing anything.
	 */
	void failAD() {
		adStatus = AD_STATUS_FAIL;
		finish();
	}

	protected void onPause() {
		isHide = true;
		super.onPause();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// On return from MainActivity, a ready closing ad is shown unless the full version flag is
		// now set. With no ad (FAIL or still LOADING_END) the launcher just finishes.
		if (adStatus == AD_STATUS_READY_END) {
			boolean fullversion = getSharedPreferences("fullversion", MODE_PRIVATE).getBoolean("full", false);
			if (fullversion) {
				finish();
			} else {
				interstitial.show();
				adStatus = AD_STATUS_SHOWING_END;
			}
		} else if (adStatus == AD_STATUS_FAIL || adStatus == AD_STATUS_LOADING_END) {
			failAD();
		}
		isHide = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back while the opening ad loads skips it and opens MainActivity. The status change stops
		// the timeout from opening it a second time, and returning true consumes the key.
		if (adStatus == AD_STATUS_LOADING_START && KeyEvent.KEYCODE_BACK == keyCode) {
			adStatus = AD_STATUS_LOADING_END;
			jumpToNextActivity();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	};
}
