/*
 * Robolectric tests of the in-app shop flows: the main page, buying a theme with coins on the
 * detail page, login and register, buying a coin pack through the Play store, and restoring coins
 * and themes on login. The tests use helpers from ShopTestBase to make server accounts, remember a
 * login, post to the server and wait. start builds an activity, next takes the intent the
 * application was last asked to start, and asking finds the question dialog that is showing.
 */
package iec.ias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_Config;
import iec.ias.coins.IAS_SyncCoins;
import iec.ias.customview.AutoScaleHeightFrameImageView;
import iec.ias.inapp.google.IabHelper;
import iec.ias.items.GeneralProduct;
import iec.utils.MD5;

public class ShopJobsTest extends ShopTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The shown dialog that asks something (not the loading one), or null. */
	static AlertDialog asking() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here, and so is any
		// dialog that is no longer showing.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The shop, once the featured banners and the grid of all five themes show. */
	static IASMainActivity shop() throws Exception {
		IASMainActivity main = start(IASMainActivity.class, null);
		ViewGroup features = (ViewGroup) main.findViewById(R.id.ias_content_layout_feature);
		ListView grid = (ListView) main.findViewById(R.id.ias_content_layout_topset);
		// Waits until the feature area has two banners and the grid adapter has three rows.
		waitFor(() -> features.getChildCount() == 2 && grid.getAdapter().getCount() == 1 + 2);
		return main;
	}

	static void login(String email, String password) throws Exception {
		IASLoginActivity login = start(IASLoginActivity.class, null);
		((EditText) login.findViewById(R.id.ias_login_email_add)).setText(email);
		((EditText) login.findViewById(R.id.ias_login_password)).setText(password);
		login.findViewById(R.id.ias_login_member_login_btn).performClick();
		// A successful login finishes the login activity.
		waitFor(login::isFinishing);
	}

	@Test
	public void shopShowsFeaturedBannersAndGridAndMoreListsAll() throws Exception {
		IASMainActivity main = shop();
		ViewGroup features = (ViewGroup) main.findViewById(R.id.ias_content_layout_feature);
		// The content description of a feature view holds its theme code, so two different
		// descriptions mean two different themes.
		assertNotEquals(features.getChildAt(0).getContentDescription(), features.getChildAt(1).getContentDescription());
		assertNotNull(((ImageView) features.getChildAt(1).findViewById(R.id.ias_feature_set_banner)).getDrawable());
		main.findViewById(R.id.ias_content_layout_topset_more).performClick();
		IASListAllActivity all = start(IASListAllActivity.class, next());
		assertEquals(5, ((ViewGroup) all.findViewById(R.id.ias_detail_content_layout)).getChildCount());
	}

	@Test
	public void shopClosesItsLoadingDialogWhenTheFeaturesShow() throws Exception {
		// the images are on the device (as bundled themes' are): the pass that builds the features is the last
		IAS_Config.initSQL(app());
		// The same 40x40 PNG is saved as the banner, icon and preview of all five themes, and its
		// size is stored in the matching column.
		byte[] png = pngBytes(40, 40);
		for (String t : new String[] { "sakura", "ocean", "forest", "desert", "snow" })
			for (String[] f : new String[][] { { "t_banner.gif", "banner_size" }, { "t_icon.gif", "small_size" },
					{ "t_preview.gif", "large_size" } }) {
				ShopRulesTest.save(new File(GeneralProduct.getRootPath() + t, f[0]), png);
				GeneralProduct.mSQL.updateDatas(t, f[1], "" + png.length);
			}
		IASMainActivity main = start(IASMainActivity.class, null);
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.ias_content_layout_feature)).getChildCount() == 2);
		// The loading dialog must close once the features are built.
		waitFor(() -> !main.myDialog.isShowing());
	}

	@Test
	public void detailBuysThemeWithCoinsDownloadsItAndRefusesWithTooFew() throws Exception {
		remember("amy@example.com", account("amy@example.com", "h1", 200));
		View feature = ((ViewGroup) shop().findViewById(R.id.ias_content_layout_feature)).getChildAt(0);
		String theme = feature.getContentDescription().toString();
		feature.performClick();
		IASDetailActivity detail = start(IASDetailActivity.class, next());
		AutoScaleHeightFrameImageView preview = (AutoScaleHeightFrameImageView) detail.findViewById(R.id.ias_detail_preview_img);
		assertNotNull(preview.getDrawable());
		// a preview of another shape takes the height of its own ratio
		preview.setImageDrawable(new BitmapDrawable(detail.getResources(), Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888)));
		// A 90x30 image has a 3:1 ratio, so the view's minimum height becomes a third of its
		// width.
		assertEquals(preview.getWidth() / 3, preview.getMinimumHeight());
		Button buy = (Button) detail.findViewById(R.id.ias_feature_set_button);
		// The theme costs 150 coins and the account holds 200.
		assertEquals("150 coins", buy.getText().toString());

		buy.performClick();
		waitFor(() -> asking() != null);
		asking().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Owned".contentEquals(buy.getText()));
		// Confirming the purchase leaves 200 - 150 = 50 coins, and the downloaded file has the
		// full length of content.
		assertEquals(50, IAS_Config.getCurrentCoin(detail));
		assertEquals(content.length, new File(GeneralProduct.getRootPath() + theme + "/destfile").length());

		// another theme for 150 with 50 coins held: the lack of coins is told instead
		String other = theme.equals("snow") ? "desert" : "snow";
		IASDetailActivity page = start(IASDetailActivity.class, new Intent().putExtra("detail_id", other));
		page.findViewById(R.id.ias_feature_set_button).performClick();
		waitFor(() -> asking() != null);
		// With 50 coins against a price of 150, the dialog is titled "Not enough coins", nothing
		// is bought, and the server still reports 50.
		assertEquals("Not enough coins", shadowOf(asking()).getTitle().toString());
		assertFalse(GeneralProduct.mSQL.isPurchased(other));
		assertEquals("50", post("usecoin", "coin", "USECOIN_KEY_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN));
	}

	@Test
	public void loginScreenChecksRegistersLogsInAndHidesFacebookOnMM() throws Exception {
		IASLoginActivity login = start(IASLoginActivity.class, null);
		EditText email = (EditText) login.findViewById(R.id.ias_login_email_add);
		EditText password = (EditText) login.findViewById(R.id.ias_login_password);
		// The address has no @, so registering is refused with a toast.
		email.setText("bob.example.com");
		password.setText("secret1");
		login.findViewById(R.id.ias_login_member_register_btn).performClick();
		assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
		email.setText("bob@example.com");
		login.findViewById(R.id.ias_login_member_register_btn).performClick();
		waitFor(login::isFinishing);
		// no password or hash of it is kept on the device
		assertFalse(app().getSharedPreferences("fb_username", 0).getAll().containsValue(MD5.md5sumString("secret1")));

		// a later start offers the remembered account; its saved session logs in
		IAS_Account.USER_TOKEN = "";
		login("bob@example.com", "");
		assertTrue(IAS_Account.isCookie());

		assertEquals(View.VISIBLE, ((View) start(IASLoginActivity.class, null).findViewById(R.id.ias_login_fb).getParent()).getVisibility());
		// With the last channel flag on and the other three off, the login screen hides the
		// Facebook row.
		IAS_Config.setChannelEnable(false, false, false, true);
		assertEquals(View.GONE, ((View) start(IASLoginActivity.class, null).findViewById(R.id.ias_login_fb).getParent()).getVisibility());
	}

	@Test
	public void coinPackIsChargedOnlyWhenThePlayStorePaid() throws Exception {
		remember("cat@example.com", account("cat@example.com", "h3", 0));
		IASGooglePurchaseActivity coins = start(IASGooglePurchaseActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		// While IabHelper.paid is not set, a click on the pack records no coin charge.
		coins.findViewById(R.id.ias_purchase_btn2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IAS_SyncCoins.coinRecordSQL.getAllId().isEmpty());

		// Once IabHelper.paid is set, the same click credits 600 coins on the device, shows a
		// toast and is synced to the server.
		IabHelper.paid = true;
		coins.findViewById(R.id.ias_purchase_btn2).performClick();
		waitFor(() -> IAS_Config.getCurrentCoin(coins) == 600);
		waitFor(() -> "You got 600 coins.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("600", post("usecoin", "coin", "USECOIN_KEY_PLACEHOLDER", "bookey", IAS_Account.USER_TOKEN));
	}

	@Test
	public void loginRestoresCoinsAndThemesAndLeftRecordsAreSynced() throws Exception {
		// another device bought forest: 300 - 150 coins
		String token = account("dan@example.com", MD5.md5sumString("secret1"), 300);
		post("usecoinconsume", "coin", "CONSUME_SECRET_PLACEHOLDER", "bookey", token, "ctype", "2", "themecode", "forest",
				"themepos", "0", "unicode", "u1");
		// this device holds a charge of 100 coins the server never got
		IAS_Config.initSQL(app());
		// A local charge of 100 coins is stored with is_synced 0, so the server has not counted it
		// yet.
		IAS_SyncCoins.coinRecordSQL.updateDatas("r1", new String[] { "1", "100", "", "google", "", "0", "2014-01-01" });

		login("dan@example.com", "secret1");
		// The login downloads forest and sets the local balance to the server's 150, without the
		// unsynced 100.
		waitFor(() -> new File(GeneralProduct.getRootPath() + "forest/destfile").length() == content.length);
		assertTrue(GeneralProduct.mSQL.isPurchased("forest"));
		assertEquals(150, IAS_Config.getCurrentCoin(app()));

		// the next shop page syncs what was left
		IASListAllActivity page = start(IASListAllActivity.class, null);
		waitFor(() -> "1".equals(IAS_SyncCoins.coinRecordSQL.getDataByMainPrpt("r1", "is_synced")));
		// After the sync, the balance is 150 + 100 = 250.
		waitFor(() -> IAS_Config.getCurrentCoin(page) == 250);
	}
}
