/*
 * Static helpers shared by the libraries: storage root, app and device info, network checks, a
 * single loading dialog, toasts, int and byte conversion, shuffling, and root detection. The
 * loading dialog is one static field guarded by the class lock. show always dismisses the previous
 * dialog first, so at most one is open. The Handler overloads let any thread post these UI calls
 * to the handler's thread, and the work happens only when the posted task runs.
 */
package iec.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import iec.libs.utils.R;

public class Utils {

	/** Root folder for the app's files: the SD card, see setSDCardPath. */
	public static String root_storage = Environment.getExternalStorageDirectory().getPath();

	/** The one loading dialog shared by showLoading / dismissLoading. */
	private static ProgressDialog loadingDialog;

	/**
	 * Points root_storage at the SD card. Without a mounted card it falls back to a folder named
	 * appName in the temporary folder (the app's cache folder on Android).
	 */
	public static void setSDCardPath(String appName) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			root_storage = Environment.getExternalStorageDirectory().getPath();
		else
			root_storage = new File(System.getProperty("java.io.tmpdir"), appName).getPath();
	}

	/** The app name in English, whatever the device's language. */
	public static String getEngAppName(Context context) {
		// A copy of the configuration is changed, so the context's own resources keep their
		// locale.
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		conf.locale = Locale.ENGLISH;
		// createConfigurationContext needs API level 17 or later.
		return context.createConfigurationContext(conf).getString(R.string.app_name);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getSupportScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getSupportScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The service or the active network may be null, and both cases count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideInputSoft(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard attached to v's window; flag 0 sets no special hide conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showLoading(Activity act) {
		showLoading(act, R.string.utils_loading);
	}

	public static void showLoading(Activity act, int resId) {
		// This calls show directly, so this overload must be called on the UI thread.
		show(act, act.getString(resId));
	}

	/** Shows the loading dialog through the handler, so any thread may call it. */
	public static void showLoading(final Activity act, Handler hr, final String text) {
		hr.post(new Runnable() {
			@Override
			public void run() {
				show(act, text);
			}
		});
	}

	private static synchronized void show(Activity act, String text) {
		// Closes any earlier dialog first so its reference is not lost and only one stays open.
		dismissLoading();
		try {
			// The title is empty, and the dialog stays open until dismissLoading.
			loadingDialog = ProgressDialog.show(act, "", text);
		} catch (Exception e) {
			// the activity is gone
			e.printStackTrace();
		}
	}

	public static synchronized void dismissLoading() {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when dismiss threw, so a later call does not retry a dead dialog.
			loadingDialog = null;
		}
	}

	/** Closes the loading dialog through the handler, so any thread may call it. */
	public static void dismissLoading(Handler hr) {
		hr.post(new Runnable() {
			@Override
			public void run() {
				dismissLoading();
			}
		});
	}

	/** Tells the user, through the handler, that the network is off. */
	public static void notifyNetworkSet(Handler hr, final Context context) {
		hr.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.utils_network_tip) + "\n"
						+ context.getString(R.string.utils_network_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Reads 4 bytes, high byte first, as written by intToByteArray. */
	public static int bytesToInt(byte[] b) {
		// Masking each byte stops sign extension; for example {0x00, 0x00, 0x01, 0xFF} gives 256 +
		// 255 = 511. The array needs at least 4 bytes.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/** 4 bytes, high byte first, as read by bytesToInt. */
	public static byte[] intToByteArray(int i) {
		// Each cast keeps the low 8 bits of its shift; for example 511 gives {0, 0, 1, -1}.
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	/** 0 .. n-1 in a random order. */
	public static int[] getRandomArray(int n) {
		int[] res = new int[n];
		Random rand = new Random();
		for (int i = 0; i < n; i++) {
			// This is an inside-out shuffle: i goes to a random slot j in 0..i, and the value
			// there moves to slot i. For n = 3 with j = 0, 0, 1 the array goes [0], then [1,0],
			// then [1,2,0]. n = 0 gives an empty array.
			int j = rand.nextInt(i + 1);
			res[i] = res[j];
			res[j] = i;
		}
		return res;
	}

	public static String getCurrentTimeStr() {
		// Locale.US keeps the digits ASCII whatever the device language; the time is in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether the device has an su binary. */
	public static boolean isRoot() {
		// Only these three fixed paths are checked.
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
