/*
 * Exercises the memo app's screens under Robolectric: MainActivity's list, menu, action bar, ads
 * and rate prompt, and ConfigureActivity's pages. Memos are either seeded straight into
 * MemoSQLDatas or made through the screens, and results are read back from the database or the
 * views. ConfigureActivity.pagesDetail holds fragments shared by every instance, so configure and
 * endConfigures keep at most one running and detach its fragments before the next starts. end also
 * resets Purchase.paid, which decides whether a purchase succeeds. idle advances the main looper
 * so posted and delayed work runs before the assertions.
 */
package iec.widgets.memowidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.ads.AdView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.sqldatas.MemoSQLDatas;
import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class MemoJobsTest {

	/**
	 * Holds at most one controller: configure clears the list before adding, so get(0) is the
	 * newest.
	 */
	static final List<ActivityController<ConfigureActivity>> configures = new ArrayList<ActivityController<ConfigureActivity>>();

	/** Its built-in pages are shared by every ConfigureActivity: each one ends before the next. */
	static void endConfigures() {
		// Pausing, stopping and destroying takes each activity through its lifecycle, which ends
		// its work, such as the threads configureThreadsEndOnceItIsDestroyed watches.
		for (ActivityController<ConfigureActivity> c : configures)
			c.pause().stop().destroy();
		configures.clear();
		// and takes them from a ConfigureActivity another test left running
		for (ConfigureActivity.SettingPageDetail d : ConfigureActivity.pagesDetail)
			for (SettingFragment f : d.mFragment)
				if (f.isAdded()) {
					// commitAllowingStateLoss lets the removal go through even when the host has
					// already stopped. executePendingTransactions applies it now, so the next
					// ConfigureActivity can add the same fragment.
					f.getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
					f.getFragmentManager().executePendingTransactions();
				}
	}

	@After
	public void end() {
		Purchase.paid = false;
		endConfigures();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(int seconds) {
		// idleFor advances the looper's clock and runs the tasks due within that span; idle(0)
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static ActivityController<MainActivity> main() {
		// setup takes the activity through create, start and resume, and the idle then runs what
		// those posted, such as filling the list.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		return c;
	}

	/** A memo row in saveResult's column order: doll 0, tag 1, doll right, background 0. */
	static void seed(String memoId, String widgetId, String text, String addTime) {
		// Columns after the text: doll, tag, doll side (0 right, 1 left), background, gravity 51
		// which is Gravity.TOP|LEFT (48 + 3), text size 22, the add time twice, and colour
		// -16777216, which is 0xFF000000, opaque black.
		new MemoSQLDatas(app()).updateDatas(memoId, new String[] { widgetId, text, "0", "1", "0",
				"0", "51", "22", addTime, addTime, "-16777216" });
	}

	static List<String> listed(MainActivity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.widget_preview_list);
		List<String> texts = new ArrayList<String>();
		// Only visible rows count, so rows the list keeps but hides are left out.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				texts.add(((TextView) list.getChildAt(i).findViewById(R.id.widget_text_left_top)).getText().toString());
		return texts;
	}

	/** The options menu as Android builds it for the activity. */
	static Menu menu(MainActivity a) {
		// MenuBuilder is the platform's internal menu class; filling it through
		// onCreateOptionsMenu gives a menu whose items the tests can trigger by id.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	static Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the action bar of the i-th memo preview and taps one of its actions. */
	static void action(MainActivity a, int i, int actionId) {
		View preview = ((ViewGroup) a.findViewById(R.id.widget_preview_list)).getChildAt(i);
		// The first tap only opens the preview's action bar; the action itself needs a second
		// click, and idle(1) lets any delayed follow-up run.
		preview.performClick();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.memo_action_bar).getVisibility());
		preview.findViewById(actionId).performClick();
		idle(1);
	}

	/** Cell n of the settings page at pager position pos (12 a page, rows of 4). */
	static View cell(ConfigureActivity c, int pos, int n) {
		ViewPager vp = (ViewPager) c.findViewById(R.id.widget_settings_pager);
		vp.setCurrentItem(pos);
		idle(0);
		// Pager positions run through each page type in turn, and the loop subtracts each type's
		// pageCount until pos falls inside one. cell(c, 9, 0) lands on type 2, page 0, which
		// configurePagesOfferRemovingAdsUntilPaid then reads as pagesDetail[2].mFragment[0].
		int type = 0, p = pos;
		while (p >= ConfigureActivity.pagesDetail[type].pageCount)
			p -= ConfigureActivity.pagesDetail[type++].pageCount;
		ViewGroup content = (ViewGroup) ConfigureActivity.pagesDetail[type].mFragment[p].getView()
				.findViewById(R.id.widget_setting_content);
		// n / 4 picks the row and n % 4 the column: n = 16 is row 4, column 0, and n = 7 is row 1,
		// column 3.
		return ((ViewGroup) content.getChildAt(n / 4)).getChildAt(n % 4);
	}

	static ConfigureActivity configure(Intent i) {
		// The previous instance must end first, because the pages it showed are the same fragment
		// objects.
		endConfigures();
		configures.add(Robolectric.buildActivity(ConfigureActivity.class, i).setup());
		idle(0);
		return configures.get(0).get();
	}

	@Test
	public void launchShowsTheAdThenMainActivity() {
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		idle(0);
		// After setup and one idle, the launcher has already started MainActivity and is finishing
		// itself.
		assertEquals(MainActivity.class.getName(), next(l).getComponent().getClassName());
		assertTrue(l.isFinishing());
	}

	@Test
	public void menuOrdersTheListAndASecondPickReverses() {
		// Add times 100, 300 and 200 make the newest-first default Apple, cherry, banana, which
		// differs from both alphabetical orders.
		seed("m1", "0", "banana", "100");
		seed("m2", "0", "Apple", "300");
		seed("m3", "0", "cherry", "200");
		MainActivity a = main().get();
		assertEquals(Arrays.asList("Apple", "cherry", "banana"), listed(a));
		Menu m = menu(a);
		m.performIdentifierAction(R.id.menu_orderby_alphabet, 0);
		assertEquals(Arrays.asList("Apple", "banana", "cherry"), listed(a));
		// A second pick of the same order reverses it, and switching to add time restores newest
		// first.
		m.performIdentifierAction(R.id.menu_orderby_alphabet, 0);
		assertEquals(Arrays.asList("cherry", "banana", "Apple"), listed(a));
		m.performIdentifierAction(R.id.menu_orderby_add_time, 0);
		assertEquals(Arrays.asList("Apple", "cherry", "banana"), listed(a));
	}

	@Test
	public void newMemoIsConfiguredSavedAndListed() {
		ActivityController<MainActivity> mc = main();
		((ViewGroup) mc.get().findViewById(R.id.button_add_memo)).getChildAt(0).performClick();
		// Tapping add starts ConfigureActivity with a fresh memo_id_ and addTime, which the test
		// passes on to its own configure call.
		Intent i = next(mc.get());
		String memoId = i.getStringExtra("memo_id_");
		ConfigureActivity c = configure(i);
		((EditText) c.findViewById(R.id.widget_text)).setText("buy milk");
		cell(c, 0, 3).performClick(); // doll 2 (slot 0 is no doll)
		cell(c, 5, 2).performClick(); // background 2
		cell(c, 10, 4).performClick(); // tag 4
		cell(c, 9, 3).performClick(); // text size 28
		cell(c, 9, 7).performClick(); // colour red
		cell(c, 9, 16).performClick(); // centred text
		cell(c, 12, 0).performClick(); // doll on the left
		assertEquals("buy milk", ((EditText) c.findViewById(R.id.widget_text)).getText().toString());
		c.findViewById(R.id.widget_btn_confirm).performClick();
		assertTrue(c.isFinishing());

		String[] row = new MemoSQLDatas(app()).getDataByMainPrpt(memoId);
		// The expected columns trace the picks: doll 2, tag 4, doll side 1 for left, background 2,
		// gravity 17 which is Gravity.CENTER, size 28.0 and the intent's addTime. row[9] is left
		// out, and row[10] holds red, 0xFFFF0000.
		assertEquals(Arrays.asList("0", "buy milk", "2", "4", "1", "2", "17", "28.0",
				i.getStringExtra("addTime")), Arrays.asList(row).subList(0, 9));
		assertEquals(Integer.toString(0xFFFF0000), row[10]);
		// Pausing and resuming makes MainActivity rebuild its list from the database.
		mc.pause().resume();
		assertEquals(Arrays.asList("buy milk"), listed(mc.get()));

		// a second memo left with back saves nothing
		((ViewGroup) mc.get().findViewById(R.id.button_add_memo)).getChildAt(0).performClick();
		Intent i2 = next(mc.get());
		configure(i2).onBackPressed();
		// No row under the second memo's id shows that back leaves without saving.
		assertNull(new MemoSQLDatas(app()).getDataByMainPrpt(i2.getStringExtra("memo_id_")));
	}

	@Test
	public void editFromTheActionBarStoresTheChange() {
		seed("m1", "0", "old text", "100");
		MainActivity a = main().get();
		action(a, 0, R.id.memo_action_edit);
		ConfigureActivity c = configure(next(a));
		EditText et = (EditText) c.findViewById(R.id.widget_text);
		assertEquals("old text", et.getText().toString());
		et.setText("new text");
		c.findViewById(R.id.widget_btn_confirm).performClick();
		String[] row = new MemoSQLDatas(app()).getDataByMainPrpt("m1");
		assertEquals("new text", row[1]);
		// Editing keeps the original add time in column 8.
		assertEquals("100", row[8]);
	}

	@Test
	public void configureThreadsEndOnceItIsDestroyed() throws Exception {
		// Threads alive before the activity are excluded, so only the ones it started are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		configure(new Intent(app(), ConfigureActivity.class).putExtra("memo_id_", "m1").putExtra("addTime", "1"));
		// The sleep gives those threads time to start. A thread counts as the activity's when any
		// frame of its stack names ConfigureActivity.
		Thread.sleep(700);
		List<Thread> polling = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (!before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("ConfigureActivity"))
				polling.add(e.getKey());
		assertFalse(polling.isEmpty());
		endConfigures(); // destroyed without finishing, as on a rotation
		// Each one must end within two seconds of the destroy.
		for (Thread t : polling) {
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void deleteFromTheActionBarRemovesTheMemo() {
		seed("m1", "0", "gone soon", "100");
		MainActivity a = main().get();
		action(a, 0, R.id.memo_action_delete);
		assertNull(new MemoSQLDatas(app()).getDataByMainPrpt("m1"));
		assertTrue(listed(a).isEmpty());
	}

	@Test
	public void shareSendsAPngOfTheMemo() {
		seed("m1", "0", "share me", "100");
		MainActivity a = main().get();
		action(a, 0, R.id.memo_action_share);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The stream URI points to a file named after the memo id, and that file must not be
		// empty.
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.getName().equals("m1.png") && png.length() > 0);
	}

	@Test
	public void instructionsShowTwoPicturesAndClose() {
		MainActivity a = main().get();
		a.findViewById(R.id.button_add_widget).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ImageView tuto = (ImageView) d.findViewById(R.id.instruction_image);
		// The first tap on the picture switches to the second image and keeps the dialog open; the
		// second tap closes it.
		tuto.performClick();
		assertEquals(R.drawable.instruction_2, shadowOf(tuto.getDrawable()).getCreatedFromResId());
		assertTrue(d.isShowing());
		tuto.performClick();
		assertFalse(d.isShowing());
		// Once reopened, the dialog also closes from its cross.
		a.findViewById(R.id.button_add_widget).performClick();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.instruction_cross).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void aboutShowsVersionAndName() {
		MainActivity a = main().get();
		menu(a).performIdentifierAction(R.id.menu_more_about, 0);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(a)).setup().get();
		String text = ((TextView) about.findViewById(R.id.about_textview)).getText().toString();
		assertTrue(text, text.startsWith("Deco Memo\nVersion 1.0\n"));
	}

	@Test
	public void removeAdsFailsUnpaidAndUnlocksOncePaid() {
		ActivityController<MainActivity> mc = main();
		MainActivity a = mc.get();
		Menu m = menu(a);
		m.performIdentifierAction(R.id.menu_more_removead, 0);
		// idle(3) lets the purchase flow report back. While Purchase.paid is false, it ends with
		// the toast checked here and nothing else changes.
		idle(3);
		assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
		assertFalse(a.getSharedPreferences("fullversion", 0).getBoolean("full", false));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.adview_ad_parent)).getChildCount());

		// Once paid, the full flag is stored, the item leaves this menu and the ad view is
		// removed. A new MainActivity reads the flag and builds its menu without the item.
		Purchase.paid = true;
		m.performIdentifierAction(R.id.menu_more_removead, 0);
		idle(3);
		assertTrue(a.getSharedPreferences("fullversion", 0).getBoolean("full", false));
		assertNull(m.findItem(R.id.menu_more_removead));
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.adview_ad_parent)).getChildCount());
		assertNull(menu(Robolectric.buildActivity(MainActivity.class).setup().get()).findItem(R.id.menu_more_removead));
	}

	@Test
	public void configurePagesOfferRemovingAdsUntilPaid() {
		ConfigureActivity c = configure(new Intent(app(), ConfigureActivity.class)
				.putExtra("memo_id_", "m1").putExtra("addTime", "1"));
		// Page type 0 hides the buy button; type 2 shows it until a paid purchase hides it.
		cell(c, 0, 0);
		assertEquals(View.GONE, ConfigureActivity.pagesDetail[0].mFragment[0].getView()
				.findViewById(R.id.widget_setting_buy_full).getVisibility());
		cell(c, 9, 0);
		View buy = ConfigureActivity.pagesDetail[2].mFragment[0].getView().findViewById(R.id.widget_setting_buy_full);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		idle(3);
		// Unpaid, the click leaves the button shown.
		assertEquals(View.VISIBLE, buy.getVisibility());
		Purchase.paid = true;
		buy.performClick();
		idle(3);
		assertEquals(View.GONE, buy.getVisibility());
	}

	@Test
	public void freeVersionShowsBannerTipAndFinishScreen() {
		MainActivity a = main().get();
		assertTrue(((ViewGroup) a.findViewById(R.id.adview_ad_parent)).getChildAt(0) instanceof AdView);
		// Two seconds on the clock bring the remove-ad tip into the view tree.
		idle(2);
		assertNotNull(a.remove_ad_tip.getParent());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void rateItAsksOnTheThirdRunAndNotOnceRated() {
		MainActivity a = null;
		// Robolectric keeps SharedPreferences for the length of a test, so each main() counts as
		// another run; only the third shows the prompt.
		for (int run = 1; run <= 3; run++) {
			a = main().get();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(run == 3, d != null && d.isShowing());
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Deco Memo", shadowOf(d).getTitle().toString());
		// The positive button starts a market intent for this package, and after that RateIt
		// returns false on every later run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("market://details?id=" + app().getPackageName(), next(a).getDataString());
		for (int run = 4; run <= 6; run++)
			assertFalse(MainActivity.RateIt(app()));
	}
}
