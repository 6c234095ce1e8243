/*
 * Turns received Intents into displayed notifications. onHandleIntent passes an Intent to
 * sendNotification when it carries the local flag or is a regular GCM message, only logs send
 * errors and deleted-message notices, and then releases the wake lock through
 * NotificationReceiver. sendNotification resolves its settings in three layers: built-in defaults,
 * then meta-data on NotificationReceiver's manifest entry, then the JSON payload under the msg
 * extra. It posts the result under the local_notification or push tag.
 */
package com.galvarex.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationIntentService extends IntentService {
	
	static final String TAG = "UnityNotificationService";
	static final String LOCAL_NOTIFICATION_EXTRA = "local_notification";
	/**
	 * Both local and push Intents carry their JSON payload under this extra name.
	 */
	static final String NOTIFICATION_PAYLOAD_EXTRA = "msg";

	// Json values for unity
	static final String NOTIFICATION_ID_KEY = "notification_id";
	static final String TITLE_KEY = "title";
	static final String MESSAGE_KEY = "message";
	static final String BADGE_NUMBER_KEY = "badge_number";
	static final String SMALL_ICON_KEY = "small_icon";
	static final String DEEP_LINK_KEY = "deep_link";

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// An Intent without extras is ignored apart from releasing the wake lock, and because the
		// local flag is checked first, a local Intent is never classified by GCM message type.
		if (!extras.isEmpty()) {
			
			// Special mode - Local Notifications
			if(extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false)) {
				Log.d(TAG, "Received Local Msg: " + extras.toString());
				sendNotification(intent);
			} 
			else {
				// GCM Notification Error
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					Log.d(TAG, "Received Send Error: " + extras.toString());
				}
				
				// GCM Notification Deleted
				if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					Log.d(TAG, "Received Msg Deleted: " + extras.toString());
				} 
				
				// Normal GCM Notification Received
				else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Log.d(TAG, "Received Msg: " + extras.toString());
					sendNotification(intent);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		NotificationReceiver.completeWakefulIntent(intent);
	}
	
	// Build and display the notification
	@SuppressWarnings("deprecation")
	private void sendNotification(Intent intent) {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Meta-data on NotificationReceiver's manifest entry overrides the built-in activity
			// name, and the payload below can override any of these values again.
			ActivityInfo recieverInfo = getPackageManager().getReceiverInfo( new ComponentName(this, NotificationReceiver.class.getCanonicalName()), PackageManager.GET_META_DATA);
			
			String activity = "com.galvarex.services.ExtUnityPlayerActivity";
			String small_icon = null;
			String large_icon = null;
			
			if(recieverInfo.metaData != null) {

				if (recieverInfo.metaData.containsKey("activity")) {
					activity = recieverInfo.metaData.getString("activity");
				}
				if (recieverInfo.metaData.containsKey("icon")) {
					// icon sets both icons and is read before small_icon and large_icon, so the
					// specific keys win when both are present; the payload keeps the same order.
					small_icon = large_icon = recieverInfo.metaData.getString("icon");
				}
				if (recieverInfo.metaData.containsKey("small_icon")) {
					small_icon = recieverInfo.metaData.getString("small_icon");
				}
				
				if (recieverInfo.metaData.containsKey("large_icon")) {
					large_icon = recieverInfo.metaData.getString("large_icon");
				}
			}
			
			String msg = intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA);

			// If msg is missing or not valid JSON this fails, and the outer catch logs it so no
			// notification is shown.
			JSONObject gcmData = new JSONObject(msg);

			String msgText = "";
			String msgTitle = "";
			String deepLink = null;
			// Without a notification_id every payload uses id 1, so each new one replaces the
			// previous notification under the same tag.
			int notificationId = 1;
			String badgeNumber = "";
			// A payload defaults value replaces this flag set rather than adding to it.
			int defaults = Notification.DEFAULT_LIGHTS; 
			boolean autoClear = true;

			Resources r = getResources();
			String package_name = getPackageName();

			// build notification
			if (gcmData.has("activity")) {
				activity = gcmData.getString("activity");
			}
			if (gcmData.has("icon")) {
				small_icon = large_icon = gcmData.getString("icon");
			}
			if (gcmData.has("small_icon")) {
				small_icon = gcmData.getString("small_icon");
			}
			
			if (gcmData.has("large_icon")) {
				large_icon = gcmData.getString("large_icon");
			}
			
			if (gcmData.has("defaults")) {
				defaults = gcmData.getInt("defaults");
			}
			
			if (gcmData.has("auto_clear")) {
				autoClear = gcmData.getBoolean("auto_clear");
			}
			
			if (gcmData.has(NOTIFICATION_ID_KEY)) {
				notificationId = gcmData.getInt(NOTIFICATION_ID_KEY);
			}
			
			if (gcmData.has(BADGE_NUMBER_KEY)){
				badgeNumber = gcmData.getString(BADGE_NUMBER_KEY);
			}
			
			if(gcmData.has(DEEP_LINK_KEY)) {
				deepLink = gcmData.getString(DEEP_LINK_KEY);
			}
			
			// title is required: getString throws when it is absent, which aborts the whole
			// notification through the outer catch.
			msgTitle = gcmData.getString(TITLE_KEY);
			
			// find the notification message
			// via message key
			if (gcmData.has(MESSAGE_KEY)) {
				msgText = gcmData.getString(MESSAGE_KEY);	
			}
			// or via loc localisation
			else if(gcmData.has("loc")) {
				
				String loc = gcmData.getString("loc");  // key to string table
				// fall back to the raw key when no string resource matches
				msgText = loc;
				
				// getIdentifier returns 0 when no string resource has this name, leaving the raw
				// key as the text; with loc_args the resource is a format string, so a resource
				// "Level %1$s done" with loc_args ["3"] gives "Level 3 done".
				int loc_message = r.getIdentifier( loc , "string", package_name);

				if( loc_message != 0 ) 
				{
					// message has string replacements
					if(gcmData.has("loc_args")) {
						JSONArray locArgs = gcmData.getJSONArray("loc_args");
						String args[] = new String[locArgs.length()];
								
						for(int i = 0; i < locArgs.length(); i++) {
							args[i] = locArgs.getString(i);
						}
						
						msgText = r.getString(loc_message, args);
					}
					else {
						msgText = r.getString(loc_message);
					}
				}				
			}
			
			Intent activityIntent;
			try
			{
				// The activity is loaded by class name, and if it cannot be found the package's
				// launch intent is opened instead.
				Class<?> activityClass = Class.forName(activity);
				activityIntent = new Intent(this, activityClass);
			}
			catch(java.lang.ClassNotFoundException e)
			{
				Log.d(TAG, "Failed to find class for activity: " + activity + ", using launch intent instead");
				activityIntent = getPackageManager().getLaunchIntentForPackage(package_name);
			}

			if(deepLink != null && !deepLink.isEmpty())
			{
				Log.d(TAG, "Received notification with deep link: " + deepLink);
				// A non-empty deep link becomes the Intent's data with ACTION_VIEW, so the opened
				// activity can read it from its Intent.
				activityIntent.setData(Uri.parse(deepLink));
				activityIntent.setAction(Intent.ACTION_VIEW);
			}
			PendingIntent launchIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setAutoCancel(autoClear)
			.setDefaults(defaults)
			.setContentTitle(msgTitle)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
			.setContentText(msgText)
			.setContentInfo(badgeNumber)
			.setContentIntent(launchIntent);
			
			if(small_icon != null && !small_icon.isEmpty()) {				
				mBuilder.setSmallIcon(r.getIdentifier(small_icon, "drawable", package_name));
			}
			else {
				Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
			}
			
			if(large_icon != null && !large_icon.isEmpty()) {
				int largeIconId = r.getIdentifier(large_icon, "drawable", package_name);
				// The large icon is decoded to a bitmap only when the drawable name resolves to a
				// resource.
				if (largeIconId != 0)
				{
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(r, largeIconId));
				}
			}

			if( gcmData.has("sound") ) {
				mBuilder.setSound(new Uri.Builder().scheme("android.resource").authority(package_name).path("raw/" + gcmData.getString("sound")).build());
			}

			// display notification
			if(intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false)) {
				// Tag and id together identify a notification, so a local and a push notification
				// with the same id do not replace each other; LocalNotifications dismisses under
				// this same tag.
				notificationManager.notify("local_notification", notificationId, mBuilder.build());
			}
			else {
				notificationManager.notify("push", notificationId, mBuilder.build());
			}
		}
		catch (Exception e) {
			android.util.Log.e(TAG, Log.getStackTraceString(e));
		}
	}
}
