/*
 * Maps the download-record table onto MyIECSQLDatabase. It names the database and the table, makes
 * markcode the key column, and hands out the columns of sub_datas by index and by count.
 */
package iec.adcrosssell;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

class AdDataDLRecordSQL extends MyIECSQLDatabase {
	/**
	 * A download record by markcode, in the order AdCrossSell writes and reads it (6-9: the sync
	 * status of its start, download, install and launch).
	 */
	static final String[] sub_datas = { "appcode", "unicode", "ad_id", "position", "url",
			"packagecode", "s_create", "s_download", "s_install", "s_launch" };

	AdDataDLRecordSQL(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "iec_adcross_dlrecord.db";
	}

	@Override
	public String getTableName() {
		return "dlrecord";
	}

	@Override
	public String getMainProperty() {
		return "markcode";
	}

	@Override
	public String getSubPropertyAt(int index) {
		// Indexes follow sub_datas exactly, so 6 is s_create and 9 is s_launch; an index of 10 or
		// more throws.
		return sub_datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return sub_datas.length;
	}
}
