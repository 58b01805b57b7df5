/*
 * Opens URLs and market pages through an ACTION_VIEW intent. goToApps builds a market details link
 * around a package name, and wrapPackageForChannel can extend that name with an encoded referrer.
 * When no app can handle the link, only a stack trace is printed.
 */
package iec.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UtilsMrkt {

	public static void openURL(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Opens the market page of the package (which may carry a referrer, see wrapPackageForChannel). */
	public static void goToApps(Context context, String pkg) {
		openURL(context, "market://details?id=" + pkg);
	}

	/** The package with a market referrer naming this app and the channel the user came from. */
	public static String wrapPackageForChannel(Context context, String pkg, String channelEnd) {
		// The referrer value is encoded as a whole, so its inner & and = stay inside it and not in
		// the market query. For example, package a.b from app c.d with channel x gives
		// a.b&referrer=utm_source%3Dc.d%26utm_medium%3Dx.
		return pkg + "&referrer=" + Uri.encode("utm_source=" + context.getPackageName() + "&utm_medium=" + channelEnd);
	}
}
