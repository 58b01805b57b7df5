/*
 * Records coin charges, consumptions and gift grants in a local table and reports each one to the
 * shop server, retrying until it confirms. Each public entry point writes a row keyed by a
 * generated or given id with is_synced "0". Once IAS_Account.doIfLogin reports a login, a worker
 * thread throttles through waitForOneSecond, posts an XML request built by newCoinBasicRequest,
 * and hands the reply to syncCoinWithServerResult, which marks the row synced and stores the new
 * balance. Retry budgets live per id in the "sync_retry_count" preferences, and syncAllLocalRecord
 * replays rows still unsynced. initSQL must run first, since every path uses coinRecordSQL.
 */
package iec.ias.coins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeItem;
import iec.ias.xml.IASCoinResultHandler;
import iec.ias.xml.IAS_DES_Utils;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class IAS_SyncCoins {
	/**
	 * Shared by all sync methods; it stays null until initSQL runs, so calling any of them earlier
	 * throws a NullPointerException.
	 */
	public static IAS_SyncRecordsSQL coinRecordSQL;
	/**
	 * Creates the store once; later calls keep the first instance and ignore their context.
	 */
	public static void initSQL(Context context){
		if(coinRecordSQL==null){
			coinRecordSQL = new IAS_SyncRecordsSQL(context);
		}
	}

	/**
	 * Spaces requests for the same id at least one second apart, using a per-id next-start time in
	 * the "synctime" preferences. It blocks the calling thread, and here it is only called from
	 * worker threads. If the slot is past, it runs now and reserves now+1000. If the slot is
	 * within the next second, it reserves the slot after it and sleeps until then; for example,
	 * nextStart = now+400 stores now+1400, sleeps about 400 ms and runs. If the slot is further
	 * ahead, it returns false and the caller reports "fail".
	 */
	static boolean waitForOneSecond(Activity activity, String sql_id) {
		boolean run = false;
		SharedPreferences sp = activity.getSharedPreferences("synctime", Context.MODE_PRIVATE);
		long nextStart = sp.getLong(sql_id, 0);
		if (nextStart < System.currentTimeMillis()) {
			run = true;
			sp.edit().putLong(sql_id, System.currentTimeMillis() + 1000).commit();
		} else if (nextStart < System.currentTimeMillis() + 1000) {
			run = true;
			sp.edit().putLong(sql_id, nextStart + 1000).commit();
			while (System.currentTimeMillis() < nextStart) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return run;
	}

	public static String syncConsumeCoin(final Activity activity, final String themeCode, final int coins,
			final ThemeItem.OnRemoteStringGain osg) {
		return syncConsumeCoin(activity, themeCode, coins, false, null, osg);
	}

	public static String syncConsumeCoin(final Activity activity, final String themeCode, final int coins,
			final boolean tryLogin, String sql_id, final ThemeItem.OnRemoteStringGain osg) {
		// A fresh id gets three retries on top of the first attempt. An id passed in keeps
		// whatever count is already stored, which is zero if none was stored.
		if (sql_id == null || sql_id.length() == 0) {
			sql_id = generateKey();
			activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).edit().putInt(sql_id, 3).commit();
		}
		final String time = Utils.getCurrentTimeStr().replace("201", "202");
		// Written before sending, so an unconfirmed consumption survives for syncAllLocalRecord.
		// Values follow the column order in IAS_SyncRecordsSQL: ctype, coin_number, theme_code,
		// cchannel, cchannelid, is_synced, addtime.
		IAS_SyncCoins.coinRecordSQL.updateDatas(sql_id, new String[] { "2", String.valueOf(coins), themeCode, "", "",
				"0", time });
		syncConsumeCoin(activity, themeCode, coins, tryLogin, sql_id, osg, time);
		// Returns the id at once; the outcome arrives later through osg, from a worker thread
		// whenever a request was sent.
		return sql_id;
	}

	private static void syncConsumeCoin(final Activity activity, final String themeCode, final int coins,
			final boolean tryLogin, final String sql_id, final ThemeItem.OnRemoteStringGain osg, final String time) {
		// tryLogin is passed through to doIfLogin, and a failed login spends a retry just as a
		// failed request does.
		IAS_Account.doIfLogin(activity, new IAS_Account.OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean success) {
				if (success) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!waitForOneSecond(activity,sql_id)) {
								if (osg != null) {
									osg.onStringGain("fail");
								}
								return;
							}
							Node request = newCoinBasicRequest(2);
							request.addChildren("themecode", themeCode);
							// Themes whose url_content is "local" are reported with position 1 and
							// the price paid; other themes send position 0 and no price.
							if ("local".equals(GeneralProduct.mSQL.getDataByMainPrpt(themeCode, "url_content"))) {
								request.addChildren("themepos", 1);
								request.addChildren("themeposprice", coins);
							} else {
								request.addChildren("themepos", 0);
							}
							// The record id is sent as unicode, and every retry and replay of this
							// row sends the same value.
							request.addChildren("unicode", sql_id);
							String xml = XMLParser.sendXML("http://shop.example/project/ias/usecoinconsume.html", request
									.trim());
							if (xml != null && xml.length() > 0) {
								IAS_SyncCoins.syncCoinWithServerResult(activity, xml, sql_id, new ThemeItem.OnRemoteStringGain() {
									@Override
									public void onStringGain(String string) {
										// Zeroing the count on success means any later retry call
										// for this id ends in the failure branch instead of
										// resending.
										if (string.contains("success")) {
											activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE)
													.edit().putInt(sql_id, 0).commit();
											if (osg != null) {
												osg.onStringGain(string);
											} else {
												// Without a listener, the loading indicator is
												// dismissed here.
												Utils.dismissLoading(new Handler(activity.getMainLooper()));
											}
										} else {
											// A non-success reply, including the "fail" that comes
											// from a reply with no usable balance, is retried;
											// once the budget is spent, that string is passed to
											// osg unchanged.
											retryConsume(activity, themeCode, coins, tryLogin, sql_id, osg, time, string);
										}
									}
								});
							} else {
								retryConsume(activity, themeCode, coins, tryLogin, sql_id, osg, time, "fail");
							}
						}
					}).start();
				} else {
					retryConsume(activity, themeCode, coins, tryLogin, sql_id, osg, time, "fail");
				}
			}
		}, tryLogin);
	}

	static void retryConsume(final Activity activity, final String themeCode, final int coins,
			final boolean tryLogin, final String sql_id, final ThemeItem.OnRemoteStringGain osg, String time, String failStr) {
		// A missing count reads as zero, so an id that was never given a budget fails straight
		// away. For example, a new id starts at 3, so up to three resends happen before failStr
		// reaches osg.
		int retry = activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).getInt(sql_id, 0);
		if (retry > 0) {
			activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).edit().putInt(sql_id, retry - 1)
					.commit();
			// Re-enters the whole path, including login and the one-second throttle, keeping the
			// original time and id.
			syncConsumeCoin(activity, themeCode, coins, tryLogin, sql_id, osg, time);
		} else {
			Utils.dismissLoading(new Handler(activity.getMainLooper()));
			if (osg != null) {
				osg.onStringGain(failStr);
			}
		}
	}

	public static String syncChargeCoin(final Activity activity, final String channel, final int coins,
			final ThemeItem.OnRemoteStringGain osg) {
		return syncChargeCoin(activity, channel, coins, false, null, osg);
	}

	/**
	 * Same flow as syncConsumeCoin, but the row has ctype "1", the channel in cchannel and no
	 * theme code.
	 */
	public static String syncChargeCoin(final Activity activity, final String channel, final int coins,
			final boolean tryLogin, String sql_id, final ThemeItem.OnRemoteStringGain osg) {
		if (sql_id == null || sql_id.length() == 0) {
			sql_id = generateKey();
			activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).edit().putInt(sql_id, 3).commit();
		}
		final String time = Utils.getCurrentTimeStr();
		IAS_SyncCoins.coinRecordSQL.updateDatas(sql_id, new String[] { "1", String.valueOf(coins), "", channel, "",
				"0", time });
		syncChargeCoin(activity, channel, coins, tryLogin, sql_id, osg, time);
		return sql_id;
	}

	private static void syncChargeCoin(final Activity activity, final String channel, final int coins,
			final boolean tryLogin, final String sql_id, final ThemeItem.OnRemoteStringGain osg, final String time) {
		IAS_Account.doIfLogin(activity, new IAS_Account.OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean success) {
				if (success) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!waitForOneSecond(activity,sql_id)) {
								if (osg != null) {
									osg.onStringGain("fail");
								}
								return;
							}
							// Charge requests carry the channel and the coin count instead of
							// theme fields.
							Node request = newCoinBasicRequest(1);
							request.addChildren("cchannel", channel);
							request.addChildren("coin", coins);
							request.addChildren("unicode", sql_id);
							String xml = XMLParser.sendXML("http://shop.example/project/ias/usecoinadd.html", request
									.trim());
							if (xml != null && xml.length() > 0) {
								IAS_SyncCoins.syncCoinWithServerResult(activity, xml, sql_id, new ThemeItem.OnRemoteStringGain() {
									@Override
									public void onStringGain(String string) {
										if (string.contains("success")) {
											activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE)
													.edit().putInt(sql_id, 0).commit();
											if (osg != null) {
												osg.onStringGain(string);
											} else {
												Utils.dismissLoading(new Handler(activity.getMainLooper()));
											}
										} else {
											retryCharge(activity, channel, coins, tryLogin, sql_id, osg, time, string);
										}
									}
								});
							} else {
								retryCharge(activity, channel, coins, tryLogin, sql_id, osg, time, "fail");
							}
						}
					}).start();
				} else {
					retryCharge(activity, channel, coins, tryLogin, sql_id, osg, time, "fail");
				}
			}
		}, tryLogin);
	}

	/**
	 * Mirror of retryConsume for charges, using the same per-id counter in "sync_retry_count".
	 */
	static void retryCharge(final Activity activity, final String channel, final int coins, final boolean tryLogin,
			final String sql_id, final ThemeItem.OnRemoteStringGain osg, String time, String retryStr) {
		int retry = activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).getInt(sql_id, 0);
		if (retry > 0) {
			activity.getSharedPreferences("sync_retry_count", Context.MODE_PRIVATE).edit().putInt(sql_id, retry - 1)
					.commit();
			syncChargeCoin(activity, channel, coins, tryLogin, sql_id, osg, time);
		} else {
			Utils.dismissLoading(new Handler(activity.getMainLooper()));
			if (osg != null) {
				osg.onStringGain(retryStr);
			}
		}
	}

	public static void syncInitGiftCoin(final Activity activity, final int coins, final ThemeItem.OnRemoteStringGain osg) {
		syncInitGiftCoin(activity, coins, false, null, osg);
	}

	public static void syncInitGiftCoin(final Activity activity, final int coins, final boolean tryLogin,
			String sql_id, final ThemeItem.OnRemoteStringGain osg) {
		// Gifts get no retry budget and no throttle, so each call makes one attempt and only a
		// login failure is logged. A gift row that is not confirmed stays unsynced for
		// syncAllLocalRecord.
		if (sql_id == null || sql_id.length() == 0) {
			sql_id = generateKey();
		}
		final String successId = sql_id;
		final String time = Utils.getCurrentTimeStr();
		// Stored as ctype "3" with channel "gift", while the request below is sent as a charge
		// with ctype 1.
		IAS_SyncCoins.coinRecordSQL.updateDatas(sql_id, new String[] { "3", String.valueOf(coins), "", "gift", "", "0",
				time });
		IAS_Account.doIfLogin(activity, new IAS_Account.OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean success) {
				if (success) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Node request = newCoinBasicRequest(1);
							request.addChildren("cchannel", "gift");
							request.addChildren("coin", coins);
							request.addChildren("unicode", successId);
							String xml = XMLParser.sendXML("http://shop.example/project/ias/usecoinadd.html", request
									.trim());
							if (xml != null && xml.length() > 0) {
								// The caller's osg receives the result directly; an empty reply
								// reaches no callback.
								IAS_SyncCoins.syncCoinWithServerResult(activity, xml, successId, osg);
							}
						}
					}).start();
				} else {
					ULog.debug("IAS_SyncCoins FAIL!!! syncInitGiftCoin gift " + coins + " coins.");
				}
			}
		}, tryLogin);
	}

	public static int syncCoinWithServerResult(final Activity activity, final String xml,
			final ThemeItem.OnRemoteStringGain osg) {
		return syncCoinWithServerResult(activity, xml, null, osg);
	}

	/**
	 * Returns the new balance from the first result row, or -1 after sending "fail" to osg. The
	 * row is marked synced as soon as the status is success, even if the balance text then fails
	 * to parse. On success, osg gets "success" followed by the row's second field.
	 */
	public static int syncCoinWithServerResult(final Activity activity, final String xml, final String successId,
			final ThemeItem.OnRemoteStringGain osg) {
		IASCoinResultHandler handler = new IASCoinResultHandler();
		XMLParser.parse(xml, handler);
		if (handler.isStatusSuccess()) {
			if (successId != null && successId.length() > 0) {
				IAS_SyncCoins.coinRecordSQL.updateDatas(successId, "is_synced", "1");
			}
			if (handler.getResultCount() > 0) {
				String[] data = handler.getResultAtIndex(0);
				// Needs at least two fields: the balance at index 0 and the suffix for the success
				// string at index 1.
				if (data.length > 1) {
					String coinText = data[0];
					if (coinText.length() > 0) {
						try {
							int coins = Integer.parseInt(coinText);
							// The server's balance replaces the locally stored count, and the coin
							// view of this activity is refreshed.
							iec.ias.coins.IAS_Config.updateCoins(activity, coins);
							IAS_ActivityRoot.updateCoinTextViewOfAct(activity);
							if (osg != null) {
								osg.onStringGain("success" + data[1]);
							}
							return coins;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (osg != null) {
			osg.onStringGain("fail");
		}
		return -1;
	}

	/**
	 * Does nothing unless the user is logged in. Otherwise, once the network check passes, it
	 * resends every row with is_synced "0" under its own id, choosing the flow by ctype 1, 2 or 3.
	 * Each row starts its own async flow, so osg may be called once per row.
	 */
	public static void syncAllLocalRecord(final Activity activity, final ThemeItem.OnRemoteStringGain osg) {
		if (IAS_Account.isLogin(activity)) {
			final Handler handler = new Handler(activity.getMainLooper());
			IEC_NetworkStatusChecker.CheckIfNetworkAvlb(activity, handler, new IEC_NetworkStatusChecker.DoIfNetwork() {
				@Override
				public void toDo() {
					List<String> list = IAS_SyncCoins.coinRecordSQL.getAllId(null, false, "is_synced=?",
							new String[] { "0" });
					ULog.debug("=====unsync record number = " + list.size());
					for (int i = 0; i < list.size(); i++) {
						final String id = list.get(i);
						String[] datas = IAS_SyncCoins.coinRecordSQL.getDataByMainPrpt(id);
						// Rows with fewer fields than the table has columns are skipped; the
						// indices follow the column order ctype, coin_number, theme_code,
						// cchannel.
						if (datas.length >= coinRecordSQL.getSubPropertyCount()) {
							if ("1".equals(datas[0])) {
								syncChargeCoin(activity, datas[3], Integer.parseInt(datas[1]), false, id, osg);
							} else if ("2".equals(datas[0])) {
								syncConsumeCoin(activity, datas[2], Integer.parseInt(datas[1]), false, id, osg);
							} else if ("3".equals(datas[0])) {
								syncInitGiftCoin(activity, Integer.parseInt(datas[1]), false, id, osg);
							}
						}
					}
				}
			}, false);
		}
	}

	// ==================================================coin request

	private static String TokenNode = "bookey";
	private static String BooNode = "boo";
	private static String CTypeNode = "ctype";

	/**
	 * Every request carries the user token. ctype is added only when positive, and the boo value
	 * depends on the type: one encrypted string for consume (2), another for charge and gift (1
	 * and 3), and none for other types.
	 */
	static Node newCoinBasicRequest(int ctype) {
		Node request = iec.ias.coins.IAS_Config.newBasicNode();
		request.addChildren(TokenNode, IAS_Account.USER_TOKEN);
		if (ctype > 0) {
			request.addChildren(CTypeNode, ctype);
		}
		switch (ctype) {
		case 2:
			request.addChildren(BooNode, IAS_DES_Utils.generateIASEncryptStr("CONSUME_SECRET_PLACEHOLDER", 8));
			break;
		case 1:
		case 3:
			request.addChildren(BooNode, IAS_DES_Utils.generateIASEncryptStr("CHARGE_SECRET_PLACEHOLDER", 8));
			break;
		}
		return request;
	}

	/**
	 * Returns 0 to num-1: the remainder of a signed int lies in -(num-1)..num-1, and abs folds it
	 * to a non-negative value. num must be positive, because zero throws ArithmeticException.
	 */
	public static int getRandomNum(int num) {
		Random rand = new Random();
		return Math.abs(rand.nextInt() % num);
	}

	/**
	 * Builds an id from the current time down to the millisecond, followed by a random 0..99
	 * padded to three digits, so 7 becomes "007". Two calls in the same millisecond differ only if
	 * their random parts differ.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String generateKey() {
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyyMMddHHmmssS");
		DecimalFormat formatter = new DecimalFormat("###000");
		return dtFormatter.format(new Date()) + formatter.format(getRandomNum(100));
	}
}
