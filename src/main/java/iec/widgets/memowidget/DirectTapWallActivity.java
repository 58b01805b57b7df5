/*
 * Shows a screen of DirectTap ad icons under an action bar whose up arrow finishes the activity.
 * onCreate runs a network check and only calls initMyAD when it passes. initMyAD starts DirectTap
 * and fills the direct_tap_ad_wall layout with icon strips, each followed by an inflated padding
 * view.
 */
package iec.widgets.memowidget;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;

import iec.utils.IEC_NetworkStatusChecker;
import iec.widget.mydecomemo.mm.R;

public class DirectTapWallActivity extends SherlockActivity {

	Handler hr = null;

	public DirectTapWallActivity() {
		super();
		// Android creates activities on the main thread, so this handler is bound to the main
		// looper and is handed to the network check.
		hr = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direct_tap_wall);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);
		IEC_NetworkStatusChecker.CheckIfNetworkAvlb(this, hr,
				new IEC_NetworkStatusChecker.DoIfNetwork() {

					@Override
					public void toDo() {
						initMyAD();
					}

				});
	}

	private void initMyAD() {
		new DirectTap.Starter(DirectTapWallActivity.this,
				getString(iec.ias.R.string.directtap_id)).setTestMode(false).start();
		LinearLayout pp = (LinearLayout) findViewById(R.id.direct_tap_ad_wall);
		// Adds four strips of four 70-sized icons; passing pp as the root to View.inflate attaches
		// each padding view directly after its strip.
		for (int i = 0; i < 4; i++) {
			DirectTapIcon dti = new DirectTap.Icon(this).setIconNumber(4)
					.setIconSize(70).setIconOrientation(0)
					.build();
			pp.addView(dti, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			View.inflate(DirectTapWallActivity.this, R.layout.iec_app_ad_icons_padding, pp);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
