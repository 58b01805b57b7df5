/*
 * Gathers the shop's static setup and the links between coin sales and the local stores. Startup
 * calls setChannelEnable, setAppIASPath, initImeiTel, initSQL and the init of each paying channel
 * in use. Every channel's buy ends in chargePack, which reports the pack to the server through
 * IAS_SyncCoins and shows a toast once it answers success. Bought themes are looked up by code
 * under GeneralProduct's root and read through ThemeData, with previews cached through cacheSQL.
 * Each channel's helper is a static that its shouldBeCalledAfterDestory method clears.
 */
package iec.ias.coins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import iec.ias.R;
import iec.ias.inapp.google.IabHelper;
import iec.ias.inapp.google.IabResult;
import iec.ias.inapp.google.Purchase;
import iec.ias.items.CacheSQL;
import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeData;
import iec.ias.items.ThemeItem.OnRemoteStringGain;
import iec.offerwall.OfferWall;
import iec.utils.xml.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The shop's settings and its joints: the channel that sells coins, the local stores
 * (GeneralProduct, IAS_SyncCoins, the theme caches), the coin count, and the bought themes read
 * through ThemeData.
 */
public class IAS_Config {
	/**
	 * Only setChannelEnable writes these, and all start off.
	 */
	public static boolean CHANEL_SWITCH_IAB = false;
	public static boolean CHANEL_SWITCH_FREE_COIN = false;
	public static boolean CHANEL_SWITCH_SAMSUNG_IAP = false;
	public static boolean CHANEL_SWITCH_MM = false;

	/** The coin packs of buyCoins' index, and their item ids in the stores. */
	static final int[] COIN_PACKS = { 200, 600, 1000 };
	/**
	 * Pairs with COIN_PACKS by index, so index 1 is ias_coin_600 for 600 coins; an index outside 0
	 * to 2 throws.
	 */
	static final String[] PACK_IDS = { "ias_coin_200", "ias_coin_600", "ias_coin_1000" };

	static CacheSQL cacheSQL;
	/**
	 * These stay empty until setAppIASPath and initImeiTel run, and newBasicNode sends them as
	 * they stand.
	 */
	static String appPath = "", imei = "", tel = "";

	public static void setChannelEnable(boolean iab, boolean freeCoin, boolean samsungIap, boolean mm) {
		CHANEL_SWITCH_IAB = iab;
		CHANEL_SWITCH_FREE_COIN = freeCoin;
		CHANEL_SWITCH_SAMSUNG_IAP = samsungIap;
		CHANEL_SWITCH_MM = mm;
	}

	public static void initSQL(Context context) {
		// This is tested before GeneralProduct.initSQL runs, so a first call always builds
		// cacheSQL; a later call keeps it only once both exist.
		if (GeneralProduct.mSQL == null || cacheSQL == null)
			cacheSQL = new CacheSQL(context);
		GeneralProduct.initSQL(context);
		IAS_SyncCoins.initSQL(context);
	}

	public static void setThemePreviewH(int h) {
		// A zero or negative height leaves the current preview height.
		if (h > 0)
			ThemeData.THEME_PREVIEW_H = h;
	}

	/** The app's folder under the shop's root, also named to the server. */
	public static void setAppIASPath(String path) {
		appPath = path;
		// For example, setAppIASPath("memo") sets PATH to /.iec/ias/memo/.
		GeneralProduct.PATH = "/.iec/ias/" + path + "/";
	}

