/*
 * Stand-in for Firebase Cloud Messaging's service: no push server reaches it. A plain Service
 * whose message hooks do nothing; a test calls them on the subclass with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onDeletedMessages() {
	}

	public void onNewToken(String token) {
	}
}
