/* Stand-in for the China Mobile MM purchase SDK's listener: the callbacks MainActivity and ConfigureActivity implement. */
package mm.purchasesdk;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public interface OnPurchaseListener {
	void onInitFinish(int returnCode);

	void onQueryFinish(int returnCode, HashMap returnObject);

	void onBillingFinish(int returnCode, HashMap returnObject);

	void onUnsubscribeFinish(int returnCode);

	void onBeforeApply();

	void onAfterApply();

	void onBeforeDownload();

	void onAfterDownload();
}
