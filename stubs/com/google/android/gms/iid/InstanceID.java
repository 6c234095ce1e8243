/*
 * Stand-in for Google's instance id client (play-services-iid, which no registry here serves).
 * This app's instance id is a random id kept on the device; a token is made from it, the scope and the sender id.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid";
	private static final String ID_KEY = "id";

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		String id = preferences.getString(ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(ID_KEY, id).commit();
		}
		return id + ":" + scope + ":" + authorizedEntity;
	}

	public void deleteInstanceID() throws IOException {
		preferences.edit().remove(ID_KEY).commit();
	}
}
