/*
 * Stand-in for Firebase Instance ID: there is no Firebase here, so the push token comes from the
 * setting (system property) "wordplanet.fcmToken"; with none set, getInstanceId fails. The Task's
 * listeners run on the main looper.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		String token = System.getProperty("wordplanet.fcmToken", "");
		if (token.isEmpty()) return Tasks.forException(new IllegalStateException("no push token (wordplanet.fcmToken)"));
		return Tasks.forResult(() -> token);
	}
}
