package iec.ias;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_Config;
import iec.ias.coins.IAS_SyncCoins;
import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeData;

public class ShopRulesTest extends ShopTestBase {

	static void save(File f, byte[] bytes) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	static String size(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void themeFileIsCheckedThenReadAtEachImageAndCached() throws Exception {
		IAS_Config.initSQL(RuntimeEnvironment.getApplication());
		GeneralProduct.mSQL.updateDatas("t1", "purchase_state", "1");
		File dest = new File(GeneralProduct.getRootPath() + "t1/destfile");
		// a file cut short or with bytes after its last image is refused
		save(dest, Arrays.copyOf(content, content.length - 1));
		assertTrue(IAS_Config.getAllPurchasedThemes().isEmpty());
		save(dest, Arrays.copyOf(content, content.length + 1));
		assertTrue(IAS_Config.getAllPurchasedThemes().isEmpty());
		save(dest, content);
		List<ThemeData> themes = IAS_Config.getAllPurchasedThemes();
		assertEquals("t1 Sample 3", themes.get(0).getThemeCode() + " " + themes.get(0).getThemeName() + " "
				+ themes.get(0).getContentTypeCounts());

		String[] cates = { "dokuyi", "tag", "memo" };
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < IMAGES.length; i++)
				assertEquals(IMAGES[i][0] + "x" + IMAGES[i][1], size(IAS_Config.getThemeBitmapOfCateAt(cates[i / 2], "t1", i % 2)));
			// the second pass reads from the offsets the cache recorded
			IAS_Config.initThemeCache();
		}
		List<Bitmap> previews = IAS_Config.getThemeCacheBitmapOfCate("memo", "t1");
		assertEquals(2, previews.size());
		assertEquals(ThemeData.THEME_PREVIEW_H, previews.get(1).getHeight());
	}

	@Test
	public void failedSyncIsRetriedKeptAndLaterTakenOnce() throws Exception {
		account("eve@example.com", "h5", 0);
		remember("eve@example.com", "h5");
		Activity act = Robolectric.buildActivity(IASListAllActivity.class).setup().get();
		// a session the server does not know: three retries, then the record waits
		IAS_Account.USER_TOKEN = "stale";
		String[] got = new String[1];
		String id = IAS_SyncCoins.syncChargeCoin(act, "google", 100, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("fail", got[0]);
		assertEquals("0", IAS_SyncCoins.coinRecordSQL.getDataByMainPrpt(id, "is_synced"));

		// a new session takes it
		IAS_Account.USER_TOKEN = "";
		got[0] = null;
		IAS_SyncCoins.syncAllLocalRecord(act, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("success", got[0]);
		assertEquals("1", IAS_SyncCoins.coinRecordSQL.getDataByMainPrpt(id, "is_synced"));

		// sent again (its answer lost), it is not counted twice
		got[0] = null;
		IAS_SyncCoins.syncChargeCoin(act, "google", 100, false, id, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("successrepeat", got[0]);
		assertEquals(100, IAS_Config.getCurrentCoin(act));
	}

	@Test
	public void serverTakesNoMoreCoinsThanHeldAndChecksEachRequest() throws Exception {
		IAS_Account.USER_TOKEN = account("fay@example.com", "h6", 120);
		Activity act = Robolectric.buildActivity(IASListAllActivity.class).setup().get();
		String[] got = new String[1];
		IAS_SyncCoins.syncConsumeCoin(act, "ocean", 150, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("fail", got[0]);
		assertEquals("120", post("usecoin", "coin", "USECOIN_KEY_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN));
		// with exactly the price held it goes through, down to zero
		post("usecoinadd", "coin", "CHARGE_SECRET_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN, "coin", "30", "unicode", "y");
		got[0] = null;
		IAS_SyncCoins.syncConsumeCoin(act, "ocean", 150, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("success", got[0]);
		assertEquals(0, IAS_Config.getCurrentCoin(act));

		// the request check is made with the page's own key
		assertEquals("refused", post("usecoin", "coin", "CHARGE_SECRET_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN));
		assertEquals("refused", post("usecoinadd", "coin", "USECOIN_KEY_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN,
				"coin", "500", "unicode", "x"));
	}
}
