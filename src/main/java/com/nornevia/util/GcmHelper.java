/*
 * Helpers around push-messaging registration. They read and cache the registration id, together
 * with the app's versionCode, in a private preference store. They also post the id and the portal
 * account details to the registration URL, and they check whether Play Services is available. The
 * static gcm and regId fields are shared with GcmRegisterTask, which calls
 * sendRegistrationToServer and then storeRegistrationId on a background thread.
 */
package com.nornevia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nornevia.R;
import com.nornevia.activity.MainActivity;
import com.nornevia.model.TrApp;

public class GcmHelper {
	static GoogleCloudMessaging gcm;
	static String regId;

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// When the model already begins with the manufacturer, only the model is used. Otherwise
		// both are joined, so manufacturer "maker" with model "M1" gives "Maker M1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		// An empty string is returned both when no id is stored and when the stored one is
		// outdated.
		if (registrationId.equals("")) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// An ID stored by a different app version is not used.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character changes, and a string that already starts upper-case is
		// returned as is.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Returns false for both recoverable and unrecoverable errors. Only the unrecoverable case
		// is logged, and no dialog is shown here.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i("GCM", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public static SharedPreferences getGcmPreferences(Context context) {
		// This store is named after MainActivity and is separate from the R.string.prefstore store
		// that holds the portal login.
		return context.getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	public static void registerInBackground(Context context) {
		new GcmRegisterTask(context).execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// commit() writes synchronously and returns once the values are saved.
		editor.commit();
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception so callers need not handle it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	static void sendRegistrationToServer(Context context, String regId) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.prefstore), Context.MODE_PRIVATE);
		String cookie = pref.getString("portal_cookie", null);
		String portal = pref.getString("portal_name", null);
		// Missing login values fall back to null for the cookie and name and to 0 for the id, and
		// they are sent as they are.
		Integer id = pref.getInt("portal_id", 0);

		HttpRequest request = new HttpRequest(TrApp.gcmRegisterUrl);
		request.addParam("regId", regId);
		request.addParam("portalId", id.toString());
		request.addParam("portalName", portal);
		request.addParam("deviceName", getDeviceName());
		request.addHeader("Cookie", "trubb_trportal=" + cookie);

		try {
			// Failures are only logged, so the caller carries on and still stores the id locally.
			request.send(HttpMethod.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
