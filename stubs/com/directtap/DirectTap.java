/* Stand-in for the DirectTap ad SDK: no ad network is reachable here; Starter does nothing, Icon builds plain placeholder icons, FullScreen has no ad to show. */
package com.directtap;

import android.app.Activity;
import android.content.Context;

public class DirectTap {

	public static class Starter {
		public Starter(Context context, String appId) {
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public void start() {
		}
	}

	public static class Icon {
		private final Context context;
		private int number = 1;
		private int size = 62;
		private int orientation = 0;

		public Icon(Context context) {
			this.context = context;
		}

		public Icon setIconNumber(int number) {
			this.number = number;
			return this;
		}

		public Icon setIconSize(int size) {
			this.size = size;
			return this;
		}

		public Icon setIconOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public Icon setRefreshTimeInterval(long millis) {
			return this;
		}

		public DirectTapIcon build() {
			return new DirectTapIcon(context, number, size, orientation);
		}
	}

	public static class FullScreen {
		public FullScreen(Activity activity) {
		}

		public FullScreen setNoWait(boolean noWait) {
			return this;
		}

		/** No ad can be had here, so nothing is shown. */
		public void show() {
		}
	}
}
