/* Stand-in for the Play in-app billing helper: no store is reachable here. Setup succeeds; a purchase flow answers unpaid (a failed result) unless a test has set paid; the inventory holds only what this helper bought and has not consumed. Listeners are called on the main looper. */
package iec.ias.inapp.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	/** Test hook, set only by tests: true makes every purchase flow succeed. */
	public static boolean paid = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * The context and key are ignored, so no purchase signature is checked, unlike the billing
	 * sample's helper, which verifies each purchase with this key.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
			}
		});
	}

	/**
	 * Works even before startSetup, whereas the sample's helper throws IllegalStateException until
	 * setup is done; the activity and request code are ignored.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final boolean ok = paid;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					Purchase purchase = new Purchase(sku);
					owned.put(sku, purchase);
					listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				} else
					listener.onIabPurchaseFinished(new IabResult(1, "Purchase was not paid."), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (owned.remove(purchase.getSku()) != null)
					listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
				else
					listener.onConsumeFinished(purchase, new IabResult(1, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/** The purchase flow here opens no store screen, so no activity result is ever this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		owned.clear();
	}
}
