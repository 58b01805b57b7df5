/*
 * Binds the memo_extra_theme table of memo_widget_data.db to MyIECSQLDatabase, which takes the key
 * column from getMainProperty and the other columns by index through getSubPropertyAt and
 * getSubPropertyCount.
 */
package iec.widgets.memowidget.sqldatas;

import android.content.Context;

import iec.utils.sql.MyIECSQLDatabase;

/**
 * The bought-theme parts of a memo, keyed by the memo id: the widget id, then the theme code and
 * the index for the doll (1, 2), the tag (3, 4) and the memo background (5, 6).
 */
public class MemoExtraThemeSQLDatas extends MyIECSQLDatabase {
	/**
	 * The array order is the column order, so getSubPropertyAt(0) gives widget_id, and an index
	 * above 6 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] datas = { "widget_id", "dokuyi_theme",
			"dokuyi_index", "tag_theme", "tag_index", "memo_theme",
			"memo_index" };

	@Override
	public String getDatabaseName() {
		// This is the same file name as in MemoSQLDatas, so both tables sit in one database.
		return "memo_widget_data.db";
	}

	@Override
	public String getTableName() {
		return "memo_extra_theme";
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

	public MemoExtraThemeSQLDatas(Context context) {
		super(context);
	}
}
