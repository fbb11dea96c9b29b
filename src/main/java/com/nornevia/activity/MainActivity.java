/*
 * Builds the home screen with one row per entry in TrApp.serverTypes and fills each row from mage
 * JSON. Rows are first drawn from the copy cached in TrApp, then from fresh requests. The refresh
 * menu item runs fetchAllMages, which starts one MainRequest per server and records it in
 * itemList. Each response comes back through onMageResponse, which caches it, drops the request
 * from itemList and redraws the row whose id it computes, so that id formula must match the one in
 * onCreate. A stored portal cookie decides between the logged-in and logged-out layouts.
 */
package com.nornevia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.nornevia.R;
import com.nornevia.model.FontFitTextView;
import com.nornevia.model.TrApp;
import com.nornevia.model.ItemList;
import com.nornevia.util.GcmHelper;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockActivity {

	TrApp trApp;
	SharedPreferences prefs;
	private String portalCookie;
	/**
	 * Static so the static fillMageRow can hide it; onCreate assigns it before any row is filled.
	 */
	static Button loadButton;
	ItemList itemList;
	Thread thread;
	Runnable runnable;

	/**
	 * Expects row to hold the server-name TextView at index 0 and a RelativeLayout at index 1, as
	 * onCreate builds it. The RelativeLayout is emptied first. A null json, or a status other than
	 * 0 or 7, leaves it empty and does not change the row's visibility.
	 */
	public static void fillMageRow(LinearLayout row, JSONObject json) {
		if (row == null) {
			return;
		}
		RelativeLayout rl = (RelativeLayout) row.getChildAt(1);
		if (rl.getChildCount() > 0) {
			rl.removeAllViews();
		}
		if (json == null) {
			return;
		}
		// Any non-null response, even an error status, hides the load button.
		loadButton.setVisibility(View.GONE);

		try {
			String status = json.getString("status_code");
			if (status.equals("0")) {
				JSONObject data = json.getJSONObject("data");
				JSONObject mage = data.getJSONObject("mage");
				JSONObject server = data.getJSONObject("server");

				int turns = Integer.parseInt(mage.getString("turns"));
				int maxTurns = Integer.parseInt(server.getString("max_turns"));
				// The percentage is computed in int before widening, so 37 turns of 150 gives 3700
				// / 150 = 24, not 24.67.
				double turnsPercent = 100 * turns / maxTurns;

				double damage = Double.parseDouble(mage.getString("damage"));
				// A damage of 0.15 gives 100 * 0.15 / 0.3 = 50, which is floored for the bar.
				double damagePercent = 100 * damage / 0.3;

				TextView txtServerName = (TextView) row.getChildAt(0);

				LayoutInflater inflater = LayoutInflater.from(rl.getContext());
				RelativeLayout innerRow = (RelativeLayout) inflater.inflate(
						R.layout.server_row, rl, false);
				// The label capitalised in onCreate is lower-cased again to name the server for
				// the listener that opens its tabs.
				String textName = txtServerName.getText().toString()
						.toLowerCase(Locale.getDefault());

				ImageView imgColor = (ImageView) innerRow
						.findViewById(R.id.imgColor);
				imgColor.setImageResource((Integer) TrApp.iconMap.get(mage
						.getString("color")));

				FontFitTextView txtMageName = (FontFitTextView) innerRow
						.findViewById(R.id.txtMageName);
				txtMageName.setText(mage.getString("name") + " (#"
						+ mage.getString("id") + ")");

				ProgressBar pgrTurns = (ProgressBar) innerRow
						.findViewById(R.id.pgrTurns);
				pgrTurns.setIndeterminate(false);
				pgrTurns.setProgress((int) turnsPercent);

				ProgressBar pgrDamage = (ProgressBar) innerRow
						.findViewById(R.id.pgrDamage);
				pgrDamage.setIndeterminate(false);
				pgrDamage.setProgress((int) Math.floor(damagePercent));

				Button btnView = (Button) innerRow.findViewById(R.id.btnView);
				btnView.setText(R.string.view);
				btnView.setOnClickListener(new OpenServerTabsClickListener(
						textName));

				ImageView imgUrgency = (ImageView) innerRow
						.findViewById(R.id.imgUrgency);
				// A missing urgency counts as 0. 0, and any value other than 1 or 2, keeps imgRes
				// at 0, which hides the icon but keeps its space.
				int urgency = mage.has("urgency") ? mage.getInt("urgency") : 0;
				int imgRes = 0;
				switch (urgency) {
				case 0:
					imgRes = 0;
					break;
				case 1:
					imgRes = R.drawable.warning_icon;
					break;
				case 2:
					imgRes = R.drawable.alert;
					break;
				}
				if (imgRes != 0) {
					imgUrgency.setImageResource(imgRes);
					imgUrgency.setVisibility(View.VISIBLE);
				} else {
					imgUrgency.setVisibility(View.INVISIBLE);
				}

				ImageView imgMail = (ImageView) innerRow
						.findViewById(R.id.imgMail);
				// messages is required: if it is absent, JSONException is thrown and the inner row
				// is never added.
				int messages = mage.getInt("messages");
				if (messages > 0) {
					imgMail.setImageResource(R.drawable.scroll_game);
					imgMail.setVisibility(View.VISIBLE);
				} else {
					imgMail.setVisibility(View.INVISIBLE);
				}

				rl.addView(innerRow);
				row.setVisibility(View.VISIBLE);
			} else if (status.equals("7")) {
				String message = json.getString("message");
				Context context = row.getContext();
				TextView txtName = (TextView) row.getChildAt(0);
				int nameId = txtName.getId();

				TextView txtMessage = new TextView(context);
				txtMessage.setText(message);
				txtMessage.setId(nameId + 1);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF,
						txtName.getId());
				rl.addView(txtMessage, lp);
				row.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	final void fetchAllMages() {
		for (int i = 0; i < TrApp.serverTypes.length; i++) {
			HttpRequest req = new HttpRequest(
					"https://" + TrApp.serverTypes[i]
							+ ".the-reincarnation.com/api/mage.pl");
			req.addParam("action", "getMageData");
			req.addHeader("Cookie", "trubb_trportal=" + portalCookie);

			ActivityRequest task = new MainRequest(this, itemList,
					TrApp.serverTypes[i], req, HttpMethod.GET,
					getApplication(), this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Caches the response in TrApp under the server name so a later onCreate can redraw it, then
	 * removes the request from itemList.
	 */
	void onMageResponse(ActivityRequest itemRequest, JSONObject json) {

		trApp.putJson(itemRequest.requestName, json);

		if (itemList != null) {
			itemList.remove(itemRequest);
		}
		// Must match the row ids set in onCreate: the server at index 2 maps to 2 * 100 + 101 =
		// 301.
		int rowId = TrApp.indexOfType(itemRequest.requestName) * 100 + 101;
		LinearLayout v = null;
		try {
			v = (LinearLayout) itemRequest.parentActivity
					.findViewById(rowId);
		} catch (ClassCastException ex) {
			// If the id resolves to a view of another type, its class is printed and v stays null,
			// so fillMageRow returns at once.
			Object obj = itemRequest.parentActivity
					.findViewById(rowId);
			System.out.println(obj.getClass());
		}
		fillMageRow(v, json);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned result recreates this activity, so onCreate rereads the cookie and rebuilds
		// every row.
		this.finish();
		startActivity(getIntent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		getSupportActionBar();
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		prefs = this.getSharedPreferences(
				getString(R.string.prefstore),
				Context.MODE_PRIVATE);
		// A null cookie means logged out; it decides the layout below and whether GCM registration
		// is tried.
		portalCookie = prefs.getString("portal_cookie", null);
		trApp = (TrApp) getApplication();

		itemList = new ItemList();

		loadButton = (Button) findViewById(R.id.btnLoad);
		loadButton.setOnClickListener(new StartThreadClickListener(this));

		Button buttonPortal = (Button) findViewById(R.id.btnPortal);
		buttonPortal.setOnClickListener(new OpenHomeClickListener(this));

		Button buttonForum = (Button) findViewById(R.id.btnForum);
		buttonForum.setOnClickListener(new OpenIndexClickListener(this));

		Button buttonUpdate = (Button) findViewById(R.id.btnUpdate);
		buttonUpdate.setOnClickListener(new OpenDefaultClickListener(this));

		SharedPreferences prefs = GcmHelper.getGcmPreferences(this);

		// If the package lookup fails, versionCode stays 0, so any stored latestVersionCode above
		// 0 shows the update button; with nothing stored, the default 0 keeps it hidden.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int latestVersionCode = prefs.getInt("latestVersionCode", 0);
		if (versionCode < latestVersionCode) {
			buttonUpdate.setVisibility(View.VISIBLE);
		} else {
			buttonUpdate.setVisibility(View.INVISIBLE);
		}

		// An empty stored registration id triggers background registration, but only when Play
		// Services are available and a cookie exists.
		if (GcmHelper.checkPlayServices(this)) {
			if (portalCookie != null) {
				String regid = GcmHelper
						.getRegistrationId(this);
				if (regid.equals("")) {
					GcmHelper.registerInBackground(this);
				}
			}
		}
		LinearLayout scrMages = (LinearLayout) findViewById(R.id.scrMages);

		for (int i = 0; i < TrApp.serverTypes.length; i++) {
			String textName = TrApp.serverTypes[i].substring(0, 1).toUpperCase(Locale.getDefault())
					+ TrApp.serverTypes[i].substring(1);
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(params);
			// Row i gets id i * 100 + 101 and its name view i * 100 + 102, e.g. 101 and 102 for
			// the first server; onMageResponse relies on this formula.
			row.setId(i * 100 + 101);
			// Rows start hidden, and fillMageRow shows them only for cached JSON with status 0 or
			// 7.
			row.setVisibility(View.GONE);

			JSONObject json = trApp.getJson(TrApp.serverTypes[i]);

			TextView txtName = new TextView(this);
			txtName.setText(textName);
			txtName.setId(i * 100 + 102);
			// 65 dp converted to pixels for the screen density, giving every name the same minimum
			// width.
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 65, getResources()
							.getDisplayMetrics());
			txtName.setMinimumWidth(width);
			txtName.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			row.addView(txtName, nameParams);

			RelativeLayout rl = new RelativeLayout(this);
			row.addView(rl);

			fillMageRow(row, json);
			scrMages.addView(row);
		}

		Button btnLogin = (Button) findViewById(R.id.btnLogin);

		btnLogin.setOnClickListener(new OpenLoginClickListener(this));

		TextView txtStatus = (TextView) findViewById(R.id.txtStatus);

		// When logged out, the mage list and the load button are hidden.
		if (portalCookie == null) {
			scrMages.setVisibility(View.GONE);
			loadButton.setVisibility(View.GONE);
			txtStatus.setText(R.string.status_not_logged_in);
		} else {
			btnLogin.setVisibility(View.INVISIBLE); // keep space for button
			txtStatus.setText(R.string.status_logged_in);
			String regId = GcmHelper.getRegistrationId(this);
			if (regId.equals("")) {
				if (GcmHelper.checkPlayServices(this)) {
					GcmHelper.registerInBackground(this);
				}
			}
		}
		// The waiting thread is only created here; the refresh menu item starts it.
		runnable = new WaitForTasksRunnable(this);
		thread = new Thread(runnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// itemList holds only requests still awaiting a response, since onMageResponse removes
		// each answered one; detach is called on each of them before the rows are removed.
		ArrayList<ActivityRequest> items = itemList.getItems();
		for (ActivityRequest item : items) {
			item.detach();
		}
		LinearLayout scrMages = (LinearLayout) findViewById(R.id.scrMages);
		if (scrMages.getChildCount() > 0) {
			scrMages.removeAllViews();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
			fetchAllMages();
			loadButton.setVisibility(View.GONE);
			// A thread still running from an earlier refresh is left alone; one that was never
			// started is started directly.
			if (!thread.isAlive()) {
				// a finished thread cannot be started again
				if (thread.getState() == Thread.State.TERMINATED) {
					thread = new Thread(runnable);
				}
				thread.start();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
