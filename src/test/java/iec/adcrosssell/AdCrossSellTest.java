/*
 * Robolectric tests that drive the cross-sell ad code against AdServer, a stub that serves
 * tab-separated catalogue tables and PNG files through the JVM's http proxy. Each test writes the
 * tables it needs, starts the server, builds an activity and then polls with await, which idles
 * the main looper between checks, until the expected banner, dialog, record or notification
 * appears. JUnit makes a new instance for every test, so each test gets its own AdServer, and
 * close clears the proxy settings afterwards. Static fields such as AdDataPromo.mSQL and
 * MainActivity.purchase_type carry over between tests in one JVM, so tests that depend on them set
 * them first.
 */
package iec.adcrosssell;

import static iec.adcrosssell.AdServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import iec.test.activities.MainActivity;
import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.LauncherActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdCrossSellTest {
	final AdServer ads;

	public AdCrossSellTest() throws Exception {
		ads = new AdServer();
	}

	@After
	public void close() {
		ads.close();
	}

	/**
	 * Returns the activity's root view, which is the first child of android.R.id.content; the
	 * tests expect the banner image to be that view's first child.
	 */
	static ViewGroup banner(Activity act) {
		return (ViewGroup)((ViewGroup)act.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void testActivityShowsServerBannerThenCachedOneWhenServerIsDown() throws Exception {
		String url = ads.image("b.png");
		// Any field not named in the row, such as downloadurl, is written as an empty string by
		// AdServer.table.
		ads.table("promos.txt", AdDataPromoSQL.sub_datas, new String[] {"id", "mb", "banner_en", url, "location", "2", "packagecode", "iec.other"}).start();
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> banner(act).getChildAt(0) instanceof ImageView);
		// The server is stopped but the proxy still points at its port, so the second activity
		// cannot reach it; seeing a banner at 155 shows that the image cached by the first run was
		// used.
		ads.stop();
		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> banner(again).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void googleChannelFirstStartFromLauncherShowsTheServerBanner() throws Exception {
		ads.table("promos.txt", AdDataPromoSQL.sub_datas, new String[] {"id", "gb", "banner_en", ads.image("g.png"), "location", "2"}).start();
		// Static state outlives a test, so the promo store is cleared and the channel is set to
		// Google here; the finally block puts the channel back to MM for later tests.
		AdDataPromo.mSQL = null;
		iec.widgets.memowidget.MainActivity.purchase_type = iec.widgets.memowidget.MainActivity.PURCHASE_TYPE_GOOGLE;
		try {
			LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			// Advances the paused main looper's clock by 5 s, so that work the launcher posted
			// with a delay runs and starts the next activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Intent next = shadowOf(l).getNextStartedActivity();
			final Activity main = Robolectric.buildActivity(iec.widgets.memowidget.MainActivity.class, next).setup().get();
			final ViewGroup slot = (ViewGroup)main.findViewById(R.id.adview_iec_banner_parent);
			// The slot counts only when its first child is an ImageView whose id is not
			// adview_iec_banner.
			await(() -> slot.getChildAt(0) instanceof ImageView && slot.getChildAt(0).getId() != R.id.adview_iec_banner);
		} finally {
			iec.widgets.memowidget.MainActivity.purchase_type = iec.widgets.memowidget.MainActivity.PURCHASE_TYPE_MM;
		}
	}

	@Test
	public void fullScreenPromoPopsOnSecondRunAndItsMarkcodeClickIsRecorded() throws Exception {
		// Location 1 marks a full-screen promo, and {markcode} in downloadurl is the part the
		// click replaces with the download record's id.
		ads.table("promos.txt", AdDataPromoSQL.sub_datas, new String[] {"id", "pp", "popup_en", ads.image("p.png"), "location", "1",
				"packagecode", "iec.pop", "downloadurl", "market://details?id=iec.pop&referrer={markcode}", "downloadurltype", "4", "appcode", "pop"}).start();
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SharedPreferences counts = act.getSharedPreferences("popup_show_up_count", Context.MODE_PRIVATE);
		AdCrossSell ad = new AdCrossSell(act);
		ad.showFullScreen(false);
		// The first call only counts the showing (pp goes to 1) and stores the image under
		// popup/pp, so no dialog may be showing yet.
		await(() -> counts.getInt("pp", 0) == 1 && new File(AdCrossSell.ADCP_SD_PATH + "popup/pp").isFile());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ad.showFullScreen(false);
		// The second call opens the dialog, and the count goes to 2.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(2, counts.getInt("pp", 0));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(iec.adcross.R.id.popup_image).performClick();
		final AdDataDLRecordSQL records = AdCrossSell.getRecordSQL(act);
		// The click created one download record, and its id is the markcode that replaced
		// {markcode} in the market link.
		final String markcode = records.getAllId().get(0);
		assertEquals("market://details?id=iec.pop&referrer=" + markcode, shadowOf(act).getNextStartedActivity().getDataString());
		// After the click the count is set to -1.
		assertEquals(-1, counts.getInt("pp", 0));
		// The record's s_create turns into SYNC_STATUS_SUCCESS only once the record has been sent
		// to the server.
		await(() -> AdCrossSell.SYNC_STATUS_SUCCESS.equals(records.getDataByMainPrpt(markcode, "s_create")));
		// The server's downloads.txt must have a line below the header that starts with the
		// markcode and has the appcode pop as a tab-separated field later on.
		assertTrue(ads.downloads().matches("(?s).*\n" + markcode + "\t[^\n]*\tpop\t.*"));
	}

	@Test
	public void bannerImageFollowsLanguageAndFallsBackToEnglish() throws Exception {
		// lb has only an English banner; la's English image was never written (missing.png), but
		// la has a Chinese one, so with cn chosen both rows should still give an image.
		ads.table("promos.txt", AdDataPromoSQL.sub_datas,
				new String[] {"id", "lb", "banner_en", ads.image("lb_en.png"), "location", "2"},
				new String[] {"id", "la", "banner_en", AdServer.FILES + "missing.png", "banner_cn", ads.image("la_cn.png"), "location", "2"}).start();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AdCrossSell.initIECAdPlatform(act, null);
		AdCrossSell.testLanguage("cn");
		// The anonymous listener can only write through captured final references, so the results
		// are kept in arrays indexed by banner position.
		final ImageView[] shown = new ImageView[2];
		final boolean[] called = new boolean[2];
		new AdCrossSell(act).retriveCustomBanner(new IconBitListener() {
			@Override
			public void onRetriveImageCount(int number, boolean isCache) {
			}

			@Override
			public void onRetriveImage(int index, ImageView imageView, boolean isCache) {
				shown[index] = imageView;
				called[index] = true;
			}
		}, false);
		await(() -> called[0] && called[1]);
		assertNotNull(shown[0]);
		assertNotNull(shown[1]);
	}

	@Test
	public void serverDownFallsBackToTheCachedPromosOfTheAskedLocationOnly() throws Exception {
		// The server is started and stopped at once, so the proxy is set but nothing listens on
		// its port and every fetch fails.
		ads.start().stop();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AdCrossSell.initIECAdPlatform(act, null);
		// Two promos are cached with only the id and the last of the ten values set: b_2 with
		// location 2 and pp with location 1.
		AdDataPromo.mSQL.updateDatas("b_2", new String[] {"b_2", "", "", "", "", "", "", "", "", "2"});
		AdDataPromo.mSQL.updateDatas("pp", new String[] {"pp", "", "", "", "", "", "", "", "", "1"});
		final List<String> counts = new ArrayList<>();
		new AdCrossSell(act).retriveCustomBanner(new IconBitListener() {
			@Override
			public void onRetriveImageCount(int number, boolean isCache) {
				counts.add(number + " " + isCache);
			}

			@Override
			public void onRetriveImage(int index, ImageView imageView, boolean isCache) {
			}
		}, false);
		await(() -> !counts.isEmpty());
		// Only the cached promo with location 2 is reported, as a count of 1 flagged as coming
		// from the cache.
		assertEquals("[1 true]", counts.toString());
	}

	@Test
	public void notificationsArePostedAtTheirTimeAndOpenGetmoreApp() throws Exception {
		String[] h = AdDataNotiSQL.sub_datas;
		// Of the five rows, now and now2 are due (past date), dated falls on 2030-01-02 09:30,
		// daily has a time but no date, and off has status 0.
		ads.table("notifications.txt", h,
				new String[] {"id", "now", "title_en", "Hello", "des_en", "World", "date", "20200101", "time", "0800", "status", "1", "click", "0"},
				new String[] {"id", "now2", "title_en", "Again", "des_en", "World", "date", "20200101", "time", "0800", "status", "1", "click", "0"},
				new String[] {"id", "dated", "title_en", "Later", "des_en", "Soon", "date", "20300102", "time", "0930", "status", "1"},
				new String[] {"id", "daily", "title_en", "Daily", "des_en", "Soon", "time", "0000", "status", "1"},
				new String[] {"id", "off", "title_en", "Off", "des_en", "World", "date", "20200101", "time", "0800", "status", "0"}).start();
		// Waits until no notification thread is left running from an earlier test before this one
		// starts its own.
		await(() -> AdNotification.curThread == null);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AdCrossSell.initIECAdPlatform(act, null);
		new AdCrossSell(act).showNotification();
		NotificationManager nm = (NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly the two due rows are posted; dated and daily lie in the future and off is
		// disabled.
		await(() -> shadowOf(nm).size() == 2);
		// The disabled row gets a start_time of 0.
		await(() -> "0".equals(AdDataNoti.mSQL.getDataByMainPrpt("off", "start_time")));
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
			// Every notification's content intent must open GetmoreAPP, with ad_type noti and the
			// id of its own row.
			Intent opens = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(GetmoreAPP.class.getName(), opens.getComponent().getClassName());
			assertEquals("noti", opens.getStringExtra("ad_type"));
			assertEquals(title.equals("Hello") ? "now" : "now2", opens.getStringExtra("ad_id"));
		}

		Calendar dated = Calendar.getInstance();
		dated.setTimeInMillis(Long.parseLong(AdDataNoti.mSQL.getDataByMainPrpt("dated", "start_time")));
		// Calendar months count from 0, so 2 January 2030 at 09:30 prints as "2030-0-2 9:30".
		assertEquals("2030-0-2 9:30", dated.get(Calendar.YEAR) + "-" + dated.get(Calendar.MONTH) + "-" + dated.get(Calendar.DAY_OF_MONTH)
				+ " " + dated.get(Calendar.HOUR_OF_DAY) + ":" + dated.get(Calendar.MINUTE));
		long daily = Long.parseLong(AdDataNoti.mSQL.getDataByMainPrpt("daily", "start_time"));
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(daily);
		// A row with no date gets its next start at the coming midnight: later than now, at most
		// 24 h away, and with hour plus minute equal to 0.
		assertTrue(daily > System.currentTimeMillis() && daily - System.currentTimeMillis() <= 24 * 3600 * 1000L);
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE));

		List<String> ids = AdDataNoti.mSQL.getAllId();
		// Every start_time is set to 0, then the test waits for AdNotification.curThread to become
		// null again, so that no notification thread outlives the test.
		for (String id : ids)
			AdDataNoti.mSQL.updateDatas(id, "start_time", "0");
		await(() -> AdNotification.curThread == null);
	}
}
