// Stand-in for Google Play services' availability check: this device has Play services, so every
// check answers SUCCESS. The error dialog is a plain notice.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are missing on this device (error " + errorCode + ").")
				.setPositiveButton("OK", null)
				.create();
	}
}
