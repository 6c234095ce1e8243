package com.galvarex.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the device's part around the plug-in under Robolectric, and Google's push service's when it delivers a message.
 */
final class Device {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the game's player activity, on a device with or without Google Play services */
	static void start(boolean googlePlayServices) {
		if (googlePlayServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app().getPackageManager()).installPackage(gms);
		}
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	static Notification shown(String tag, int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
	}

	/** Fires every scheduled alarm, as the clock passing their time would */
	static void fireAlarms() throws InterruptedException {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			alarms().fireAlarm(alarm);
		}
		runStartedServices();
	}

	/** Delivers a push message as Google's push service would; messageType null for a plain message */
	static void deliverPush(String json, String messageType) throws InterruptedException {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()).putExtra("msg", json);
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		app().sendBroadcast(push);
		runStartedServices();
	}

	/** Runs the services that the receiver started, each on its own thread, until each has stopped itself */
	static void runStartedServices() throws InterruptedException {
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			NotificationIntentService service = Robolectric.buildIntentService(NotificationIntentService.class, intent).create().startCommand(0, 1).get();
			for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(25);
			}
		}
		idle();
	}

	/** The messages sent to the game's objects so far, waiting (and idling) up to timeoutSeconds until there are count of them */
	static List<String> unityMessages(int count, int timeoutSeconds) throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + timeoutSeconds * 1000L; ; Thread.sleep(50)) {
			idle();
			messages.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				messages.add(item.msg);
			}
			if (messages.size() >= count || System.currentTimeMillis() > end) {
				return messages;
			}
		}
	}
}
