/*
 * Sends request XML over HTTP and reads the answer into an XMLHandler. sendXML blocks the calling
 * thread up to its timeouts and turns every failure into "", which parse then treats as no status
 * and no rows. parse makes a single pull-parser pass and tracks one open row at a time by its
 * depth.
 */
package iec.utils.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class XMLParser {

	/** POSTs the request XML to url and returns the answer's body, "" on any failure. */
	public static String sendXML(String url, String xml) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();
			// An HTTP error status makes getInputStream throw, so such answers also yield "".
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Fills the handler from the answer xml: its status and its rows (see XMLHandler). */
	public static void parse(String xml, XMLHandler handler) {
		// Reset first so an earlier answer's status or rows never survive; rows read before an
		// error stay.
		handler.statusSuccess = false;
		handler.results.clear();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String[] row = null;
			int rowDepth = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// A row starts at a List tag outside any open row; List tags inside an open
					// row never start another row.
					if (row == null && name.equals(handler.getListElement())) {
						row = new String[handler.getPropertyCount()];
						Arrays.fill(row, "");
						// The row's depth identifies both its own end tag and its direct children.
						rowDepth = parser.getDepth();
					} else if (row != null && parser.getDepth() == rowDepth + 1) {
						String value = null;
						for (int i = 0; i < row.length; i++) {
							if (name.equals(handler.getElementAt(i))) {
								// nextText may be called only once per tag, so a name listed at
								// several indexes gets the same text in each; for example, names
								// {"a","a"} fill both slots.
								if (value == null)
									value = parser.nextText();
								// A child whose name is not listed is skipped, and a repeated
								// child overwrites the earlier value.
								row[i] = value;
							}
						}
					} else if (row == null && "status".equals(name)) {
						// Only a status outside any row counts. The last one read wins, and
						// anything other than "1" after trimming means failure.
						handler.statusSuccess = "1".equals(parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG && row != null && parser.getDepth() == rowDepth) {
					handler.results.add(row);
					row = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
