/*
 * Reads the app's own versionCode from the package manager through the Unity player's current
 * activity, logging an error and returning 0 when the package lookup fails.
 */
package com.galvarex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Parameters {

	private static final String TAG = "UnityParameters";

	/**
	 * The app's versionCode, as given in its AndroidManifest.xml
	 */
	@SuppressWarnings("deprecation")
	public static int getBundleVersionInteger() {
		// UnityPlayer.currentActivity must already be set, as UnityPlayerActivity.onCreate does,
		// or this throws a NullPointerException.
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get the package's version: " + e.getMessage());
			return 0;
		}
	}
}
