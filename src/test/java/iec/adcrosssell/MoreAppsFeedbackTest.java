/*
 * Robolectric tests for the more-apps list in GetmoreAPP, its click-through path, the fixed list
 * in GetmoreAPP_MM and the feedback form in FeedbackAct, using AdServer for the catalogue.
 * clickApp clicks a list row and returns the data of the activity the click started. The
 * constructor clears AdDataMoreApp.mSQL, because that static keeps its value across the tests in
 * one JVM.
 */
package iec.adcrosssell;

import static iec.adcrosssell.AdServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import iec.adcross.R;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsFeedbackTest {
	final AdServer ads;

	public MoreAppsFeedbackTest() throws Exception {
		ads = new AdServer();
		AdDataMoreApp.mSQL = null;
	}

	@After
	public void close() {
		ads.close();
	}

	static String clickApp(GetmoreAPP act, int position) {
		ListView lv = (ListView)act.findViewById(R.id.more_apps_listview);
		shadowOf(lv).performItemClick(position);
		return shadowOf(act).getNextStartedActivity().getDataString();
	}

	@Test
	public void moreAppsListComesFromServerWithIconsAndOpensMarket() throws Exception {
		ads.table("apps.txt", AdDataMoreAppSQL.sub_datas, new String[] {"id", "ga", "name", "Alpha", "icon", ads.image("ga.png"),
				"packagecode", "iec.alpha", "downloadurltype", "1"}).start();
		final GetmoreAPP act = Robolectric.buildActivity(GetmoreAPP.class).setup().get();
		// Waits until the list holds the single app and that app's icon entry holds a String.
		await(() -> act.apps.size() == 1 && act.apps.get(0).get("icon") instanceof String);
		assertEquals("Alpha", act.apps.get(0).get("title"));
		assertTrue(clickApp(act, 0).startsWith("market://details?id=iec.alpha&referrer="));
	}

	@Test
	public void moreAppsTellsWhenServerIsDown() throws Exception {
		// The proxy is left pointing at a closed port, so the list cannot load, and the activity
		// must show the getmore_error text.
		ads.start().stop();
		Robolectric.buildActivity(GetmoreAPP.class).setup();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.getmore_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clickThroughHandsTheAdToTheMarketAndCloses() throws Exception {
		// With click set to 1 and an ad_type, the activity opens the market at once and finishes,
		// without showing a list.
		Intent it = new Intent().putExtra("ad_id", "x_0").putExtra("click", "1").putExtra("packagecode", "iec.icon")
				.putExtra("downloadurltype", "1").putExtra("ad_type", "cross_icon");
		GetmoreAPP act = Robolectric.buildActivity(GetmoreAPP.class, it).setup().get();
		assertTrue(act.isFinishing());
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().contains("cross_icon"));
		// After a package with this name but no launcher activity is installed, the click-through
		// still goes to the market.
		PackageInfo noLauncher = new PackageInfo();
		noLauncher.packageName = "iec.icon";
		shadowOf(act.getPackageManager()).installPackage(noLauncher);
		act = Robolectric.buildActivity(GetmoreAPP.class, it).setup().get();
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().contains("cross_icon"));
	}

	@Test
	public void menuMoreAppsListsOwnApps() throws Exception {
		GetmoreAPP_MM act = Robolectric.buildActivity(GetmoreAPP_MM.class).setup().get();
		// The MM screen needs no server: its list has four apps, and the first opens the
		// framesforever.free page.
		assertEquals(4, act.apps.size());
		assertTrue(clickApp(act, 0).startsWith("market://details?id=iec.framesforever.free&referrer="));
	}

	@Test
	public void feedbackChecksTheFormAndMailsIt() throws Exception {
		FeedbackAct act = Robolectric.buildActivity(FeedbackAct.class).setup().get();
		// The send button is the second-to-last child of the form.
		Button send = (Button)act.form.getChildAt(act.form.getChildCount() - 2);
		// With an empty message, feedbackstring2 is shown.
		send.performClick();
		assertEquals(act.getString(R.string.feedbackstring2), ShadowToast.getTextOfLatestToast());
		act.message.setText("Nice memos");
		// With a message but an address that ends after the @, feedbackstring3 is shown instead.
		act.email.setText("me@");
		send.performClick();
		assertEquals(act.getString(R.string.feedbackstring3), ShadowToast.getTextOfLatestToast());
		act.email.setText("me@mail.example");
		send.performClick();
		// A valid form starts a single ACTION_SENDTO intent that carries the message text, then
		// the activity finishes.
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Nice memos"));
		assertTrue(act.isFinishing());
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
