/*
 * Robolectric tests that call LocalNotifications and PushNotifications as the game would, with
 * Device starting the player activity, firing alarms, delivering push intents and running the
 * services the receiver starts. Local tests check each alarm's type, time and data URI, the
 * notification it shows, and what the cancel calls remove. Push tests read what reached the game
 * from log entries under the tag "Unity", and read the token kept in the preferences named after
 * the game object.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Game object that registration results go to, and also the name of the preferences file that
	 * stored() reads.
	 */
	private static final String OBJECT = "PushListener";
	/**
	 * Fixed once at class load, a minute ahead, so scheduled alarms lie in the future and
	 * triggerAtTime can be compared exactly.
	 */
	private static final long LATER = System.currentTimeMillis() + 60000;

	private static LocalNotifications local() {
		Device.start(false);
		LocalNotifications local = new LocalNotifications();
		local.Initialise();
		return local;
	}

	private static PushNotifications push(boolean googlePlayServices) {
		Device.start(googlePlayServices);
		PushNotifications push = new PushNotifications();
		push.Initialise(OBJECT, "OnRegistered", "OnError");
		return push;
	}

	/**
	 * Takes the text after the last comma and space, up to the closing bracket:
	 * "UnitySendMessage(PushListener, OnRegistered, abc:GCM:1234)" gives "abc:GCM:1234". A message
	 * that does not match comes back whole.
	 */
	private static String token(List<String> messages, int index) {
		return messages.get(index).replaceAll(".*, ([^ ]*)\\)$", "$1");
	}

	private static SharedPreferences stored() {
		return Device.app().getSharedPreferences(OBJECT, 0);
	}

	private static Intent tap(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	// Local notifications

	@Test
	public void initialiseTakesTheDevicesManagers() {
		Device.start(false);
		assertTrue(new LocalNotifications().Initialise());
	}

	@Test
	public void scheduledAlarmFiresIntoNotificationUnderNotificationIdForNegativeUniqueIdentifier() throws Exception {
		// Unique identifier -1 with notification id 7: the alarm and the shown notification are
		// both expected under 7, and the badge argument 3 appears as the info text.
		local().ScheduleNotification(-1, 7, "app_icon", "Energy full", "Come back", LATER, 3, null);
		ScheduledAlarm alarm = Device.alarms().getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(LATER, alarm.triggerAtTime);
		assertEquals("galvarex://notify?notificationId=7", shadowOf(alarm.operation).getSavedIntent().getDataString());

		Device.fireAlarms();
		Notification notification = Device.shown("local_notification", 7);
		assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("3", notification.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertEquals(UnityPlayerActivity.class.getName(), tap(notification).getComponent().getClassName());
		// With no deep link, the tap opens the player activity and carries no data.
		assertNull(tap(notification).getData());
	}

	@Test
	public void deepLinkBecomesTheTapIntentsViewData() throws Exception {
		// A deep link given as the last argument should make the tap an ACTION_VIEW of that URI.
		local().ScheduleNotification(20, 8, "app_icon", "Reward", "Open the shop", LATER, 0, "game://shop");
		Device.fireAlarms();
		Intent tap = tap(Device.shown("local_notification", 8));
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("game://shop", tap.getDataString());
	}

	@Test
	public void cancelNotificationCancelsTheAlarmAndDismissesTheShownOne() throws Exception {
		LocalNotifications local = local();
		local.ScheduleNotification(-1, 5, "app_icon", "First", "Shown", LATER, 0, null);
		Device.fireAlarms();
		// Rescheduling id 5 after it was shown leaves one pending alarm and one shown
		// notification, and a single CancelNotification(5) must remove both.
		local.ScheduleNotification(-1, 5, "app_icon", "Second", "Pending", LATER, 0, null);
		local.CancelNotification(5);
		assertTrue(Device.alarms().getScheduledAlarms().isEmpty());
		assertNull(Device.shown("local_notification", 5));

		// The identifier 30 differs from the notification id 6 here, and cancelling by 30 must
		// still dismiss what was shown under 6.
		local.ScheduleNotification(30, 6, "app_icon", "Third", "Shown under 6", LATER, 0, null);
		Device.fireAlarms();
		local.CancelNotification(30);
		assertNull(Device.shown("local_notification", 6));
	}

	@Test
	public void cancelAllNotificationsCancelsWhatThisObjectScheduled() throws Exception {
		LocalNotifications local = local();
		local.ScheduleNotification(21, 1, "app_icon", "One", "Shown", LATER, 0, null);
		Device.fireAlarms();
		local.ScheduleNotification(-1, 2, "app_icon", "Two", "Pending", LATER, 0, null);
		// A second object schedules its own alarm, and the first object's CancelAllNotifications
		// must leave it pending, as the single remaining alarm with id 3 shows.
		LocalNotifications other = new LocalNotifications();
		other.Initialise();
		other.ScheduleNotification(-1, 3, "app_icon", "Three", "Another object's", LATER, 0, null);

		local.CancelAllNotifications();
		assertNull(Device.shown("local_notification", 1));
		List<ScheduledAlarm> alarms = Device.alarms().getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals("galvarex://notify?notificationId=3", shadowOf(alarms.get(0).operation).getSavedIntent().getDataString());
	}

	// Push registration

	@Test
	public void withoutGooglePlayServicesRegisterDeviceOnlyLogsAnError() throws Exception {
		Device.start(false);
		PushNotifications push = new PushNotifications();
		assertFalse(push.Initialise(OBJECT, "OnRegistered", "OnError"));
		push.RegisterDevice("1234");
		assertTrue(Device.unityMessages(1, 1).isEmpty());
		// The error is expected as the second entry logged under this tag at this point.
		assertEquals("GoogleCloudMessaging is required for push notifications", ShadowLog.getLogsForTag("UnityPushNotifications").get(1).msg);
	}

	@Test
	public void registerDeviceSendsAndStoresTheTokenThenAnswersFromTheStore() throws Exception {
		Device.start(true);
		PushNotifications push = new PushNotifications();
		// Unity calls from its own thread, RegisterDevice straight after Initialise
		Thread unity = new Thread(() -> { push.Initialise(OBJECT, "OnRegistered", "OnError"); push.RegisterDevice("1234"); });
		unity.start();
		unity.join(1000);
		List<String> messages = Device.unityMessages(1, 10);
		String token = token(messages, 0);
		// The token is the instance id, the GCM scope and the sender id joined by colons, so it
		// ends with ":GCM:1234".
		assertTrue(token.endsWith(":GCM:1234"));
		assertEquals(token, stored().getString("registrationId", null));
		assertEquals(1, stored().getInt("appVersion", 0));

		push.RegisterDevice("1234");
		// No waiting here: the second call is expected to answer at once with the same token, as
		// the second "Unity" entry.
		assertEquals("UnitySendMessage(" + OBJECT + ", OnRegistered, " + token + ")", ShadowLog.getLogsForTag("Unity").get(1).msg);
	}

	@Test
	public void aTokenStoredForAnotherVersionRegistersAnew() throws Exception {
		PushNotifications push = push(true);
		// A token saved under app version 0 should be ignored, so nothing is sent at once and a
		// fresh token replaces "old".
		stored().edit().putString("registrationId", "old").putInt("appVersion", 0).commit();
		push.RegisterDevice("1234");
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		String token = token(Device.unityMessages(1, 10), 0);
		assertNotEquals("old", token);
		assertEquals(token, stored().getString("registrationId", null));
	}

	@Test
	public void aFailingRegistrationSendsTheErrorText() throws Exception {
		// An empty sender id makes InstanceID.getToken throw IOException("INVALID_SENDER"). That
		// message should reach OnError with the prefix shown, and nothing is stored.
		push(true).RegisterDevice("");
		List<String> messages = Device.unityMessages(1, 60);
		assertEquals("UnitySendMessage(" + OBJECT + ", OnError, Error during registration: INVALID_SENDER)", messages.get(0));
		assertEquals("", stored().getString("registrationId", ""));
	}

	@Test
	public void unregisterDeviceClearsTheTokenAndTheNextRegistrationBringsANewOne() throws Exception {
		PushNotifications push = push(true);
		push.RegisterDevice("1234");
		String first = token(Device.unityMessages(1, 10), 0);
		push.UnregisterDevice();
		// The stored token is expected to be the empty string as soon as UnregisterDevice returns.
		assertEquals("", stored().getString("registrationId", null));
		push.RegisterDevice("1234");
		String second = token(Device.unityMessages(2, 10), 1);
		// GoogleCloudMessaging.unregister deletes the saved instance id, so the next getToken
		// makes a new random one and the token differs.
		assertNotEquals(first, second);
	}

	// Push messages

	@Test
	public void pushMessageIsShownWithTheManifestsIcon() throws Exception {
		Device.start(true);
		// No message type means getMessageType gives "gcm", an ordinary message. It should show
		// under tag "push", with notification_id as its id and badge_number as its info text.
		Device.deliverPush("{\"title\":\"News\",\"message\":\"A new level\",\"notification_id\":4,\"badge_number\":2}", null);
		Notification notification = Device.shown("push", 4);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new level", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("2", notification.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
	}

	@Test
	public void locIsLookedUpInTheStringResourcesOrShownRaw() throws Exception {
		Device.start(true);
		// loc names a string resource, formatted with loc_args; an unknown name should be shown as
		// the text itself.
		Device.deliverPush("{\"title\":\"Chest\",\"loc\":\"reward_ready\",\"loc_args\":[\"golden chest\"],\"notification_id\":5}", null);
		Device.deliverPush("{\"title\":\"Chest\",\"loc\":\"no_such_string\",\"notification_id\":6}", null);
		assertEquals("Your golden chest is ready to collect", Device.shown("push", 5).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("no_such_string", Device.shown("push", 6).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void sendErrorsAndDeletedMessagesShowNothing() throws Exception {
		Device.start(true);
		Device.deliverPush("{\"title\":\"Error\",\"message\":\"x\",\"notification_id\":10}", "send_error");
		Device.deliverPush("{\"title\":\"Deleted\",\"message\":\"x\",\"notification_id\":11}", "deleted_messages");
		assertNull(Device.shown("push", 10));
		assertNull(Device.shown("push", 11));
	}
}
