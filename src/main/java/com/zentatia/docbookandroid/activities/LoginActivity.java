/*
 * Collects the e-mail and password, stores them through UserProfile.storeCredentials, then starts
 * an asynchronous UserProfile.login. The listener's result is handled on the UI thread. A profile
 * means success, and the screen returns RESULT_OK; otherwise the stored login is cleared and the
 * error is shown. Registration runs as a sub-screen, and the username and password it returns are
 * logged in directly.
 */
package com.zentatia.docbookandroid.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

/**
 * Asks for e-mail and password, stores them and logs in; the splash gets RESULT_OK only once the
 * server accepted them.
 */
public class LoginActivity extends Activity {

	/**
	 * Request code of the registration screen, checked in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 1;

	private EditText mEmail;
	private EditText mPassword;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("LoginActivity onCreate");
		setContentView(R.layout.login);

		mEmail = (EditText) findViewById(R.id.emailEditView);
		mPassword = (EditText) findViewById(R.id.passwordEditView);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the e-mail is trimmed; the password is sent exactly as typed.
				login(mEmail.getText().toString().trim(), mPassword.getText().toString());
			}
		});
		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), REQUEST_REGISTER);
			}
		});
		findViewById(R.id.btnForgotPW).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DocbookActivity.showWebPage(LoginActivity.this, R.layout.forgotpassword, R.id.webView, R.string.forgot_password_url);
			}
		});
	}

	private void login(String email, String password) {
		// Empty fields stop here, before anything is stored or sent.
		if (email.length() == 0 || password.length() == 0) {
			Toast.makeText(this, "Please enter your e-mail address and password", Toast.LENGTH_LONG).show();
			return;
		}
		mProgressDialog = ProgressDialog.show(this, "Logging in", "Logging in.", true);
		// login takes no credentials, so they are stored first.
		UserProfile.storeCredentials(this, email, password);
		UserProfile.login(getApplicationContext(), new UserProfile.LoginReturnListener() {
			public void onLoginReturn(final UserProfile up, final String errorMessage) {
				// The dialog and toasts must be touched on the UI thread, so the result is handled
				// through runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
						if (up != null) {
							setResult(RESULT_OK);
							finish();
						} else {
							// Clears the stored login so the next try starts a new profile.
							UserProfile.logout(LoginActivity.this);
							Toast.makeText(LoginActivity.this, "Login failed: " + errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
			// Fills the fields so they stay visible if the automatic login fails.
			mEmail.setText(data.getStringExtra("username"));
			mPassword.setText(data.getStringExtra("password"));
			login(data.getStringExtra("username"), data.getStringExtra("password"));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
