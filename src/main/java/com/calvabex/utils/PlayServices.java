/*
 * Wraps GoogleApiAvailability to report whether Google Play services are usable and, when they are
 * not, a readable message for the error code.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices
{
	public static boolean available(Context context)
	{
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		return (gApi.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
	}

	/**
	 * Returns null when services are available, so a non-null result always means there is a
	 * problem to show.
	 */
	public static String errorString(final Activity activity)
	{
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		int errorCode = gApi.isGooglePlayServicesAvailable(activity);
		if (errorCode != ConnectionResult.SUCCESS)
		{
			return gApi.getErrorString(errorCode);
		}
		return null;
	}
}
