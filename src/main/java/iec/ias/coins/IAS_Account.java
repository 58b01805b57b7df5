/*
 * Holds the shop session in static fields and obtains it from the server. doIfLogin is the usual
 * entry: it passes at once if USER_TOKEN is set, or else logs in again with the remembered e-mail
 * and stored token. loginUser and registerUser post to a page named after the call on a worker
 * thread and return the result through the given Handler. The caller sets FBUserEmail and
 * MEMBER_PW first.
 */
package iec.ias.coins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import iec.ias.IASLoginActivity;
import iec.ias.R;
import iec.ias.xml.IASProductHandler;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

/**
 * The shop account. The remembered account is the one IASLoginActivity writes to the preferences
 * "fb_username" (fb_username, user_token: the session token its login gave, source); a login gives
 * the session token that every coin request carries. No password is kept.
 */
public class IAS_Account {
	public static String FBUserEmail = "";
	public static String MEMBER_PW = "";
	/**
	 * Only a successful send writes this, from its worker thread; empty means this run has no
	 * session.
	 */
	public static String USER_TOKEN = "";

	public static interface OnLoginResultListener {
		public void onLoginResult(boolean success);
	}

	/** Whether an account is remembered on this device. */
	public static boolean isLogin(Context context) {
		// Only the stored e-mail counts here; doIfLogin checks the stored token separately.
		return getLocalFBUserEmail(context).length() > 0;
	}

	/** Whether this run holds a session token. */
	public static boolean isCookie() {
		return USER_TOKEN != null && USER_TOKEN.length() > 0;
	}

	public static void doIfLogin(Activity act, OnLoginResultListener listener) {
		doIfLogin(act, listener, true);
	}

	/**
	 * Runs the listener with true once a session is held: at once if one is, else after logging in
	 * with the remembered account. With no remembered account it gets false, and askLogin opens
	 * the login screen.
	 */
	public static void doIfLogin(Activity act, OnLoginResultListener listener, boolean askLogin) {
		SharedPreferences sp = act.getSharedPreferences("fb_username", Context.MODE_PRIVATE);
		// A held session wins, so no request goes out while USER_TOKEN is set.
		if (isCookie()) {
			listener.onLoginResult(true);
		} else if (isLogin(act) && sp.getString("user_token", "").length() > 0) {
			FBUserEmail = getLocalFBUserEmail(act);
			// Clearing the password makes send add the stored token, so the remembered account
			// logs in without one.
			MEMBER_PW = "";
			// With askLogin false the fail text is 0, so a failed silent login shows no toast.
			send(act, new Handler(act.getMainLooper()), listener, "login", askLogin ? R.string.ias_loginfail : 0);
		} else {
			if (askLogin)
				act.startActivity(new Intent(act, IASLoginActivity.class));
			// The listener is told false at once, even when the login screen has just been opened.
			listener.onLoginResult(false);
		}
	}

	/**
	 * Logs in with FBUserEmail and MEMBER_PW, or with an empty MEMBER_PW the session token kept
	 * for the account; the listener runs through the handler.
	 */
	public static void loginUser(Activity act, Handler hr, OnLoginResultListener listener) {
		send(act, hr, listener, "login", R.string.ias_loginfail);
	}

	/** Registers FBUserEmail with MEMBER_PW, which also logs in. */
	public static void registerUser(Activity act, Handler hr, OnLoginResultListener listener) {
		send(act, hr, listener, "register", R.string.ias_registerfail);
	}

	private static void send(final Context context, final Handler hr, final OnLoginResultListener listener,
			final String page, final int failText) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Node request = IAS_Config.newBasicNode();
				request.addChildren("email", FBUserEmail);
				request.addChildren("pw", MEMBER_PW);
				if (MEMBER_PW.length() == 0)
					request.addChildren("token", context.getSharedPreferences("fb_username", Context.MODE_PRIVATE).getString("user_token", ""));
				String xml = XMLParser.sendXML("http://shop.example/project/ias/" + page + ".html", request.trim());
				IASProductHandler handler = new IASProductHandler(new String[] { "token" });
				XMLParser.parse(xml, handler);
				// Success needs a success status, at least one result and a non-empty token; a
				// success status whose token element is empty still fails.
				final boolean success = handler.isStatusSuccess() && handler.getResultCount() > 0
						&& handler.getResultAtIndex(0)[0].length() > 0;
				// USER_TOKEN is written before the listener is posted, so the listener already
				// sees it set.
				if (success)
					USER_TOKEN = handler.getResultAtIndex(0)[0];
				else if (failText != 0)
					toastLong(context, failText, hr);
				// The listener runs on the Handler's thread exactly once per call, whatever the
				// outcome.
				hr.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoginResult(success);
					}
				});
			}
		}).start();
	}

	/** No Facebook sign-in service is reachable: no one signs in this way. */
	public static void loginFB(Activity act, OnLoginResultListener listener) {
		toastLong(act, R.string.ias_loginfail, new Handler(act.getMainLooper()));
		listener.onLoginResult(false);
	}

	public static String getLocalFBUserEmail(Context context) {
		return context.getSharedPreferences("fb_username", Context.MODE_PRIVATE).getString("fb_username", "");
	}

	public static void toastLong(final Context context, final int resId, Handler hr) {
		// Posting through the handler lets worker threads, such as send's, show a toast on the
		// handler's thread.
		hr.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
