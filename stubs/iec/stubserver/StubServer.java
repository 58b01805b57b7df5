/*
 * Stand-in for the shop and ad servers the app talks to (hosts like server.example, shop.example,
 * coins.example, adserver.example). One small HTTP server on 127.0.0.1; the JVM's http.proxyHost /
 * http.proxyPort settings point the app's calls at it, so the app's URLs stay as written.
 * The shop's calls are served by ShopService, the ad server's by AdService; both read their
 * catalogue from the folder given here and answer in the XML format of iec.utils.xml:
 *   <response><status>1</status><List><name0>..</name0>..</List>...</response>
 * Files below the folder's "files" directory are served under /files/.
 */
package iec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	final HttpServer server;
	final File folder;

	public StubServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(StubServer.this.folder, ex.getRequestURI().getPath().substring(1));
				if (!f.isFile() || !f.getCanonicalPath().startsWith(StubServer.this.folder.getCanonicalPath())) {
					send(ex, 404, new byte[0]);
					return;
				}
				send(ex, 200, readAll(new FileInputStream(f)));
			}
		});
		new ShopService(this).register(server);
		new AdService(this).register(server);
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The request's elements, from the XML that iec.utils.xml.Node.trim() writes, by name. */
	static Map<String, String> readRequest(HttpExchange ex) throws IOException {
		String body = new String(readAll(ex.getRequestBody()), "UTF-8");
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("<([A-Za-z0-9_]+)>([^<]*)</\\1>").matcher(body);
		while (m.find())
			map.put(m.group(1), unescape(m.group(2)));
		return map;
	}

	/** Answers with a status and one List element a row, its values under the given names. */
	static void reply(HttpExchange ex, boolean success, String[] names, List<String[]> rows) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>");
		sb.append(success ? 1 : 0).append("</status>");
		if (rows != null)
			for (String[] row : rows) {
				sb.append("<List>");
				for (int i = 0; i < names.length && i < row.length; i++)
					sb.append('<').append(names[i]).append('>').append(escape(row[i])).append("</").append(names[i]).append('>');
				sb.append("</List>");
			}
		sb.append("</response>");
		send(ex, 200, sb.toString().getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Starts the server on the given port (0: any free one) for the folder and prints the port. */
	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
		System.out.println("stub server on 127.0.0.1:" + s.getPort());
	}
}
