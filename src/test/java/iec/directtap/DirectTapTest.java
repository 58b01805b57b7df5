/*
 * Checks the DirectTap ad wall and the cross-sell banner by counting the kinds of views they hold
 * and by clicking icons to see which market page opens.
 */
package iec.directtap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.directtap.DirectTapIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import iec.directtap.adbanner.IECDirectTapCrossSellBanner;
import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.DirectTapWallActivity;

@RunWith(RobolectricTestRunner.class)
public class DirectTapTest {

	/**
	 * This counts only direct children that are instances of the type, not views nested deeper.
	 */
	static int count(ViewGroup vg, Class<?> type) {
		int n = 0;
		for (int i = 0; i < vg.getChildCount(); i++)
			if (type.isInstance(vg.getChildAt(i)))
				n++;
		return n;
	}

	@Test
	public void adWallFillsWithFourIconRows() {
		Activity act = Robolectric.buildActivity(DirectTapWallActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ViewGroup wall = (ViewGroup)act.findViewById(R.id.direct_tap_ad_wall);
		// The wall has 8 direct children, and 4 of them are DirectTapIcon rows.
		assertEquals(8, wall.getChildCount());
		assertEquals(4, count(wall, DirectTapIcon.class));
	}

	@Test
	public void crossSellBannerMixesDirectTapAndOwnAppsOpeningTheirMarketPage() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		IECDirectTapCrossSellBanner banner = new IECDirectTapCrossSellBanner(act);
		// The icon row is the first child of the banner's first child.
		ViewGroup row = (ViewGroup)((ViewGroup)banner.getChildAt(0)).getChildAt(0);
		assertEquals(9, count(row, DirectTapIcon.class));
		assertEquals(6, count(row, ImageView.class));
		// Child 3 is one of the banner's own-app icons and opens the framesforever.free market
		// page.
		row.getChildAt(3).performClick();
		assertEquals("market://details?id=iec.framesforever.free", shadowOf(act).getNextStartedActivity().getDataString());
		PackageInfo wallpaper = new PackageInfo();
		wallpaper.packageName = "iec.livewallpaper.mylittlewonderland.iab";
		// Child 13 still opens the market page after its package is installed.
		shadowOf(act.getPackageManager()).installPackage(wallpaper);
		row.getChildAt(13).performClick();
		assertEquals("market://details?id=" + wallpaper.packageName, shadowOf(act).getNextStartedActivity().getDataString());
	}
}
