/*
 * Main screen activity that copies the theme images bundled under the "ias" assets folder to
 * storage, then fills a featured strip and a four-per-row theme list from local records and the
 * server. When the network is available it starts two background threads. One pages through the
 * featured list and the other pages through the full list; both store results through
 * GeneralProduct.mSQL and queue image loads. updateUI is the shared refresh point. It is called
 * from onResume, from the end of the featured fetch, and from the static updateMainActivityView
 * through the static main_activity reference. The page counters currentpage and
 * currentpage_feature also act as "fetch running" flags.
 */
package iec.ias;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import iec.ias.adapter.IASListViewAdapter;
import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_ActivityRoot;
import iec.ias.coins.IAS_Config;
import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeItem;
import iec.ias.xml.IASProductHandler;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.ImageBackgroundLoader;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IASMainActivity extends IAS_ActivityRoot {
	/**
	 * Image files copied for each theme. Index j pairs with prptyNames[j], whose stored value is
	 * the byte size last copied and decides whether the file is copied again.
	 */
	private static final String[] ASSETS_RES_CONTENTS = {
		"t_banner.gif",
		"t_icon.gif",
		"t_preview.gif"
	};
	private static final String[] prptyNames = {
		"banner_size",
		"small_size", 
		"large_size"
	};//the order of names is same with ASSETS_RES_CONTENTS's
	/**
	 * Number of slots in the featured strip. It is also the count of featured themes with images
	 * that updateUI waits for, unless the featured fetch has already ended.
	 */
	static final int FEATURE_SIZE = 2;
	private IASListViewAdapter adapter;
	private ImageBackgroundLoader imbl;
	public static final String LOCAL_URL = "local";
	ProgressDialog myDialog;
	/**
	 * Set when the loading dialog is shown; cancelling the dialog while this is true finishes the
	 * activity. updateUI clears it before cancelling the dialog itself, so its own cancel does not
	 * close the screen.
	 */
	boolean goFinish = false;
	/**
	 * Lets background threads and updateMainActivityView reach the live instance; reassigned in
	 * onCreate and onResume.
	 */
	private static IASMainActivity main_activity;

	/**
	 * Rows backing the adapter; each map holds up to four theme codes under the keys topset1 to
	 * topset4.
	 */
	private List<Map<String, Object>> list_datas = new ArrayList<Map<String, Object>>();
	/**
	 * Zero means no full-list fetch is running. The fetch thread increments it per page and resets
	 * it to zero at the end, so a call made during a fetch does nothing.
	 */
	private int currentpage = 0;
	private int currentpage_feature = 0;
	/**
	 * Set once the featured fetch loop ends, so updateUI draws even with fewer than FEATURE_SIZE
	 * featured themes.
	 */
	boolean featureRequestEnd = false;
	boolean updating = false;
	/**
	 * Cached featured selection, recomputed only when null or shorter than FEATURE_SIZE, so the
	 * strip keeps the same picks across refreshes.
	 */
	List<String> feature_themeCodes = null;
	/**
	 * Theme codes already placed in the list, in display order. updateListView only appends to it,
	 * so existing cells keep their positions.
	 */
	List<String> already_exist = new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main_activity=this;
		setContentView(R.layout.ias_main);
		ClearUserToken();
		IAS_Config.initSQL(this);
		IAS_Config.initImeiTel(this);
		currentpage = 0;
		currentpage_feature = 0;
		ListView listView = (ListView) findViewById(R.id.ias_content_layout_topset);
		View head = View.inflate(this, R.layout.ias_top_head_of_listview, null);
		listView.addHeaderView(head);
		head.findViewById(R.id.ias_content_layout_topset_more).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), IASListAllActivity.class));
			}});
		// Each row map's topsetN key fills the view with id ias_topset_row_N.
		adapter = new IASListViewAdapter(this, list_datas,
				R.layout.ias_top_set_row, 
				new String[] { "topset1", "topset2", "topset3", "topset4" },
				new int[] {R.id.ias_topset_row_1, R.id.ias_topset_row_2, R.id.ias_topset_row_3, R.id.ias_topset_row_4 });
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setSelector(R.drawable.iec_empty);
		init();
	}

	private void init(){
		// First-run flag, read and then cleared at once, so the loading indicator and the login
		// toast appear only on the first launch.
		final boolean initializing = getSharedPreferences("myshareprefer", Context.MODE_PRIVATE).getBoolean("isFirstTime", true);
		if (initializing) {
			getSharedPreferences("myshareprefer", Context.MODE_PRIVATE).edit().putBoolean("isFirstTime", false).commit();
			Utils.showLoading(this, R.string.ias_initializing);
		}
		new Thread(new Runnable(){public void run() {
			String[] assets_folders = null;
		    // Folder names are cached as one comma-joined string so later launches skip
		    // AssetManager.list; folders a and b are stored as "a,b".
		    String assetsCache = getSharedPreferences("assets", Context.MODE_PRIVATE).getString("assets", "");
		    if (assetsCache.length() > 0) {
		    	assets_folders = assetsCache.split(",");
		    } else {
			    try {
					assets_folders = getAssets().list("ias"); //get ias folder
					if (assets_folders != null && assets_folders.length > 0) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < assets_folders.length; i++) {
							sb.append(assets_folders[i]).append(',');
						}
						// Drops the trailing comma added by the loop.
						getSharedPreferences("assets", Context.MODE_PRIVATE).edit().putString("assets", sb.substring(0, sb.length() - 1)).commit();
					} else {
						// An empty listing is cached as nothing, so the listing is tried again on
						// the next launch.
						assets_folders = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
				
			if (assets_folders != null) {
				initAssetsResToSD(main_activity, "ias", assets_folders);
			}
			if (initializing) {
				Utils.dismissLoading(hr);
			}
			
			// The block below runs only if the network check finds a connection; the asset copy
			// above runs either way.
			IEC_NetworkStatusChecker.CheckIfNetworkAvlb(main_activity, hr, new IEC_NetworkStatusChecker.DoIfNetwork() { public void toDo() {
				if (!main_activity.isFinishing())
				{
					boolean hasRecord = false;
					if (GeneralProduct.getAllSQLThemeWithImage().size() > 0) {
						hasRecord = true;
					}
					// The loading dialog is shown when no theme with images is stored yet, or on
					// first run. updateUI cancels it once the strip has FEATURE_SIZE children.
					if (!hasRecord || initializing) {
						hr.post(new Runnable(){public void run() {
							try {
								goFinish = true;
								myDialog = ProgressDialog.show(IASMainActivity.this, "",IASMainActivity.this.getString(R.string.utils_loading));
								myDialog.setCancelable(true);
								myDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog) {
										ULog.debug("oncancel====="+goFinish);
										if(goFinish){
											goFinish=false;
											IASMainActivity.this.finish();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}});
					}
					// A logged-in user gets the coin balance restored; on first run without a
					// login, a toast asks the user to log in.
					if(IAS_Account.isLogin(main_activity)){
						restoreMyCoins(false);
					}else if(initializing){
						loginPopup();
					}
					
					// Each fetch starts its own thread, so the two run at the same time.
					updateFeatureThemeListFromServer();
					updateAllThemeListFromServer();
				}
			}});
			
				
		}}).start();
		
	}
	
	private void loginPopup(){
		hr.post(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(main_activity, R.string.ias_ask_login, Toast.LENGTH_LONG).show();
			}});
	}

	protected void onResume() {
		super.onResume();
		main_activity=this;
		updateMainViews();
	}

	/**
	 * For each non-empty theme code, creates the theme folder under GeneralProduct.getRootPath()
	 * and copies each image when needed. With banner_size recorded as 1200: a 1200-byte file is
	 * kept, an 1100-byte file is recopied, and a missing file is created empty, reads as 0 bytes
	 * and is copied.
	 */
	public static void initAssetsResToSD(Context context, String assets_main_path, String[] assets_theme_list) {
		AssetManager as = context.getAssets();
		String SD_main_path = GeneralProduct.getRootPath();
		for (int i = 0; i < assets_theme_list.length; i++) {
			String themeCode = assets_theme_list[i];
			if (themeCode.length() != 0) {
				String SD_sub_path = new StringBuilder().append(SD_main_path).append(themeCode).append(File.separator).toString();
				String assets_sub_path = new StringBuilder().append(assets_main_path).append(File.separator).append(themeCode).append(File.separator).toString();
				File f = new File(SD_sub_path);
				if (!f.exists()) {
					f.mkdirs();
				}
				for (int j = 0; j < ASSETS_RES_CONTENTS.length; j++) {
					try {
						File SD_img_file = new File(new StringBuilder().append(SD_sub_path).append(ASSETS_RES_CONTENTS[j]).toString());
						int SD_img_file_size = 0;
						
						if (!SD_img_file.exists()) {
							SD_img_file.createNewFile();
						} else {
							FileInputStream SD_fis = new FileInputStream(SD_img_file);
							SD_img_file_size = SD_fis.available();
							SD_fis.close();
						}
						int sql_img_file_size = 0;
						if (SD_img_file_size != 0) {
							try {
								// A missing or unparsable record leaves 0, so any non-empty file
								// then differs and is recopied.
								sql_img_file_size = Integer.parseInt(GeneralProduct.mSQL.getDataByMainPrpt(themeCode,prptyNames[j]));
							} catch (Exception e) {
							}
						}
						// copy from assets when the SD copy is missing or differs from the recorded size
						if (SD_img_file_size == 0 || SD_img_file_size != sql_img_file_size) {
							InputStream is = as.open(new StringBuilder().append(assets_sub_path).append(ASSETS_RES_CONTENTS[j]).toString());
							SD_img_file_size = is.available();
							// The whole asset is read into a buffer sized by available() and
							// written over the storage file.
							byte[] buffer = new byte[is.available()];
							is.read(buffer);
							is.close();
							FileOutputStream fos = new FileOutputStream(SD_img_file);
							fos.write(buffer);
							fos.close();							
						}
						
							// The size is recorded after every pass, whether or not the file was
							// copied.
							GeneralProduct.mSQL.updateDatas(themeCode, prptyNames[j], String.valueOf(SD_img_file_size));
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void updateAllThemeListFromServer() {
		if (currentpage <= 0) {
			currentpage = 0;
			new Thread(new Runnable() {public void run() {
				// Ids of themes not hidden (feature_pos other than "2"). Each id the server
				// returns is removed, leaving only themes the server no longer lists.
				List<String> allId = GeneralProduct.mSQL.getAllId(null, false, "feature_pos" + "<>?" , new String[] {"2"});
				while (true) {
					IASProductHandler handler = new IASProductHandler(IASProductHandler.theme_list



					) {public String getListElement() {return "List";}};
					// Pages start at 1, since the counter is zero before the first increment.
					currentpage = currentpage + 1;
					Node request = IAS_Config.newBasicNode();
					request.addChildren("orderby", 1);///int
					request.addChildren("position", "");///String
					request.addChildren("lastid");
					request.addChildren("typecode");
					request.addChildren("subpage",currentpage);
					String xml = XMLParser.sendXML("http://server.example/project/ias/themelist.html", request.trim());
					if (xml.length() > 0) {
						XMLParser.parse(xml, handler);
						if (handler.isStatusSuccess() && handler.getResultCount() > 0) {
							// Results are taken in reverse order and their images queued at the
							// tail of the shared loader.
							for (int i = handler.getResultCount() - 1; i >= 0; i--) {
								String[] datas = handler.getResultAtIndex(i);
								if (datas.length > 0) {
									allId.remove(datas[0]);
									ThemeItem item = ThemeItem.generateThemeBy(datas);
									if (imbl == null) {
										imbl = new ImageBackgroundLoader(main_activity);
									}
									item.addToImageLoadTail(imbl);
								}
							}
						} else {
							// themes no longer listed by the server are hidden, except local ones
							if (handler.getResultCount() == 0 && currentpage > 1) {
								for (int i = 0; i < allId.size(); i++) {
									String themeCode = allId.get(i);
									String url = GeneralProduct.mSQL.getDataByMainPrpt(themeCode, "url_content");
									if (!LOCAL_URL.equals(url)) {
										GeneralProduct.mSQL.updateDatas(themeCode, "feature_pos", "2");
									}
								}
							}
							break;
						}
					} else {
						break;
					}
				}
				
				// Reset so the next call can start a new fetch.
				currentpage = 0;
			}}).start();
		
		}
	}

	/**
	 * Draws nothing until enough featured themes have images or the featured fetch has ended. A
	 * strip with fewer than FEATURE_SIZE children is rebuilt; a full strip only gets its purchase
	 * state refreshed.
	 */
	private void updateUI() {
		if ((getFeatureList().size() >= FEATURE_SIZE || featureRequestEnd) && !isFinishing()) {
			final LinearLayout featureLayout = (LinearLayout) findViewById(R.id.ias_content_layout_feature);
			if (featureLayout.getChildCount() < FEATURE_SIZE) {
				updateFeature();
			} else {
				updateFeatureStatus();
			}
			
			// Counted when this runs, after the views updateFeature posted are built.
			hr.post(new Runnable(){public void run() {
				if (featureLayout.getChildCount() >= FEATURE_SIZE && myDialog != null && myDialog.isShowing()) {
					goFinish=false;
					myDialog.cancel();
				}
			}});
			
			updateList();
		}
	}

    /**
     * Requests position "2" page by page and marks each returned theme with feature_pos "1", which
     * getFeatureList reads. Images are queued with addToImageLoad rather than the tail variant
     * used by the full list.
     */
    public void updateFeatureThemeListFromServer() {
		if (currentpage_feature <= 0) {
			currentpage_feature = 0;
			new Thread(new Runnable() {public void run() {
				List<String> featureId = new ArrayList<String>();
				while (true) {
					IASProductHandler handler = new IASProductHandler(IASProductHandler.theme_list) {public String getListElement() {return "List";}};
					currentpage_feature = currentpage_feature + 1;
					Node request = IAS_Config.newBasicNode();
					request.addChildren("orderby", 1);
					request.addChildren("position", "2");///String
					request.addChildren("lastid");
					request.addChildren("typecode");
					request.addChildren("subpage",currentpage_feature);
					String xml = XMLParser.sendXML("http://server.example/project/ias/themelist.html", request.trim());
					if (xml.length() > 0) {
						XMLParser.parse(xml, handler);
						if (handler.isStatusSuccess() && handler.getResultCount() > 0) {
							for (int i = 0; i < handler.getResultCount(); i++) {
								String[] datas = handler.getResultAtIndex(i);
								if (datas.length > 0) {
									featureId.add(datas[0]);
									ThemeItem item = ThemeItem.generateThemeBy(datas);
									GeneralProduct.mSQL.updateDatas(datas[0], "feature_pos", "1");
									if (imbl == null) {
										imbl = new ImageBackgroundLoader(main_activity);
									}
									item.addToImageLoad(imbl);
								}
							}
						} else {
							
							break;
						}
					} else {
						break;
					}
				}
						
				// Reached when a page is empty, the status fails or no response comes back.
				// updateUI is then called from this background thread.
				featureRequestEnd = true;
				updateUI();
				currentpage_feature = 0;
			}}).start();
			
		}
    }

	private void updateMainViews() {
		updateUI();
		updateCoinTextViewOfAct(this);
	}



	/**
	 * Featured ids whose images are all present. The i-- after each removal keeps the next element
	 * from being skipped: for [a, b, c] with a incomplete, b moves to index 0 and is still
	 * checked.
	 */
	private List<String> getFeatureList(){
		List<String> feature_list = GeneralProduct.mSQL.getAllId(null, false, "feature_pos" + "=?", new String[]{"1"});
		for (int i = 0; i < feature_list.size(); i++) {
			String themeCode = feature_list.get(i);
			if (!GeneralProduct.allImage(themeCode)) {
				feature_list.remove(i);
				i--;
			}
		}
		return feature_list;
	}
	/**
	 * Picks up to FEATURE_SIZE codes: first at random from the complete featured themes, then from
	 * all available themes, skipping duplicates. With one featured theme and five available, the
	 * strip gets that theme plus one other.
	 */
	private synchronized void updateFeature() {
		List<String> all_available = GeneralProduct.getAllSQLThemeWithImage();
		if (all_available.size() != 0){
			int feature_display_size = FEATURE_SIZE;
			
			if(feature_themeCodes == null || feature_themeCodes.size() < feature_display_size){
				feature_themeCodes = new ArrayList<String>();
				List<String> feature_list = getFeatureList();
				int feature_exist_size = feature_list.size();
				int[] random;
				if (feature_exist_size > 0) {
					random = Utils.getRandomArray(feature_exist_size);
					// Stops after FEATURE_SIZE picks or when the featured list runs out.
					for (int i = 0; i < random.length && feature_display_size > 0; i++, feature_display_size--) {
						feature_themeCodes.add(feature_list.get(random[i]));
					}
				}
				// fill remaining slots with random themes not yet chosen
				if (feature_display_size > 0) {
					random = Utils.getRandomArray(all_available.size());
					for (int i = 0; i < all_available.size() && feature_display_size > 0; i++) {
						String themeCode = all_available.get(random[i]);
						if(!feature_themeCodes.contains(themeCode)){
							feature_themeCodes.add(themeCode);
							feature_display_size--;
						}
					}
				}
			}
			hr.post(new Runnable(){public void run() {
				updateFeatureView();
		    	updateFeatureStatus();
			}});
		}
	}
     	
	/**
	 * Rebuilds only when the layout has fewer children than chosen codes. initFeature receives -2
	 * for purchased themes and -1 otherwise.
	 */
	private synchronized void updateFeatureView(){
    	LinearLayout featureLayout = (LinearLayout) findViewById(R.id.ias_content_layout_feature);
    			if (featureLayout.getChildCount() < feature_themeCodes.size()) {
    				featureLayout.removeAllViews();
    				for(String themeCode : feature_themeCodes){
    					featureLayout.addView(initFeature(main_activity, themeCode, GeneralProduct.mSQL.isPurchased(themeCode)?-2:-1));
    				}
    	        } 
	} 
	
	/**
	 * Reads each child's theme code from its content description. An enabled button on a purchased
	 * theme is switched to the owned state through a post to hr.
	 */
	private synchronized void updateFeatureStatus(){
		LinearLayout featureLayout = (LinearLayout) findViewById(R.id.ias_content_layout_feature);
		for (int i = 0; i < featureLayout.getChildCount(); i++) {
			View v = featureLayout.getChildAt(i);
			String detail_id = v.getContentDescription().toString();
			if(detail_id.length()>0){
				final Button btn = (Button) v.findViewById(R.id.ias_feature_set_button);
				if (btn!=null && btn.isEnabled() && GeneralProduct.mSQL.isPurchased(detail_id)) {
					hr.post(new Runnable(){

						@Override
						public void run() {
							btnOwned(btn);							
						}});
				}
			}
		}
     } 
 
    /**
     * Posts a rebuild only when the available count differs from already_exist, so a same-length
     * list with different themes does not refresh.
     */
    private synchronized void updateList() {
    	final List<String> all_available = GeneralProduct.getAllSQLThemeWithImage();
    	if (already_exist.size() != all_available.size()) {
			hr.post(new Runnable(){public void run() {
				updateListView(all_available);
			}});
		}
    }
    
	/**
	 * Lays out the themes already shown, then appends new ones, continuing the count. With five
	 * shown, the rows are {1-4} and {5}; a new sixth theme fills topset2 of the second row.
	 */
	private synchronized void updateListView(final List<String> all_available) {
		list_datas.clear();
		int count = 0;
		Map<String, Object> map = null;
		for (int i = 0; i < already_exist.size(); i++) {
			String themeCode = already_exist.get(i);
			
			if (map == null || count % 4 == 0) {
				map = new HashMap<String, Object>();
				list_datas.add(map);
			}
			map.put("topset" + (count % 4 + 1), themeCode);
			count = count + 1;
		}
		for (int i = 0; i < all_available.size(); i++) {
			String themeCode = all_available.get(i);
			if(!already_exist.contains(themeCode)){
				already_exist.add(themeCode);
				if (map == null || count % 4 == 0) {
					map = new HashMap<String, Object>();
					list_datas.add(map);
				}
				map.put("topset" + (count % 4 + 1), themeCode);
				count = count + 1;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	
    /**
     * Lets other screens refresh this one; does nothing when no instance exists or it is
     * finishing.
     */
    public static void updateMainActivityView(){
    	if (main_activity!=null && !main_activity.isFinishing()) {
    		main_activity.updateUI();
		}
    }
   
}
