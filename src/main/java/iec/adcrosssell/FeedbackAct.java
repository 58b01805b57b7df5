/*
 * Builds the feedback form in code, as a vertical LinearLayout inside a ScrollView. On send it
 * checks the message and the optional e-mail, then hands the text to a mail app through an
 * ACTION_SENDTO intent. addField and addButton append to form in call order, so onCreate's
 * sequence is the screen's order, and form must exist before either runs. The activity closes once
 * the mail app has started, or on the back button.
 */
package iec.adcrosssell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import iec.adcross.R;

/** The feedback screen: name, e-mail and message, sent as an e-mail through the user's mail app. */
public class FeedbackAct extends Activity {
	/**
	 * Every feedback mail goes to this recipient; send puts it in a mailto: URI, so only apps that
	 * handle that scheme are offered.
	 */
	static final String FEEDBACK_TO = "feedback@server.example";
	LinearLayout form;
	EditText name, email, message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.feedback);
		form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes raw pixels, so the margin is 16 px whatever the screen density.
		form.setPadding(16, 16, 16, 16);
		TextView intro = new TextView(this);
		intro.setText(R.string.feedbackstring1);
		form.addView(intro);
		name = addField(R.string.feedbackname, InputType.TYPE_CLASS_TEXT);
		email = addField(R.string.feedbackemail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		message = addField(R.string.feedbackmessage, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		message.setMinLines(4);
		addButton(R.string.feedbacksend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		addButton(R.string.feedbackback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ScrollView sv = new ScrollView(this);
		sv.addView(form);
		setContentView(sv);
	}

	private EditText addField(int label, int inputType) {
		TextView tv = new TextView(this);
		tv.setText(label);
		form.addView(tv);
		EditText et = new EditText(this);
		et.setInputType(inputType);
		form.addView(et);
		return et;
	}

	private Button addButton(int text) {
		Button bt = new Button(this);
		bt.setText(text);
		form.addView(bt);
		return bt;
	}

	void send() {
		// Both inputs are trimmed, so a message of only spaces counts as empty and is refused with
		// feedbackstring2.
		String msg = message.getText().toString().trim();
		String mail = email.getText().toString().trim();
		if(msg.length() == 0) {
			Toast.makeText(this, R.string.feedbackstring2, Toast.LENGTH_SHORT).show();
			return;
		}
		// The e-mail may be left blank; only a non-empty one must match Patterns.EMAIL_ADDRESS, or
		// else feedbackstring3 is shown and nothing is sent.
		if(mail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			Toast.makeText(this, R.string.feedbackstring3, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_TO));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback) + " - " + getString(R.string.app_name));
		// The body is the message, a blank line, then the name and the e-mail under their own
		// label strings; a blank name or e-mail still appears as an empty label.
		intent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + getString(R.string.feedbackname) + ": " + name.getText().toString().trim()
				+ "\n" + getString(R.string.feedbackemail) + ": " + mail);
		try {
			// finish runs only if startActivity returned, so with no mail app the
			// ActivityNotFoundException leaves the form and its text in place and shows
			// feedbackstring4.
			startActivity(intent);
			finish();
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, R.string.feedbackstring4, Toast.LENGTH_LONG).show();
		}
	}
}
