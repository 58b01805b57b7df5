/*
 * Robolectric tests of the shop rules: how a bought theme file is checked and read, the order of
 * its image types, the theme content download, retrying and repeating coin sync records, and the
 * server's limits on coins and on request keys. The tests use content, IMAGES, themeFile and the
 * server helpers of ShopTestBase.
 */
package iec.ias;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_Config;
import iec.ias.coins.IAS_SyncCoins;
import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeContentDownloader;
import iec.ias.items.ThemeData;

public class ShopRulesTest extends ShopTestBase {

	static void save(File f, byte[] bytes) throws Exception {
		// The parent folders are created first, so a theme folder that does not exist yet can be
		// written.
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
		// The file gives the code t1, the name Sample and 3 content types.
		assertEquals("t1 Sample 3", themes.get(0).getThemeCode() + " " + themes.get(0).getThemeName() + " "
				+ themes.get(0).getContentTypeCounts());

		String[] cates = { "dokuyi", "tag", "memo" };
		for (int pass = 0; pass < 2; pass++) {
			// Image i belongs to category i / 2 at index i % 2; for example, i = 3 means tag,
			// index 1.
			for (int i = 0; i < IMAGES.length; i++)
				assertEquals(IMAGES[i][0] + "x" + IMAGES[i][1], size(IAS_Config.getThemeBitmapOfCateAt(cates[i / 2], "t1", i % 2)));
			// the second pass reads from the offsets the cache recorded
			IAS_Config.initThemeCache();
		}
		// The memo previews are scaled to THEME_PREVIEW_H in height.
		List<Bitmap> previews = IAS_Config.getThemeCacheBitmapOfCate("memo", "t1");
		assertEquals(2, previews.size());
		assertEquals(ThemeData.THEME_PREVIEW_H, previews.get(1).getHeight());
	}

	@Test
	public void themeFileWithBadOrChangedConfigOrAnEmptyTypeIsReadRight() throws Exception {
		IAS_Config.initSQL(RuntimeEnvironment.getApplication());
		GeneralProduct.mSQL.updateDatas("t1", "purchase_state", "1");
		File dest = new File(GeneralProduct.getRootPath() + "t1/destfile");
		// The dokuyi count is not a number, so the theme is refused.
		save(dest, themeFile("n:Sample;dokuyi:two", new int[0][]));
		assertTrue(IAS_Config.getAllPurchasedThemes().isEmpty());

		// the types come in the app's order, also after the file changed
		ThemeData.setPriority(new String[] { "tag", "dokuyi", "memo" });
		int[][] three = { IMAGES[0], IMAGES[2], IMAGES[4] };
		save(dest, themeFile("n:A;dokuyi:1;tag:1;memo:1", three));
		assertEquals("tag", IAS_Config.getAllPurchasedThemes().get(0).getTypeNameOf(0));
		save(dest, themeFile("n:A;tag:1;memo:1;dokuyi:1", three));
		assertEquals("dokuyi", IAS_Config.getAllPurchasedThemes().get(0).getTypeNameOf(1));

		// a type with no images has no previews
		save(dest, themeFile("n:A;tag:0;memo:1", new int[][] { IMAGES[4] }));
		IAS_Config.initThemeCache();
		List<?>[] got = new List<?>[1];
		// The call runs on a daemon thread so that, if it never returns, the test still ends.
		Thread t = new Thread(() -> got[0] = IAS_Config.getThemeCacheBitmapOfCate("tag", "t1"));
		t.setDaemon(true);
		t.start();
		waitFor(() -> got[0] != null);
		assertEquals(0, got[0].size());
	}

	/**
	 * Runs the theme's downloader until it stops, then returns its final progress.
	 */
	static int load(String themeCode) throws Exception {
		ThemeContentDownloader d = ThemeContentDownloader.getDownloader(themeCode);
		d.start(RuntimeEnvironment.getApplication());
		waitFor(() -> !d.isRunning());
		return d.getProgress();
	}

	@Test
	public void contentLoadFailingKeepsNoFileAndContentOfNoGivenLengthIsTaken() throws Exception {
		IAS_Config.initSQL(RuntimeEnvironment.getApplication());
		// a local theme whose asset can't be had: the empty file made for it is no content
		GeneralProduct.mSQL.updateDatas("loc", "url_content", "local");
		File dest = new File(GeneralProduct.getRootPath() + "loc/destfile");
		save(dest, new byte[0]);
		assertEquals(0, load("loc"));
		assertFalse(dest.exists());

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/c", ex -> {
			// A length of 0 makes the server send the body chunked, with no Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(content);
			ex.close();
		});
		http.start();
		GeneralProduct.mSQL.updateDatas("nolen", "url_content", "http://127.0.0.1:" + http.getAddress().getPort() + "/c");
		int progress = load("nolen");
		http.stop(0);
		// Without a given length the progress stays at -1, yet the whole body is saved.
		assertEquals(-1, progress);
		assertEquals(content.length, new File(GeneralProduct.getRootPath() + "nolen/destfile").length());
	}

	@Test
	public void failedSyncIsRetriedKeptAndLaterTakenOnce() throws Exception {
		remember("eve@example.com", account("eve@example.com", "h5", 0));
		Activity act = Robolectric.buildActivity(IASListAllActivity.class).setup().get();
		// a session the server does not know: three retries, then the record waits
		IAS_Account.USER_TOKEN = "stale";
		String[] got = new String[1];
		String id = IAS_SyncCoins.syncChargeCoin(act, "google", 100, s -> got[0] = s);
		waitFor(() -> got[0] != null);
		assertEquals("fail", got[0]);
		// The failed charge stays stored with is_synced 0.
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
		// The same record id is sent again and answered with successrepeat, so the balance stays
		// at 100, not 200.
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
		// The account holds 120 coins, so a 150-coin purchase fails and the server keeps all 120.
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
