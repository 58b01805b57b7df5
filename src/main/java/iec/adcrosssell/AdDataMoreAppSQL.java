/*
 * Maps the more-apps table onto MyIECSQLDatabase: the database and table names, the key column
 * app_id, and the columns of sub_datas by index.
 */
package iec.adcrosssell;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

class AdDataMoreAppSQL extends MyIECSQLDatabase {
	/** The elements of a more-apps row, in the server's order; a row is stored under the same names. */
	static final String[] sub_datas = { "id", "name", "des", "icon",
			"packagecode", "downloadurl", "downloadurltype" };

	AdDataMoreAppSQL(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "iec_adcross_moreapps.db";
	}

	@Override
	public String getTableName() {
		return "moreapp";
	}

	@Override
	public String getMainProperty() {
		// The key holds the server's id element, datas[0], which GetmoreAPP.updateInBG stores each
		// row under.
		return "app_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		return sub_datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return sub_datas.length;
	}
}
