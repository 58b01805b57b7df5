/* Stand-in for the Play billing helper's purchase record: the bought sku, in the purchased state (0). */
package iec.ias.inapp.google;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	/**
	 * Always 0 here; the sample's Purchase reads this from the order's JSON.
	 */
	public int getPurchaseState() {
		return 0;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
