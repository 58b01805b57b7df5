/*
 * Stand-in for the theme shop's server (the app's iec.ias), part of StubServer: accounts with
 * salted password hashes and session tokens (a login sends the password, or a token the account was
 * given, and gets a token back), a coin balance per account that charges and consumes
 * (never below zero), the coin records, the bought themes, and the catalogue read from
 * <folder>/shop/themes.txt: one theme a line, tab-separated, the columns of the app's
 * IASProductHandler.theme_list (feature_pos "1" for a featured theme, else "0"), then its content
 * file's URL.
 * URLs not starting with http are paths under <folder>/files/, served by StubServer.
 * State lives as long as the server.
 */
package iec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests are handled one at a time; themelist, login and register need no token, every other
 * page needs a bookey token from a login, and usecoin, usecoinlist, usecoinadd and usecoinconsume
 * also a boo checked with that page's key. A charge or consume whose unicode the account already
 * holds changes nothing and answers note "repeat"; a charge needs a positive coin, and a consume
 * pays themeposprice when themepos is "1", else the theme's price, failing when the balance is
 * short. themeurl answers only for a theme with a consume record. The catalogue is reread from
 * file on each call; subpage 2 gives the eleventh to twentieth rows, and a missing subpage gives
 * the first page. A login with a token the account holds keeps it, else gets a new one.
 */
public class ShopService {
	static final String[] THEME = { "themecode", "themetype", "name_en", "name_cn", "name_th", "price", "url_small",
			"url_banner", "url_large", "des", "feature_pos", "update_time" };
	static final int FEATURED = 10, CONTENT = THEME.length, PAGE = 10;
	static final String[] COIN = { "coin", "note" };
	static final String[] RECORD = { "id", "account", "themecode", "ctype", "cchannel", "cchannelid", "coin", "addtime" };
	/** The keys the app's request checks ("boo") are made with, by page. */
	static final Map<String, String> KEYS = new HashMap<String, String>();
	static {
		KEYS.put("usecoin", "USECOIN_KEY_PLACEHOLDER");
		KEYS.put("usecoinlist", "USECOINLIST_KEY_PLACEHOLDER");
		KEYS.put("usecoinadd", "CHARGE_SECRET_PLACEHOLDER");
		KEYS.put("usecoinconsume", "CONSUME_SECRET_PLACEHOLDER");
	}

	static class Account {
		String email, salt, hash;
		int coins;
		/** The records taken, by the app's unicode: [id, account, themecode, ctype, cchannel, cchannelid, coin, addtime]. */
		Map<String, String[]> records = new LinkedHashMap<String, String[]>();
	}

	final StubServer s;
	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Account> tokens = new HashMap<String, Account>();
	final SecureRandom random = new SecureRandom();

	public ShopService(StubServer s) {
		this.s = s;
	}

