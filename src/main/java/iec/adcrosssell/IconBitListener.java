/*
 * Implemented by the host app to receive cross-sell images from AdCrossSell, with each call also
 * passing its isCache flag.
 */
package iec.adcrosssell;

import android.widget.ImageView;

/**
 * Receives the cross-sell icons or banners of AdCrossSell: first how many will come, then each
 * one by its index (null when that promo has nothing to show).
 */
public interface IconBitListener {
	void onRetriveImageCount(int number, boolean isCache);
	void onRetriveImage(int index, ImageView imageView, boolean isCache);
}
