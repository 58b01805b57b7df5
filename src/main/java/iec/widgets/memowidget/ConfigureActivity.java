/*
 * Drives the configuration screen for a memo home-screen widget: it loads one memo's saved row,
 * shows an editable preview, and lets settings fragments change that preview through the public
 * setter methods. onCreate works out the memo key from the launching intent, and onResume reads
 * the purchased themes and rebuilds the ViewPager, which lists theme pages first and the fixed
 * pagesDetail pages after them. Confirming writes the row and pushes fresh RemoteViews to the
 * widget. Cancelling, going back, or being destroyed without a result returns RESULT_CANCELED. A
 * full-version flag in shared preferences, set by one of three purchase paths, turns the ads off.
 * Background threads poll network and scroll state until the volatile destroyed flag is set.
 */
package iec.widgets.memowidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.metaps.Exchanger;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import iec.adcrosssell.AdCrossSell;
import iec.ias.IASMainActivity;
import iec.ias.coins.IAS_Config;
import iec.ias.items.ThemeData;
import iec.inapps.GoogleIAB_V3;
import iec.inapps.IEC_Inapp_Result;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.provider.MyWidgetProvider_Parent;
import iec.widgets.memowidget.sqldatas.MemoExtraThemeSQLDatas;
import iec.widgets.memowidget.sqldatas.MemoSQLDatas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class ConfigureActivity extends FragmentActivity {
	public static final String PREF_NAME = "widget_data";
	public static final String MM_ITEM_ID = "30000821852304";
	/**
	 * Stays INVALID_APPWIDGET_ID when the screen is opened for an existing memo rather than for a
	 * widget; in that case no widget id is returned and no widget is refreshed on confirm.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	EditText editText;

	/**
	 * Key into both SQL tables; for a widget it is built from the widget id, so widget 42 gives
	 * "memo_id_42".
	 */
	String memoId = "";
	/**
	 * saveResult stores this as the row's ninth field and reports a "create" event when it is
	 * non-null, or "modify" when it is null.
	 */
	String addTime = null;
	/**
	 * One text view for each of the nine gravity combinations; the RemoteViews helpers hide all of
	 * them and then show the one picked by getTextIdByGravity.
	 */
	public static final int[] textViewIds = { R.id.widget_text_left_top,
			R.id.widget_text_left_center, R.id.widget_text_left_bottom,
			R.id.widget_text_center_top, R.id.widget_text_center_center,
			R.id.widget_text_center_bottom, R.id.widget_text_right_top,
			R.id.widget_text_right_center, R.id.widget_text_right_bottom };

	/**
	 * Stored per memo in the "configure_share" preferences under "large_support_" plus the memo
	 * id, and passed to theme fragments as "large_support".
	 */
	int largeSupport = 1;
	/**
	 * Values from -1 upward index SettingFragment.dokuyi_dolls with a +1 offset; -2 means a theme
	 * bitmap described by dokuyi_themeCode and dokuyi_index. The tag and background indexes use -2
	 * the same way, with 0 and above meaning built-in resources.
	 */
	public int current_dokuyi_doll_index = 0;
	public int current_tag_icon_index = 1;
	public int current_background_index = 0;
	public int current_text_gravity = Gravity.LEFT | Gravity.TOP;
	/**
	 * Chooses which preview layout is inflated into parent, and is saved as the row's fifth field;
	 * onCreate turns any nonzero stored value into 1.
	 */
	public int current_doll_pos = 0;
	public int current_text_color = Color.BLACK;
	public float current_text_size = 22;

	public MemoSQLDatas memoSQL;
	public MemoExtraThemeSQLDatas memoExtraSQL;

	SharedPreferences sPref;

	LinearLayout parent;

	ImageView widget_image;
	ImageView widget_image_tag;

	/**
	 * The built-in page now on screen, which the network thread refreshes; it is null while a
	 * theme page is showing.
	 */
	SettingFragment current_fragment = null;
	/**
	 * Static cache of theme fragments keyed by theme code plus setting type, so theme "abc" with a
	 * tag page gives "abc2"; it outlives the activity instance.
	 */
	private static Map<String, Fragment> themeFragments = new HashMap<String, Fragment>();

	/**
	 * Total pager pages: the content-type pages of every purchased theme plus the built-in pages,
	 * which add 5+4+1+2+1 = 13.
	 */
	private int pagecount = 0;

	/**
	 * Count of leading pager pages that belong to purchased themes; getItem uses it to decide
	 * which half an index falls in.
	 */
	int purchasedNum = 0;
	/**
	 * Keeps only one stripe-arrow polling thread alive across repeated reloadViewPager calls.
	 */
	boolean scrollCheck = false;
	/**
	 * Index of the highlighted stripe icon; there is one icon per theme and one per pagesDetail
	 * entry, not one per page.
	 */
	int currentPage = 0;
	ImageView lastSelect = null;
	Handler hr;
	/**
	 * Set by confirmResult and cancelResult, so onDestroy calls cancelResult only when neither has
	 * run.
	 */
	boolean resultSet = false;
	// ends the polling threads once this activity is destroyed, finished or not (rotation)
	volatile boolean destroyed = false;

	/**
	 * Starts at -1 so the first onResume always builds the pager; after that the pager is rebuilt
	 * only when the number of purchased themes changes.
	 */
	int currentPurchasedNumber = -1;

	List<ThemeData> purchasedThemes = new ArrayList<ThemeData>();

	/**
	 * Holds one built-in tab: its stripe icon and its page fragments. Each fragment gets
	 * "setting_type" and "page_<type>" set to its page index, so type 1, page 2 stores "page_1" =
	 * 2.
	 */
	static class SettingPageDetail {
		int titleIcon;
		int pageCount;
		SettingFragment[] mFragment = null;

		public SettingPageDetail(int settingType, int titleIcon, int pagecount) {
			this.titleIcon = titleIcon;
			this.pageCount = pagecount;
			mFragment = new SettingFragment[pagecount];
			for (int i = 0; i < mFragment.length; i++) {
				mFragment[i] = new SettingFragment();
				Bundle b = new Bundle();
				b.putInt("setting_type", settingType);
				b.putInt("page_" + settingType, i);
				mFragment[i].setArguments(b);
			}
		}
	}

	/**
	 * Array order sets both pager order and stripe order, not setting type order: type 3 comes
	 * before type 2. unlockFullversion picks entries 2 and 4 by position. Being static, these
	 * fragment instances are shared by every activity instance.
	 */
	public static final SettingPageDetail pagesDetail[] = {
			new SettingPageDetail(0, R.drawable.tab_icon_1_character, 5),
			new SettingPageDetail(1, R.drawable.tab_icon_2_bg, 4),
			new SettingPageDetail(3, R.drawable.tab_icon_4_size, 1),
			new SettingPageDetail(2, R.drawable.tab_icon_3_tag, 2),
			new SettingPageDetail(4, R.drawable.tab_icon_5_lr, 1) };

	public void setDokuyiDollId(int id) {
		this.current_dokuyi_doll_index = id;
		// The +1 offset lets index -1 map to element 0 of the doll array.
		this.widget_image
				.setImageResource(SettingFragment.dokuyi_dolls[current_dokuyi_doll_index + 1]);
	}

	public void setMemoTagIconId(int index) {
		this.current_tag_icon_index = index;
		this.widget_image_tag
				.setImageResource(SettingFragment.tag_icons[current_tag_icon_index]);
	}

	public void setWidgetBackgroundId(int id) {
		this.current_background_index = id;
		// Built-in backgrounds always use the first background view; the other two only show theme
		// bitmaps chosen by aspect ratio, so they are hidden here.
		ImageView iv = (ImageView) findViewById(R.id.widget_edit_memo_bg_1);
		iv.setImageResource(SettingFragment.backgrounds[current_background_index]);
		findViewById(R.id.widget_edit_memo_bg_2).setVisibility(View.GONE);
		findViewById(R.id.widget_edit_memo_bg_3).setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);
	}

	public void setWidgetAlign(int gravity) {
		this.current_text_gravity = gravity;
		editText.setGravity(gravity);
	}

	public void setWidgetTextSize(float size) {
		this.current_text_size = size;
		editText.setTextSize(size);
	}

	public void setWidgetTextColor(int color) {
		this.current_text_color = color;
		editText.setTextColor(color);
	}

	public void setDollPos(int pos) {
		// loadMemoDollPos returns at once when pos equals the current position, so repeated taps
		// do not re-inflate the layout.
		loadMemoDollPos(pos);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initIAS(this);
		AdCrossSell.initIECAdPlatform(this, "YOUR_CROSSSELL_APP_ID");
		AdCrossSell.initPhoneDatas(this);
		setContentView(R.layout.activity_configure);

		hr = new Handler();
		resultSet = false;

		memoSQL = new MemoSQLDatas(this);
		memoExtraSQL = new MemoExtraThemeSQLDatas(this);
		sPref = getSharedPreferences("configure_share", MODE_PRIVATE);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the activity finishes; a launch with extras takes one of the two branches
		// below to find the memo key.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// No widget id means the screen was opened for an existing memo: the key and creation
			// time come from the extras, and the large-support value comes from preferences with a
			// default of 4.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				memoId = extras.getString("memo_id_");
				addTime = extras.getString("addTime");
				largeSupport = sPref.getInt("large_support_" + memoId, 4);
			} else {
				// A new widget has no row yet, so addTime is set to now; an existing widget row
				// keeps addTime null and is saved as a modification.
				memoId = "memo_id_" + Integer.toString(appWidgetId);
				if (memoSQL.getDataByMainPrpt(memoId) == null)
					addTime = Long.toString(System.currentTimeMillis());
			}

			// On the widget path largeSupport is still its initial 1, so the stored value is read
			// with a default of 1. On the memo path any value other than 1 is written back, which
			// saves the default 4 for memos that had no entry.
			if (largeSupport == 1)
				largeSupport = sPref.getInt("large_support_" + memoId, 1);
			else
				sPref.edit().putInt("large_support_" + memoId, largeSupport)
						.commit();

		} else {
			finish();
		}
		// Row fields by position: 0 widget id, 1 text, 2 doll, 3 tag, 4 doll position, 5
		// background, 6 gravity, 7 text size, 8 add time, 9 update time, 10 color, matching the
		// array saveResult writes.
		String[] datas = memoSQL.getDataByMainPrpt(memoId);
		String[] extra_datas = memoExtraSQL.getDataByMainPrpt(memoId);

		current_doll_pos = 0;
		if (datas != null) {
			try {
				// A malformed doll position leaves 0, so the layout already in activity_configure
				// is used.
				current_doll_pos = Integer.parseInt(datas[4]);
			} catch (NumberFormatException e) {
			}
		}

		parent = (LinearLayout) findViewById(R.id.widget_edit);
		// Position 0 keeps the inflated layout. Any other value becomes 1 and
		// widget_layout_edit_preview is inflated into parent first, because resetMemoView looks
		// its views up by id.
		if (current_doll_pos == 0) {
			resetMemoView(datas, extra_datas);
		} else {
			current_doll_pos = 1;
			if (parent != null) {
				parent.removeAllViews();
				View.inflate(this, R.layout.widget_layout_edit_preview, parent);
				resetMemoView(datas, extra_datas);
			}
		}

		// Tapping the upper preview area only dismisses the soft keyboard.
		findViewById(R.id.widget_up_part).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideInputSoft(v);
					}
				});

		ImageView btn_ok = (ImageView) findViewById(R.id.widget_btn_confirm);
		ImageView btn_cancel = (ImageView) findViewById(R.id.widget_btn_cancel);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set and saved before finish so the caller receives it.
				confirmResult();
				finish();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelResult();
				finish();
			}
		});
		// Logs the static flag as left by any earlier instance, before it is reloaded from
		// preferences below.
		ULog.debug("===== create fullversion " + fullversion + " " + getSharedPreferences("fullversion", Context.MODE_PRIVATE).contains("full"));
		// fullversion is static, so this read also updates what other code sees from the class.
		fullversion = getSharedPreferences("fullversion", 
				Context.MODE_PRIVATE).getBoolean("full", false);

		if (!fullversion) {
			initADs();
		} else {
			BannerAdInitial.removeMainAd(this);
		}

		// refresh the current settings page whenever connectivity changes, until destroyed
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Network state is sampled once here; the loop then only reacts to changes from
				// this value.
				boolean networkOk = Utils.isNetworkAvailable(ConfigureActivity.this);
				do {
					if (networkOk != Utils.isNetworkAvailable(ConfigureActivity.this)) {
						if (current_fragment != null) {
							hr.post(new Runnable() {
								@Override
								public void run() {
									// resetView runs on the main thread through hr, because views
									// may only be touched there.
									current_fragment.resetView();
								}
							});
						}
						// Flipped rather than re-read, so it always matches the value just
						// observed as changed.
						networkOk = !networkOk;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (!destroyed);
			}
		}).start();

		// The remove-ad bubble appears on at most the first five creates of a non-full version;
		// the count lives in "config_adtip".
		if (!fullversion) {
			int showTipCount = getSharedPreferences("config_adtip", Context.MODE_PRIVATE).getInt("showtipcount", 0);
			if (showTipCount < 5) {
				showRemoveAdTip();
				getSharedPreferences("config_adtip", Context.MODE_PRIVATE).edit().putInt("showtipcount", showTipCount + 1).commit();
			}
		}
	}

	/**
	 * Starts Exchanger off the main thread: at once when online, otherwise from a thread that
	 * checks every 300 ms until the network appears or the activity finishes or is destroyed. The
	 * banner below starts immediately either way.
	 */
	private void initADs() {
		if (Utils.isNetworkAvailable(ConfigureActivity.this)) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					Exchanger.start(ConfigureActivity.this, getString(iec.ias.R.string.exchange_id), 1, false);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (!ConfigureActivity.this.isFinishing() && !destroyed) {
						if (Utils.isNetworkAvailable(ConfigureActivity.this)) {
							
							Exchanger.start(ConfigureActivity.this, getString(iec.ias.R.string.exchange_id), 1, false);
							break;
						} else {
							
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
		
		BannerAdInitial.initBannerAd(this, "boot_config", fullversion);
	}

	/**
	 * Rebuilds paging from purchasedThemes: it counts the pages, installs a new adapter, rebuilds
	 * the stripe icons and their jump targets, and starts the arrow thread if none is running. It
	 * must run on the main thread after purchasedThemes is set.
	 */
	private void reloadViewPager() {
		this.current_fragment = null;
		this.currentPage = 0;
		pagecount = 0;
		for (int i = 0; i < purchasedThemes.size(); i++) {
			pagecount += purchasedThemes.get(i).getContentTypeCounts();
		}

		this.purchasedNum = pagecount;
		// With no themes, page 0 is the first built-in page; current_fragment is set here because
		// onPageSelected is not called for the initial page.
		if (this.purchasedNum == 0) {
			this.current_fragment = pagesDetail[0].mFragment[0];
		}
		for (SettingPageDetail page : pagesDetail) {
			pagecount += page.pageCount;
		}

		final ViewPager viewPager = (ViewPager) findViewById(R.id.widget_settings_pager);
		final FragmentStatePagerAdapter fpa = new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return pagecount;
			}

			@Override
			public Fragment getItem(int index) {
				Fragment f = null;
				// Built-in half: walk the tabs, adding each page count. With purchasedNum 3 and
				// index 9, tab 0 reaches 8, which is not past 9, so count becomes 8; tab 1 reaches
				// 12, so the result is its fragment at 9 - 8 = 1.
				if (index >= purchasedNum) {
					int count = purchasedNum;
					for (int i = 0; i < pagesDetail.length; i++) {
						if (pagesDetail[i].pageCount + count > index) {
							f = pagesDetail[i].mFragment[index - count];
							return f;
						} else {
							count += pagesDetail[i].pageCount;
						}
					}
				} else {
					int count = 0;
					for (int i = 0; i < purchasedThemes.size(); i++) {
						ThemeData themeData = purchasedThemes.get(i);
						int size = themeData.getContentTypeCounts();
						if (index < count + size) {
							int seq = index - count;
							String contenttype = themeData.getTypeNameOf(seq);
							int settingtype = 0;
							// Content type names map to setting types: "tag" gives 2, "memo" gives
							// 1, and anything else gives the doll type 0.
							if (contenttype.equalsIgnoreCase("tag")) {
								settingtype = 2;
							} else if (contenttype.equalsIgnoreCase("memo")) {
								settingtype = 1;
							} else {
								settingtype = 0;
							}

							String key = themeData.getThemeCode() + settingtype;
							f = themeFragments.get(key);
							// A cached fragment that is already added cannot be handed out a
							// second time, so a new one is created and replaces the cache entry.
							if (f != null && f.isAdded()) {
								f = null;
							}
							if (f == null) {
								f = new SettingFragmentDokuyi();
								themeFragments.put(key, f);
							}
							// An existing arguments bundle is reused and overwritten, so a cached
							// fragment picks up the current largeSupport.
							Bundle b = f.getArguments();
							if (b == null) {
								b = new Bundle();
							}

							b.putInt("setting_type", settingtype);
							b.putString("contenttype", contenttype);
							b.putString("themecode", themeData.getThemeCode());
							b.putInt("large_support", largeSupport);
							f.setArguments(b);
							return f;
						}
						count += size;
					}
				}

				// An index past every range falls back to the last page of the last tab.
				int l = pagesDetail.length - 1;
				int k = pagesDetail[l].mFragment.length - 1;
				f = pagesDetail[l].mFragment[k];
				return f;
			}
		};
		viewPager.setAdapter(fpa);

		final LinearLayout stripeContent = (LinearLayout) findViewById(R.id.widget_setting_stripe_content);
		stripeContent.removeAllViews();

		final HorizontalScrollView hsv = (HorizontalScrollView) stripeContent
				.getParent();
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Maps a pager position to its stripe icon: theme i maps to icon i, and built-in
				// tab i maps to icon purchasedThemes.size() + i. With themes of 2 and 3 pages,
				// position 6 passes both themes with count 5 and lands in tab 0, giving icon 2 and
				// fragment 1.
				int realPosition = -1;
				int count = 0;
				int i;
				for (i = 0; i < purchasedThemes.size(); i++) {
					int contentCount = purchasedThemes.get(i)
							.getContentTypeCounts();
					if (count + contentCount > position) {
						realPosition = i;
						// Theme pages leave current_fragment null, so the network thread does not
						// refresh them.
						current_fragment = null;
						break;
					}
					count += contentCount;
				}

				if (realPosition < 0) {
					for (i = 0; i < pagesDetail.length; i++) {
						if (pagesDetail[i].pageCount + count > position) {
							realPosition = i + purchasedThemes.size();
							current_fragment = pagesDetail[i].mFragment[position
									- count];
							current_fragment.resetView();
							break;
						} else {
							count += pagesDetail[i].pageCount;
						}
					}
				}
				if (realPosition < 0) {
					realPosition = 0;
				}

				// The listener can fire before the icons exist; in that case highlighting is
				// skipped.
				if (stripeContent.getChildCount() <= realPosition) {
					return;
				}

				View selectIcon = stripeContent.getChildAt(realPosition);

				// Centres the icon, assuming equal widths: width 100, icon 3, scroll view 400
				// gives 350 - 200 = 150.
				int scroll = (int) (selectIcon.getWidth() * (realPosition + 0.5f) - hsv
						.getWidth() / 2);
				hsv.smoothScrollTo(scroll, 0);
				if (currentPage >= 0
						&& currentPage < stripeContent.getChildCount()) {
					stripeContent.getChildAt(currentPage).setBackgroundResource(
							R.drawable.iec_empty);
				}
				currentPage = realPosition;
				stripeContent.getChildAt(currentPage).setBackgroundResource(
						R.drawable.memo_stripe_high_light);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// currentItem holds the first page of each icon. Themes of 2 and 3 pages jump to pages 0
		// and 2, then the built-in tabs jump to 5, 10, 14, 15 and 17.
		int currentItem = 0;
		int i = 0;
		for (i = 0; i < purchasedThemes.size(); i++) {
			LinearLayout ll = (LinearLayout) View.inflate(this,
					R.layout.widget_setting_stripe_icon, stripeContent);
			// inflate with a root attaches the icon and returns stripeContent itself, so the last
			// child is the icon just added.
			ImageView v = (ImageView) ll.getChildAt(ll.getChildCount() - 1);
			Bitmap bit = IAS_Config.getThemeIcon(purchasedThemes.get(i)
					.getThemeCode());
			v.setImageBitmap(bit);
			final int index = currentItem;
			currentItem += purchasedThemes.get(i).getContentTypeCounts();
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideInputSoft(v);
					viewPager.setCurrentItem(index);
				}
			});
		}

		for (i = 0; i < pagesDetail.length; i++) {
			LinearLayout ll = (LinearLayout) View.inflate(this,
					R.layout.widget_setting_stripe_icon, stripeContent);
			final ImageView v = (ImageView) ll.getChildAt(ll.getChildCount() - 1);
			v.setImageResource(pagesDetail[i].titleIcon);
			final int index = currentItem;
			currentItem += pagesDetail[i].pageCount;
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideInputSoft(v);
					viewPager.setCurrentItem(index);
				}
			});
		}

		// Only the shop button opens IASMainActivity; the arrow buttons just hide the keyboard.
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.widget_setting_stripe_shop) {
					startActivity(new Intent(ConfigureActivity.this,
							IASMainActivity.class));
				}
				Utils.hideInputSoft(v);
			}
		};
		findViewById(R.id.widget_setting_stripe_shop).setOnClickListener(ocl);
		findViewById(R.id.widget_setting_stripe_icon_l).setOnClickListener(ocl);
		findViewById(R.id.widget_setting_stripe_icon_r).setOnClickListener(ocl);
		// currentPage was reset to 0, so the first icon starts highlighted.
		stripeContent.getChildAt(currentPage).setBackgroundResource(
				R.drawable.memo_stripe_high_light);

		if (!scrollCheck) {
			new Thread(new Runnable() {
				// Every 500 ms, shows the left arrow once the strip has scrolled past half an
				// icon, and the right arrow until the scroll is within half an icon of the end.
				View vl = findViewById(R.id.widget_setting_stripe_icon_l);
				View vr = findViewById(R.id.widget_setting_stripe_icon_r);
				int left = 0;
				int right = 0;

				private void switchView(final View v, final boolean show) {
					// Posts only when visibility must change, so the handler is not flooded every
					// tick.
					if (v.isShown() != show) {
						hr.post(new Runnable() {
							@Override
							public void run() {
								v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
							}
						});
					}
				}

				@Override
				public void run() {
					scrollCheck = true;
					do {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (left == 0 || right == 0) {
							// Thresholds are computed once both are positive. A 1300-wide strip
							// with 13 icons gives left = 50; with a 400-wide scroll view, right =
							// 1300 - 400 - 50 = 850.
							left = stripeContent.getWidth() / 2 / stripeContent.getChildCount();
							right = stripeContent.getWidth() - hsv.getWidth() - stripeContent.getWidth() / 2 / stripeContent.getChildCount();
						}
						// Before layout the widths are zero, so the thread keeps waiting instead
						// of hiding both arrows.
						if (left <= 0 || right <= 0 || hsv == null) {
							continue;
						}
						if (vl != null)
							switchView(vl, hsv.getScrollX() > left);
						if (vr != null)
							switchView(vr, hsv.getScrollX() < right);
					} while (!isFinishing() && !destroyed);
					// Cleared on exit so a later reload can start a new thread.
					scrollCheck = false;
				}
			}).start();
		}
	}

	/**
	 * Swaps the preview layout: 0 inflates the _right variant, and other values inflate the
	 * default one. resetMemoView(null, null) then re-binds the new views from the current fields
	 * and carries the typed text over.
	 */
	private void loadMemoDollPos(int pos) {
		if (this.current_doll_pos == pos)
			return;
		this.current_doll_pos = pos;
		if (parent != null) {
			parent.removeAllViews();
			if (pos == 0) {
				View.inflate(this, R.layout.widget_layout_edit_preview_right,
						parent);
			} else {
				View.inflate(this, R.layout.widget_layout_edit_preview, parent);
			}
			resetMemoView(null, null);
		}
	}

	/**
	 * When a row is given, copies its fields into the state fields, reading theme codes from the
	 * extra row when needed. It then looks the views up again and applies every field to them, so
	 * it must run after any layout inflation. A NumberFormatException stops copying partway and
	 * keeps the fields parsed so far.
	 */
	private void resetMemoView(String[] datas, String[] extra_datas) {
		if (datas != null) {
			try {
				appWidgetId = Integer.parseInt(datas[0]);
				current_dokuyi_doll_index = Integer.parseInt(datas[2]);
				current_tag_icon_index = Integer.parseInt(datas[3]);
				current_background_index = Integer.parseInt(datas[5]);

				// A theme marker on any part means the extra row holds code and index pairs for
				// doll, tag and background in fields 1 to 6.
				if (current_dokuyi_doll_index < -1 || current_background_index < 0 || current_tag_icon_index < 0) {
					dokuyi_themeCode = extra_datas[1];
					dokuyi_index = Integer.parseInt(extra_datas[2]);
					tag_themeCode = extra_datas[3];
					tag_index = Integer.parseInt(extra_datas[4]);
					memo_themeCode = extra_datas[5];
					memo_index = Integer.parseInt(extra_datas[6]);
				}
				current_text_gravity = Integer.parseInt(datas[6]);
				current_text_size = Float.parseFloat(datas[7]);
				current_text_color = Integer.parseInt(datas[10]);
			} catch (NumberFormatException nfex) {
			}
		}
		widget_image = (ImageView) findViewById(R.id.widget_image);
		// The bound is length - 1 because of the +1 offset: with 10 dolls, the valid indexes are
		// -1 to 8.
		if (current_dokuyi_doll_index >= SettingFragment.dokuyi_dolls.length - 1) {
			current_dokuyi_doll_index = 0;
		}
		if (current_dokuyi_doll_index >= -1) {
			widget_image.setImageResource(SettingFragment.dokuyi_dolls[current_dokuyi_doll_index + 1]);
		} else {
			// A cached theme bitmap is reused; otherwise it is loaded when a theme code is set. If
			// loading fails, the view keeps its previous image.
			if (dokuyi_bitmap == null) {
				if (dokuyi_themeCode.length() > 0) {
					dokuyi_bitmap = IAS_Config.getThemeBitmapOfCateAt("dokuyi", dokuyi_themeCode, dokuyi_index);
					if (dokuyi_bitmap != null) {
						widget_image.setImageBitmap(dokuyi_bitmap);
					}
				}
			} else {
				widget_image.setImageBitmap(dokuyi_bitmap);
			}
		}

		widget_image_tag = (ImageView) findViewById(R.id.widget_image_tag);
		if (current_tag_icon_index >= SettingFragment.tag_icons.length) {
			current_tag_icon_index = 0;
		}
		if (current_tag_icon_index >= 0) {
			widget_image_tag.setImageResource(SettingFragment.tag_icons[current_tag_icon_index]);
		} else {
			if (tag_bitmap == null) {
				if (tag_themeCode.length() > 0) {
					tag_bitmap = IAS_Config.getThemeBitmapOfCateAt("tag", tag_themeCode, tag_index);
					if (tag_bitmap != null) {
						widget_image_tag.setImageBitmap(tag_bitmap);
					}
				}
			} else {
				widget_image_tag.setImageBitmap(tag_bitmap);
			}
		}

		// After a layout swap the old EditText is gone, so its text is copied into the new one
		// before the reference is replaced.
		if (datas == null && editText != null) {
			String text = editText.getText().toString();
			editText = (EditText) findViewById(R.id.widget_text);
			editText.setText(text);
		} else {
			editText = (EditText) findViewById(R.id.widget_text);
			if (datas != null)
				editText.setText(datas[1]);
		}
		editText.setTextSize(this.current_text_size);
		editText.setTextColor(this.current_text_color);
		editText.setGravity(this.current_text_gravity);
		// Out-of-range background indexes fall back to 0; theme backgrounds go through
		// setWidgetBackground_new, which picks one of three views by aspect ratio.
		if (current_background_index >= SettingFragment.backgrounds.length) {
			current_background_index = 0;
		}
		if (current_background_index >= 0) {
			ImageView iv = (ImageView) findViewById(R.id.widget_edit_memo_bg_1);
			iv.setImageResource(SettingFragment.backgrounds[current_background_index]);
			findViewById(R.id.widget_edit_memo_bg_2).setVisibility(View.GONE);
			findViewById(R.id.widget_edit_memo_bg_3).setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
		} else {
			if (memo_bitmap == null) {
				if (memo_themeCode.length() > 0) {
					memo_bitmap = IAS_Config.getThemeBitmapOfCateAt("memo", memo_themeCode, memo_index);
					if (memo_bitmap != null) {
						setWidgetBackground_new(memo_bitmap);
					}
				}
			} else {
				setWidgetBackground_new(memo_bitmap);
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.cancelResult();
		super.onBackPressed();
	}

	/**
	 * Sets a bare RESULT_CANCELED first, then replaces it with one carrying the widget id when
	 * there is a widget.
	 */
	public void cancelResult() {
		this.setResult(RESULT_CANCELED);
		resultSet = true;

		Log.i("tag", "" + appWidgetId + "cancel Result================");
		// Make sure we pass back the original appWidgetId
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent resultData = new Intent();
			resultData.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_CANCELED, resultData);
		}
	}

	/**
	 * After saveResult writes the row, the row is read back to build the widget. A click on the
	 * widget reopens this activity for the same memo, and using the widget id as request code
	 * gives each widget its own PendingIntent.
	 */
	public void confirmResult() {
		resultSet = true;
		this.setResult(RESULT_OK);

		saveResult();

		// Make sure we pass back the original appWidgetId
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			final Intent resultData = new Intent();
			resultData.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultData);

			String[] datas = memoSQL.getDataByMainPrpt(memoId);
			if (datas != null) {
				RemoteViews views = MyWidgetProvider_Parent.getWidgetWithDatas(memoId, datas, memoExtraSQL, this);
				Intent intent = new Intent(this, ConfigureActivity.class);
				intent.putExtra("memo_id_", memoId);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, appWidgetId, intent, 0);
				views.setOnClickPendingIntent(R.id.widget_whole_widget, pendingIntent);
				AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Writes the 11-field row in the order resetMemoView reads it. The extra theme row is written
	 * only when some part uses a theme marker. Then analytics events are sent.
	 */
	private void saveResult() {
		String text = editText.getText().toString();
		Log.i("tag", memoId + " init : confirm Result================" + text);
		memoSQL.updateDatas(memoId, new String[] {
				Integer.toString(appWidgetId),
				text,
				Integer.toString(this.current_dokuyi_doll_index),
				Integer.toString(this.current_tag_icon_index),
				Integer.toString(this.current_doll_pos),
				Integer.toString(this.current_background_index),
				Integer.toString(this.current_text_gravity),
				Float.toString(this.current_text_size),
				addTime,
				Long.toString(System.currentTimeMillis()),
				Integer.toString(this.current_text_color)
		});
		if (current_dokuyi_doll_index < -1 || current_background_index < 0 || current_tag_icon_index < 0) {
			memoExtraSQL.updateDatas(memoId, new String[] {
					Integer.toString(appWidgetId),
					dokuyi_themeCode,
					Integer.toString(dokuyi_index),
					tag_themeCode,
					Integer.toString(tag_index),
					memo_themeCode,
					Integer.toString(memo_index)
			});
		}

		if (addTime == null) {
			EasyTracker.getTracker().sendEvent(
					"widget_operation",
					"modify",
					"memo_" + (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? 0 : 1)
							+ "_" + memoId, (long) 1);
		} else {
			EasyTracker.getTracker().sendEvent(
					"widget_operation",
					"create",
					"memo_" + (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? 0 : 1)
							+ "_" + memoId, (long) 1);
		}

		EasyTracker.getTracker().sendEvent("setting_operation", "setting_bg_design",
				"bg_" + current_background_index, (long) 1);
		if (current_dokuyi_doll_index < -1) {
			EasyTracker.getTracker().sendEvent("setting_operation", "setting_cartooon",
					"download_theme", (long) 1);
		} else {
			EasyTracker.getTracker().sendEvent("setting_operation", "setting_cartooon",
					"ygirl_" + current_dokuyi_doll_index, (long) 1);
		}
		EasyTracker.getTracker().sendEvent("setting_operation", "setting_tag",
				"tag_" + current_tag_icon_index, (long) 1);
		// Formats the color as two lowercase hex digits per channel, zero-padded: r=10, g=255, b=0
		// gives "#0aff00".
		StringBuffer sb = new StringBuffer("#");
		int r = Color.red(current_text_color), g = Color.green(current_text_color), b = Color
				.blue(current_text_color);
		if (r < 16)
			sb.append("0").append(Integer.toHexString(r));
		else
			sb.append(Integer.toHexString(r));
		if (g < 16)
			sb.append("0").append(Integer.toHexString(g));
		else
			sb.append(Integer.toHexString(g));
		if (b < 16)
			sb.append("0").append(Integer.toHexString(b));
		else
			sb.append(Integer.toHexString(b));
		EasyTracker.getTracker().sendEvent("setting_operation", "setting_pen_color",
				"color_" + sb, (long) 1);
	}

	/**
	 * Builds the widget's text and bitmap background in RemoteViews; the bitmap must not be null.
	 * The height/width ratio picks the view: above 0.9 uses bg_3, above 0.5 uses bg_2, else bg_1.
	 * A 300x200 bitmap gives 0.67, so bg_2.
	 */
	public static void initTextViewInRemoteViews(RemoteViews views,
			int gravity, String text, float text_size, int text_color,
			Bitmap background_bitmap) {
		int text_id = getTextIdByGravity(gravity);
		initTextViewInRemoteViewsWithoutBG(views, text_id, text, text_size,
				text_color);

		views.setInt(text_id, "setBackgroundResource", R.drawable.iec_empty);
		if ((float) background_bitmap.getHeight() / background_bitmap.getWidth() > 0.9) {
			views.setViewVisibility(R.id.widget_edit_memo_bg_1, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_2, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_3, View.VISIBLE);
			views.setImageViewBitmap(R.id.widget_edit_memo_bg_3, background_bitmap);
		} else if ((float) background_bitmap.getHeight() / background_bitmap.getWidth() > 0.5) {
			views.setViewVisibility(R.id.widget_edit_memo_bg_1, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_3, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_2, View.VISIBLE);
			views.setImageViewBitmap(R.id.widget_edit_memo_bg_2, background_bitmap);
		} else {
			views.setViewVisibility(R.id.widget_edit_memo_bg_2, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_3, View.GONE);
			views.setViewVisibility(R.id.widget_edit_memo_bg_1, View.VISIBLE);
			views.setImageViewBitmap(R.id.widget_edit_memo_bg_1, background_bitmap);
		}
	}

	/**
	 * Resource backgrounds always go to the first background view and hide the other two.
	 */
	public static void initTextViewInRemoteViews(RemoteViews views,
			int gravity, String text, float text_size, int text_color,
			int background_res) {
		int text_id = getTextIdByGravity(gravity);
		initTextViewInRemoteViewsWithoutBG(views, text_id, text, text_size,
				text_color);

		views.setViewVisibility(R.id.widget_edit_memo_bg_1, View.VISIBLE);
		views.setViewVisibility(R.id.widget_edit_memo_bg_2, View.GONE);
		views.setViewVisibility(R.id.widget_edit_memo_bg_3, View.GONE);
		views.setImageViewResource(R.id.widget_edit_memo_bg_1, background_res);
	}

	/**
	 * Matches the combined gravity flags exactly; any value outside the nine combinations, such as
	 * RIGHT with no vertical flag, falls back to left-top.
	 */
	private static int getTextIdByGravity(int gravity) {
		int text_id = R.id.widget_text_left_top;
		switch (gravity) {
		case Gravity.CENTER_HORIZONTAL | Gravity.TOP:
			text_id = R.id.widget_text_center_top;
			break;
		case Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL:
			text_id = R.id.widget_text_center_center;
			break;
		case Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM:
			text_id = R.id.widget_text_center_bottom;
			break;
		case Gravity.LEFT | Gravity.TOP:
			text_id = R.id.widget_text_left_top;
			break;
		case Gravity.LEFT | Gravity.CENTER_VERTICAL:
			text_id = R.id.widget_text_left_center;
			break;
		case Gravity.LEFT | Gravity.BOTTOM:
			text_id = R.id.widget_text_left_bottom;
			break;
		case Gravity.RIGHT | Gravity.TOP:
			text_id = R.id.widget_text_right_top;
			break;
		case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
			text_id = R.id.widget_text_right_center;
			break;
		case Gravity.RIGHT | Gravity.BOTTOM:
			text_id = R.id.widget_text_right_bottom;
			break;
		}
		return text_id;
	}

	/**
	 * Hides all nine text views, then fills and shows only the chosen one. "setTextSize" is called
	 * with a float, which TextView reads in sp.
	 */
	private static void initTextViewInRemoteViewsWithoutBG(RemoteViews views,
			int text_id, String text, float text_size, int text_color) {
		for (int i = 0; i < textViewIds.length; i++) {
			try {
				// keep hiding the remaining text views if one fails
				views.setViewVisibility(textViewIds[i], View.GONE);
			} catch (Exception e) {
			}
		}

		views.setTextViewText(text_id, text);
		views.setTextColor(text_id, text_color);
		views.setFloat(text_id, "setTextSize", text_size);
		views.setViewVisibility(text_id, View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The pager is rebuilt only when the number of purchased themes changes. With themes, the
		// cache is filled off the main thread behind a loading dialog, and then reloadViewPager is
		// posted back through hr.
		purchasedThemes = IAS_Config.getAllPurchasedThemes();
		if (currentPurchasedNumber != purchasedThemes.size()) {
			currentPurchasedNumber = purchasedThemes.size();
			if (currentPurchasedNumber > 0) {
				Utils.showLoading(this, R.string.initializing_data);
				new Thread(new Runnable() {
					@Override
					public void run() {
						IAS_Config.initThemeCache();
						Utils.dismissLoading(hr);
						hr.post(new Runnable() {
							@Override
							public void run() {
								reloadViewPager();
							}
						});
					}
				}).start();
			} else {
				reloadViewPager();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Setting this first stops every polling loop; a cancelled result is set if the user made
		// no choice.
		destroyed = true;
		if (!resultSet) {
			this.cancelResult();
		}
		if (giab != null) {
			giab.shouldBeCalledAfterDestory();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Static, so the unlock state is shared by all instances; onCreate reloads it from
	 * preferences.
	 */
	static boolean fullversion = false;

	/**
	 * Picks the purchase path from MainActivity.purchase_type; any other value does nothing.
	 */
	public void purchaseFullVersion() {
		switch (MainActivity.purchase_type) {
		case MainActivity.PURCHASE_TYPE_GOOGLE:
			iabPurchase();
			break;
		case MainActivity.PURCHASE_TYPE_SAMSUNG:
			iapPurchase();
			break;
		case MainActivity.PURCHASE_TYPE_MM:
			mmPurchase();
			break;
		}
	}

	GoogleIAB_V3 giab = null;

	/**
	 * The GoogleIAB_V3 helper is created once and reused; success unlocks and logs an event, and
	 * failure shows the reason as a toast.
	 */
	private void iabPurchase() {
		if (null == giab) {
			giab = new GoogleIAB_V3(this, this.hr, new IEC_Inapp_Result() {
				@Override
				public void onPurchaseSuccess(int purchase_item,
						int purchase_item_sub) {
					unlockFullversion();
					EasyTracker.getTracker().sendEvent("unlock_fullversion",
							"success", "unlock_from_main_page", (long) 1);
				}

				@Override
				public void onPurchaseFail(String reason) {
					Toast.makeText(ConfigureActivity.this, reason,
							Toast.LENGTH_LONG).show();
					EasyTracker.getTracker().sendEvent("unlock_fullversion",
							"fail", "reason_" + reason, (long) 1);
				}
			});
		}
		giab.askConnect();
	}

	// Samsung purchase
	SamsungIapHelper siap = null;

	private void iapPurchase() {
		if (siap == null) {
			siap = SamsungIapHelper.getInstance(this, 1);
		}
		siap.startPayment("YOUR_SAMSUNG_ITEM_GROUP_ID", "YOUR_SAMSUNG_ITEM_ID",
				true, new OnPaymentListener() {
					@Override
					public void onPayment(final ErrorVo _errorVO,
							PurchaseVo result) {
						// The payment callback is moved to the main looper before any UI work.
						// Error code 0 unlocks; a null error object is ignored.
						new Handler(getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								if (_errorVO != null
										&& _errorVO.getErrorCode() == 0) {
									unlockFullversion();
								} else if (_errorVO != null) {
									Toast.makeText(
											ConfigureActivity.this,
											_errorVO.getErrorString(),
											Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				});
	}

	// mm purchase
	Purchase mmiab = null;
	/**
	 * Chains the mm purchase: a successful init schedules query after 500 ms, query either unlocks
	 * or schedules order, and billing either unlocks or shows a failure toast. Each next call
	 * reuses this same listener.
	 */
	OnPurchaseListener mm_listener = new OnPurchaseListener() {
		@Override
		public void onAfterApply() {
		}

		@Override
		public void onAfterDownload() {
		}

		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onBeforeDownload() {
		}

		@Override
		public void onBillingFinish(int returnCode, HashMap returnObject) {
			ULog.info("onBillingFinish " + returnCode);
			switch (returnCode) {
			case 102:
			case 104:
			case 433:
				unlockFullversion();
				break;
			default:
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ConfigureActivity.this, "购买失败",
								Toast.LENGTH_LONG).show();
					}
				}, 500);
				break;
			}
		}

		@Override
		public void onInitFinish(int returnCode) {
			ULog.info("onInitFinish " + returnCode);
			switch (returnCode) {
			case 100:
			case 104:
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						mmiab.query(ConfigureActivity.this, MM_ITEM_ID,
								mm_listener);
					}
				}, 500);
				break;
			default:
				// Clearing mmiab makes the next mmPurchase run init again instead of ordering.
				mmiab = null;
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ConfigureActivity.this, "初始化购买环境失败",
								Toast.LENGTH_LONG).show();
					}
				}, 500);
				break;
			}
		}

		@Override
		public void onQueryFinish(int returnCode, HashMap returnObject) {
			ULog.info("onQueryFinish " + returnCode);
			switch (returnCode) {
			case 101:
			case 102:
			case 104:
				unlockFullversion();
				break;
			default:
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						mmiab.order(ConfigureActivity.this, MM_ITEM_ID,
								mm_listener);
					}
				}, 500);
				break;
			}
		}

		@Override
		public void onUnsubscribeFinish(int returnCode) {
		}
	};

	/**
	 * The first call only inits, and order follows through the listener chain; later calls order
	 * directly.
	 */
	private void mmPurchase() {
		if (mmiab == null) {
			mmiab = Purchase.getInstance();
			mmiab.setAppInfo("YOUR_MM_APP_ID", "YOUR_MM_APP_KEY");
			mmiab.init(this, mm_listener);
		} else {
			mmiab.order(this, MM_ITEM_ID, mm_listener);
		}
	}

	public void unlockFullversion() {
		ULog.debug("===== unlockFullversion " + fullversion);
		fullversion = true;
		getSharedPreferences("fullversion", Context.MODE_PRIVATE).edit()
				.putBoolean("full", true).commit();
		// Calls onResume directly on pagesDetail entries 2 and 4, setting types 3 and 4, so those
		// pages refresh for the unlocked state.
		pagesDetail[2].mFragment[0].onResume();
		pagesDetail[4].mFragment[0].onResume();

		BannerAdInitial.removeMainAd(ConfigureActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first and consumes it when it returns true.
		if (giab != null && giab.onActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds a bubble at the bottom right of widget_setting_removead, inset by 1/30 of the screen
	 * width. It is removed when its fade-out animation ends, or when tapped, which also starts the
	 * purchase.
	 */
	public void showRemoveAdTip() {
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.bubble_removead_down);
		final RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.setPadding(0, 0, Utils.getSupportScreenWidth(this) / 30, 0);
		rl.addView(iv, lp);
		View decorV = findViewById(R.id.widget_setting_removead);
		if (decorV instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) decorV;
			vg.addView(rl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			Animation ani = AnimationUtils.loadAnimation(this,
					R.anim.bubble_fade_out);
			ani.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					vg.removeView(rl);
				}
			});
			rl.startAnimation(ani);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseFullVersion();
					vg.removeView(rl);
				}
			});
		}
	}
	String dokuyi_themeCode = "";
	int dokuyi_index = 0;

	Bitmap dokuyi_bitmap = null;

	/**
	 * Marks the doll as a theme image (-2) and shows the given bitmap, or loads one from the
	 * theme. If a new bitmap is in place, the previous one is recycled unless it equals the new
	 * one; if nothing could be loaded, the previous bitmap is kept as the cache.
	 */
	public void setDokuyiDoll(String themeCode, int index, Bitmap bitmap) {
		current_dokuyi_doll_index = -2;
		dokuyi_themeCode = themeCode;
		dokuyi_index = index;
		Bitmap bitOld = null;
		if (dokuyi_bitmap != null && !dokuyi_bitmap.equals(bitmap)) {
			bitOld = dokuyi_bitmap;
		}
		dokuyi_bitmap = bitmap;

		if (dokuyi_bitmap == null) {
			if (themeCode.length() > 0) {
				dokuyi_bitmap = IAS_Config.getThemeBitmapOfCateAt("dokuyi", themeCode, index);
				if (dokuyi_bitmap != null) {
					widget_image.setImageBitmap(dokuyi_bitmap);
				}
			}
		} else {
			widget_image.setImageBitmap(dokuyi_bitmap);
		}

		if (dokuyi_bitmap == null) {
			dokuyi_bitmap = bitOld;
		} else if (bitOld != null) {
			bitOld.recycle();
		}
	}

	String tag_themeCode = "";
	int tag_index = 0;
	Bitmap tag_bitmap = null;
	/**
	 * Uses the same swap-and-recycle rule as setDokuyiDoll, for the tag image.
	 */
	public void setMemoTagIcon(String themeCode, int index, Bitmap bitmap) {
		current_tag_icon_index = -2;
		tag_themeCode = themeCode;
		tag_index = index;
		Bitmap bitOld = null;
		if (tag_bitmap != null && !tag_bitmap.equals(bitmap)) {
			bitOld = tag_bitmap;
		}
		tag_bitmap = bitmap;
		if (tag_bitmap == null) {
			if (themeCode.length() > 0) {
				tag_bitmap = IAS_Config.getThemeBitmapOfCateAt("tag", themeCode, index);
				if (tag_bitmap != null) {
					widget_image_tag.setImageBitmap(tag_bitmap);
				}
			}
		} else {
			widget_image_tag.setImageBitmap(tag_bitmap);
		}
		if (tag_bitmap == null) {
			tag_bitmap = bitOld;
		} else if (bitOld != null) {
			bitOld.recycle();
		}
	}

	String memo_themeCode = "";
	int memo_index = 0;
	Bitmap memo_bitmap = null;

	/**
	 * Records the theme choice and hands any bitmap, given or loaded, to setWidgetBackground_new,
	 * which owns memo_bitmap and its recycling.
	 */
	public void setWidgetBackground(String themeCode, int index, Bitmap bitmap) {
		current_background_index = -2;
		memo_themeCode = themeCode;
		memo_index = index;
		if (bitmap == null) {
			if (themeCode.length() > 0) {
				Bitmap themeBitmap = IAS_Config.getThemeBitmapOfCateAt("memo", themeCode, index);
				if (themeBitmap != null) {
					setWidgetBackground_new(themeBitmap);
				}
			}
		} else {
			setWidgetBackground_new(bitmap);
		}
	}

	/**
	 * Hides all three background views and shows one chosen by the same ratio thresholds as the
	 * RemoteViews helper. The previous bitmap is recycled after the new one is shown, unless they
	 * are equal.
	 */
	private void setWidgetBackground_new(Bitmap bitmap) {
		Bitmap bitOld = null;
		if (memo_bitmap != null && !memo_bitmap.equals(bitmap)) {
			bitOld = memo_bitmap;
		}
		memo_bitmap = bitmap;
		findViewById(R.id.widget_edit_memo_bg_1).setVisibility(View.GONE);
		findViewById(R.id.widget_edit_memo_bg_2).setVisibility(View.GONE);
		findViewById(R.id.widget_edit_memo_bg_3).setVisibility(View.GONE);
		if (memo_bitmap != null) {
			int imgId;
			if ((float) memo_bitmap.getHeight() / memo_bitmap.getWidth() > 0.9) {
				imgId = R.id.widget_edit_memo_bg_3;
			} else if ((float) memo_bitmap.getHeight()
					/ memo_bitmap.getWidth() > 0.5) {
				imgId = R.id.widget_edit_memo_bg_2;
			} else {
				imgId = R.id.widget_edit_memo_bg_1;
			}
			ImageView iv = (ImageView) findViewById(imgId);
			iv.setImageBitmap(memo_bitmap);
			iv.setVisibility(View.VISIBLE);

			if (memo_bitmap == null) {
				memo_bitmap = bitOld;
			} else if (bitOld != null) {
				bitOld.recycle();
			}
		}
	}
}
