/*
 * Stand-in for the ad server's calls (adserver.example/project/ias/...), part of StubServer.
 * Its catalogue is read from <folder>/ad/: promos.txt, apps.txt and notifications.txt, each a
 * tab-separated table whose first line names the elements of a row (lines starting with # are
 * skipped); their image urls may point at files under <folder>/files/. Download records are
 * kept by markcode in <folder>/ad/downloads.txt.
 */
package iec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request runs under a lock on the AdService, so records and downloads.txt change one call
 * at a time, and any exception in answer (a non-numeric limit, for one) replies status 0. addown
 * stores a record with its three status flags "0" and rewrites downloads.txt whole; addownupdate
 * only sets flags to "1", never back, and an unknown markcode fails. Promo orderby "1" reverses
 * file order, "2" sorts by enname descending ignoring case; a limit of 0, below 0 or absent keeps
 * all rows.
 */
public class AdService {

	static final String PATH = "/project/ias/";
	static final String[] RECORD = { "markcode", "appcode", "downcode", "unicode", "position", "imei",
			"downstatus", "installstatus", "openstatus" };

	final File dir;
	final Map<String, String[]> records = new LinkedHashMap<String, String[]>();

	public AdService(StubServer s) throws IOException {
		dir = new File(s.folder, "ad");
		List<String[]> rows = new ArrayList<String[]>();
		if (new File(dir, "downloads.txt").isFile())
			readTable("downloads.txt", rows);
		for (String[] row : rows)
			records.put(row[0], Arrays.copyOf(row, RECORD.length));
	}

	public void register(HttpServer server) {
		server.createContext(PATH + "adpromolist.html", new Handler() {
			@Override
			void answer(HttpExchange ex, Map<String, String> req) throws IOException {
				list(ex, req, "promos.txt", true);
			}
		});
		server.createContext(PATH + "adapplist.html", new Handler() {
			@Override
			void answer(HttpExchange ex, Map<String, String> req) throws IOException {
				list(ex, req, "apps.txt", false);
			}
		});
		server.createContext(PATH + "adnotificatoinlist.html", new Handler() {
			@Override
			void answer(HttpExchange ex, Map<String, String> req) throws IOException {
				list(ex, req, "notifications.txt", false);
			}
		});
		server.createContext(PATH + "addown.html", new Handler() {
			@Override
			void answer(HttpExchange ex, Map<String, String> req) throws IOException {
				String markcode = req.get("markcode");
				if (markcode == null || markcode.length() == 0) {
					StubServer.reply(ex, false, null, null);
					return;
				}
				records.put(markcode, new String[] { markcode, req.get("appcode"), req.get("downcode"), req.get("unicode"),
						req.get("position"), req.get("imei"), "0", "0", "0" });
				saveRecords();
				StubServer.reply(ex, true, new String[] { "result" }, Collections.singletonList(new String[] { markcode }));
			}
		});
		server.createContext(PATH + "addownupdate.html", new Handler() {
			@Override
			void answer(HttpExchange ex, Map<String, String> req) throws IOException {
				String[] record = records.get(req.get("markcode"));
				if (record == null) {
					StubServer.reply(ex, false, null, null);
					return;
				}
				for (int i = 6; i < RECORD.length; i++)
					if ("1".equals(req.get(RECORD[i])))
						record[i] = "1";
				saveRecords();
				StubServer.reply(ex, true, new String[] { "result" }, Collections.singletonList(new String[] { record[0] }));
			}
		});
	}

	/** Answers with the table's rows; promos only those of the asked location, in the asked order and number. */
	void list(HttpExchange ex, Map<String, String> req, String table, boolean promo) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		final String[] names = readTable(table, rows);
		if (promo) {
			int loc = Arrays.asList(names).indexOf("location");
			for (int i = rows.size() - 1; i >= 0; i--)
				if (!rows.get(i)[loc].equals(req.get("location")))
					rows.remove(i);
			if ("1".equals(req.get("orderby")))
				Collections.reverse(rows);
			else if ("2".equals(req.get("orderby"))) {
				final int name = Arrays.asList(names).indexOf("enname");
				Collections.sort(rows, new Comparator<String[]>() {
					@Override
					public int compare(String[] a, String[] b) {
						return b[name].compareToIgnoreCase(a[name]);
					}
				});
			}
			int limit = req.containsKey("limit") ? Integer.parseInt(req.get("limit")) : 0;
			if (limit > 0 && rows.size() > limit)
				rows = rows.subList(0, limit);
		}
		StubServer.reply(ex, true, names, rows);
	}

	/** Reads a table of <folder>/ad into rows (each as long as the header) and returns its header. */
	String[] readTable(String table, List<String[]> rows) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, table)), "UTF-8"));
		try {
			String[] names = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] cells = line.split("\t", -1);
				if (names == null)
					names = cells;
				else
					rows.add(Arrays.copyOf(cells, names.length));
			}
			for (String[] row : rows)
				for (int i = 0; i < row.length; i++)
					if (row[i] == null)
						row[i] = "";
			return names;
		} finally {
			in.close();
		}
	}

	void saveRecords() throws IOException {
		dir.mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "downloads.txt")), "UTF-8");
		try {
			out.write(join(RECORD));
			for (String[] record : records.values())
				out.write(join(record));
		} finally {
			out.close();
		}
	}

	static String join(String[] cells) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.length; i++)
			sb.append(i > 0 ? "\t" : "").append(cells[i] == null ? "" : cells[i].replace('\t', ' ').replace('\n', ' '));
		return sb.append('\n').toString();
	}

	/** Reads the request and answers it; a missing or broken catalogue answers status 0. */
	abstract class Handler implements HttpHandler {
		abstract void answer(HttpExchange ex, Map<String, String> req) throws IOException;

		@Override
		public void handle(HttpExchange ex) throws IOException {
			Map<String, String> req = StubServer.readRequest(ex);
			synchronized (AdService.this) {
				try {
					answer(ex, req);
				} catch (Exception e) {
					StubServer.reply(ex, false, null, null);
				}
			}
		}
	}
}
