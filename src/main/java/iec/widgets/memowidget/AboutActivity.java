/*
 * Shows the about screen: an action bar with a custom title view and an up arrow that finishes the
 * activity, plus a text view filled from a format string.
 */
package iec.widgets.memowidget;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import iec.utils.Utils;
import iec.widget.mydecomemo.mm.R;

public class AboutActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);
		TextView aboutV = (TextView) findViewById(R.id.about_textview);
		// about_content receives two arguments in order: the version name, then the app_name
		// string from the iec.ias resources.
		String aboutStr = String.format(getString(R.string.about_content), Utils.getVersionName(this),getString(iec.ias.R.string.app_name));
		aboutV.setText(aboutStr);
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
