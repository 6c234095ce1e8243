/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm, which no registry here serves).
 * Only the members that the plug-in calls: the message type of a received intent, and unregistering,
 * which drops this app's instance id so that the next token differs.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String INSTANCE_ID_SCOPE = "GCM";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	public void unregister() throws IOException {
		InstanceID.getInstance(context).deleteInstanceID();
	}
}
