/*
 * Keeps one object per first field of a row, writing that row through the shared database helper
 * the first time the key is seen. initSQL must run before genItem, because the constructor uses
 * mSQL.
 */
package iec.adcrosssell;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

class AdDataMoreApp {
	static AdDataMoreAppSQL mSQL;
	static Map<String, AdDataMoreApp> myMap = new HashMap<String, AdDataMoreApp>();
	static void initSQL(Activity act){
		if(mSQL != null && mSQL.isOpen())
			mSQL.closeDB();
		mSQL = new AdDataMoreAppSQL(act);
	}
	static AdDataMoreApp genItem(String[] datas) {
		if(datas == null || datas.length <= 0)
			return null;
		else{
			// A repeated key returns the cached object, and the new row is not written to the
			// database.
			if(myMap.get(datas[0]) != null)
				return myMap.get(datas[0]);
			else
				return new AdDataMoreApp(datas);
		}
	}
	private AdDataMoreApp(String[] datas) {
		init(datas);
		myMap.put(datas[0], this);
	}
	private void init(String[] datas) {
		mSQL.updateDatas(datas[0], datas);
	}
}
