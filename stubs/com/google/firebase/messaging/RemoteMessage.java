/*
 * Stand-in for Firebase Cloud Messaging's message, built from a Bundle a test hands in: KEY_FROM
 * is the sender, KEY_NOTIFICATION_BODY (when present) the notification's body, and every other
 * entry is the data payload (values as text).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	public static final String KEY_FROM = "from";
	public static final String KEY_NOTIFICATION_BODY = "notification.body";

	private final String from;
	private final Map<String, String> data = new HashMap<>();
	private final Notification notification;

	public RemoteMessage(Bundle bundle) {
		from = bundle.getString(KEY_FROM);
		String body = bundle.getString(KEY_NOTIFICATION_BODY);
		notification = body == null ? null : new Notification(body);
		for (String key : bundle.keySet()) {
			// Keeps every other key as data here; Firebase's RemoteMessage leaves reserved keys
			// such as those starting "google." or "gcm." out of getData.
			if (!key.equals(KEY_FROM) && !key.equals(KEY_NOTIFICATION_BODY)) data.put(key, String.valueOf(bundle.get(key)));
		}
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
