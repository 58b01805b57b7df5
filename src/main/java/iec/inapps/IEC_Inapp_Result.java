/*
 * Callback for a purchase's outcome: item and sub-item numbers on success, a reason text on
 * failure.
 */
package iec.inapps;

/**
 * Told the outcome of an in-app purchase (see GoogleIAB_V3).
 */
public interface IEC_Inapp_Result {
	void onPurchaseSuccess(int purchase_item, int purchase_item_sub);

	void onPurchaseFail(String reason);
}
