/*
 * Runs work once a network connection exists, always posting it to the given handler so that it
 * runs on that handler's thread. With no network it posts a notice, then either stops or starts a
 * daemon thread. That thread polls every second until the network appears, the activity finishes,
 * or the thread is interrupted.
 */
package iec.utils;

import android.app.Activity;
import android.os.Handler;

public class IEC_NetworkStatusChecker {

	public interface DoIfNetwork {
		void toDo();
	}

	/** Runs toDo through the handler if the network is on; otherwise tells the user and gives up. */
	public static void CheckIfNetworkAvlb(Activity act, Handler hr, DoIfNetwork todo) {
		CheckIfNetworkAvlb(act, hr, todo, true);
	}

	/**
	 * Runs toDo through the handler if the network is on. Otherwise the user is told the network
	 * is off and, unless giveUp, toDo runs once the network comes on while the activity lasts.
	 */
	public static void CheckIfNetworkAvlb(final Activity act, final Handler hr, final DoIfNetwork todo, boolean giveUp) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				todo.toDo();
			}
		};
		if (Utils.isNetworkAvailable(act)) {
			hr.post(run);
			return;
		}
		Utils.notifyNetworkSet(hr, act);
		if (giveUp)
			return;
		// The polling thread posts run at most once and, as a daemon, does not keep the process
		// alive.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!act.isFinishing()) {
					if (Utils.isNetworkAvailable(act)) {
						hr.post(run);
						return;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
