/*
 * Covers the home-screen widget from end to end. A 4x1 widget is bound and configured as the
 * launcher would do it, then drawn, redrawn from the database on update, tapped, edited, listed
 * and deleted. Results are read from ShadowAppWidgetManager's views, MemoSQLDatas and the
 * widget_data preferences. Other tests call MyWidgetProvider_Parent.getWidgetWithDatas and
 * ConfigureActivity.initTextViewInRemoteViews directly. They check the fallback for out-of-range
 * indexes, theme rows with a null colour, and background visibility when views are reapplied. It
 * reuses MemoJobsTest's helpers, and end ends any ConfigureActivity because their pages are
 * shared.
 */
package iec.widgets.memowidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.provider.MyWidgetProvider_Parent;
import iec.widgets.memowidget.provider.WidgetProvider_4x1;
import iec.widgets.memowidget.sqldatas.MemoExtraThemeSQLDatas;
import iec.widgets.memowidget.sqldatas.MemoSQLDatas;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

	static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	static int resOf(View w, int id) {
		// getCreatedFromResId gives the resource a drawable came from, so the tests compare it
		// with SettingFragment's resource arrays.
		return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@After
	public void end() {
		MemoJobsTest.endConfigures();
	}

	@Test
	public void widgetIsConfiguredDrawnRedrawnOpenedAndReset() {
		Context app = MemoJobsTest.app();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager sawm = shadowOf(awm);
		sawm.setAllowedToBindAppWidgets(true);
		// Binding must succeed for getViewFor(7) to return the widget's view after configuring.
		assertTrue(awm.bindAppWidgetIdIfAllowed(7, new ComponentName(app, WidgetProvider_4x1.class)));

		// the home screen opens the configure activity its provider names
		ConfigureActivity c = MemoJobsTest.configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, ConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		((EditText) c.findViewById(R.id.widget_text)).setText("on the home screen");
		MemoJobsTest.cell(c, 9, 16).performClick(); // centred text
		MemoJobsTest.cell(c, 12, 0).performClick(); // doll on the left
		c.findViewById(R.id.widget_btn_confirm).performClick();
		// The result must carry RESULT_OK and the widget id, which the platform needs in order to
		// keep the new widget.
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(7, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// drawn from the saved columns: text, alignment, doll side
		View w = sawm.getViewFor(7);
		assertEquals("on the home screen", text(w, R.id.widget_text_center_center));
		assertEquals(View.GONE, w.findViewById(R.id.widget_text_left_top).getVisibility());
		// A nonzero ALIGN_PARENT_LEFT rule on the doll's layout params means the doll was placed
		// on the left.
		assertNotEquals(0, ((RelativeLayout.LayoutParams) w.findViewById(R.id.widget_image).getLayoutParams())
				.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);

		// onUpdate redraws from the database
		new MemoSQLDatas(app).updateDatas("memo_id_7", 1, "changed");
		// Column 1, the text, was changed straight in the database under memo_id_7, the memo id
		// for widget 7; sending ACTION_APPWIDGET_UPDATE for id 7 to the provider must redraw from
		// it.
		new WidgetProvider_4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		assertEquals("changed", text(sawm.getViewFor(7), R.id.widget_text_center_center));

		// a tap opens its configure screen
		sawm.getViewFor(7).findViewById(R.id.widget_whole_widget).performClick();
		Intent open = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(ConfigureActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("memo_id_7", open.getStringExtra("memo_id_"));
		// confirming that edit keeps the memo's add time
		new MemoSQLDatas(app).updateDatas("memo_id_7", 8, "100");
		// Column 8, the add time, was set to 100 just before, and confirming the edit must leave
		// it.
		MemoJobsTest.configure(open).findViewById(R.id.widget_btn_confirm).performClick();
		assertEquals("100", new MemoSQLDatas(app).getDataByMainPrpt("memo_id_7")[8]);

		// the memo list marks it as a widget memo and offers no delete
		View preview = ((ViewGroup) MemoJobsTest.main().get().findViewById(R.id.widget_preview_list)).getChildAt(0);
		// The memo list marks this memo with the widget icon and hides delete for it.
		assertEquals(View.VISIBLE, preview.findViewById(R.id.widget_type_image).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.memo_action_delete).getVisibility());

		// removing it from the home screen resets its entries
		new WidgetProvider_4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		// The delete resets widget 7's entries to empty text and the yellow first background.
		SharedPreferences p = app.getSharedPreferences("widget_data", 0);
		assertEquals("", p.getString("string_for_7", null));
		assertEquals(R.drawable.widget_background_1_yellow, p.getInt("background_for_7", 0));
	}

	@Test
	public void outOfRangeIndexesFallBackInWidgetAndList() {
		Context app = MemoJobsTest.app();
		// 59 is one past the last doll, whose slot is 59
		for (String doll : new String[] { "99", "59" }) {
			// Tag and background 99 are out of range as well. Both passes expect index 0 resources
			// in the widget and the list, while the configure screen shows dolls[1].
			String[] row = { "0", "x", doll, "99", "1", "99", "51", "22", "1", "1", "-16777216" };
			// apply with a null parent inflates the RemoteViews into a plain View to inspect.
			View w = MyWidgetProvider_Parent.getWidgetWithDatas("m", row, new MemoExtraThemeSQLDatas(app), app)
					.apply(app, null);
			new MemoSQLDatas(app).updateDatas("m", row);
			View p = ((ViewGroup) MemoJobsTest.main().get().findViewById(R.id.widget_preview_list)).getChildAt(0);
			for (View v : new View[] { w, p }) {
				assertEquals(SettingFragment.dokuyi_dolls[0], resOf(v, R.id.widget_image));
				assertEquals(SettingFragment.tag_icons[0], resOf(v, R.id.widget_image_tag));
				assertEquals(SettingFragment.backgrounds[0], resOf(v, R.id.widget_edit_memo_bg_1));
			}
			ConfigureActivity c = MemoJobsTest.configure(new Intent(app, ConfigureActivity.class).putExtra("memo_id_", "m"));
			assertEquals(SettingFragment.dokuyi_dolls[1], resOf(c.getWindow().getDecorView(), R.id.widget_image));
		}
	}

	@Test
	public void themeDollInARowWithoutColourIsDrawnAndKeptOnEdit() {
		Context app = MemoJobsTest.app();
		MainActivity.initIAS(app);
		MemoExtraThemeSQLDatas extra = new MemoExtraThemeSQLDatas(app);
		// The extra theme row for t holds 3 in column 2, which must survive the confirm below.
		extra.updateDatas("t", new String[] { "0", "nope", "3", "nope", "0", "nope", "0" });
		// a row from before the colour column: its colour is null
		String[] row = { "0", "x", "-2", "1", "1", "0", "51", "22", "1", "1", null };
		new MemoSQLDatas(app).updateDatas("t", row);
		// With the colour null the widget still draws, with the text in left_top, since gravity 51
		// is top-left.
		View w = MyWidgetProvider_Parent.getWidgetWithDatas("t", row, extra, app).apply(app, null);
		assertEquals("x", text(w, R.id.widget_text_left_top));
		MemoJobsTest.configure(new Intent(app, ConfigureActivity.class).putExtra("memo_id_", "t"))
				.findViewById(R.id.widget_btn_confirm).performClick();
		assertEquals("3", extra.getDataByMainPrpt("t")[2]);
	}

	@Test
	public void builtInBackgroundHidesATallThemeBackground() {
		Context app = MemoJobsTest.app();
		RemoteViews themed = new RemoteViews(app.getPackageName(), R.layout.widget_layout_ori);
		// The first apply draws a bitmap background. reapply then updates the same view rather
		// than inflating a new one, so the plain version must itself hide bg_3 and show bg_1
		// again.
		ConfigureActivity.initTextViewInRemoteViews(themed, Gravity.CENTER, "x", 22, Color.BLACK,
				Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		View w = themed.apply(app, null);
		RemoteViews plain = new RemoteViews(app.getPackageName(), R.layout.widget_layout_ori);
		ConfigureActivity.initTextViewInRemoteViews(plain, Gravity.CENTER, "x", 22, Color.BLACK,
				R.drawable.widget_background_2);
		plain.reapply(app, w);
		assertEquals(View.GONE, w.findViewById(R.id.widget_edit_memo_bg_3).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_edit_memo_bg_1).getVisibility());
	}
}
