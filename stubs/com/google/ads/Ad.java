/* Stand-in for the AdMob SDK's ad type: no ad service is reachable here; the app's listeners receive these objects. */
package com.google.ads;

/**
 * Declares nothing here; the SDK's Ad declares loadAd, isReady, setAdListener and stopLoading.
 */
public interface Ad {
}
