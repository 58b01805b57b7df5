/*
 * Hosts the main screen of a memo widget app. It lists every stored memo as a widget preview, lets
 * the user add, share, edit, delete and re-sort memos, and manages the free-versus-full state that
 * drives ads and in-app purchase. onCreate and onResume read the stored full-version flag, build
 * the add button and rebuild the preview list from MemoSQLDatas, with initWidgetView drawing each
 * memo's text, doll, tag and background. Tapping a preview opens its action bar, and
 * hideMemoActionBar is called first by nearly every other click, menu and back handler so that
 * only one bar is tracked. purchaseFullVersion routes to one of three billing channels picked by
 * purchase_type, and each of them ends in unlockFullversion.
 */
package iec.widgets.memowidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.metaps.Exchanger;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import iec.adcrosssell.AdCrossSell;
import iec.adcrosssell.FeedbackAct;
import iec.adcrosssell.GetmoreAPP_MM;
import iec.ias.IASMainActivity;
import iec.ias.coins.IAS_Config;
import iec.ias.items.ThemeData;
import iec.inapps.GoogleIAB_V3;
import iec.inapps.IEC_Inapp_Result;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.utils.UtilsMrkt;
import iec.utils.UtilsShare;
import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.provider.WidgetProvider_4x1;
import iec.widgets.memowidget.provider.WidgetProvider_4x2;
import iec.widgets.memowidget.provider.WidgetProvider_4x4;
import iec.widgets.memowidget.sqldatas.MemoExtraThemeSQLDatas;
import iec.widgets.memowidget.sqldatas.MemoSQLDatas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MainActivity extends SherlockActivity
{

	public final static int PURCHASE_TYPE_GOOGLE = 0;

	public final static int PURCHASE_TYPE_SAMSUNG = 1;

	public final static int PURCHASE_TYPE_MM = 2;

	/**
	 * Selects the billing channel for both purchaseFullVersion and initIAS; being static, initIAS
	 * sees the same value wherever it is called from.
	 */
	public static int purchase_type = PURCHASE_TYPE_MM;

	/**
	 * Static copy of the "full" preference in the "fullversion" file, re-read in onCreate and
	 * onResume and set true only by unlockFullversion. While it is false, ads load, the remove-ad
	 * tip may show and back press goes to the exchanger finish screen.
	 */
	static boolean fullversion = false;

	/**
	 * Request code for ConfigureActivity launches; onActivityResult does not check it and only
	 * offers results to giab.
	 */
	static final int REQUEST_CODE = 10086;

	static final int MEMO_ORDER_TYPE = 0;

	static final int MEMO_ORDER_TIME = 1;

	static final int MEMO_ORDER_ALPB = 2;

	static final String sPrefName = "rate_it_record";

	/**
	 * Shared handler for taps on empty areas of the screen: each one closes any open memo action
	 * bar, and the add-widget button then also shows the instruction dialog.
	 */
	OnClickListener ocl = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.activity_main_layout:
				case R.id.widget_preview_scrollview:
				case R.id.widget_preview_list:
					hideMemoActionBar();
					break;
				case R.id.button_add_widget:
					hideMemoActionBar();
					add_widget_instruction();
					break;
			}
		}
	};

	/**
	 * Current sort column and direction for initWidgetPreview; together with ascend = false the
	 * default is newest first by add time.
	 */
	int memo_orderby = MEMO_ORDER_TIME;

	boolean ascend = false;

	/**
	 * Caches each memo's inflated preview by memo id so later rebuilds can re-add the same view
	 * instead of inflating a new one; entries are never removed, even after a delete.
	 */
	private Map<String, View> widgetPreviews = new HashMap<String, View>();

	/**
	 * The single action bar currently shown, or null; hideMemoActionBar clears it and the click
	 * handler set in initWidgetView replaces it.
	 */
	public View lastMemoActionBar = null;

	/**
	 * Kept from onCreateOptionsMenu so unlockFullversion can drop the remove-ad entry after a
	 * purchase.
	 */
	SubMenu submenu = null;

	Handler hr = new Handler();

	GoogleIAB_V3 giab = null;

	SamsungIapHelper siap = null;

	public static final String MM_ITEM_ID = "30000821852304";

	/**
	 * Created lazily by mmPurchase and reset to null when onInitFinish reports failure, so the
	 * next purchase attempt initialises again.
	 */
	Purchase mmiab = null;

	/**
	 * remove_ad_tip is the overlay built by showRemoveAdTip and vg is the decor view it was
	 * attached to; the menu handler and the overlay's own listeners read both to detach it.
	 */
	RelativeLayout remove_ad_tip;

	ViewGroup vg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The shop configuration is set up before the layout, because initWidgetView may look up
		// theme bitmaps through IAS_Config.
		initIAS(this);
		AdCrossSell.initIECAdPlatform(this, "YOUR_CROSSSELL_APP_ID");

		setContentView(R.layout.main_layout_with_drawer);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);

		fullversion =
				getSharedPreferences("fullversion", MODE_PRIVATE).getBoolean(
						"full", false);

		initAddMemoButton();
		// Called on every launch; RateIt counts launches itself and may show its dialog here.
		RateIt(this);

		findViewById(R.id.button_add_widget).setOnClickListener(ocl);
		findViewById(R.id.widget_preview_list).setOnClickListener(ocl);
		findViewById(R.id.widget_preview_scrollview).setOnClickListener(ocl);
		findViewById(R.id.activity_main_layout).setOnClickListener(ocl);
		IEC_NetworkStatusChecker.CheckIfNetworkAvlb(this, new Handler(),
				new IEC_NetworkStatusChecker.DoIfNetwork() {

					@Override
					public void toDo()
					{}
				}, false);
		if (!fullversion)
		{
			initADs();

			// The tip is shown on at most the first three launches of the free version, since the
			// counter goes 0, 1, 2 and is stored before the tip appears. It is posted one second
			// later because showRemoveAdTip reads the window frame and content top, which only
			// hold real values once the window is laid out.
			int showtip_count =
					getSharedPreferences(sPrefName, MODE_PRIVATE).getInt("showtipcount", 0);
			if (showtip_count < 3)
			{
				getSharedPreferences(sPrefName, MODE_PRIVATE).edit()
						.putInt("showtipcount", showtip_count + 1).commit();
				hr.postDelayed(new Runnable() {

					@Override
					public void run()
					{
						showRemoveAdTip();
					}
				}, 1000);
			}
		}
		else
		{
			BannerAdInitial.removeMainAd(this);
		}
	}

	private void initADs()
	{
		// Launch counter that starts at 1 and is stored only up to 11; the value read before the
		// increment decides whether the exchanger starts. On the second launch boot is 2, so
		// Exchanger.start is skipped, and it is skipped again on the tenth; every other launch,
		// including all launches once the counter sits at 11, starts it on a background thread.
		String pref_prty = "boot_time_for_funtext_popup";
		int boot = getSharedPreferences(sPrefName, MODE_PRIVATE).getInt(pref_prty, 1);
		if (boot < 11)
			getSharedPreferences(sPrefName, MODE_PRIVATE).edit().putInt(pref_prty, boot + 1)
					.commit();
		if (!(boot == 2 || boot == 10))
		{
			new Thread(new Runnable() {

				@Override
				public void run()
				{
					Exchanger.start(MainActivity.this,
							getString(iec.ias.R.string.exchange_id), 1, false);
				}
			}).start();
		}

		BannerAdInitial.initBannerAd(this, "boot_main", fullversion);
	}

	private void initAddMemoButton()
	{
		// Builds the add button as a blank preview. An empty memo id means initWidgetView adds no
		// action-bar listener, and indices 0, 1, 0 pick bundled resources, so the null theme table
		// is never queried.
		RelativeLayout add_memo_layout = (RelativeLayout) findViewById(R.id.button_add_memo);

		View widgetView = View.inflate(this, R.layout.widget_layout_fixed_size_right, null);
		initWidgetView(widgetView, "", "", 0, 1, 0, Gravity.CENTER, 22, Color.BLACK, null);
		widgetView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// A tap that only closes an open action bar does not also start a new memo.
				if (!hideMemoActionBar())
				{
					// The new memo id comes from the current time, so a time of 12345 gives
					// "memo_id_12345", and the same timestamp is passed on as addTime.
					String addTime = Long.toString(System.currentTimeMillis());
					String memoId = "memo_id_" + addTime;
					Intent intent = new Intent(MainActivity.this, ConfigureActivity.class);
					intent.putExtra("memo_id_", memoId).putExtra("addTime", addTime);
					startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		add_memo_layout.addView(widgetView, 0, params);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilt on every resume so that changes made in ConfigureActivity and on the home screen
		// appear in the list.
		initWidgetPreview();
		// Re-read so the static flag matches the stored value after returning from other
		// activities; unlockFullversion repeats the ad and menu removal.
		fullversion =
				getSharedPreferences("fullversion", MODE_PRIVATE).getBoolean(
						"full", false);
		if (fullversion)
			unlockFullversion();
	}

	private void initWidgetPreview()
	{
		final MemoSQLDatas sql = new MemoSQLDatas(this);
		final MemoExtraThemeSQLDatas sql_extra = new MemoExtraThemeSQLDatas(this);
		AppWidgetManager appWM = AppWidgetManager.getInstance(this);

		// The ids of all placed widgets of the three sizes are merged into one list, used below
		// only to test whether a memo is bound to a live widget.
		int[] widgetsId_4x1 = appWM.getAppWidgetIds(new ComponentName(this, WidgetProvider_4x1.class));
		int[] widgetsId_4x2 = appWM.getAppWidgetIds(new ComponentName(this, WidgetProvider_4x2.class));
		int[] widgetsId_4x4 = appWM.getAppWidgetIds(new ComponentName(this, WidgetProvider_4x4.class));
		List<Integer> widgetsId = new ArrayList<Integer>();
		for (int i = 0; i < widgetsId_4x1.length; i++)
			widgetsId.add(widgetsId_4x1[i]);
		for (int i = 0; i < widgetsId_4x2.length; i++)
			widgetsId.add(widgetsId_4x2[i]);
		for (int i = 0; i < widgetsId_4x4.length; i++)
			widgetsId.add(widgetsId_4x4[i]);

		LinearLayout widgetsList = (LinearLayout) findViewById(R.id.widget_preview_list);
		// All children are detached first; cached views from widgetPreviews are re-added in the
		// new order.
		widgetsList.removeAllViews();

		List<String> list;
		// Maps the sort mode to the column passed to getAllId; an unknown mode falls back to add
		// time.
		switch (memo_orderby)
		{
			case MEMO_ORDER_TIME:
				list = sql.getAllId("add_time", ascend);
				break;
			case MEMO_ORDER_ALPB:
				list = sql.getAllId("content_text", ascend);
				break;
			case MEMO_ORDER_TYPE:
				list = sql.getAllId("widget_id", ascend);
				break;
			default:
				list = sql.getAllId("add_time", ascend);
		}
		for (int i = 0; i < list.size(); i++)
		{
			final String myMemoId = list.get(i);
			Log.i("found widget", "========myMemoId - " + myMemoId);
			// datas holds the memo row as strings: 0 widget id, 1 text, 2 doll index, 3 tag icon,
			// 4 doll position, 5 background index, 6 gravity, 7 text size and 10 text color. A
			// null result skips the memo.
			String[] datas = sql.getDataByMainPrpt(myMemoId);
			if (datas != null)
			{
				int mWidgetId = 0;
				final String text = datas[1];
				int dokuyi_index = 0;
				int tag_icon = 0;
				int current_doll_pos = 0;
				int bg_index = 0;
				int gravity = 0;
				int text_color = Color.BLACK;
				float text_size = 0;
				final boolean isWidget;
				// Fields are parsed in order, and a NumberFormatException stops the sequence.
				// Fields before the bad one keep their parsed values and the rest keep the
				// defaults above; for example, a non-numeric text size leaves text_color black.
				try
				{
					mWidgetId = Integer.parseInt(datas[0]);
					dokuyi_index = Integer.parseInt(datas[2]);
					tag_icon = Integer.parseInt(datas[3]);
					current_doll_pos = Integer.parseInt(datas[4]);
					bg_index = Integer.parseInt(datas[5]);
					gravity = Integer.parseInt(datas[6]);
					text_size = Float.parseFloat(datas[7]);
					text_color = Integer.parseInt(datas[10]);
				}
				catch (NumberFormatException nfe)
				{}
				final int fmWidgetId = mWidgetId;
				// A memo counts as a widget only when its stored widget id is among the placed
				// widget ids; otherwise it is a standalone memo that can be deleted.
				isWidget = (widgetsId.contains(mWidgetId));
				// A doll position of 0 selects the right-hand layout; any other value selects the
				// default one.
				int layoutid = R.layout.widget_layout_fixed_size;
				if (current_doll_pos == 0)
					layoutid = R.layout.widget_layout_fixed_size_right;
				// The cached view is reused only when its view id equals the chosen layout
				// resource id. Otherwise a fresh layout is inflated into the list, and the last
				// child, which is the new one, replaces the cache entry.
				if (widgetPreviews.containsKey(myMemoId) && layoutid == widgetPreviews.get(myMemoId).getId())
				{
					widgetsList.addView(widgetPreviews.get(myMemoId));
				}
				else
				{
					View.inflate(this, layoutid, widgetsList);
					widgetPreviews.put(myMemoId, widgetsList.getChildAt(widgetsList.getChildCount() - 1));
				}
				final View widgetView = widgetPreviews.get(myMemoId);
				// All three background slots are hidden before drawing, because initWidgetView
				// shows only the slot it fills and a reused view may still show one from an
				// earlier pass.
				widgetView.findViewById(R.id.widget_edit_memo_bg_1).setVisibility(View.GONE);
				widgetView.findViewById(R.id.widget_edit_memo_bg_2).setVisibility(View.GONE);
				widgetView.findViewById(R.id.widget_edit_memo_bg_3).setVisibility(View.GONE);
				initWidgetView(widgetView, myMemoId, text, dokuyi_index, tag_icon, bg_index, gravity,
						text_size, text_color, sql_extra);

				final View memo_action_bar = widgetView.findViewById(R.id.memo_action_bar);

				memo_action_bar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						hideMemoActionBar();
					}
				});

				memo_action_bar.findViewById(R.id.memo_action_share).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v)
							{
								hideMemoActionBar();
								// Captures the widget area from the drawing cache and pads it with
								// white on both sides by 5% of its width: a 400 pixel capture
								// gives extra = 20 and a 440 pixel image with the capture drawn at
								// x = 20.
								View vv = widgetView.findViewById(R.id.widget_view_range);
								if (vv != null)
								{
									vv.setDrawingCacheBackgroundColor(Color.alpha(0));
									vv.setDrawingCacheEnabled(true);
									Bitmap bit = Bitmap.createBitmap(vv.getDrawingCache());
									int extra = (int) (bit.getWidth() * 0.05f);
									Bitmap temp =
											Bitmap.createBitmap(2 * extra + bit.getWidth(),
													bit.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas c = new Canvas(temp);
									c.drawColor(Color.WHITE);
									c.drawBitmap(bit, extra, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
									vv.setDrawingCacheEnabled(false);
									// The analytics label holds 0 when the stored widget id equals
									// INVALID_APPWIDGET_ID and 1 otherwise, followed by the memo
									// id.
									EasyTracker.getTracker().sendEvent(
											"widget_operation",
											"share",
											"memo_" + ((fmWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) ? 0 : 1) + "_"
													+ myMemoId, 1L);
									UtilsShare.shareBitmap(v.getContext(), temp, new Handler(),
											myMemoId);
								}
							}
						});
				memo_action_bar.findViewById(R.id.memo_action_edit).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v)
							{
								hideMemoActionBar();
								Intent intent = new Intent(MainActivity.this, ConfigureActivity.class);
								intent.putExtra("memo_id_", myMemoId);
								// Only memos bound to a live widget pass their widget id on to
								// ConfigureActivity; the others get INVALID_APPWIDGET_ID.
								if (isWidget)
									intent.putExtra("appWidgetId", fmWidgetId);
								else
									intent.putExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
								startActivityForResult(intent, REQUEST_CODE);
							}
						});
				// Widget-bound memos show the widget marker and hide delete, so a memo still
				// placed on the home screen cannot be removed from here.
				if (isWidget)
				{
					widgetView.findViewById(R.id.widget_type_image).setVisibility(View.VISIBLE);

					memo_action_bar.findViewById(R.id.memo_action_delete).setVisibility(View.GONE);
				}
				else
				{
					widgetView.findViewById(R.id.widget_type_image).setVisibility(View.INVISIBLE);

					memo_action_bar.findViewById(R.id.memo_action_delete).setVisibility(
							View.VISIBLE);
					memo_action_bar.findViewById(R.id.memo_action_delete).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v)
								{
									hideMemoActionBar();
									// The view is hidden rather than removed, and the rows are
									// deleted from both tables, so the next rebuild no longer
									// lists the id.
									widgetView.setVisibility(View.GONE);
									sql.deleteDatas(myMemoId);
									sql_extra.deleteDatas(myMemoId);
								}
							});
				}
			}
		}
	}

	/**
	 * Returns true only when an action bar was open and has now been hidden with the hide
	 * animation; callers use that to treat the click or back press as consumed.
	 */
	public boolean hideMemoActionBar()
	{
		boolean ret = false;
		if (lastMemoActionBar != null)
		{
			lastMemoActionBar.setVisibility(View.INVISIBLE);
			lastMemoActionBar.startAnimation(AnimationUtils.loadAnimation(lastMemoActionBar.getContext(),
					R.anim.memo_action_bar_ani_hide));
			lastMemoActionBar = null;
			ret = true;
		}
		return ret;
	}

	/**
	 * Draws a memo into a preview view. Text appearance comes straight from the arguments, while
	 * the doll, tag and background each come from SettingFragment resource arrays or from a theme
	 * bitmap looked up in sql. sql is read only on the theme branches, so it may be null when
	 * every index selects a bundled resource.
	 */
	public void initWidgetView(final View widgetView, final String memoId, final String text,
			int dokuyi_index, int tag_icon, int bg_index, int gravity, float text_size,
			int text_color, MemoExtraThemeSQLDatas sql)
	{
		final View memo_action_bar = widgetView.findViewById(R.id.memo_action_bar);
		// Memos with an id toggle their action bar on tap: tapping the memo whose bar is open
		// closes it, and tapping another closes the old bar and opens this one with the show
		// animation.
		if (memoId != null && memoId.length() > 0)
		{
			widgetView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if (memo_action_bar.equals(lastMemoActionBar))
					{
						hideMemoActionBar();
					}
					else
					{
						hideMemoActionBar();
						lastMemoActionBar = memo_action_bar;
						memo_action_bar.setVisibility(View.VISIBLE);
						memo_action_bar.startAnimation(AnimationUtils.loadAnimation(v.getContext(),
								R.anim.memo_action_bar_ani_show));
					}
				}
			});
		}
		TextView textView = (TextView) widgetView.findViewById(R.id.widget_text_left_top);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
		textView.setTextColor(text_color);
		textView.setTextSize(text_size);
		textView.setGravity(gravity);
		// Doll indices map to dokuyi_dolls shifted by one, and the last index or any beyond it
		// wraps to -1, which shows the first entry. With 5 dolls, index 4 becomes -1 and shows
		// dolls[0], index 2 shows dolls[3], and -2 or lower reads a theme code and bitmap index
		// from extra-theme columns 1 and 2.
		if (dokuyi_index >= SettingFragment.dokuyi_dolls.length - 1)
			dokuyi_index = -1;
		if (dokuyi_index >= -1)
			((ImageView) widgetView.findViewById(R.id.widget_image)).setImageResource(SettingFragment.dokuyi_dolls[dokuyi_index + 1]);
		else
		{
			String themeCode = sql.getDataByMainPrpt(memoId, 1);
			if (themeCode != null && themeCode.length() > 0)
			{
				int index =
						Integer.parseInt(sql.getDataByMainPrpt(memoId,
								2));
				Bitmap bitmap = IAS_Config.getThemeBitmapOfCateAt("dokuyi", themeCode, index);
				if (bitmap != null)
					((ImageView) widgetView.findViewById(R.id.widget_image)).setImageBitmap(bitmap);
			}
		}
		// Tag indices past the end wrap to 0; any negative index reads its theme from columns 3
		// and 4 of the extra-theme table.
		if (tag_icon >= SettingFragment.tag_icons.length)
			tag_icon = 0;
		if (tag_icon >= 0)
			((ImageView) widgetView.findViewById(R.id.widget_image_tag)).setImageResource(SettingFragment.tag_icons[tag_icon]);
		else
		{
			String themeCode = sql.getDataByMainPrpt(memoId, 3);
			if (themeCode != null && themeCode.length() > 0)
			{
				int index =
						Integer.parseInt(sql.getDataByMainPrpt(memoId,
								4));
				Bitmap bitmap = IAS_Config.getThemeBitmapOfCateAt("tag", themeCode, index);
				if (bitmap != null)
					((ImageView) widgetView.findViewById(R.id.widget_image_tag)).setImageBitmap(bitmap);
			}
		}
		// Backgrounds follow the tag rule with columns 5 and 6; a bundled background always goes
		// into slot 1.
		if (bg_index >= SettingFragment.backgrounds.length)
			bg_index = 0;
		if (bg_index >= 0)
		{
			ImageView bg = (ImageView) widgetView.findViewById(R.id.widget_edit_memo_bg_1);
			bg.setVisibility(View.VISIBLE);
			bg.setImageResource(SettingFragment.backgrounds[bg_index]);
		}
		else
		{
			String themeCode = sql.getDataByMainPrpt(memoId, 5);
			if (themeCode != null && themeCode.length() > 0)
			{
				int index =
						Integer.parseInt(sql.getDataByMainPrpt(memoId,
								6));
				Bitmap bitmap = IAS_Config.getThemeBitmapOfCateAt("memo", themeCode, index);
				if (bitmap != null)
				{
					// pick the background slot that fits the image's aspect ratio
					int id = R.id.widget_edit_memo_bg_1;
					// A theme bitmap 300 wide and 200 high has a ratio of 0.67, which is above 0.5
					// but not above 0.9, so slot 2 is used; ratios of 0.5 or less use slot 1.
					if (bitmap.getHeight() / (float) bitmap.getWidth() > 0.9)
						id = R.id.widget_edit_memo_bg_3;
					else if (bitmap.getHeight() / (float) bitmap.getWidth() > 0.5)
						id = R.id.widget_edit_memo_bg_2;
					ImageView bg = (ImageView) widgetView.findViewById(id);
					bg.setVisibility(View.VISIBLE);
					bg.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Shows a two-step tutorial dialog: the first tap on the image swaps in the second picture and
	 * the next tap dismisses the dialog, while the cross dismisses it at any time. clicked lives
	 * in the listener, so each new dialog starts at step one.
	 */
	public void add_widget_instruction()
	{
		final ImageView tuto =
				(ImageView) View.inflate(this, R.layout.instruction_layout, null).findViewById(R.id.instruction_image);
		final AlertDialog dialog =
				new AlertDialog.Builder(this).setView(
						(View) tuto.getParent()).create();
		tuto.setOnClickListener(new OnClickListener() {
			boolean clicked = false;

			@Override
			public void onClick(View v)
			{
				if (clicked)
					dialog.dismiss();
				else
				{
					clicked = true;
					tuto.setImageResource(R.drawable.instruction_2);
				}
			}
		});
		dialog.show();

		View vp = (View) tuto.getParent();
		vp.findViewById(R.id.instruction_cross).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// Runs after show so the dialog's window views exist. It clears background and padding up
		// the parent chain until getParent returns null, or returns a parent that is not a View,
		// where the cast throws and the loop stops.
		while (vp != null)
		{
			vp.setBackgroundColor(Color.TRANSPARENT);
			vp.setPadding(0, 0, 0, 0);
			try
			{
				vp = (View) vp.getParent();
			}
			catch (Exception e)
			{
				break;
			}
		}
	}

	/**
	 * Counts launches in runActTimes and asks for a rating at count 2, then whenever the count
	 * equals 3 times 2 to the power of rateTimes. The prompt at 2 raises rateTimes to 1, so 3 is
	 * skipped and the next prompts come at 6, 12, 24 and so on. Once the user chooses to rate,
	 * "Rate" is stored and every later call returns false at once without counting.
	 */
	public static boolean RateIt(final Context context)
	{
		boolean isAskRate =
				context.getSharedPreferences(sPrefName, MODE_PRIVATE).getBoolean("Rate", false);
		if (isAskRate)
			return false;
		int runActTimes =
				context.getSharedPreferences(sPrefName, MODE_PRIVATE).getInt("runActTimes", 0);

		int rateTimes =
				context.getSharedPreferences(sPrefName, MODE_PRIVATE).getInt("rateTimes", 0);
		if (runActTimes == 3 * Math.pow(2, rateTimes) || runActTimes == 2)
		{
			rateTimes++;
			context.getSharedPreferences(sPrefName, MODE_PRIVATE).edit()
					.putInt("rateTimes", rateTimes).commit();

			String str_title =
					String.format(context.getString(R.string.rate_it_title),
							context.getString(iec.ias.R.string.app_name));
			String str_message =
					String.format(context.getString(R.string.rate_it_message),
							context.getString(iec.ias.R.string.app_name));
			// The positive button opens the store page for this package and stores "Rate"; the
			// negative button and cancelling only close the dialog, so the schedule continues.
			new AlertDialog.Builder(context).setTitle(str_title).setMessage(str_message).setPositiveButton(
					R.string.rate_it, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialoginterface, int i)
						{
							String url = "market://details?id=" + context.getPackageName();
							UtilsMrkt.openURL(context, url);
							SharedPreferences.Editor edit =
									context.getSharedPreferences(sPrefName, MODE_PRIVATE).edit();
							edit.putBoolean("Rate", true);
							edit.commit();
						}
					}).setNegativeButton(R.string.rate_it_later,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialoginterface, int i)
						{} //do nothing but just close
					}).setCancelable(true).show();
			// The count is raised and stored on both paths, so each call counts as one launch.
			runActTimes++;
			context.getSharedPreferences(sPrefName, MODE_PRIVATE).edit()
					.putInt("runActTimes", runActTimes).commit();
			return true;
		}
		runActTimes++;
		context.getSharedPreferences(sPrefName, MODE_PRIVATE).edit()
				.putInt("runActTimes", runActTimes).commit();
		return false;
	}

	/**
	 * Shows an image popup for another package; tapping the image opens its store page, stores 11
	 * under the given preference key and cancels the dialog, while the close button only cancels.
	 */
	private void showNewAppPopup(final String pref_prpty, final String pkg_name, int popup_res)
	{
		final View shareDialog = View.inflate(this, R.layout.wordart_image_popup_dialog, null);
		ImageView iv = (ImageView) shareDialog.findViewById(iec.ias.R.id.popup_image);
		iv.setImageResource(popup_res);
		final AlertDialog ad =
				new AlertDialog.Builder(this).setView(shareDialog).setCancelable(true).create();
		shareDialog.findViewById(iec.ias.R.id.close_btn).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if (ad != null && ad.isShowing())
							ad.cancel();
					}
				});
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				UtilsMrkt.openURL(MainActivity.this, "market://details?id=" + pkg_name);
				getSharedPreferences(sPrefName, MODE_PRIVATE).edit().putInt(pref_prpty, 11).commit();
				ad.cancel();
			}
		});
		ad.show();

		// After show, the popup view and each ancestor are made transparent; the loop ends at the
		// root, or when a parent is not a ViewGroup and the cast throws.
		View pv = shareDialog;
		pv.setBackgroundColor(Color.alpha(0));
		while (pv.getParent() != null)
		{
			try
			{
				pv = (ViewGroup) pv.getParent();
			}
			catch (Exception e)
			{
				break;
			}
			pv.setBackgroundColor(Color.alpha(0));
		}
	}

	/**
	 * Runs the MM purchase as a chain. A successful init (codes 100 or 104) queries the item after
	 * 500 ms; a query returning 101, 102 or 104 unlocks, and any other query result places an
	 * order. Billing codes 102, 104 or 433 also unlock, and every follow-up step is posted to the
	 * main looper.
	 */
	OnPurchaseListener mm_listener = new OnPurchaseListener() {

		@Override
		public void onUnsubscribeFinish(int returnCode)
		{}

		@Override
		public void onQueryFinish(int returnCode, HashMap returnObject)
		{
			ULog.info("onQueryFinish " + returnCode);
			switch (returnCode)
			{
				case 101:
				case 102:
				case 104:
					unlockFullversion();
					break;
				default:
					new Handler(getMainLooper()).postDelayed(new Runnable() {

						@Override
						public void run()
						{
							mmiab.order(MainActivity.this,
									MM_ITEM_ID, mm_listener); // 开始购买
						}
					}, 500);
					break;
			}
		}

		@Override
		public void onInitFinish(int returnCode)
		{
			ULog.info("onInitFinish " + returnCode);
			switch (returnCode)
			{
				case 100:
				case 104:
					new Handler(getMainLooper()).postDelayed(new Runnable() {

						@Override
						public void run()
						{
							mmiab.query(MainActivity.this,
									MM_ITEM_ID, mm_listener);
						}
					}, 500);
					break;

				default:
					// Clearing mmiab makes the next mmPurchase call run init again instead of
					// ordering.
					mmiab = null;
					new Handler(getMainLooper()).postDelayed(new Runnable() {

						@Override
						public void run()
						{
							Toast.makeText(MainActivity.this, "初始化购买环境失败", Toast.LENGTH_LONG).show();
						}
					}, 500);
					break;
			}
		}

		@Override
		public void onBillingFinish(int returnCode, HashMap returnObject)
		{
			ULog.info("onBillingFinish " + returnCode);
			switch (returnCode)
			{
				case 102:
				case 104:
				case 433:
					unlockFullversion();
					break;
				default:
					new Handler(getMainLooper()).postDelayed(new Runnable() {

						@Override
						public void run()
						{
							Toast.makeText(MainActivity.this, "购买失败", Toast.LENGTH_LONG).show();
						}
					}, 500);
					break;
			}
		}

		@Override
		public void onBeforeDownload()
		{}

		@Override
		public void onBeforeApply()
		{}

		@Override
		public void onAfterDownload()
		{}

		@Override
		public void onAfterApply()
		{}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// One listener serves every item and sub-item. It returns false for the more item, so the
		// submenu still opens, and also for the shop item even though it starts the shop.
		getSupportMenuInflater().inflate(R.menu.memo_menus, menu);
		MenuItem.OnMenuItemClickListener moreclckl = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				hideMemoActionBar();
				boolean handled = false;
				int itemid = item.getItemId();
				if (itemid == R.id.menu_more)
				{
					// Opening the more menu also removes the remove-ad overlay if one was built.
					handled = false;
					if (vg != null && remove_ad_tip != null)
						vg.removeView(remove_ad_tip);
				}
				else if (itemid == R.id.menu_more_about)
				{
					handled = true;
					Intent intent = new Intent(MainActivity.this, AboutActivity.class);
					startActivity(intent);
				}
				else if (itemid == R.id.menu_more_moreapps)
				{
					handled = true;
					startActivity(new Intent(MainActivity.this, GetmoreAPP_MM.class));
				}
				else if (itemid == R.id.menu_more_feedback)
				{
					handled = true;
					startActivity(new Intent(MainActivity.this, FeedbackAct.class));
				}
				else if (itemid == R.id.menu_more_removead)
				{
					handled = true;
					purchaseFullVersion();
				}
				else if (itemid == R.id.menu_orderby_type)
				{
					handled = true;
					// Choosing the current sort again flips the direction. Switching to a new sort
					// starts ascending for type and alphabet and descending for add time, and the
					// list is rebuilt at once.
					if (memo_orderby == MEMO_ORDER_TYPE)
						ascend = !ascend;
					else
					{
						memo_orderby = MEMO_ORDER_TYPE;
						ascend = true;
					}
					initWidgetPreview();
				}
				else if (itemid == R.id.menu_orderby_add_time)
				{
					handled = true;
					if (memo_orderby == MEMO_ORDER_TIME)
						ascend = !ascend;
					else
					{
						memo_orderby = MEMO_ORDER_TIME;
						ascend = false;
					}
					initWidgetPreview();
				}
				else if (itemid == R.id.menu_orderby_alphabet)
				{
					handled = true;
					if (memo_orderby == MEMO_ORDER_ALPB)
						ascend = !ascend;
					else
					{
						memo_orderby = MEMO_ORDER_ALPB;
						ascend = true;
					}
					initWidgetPreview();
				}
				else if (itemid == R.id.menu_shop)
				{
					Intent intent = new Intent(MainActivity.this, IASMainActivity.class);
					startActivity(intent);
				}
				return handled;
			}
		};
		submenu = menu.findItem(R.id.menu_more).getSubMenu();
		// The remove-ad entry is dropped for the full version; unlockFullversion does the same
		// later through submenu.
		if (fullversion)
			submenu.removeItem(R.id.menu_more_removead);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem mi = menu.getItem(i);
			mi.setOnMenuItemClickListener(moreclckl);
			if (mi.hasSubMenu())
			{
				SubMenu sm = mi.getSubMenu();
				for (int j = 0; j < sm.size(); j++)
				{
					sm.getItem(j).setOnMenuItemClickListener(moreclckl);
				}
			}
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open action bar. Only when no bar is open does the free version
		// show the exchanger finish screen instead of the default back handling.
		if (!hideMemoActionBar())
		{
			if (!fullversion)
				Exchanger.showFinishScreen(this, null, true);
			else
				super.onBackPressed();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Analytics tracking follows the activity's visible lifetime: it starts in onStart and
		// stops in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Dispatches on purchase_type; values other than the three channel constants do nothing.
	 */
	private void purchaseFullVersion()
	{
		switch (purchase_type)
		{
			case PURCHASE_TYPE_GOOGLE:
				iabPurchase();
				break;
			case PURCHASE_TYPE_SAMSUNG:
				iapPurchase();
				break;
			case PURCHASE_TYPE_MM:
				mmPurchase();
				break;
		}
	}

	private void iabPurchase()
	{
		// The Google helper is created once and reused, with askConnect called on every request.
		// On success it unlocks and logs an event; on failure it shows and logs the reason.
		if (giab == null)
			giab = new GoogleIAB_V3(this, hr, new IEC_Inapp_Result() {

				@Override
				public void onPurchaseSuccess(int purchase_item, int purchase_item_sub)
				{
					unlockFullversion();
					EasyTracker.getTracker().sendEvent(
							"unlock_fullversion",
							"success", "unlock_from_main_page", 1L);
				}

				@Override
				public void onPurchaseFail(String reason)
				{
					Toast.makeText(MainActivity.this, reason, Toast.LENGTH_LONG).show();
					EasyTracker.getTracker()
							.sendEvent("unlock_fullversion", "fail", "reason_" + reason,
									1L);
				}
			});
		giab.askConnect();
	}

	private void iapPurchase()
	{
		// The Samsung helper is fetched once; the payment result is handled on the main looper,
		// where an error code of 0 unlocks.
		if (siap == null)
			siap = SamsungIapHelper.getInstance(this, 1);
		siap.startPayment("YOUR_SAMSUNG_ITEM_GROUP_ID", "000001017259",
				true, new OnPaymentListener() {

					@Override
					public void onPayment(final ErrorVo _errorVO, PurchaseVo _purchaseVO)
					{
						new Handler(getMainLooper()).post(new Runnable() {

							@Override
							public void run()
							{
								if (_errorVO != null
										&& _errorVO.getErrorCode() == 0)
								{
									unlockFullversion();
								}
								else
								{
									Toast.makeText(MainActivity.this, _errorVO.getErrorString(),
											Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				});
	}

	/**
	 * The first call only creates and initialises the MM instance, and the order is placed later
	 * from mm_listener after init and query. Later calls order directly.
	 */
	private void mmPurchase()
	{
		if (mmiab == null)
		{
			mmiab = Purchase.getInstance();
			mmiab.setAppInfo("YOUR_MM_APP_ID", "YOUR_MM_APP_KEY");
			mmiab.init(this, mm_listener);
		}
		else
		{
			mmiab.order(this, MM_ITEM_ID, mm_listener);
		}
	}

	/**
	 * Stores the flag before touching the UI so onCreate and onResume read the full version on
	 * later starts. Then it removes the remove-ad entry if the menu exists and removes the banner
	 * ad.
	 */
	public void unlockFullversion()
	{
		fullversion = true;
		getSharedPreferences("fullversion", MODE_PRIVATE).edit()
				.putBoolean("full", true).commit();
		if (submenu != null)
			submenu.removeItem(R.id.menu_more_removead);
		BannerAdInitial.removeMainAd(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// giab gets the first chance at every result; when it reports the result as its own, the
		// default handling is skipped.
		if (giab != null)
		{
			if (giab.onActivityResult(requestCode, resultCode, data))
			{
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Lets the Google helper run its teardown before super.onDestroy.
		if (giab != null)
			giab.shouldBeCalledAfterDestory();
		super.onDestroy();
	}

	/**
	 * Adds a full-screen overlay to the decor view, with the bubble pinned top right just under
	 * the title bar. The fade-out animation removes the overlay when it ends, and a tap on the
	 * bubble or the overlay removes it earlier.
	 */
	public void showRemoveAdTip()
	{
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.bubble_removead_up);
		remove_ad_tip = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top; // 状态栏高度
		int contentTop = getWindow().findViewById(android.R.id.content).getTop();
		int titleBarHeight = contentTop - statusBarHeight; // 标题栏高度
		// Top padding is the status bar height plus 80% of the title bar height, and right padding
		// is a thirtieth of the supported screen width. A frame top of 50 and a content top of 146
		// give a title bar of 96, so the top padding is 50 + 768/10 = 126; a width of 1080 gives
		// 36.
		remove_ad_tip.setPadding(0, statusBarHeight + titleBarHeight * 8 / 10, Utils.getSupportScreenWidth(this)/30, 0);
		remove_ad_tip.addView(iv, lp);
		View decorV = getWindow().getDecorView();
		if (decorV instanceof ViewGroup)
		{
			vg = (ViewGroup) decorV;
			vg.addView(remove_ad_tip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			Animation ani = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_out);
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{}

				@Override
				public void onAnimationRepeat(Animation animation)
				{}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					remove_ad_tip.removeAllViews();
					if (vg != null)
						vg.removeView(remove_ad_tip);
					vg = null;
				}
			});
			remove_ad_tip.startAnimation(ani);

			OnClickListener ocl = new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					remove_ad_tip.removeAllViews();
					if (vg != null)
						vg.removeView(remove_ad_tip);
				}
			};
			iv.setOnClickListener(ocl);
			remove_ad_tip.setOnClickListener(ocl);
		}
	}

	/**
	 * Static shop setup. It enables the channel flags that match purchase_type, with the first two
	 * both following the Google setting, and opens the shop's SQL store. It sets the preview
	 * height to 240/1024 of the screen width (1080 gives 253), then sets the storage path and the
	 * category priority tag, dokuyi, memo.
	 */
	public static void initIAS(Context context)
	{
		IAS_Config.setChannelEnable(purchase_type == PURCHASE_TYPE_GOOGLE,
				purchase_type == PURCHASE_TYPE_GOOGLE, PURCHASE_TYPE_SAMSUNG == purchase_type,
				PURCHASE_TYPE_MM == purchase_type);

		IAS_Config.initSQL(context);

		IAS_Config.setThemePreviewH(Utils.getSupportScreenWidth(context)*240/1024);
		
		IAS_Config.setAppIASPath("my_deco_memo");
		ThemeData.setPriority(new String[] {
			"tag", "dokuyi", "memo"
		});
	}
}
