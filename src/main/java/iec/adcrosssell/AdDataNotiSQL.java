/*
 * Maps the notification table onto MyIECSQLDatabase, keyed by noti_id; its columns are the
 * server's elements followed by two columns kept only on the device.
 */
package iec.adcrosssell;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

class AdDataNotiSQL extends MyIECSQLDatabase {
	/**
	 * The elements of a notification-list row, in the server's order, as AdNotification reads
	 * them by index: 2 image, 3-5 title and 6-8 text (English, Chinese, Thai), 9 and 16 download
	 * url, 10 image background colour, 11 package, 13 time (HHmm), 14 date (yyyyMMdd), 15 click,
	 * 18 "1" when enabled, 20 download url type.
	 */
	static final String[] sub_datas = { "id", "enname", "image",
			"title_en", "title_cn", "title_th", "des_en", "des_cn", "des_th",
			"downloadurl", "bgcolor", "packagecode", "appcode", "time", "date", "click",
			"downloadurl2", "unicode", "status", "location", "downloadurltype" };
	/** Kept locally after the row: when to post it (0 once posted) and whether its image is in. */
	static final String[] local_datas = { "start_time", "download_finish" };

	AdDataNotiSQL(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "iec_adcross_noti.db";
	}

	@Override
	public String getTableName() {
		return "noti";
	}

	@Override
	public String getMainProperty() {
		return "noti_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		// Indexes past the server's 21 names fall through to local_datas, so 21 gives start_time
		// and 22 gives download_finish, while 23 or more throws.
		return index < sub_datas.length ? sub_datas[index] : local_datas[index - sub_datas.length];
	}

	@Override
	public int getSubPropertyCount() {
		// The total is 23, so a caller that walks up to this count reaches both local columns
		// after the server's ones.
		return sub_datas.length + local_datas.length;
	}
}
