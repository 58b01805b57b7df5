/* Stand-in for the Samsung In-App Purchase helper: no store is reachable here; a payment answers unpaid (a non-zero error) unless a test has set paid. */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

public class SamsungIapHelper {
	/** Test hook, set only by tests: true makes every payment succeed. */
	public static boolean paid = false;

	private static SamsungIapHelper instance;

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null)
			instance = new SamsungIapHelper();
		return instance;
	}

	/**
	 * The item ids and the success-dialog flag are ignored here, whereas the SDK's helper opens
	 * the store's payment screen for the item.
	 */
	public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final boolean ok = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok)
					listener.onPayment(new ErrorVo(0, ""), new PurchaseVo());
				else
					listener.onPayment(new ErrorVo(1, "Payment was not completed."), null);
			}
		});
	}
}
