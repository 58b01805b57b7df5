/*
 * Member login and registration screen, with a Facebook login button unless the MM channel is on.
 * Login and register check the form, store the email and password hash through setEmailPassword,
 * and call IAS_Account with hr. On success the email and IAS_Account.USER_TOKEN go to the
 * "fb_username" preferences; on failure the cached credentials are cleared. Successful login runs
 * startRestore before finishing, while successful registration finishes at once.
 */
package iec.ias;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_ActivityRoot;
import iec.ias.coins.IAS_Config;
import iec.ias.items.ThemeItem;
import iec.utils.MD5;

public class IASLoginActivity extends IAS_ActivityRoot{

	EditText email;
	EditText password;
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.ias_login_member_login_btn ==v.getId())
				tryLogin();
			else if(R.id.ias_login_member_register_btn ==v.getId())
				tryRegister();
			else if(R.id.ias_login_fb ==v.getId())
				tryFB();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ias_login);

		email = ((EditText) findViewById(R.id.ias_login_email_add));
		password= ((EditText) findViewById(R.id.ias_login_password));

		findViewById(R.id.ias_login_member_login_btn).setOnClickListener(ocl);
		findViewById(R.id.ias_login_member_register_btn).setOnClickListener(ocl);

		// A member account is one whose stored "source" is empty, which saveEmailToken writes. For
		// such an account the saved email is pre-filled and the password hint is changed.
		boolean isMember =    (getSharedPreferences("fb_username", Context.MODE_PRIVATE).getString("source", "").length() == 0);
		if(IAS_Account.getLocalFBUserEmail(this).length()>0 && isMember){
			((EditText)findViewById(R.id.ias_login_email_add)).setText(IAS_Account.getLocalFBUserEmail(this));
			((EditText)findViewById(R.id.ias_login_password)).setHint(R.string.ias_login_pw_hint);
		}

		if(IAS_Config.CHANEL_SWITCH_MM){
			((View)findViewById(R.id.ias_login_fb).getParent()).setVisibility(View.GONE); //hide fb button
		}else{
			findViewById(R.id.ias_login_fb).setOnClickListener(ocl);
		}
	}

	private void tryFB() {
		IAS_Account.loginFB(this, new IAS_Account.OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean hasLogin) {
				if(hasLogin){
					// Finishes only after the restore reports back, and a failed Facebook login
					// leaves the screen open.
					startRestore(true , false , new ThemeItem.OnRemoteStringGain() {
						@Override
						public void onStringGain(String string) {
							finish();
						}
					});
				}
			}
		});
	}

	private void tryLogin() {
		// Email must be non-empty and contain '@', and the password needs at least 6 characters.
		// The one exception is a member whose typed email equals the stored email and whose
		// password is empty: that case passes with an empty cached password, while a 3-character
		// password gets the error toast.
		boolean isMember =    (getSharedPreferences("fb_username", Context.MODE_PRIVATE).getString("source", "").length() == 0);

		if(email.getText().toString().length() == 0 || !email.getText().toString().contains("@")   )
			Toast.makeText(email.getContext(), R.string.ias_login_email_error  , Toast.LENGTH_SHORT).show();
		else	if(password.getText().toString().length() < 6 && (   ! ( isMember && IAS_Account.getLocalFBUserEmail(this).equals(email.getText().toString()) && (password.getText().toString().length() == 0)  )  )   )
			Toast.makeText(password.getContext(), R.string.ias_login_pw_error, Toast.LENGTH_SHORT).show();
		else {

			// an empty password for the stored member account logs in with its saved session token
			if(   IAS_Account.getLocalFBUserEmail(this).equals(email.getText().toString()) && (password.getText().toString().length() == 0)  &&  isMember   )
				setEmailPassword( email.getText().toString()  , ""     );
			else
				setEmailPassword( email.getText().toString()  , MD5.md5sumString(password.getText().toString())     );


			// On failure both cached values are cleared, so a stale hash is not kept.
			IAS_Account.loginUser(this,hr, new IAS_Account.OnLoginResultListener() {
				@Override
				public void onLoginResult(boolean hasLogin) {
					if( hasLogin){
						// Reads the email field at callback time, so text edited while the request
						// runs would be stored.
						saveEmailToken(email.getText().toString() , IAS_Account.USER_TOKEN  );
						startRestore(true , false , new ThemeItem.OnRemoteStringGain() {
							@Override
							public void onStringGain(String string) {
								finish();
							}
						});

					}else{
						setEmailPassword(   "" ,  "");
					}
				}
			});

		}
	}

	/**
	 * Registration has no empty-password shortcut, and on success it finishes without running
	 * startRestore.
	 */
	private void tryRegister() {
		if(email.getText().toString().length() == 0 || !email.getText().toString().contains("@")   )
			Toast.makeText(email.getContext(), R.string.ias_login_email_error  , Toast.LENGTH_SHORT).show();
		else 	if(password.getText().toString().length() < 6)
			Toast.makeText(password.getContext(), R.string.ias_login_pw_error , Toast.LENGTH_SHORT).show();
		else {
			setEmailPassword( email.getText().toString()  , MD5.md5sumString(password.getText().toString())     );
			IAS_Account.registerUser(this,hr, new IAS_Account.OnLoginResultListener() {
				@Override
				public void onLoginResult(boolean hasLogin) {
					if( hasLogin){
						saveEmailToken( email.getText().toString() , IAS_Account.USER_TOKEN );
						finish();
					}else{
						setEmailPassword( "" ,   ""  );
					}
				}
			});
		}
	}
	/**
	 * Removes any stored "user_pw", keeps the token, and sets "source" to "" so the next visit
	 * treats the account as a member.
	 */
	private void saveEmailToken(String email , String token) {
		setMemberAcount(email);
		getSharedPreferences("fb_username", Context.MODE_PRIVATE).edit().putString("fb_username", email).remove("user_pw").putString("user_token", token ).putString("source", "" ).commit();
	}

	/**
	 * Only caches the credentials for the next IAS_Account call and persists nothing here.
	 */
	private void setEmailPassword(String email , String password) {
		setMemberAcount(email);
		setCacheMemberPW(  password  );
	}
}
