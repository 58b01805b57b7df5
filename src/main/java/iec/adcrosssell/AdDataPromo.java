/*
 * Keeps one object per first field of a promo row, writing that row through the shared helper the
 * first time the key appears. initSQL must run before genItem, because the constructor uses mSQL.
 */
package iec.adcrosssell;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

class AdDataPromo {
	static AdDataPromoSQL mSQL;
	static Map<String, AdDataPromo> myMap = new HashMap<String, AdDataPromo>();
	static void initSQL(Activity act){
		if(mSQL != null && mSQL.isOpen())
			mSQL.closeDB();
		mSQL = new AdDataPromoSQL(act);
	}
	static AdDataPromo genItem(String[] datas) {
		if(datas == null || datas.length <= 0)
			return null;
		else{
			// A repeated key returns the cached object without storing the newer row.
			if(myMap.get(datas[0]) != null)
				return myMap.get(datas[0]);
			else
				return new AdDataPromo(datas);
		}
	}
	private AdDataPromo(String[] datas) {
		init(datas);
		myMap.put(datas[0], this);
	}
	private void init(String[] datas) {
		mSQL.updateDatas(datas[0], datas);
	}
}
