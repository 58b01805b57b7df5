/*
 * Wraps Google Play in-app billing for the single item SKU_USED. It drives an IabHelper through
 * setup, an inventory query, the purchase flow and, when unmanagedPurchase is false, consumption,
 * and reports the outcome to an IEC_Inapp_Result. Each step ends by calling startPurchased again,
 * which picks the next step from the flags setupOk, inventoryQueried and mIsPremium. The host
 * activity must forward its onActivityResult here so purchase results reach
 * mPurchaseFinishedListener, and it should call shouldBeCalledAfterDestory when it is destroyed.
 */
package iec.inapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import iec.ias.inapp.google.IabHelper;
import iec.ias.inapp.google.IabResult;
import iec.ias.inapp.google.Inventory;
import iec.ias.inapp.google.Purchase;
import iec.utils.Utils;

public class GoogleIAB_V3 {
	Activity mActivity;
	static final String TAG = "IEC Google In-App V3";
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	// Does the user have the premium upgrade?
	boolean mIsPremium = false;
	Handler mHandler;

	IEC_Inapp_Result iap_result;
	/**
	 * When true, a bought item is kept and owning it marks the user premium. When false, an owned
	 * item is consumed, and success is reported only after consumption finishes.
	 */
	boolean unmanagedPurchase = true;

	/**
	 * Returns true when the helper took the result as its own purchase flow (request code
	 * RC_REQUEST); the caller should then not handle it further.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log("onActivityResult " + String.valueOf(requestCode) + "," + String.valueOf(resultCode) + "," + String.valueOf(data));
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			return false;
		} else {
			Log("onActivityResult handled by IABUtil.");
			return true;
		}
	}

	// We're being destroyed. Release the helper
	public void shouldBeCalledAfterDestory() {
		Log("Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	static final String SKU_USED = "memo_remove_ad";

	public GoogleIAB_V3(Activity act, Handler handler, IEC_Inapp_Result iap_result) {
		mActivity = act;
		mHandler = handler;
		this.iap_result = iap_result;

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log("Creating IAB helper.");
		mHelper = new IabHelper(act, base64EncodedPublicKey);
		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);
	}

	private void startSettingUp() {
		// With no network the user is only notified; setupOk stays false, so the next askConnect
		// tries setup again.
		if (!Utils.isNetworkAvailable(mActivity)) {
			Utils.notifyNetworkSet(mHandler, mActivity);
			return;
		}
		showLoading("Please wait...");
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				Log("Starting setup.");
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(final IabResult result) {
						final IabResult mresult = result;
						// The setup result is reposted to mHandler so the error dialog and the
						// inventory query run on the handler's thread, not the helper's callback
						// thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Log("Setup finished.");
								// On failure setupOk stays false, so a later askConnect retries
								// setup from the start.
								if (!mresult.isSuccess()) {
									// Oh noes, there was a problem.
									dismissLoading();
									complain("Problem setting up in-app billing: " + String.valueOf(mresult));
									return;
								}

								setupOk = true;

								// IAB is fully set up. Now, let's get an
								// inventory of stuff we own.
								Log("Setup successful. Querying inventory.");
								// The inventory listener calls startPurchased again, which now
								// passes the setupOk check.
								mHelper.queryInventoryAsync(mGotInventoryListener);
							}
						});
					}
				});
			}
		});
		t.start();
	}

	boolean setupOk = false;
	boolean inventoryQueried = false;

	/**
	 * Clearing inventoryQueried forces a fresh inventory query before the purchase dialog, unless
	 * the item is already known to be owned.
	 */
	public void askConnect() {
		inventoryQueried = false;
		startPurchased();
	}

