/*
 * Shows the more-apps list and forwards clicks to AdCrossSell.downloadApp. onCreate draws the rows
 * already stored in AdDataMoreApp.mSQL. Meanwhile updateInBG, on a worker thread, fetches the
 * server's list, writes and prunes the rows and queues each icon into a file named by the app id.
 * showResult then redraws the list on the UI thread. apps backs the adapter, so refresh must run
 * only on the UI thread.
 */
package iec.adcrosssell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import iec.adcross.R;
import iec.utils.ImageBackgroundLoader;
import iec.utils.xml.XMLHandler;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The more-apps list from the ad server (URL_GETMORE, kept in AdDataMoreApp), and the
 * click-through of cross-sell icons and notifications: started with "click" = "1" it hands the
 * ad on to AdCrossSell.downloadApp and closes, otherwise it shows the list.
 */
public class GetmoreAPP extends Activity {
	/**
	 * Shared by every caller of updateInBG and built once, from the application context rather
	 * than from an activity.
	 */
	static ImageBackgroundLoader imbl;
	List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
	SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		if(it.getStringExtra("ad_id") != null && "1".equals(it.getStringExtra("click"))) {
			AdCrossSell.downloadApp(this, it.getStringExtra("ad_id"), it.getStringExtra("packagecode"),
					it.getStringExtra("downloadurl"), it.getStringExtra("downloadurltype"), it.getStringExtra("ad_type"));
			finish();
			return;
		}
		setContentView(R.layout.ad_cross_more_apps_new);
		((TextView)findViewById(R.id.more_apps_title_text)).setText(R.string.getmore_title);
		adapter = new SimpleAdapter(this, apps, R.layout.ad_cross_more_apps_list_item,
				new String[] {"icon", "title", "text"},
				new int[] {R.id.more_apps_listview_item_icon, R.id.more_apps_listview_item_title, R.id.more_apps_listview_item_text});
		ListView lv = (ListView)findViewById(R.id.more_apps_listview);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// datas is the stored row in sub_datas order: 0 is id, 4 packagecode, 5
				// downloadurl and 6 downloadurltype.
				String[] datas = (String[])apps.get(position).get("datas");
				AdCrossSell.downloadApp(GetmoreAPP.this, datas[0], datas[4], datas[5], datas[6], "moreapps");
			}
		});
		loadApps();
	}

	/**
	 * Subclasses override this to fill apps by other means; here the stored rows show at once, and
	 * the server fetch redraws them when it ends.
	 */
	void loadApps() {
		updateInBG(this);
		refresh();
	}

	void refresh() {
		apps.clear();
		for(String id : AdDataMoreApp.mSQL.getAllId()) {
			String[] datas = AdDataMoreApp.mSQL.getDataByMainPrpt(id);
			if(datas == null)
				continue;
			Map<String, Object> app = new HashMap<String, Object>();
			String path = iconPath(id);
			// The icon is the downloaded file when it exists, else the bundled ad_cross_i
			// drawable; SimpleAdapter binds either a path string or a resource id.
			app.put("icon", path != null && new File(path).isFile() ? path : (Object)R.drawable.ad_cross_i);
			app.put("title", datas[1]);
			app.put("text", datas[2]);
			app.put("datas", datas);
			apps.add(app);
		}
		adapter.notifyDataSetChanged();
	}

	/** Loads the more-apps list and its icons from the ad server; a showing list is redrawn. */
	public static void updateInBG(final Activity act) {
		if(AdDataMoreApp.mSQL == null)
			AdDataMoreApp.initSQL(act);
		if(imbl == null)
			imbl = new ImageBackgroundLoader(act.getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					// Any exception, from the request through the parse, lands in the catch and
					// leaves success false; showResult still runs afterwards.
					String xmlContent = XMLParser.sendXML(AdCrossSell.URL_GETMORE, AdCrossSell.getBasicNode().trim());
					if(xmlContent != null && xmlContent.length() > 0) {
						MoreAppListHandler handler = new MoreAppListHandler();
						XMLParser.parse(xmlContent, handler);
						// Only a successful status touches the table, so a failed or empty reply
						// keeps the list stored before.
						if(handler.isStatusSuccess()) {
							success = true;
							List<String> listed = new ArrayList<String>();
							for(int i = 0; i < handler.getResultCount(); i++) {
								String[] datas = handler.getResultAtIndex(i);
								listed.add(datas[0]);
								AdDataMoreApp.mSQL.updateDatas(datas[0], datas);
								String path = iconPath(datas[0]);
								if(path != null)
									imbl.addToLoadQuene(path, datas[3], new ImageBackgroundLoader.BGLoadDoneListener() {
										@Override
										public void onBGLoadDone(String tag, boolean bLoadSucc) {
											// Each finished icon, loaded or not, redraws the list
											// with success true, so the error toast never comes
											// from an icon.
											showResult(act, true);
										}
									});
							}
							// Pruning runs after every listed row is written. For example, stored
							// ids 3, 7 and 9 with a reply listing 3 and 9 delete 7.
							for(String id : AdDataMoreApp.mSQL.getAllId()) {
								if(!listed.contains(id))
									AdDataMoreApp.mSQL.deleteDatas(id);
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				showResult(act, success);
			}
		}).start();
	}

	private static void showResult(final Activity act, final boolean success) {
		// A caller that is not a live GetmoreAPP only gets the table updated; nothing is drawn for
		// it.
		if(act instanceof GetmoreAPP && !act.isFinishing()) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GetmoreAPP gma = (GetmoreAPP)act;
					gma.refresh();
					// The error shows only when the fetch failed and there is nothing stored to
					// show instead.
					if(!success && gma.apps.isEmpty())
						Toast.makeText(act, R.string.getmore_error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	static String iconPath(String id) {
		// Ids that are empty, dot names or contain a separator give null. For example, "a/b" has
		// the name "b", which differs, so every path names a file directly inside the more-apps
		// folder.
		if(id == null || id.length() == 0 || ".".equals(id) || "..".equals(id) || !id.equals(new File(id).getName()))
			return null;
		return AdCrossSell.ADCP_SD_PATH + AdCrossSell.FOLDER_NAME_MOREAPPS + File.separator + id;
	}

	/**
	 * Parses each List element into an array of the sub_datas elements, so parsed rows share the
	 * table's column order and go straight into updateDatas.
	 */
	private static class MoreAppListHandler extends XMLHandler {
		@Override
		public int getPropertyCount() {
			return AdDataMoreAppSQL.sub_datas.length;
		}

		@Override
		public String getElementAt(int index) {
			return AdDataMoreAppSQL.sub_datas[index];
		}

		@Override
		public String getListElement() {
			return "List";
		}
	}
}
