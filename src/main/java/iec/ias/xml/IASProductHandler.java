/*
 * Lays out a row by the name array passed in: XMLParser.parse stores a row child's text at the
 * index of its name, so values come back in the array's order. The shared theme_list and coin_list
 * arrays fix the layouts that callers index by position.
 */
package iec.ias.xml;

import iec.utils.xml.XMLHandler;

/**
 * Reads the shop's lists: each row's values under the names given, in that order.
 */
public class IASProductHandler extends XMLHandler {
	/** A theme row (feature_pos "1": featured); ThemeItem.generateThemeBy reads it in this order. */
	public static final String[] theme_list = { "themecode", "themetype", "name_en", "name_cn", "name_th", "price",
			"url_small", "url_banner", "url_large", "des", "feature_pos", "update_time" };
	/** A coin record row, as IAS_ActivityRoot.startRestore reads it. */
	public static final String[] coin_list = { "id", "account", "themecode", "ctype", "cchannel", "cchannelid", "coin",
			"addtime" };

	private String[] names;

	public IASProductHandler(String[] names) {
		// The array is kept as given, so later changes to it change what parse reads.
		this.names = names;
	}

	@Override
	public int getPropertyCount() {
		return names.length;
	}

	@Override
	public String getElementAt(int index) {
		return names[index];
	}
}
