/*
 * Stores text values in one SQLite table, keyed by a unique text column, with the table and column
 * names supplied by the subclass through getTableName, getMainProperty, getSubPropertyCount and
 * getSubPropertyAt. The constructor opens the database and either creates the table or adds any
 * missing columns. Every update method ends in putValue, which inserts a new row or updates the
 * existing one for the key. The read methods return one value, a whole row, or every key. Sub
 * properties are addressed by position, so the subclass must keep their order stable.
 */
package iec.utils.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class MyIECSQLDatabase implements MyIECSQLDataSource{

	private final static String MAIN_PROPERTY_TYPE = "TEXT UNIQUE NOT NULL";
	private final static String OTHER_PROPERTY_TYPE = "TEXT";
	
	
	
	SQLiteDatabase myDataBase;
	
	// Creates the table if missing, otherwise adds any sub property columns it lacks
	public MyIECSQLDatabase(Context con) {
		myDataBase = con.openOrCreateDatabase(getDatabaseName(),
				Context.MODE_PRIVATE, null);
		Cursor cursor = null;
		try{
			// A zero-row query only reads the column layout; if the table does not exist it
			// throws, cursor stays null, and the create branch runs.
			cursor = myDataBase.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cursor == null || !(cursor.getColumnCount() > 0))
		{
			StringBuffer sqlStr = new StringBuffer();
			sqlStr.append("CREATE TABLE ");
			sqlStr.append(getTableName());
			sqlStr.append("(");
			sqlStr.append(getMainProperty());
			sqlStr.append(" ");
			sqlStr.append(MAIN_PROPERTY_TYPE);
			// Example: main property "id" and sub properties "a", "b" build CREATE TABLE t(id TEXT
			// UNIQUE NOT NULL,a TEXT,b TEXT);
			for(int i=0; i<getSubPropertyCount(); i++)
			{
				sqlStr.append(",");
				sqlStr.append(getSubPropertyAt(i));
				sqlStr.append(" ");
				sqlStr.append(OTHER_PROPERTY_TYPE);
			}
			sqlStr.append(");");
			try{
				myDataBase.execSQL(sqlStr.toString());
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			List<String> newColumns = new ArrayList<String>();
			int i=0;
			for(i=0; i<getSubPropertyCount(); i++)
			{
				// Columns are matched by name, so renaming a sub property adds a new empty column
				// and leaves the old data in the old one.
				if(cursor.getColumnIndex(getSubPropertyAt(i)) == -1)
				{
					newColumns.add(getSubPropertyAt(i));
				}
			}
			cursor.close();
			if(newColumns.size() > 0)
			{
				String temp_b = "ALTER TABLE "+getTableName()+" ADD COLUMN ";
				String temp_e = " " + OTHER_PROPERTY_TYPE;
				// Each missing column gets its own ALTER TABLE ADD COLUMN; a failing statement is
				// logged and the remaining columns are still tried.
				for(i=0; i<newColumns.size(); i++)
				{
					try{
						myDataBase.execSQL(temp_b + newColumns.get(i) + temp_e);
					}catch(SQLException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	public void deleteDatas(String mainPrpt)
	{
		// The key column is UNIQUE, so this removes at most one row.
		myDataBase.delete(getTableName(), getMainProperty() + "=?", new String[]{mainPrpt});
	}
	
	public void deleteDatas(String[] mainPrpts)
	{
		// A null or empty array deletes nothing.
		if(mainPrpts != null && mainPrpts.length > 0)
		{
			for(String mainPrpt : mainPrpts)
			{
				myDataBase.delete(getTableName(), getMainProperty() + "=?", new String[]{mainPrpt});
			}
		}
	}
	
	/**
	 * Returns the position among the sub properties, not a cursor column index, or -1 if the name
	 * is unknown.
	 */
	private int getIndexOfColume(String columeName)
	{
		for(int i=0;i<getSubPropertyCount();i++)
		{
			if(getSubPropertyAt(i).equals(columeName))
				return i;
		}
		return -1;
	}
	
	public void updateDatas(String mainPrpt, String columeName, String data)
	{
		int index = getIndexOfColume(columeName);
		// An unknown column name is ignored silently.
		if(index >= 0)
		{
			updateDatas(mainPrpt, index,data);
		}
	}
	
	public void updateDatas(String mainPrpt, int index, String data)
	{
		ContentValues values = new ContentValues();
		// Null or empty data returns early, so this method cannot clear a stored value; the index
		// itself is not range-checked here.
		if(data == null || data.length() <= 0 )
			return;
		values.put(getSubPropertyAt(index), data);
		putValue(mainPrpt,values);
	}
	
	public void updateDatas(String mainPrpt, String[] datas)
	{
		ContentValues values = new ContentValues();
		// Entries map by position to sub properties, and extra entries are ignored; null or empty
		// entries are skipped so they leave stored values alone, e.g. {"x", "", "z"} writes only
		// columns 0 and 2.
		for(int i=0;i<getSubPropertyCount()&&i<datas.length;i++)
		{
			if(datas[i] != null && datas[i].length() > 0)
			{
				values.put(getSubPropertyAt(i), datas[i]);
			}
		}
		if(values.size() > 0)
		{
			putValue(mainPrpt,values);
		}
	}
	
	/**
	 * Works as an upsert. If no row has the key, or the query failed, the key is added to values
	 * and a new row is inserted; otherwise only the columns in values are updated. It always
	 * returns false.
	 */
	private boolean putValue(String mainPrpt,ContentValues values) 
	{
		Cursor cursor = null;
		try{
			cursor = myDataBase.query(getTableName(), null, 
					getMainProperty() + "=?", new String[]{mainPrpt}, null, null, null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cursor == null || !(cursor.getCount()>0) || !(cursor.getColumnCount()>1))
		{
			if(cursor != null)
				cursor.close();
			values.put(getMainProperty(), mainPrpt);
			myDataBase.insert(getTableName(), null, values);
		}else
		{
			cursor.close();
			myDataBase.update(getTableName(), values, getMainProperty()+"=?", new String[]{mainPrpt});
		}
		return false;
	}
	
	public String getDataByMainPrpt (String mainPrpt,String columeName)
	{
		int index = getIndexOfColume(columeName);
		if(index < 0)
			return null;
		return getDataByMainPrpt(mainPrpt, index);
	}
	
	public String getDataByMainPrpt (String mainPrpt,int index)
	{
		String temp = null;
		// Rejects indexes outside 0..getSubPropertyCount()-1 before querying.
		if(index < 0|| index >= getSubPropertyCount())
			return null;
		Cursor cursor = null;
		try{
			cursor = myDataBase.query(getTableName(), new String[]{getSubPropertyAt(index)},
					getMainProperty() + "=?", new String[]{mainPrpt}, null, null, null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cursor != null)
		{
			// Returns null when no row matches or when the stored value is SQL NULL.
			if(cursor.moveToFirst())
			{
				temp = cursor.getString(0);
			}
			cursor.close();
		}
		return temp;
	}
	
	public String[] getDataByMainPrpt (String mainPrpt)
	{
		Cursor cursor = null;
		try{
			cursor = myDataBase.query(getTableName(), null,
					getMainProperty() + "=?", new String[]{mainPrpt}, null, null, null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 1)
		{
			cursor.moveToFirst();
			// The result array is aligned with sub property positions, not with the cursor's
			// column order.
			String[] temp = new String[getSubPropertyCount()];
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			boolean isAllNull = true;
			for (int i = 0; i < temp.length; i++) {
				int colIndex = cursor.getColumnIndex(getSubPropertyAt(i));
				// A sub property the table lacks yields null for that slot.
				if (colIndex < 0)
					temp[i] = null;
				else {
					temp[i] = cursor.getString(colIndex);
					// The literal text "null" counts as empty for the all-null test but is still
					// kept in the array.
					if (temp[i] == null || "null".equalsIgnoreCase(temp[i]))
						;
					else
						isAllNull = false;
				}
				sb.append(getSubPropertyAt(i));
				sb.append(" = ");
				sb.append(temp[i]);
				if (i < temp.length - 1) {
					sb.append(", ");
				}
			}
			sb.append(")");
			cursor.close();
			// A row whose sub properties are all null or "null" is reported as absent, the same as
			// no row.
			if (isAllNull) {
				temp = null;
			}
			return temp;
		}
		else
		{
			if(cursor != null)
				cursor.close();
		}
		return null;
	}
	
	public List<String> getAllId()
	{
		return getAllId(null, false);
	}
	
	public List<String> getAllId(String orderProperty, boolean isAscending)
	{
		return getAllId(orderProperty,isAscending,null,null);
	}
	
	public List<String> getAllId(String orderProperty, boolean isAscending, String clause, String[] args)
	{
		List<String> res = new ArrayList<String>();
		String orderClause = null;
		// Sorting ignores case; an empty or null orderProperty leaves the order to SQLite.
		if(orderProperty != null && orderProperty.length() > 0)
		{
			if(isAscending)
				orderClause = orderProperty + " COLLATE NOCASE ASC";
			else
				orderClause = orderProperty + " COLLATE NOCASE DESC";
		}
		// A missing clause also drops args, so no stray arguments are bound to a query without
		// placeholders.
		if (clause == null || clause.length() == 0 ) {
			clause = null;
			args = null;
		}
		try {
			// With a null projection, column 0 is the table's first column, which the create
			// branch makes the main property.
			Cursor cursor = myDataBase.query(getTableName(), null, clause, args, null, null, orderClause);
			if (cursor != null) {
				// moveToFirst followed by the moveToNext loop reads each row once; on an exception
				// the list gathered so far is returned.
				if (cursor.moveToFirst()) {
					res.add(cursor.getString(0));
				}
				while (cursor.moveToNext()) {
					res.add(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * After this call, the other methods fail until a new instance reopens the database; use
	 * isOpen to check.
	 */
	public void closeDB()
	{
		if(myDataBase != null && myDataBase.isOpen())
			myDataBase.close();
	}
	
	public boolean isOpen()
	{
		return myDataBase != null && myDataBase.isOpen();
	}

	
}
