/* Stand-in for the Metaps and Tapjoy offer walls the shop opens on the free-coin channel: their services are not reachable here, so a wall shows that it has no offers and never reports points earned. */
package iec.offerwall;

import android.app.Activity;
import android.widget.Toast;

public class OfferWall {

	public static void show(Activity act, String wall) {
		Toast.makeText(act, wall + ": no offers available", Toast.LENGTH_LONG).show();
	}

	/** The points earned on the wall since the last call: none here. */
	public static int takeEarnedPoints(String wall) {
		return 0;
	}
}
