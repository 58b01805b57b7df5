/*
 * Maps the promo table onto MyIECSQLDatabase: the database and table names, the key column
 * promo_id, and the fifteen columns of sub_datas by index.
 */
package iec.adcrosssell;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

class AdDataPromoSQL extends MyIECSQLDatabase {
	/**
	 * The elements of a promo-list row, in the server's order; a row is stored under the same
	 * names. processDatas reads the image urls by index: 2 icon, 3/5/7 banner and 4/6/8 popup
	 * in English, Chinese and Thai.
	 */
	static final String[] sub_datas = { "id", "enname", "icon",
			"banner_en", "popup_en", "banner_cn", "popup_cn", "banner_th", "popup_th",
			"location", "packagecode", "downloadurl", "downloadurltype", "appcode", "unicode" };

	AdDataPromoSQL(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "iec_adcross_promo.db";
	}

	@Override
	public String getTableName() {
		return "promo";
	}

	@Override
	public String getMainProperty() {
		return "promo_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		// No local columns are added, so the table's columns and the parsed promo rows share one
		// index order.
		return sub_datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return sub_datas.length;
	}
}
