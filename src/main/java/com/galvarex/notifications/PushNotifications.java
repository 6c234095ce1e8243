package com.galvarex.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.galvarex.Parameters;
import com.galvarex.Utilities;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class PushNotifications {

	private static final String TAG = "UnityPushNotifications";

	private static final String PROPERTY_REG_ID = "registrationId";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private GoogleCloudMessaging gcm;
	private String registrationId;
	private String senderId;
	private String unityObject;
	private String onRegisteredMessage;
	private String onErrorMessage;

	/**
	 * Initialise GoogleCloudMessaging
	 */
	public boolean Initialise(final String unityObject, String onRegisteredMessage, String onErrorMessage) {

		this.unityObject = unityObject;
		this.onRegisteredMessage = onRegisteredMessage;
		this.onErrorMessage = onErrorMessage;

		final CountDownLatch created = new CountDownLatch(1);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {

				if( Utilities.DoesGooglePlayServicesExist() ) {
					// Create a GoogleCloudMessaging
					gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity.getApplicationContext());
				}		
				created.countDown();
			}
		});

		// wait for the UI thread, so that RegisterDevice finds the client straight after
		try {
			created.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return gcm != null;
	}

	/**
	 * Register the device with Google Cloud Messaging
	 */
	public void RegisterDevice(String senderId) {
		this.senderId = senderId; // project id

		Log.d(TAG, "Registering for Push Notifications using id: " + this.senderId );

		if( gcm != null ) 
		{    	
			registrationId = getRegistrationId();
			if (registrationId.isEmpty()) {
				registerInBackground();
			}
			else {
				// send callback with token
				UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
			}
		}
		else {
			Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
		}
	}

	public void UnregisterDevice() {
		if( gcm != null )
		{
			try {
				gcm.unregister();
				registrationId = "";
				storeRegistrationId();
			} catch (IOException e) {
				// something went wrong - unable to unregister
				Log.e(TAG, "Error while unregistering: " + e.getMessage());
			}
		}
		else {
			Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
		}
	}

	/**
	 * Get the registration id: Google's GCM Token
	 * @return the stored id, or an empty string if none is stored or the app version changed
	 */
	private String getRegistrationId() 
	{
		SharedPreferences gcmPrefereces = getGCMPrefereces();
		String registrationId = gcmPrefereces.getString(PROPERTY_REG_ID, "");

		// No registration
		if (registrationId.isEmpty()){
			Log.d(TAG, "No registration id");
			return "";
		}

		// Check if App version changed
		int registeredVersion = gcmPrefereces.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = Parameters.getBundleVersionInteger();
		if (registeredVersion != currentVersion) {
			Log.d(TAG, "App version changed; Registering new id");
			return "";
		}

		return registrationId;
	}

	/**
	 * Save the google registrationId to preferences
	 */
	private void storeRegistrationId() 
	{
		Log.d(TAG, "Saving registration");

		// Preferances
		SharedPreferences gcmPrefereces = getGCMPrefereces();
		int appVersion = Parameters.getBundleVersionInteger();

		// Edit Preferances
		SharedPreferences.Editor gcmPrefereceseditor = gcmPrefereces.edit();
		gcmPrefereceseditor.putInt(PROPERTY_APP_VERSION, appVersion);
		gcmPrefereceseditor.putString(PROPERTY_REG_ID, registrationId);
		gcmPrefereceseditor.commit();    	
	}

	/**
	 * Get Shared Preferancse
	 * @return the preferences named after the unity object
	 */
	private SharedPreferences getGCMPrefereces() 
	{
		return UnityPlayer.currentActivity.getSharedPreferences(unityObject, Context.MODE_PRIVATE);
	}

	/**
	 * Register with google in the background
	 */
	private void registerInBackground() 
	{	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {

						if(gcm != null) {

							final int MAX_ATTEMPTS = 5;
							String errorMessage = "";
							registrationId = "";
							
							int back_off = 1000;
							 
					        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
					            try {
					                Log.d(TAG, "Registering device with Google Cloud Messaging. Attempt " + i);
					                
					                // Get the registration id Async
					                InstanceID instanceID = InstanceID.getInstance(UnityPlayer.currentActivity.getApplicationContext());
							          		
									registrationId = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
									errorMessage = "Device Registered: " + registrationId;
					            } 
					            catch (IOException e) {
					                //something went wrong
					            	errorMessage = "Error during registration: " + e.getMessage();
					            }
					            
						        // stop trying to register early if we successfully got an id back
						        if(!registrationId.isEmpty() || i > MAX_ATTEMPTS){
						        	break;
						        }
						        
						        // Sleep for a moment before trying again
						        try {
						        	// back off, doubling the delay after each attempt
									Thread.sleep(back_off);
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
								} 
						        
						        back_off *= 2;
						    }
							return errorMessage;
						}
						else {
							return "No Google Cloud Messaging Instance";
						}
					}
					
					@Override
					protected void onPostExecute(String msg) {
						
						Log.d(TAG, msg);
						
						if(!registrationId.isEmpty()) {

							// store the registration in preferences
							storeRegistrationId();
							
							// send callback with token
							UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
						}
						else {
							// send callback with error message
							UnityPlayer.UnitySendMessage(unityObject, onErrorMessage, msg);
						}
					}

				}.execute(null, null, null);
			}
		});
		
	}
}
