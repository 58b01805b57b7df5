/*
 * Runs the cross-promotion ad flow: it loads promo records from a server or a local SQL cache,
 * turns their images into popups, icons and banners, opens or installs promoted apps, and reports
 * download progress back to the server. Static state (app code, device ids, screen size, language
 * and country, the download-record database) must be set up by initIECAdPlatform before the
 * SQL-dependent calls run. loadPromoDatas fetches a list on a worker thread and hands each record
 * to processDatas, which finds or downloads the image and passes it to a PromoBitmapListener.
 * Download tracking goes through generateUrlWithMarkcodeAndSendRecord and then syncResult, which
 * picks the next start or update report from the stored sync statuses.
 */
package iec.adcrosssell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.directtap.DirectTap;
import com.google.analytics.tracking.android.EasyTracker;

import iec.adcross.R;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.ImageBackgroundLoader;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.utils.UtilsMrkt;
import iec.utils.xml.Node;
import iec.utils.xml.SimpleHandler;
import iec.utils.xml.XMLHandler;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AdCrossSell
{
	/**
	 * Owning activity; supplies the main looper for UI posts, and the listeners check whether it
	 * is finishing before they touch views.
	 */
	Activity activity = null;
	/**
	 * Per-ad popup counters keyed by ad id: each popup delivery adds one, and a click stores -1 so
	 * that ad is never shown as a popup again.
	 */
	SharedPreferences sPref;

	public static final int PROMO_LOCATION_ICON = 0;
	public static final int PROMO_LOCATION_POPUP = 1;
	public static final int PROMO_LOCATION_BANNER = 2;

	

	//Download record status
	/**
	 * Status askserver is none or failed
	 */
	public static final String SYNC_STATUS_INIT = "0";
	/**
	 * Status askserver is success
	 */
	public static final String SYNC_STATUS_SUCCESS = "1";
	/**
	 * Status askserver is failed
	 */
	public static final String SYNC_STATUS_FAILED = "2";
	/**
	 * Status askserver is running
	 */
	public static final String SYNC_STATUS_SENDING = "3";

	//Download progress
	/**
	 * Progress to start download
	 */
	public static final int DOWN_STATUS_FINISH = 1;
	/**
	 * Progress to installed
	 */
	public static final int DOWN_STATUS_INSTALL = 2;
	/**
	 * Progress to opened
	 */
	public static final int DOWN_STATUS_OPEN = 3;

	//Url type
	/**
	 * APP 包名
	 */
	public static final String URL_TYPE_PKG = "1";
	/**
	 * APP 直接下载地址
	 */
	public static final String URL_TYPE_DOWN = "2";
	/**
	 * 网页直接打开
	 */
	public static final String URL_TYPE_OPEN = "3";
	/**
	 * Never Blue Trace Url
	 */
	public static final String URL_TYPE_NEVERBLUE = "4";
	public static final String URL_TYPE_NEVERBLUE_CHANNEL_ID = "YOUR_NEVERBLUE_CHANNEL_ID";
	
	//Url mark code place
	/**
	 * For mark code replace
	 */
	public static final String MARK_CODE_REPLACE = "{markcode}";

	//Order by
	/**
	 * For sort datas by earliest
	 */
	public static final int ORDER_BY_TIME_EARLIEST = 0;
	/**
	 * For sort datas by latest
	 */
	public static final int ORDER_BY_TIME_LATEST = 1;
	/**
	 * For sort datas by name
	 */
	public static final int ORDER_BY_NAME_DECEND = 2;
	
	/**
	 * Shared download-record database. initDLRSQL always reopens it, while getRecordSQL reuses it
	 * while it is still open.
	 */
	static AdDataDLRecordSQL dlrSQL;
	static String FOLDER_NAME_POPUP = "popup";
	static String FOLDER_NAME_ICON = "icon";
	static String FOLDER_NAME_BANNER = "banner";
	static String FOLDER_NAME_NOTI = "noti";
	static String FOLDER_NAME_MOREAPPS = "moreapps";
	
	

	/**
	 * 默认加载图片状态颜色
	 */
	public static final int DEFAULT_BG_COLOR = Color.parseColor("#878787");
	/**
	 * Root of the on-disk image cache; promoImagePath appends a location folder and the ad id to
	 * it.
	 */
	public static final String ADCP_SD_PATH = Environment.getExternalStorageDirectory().getPath() + "/.iec/adcross/";

	private static final String REQUEST_CODE = "Project-Request";

	
	static final String URL_PROMO = "http://adserver.example/project/ias/adpromolist.html";
	static final String URL_GETMORE = "http://adserver.example/project/ias/adapplist.html";
	static final String URL_NOTI = "http://adserver.example/project/ias/adnotificatoinlist.html";
	static final String URL_DOWNLOAD_BEGIN = "http://adserver.example/project/ias/addown.html";
	static final String URL_DOWNLOAD_UPDATE = "http://adserver.example/project/ias/addownupdate.html";

	
	private static final int STANDAR_WIDTH = 540;
	/**
	 * Screen size set by initPhoneDatas; the width is divided by STANDAR_WIDTH to scale images.
	 */
	static int screenW = 0, screenH = 0;
	
	/**
	 * Set by initPhoneDatas or the test setters. LANGUAGE_ISO is only ever "th", "cn" or "en", and
	 * processDatas uses it to choose the image column.
	 */
	static String COUNTRY_ISO = "", LANGUAGE_ISO = "";
	

	/**
	 * Static and shared by every instance. The constructor fills it from resources only while it
	 * is empty, so a non-empty value from setAppCode wins.
	 */
	private static String APP_CODE = ""; //APP CODE can custom
	private static String IMEI = ""; //mobile device code
	private static String PHONE_NUMBER = ""; //mobile phone number

	public AdCrossSell(Activity act) {
		activity = act;
		// Fills the code from resources only when nothing has been set, so an earlier setAppCode
		// or initIECAdPlatform call is not overwritten.
		if(null == APP_CODE || 0 == APP_CODE.length()) {
			APP_CODE = act.getString(R.string.iec_app_code);
		}
		mibl = new ImageBackgroundLoader(activity);
		sPref = activity.getSharedPreferences("popup_show_up_count", Context.MODE_PRIVATE);
		EasyTracker.getInstance().setContext(activity);
	}

	static AdDataDLRecordSQL getRecordSQL(Context context) {
		// Returns the cached handle while it is open; otherwise it opens a new one with the given
		// context.
		if(dlrSQL != null && dlrSQL.isOpen()) {
			return dlrSQL;
		} else {
			dlrSQL = new AdDataDLRecordSQL(context);
			return dlrSQL;
		}
	}
	private static void initDLRSQL(Activity act) {
		// Closes any open handle before replacing it, so calling this again does not leave the old
		// database open.
		if(dlrSQL != null && dlrSQL.isOpen()) {
			dlrSQL.closeDB();
		}
		dlrSQL = new AdDataDLRecordSQL(act);
	}
	
	/**
	 * set appcode
	 * @param appCode appCode
	 */
	public static void setAppCode(String appCode){
		// Null or empty codes are ignored and the previous value is kept.
		if(null != appCode && appCode.length() > 0){
			APP_CODE = appCode;
		}
	}

	ImageBackgroundLoader mibl;
	/**
	 * Call at ur first SQL dependence function
	 * @param act 
	 * @param appCode set custom APPCODE
	 */
	public static void initIECAdPlatform(Activity act, String appCode) {
		// Opens the promo, notification and more-apps tables and the download-record table, so it
		// must come before any SQL-dependent call. It also sends any download reports that are
		// still pending.
		AdDataPromo.initSQL(act);
		AdDataNoti.initSQL(act);
		AdDataMoreApp.initSQL(act);
		initDLRSQL(act);
		setAppCode(appCode);
		initPhoneDatas(act);
		// Runs last because it reads dlrSQL and builds requests from IMEI and APP_CODE, which are
		// set just above.
		confirmAllDownloadRecord();
	}


	public static void initPhoneDatas(Context context) {
		screenW = Utils.getSupportScreenWidth(context);
		screenH = Utils.getSupportScreenHeight(context);
		IMEI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		PHONE_NUMBER = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

		String lang = Locale.getDefault().getLanguage();
		// Matched with contains on the language code. For example "zh" maps to "cn", and any
		// language without "th" or "zh" falls back to "en".
		if(lang.contains("th")) {
			LANGUAGE_ISO = "th"; 
		} else if(lang.contains("zh")){
			LANGUAGE_ISO = "cn";
		} else{
			LANGUAGE_ISO = "en";
		}
		COUNTRY_ISO = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
	}

	public static void testCountry(String country) {
		COUNTRY_ISO = country;
	}
	public static void testLanguage(String language) {
		LANGUAGE_ISO = language;
	}
	public static void showIECMoreApps(Context context) {
		context.startActivity(new Intent(context, GetmoreAPP.class));
	}
	public static void showIECFeedback(Context context) {
		context.startActivity(new Intent(context, FeedbackAct.class));
	}
	public void loadIECMoreAppsDatas() {
		GetmoreAPP.updateInBG(activity);
	}
	public void showNotification() {
		AdNotification.loadAllNotification(activity);
	}

	/**
	 * Loads popup promos and shows the first one that has an image. It falls back to a DirectTap
	 * full-screen ad when the list is empty or when every record comes back without a bitmap.
	 */
	public void showFullScreen(final boolean testMode) {
		loadPromoDatas(new PromoBitmapListener() {

			// Listener state: ad_already_shown makes sure only one popup appears per load, and
			// all_full_null counts down the records still expected to come back null.
			boolean ad_already_shown = false;
			int all_full_null = 0;
			@Override
			public void onRetriveBitmapCount(int number, boolean isCache) {
				// Taken from the latest count callback. When the cache fallback and the server
				// both report, the second count replaces the first.
				all_full_null = number;
				// An empty list means no popup at all, so the fallback ad is shown at once.
				if(number == 0) {
					showDirectTapFullScreen(testMode);
				}
			}

			@Override
			public void onRetriveBitmap(int index, final Bitmap bitmap, final String ad_id, boolean isCache) {
				// Current popup counter for this ad: -1 after a click, otherwise how many times it
				// has been delivered.
				final int count = sPref.getInt(ad_id, 0);
				ULog.debug("show bitmap " + index + " name = " + ad_id + "; notshow = " + ad_already_shown + "; bit = " + bitmap + "; count " + count);

				if(null != activity && !activity.isFinishing()) {
					if(bitmap != null) {
						if(!ad_already_shown) {
							ad_already_shown = true;

							// onRetriveBitmap may run on a worker or loader thread, so the dialog
							// is posted to the main looper.
							new Handler(activity.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									showNewAppPopup(ad_id, bitmap);
									// Clicked ads (count -1) are left at -1; every other delivery
									// adds one. This is what steps the 1 and 10 show rule in
									// processDatas.
									if(count >= 0) {
										sPref.edit().putInt(ad_id, count + 1).commit();
									}
								}
							});
						}
					} else {
						// For example, with 3 records all returned null, the count goes 3 to 2 to
						// 1 to 0, and the fallback ad is shown on the third one.
						all_full_null--;
						if(all_full_null == 0) {
							showDirectTapFullScreen(testMode);
						}
						
						// Null deliveries still add to the counter, so an ad that was skipped
						// moves toward its next show turn.
						if(count >= 0) {
							sPref.edit().putInt(ad_id, count + 1).commit();
						}
					}
				}

			}
		}, screenW / (float)STANDAR_WIDTH, 0, PROMO_LOCATION_POPUP, ORDER_BY_TIME_LATEST, FOLDER_NAME_POPUP);
	}

	private void showDirectTapFullScreen(boolean testMode) {
		// Starts the DirectTap SDK with the configured id before its full-screen ad is requested.
		new DirectTap.Starter(activity, activity.getString(R.string.directtap_id)).setTestMode(testMode).start();
		new DirectTap.FullScreen(activity).setNoWait(false).show();
	}

	/**
	 * Shows the promo image in a cancelable dialog. Tapping the image opens or installs the
	 * promoted app, and the close button only dismisses the dialog.
	 */
	private void showNewAppPopup(final String ad_id, final Bitmap bitmap) {
		View shareDialog = View.inflate(activity, R.layout.ad_cross_popup_dialog, null);
		ImageView iv = (ImageView)shareDialog.findViewById(R.id.popup_image);
		iv.setImageBitmap(bitmap);

		final AlertDialog ad = new AlertDialog.Builder(activity).setView(shareDialog).setCancelable(true).create();
		shareDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ad != null && ad.isShowing()) {
					ad.cancel();
				}
			}
		});
		iv.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Without a network it only prompts the user to change network settings; the
				// dialog stays open and the counter is not touched.
				if(!Utils.isNetworkAvailable(v.getContext())) {
					Utils.notifyNetworkSet(new Handler(), v.getContext());
				} else {
					// The target app's package, URL and URL type are read from the promo table by
					// ad id. Popup ids carry no location suffix, so they match the stored rows.
					String pkgName = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "packagecode");
					String downloadUrl = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "downloadurl");
					String url_type = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "downloadurltype");
					downloadApp(activity, ad_id, pkgName, downloadUrl, url_type, "pop_up");
					EasyTracker.getTracker().sendEvent("new_app_popup", "click", AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "enname"), 1l);

					// Storing -1 stops this ad from ever being chosen again as a popup (see the
					// count checks in processDatas).
					sPref.edit().putInt(ad_id, -1).commit();
					ad.cancel();
				}
			}
		});
		ad.show();
		// Make the dialog and all of its parents transparent
		View pv = shareDialog;
		// Color.alpha(0) is 0, which is fully transparent.
		pv.setBackgroundColor(Color.alpha(0));
		// Walks up the parent chain from the dialog content. The cast fails at the first parent
		// that is not a ViewGroup, which ends the loop.
		while(pv.getParent() != null) {
			try {
				pv = (ViewGroup)pv.getParent();
			} catch(Exception e) {
				break;
			}
			pv.setBackgroundColor(Color.alpha(0));
		}
	}


	@SuppressWarnings("deprecation")
	public static void downloadApp(Context context, String ad_id, String pkgName, String downloadUrl, String url_type, String channelEnd) {
		try {
			// Package names of one character or less skip the installed-app checks and go straight
			// to the URL branches.
			if(pkgName != null && pkgName.length() > 1) {
				// When the target is this app itself, it is brought to the front instead of being
				// launched again.
				if(context.getPackageName().equalsIgnoreCase(pkgName)) {
					context.startActivity(context.getPackageManager().getLaunchIntentForPackage(pkgName).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					return;
				} else if(Utils.checkApkExist(context, pkgName) && context.getPackageManager().getLaunchIntentForPackage(pkgName) != null) {
					context.startActivity(context.getPackageManager().getLaunchIntentForPackage(pkgName));
					return;
				}
			}

			if(URL_TYPE_NEVERBLUE.equalsIgnoreCase(url_type)) {
				// The position is always "popup" here, whatever channelEnd is. data[0] is the URL
				// with any {markcode} placeholder filled in.
				String[] data = generateUrlWithMarkcodeAndSendRecord(ad_id, downloadUrl, "popup");
				ULog.debug("download url = " + data[0]);
				UtilsMrkt.openURL(context, data[0]);
			} else if(URL_TYPE_PKG.equalsIgnoreCase(url_type)) {
				// Package-type URLs go to the app store, with the package wrapped with channelEnd
				// for attribution.
				UtilsMrkt.goToApps(context, UtilsMrkt.wrapPackageForChannel(context, pkgName, channelEnd));
			} else {
				UtilsMrkt.openURL(context, downloadUrl);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns promo bitmaps into clickable ImageViews for icon or banner slots. With useCache,
	 * cached records are delivered first, then a fresh load runs as well, so ibl can receive two
	 * counts: one with isCache true and one with isCache false.
	 */
	private void retriveCustomIconOrBanner(final float scale, final IconBitListener ibl, final String folderName, final int location, final boolean useCache) {
		PromoBitmapListener cil = new PromoBitmapListener() {
			@Override
			public void onRetriveBitmapCount(int number, boolean isCache) {
				ibl.onRetriveImageCount(number, isCache);
			}

			@Override
			public void onRetriveBitmap(final int index, final Bitmap bitmap, final String ad_id, final boolean isCache) {
				if(null != activity && !activity.isFinishing()) {
					new Handler(activity.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							String pkgName = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "packagecode");
							// Promos for this app itself, and records without a bitmap, are
							// delivered as a null view so the caller can skip that index.
							if(!activity.getPackageName().equalsIgnoreCase(pkgName) && bitmap != null) {
								final String downloadUrl = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "downloadurl");
								final String downloadUrlType = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "downloadurltype");
								ImageView iv = new ImageView(activity);
								iv.setImageBitmap(bitmap);
								// A click does not install anything directly; it opens GetmoreAPP
								// with the ad's id, package, URL and URL type, and marks the click
								// as a cross_icon ad.
								final Intent intent = new Intent(activity, GetmoreAPP.class);
								intent.putExtra("ad_id", ad_id);
								intent.putExtra("downloadurltype", downloadUrlType);
								intent.putExtra("packagecode", pkgName);
								intent.putExtra("downloadurl", downloadUrl);
								intent.putExtra("click", "1");
								intent.putExtra("ad_type", "cross_icon");
								iv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										v.getContext().startActivity(intent);
									}
								});
								ibl.onRetriveImage(index, iv, isCache);
							} else {
								ibl.onRetriveImage(index, null, isCache);
							}
						}
					});
				}
			}

		};
		if(useCache) {
			// Cached rows are filtered by the location column, so icon and banner caches are kept
			// apart.
			List<String> localPromos = AdDataPromo.mSQL.getAllId(null, false, "location=?", new String[] {String.valueOf(location)});

			ibl.onRetriveImageCount(localPromos.size(), true);
			int index = 0;
			for(String promo_id : localPromos) {
				String[] datas = AdDataPromo.mSQL.getDataByMainPrpt(promo_id);
				processDatas(datas, cil, folderName, location, scale, index, true);
				index++;
			}
		}

		// Always runs, even when the cache was just delivered, so the server list refreshes both
		// the table and the images.
		loadPromoDatas(cil, scale, 0, location, ORDER_BY_TIME_LATEST, folderName);
	}

	public void retriveCustomBanner(final float scale, final IconBitListener ibl, final boolean useCache) {
		retriveCustomIconOrBanner(scale, ibl, FOLDER_NAME_BANNER, PROMO_LOCATION_BANNER, useCache);
	}
	public void retriveCustomBanner(IconBitListener cil, boolean useCache) {
		// Scales relative to the 540-pixel standard width; a width of exactly 540 gives scale 1.0,
		// and getScaleBitmap skips scaling at that value.
		if(screenW != STANDAR_WIDTH) {
			retriveCustomBanner(screenW / (float)STANDAR_WIDTH, cil, useCache);
		} else {
			retriveCustomBanner(1.0f, cil, useCache);
		}
	}
	public void retriveCustomBanner(IconBitListener cil) {
		retriveCustomBanner(cil, false);
	}

	public void retriveCustomIcon(float scale, IconBitListener ibl, boolean useCache) {
		retriveCustomIconOrBanner(scale, ibl, FOLDER_NAME_ICON, PROMO_LOCATION_ICON, useCache);
	}
	public void retriveCustomIcon(IconBitListener cil) {
		retriveCustomIcon(cil, false);
	}
	public void retriveCustomIcon(IconBitListener cil, boolean useCache) {
		if(screenW != STANDAR_WIDTH) {
			retriveCustomIcon(screenW / (float)STANDAR_WIDTH, cil, useCache);
		} else {
			retriveCustomIcon(1.0f, cil, useCache);
		}
	}
	
	private void loadPromoDatas(final PromoBitmapListener cil, final float scale, final int limit, final int location, final int orderby, final String folder) {
		// Does nothing unless the network check passes, so the listener gets no callbacks at all
		// when offline.
		IEC_NetworkStatusChecker.CheckIfNetworkAvlb(activity, new Handler(activity.getMainLooper()), new IEC_NetworkStatusChecker.DoIfNetwork() {

			@Override
			public void toDo() {
				new Thread(new Runnable() {

					// timeout is claimed by whichever path reaches it first (the 5-second timer or
					// the server reply). localCacheHandled tells a late server reply that the
					// cache delivery has finished.
					volatile boolean timeout = false, localCacheHandled = false;
					@Override
					public void run() {
						final List<String> localPromos = AdDataPromo.mSQL.getAllId(null, false, "location=?", new String[] {String.valueOf(location)});
						boolean serverFirst = false;
						// Fall back to the local cache if the server does not answer within 5 seconds
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(5000);
									// If the server already set timeout, the cache is skipped;
									// otherwise the cache is delivered with isCache true, using
									// the ids read before the request.
									if(!timeout) {
										timeout = true;
										try {
											cil.onRetriveBitmapCount(localPromos.size(), true);
											if(localPromos.size() > 0) {
												for(int i = 0; i < localPromos.size(); i++) {
													String[] datas = AdDataPromo.mSQL.getDataByMainPrpt(localPromos.get(i));
													processDatas(datas, cil, folder, location, scale, i, true);
												}
											}
										} catch(Exception e) {
											e.printStackTrace();
										}
										
										// Set even if a cache callback threw, so a late server
										// reply waiting on this flag does not wait forever.
										localCacheHandled = true;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();

						Node request = getBasicNode();
						request.addChildren("orderby", orderby);
						request.addChildren("location", location);
						if(limit > 0) {
							request.addChildren("limit", limit);
						}
						try {
							String xml = request.trim();
							String xmlContent = XMLParser.sendXML(URL_PROMO, xml);
							// A late reply is still used for icons and banners. For popups it is
							// dropped once the cache has been shown, so a second popup round
							// cannot follow.
							if(xmlContent != null && xmlContent.length() > 0 && (!timeout || PROMO_LOCATION_POPUP != location)) {
								if(timeout) {
									// Polls every 100 ms until the cache delivery has finished, so
									// the cache and server callbacks never overlap.
									while(!localCacheHandled) {
										Thread.sleep(100);
									}
								} else {
									// Claims the load before the timer fires, so the cache
									// fallback never runs for this request.
									timeout = true;
									serverFirst = true;
								}
								
								PromoListHandler handler = new PromoListHandler();
								XMLParser.parse(xmlContent, handler);
								if(handler.isStatusSuccess() && handler.getResultCount() > 0) {
									// For icons and banners, the cached ids for this location are
									// deleted before the fresh list is written. Popup rows are
									// kept.
									if(PROMO_LOCATION_POPUP != location) {
										for(String promo_id : localPromos) {
											AdDataPromo.mSQL.deleteDatas(promo_id);
										}
									}
									cil.onRetriveBitmapCount(handler.getResultCount(), false);
									for(int i = 0; i < handler.getResultCount(); i++) {
										String[] datas = handler.getResultAtIndex(i);
										if(PROMO_LOCATION_POPUP != location) {
											// Adds the location to the id so the same server id
											// can be stored once per slot. For example, id "12" at
											// the banner location becomes "12_2".
											datas[0] = datas[0] + "_" + String.valueOf(location);
										}
										processDatas(datas, cil, folder, location, scale, i, false);
									}

									// The return skips the zero-count report below once results
									// have been delivered.
									return;
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						// No promos: told only when the server, not the cache fallback, took this load
						if(serverFirst) {
							cil.onRetriveBitmapCount(0, false);
						}
					}
				}).start();
			}
		}, false);
	}

	/**
	 * Saves one promo record, picks its image URL by location and language, and delivers a bitmap
	 * (or null) to cil. If the file is not on disk, it is queued for background download.
	 */
	private void processDatas(final String[] datas, final PromoBitmapListener cil, final String folder, final int location, final float scale, final int index, final boolean isCache) {
		final String ad_id = datas[0];
		AdDataPromo.mSQL.updateDatas(ad_id, datas);
		// A null path means an empty id, or an id that resolves outside the folder (for example
		// one containing ".."), and the record is then delivered as null.
		final String imagePath = promoImagePath(folder, ad_id);
		if(imagePath == null) {
			cil.onRetriveBitmap(index, null, ad_id, isCache);
			return;
		}
		final String url;
		if(PROMO_LOCATION_BANNER == location) {
			// Banner and popup rows have per-language image columns. Thai uses column 7 or 8 and
			// Chinese uses 5 or 6, and an empty or null column falls back to the default column 3
			// or 4. Icons always use column 2.
			if("th".equalsIgnoreCase(LANGUAGE_ISO) && datas[7] != null && datas[7].length() > 0) {
				url = datas[7];
			} else if("cn".equalsIgnoreCase(LANGUAGE_ISO) && datas[5] != null && datas[5].length() > 0) {
				url = datas[5];
			} else {
				url = datas[3];
			}
		} else if(PROMO_LOCATION_POPUP == location) {
			if("th".equalsIgnoreCase(LANGUAGE_ISO) && datas[8] != null && datas[8].length() > 0) {
				url = datas[8];
			} else if("cn".equalsIgnoreCase(LANGUAGE_ISO) && datas[6] != null && datas[6].length() > 0) {
				url = datas[6];
			} else {
				url = datas[4];
			}
		} else {
			url = datas[2];
		}

		int count = sPref.getInt(ad_id, 0);
		// A popup that was clicked (count -1) is never delivered again, and its image is not
		// fetched.
		if(PROMO_LOCATION_POPUP == location && count < 0) {
			cil.onRetriveBitmap(index, null, ad_id, isCache);
		} else if(PROMO_LOCATION_POPUP == location && !(1 == count || 10==count)) {
			cil.onRetriveBitmap(index, null, ad_id, isCache);
			mibl.addToLoadQuene(imagePath, url, DEFAULT_BG_COLOR);
		} else {
			// Uses the cached file if it decodes; otherwise it downloads the file and delivers the
			// result, which may still be null, when loading finishes.
			Bitmap bit = getScaleBitmap(imagePath, scale);
			if(bit != null) {
				cil.onRetriveBitmap(index, bit, ad_id, isCache);
			} else {
				mibl.addToLoadQuene(imagePath, url, new ImageBackgroundLoader.BGLoadDoneListener() {
					@Override
					public void onBGLoadDone(String path, boolean success) {
						Bitmap bit = getScaleBitmap(path, scale);
						cil.onRetriveBitmap(index, bit, ad_id, isCache);
					}
				}, DEFAULT_BG_COLOR);
			}
		}

	}


	private static String promoImagePath(String folder, String ad_id) {
		if(ad_id == null || ad_id.length() == 0) {
			return null;
		}
		// Resolves canonical paths so the target must sit under the folder. The folder itself
		// matches only with the trailing separator added, so an id that resolves to the folder is
		// rejected.
		File base = new File(ADCP_SD_PATH + folder);
		File target = new File(base, ad_id);
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if(target.getCanonicalPath().startsWith(basePath)) {
				return ADCP_SD_PATH + folder + "/" + ad_id;
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes the file and scales it when scale is not 1. It returns the unscaled bitmap if
	 * scaling fails, and null if decoding fails or runs out of memory.
	 */
	private Bitmap getScaleBitmap(String path, float scale) {
		try{
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			Bitmap temp = bitmap;

			if(scale != 1) {
				bitmap = createScaleBit(bitmap, scale);
			}

			if(bitmap != null) {
				return bitmap;
			}
			return temp;
		} catch(Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		}
		return null;
	}

	private static Bitmap createScaleBit(Bitmap bit, float scale) {
		try{
			// Sizes are truncated to int. For example, a 100x50 image at 1.5 becomes 150x75.
			return Bitmap.createScaledBitmap(bit, (int)(bit.getWidth() * scale), (int)(bit.getHeight() * scale), false);
		} catch(Exception e) {
			e.printStackTrace();
		} catch(OutOfMemoryError oom) {
			oom.printStackTrace();
		}
		return null;
	}

	/**
	 * Common request root sent with every call: device id, phone number, country (or an empty
	 * string) and app code. Values are empty until initPhoneDatas and the app code are set.
	 */
	static Node getBasicNode() {
		Node node = new Node(REQUEST_CODE);
		node.addChildren("imei", IMEI);
		node.addChildren("hpnumber", PHONE_NUMBER);
		if(COUNTRY_ISO != null && COUNTRY_ISO.length() > 0) {
			node.addChildren("countrycode", COUNTRY_ISO);
		} else {
			node.addChildren("countrycode", "");
		}
		node.addChildren("appcode", APP_CODE);
		return node;
	}
	/**
	 * Returns {url, markcode}. Without the {markcode} placeholder, the URL comes back unchanged
	 * with an empty markcode, and no record is created or sent.
	 */
	public static String[] generateUrlWithMarkcodeAndSendRecord(String ad_id, String downloadUrl, String position) {
		String markcode = "";
		if(downloadUrl.contains(MARK_CODE_REPLACE)) {
			markcode = generateMarkcodeAndRecordAndSendToIECServer(ad_id, downloadUrl, position);
			downloadUrl = downloadUrl.replace(MARK_CODE_REPLACE, markcode);
		}
		return new String[] {downloadUrl, markcode};
	}
	private static String generateMarkcodeAndRecordAndSendToIECServer(final String ad_id, String downloadUrl, String position) {
		String markcode = generateMarkcode();

		String downAppCode = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "appcode");
		String uniCode = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "unicode");
		String pkgName = AdDataPromo.mSQL.getDataByMainPrpt(ad_id, "packagecode");
		
		// New record layout: app code, unicode, ad id, position, URL, package, then four sync
		// columns. The first (create) starts as FAILED so syncResult sends the start report at
		// once; the other three start as INIT.
		String[] datas = {downAppCode, uniCode, ad_id, position, downloadUrl, pkgName, SYNC_STATUS_FAILED, SYNC_STATUS_INIT, SYNC_STATUS_INIT, SYNC_STATUS_INIT};
		dlrSQL.updateDatas(markcode, datas);

		syncResult(markcode, datas);

		return markcode;
	}

	private static void sendDownloadStartRecord(final String markcode, final String downAppCode, final String uniCode, final String position) {
		// Marked as sending before the thread starts, so a syncResult that runs at the same time
		// will not send the start report twice.
		dlrSQL.updateDatas(markcode, "s_create", SYNC_STATUS_SENDING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Node request = getBasicNode();
				request.addChildren("downcode", downAppCode);
				request.addChildren("markcode", markcode);
				request.addChildren("unicode", uniCode);
				request.addChildren("position", position);
				try {
					String xml = request.trim();
					ULog.debug("send xml to " + URL_DOWNLOAD_BEGIN + " ; xml = " + xml);
					String xmlContent = XMLParser.sendXML(URL_DOWNLOAD_BEGIN, xml);
					ULog.debug("xml never blue 0 " + xmlContent);

					if(xmlContent != null && xmlContent.length() > 0) {
						XMLHandler handler = new SimpleHandler();
						XMLParser.parse(xmlContent, handler);
						if(handler.isStatusSuccess() && handler.getResultCount() > 0) {
							dlrSQL.updateDatas(markcode, "s_create", SYNC_STATUS_SUCCESS);
							// After the server accepts the start report, the stored row is synced
							// again to send any update reports that failed earlier.
							syncResult(markcode, dlrSQL.getDataByMainPrpt(markcode));
							return;
						}
					}
					dlrSQL.updateDatas(markcode, "s_create", SYNC_STATUS_FAILED);
				} catch(Exception e) {
					e.printStackTrace();
					dlrSQL.updateDatas(markcode, "s_create", SYNC_STATUS_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Sends a download, install or open report for a markcode that is already recorded. Unknown
	 * markcodes are ignored.
	 */
	private static void sendDownloadUpdateRecord(final String markcode, final int status) {
		if(dlrSQL.getAllId().contains(markcode)) {
			String s_now; 
			// Status picks one column: 3 or more is launch, 2 is install, and anything else is
			// download.
			if(DOWN_STATUS_OPEN <= status) {
				s_now = dlrSQL.getDataByMainPrpt(markcode, "s_launch");
			} else if(DOWN_STATUS_INSTALL <= status) {
				s_now = dlrSQL.getDataByMainPrpt(markcode, "s_install");
			} else {
				s_now = dlrSQL.getDataByMainPrpt(markcode, "s_download");
			}

			// Only sends when that column is INIT or FAILED, so a report that is sending or
			// already succeeded is never sent again.
			if(SYNC_STATUS_INIT.equalsIgnoreCase(s_now) || SYNC_STATUS_FAILED.equalsIgnoreCase(s_now)) {
				if(DOWN_STATUS_OPEN <= status) {
					dlrSQL.updateDatas(markcode, "s_launch", SYNC_STATUS_SENDING);
				} else if(DOWN_STATUS_INSTALL <= status) {
					dlrSQL.updateDatas(markcode, "s_install", SYNC_STATUS_SENDING);
				} else {
					dlrSQL.updateDatas(markcode, "s_download", SYNC_STATUS_SENDING);
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						Node request = getBasicNode();
						request.addChildren("markcode", markcode);
						// Flags add up: status 3 (open) sends downstatus, installstatus and
						// openstatus together.
						if(DOWN_STATUS_FINISH <= status) {
							request.addChildren("downstatus", 1);
						}
						if(DOWN_STATUS_INSTALL <= status) {
							request.addChildren("installstatus", 1);
						}
						if(DOWN_STATUS_OPEN <= status) {
							request.addChildren("openstatus", 1);
						}

						try {
							String xml = request.trim();
							ULog.debug("send xml to " + URL_DOWNLOAD_UPDATE + " ; xml = " + xml);
							String xmlContent = XMLParser.sendXML(URL_DOWNLOAD_UPDATE, xml);
							ULog.debug("xml never blue " + status + " " + xmlContent);

							if(xmlContent != null && xmlContent.length() > 0) {
								XMLHandler handler = new SimpleHandler();
								XMLParser.parse(xmlContent, handler);
								if(handler.isStatusSuccess() && handler.getResultCount() > 0) {
									// The row is checked again because it may have been removed
									// while the request was running.
									if(dlrSQL.getAllId().contains(markcode)) {
										if(DOWN_STATUS_OPEN <= status) {
											dlrSQL.updateDatas(markcode, "s_launch", SYNC_STATUS_SUCCESS);
										} else if(DOWN_STATUS_INSTALL <= status) {
											dlrSQL.updateDatas(markcode, "s_install", SYNC_STATUS_SUCCESS);
										} else {
											dlrSQL.updateDatas(markcode, "s_download", SYNC_STATUS_SUCCESS);
										}
									}

									return;
								}
							}

							if(dlrSQL.getAllId().contains(markcode)) {
								if(DOWN_STATUS_OPEN <= status) {
									dlrSQL.updateDatas(markcode, "s_launch", SYNC_STATUS_FAILED);
								} else if(DOWN_STATUS_INSTALL <= status) {
									dlrSQL.updateDatas(markcode, "s_install", SYNC_STATUS_FAILED);
								} else {
									dlrSQL.updateDatas(markcode, "s_download", SYNC_STATUS_FAILED);
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							if(dlrSQL.getAllId().contains(markcode)) {
								dlrSQL.updateDatas(markcode, DOWN_STATUS_OPEN <= status ? "s_launch" : DOWN_STATUS_INSTALL <= status ? "s_install" : "s_download", SYNC_STATUS_FAILED);
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Timestamp digits (two-digit year through seconds, then milliseconds, which are not
	 * zero-padded) followed by five random characters.
	 */
	static String generateMarkcode() {
		return generateDate1() + generateRandomAllStrAndNum(5);
	}

	@SuppressLint("SimpleDateFormat")
	static String generateDate1()
	{
		SimpleDateFormat dtFormatter   = new SimpleDateFormat( "yyMMddHHmmssS" );
		return dtFormatter.format( new Date() ); 
	}

	static String generateRandomAllStrAndNum(int randStrLength)
	{
		// Each character is drawn at random from this pool string with java.util.Random.
		String randStr = "qwer1tyuiop2asdf3ghjklzx4cvbn5mQWERTYU6IOPLKJ7HGF8D0SAZXCVB9NM";
		StringBuffer generateRandStr = new StringBuffer();
		Random rand = new Random();    
		for (int i=0;i<randStrLength;i++){
			int randNum = rand.nextInt(randStr.length()); 
			generateRandStr.append(randStr.substring(randNum ,randNum + 1));
		}
		return String.valueOf (generateRandStr);
	}
	private static void confirmAllDownloadRecord() {
		// Re-syncs every record whose install column is not SUCCESS; syncResult decides which
		// report, if any, each one still needs.
		List<String> allRecord = dlrSQL.getAllId(null, false, "s_install<>?", new String[] {SYNC_STATUS_SUCCESS});
		for(String markcode : allRecord) {
			syncResult(markcode, dlrSQL);
		}
	}

	static void syncResult(String markcode,  AdDataDLRecordSQL dlrSQL) {
		String[] datas = dlrSQL.getDataByMainPrpt(markcode);
		if(datas != null && datas.length > 0) {
			syncResult(markcode, datas);
		}
	}
	static void syncResult(String markcode, String[] datas) {
		// Index 6 is the create status. INIT or FAILED resends the start report. After a
		// successful start, the first failed update is resent, checked in the order open, install,
		// download; columns still at INIT send nothing.
		if(SYNC_STATUS_FAILED.equalsIgnoreCase(datas[6]) || SYNC_STATUS_INIT.equalsIgnoreCase(datas[6])) {
			sendDownloadStartRecord(markcode, datas[0], datas[1], datas[3]);
		} else if(SYNC_STATUS_SUCCESS.equalsIgnoreCase(datas[6])) {
			if(SYNC_STATUS_FAILED.equalsIgnoreCase(datas[9])) {
				sendDownloadUpdateRecord(markcode, DOWN_STATUS_OPEN);
			} else if(SYNC_STATUS_FAILED.equalsIgnoreCase(datas[8])) {
				sendDownloadUpdateRecord(markcode, DOWN_STATUS_INSTALL);
			} else if(SYNC_STATUS_FAILED.equalsIgnoreCase(datas[7])) {
				sendDownloadUpdateRecord(markcode, DOWN_STATUS_FINISH);
			} 
		}
	}
	
	/**
	 * Parses the promo list reply; each item under "List" is read into the fields named by
	 * AdDataPromoSQL.sub_datas, in that order.
	 */
	private class PromoListHandler extends XMLHandler{
		@Override
		public int getPropertyCount() {
			return AdDataPromoSQL.sub_datas.length;
		}
		@Override
		public String getElementAt(int index) {
			return AdDataPromoSQL.sub_datas[index];
		}
		@Override
		public String getListElement() {
			return "List";
		}
	}
	
	/**
	 * Callbacks for a promo load: first the record count, then one bitmap (possibly null) per
	 * index. Calls may come from worker or loader threads, and isCache tells cached data from
	 * server data.
	 */
	interface PromoBitmapListener {
		void onRetriveBitmapCount(int number, boolean isCache);
		void onRetriveBitmap(int index, Bitmap bitmap, String ad_id, boolean isCache);
	}


}
