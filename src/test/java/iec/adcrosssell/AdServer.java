/*
 * Builds an ad catalogue in a temp folder, with tables under ad/ and images under files/ad/, and
 * serves it with StubServer on a free port. start points the JVM's http proxy at that port, so
 * requests to the FILES host reach the stub. Tests call table and image, then start; stop leaves
 * the proxy set so requests fail as if the server were down, and close clears it.
 */
package iec.adcrosssell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import iec.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The stub ad server on a catalogue made in a temp folder, with the JVM's http proxy pointed at it. */
class AdServer {
	/**
	 * Every image url handed out starts with this prefix, and its host is reached only through the
	 * proxy.
	 */
	static final String FILES = "http://adserver.example/files/ad/";
	final File folder;
	StubServer server;

	AdServer() throws IOException {
		folder = Files.createTempDirectory("adserver").toFile();
		new File(folder, "files/ad").mkdirs();
		new File(folder, "ad").mkdirs();
		// Every table first gets written with just its header, so each table exists even when a
		// test fills none.
		table("promos.txt", AdDataPromoSQL.sub_datas);
		table("notifications.txt", AdDataNotiSQL.sub_datas);
		table("apps.txt", AdDataMoreAppSQL.sub_datas);
	}

	/** Writes a table of the catalogue; each row given as name, value, name, value... */
	AdServer table(String name, String[] header, String[]... rows) throws IOException {
		// Each row starts as header-length empty strings, and every name goes to its index in the
		// header; for example, header id,name,icon with row id,ga,icon,u writes "ga\t\tu". A name
		// not in the header gives index -1 and throws.
		StringBuilder sb = new StringBuilder(String.join("\t", header)).append('\n');
		for (String[] kv : rows) {
			String[] row = new String[header.length];
			Arrays.fill(row, "");
			for (int i = 0; i < kv.length; i += 2)
				row[Arrays.asList(header).indexOf(kv[i])] = kv[i + 1];
			sb.append(String.join("\t", row)).append('\n');
		}
		Files.write(new File(folder, "ad/" + name).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** A PNG the server serves; returns its url. */
	String image(String name) throws IOException {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(folder, "files/ad/" + name));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return FILES + name;
	}

	AdServer start() throws IOException {
		// Port 0 lets the system pick a free port, which the proxy settings then take from
		// getPort.
		server = new StubServer(folder, 0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return this;
	}

	/**
	 * The proxy properties stay set, so later requests go to a closed port; tests use this to
	 * simulate a down server.
	 */
	void stop() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Stops the server and lets http calls go direct again. */
	void close() {
		stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	String downloads() throws IOException {
		// This throws if the server never wrote downloads.txt.
		return new String(Files.readAllBytes(new File(folder, "ad/downloads.txt").toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> cond) throws Exception {
		// Each round idles the main looper, checks the condition and sleeps 20 ms so background
		// threads can move on; after 10 s the test fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
		}
		fail("timed out");
	}
}
