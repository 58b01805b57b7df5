/*
 * Describes the memo_datas table to MyIECSQLDatabase, with memo_id as the key and the eleven names
 * in datas as the other columns, in the same database file as MemoExtraThemeSQLDatas.
 */
package iec.widgets.memowidget.sqldatas;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

/**
 * One row a memo, keyed by the memo id. The columns are in the order ConfigureActivity.saveResult
 * writes them; MainActivity and MyWidgetProvider_Parent read them back by that index.
 */
public class MemoSQLDatas extends MyIECSQLDatabase {
	/**
	 * Readers use these by index, so reordering or inserting a name shifts the meaning of every
	 * later index; the valid indexes are 0 to 10.
	 */
	private static final String[] datas = { "widget_id", "content_text",
			"dokuyi_doll", "tag_icon", "doll_pos", "background",
			"text_gravity", "text_size", "add_time", "update_time",
			"text_color" };

	@Override
	public String getDatabaseName() {
		return "memo_widget_data.db";
	}

	@Override
	public String getTableName() {
		return "memo_datas";
	}

	@Override
	public String getMainProperty() {
		return "memo_id";
	}

	@Override
	public String getSubPropertyAt(int index) {
		return datas[index];
	}

	@Override
	public int getSubPropertyCount() {
		return datas.length;
	}

	public MemoSQLDatas(Context context) {
		super(context);
	}
}
