/*
 * Defines the coin_record table in its own database, keyed by coin_record_id, with seven columns
 * in the order IAS_SyncCoins writes and reads them.
 */
package iec.ias.coins;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

public class IAS_SyncRecordsSQL extends MyIECSQLDatabase {

	/**
	 * usage:<br>
	 * Local database of coin records (charge, consume, gift), synced to the
	 * server by the matching request.<br>
	 */
	public IAS_SyncRecordsSQL(Context context) {
		super(context);
	}

	@Override
	public String getDatabaseName() {
		return "iec_app_shop_coin_record_data.db";
	}

	@Override
	public String getTableName() {
		return "coin_record";
	}

	@Override
	public String getMainProperty() {
		return "coin_record_id";
	}

	/**
	 * Order matters: IAS_SyncCoins builds its value arrays and reads fields by these positions,
	 * and an is_synced value of "0" marks rows still to send.
	 */
	private final static String[] datas = new String[] { "ctype", "coin_number", "theme_code", "cchannel",
			"cchannelid", "is_synced", "addtime" };

	@Override
	public String getSubPropertyAt(int index) {
		return datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return datas.length;
	}
}
