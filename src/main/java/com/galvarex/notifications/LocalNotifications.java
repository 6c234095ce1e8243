/*
 * Schedules and cancels local notifications for a Unity app through the Android AlarmManager.
 * ScheduleNotification packs the notification fields into a JSON string extra on a broadcast
 * Intent aimed at NotificationReceiver, using the keys NotificationIntentService reads, and sets a
 * wall-clock alarm (RTC, which does not wake the device) to send it. An in-memory map links each
 * alarm's unique identifier to the notification id it is shown under, so the cancel methods can
 * drop the alarm and also dismiss the displayed notification. Every method returns early unless
 * Initialise obtained both system services.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications {

	private static final String TAG = "UnityLocalNotifications";
	/**
	 * Appending the unique identifier gives each scheduled Intent its own data, so alarms stay
	 * separate even though every PendingIntent uses request code 0, and scheduling the same
	 * identifier again replaces the earlier alarm and payload.
	 */
	private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";

	private AlarmManager alarmManager;
	private NotificationManager notificationManager;
	/**
	 * Recreated empty by Initialise, so CancelAllNotifications reaches only identifiers scheduled
	 * since then.
	 */
	private HashMap<Integer, Integer> pendingNotifications; // uniqueIdentifier -> notificationId

	/**
	 * Initialise AlarmManager and NotificationManager
	 */
	public boolean Initialise() {

		pendingNotifications = new HashMap<Integer, Integer>();
		alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		return alarmManager != null && notificationManager != null;
	}

	/**
	 * Cancel all pending / scheduled and active / displayed local notifications
	 */
	public void CancelAllNotifications() {

		if( alarmManager == null || notificationManager == null ) {return;}

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent notificationIntent = new Intent(context, NotificationReceiver.class);

		int cancelCount = 0;

		Iterator<Integer> it = pendingNotifications.keySet().iterator();
		while( it.hasNext() ) {

			int uniqueIdentifier = it.next();

			notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + uniqueIdentifier));

			// cancel any pending / scheduled notifications
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
			// FLAG_NO_CREATE yields null when no alarm for this URI is pending, so cancelCount
			// counts only live alarms; the shown notification is dismissed either way.
			if(pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				++cancelCount;
			}

			// dismiss any active / displayed notifications
			notificationManager.cancel("local_notification", pendingNotifications.get(uniqueIdentifier));
		}

		pendingNotifications.clear();

		Log.d(TAG, "Canceled " + cancelCount + " Notifications" );
	}

	/**
	 * Cancel the pending / scheduled and active / displayed specified notification
	 */
	public void CancelNotification(int uniqueIdentifier) {
		if( alarmManager == null || notificationManager == null ) {return;}

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent notificationIntent = new Intent(context, NotificationReceiver.class);
		// Removing the entry yields the notification id the alarm was shown under; an untracked
		// identifier is used as that id itself.
		Integer shownId = pendingNotifications.remove(uniqueIdentifier);

		notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + uniqueIdentifier));

		// cancel any pending / scheduled notification
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
			Log.d(TAG, "Canceled Nofitification " + uniqueIdentifier );
		}

		// dismiss any active / displayed notification
		notificationManager.cancel("local_notification", shownId != null ? shownId : uniqueIdentifier);
	}

	/**
	 * Schedule a local notification with the AlarmManager
	 */
	public void ScheduleNotification(int uniqueIdentifier, int notificationId, String small_icon, String title, String message, long whenDate, int badgeNumber, String deepLink) {
		// Validate our AlarmManager
		if( alarmManager == null || notificationManager == null ) {return;}

		// A negative identifier falls back to the notification id, so (-1, 7) schedules under URI
		// suffix 7 and tracks 7 -> 7.
		if( uniqueIdentifier < 0 ) {uniqueIdentifier = notificationId;}

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent notificationIntent = new Intent(context, NotificationReceiver.class);

		notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + uniqueIdentifier));

		// NotificationIntentService reads this flag to choose its local branch and to post under
		// the local_notification tag.
		notificationIntent.putExtra(NotificationIntentService.LOCAL_NOTIFICATION_EXTRA, true);
		// Add values that our NotificationIntentService will use to build the notification
		try {
			JSONObject dataObject = new JSONObject();
			dataObject.put(NotificationIntentService.NOTIFICATION_ID_KEY, notificationId);
			dataObject.put(NotificationIntentService.BADGE_NUMBER_KEY, badgeNumber);
			dataObject.put(NotificationIntentService.SMALL_ICON_KEY, small_icon);
			dataObject.put(NotificationIntentService.TITLE_KEY, title);
			dataObject.put(NotificationIntentService.MESSAGE_KEY, message);
			if(deepLink != null) {
				dataObject.put(NotificationIntentService.DEEP_LINK_KEY, deepLink);
			}
			// deep_link is left out when null, and the service treats a missing link and an empty
			// one alike.
			notificationIntent.putExtra(NotificationIntentService.NOTIFICATION_PAYLOAD_EXTRA, dataObject.toString());
		} catch (JSONException e) {
			// After a JSON failure nothing is scheduled or tracked.
			android.util.Log.e(TAG, Log.getStackTraceString(e));
			return;
		}

		// Create the pending intent and schedule it
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// track pending notifications
		pendingNotifications.put(uniqueIdentifier, notificationId);

		// Add the pending intent to the alarmManager
		alarmManager.set(AlarmManager.RTC, whenDate, pendingIntent);

		Log.d(TAG, "Scheduled Notification " + uniqueIdentifier + ": " + title );
	}
}
