/*
 * Describes the theme_cache table in its own database file, keyed by theme_cache_id, through the
 * column names that the MyIECSQLDatabase overrides return.
 */
package iec.ias.items;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

public class CacheSQL extends MyIECSQLDatabase {
	/**
	 * The array order gives the column index, and getSubPropertyAt throws for any index outside 0
	 * to 4.
	 */
	private static final String[] datas = { "theme_code", "cate_name", "count", "size", "dest_start_index" };

	@Override
	public String getDatabaseName() {
		return "iec_app_shop_cache_data.db";
	}

	@Override
	public String getTableName() {
		return "theme_cache";
	}

	@Override
	public String getMainProperty() {
		return "theme_cache_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		return datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return datas.length;
	}

	public CacheSQL(Context context) {
		super(context);
	}
}
