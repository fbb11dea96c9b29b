/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which no package registry serves.
 * Play services always count as available here, so the app's push code runs.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
