/*
 * Binds each row map to a reused row view. For every from key it looks up a theme code, shows that
 * theme's icon from disk in the matching cell, and wires a click that starts IASDetailActivity
 * with the code as detail_id.
 */
package iec.ias.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import iec.ias.IASDetailActivity;
import iec.ias.items.GeneralProduct;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The shop's grid: each row map holds up to one theme code per key of from; the cell with the
 * matching id in to shows that theme's icon and opens its detail page.
 */
public class IASListViewAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> datas;
	private int layout;
	private String[] from;
	private int[] to;

	public IASListViewAdapter(Context context, List<Map<String, Object>> datas, int layout, String[] from, int[] to) {
		this.context = context;
		this.datas = datas;
		this.layout = layout;
		this.from = from;
		this.to = to;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps the state of its last position, so both branches below reset each
		// cell's visibility and listener.
		View row = convertView != null ? convertView : View.inflate(context, layout, null);
		Map<String, Object> map = datas.get(position);
		for (int i = 0; i < from.length; i++) {
			ImageView cell = (ImageView) row.findViewById(to[i]);
			final Object themeCode = map.get(from[i]);
			if (themeCode == null) {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the remaining cells
				// keep their columns; its old listener is also cleared.
				cell.setVisibility(View.INVISIBLE);
				cell.setOnClickListener(null);
				continue;
			}
			cell.setVisibility(View.VISIBLE);
			// The icon is decoded from the theme's folder on every bind; a missing or unreadable
			// file gives a null bitmap and an empty cell.
			cell.setImageBitmap(BitmapFactory.decodeFile(GeneralProduct.getRootPath() + themeCode + File.separator
					+ GeneralProduct.FILE_ICON));
			cell.setContentDescription(themeCode.toString());
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.getContext().startActivity(
							new Intent(v.getContext(), IASDetailActivity.class).putExtra("detail_id", themeCode.toString()));
				}
			});
		}
		return row;
	}
}
