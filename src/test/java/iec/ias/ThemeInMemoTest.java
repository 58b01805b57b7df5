/*
 * Checks the whole path of a bought theme. The shop product pack is marked purchased, and the base
 * class's theme content is placed where a download would put it. ConfigureActivity for widget 9
 * then loads the theme's pages on other threads, and the test picks one image on each. Both the
 * home-screen widget and the memo list must draw exactly those images. Every theme image has its
 * own size, so the bitmap size shows which one was drawn.
 */
package iec.ias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import iec.ias.items.GeneralProduct;
import iec.widgets.memowidget.ConfigureActivity;
import iec.widgets.memowidget.MainActivity;
import iec.widgets.memowidget.provider.WidgetProvider_4x1;

public class ThemeInMemoTest extends ShopTestBase {

	static String size(View v, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable();
		return d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void boughtThemeAddsPagesWhosePicksAreDrawnInListAndWidget() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// initIAS must run first: forget left GeneralProduct.mSQL null, and the next line uses it.
		MainActivity.initIAS(app);
		GeneralProduct.mSQL.updateDatas("pack", "purchase_state", "1");
		File dest = new File(GeneralProduct.getRootPath() + "pack/destfile");
		dest.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(dest);
		out.write(content);
		out.close();

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAllowedToBindAppWidgets(true);
		// Binding id 9 to the 4x1 provider lets getViewFor(9) return what the widget shows after
		// the confirm.
		AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(9, new ComponentName(app, WidgetProvider_4x1.class));
		ConfigureActivity c = Robolectric.buildActivity(ConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)).setup().get();
		// themeFragments is static and keyed by page name, and is read by reflection.
		Field f = ConfigureActivity.class.getDeclaredField("themeFragments");
		f.setAccessible(true);
		Map<String, Fragment> pages = (Map<String, Fragment>) f.get(null);
		waitFor(() -> pages.containsKey("pack2"));

		// the theme's pages come first, tags before dolls before backgrounds; pick one of each
		ViewPager pager = (ViewPager) c.findViewById(iec.widget.mydecomemo.mm.R.id.widget_settings_pager);
		// Pager positions 0, 1 and 2 hold pack2, pack0 and pack1. Cell 0 of pack2 is the first tag
		// (20x20), cell 1 of pack0 is the second doll (31x41), and cell 1 of pack1 is the second
		// background (122x30), matching the assertions below.
		String[] keys = { "pack2", "pack0", "pack1" };
		int[] cells = { 0, 1, 1 };
		for (int p = 0; p < 3; p++) {
			pager.setCurrentItem(p);
			// The idle lets the pager create the page's view before its first row is searched.
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = (ViewGroup) pages.get(keys[p]).getView()
					.findViewById(iec.widget.mydecomemo.mm.R.id.widget_setting_content);
			((ViewGroup) content.getChildAt(0)).getChildAt(cells[p]).performClick();
		}
		c.findViewById(iec.widget.mydecomemo.mm.R.id.widget_btn_confirm).performClick();

		View widget = widgets.getViewFor(9);
		// A fresh MainActivity lists the saved memo first.
		View listed = ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(iec.widget.mydecomemo.mm.R.id.widget_preview_list)).getChildAt(0);
		for (View v : new View[] { widget, listed }) {
			assertEquals("31x41", size(v, iec.widget.mydecomemo.mm.R.id.widget_image));
			assertEquals("20x20", size(v, iec.widget.mydecomemo.mm.R.id.widget_image_tag));
			assertEquals("122x30", size(v, iec.widget.mydecomemo.mm.R.id.widget_edit_memo_bg_1));
		}
	}
}
