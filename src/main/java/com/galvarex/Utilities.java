/*
 * Reports whether the Google Play services package is installed by looking it up and treating
 * NameNotFoundException as absent.
 */
package com.galvarex;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class Utilities {

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/**
	 * Whether Google Play services are installed on the device
	 */
	public static boolean DoesGooglePlayServicesExist() {
		try {
			// Only whether the lookup throws matters; the returned info is dropped.
			UnityPlayer.currentActivity.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
