/*
 * Runs local scheduling and cancelling, push registration, unregistering and a localised push
 * message in one pass on a device with Google Play services. It prints alarm counts, shown
 * notifications and the messages sent to the game rather than asserting.
 */
package com.galvarex.notifications;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part (the game's C# calls), with the device's and Google's push service's, and prints what comes back.
 * Run it with: mvn -B -ntp -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Device.start(true);

		LocalNotifications local = new LocalNotifications();
		System.out.println("LocalNotifications.Initialise: " + local.Initialise());
		long now = System.currentTimeMillis();
		// Alarms one, two and three minutes ahead; fireAlarms fires them all regardless of their
		// times.
		local.ScheduleNotification(-1, 1, "app_icon", "Energy full", "Come back and play", now + 60000, 3, null);
		local.ScheduleNotification(20, 2, "app_icon", "Daily reward", "Your reward waits in the shop", now + 120000, 0, "game://shop");
		local.ScheduleNotification(-1, 3, "app_icon", "Cancelled", "Never shown", now + 180000, 0, null);
		System.out.println("Alarms pending after scheduling 3: " + Device.alarms().getScheduledAlarms().size());
		local.CancelNotification(3);
		System.out.println("Alarms pending after CancelNotification(3): " + Device.alarms().getScheduledAlarms().size());
		Device.fireAlarms();
		print("local_notification", 1);
		print("local_notification", 2);
		// Notification 3 was cancelled before the alarms fired, so this should print none shown.
		print("local_notification", 3);
		System.out.println("Alarms pending after they fired: " + Device.alarms().getScheduledAlarms().size());
		local.ScheduleNotification(-1, 4, "app_icon", "Later", "Cancelled by CancelAllNotifications", now + 240000, 0, null);
		System.out.println("Alarms pending after scheduling one more: " + Device.alarms().getScheduledAlarms().size());
		local.CancelAllNotifications();
		System.out.println("Alarms pending after CancelAllNotifications: " + Device.alarms().getScheduledAlarms().size());

		PushNotifications push = new PushNotifications();
		push.Initialise("PushListener", "OnRegistered", "OnRegisterError");
		push.RegisterDevice("1234567890");
		// Waits for the first token before the second call, so that call can answer from the
		// stored token.
		Device.unityMessages(1, 10);
		push.RegisterDevice("1234567890");
		push.UnregisterDevice();
		push.RegisterDevice("1234567890");
		// Expected three messages: the first token, the same token again, and a different one
		// after unregistering.
		for (String message : Device.unityMessages(3, 10)) {
			System.out.println(message);
		}

		Device.deliverPush("{\"title\":\"Chest\",\"loc\":\"reward_ready\",\"loc_args\":[\"golden chest\"],\"notification_id\":9}", null);
		print("push", 9);
	}

	/**
	 * Prints none shown when no notification exists under that tag and id.
	 */
	private static void print(String tag, int id) {
		Notification notification = Device.shown(tag, id);
		System.out.println("Notification " + tag + " " + id + ": " + (notification == null ? "none shown"
				: notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT)));
	}
}
