/*
 * Gives each shop test a fresh device and a local shop server. Before each test it points
 * Utils.root_storage at a new temp directory and drops cached shop databases and the session. It
 * then writes five theme rows, their icon, banner and preview PNGs and one shared theme content
 * file into the server's directory, starts StubServer there and routes the JVM's HTTP through it.
 * After each test, stop undoes this and deletes the directory. The static helpers let a test drive
 * the server as another device would (post, account), plant a remembered login (remember) and wait
 * for work done on other threads (waitFor).
 */
package iec.ias;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_Config;
import iec.ias.coins.IAS_SyncCoins;
import iec.ias.inapp.google.IabHelper;
import iec.ias.items.GeneralProduct;
import iec.ias.xml.IAS_DES_Utils;
import iec.stubserver.StubServer;
import iec.utils.Utils;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

/** The shop server on a catalogue made here, and a clean device for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	/** The theme content file: two dolls, two tags, two memo backgrounds of distinct sizes. */
	static final int[][] IMAGES = { { 30, 40 }, { 31, 41 }, { 20, 20 }, { 21, 21 }, { 120, 30 }, { 122, 30 } };
	/**
	 * The values from before any test touched them; stop writes both back.
	 */
	final String root = Utils.root_storage, path = GeneralProduct.PATH;
	/**
	 * This test's temp directory: device storage lives under sd, served files under server.
	 */
	File dir;
	StubServer server;
	/**
	 * The bytes of the theme content file served at files/shop/content.bin, kept so a subclass can
	 * place the same file on the device.
	 */
	byte[] content;

	@Before
	public void startShopServer() throws Exception {
		dir = Files.createTempDirectory("shop").toFile();
		Utils.root_storage = new File(dir, "sd").getPath();
		// Must come after root_storage changes, so the next initSQL opens databases under this
		// test's directory and not ones cached by an earlier test.
		forget();
		IAS_Config.setChannelEnable(true, false, false, false);
		IAS_Config.setAppIASPath("test");
		StringBuilder rows = new StringBuilder();
		String[][] themes = { { "sakura", "150", "1" }, { "ocean", "150", "1" }, { "forest", "150", "0" },
				{ "desert", "150", "0" }, { "snow", "150", "0" } };
		// Each row has thirteen tab-separated columns: the theme name four times, t[1], three
		// image paths, an empty column, t[2], a date and the shared content path, so all five
		// themes point at one content file.
		for (String[] t : themes) {
			png("files/shop/" + t[0] + "/icon.png", 40, 40);
			png("files/shop/" + t[0] + "/banner.png", 90, 30);
			png("files/shop/" + t[0] + "/preview.png", 60, 90);
			rows.append(String.join("\t", t[0], "1", t[0], t[0], t[0], t[1], "shop/" + t[0] + "/icon.png",
					"shop/" + t[0] + "/banner.png", "shop/" + t[0] + "/preview.png", "", t[2], "2014-01-01",
					"shop/content.bin")).append('\n');
		}
		write("shop/themes.txt", rows.toString().getBytes("UTF-8"));
		// The counts in the config, two of each kind, add up to the six entries of IMAGES, which
		// themeFile writes in order after the text.
		content = themeFile("n:Sample;dokuyi:2;tag:2;memo:2", IMAGES);
		write("files/shop/content.bin", content);
		// Port 0 lets the server take a free port, read back with getPort for the proxy settings.
		server = new StubServer(new File(dir, "server"), 0).start();
		// With the standard http.proxyHost and http.proxyPort properties set, plain HTTP requests
		// to any host go to the stub server, so the app's own URLs reach it unchanged.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stop() throws Exception {
		server.stop();
		IabHelper.paid = false;
		// forget runs again so the next test starts with no handle to databases in a directory
		// that is about to be deleted.
		forget();
		Utils.root_storage = root;
		GeneralProduct.PATH = path;
		// Files.walk lists a directory before its contents; reverse order deletes the deepest
		// paths first, so each directory is empty by the time its turn comes.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	/** No shop data or session held: the next initSQL opens this test's databases. */
	static void forget() {
		GeneralProduct.mSQL = null;
		IAS_SyncCoins.coinRecordSQL = null;
		IAS_Account.USER_TOKEN = "";
	}

	static byte[] pngBytes(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour depends on the size, so images of different sizes have different pixels:
		// 30x40 gives 30*2111 + 40*7 = 63610, and OR-ing in 0xff000000 makes it opaque.
		b.eraseColor(0xff000000 | (w * 2111 + h * 7));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** ThemeData's format: the config text, then each image, each behind a 4-byte length. */
	static byte[] themeFile(String config, int[][] images) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// DataOutputStream writes the length as a big-endian 4-byte int, and writeBytes keeps only
		// the low byte of each char, so the prefix equals the bytes written and the config is
		// expected to be ASCII.
		out.writeInt(config.length());
		out.writeBytes(config);
		for (int[] size : images) {
			byte[] png = pngBytes(size[0], size[1]);
			out.writeInt(png.length);
			out.write(png);
		}
		return bos.toByteArray();
	}

	void png(String path, int w, int h) throws Exception {
		write(path, pngBytes(w, h));
	}

	void write(String path, byte[] bytes) throws Exception {
		// Paths are relative to the server directory, which is the root StubServer serves from.
		File f = new File(dir, "server/" + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	/** Runs the main looper until the condition holds (the app's work runs on other threads too). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds of wall time, and the condition is checked before the
		// timeout, so a condition that is already true ends the loop at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the callbacks that background work posted to the main thread, then sleeps
			// briefly so those threads can move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs anything posted in the same step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request to the shop server as another device would send it; returns the value named. */
	static String post(String page, String name, String key, String... children) {
		Node n = new Node("root");
		// When a key is given it goes in as the boo child, encrypted by IAS_DES_Utils with the 8
		// passed through as is.
		if (key != null)
			n.addChildren("boo", IAS_DES_Utils.generateIASEncryptStr(key, 8));
		// Children come as name, value pairs; for example, account's register call sends email
		// then its value and pw then its value.
		for (int i = 0; i < children.length; i += 2)
			n.addChildren(children[i], children[i + 1]);
		String xml = XMLParser.sendXML("http://shop.example/project/ias/" + page + ".html", n.trim());
		Matcher m = Pattern.compile("<" + name + ">([^<]*)<").matcher(xml);
		// The first <name>text< in the reply wins. With no such element, a status of 1 reads as ok
		// and anything else as refused. Register asked for token therefore returns the token
		// itself.
		return m.find() ? m.group(1) : xml.contains("<status>1</status>") ? "ok" : "refused";
	}

	/** An account on the server with the coins given; returns its session token. */
	static String account(String email, String pwHash, int coins) {
		String token = post("register", "token", null, "email", email, "pw", pwHash);
		// The coin top-up is sent only for a positive count, with the new token as bookey and a
		// unicode value built from the count.
		if (coins > 0)
			post("usecoinadd", "coin", "CHARGE_SECRET_PLACEHOLDER", "bookey", token, "ctype", "1", "cchannel", "test",
					"coin", "" + coins, "unicode", "seed" + coins);
		return token;
	}

	/** The account remembered on this device with its session token, as IASLoginActivity keeps it. */
	static void remember(String email, String token) {
		// commit writes synchronously, so the app sees these preferences as soon as it reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("fb_username", 0).edit().putString("fb_username", email)
				.putString("user_token", token).putString("source", "").commit();
	}
}