	public void register(HttpServer server) {
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		};
		for (String page : new String[] { "themelist", "login", "register", "themeurl", "usecoin", "usecoinlist",
				"usecoinadd", "usecoinconsume" })
			server.createContext("/project/ias/" + page + ".html", handler);
	}

	synchronized void serve(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().replaceAll(".*/|\\.html$", "");
		Map<String, String> req = StubServer.readRequest(ex);
		if (page.equals("themelist")) {
			themeList(ex, req);
			return;
		}
		if (page.equals("login") || page.equals("register")) {
			login(ex, req, page.equals("register"));
			return;
		}
		Account a = tokens.get(req.get("bookey"));
		if (a == null || (KEYS.containsKey(page) && !checkBoo(req.get("boo"), KEYS.get(page)))) {
			StubServer.reply(ex, false, null, null);
			return;
		}
		String[] theme = findTheme(req.get("themecode"));
		if (page.equals("themeurl")) {
			boolean owned = theme != null && owns(a, theme[0]);
			StubServer.reply(ex, owned, new String[] { "url" }, owned ? rows(new String[] { url(theme[CONTENT]) }) : null);
		} else if (page.equals("usecoinlist")) {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] r : a.records.values())
				if (r[3].equals(req.get("ctype")))
					list.add(r);
			StubServer.reply(ex, true, RECORD, list);
		} else if (page.equals("usecoin")) {
			StubServer.reply(ex, true, COIN, rows(new String[] { String.valueOf(a.coins), "" }));
		} else if (a.records.containsKey(req.get("unicode"))) {
			// a record sent again (a retry after a lost answer) is taken once
			StubServer.reply(ex, true, COIN, rows(new String[] { String.valueOf(a.coins), "repeat" }));
		} else if (page.equals("usecoinadd")) {
			int coins = parse(req.get("coin"));
			if (coins <= 0) {
				StubServer.reply(ex, false, null, null);
				return;
			}
			a.coins += coins;
			record(ex, a, req, "", "1", coins);
		} else {
			int price = "1".equals(req.get("themepos")) ? parse(req.get("themeposprice")) : theme == null ? -1 : parse(theme[5]);
			if (theme == null && !"1".equals(req.get("themepos")) || price < 0 || a.coins < price) {
				StubServer.reply(ex, false, null, null);
				return;
			}
			a.coins -= price;
			record(ex, a, req, req.get("themecode"), "2", price);
		}
	}

	void record(HttpExchange ex, Account a, Map<String, String> req, String themeCode, String ctype, int coins) throws IOException {
		String unicode = req.get("unicode");
		a.records.put(unicode, new String[] { unicode, a.email, themeCode, ctype, nz(req.get("cchannel")), "",
				String.valueOf(coins), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
		StubServer.reply(ex, true, COIN, rows(new String[] { String.valueOf(a.coins), "" }));
	}

	boolean owns(Account a, String themeCode) {
		for (String[] r : a.records.values())
			if (r[3].equals("2") && r[2].equals(themeCode))
				return true;
		return false;
	}

	void login(HttpExchange ex, Map<String, String> req, boolean register) throws IOException {
		String email = nz(req.get("email")), pw = nz(req.get("pw")), token = nz(req.get("token"));
		Account a = accounts.get(email);
		if (register && a == null && email.contains("@") && pw.length() > 0) {
			a = new Account();
			a.email = email;
			a.salt = hex(randomBytes(8));
			a.hash = hash(a.salt, pw);
			accounts.put(email, a);
		} else if (register || a == null || !a.hash.equals(hash(a.salt, pw)) && tokens.get(token) != a) {
			StubServer.reply(ex, false, null, null);
			return;
		}
		if (tokens.get(token) != a) {
			token = hex(randomBytes(16));
			tokens.put(token, a);
		}
		StubServer.reply(ex, true, new String[] { "token" }, rows(new String[] { token }));
	}

	/** One page (subpage, from 1) of the catalogue; position "2" asks for the featured themes. */
	void themeList(HttpExchange ex, Map<String, String> req) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] t : catalogue())
			if (!"2".equals(req.get("position")) || "1".equals(t[FEATURED])) {
				String[] row = Arrays.copyOf(t, THEME.length);
				for (int i = 6; i <= 8; i++)
					row[i] = url(row[i]);
				list.add(row);
			}
		int from = Math.max(0, (parse(req.get("subpage")) - 1) * PAGE);
		StubServer.reply(ex, true, THEME, list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())));
	}

	List<String[]> catalogue() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		File f = new File(s.folder, "shop/themes.txt");
		if (f.isFile())
			for (String line : Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8))
				if (line.trim().length() > 0 && !line.startsWith("#"))
					list.add(Arrays.copyOf(line.split("\t", -1), CONTENT + 1));
		return list;
	}

	String[] findTheme(String themeCode) throws IOException {
		for (String[] t : catalogue())
			if (t[0].equals(themeCode))
				return t;
		return null;
	}

	/** The app's check: "nonce|seconds" DES-encrypted with the key's MD5, within ten minutes of now. */
	static boolean checkBoo(String boo, String key) {
		try {
			byte[] raw = new byte[boo.length() / 2];
			for (int i = 0; i < raw.length; i++)
				raw[i] = (byte) Integer.parseInt(boo.substring(2 * i, 2 * i + 2), 16);
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
			String plain = new String(cipher.doFinal(raw), "UTF-8");
			long time = Long.parseLong(plain.substring(plain.indexOf('|') + 1));
			return Math.abs(System.currentTimeMillis() / 1000 - time) <= 600;
		} catch (Exception e) {
			return false;
		}
	}

	String hash(String salt, String pw) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest((salt + pw).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static String url(String u) {
		return u == null || u.length() == 0 || u.startsWith("http") ? nz(u) : "http://shop.example/files/" + u;
	}

	static List<String[]> rows(String[] row) {
		List<String[]> list = new ArrayList<String[]>();
		list.add(row);
		return list;
	}

	static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