	/**
	 * Chooses the next step in order: setup if not done, immediate success if premium, inventory
	 * query if not yet queried, otherwise the purchase flow. Example: on the first call setupOk is
	 * false, so setup runs. Its success queries inventory, whose listener sets inventoryQueried
	 * and calls back here, and that call launches the purchase dialog if the item is not owned.
	 */
	private void startPurchased() {
		if (!setupOk) {
			startSettingUp();
		} else {
			if (mIsPremium) {
				iap_result.onPurchaseSuccess(0, 0);
			} else {

				if (!inventoryQueried) {
					showLoading("Please wait...");
					mHandler.post(new Runnable() {
						public void run() {
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});
				} else {
					showPurchaseDialog();
				}
			}
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Set before the failure check, so a failed query still moves startPurchased on to the
			// purchase dialog instead of querying again and again.
			inventoryQueried = true;
			Log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				startPurchased();
				return;
			}

			Log("Query inventory was successful.");

			if (unmanagedPurchase) {
				// Do we have the premium upgrade?
				mIsPremium = inventory.hasPurchase(SKU_USED);
				if (mIsPremium) {
					iap_result.onPurchaseSuccess(0, 0);
					dismissLoading();
					Log("Has purchased this item. Item will be unlocked.");
				} else {
					startPurchased();
					Log("Do NOT own this item. Purchase screen will be shown.");
				}
			} else {
				if (inventory.hasPurchase(SKU_USED)) {
					Log("We have it. Consuming it.");
					// After consumption, mConsumeFinishedListener reports the outcome and
					// dismisses the loading view once more.
					mHelper.consumeAsync(inventory.getPurchase(SKU_USED), mConsumeFinishedListener);
					dismissLoading();
				} else {
					startPurchased();
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			final IabResult mresult = result;
			final Purchase mpurchase = purchase;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log("Purchase finished: " + String.valueOf(mresult) + ", purchase: " + String.valueOf(mpurchase));

					// A failed or cancelled purchase is shown in an error dialog and reported to
					// iap_result with the helper's message.
					if (mresult.isFailure()) {
						complain("Error purchasing: " + String.valueOf(mresult));
						iap_result.onPurchaseFail(mresult.getMessage());
						dismissLoading();
						return;
					}

					mpurchase.getPurchaseState();
					Log("Purchase successful.");

					if (mpurchase.getSku().equals(SKU_USED)) {
						if (!unmanagedPurchase) {
							// Returns without dismissing the loading view;
							// mConsumeFinishedListener does that once consumption ends.
							mHelper.consumeAsync(mpurchase, mConsumeFinishedListener);
							return;
						} else {
							iap_result.onPurchaseSuccess(0, 0);
							mIsPremium = true;
						}
					} else {
						// A purchase for any other SKU is not reported to iap_result at all; only
						// the dialog is shown.
						Log("But sku is not matched...");
						complain("Error while consuming: sku is not matched!");
					}
					dismissLoading();
				}
			});
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed, so we apply the effects of the item
				Log("Consumption successful. Provisioning.");
				iap_result.onPurchaseSuccess(0, 0);
			} else {
				complain("Error while consuming: " + result + "\nPlease try again (But you don't have to pay again.).");
				iap_result.onPurchaseFail(result.getMessage());
			}
			dismissLoading();
			Log("End consumption flow.");
		}
	};

	/**
	 * The purchase flow is launched on a new thread. Its result arrives only through
	 * onActivityResult, forwarded by the host activity, and then reaches
	 * mPurchaseFinishedListener.
	 */
	public void showPurchaseDialog() {
		Log("Launching purchase flow for purchase.");
		showLoading("Please wait...");
		new Thread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow(mActivity, SKU_USED, RC_REQUEST, mPurchaseFinishedListener);
			}
		}).start();
	}

	IabHelper mHelper;

	void setWaitScreen(boolean set) {
		if (set) {
			showLoading();
		} else {
			dismissLoading();
		}
	}

	void showLoading() {
		Utils.showLoading(mActivity, mHandler, "loading");
	}

	void showLoading(String text) {
		Utils.showLoading(mActivity, mHandler, text);
	}

	void dismissLoading() {
		Utils.dismissLoading(mHandler);
	}

	/**
	 * Logs at error level, then shows the message in a dialog with a single OK button.
	 */
	void complain(String message) {
		Log.e(TAG, "**** IAB Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log("Showing alert dialog: " + message);
		bld.create().show();
	}

	void Log(String debugLogString) {
		Log.d(TAG, debugLogString);
	}
}
