/*
 * Tells XMLParser.parse to read each row's "coin" child into index 0 and its "note" child into
 * index 1. Any index other than 0 maps to "note".
 */
package iec.ias.xml;

import iec.utils.xml.XMLHandler;

/**
 * Reads the coin server's answer: the account's coins after the request, and a note that is
 * empty for a new record and "repeat" for a record the server had already taken.
 */
public class IASCoinResultHandler extends XMLHandler {

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public String getElementAt(int index) {
		return index == 0 ? "coin" : "note";
	}
}
