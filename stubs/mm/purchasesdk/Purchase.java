/* Stand-in for the China Mobile MM purchase SDK: no store is reachable here; init succeeds, a query finds nothing ordered, and an order fails unless a test has set paid. */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
	/** Test hook, set only by tests: true makes every order succeed. */
	public static boolean paid = false;

	// codes as the app's listeners read them
	private static final int INIT_OK = 100;
	private static final int NOT_ORDERED = 200;
	private static final int BILLING_OK = 102;
	private static final int BILLING_FAILED = 401;

	private static Purchase instance;

	public static synchronized Purchase getInstance() {
		if (instance == null)
			instance = new Purchase();
		return instance;
	}

	/**
	 * Ignores the app id and key, which the MM SDK keeps for its later calls.
	 */
	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	/** The stand-in keeps no account, so nothing was ordered before. */
	public void query(Context context, String payCode, final OnPurchaseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryFinish(NOT_ORDERED, null);
			}
		});
	}

	public void order(Context context, String payCode, final OnPurchaseListener listener) {
		final boolean ok = paid;
		post(new Runnable() {
			@Override
			public void run() {
				// Always a null map, where a successful SDK order passes its order details.
				listener.onBillingFinish(ok ? BILLING_OK : BILLING_FAILED, null);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
