/* Stand-in for the AdMob SDK's banner sizes: only the smart banner the app asks for. */
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
