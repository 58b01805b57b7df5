/*
 * A bound service whose only work, when bound, is to set the app code from a string resource; it
 * returns no binder.
 */
package iec.adcrosssell;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import iec.adcross.R;

public class AdNotificationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		AdCrossSell.setAppCode(getString(R.string.iec_app_code));
		return null;
	}
}
