/*
 * Shows the login screen and passes clicks on the login button to a LoginClickListener that
 * receives this activity. showResult is the way out of the screen: it closes the progress dialog,
 * shows the message as a toast and, when asked, returns RESULT_OK to the caller.
 */
package com.nornevia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nornevia.R;

import java.util.concurrent.atomic.AtomicInteger;

public class LoginActivity extends SherlockActivity {

	Activity context;

	GoogleCloudMessaging gcm;
	ProgressDialog progressDialog;

	AtomicInteger requestCounter = new AtomicInteger();
	String registrationId;

	/**
	 * progressDialog is dismissed without a check, so it must be assigned before this runs; finish
	 * true ends the screen with RESULT_OK.
	 */
	final void showResult(boolean finish, String message) {

		progressDialog.dismiss();
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
		if (finish) {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.login);
		Button loginButton = (Button) findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(new LoginClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
