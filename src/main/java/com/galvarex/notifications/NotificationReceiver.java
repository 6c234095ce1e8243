package com.galvarex.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NotificationReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "UnityNotificationReceiver";

	/**
	 * Hand every alarm or push intent, with its extras, on to the NotificationIntentService,
	 * keeping the device awake until the service calls completeWakefulIntent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received " + intent.getAction() + " " + intent.getDataString());

		Intent serviceIntent = new Intent(intent).setClass(context, NotificationIntentService.class);
		startWakefulService(context, serviceIntent);
	}
}
