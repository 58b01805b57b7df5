/*
 * Describes the general_product table, keyed by prdt_id with the twenty columns in datas, and adds
 * a purchase check on top of it.
 */
package iec.ias.items;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

public class GeneralProductSQL extends MyIECSQLDatabase {
	private static final String[] datas = { "theme_type",
			"name_en", "name_cn",
			"name_th", "price",
			"url_small", "url_banner",
			"url_large", "des",
			"url_content", "feature_pos",
			"purchase_state", "buytime",
			"lang", "content_filesize", "small_size", "banner_size",
			"large_size", "feature_time",
			"update_time" };

	@Override
	public String getDatabaseName() {
		return "iec_app_shop_data.db";
	}

	@Override
	public String getTableName() {
		return "general_product";
	}

	@Override
	public String getMainProperty() {
		return "prdt_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		return datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return datas.length;
	}

	public GeneralProductSQL(Context context) {
		super(context);
	}

	/**
	 * True only when purchase_state equals "1", ignoring case; a null value gives false.
	 */
	public boolean isPurchased(String mainPrpt) {
		return "1".equalsIgnoreCase(getDataByMainPrpt(mainPrpt,
				"purchase_state"));
	}
}
