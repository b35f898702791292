/*
 * Stand-in for Firebase Authentication: there is no Firebase backend here. A sign-in succeeds
 * when its credential carries a non-empty server auth code (the Play Games account handed one
 * back) and fails otherwise; the Task completes on the main looper. The signed-in user is then
 * the current user.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
	private static final FirebaseAuth instance = new FirebaseAuth();
	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (credential.serverAuthCode == null || credential.serverAuthCode.isEmpty()) {
			return Tasks.forException(new IllegalArgumentException("credential has no server auth code"));
		}
		currentUser = new FirebaseUser();
		return Tasks.forResult(new AuthResult() {
		});
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}
}