	public static void initImeiTel(Context context) {
		imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// getLine1Number can throw without the phone permission, which leaves tel empty.
			tel = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			tel = "";
		}
	}

	/** A request to the shop server with the device's details. */
	public static Node newBasicNode() {
		Node node = new Node("root");
		node.addChildren("app", appPath);
		node.addChildren("imei", imei);
		node.addChildren("tel", tel);
		// lang is the language code alone, such as "en", with no country.
		node.addChildren("lang", Locale.getDefault().getLanguage());
		return node;
	}

	// ================================================== coins

	public static int getCurrentCoin(Context context) {
		return context.getSharedPreferences("ias_coins", 0).getInt("coins", 0);
	}

	public static void updateCoins(Activity act, int coins) {
		// commit writes synchronously, and the count is stored as given, without checks.
		act.getSharedPreferences("ias_coins", 0).edit().putInt("coins", coins).commit();
	}

	/** coins > 0 charges from the channel named, < 0 buys the theme named; "gift" gives coins. */
	public static void handleCoin(Activity act, int coins, String themeCodeOrGift, OnRemoteStringGain osg) {
		// gift is tested first, so a gift's coins may have any sign. Otherwise the sign decides:
		// -50 with T1 consumes 50 for theme T1, 200 with google charges 200, and 0 goes to charge.
		if ("gift".equals(themeCodeOrGift))
			IAS_SyncCoins.syncInitGiftCoin(act, coins, osg);
		else if (coins < 0)
			IAS_SyncCoins.syncConsumeCoin(act, themeCodeOrGift, -coins, osg);
		else
			IAS_SyncCoins.syncChargeCoin(act, themeCodeOrGift, coins, osg);
	}

	/** Charges a paid pack and tells the user once the server has it. */
	static void chargePack(final Activity act, String channel, int index) {
		// index picks from COIN_PACKS, so 2 gives 1000 coins.
		final int coins = COIN_PACKS[index];
		IAS_SyncCoins.syncChargeCoin(act, channel, coins, new OnRemoteStringGain() {
			@Override
			public void onStringGain(String string) {
				// Only a reply starting with success gives the toast, and it is posted to the main
				// looper so it shows on the UI thread whichever thread calls back.
				if (string.startsWith("success"))
					new Handler(act.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(act, String.format(act.getString(R.string.ias_getcoin_success), coins),
									Toast.LENGTH_LONG).show();
						}
					});
			}
		});
	}

	// ================================================== bought themes

	private static File contentFile(String themeCode) {
		return new File(GeneralProduct.getRootPath() + themeCode + File.separator + GeneralProduct.FILE_DEST);
	}

	private static String cacheRoot() {
		// Previews share one hidden .cache folder at the root, beside the theme folders.
		return GeneralProduct.getRootPath() + ".cache" + File.separator;
	}

	/** The bought themes whose content file is complete. */
	public static List<ThemeData> getAllPurchasedThemes() {
		List<ThemeData> themes = new ArrayList<ThemeData>();
		// Only ids whose purchase_state is 1 are taken, and of those only the ones whose content
		// file ThemeData accepts.
		for (String themeCode : GeneralProduct.mSQL.getAllId(null, false, "purchase_state=?", new String[] { "1" })) {
			File file = contentFile(themeCode);
			if (ThemeData.isAvailable(file))
				themes.add(ThemeData.getThemeFromPath(file.getAbsolutePath()));
		}
		return themes;
	}

	private static ThemeData getTheme(String themeCode) {
		File file = contentFile(themeCode);
		// No purchase check is made here; when no theme comes back, the getters below give null or
		// an empty list.
		ThemeData theme = ThemeData.getThemeFromPath(file.getAbsolutePath());
		if (theme == null && ThemeData.isAvailable(file))
			theme = ThemeData.getThemeFromPath(file.getAbsolutePath());
		return theme;
	}

	public static void initThemeCache() {
		// initSQL must run first, for both GeneralProduct.mSQL and cacheSQL.
		for (ThemeData theme : getAllPurchasedThemes())
			theme.initCache(cacheSQL, cacheRoot());
	}

	public static Bitmap getThemeIcon(String themeCode) {
		return ThemeData.getThemeIcon(themeCode);
	}

	public static Bitmap getThemeBitmapOfCateAt(String cateName, String themeCode, int index) {
		return getThemeBitmapOfCateAt(cateName, themeCode, index, null);
	}

	public static Bitmap getThemeBitmapOfCateAt(String cateName, String themeCode, int index, BitmapFactory.Options opt) {
		ThemeData theme = getTheme(themeCode);
		return theme == null ? null : theme.getBitmap(cateName, index, cacheSQL, opt);
	}

	/** The cached previews of a type of the theme. */
	public static List<Bitmap> getThemeCacheBitmapOfCate(String cateName, String themeCode) {
		ThemeData theme = getTheme(themeCode);
		return theme == null ? new ArrayList<Bitmap>() : theme.getCacheBitmap(cacheRoot(), cateName, cacheSQL);
	}

	// ================================================== Google Play

	static IabHelper iabHelper;
	/**
	 * It stays false until setup reports success and is reset on destroy; while false,
	 * iab_buyCoins does nothing.
	 */
	static boolean iabReady = false;

	public static void iab_initEnv(Activity act) {
		iabHelper = new IabHelper(act, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// This is set from the setup callback, so a buy right after init may still find it
				// false.
				iabReady = result.isSuccess();
			}
		});
	}

	public static void iab_buyCoins(final Activity act, final int index) {
		if (iabHelper == null || !iabReady)
			return;
		// The activity's onActivityResult must forward to iab_onActivityResult so that the
		// purchase started with request code 10002 can finish.
		iabHelper.launchPurchaseFlow(act, PACK_IDS[index], 10002, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isSuccess()) {
					// The pack is charged before the consume starts, and the consume result is
					// ignored.
					chargePack(act, "google", index);
					// a coin pack can be bought again once consumed
					iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
						}
					});
				}
			}
		});
	}

	public static boolean iab_onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when there is no helper, so the caller handles the result as its own.
		return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static void iab_shouldBeCalledAfterDestory() {
		if (iabHelper != null)
			iabHelper.dispose();
		// Cleared so a later iab_initEnv starts fresh, and buys stop until its setup succeeds.
		iabHelper = null;
		iabReady = false;
	}

	// ================================================== China Mobile MM

	static mm.purchasesdk.Purchase mmPurchase;

	public static void mm_initEnv(Activity act) {
		mmPurchase = mm.purchasesdk.Purchase.getInstance();
		mmPurchase.setAppInfo("YOUR_MM_APP_ID", "YOUR_MM_APP_KEY");
		// The init listener has index -1, so its billing callbacks never charge a pack.
		mmPurchase.init(act, new MMListener(act, -1));
	}

	public static void mm_buyCoins(Activity act, int index) {
		// Does nothing until mm_initEnv has run.
		if (mmPurchase != null)
			mmPurchase.order(act, PACK_IDS[index], new MMListener(act, index));
	}

	public static void mm_shouldBeCalledAfterDestory() {
		mmPurchase = null;
	}

	/** Charges the pack once the MM order reports it paid (102, 104). */
	static class MMListener implements mm.purchasesdk.OnPurchaseListener {
		final Activity act;
		final int index;

		MMListener(Activity act, int index) {
			this.act = act;
			this.index = index;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onBillingFinish(int returnCode, HashMap returnObject) {
			// index >= 0 keeps the init listener from charging, and any other return code charges
			// nothing.
			if (index >= 0 && (returnCode == 102 || returnCode == 104))
				chargePack(act, "mm", index);
		}

		@Override
		public void onInitFinish(int returnCode) {
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onQueryFinish(int returnCode, HashMap returnObject) {
		}

		@Override
		public void onUnsubscribeFinish(int returnCode) {
		}

		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onAfterApply() {
		}

		@Override
		public void onBeforeDownload() {
		}

		@Override
		public void onAfterDownload() {
		}
	}

	// ================================================== Samsung IAP

	static SamsungIapHelper samsungIap;

	public static void samsung_iap_initEnv(Activity act) {
		samsungIap = SamsungIapHelper.getInstance(act, 1);
	}

	public static void samsung_iap_buyCoins(final Activity act, final int index) {
		if (samsungIap != null)
			samsungIap.startPayment("YOUR_SAMSUNG_ITEM_GROUP_ID", PACK_IDS[index], true, new OnPaymentListener() {
				@Override
				public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
					// Charges only when errorVo is present with code 0; a null errorVo charges
					// nothing.
					if (errorVo != null && errorVo.getErrorCode() == 0)
						chargePack(act, "samsung", index);
				}
			});
	}

	public static void samsung_iap_shouldBeCalledAfterDestory() {
		samsungIap = null;
	}

	// ================================================== offer walls (free-coin channel)

	public static void metaps_showOfferWall(Activity act) {
		OfferWall.show(act, "metaps");
	}

	public static void tapjoy_showOfferWall(Activity act) {
		OfferWall.show(act, "tapjoy");
	}

	/** Charges the points the walls report earned. */
	public static void checkMetapsTapjoy(Activity act) {
		// Each wall's name becomes the charge channel, and no listener is passed, so the user gets
		// no toast for these points.
		for (String wall : new String[] { "metaps", "tapjoy" }) {
			int points = OfferWall.takeEarnedPoints(wall);
			if (points > 0)
				IAS_SyncCoins.syncChargeCoin(act, wall, points, null);
		}
	}

	/** The walls hold nothing to release. */
	public static void destroyMetapsTapjoy() {
	}
}
